/*
 * Receives the outcome of a request task: the parsed HttpResult subtype on success, or an
 * ErrorType category on failure.
 */
package map.android.baidu.carwash.request;

import map.android.baidu.carwash.request.data.HttpResult;

public interface RequestCallback<T extends HttpResult> {

	public enum ErrorType {
		ERROR_REQUEST,
		ERROR_NETWORK,
		ERROR_SERVER,
		ERROR_DATA,
		EEROR_UNKNOWN
	}
	
	public void onSuccess(T result);
	
	public void onError(ErrorType type);
}
