package com.baidu.mapframework.component.comcore.message;

/**
 * Stand-in for the host map app's receiver of a component's answer (T: the content the caller expects).
 */
public interface ComResponseHandler<T> {
	void handleResponse(ComResponse response);
}
