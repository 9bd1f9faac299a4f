package com.baidu.mapframework.component.comcore.impl.message;

import com.baidu.mapframework.component.comcore.message.ComResponseStatus;

/**
 * Stand-in for the host map app's plain response status.
 */
public class ComBaseResponseStatus implements ComResponseStatus {
	private final int status;

	public ComBaseResponseStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
