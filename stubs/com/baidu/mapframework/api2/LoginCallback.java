package com.baidu.mapframework.api2;

/**
 * Stand-in for the host map app's sign-in result listener.
 */
public interface LoginCallback {
	void onSuccess(LoginResponse response);

	void onError(int errcode, String errmsg, LoginResponse response);
}
