package com.baidu.mapframework.component.comcore.impl.message;

import com.baidu.mapframework.component.comcore.manager.Session;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseEntity;
import com.baidu.mapframework.component.comcore.message.ComResponseStatus;

/**
 * Stand-in for the host map app's plain response; the host here reads only its content.
 */
public class ComBaseResponse implements ComResponse {
	private final ComResponseEntity entity;

	public ComBaseResponse(ComResponseStatus status, ComResponseEntity entity, Session session) {
		this.entity = entity;
	}

	public ComResponseEntity getResponseEntity() {
		return entity;
	}
}
