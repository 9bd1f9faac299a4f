/*
 * Built only with errno and errstr; data is filled separately as a string map.
 */
package map.android.baidu.carwash.request.data;

import java.util.Map;

/**
 * Reply of the order request. data holds the server's fields as strings; they are handed as they
 * are to the pay API.
 */
public class PutOrderResult extends HttpResult {
	public Map<String, String> data;

	public PutOrderResult(int errno, String errstr) {
		super(errno, errstr);
	}
}
