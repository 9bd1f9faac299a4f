package com.baidu.mapframework.api2;

/**
 * Stand-in for the host map app's sign-in result: the new session's BDUSS.
 */
public class LoginResponse {
	public String bduss;
}
