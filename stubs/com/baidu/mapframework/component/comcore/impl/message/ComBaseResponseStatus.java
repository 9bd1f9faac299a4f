package com.baidu.mapframework.component.comcore.impl.message;

import com.baidu.mapframework.component.comcore.message.ComResponseStatus;

/**
 * Stand-in for the host map app's plain response status; the host here does not read it.
 */
public class ComBaseResponseStatus implements ComResponseStatus {

	public ComBaseResponseStatus(int status) {
	}
}
