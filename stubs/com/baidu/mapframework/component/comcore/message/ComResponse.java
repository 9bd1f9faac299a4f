package com.baidu.mapframework.component.comcore.message;

import com.baidu.mapframework.component.comcore.manager.Session;

/**
 * Stand-in for the host map app's answer from a component to a request.
 */
public interface ComResponse {
	ComResponseStatus getResponseStatus();

	ComResponseEntity getResponseEntity();

	Session getSession();
}
