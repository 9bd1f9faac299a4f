package com.baidu.mapframework.component.comcore.message;

/**
 * Stand-in for the host map app's answer from a component to a request.
 */
public interface ComResponse {
	ComResponseEntity getResponseEntity();
}
