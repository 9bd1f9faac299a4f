/*
 * Holds one response content object, stored and returned as given.
 */
package com.baidu.mapframework.component.comcore.impl.message;

import com.baidu.mapframework.component.comcore.message.ComResponseEntity;
import com.baidu.mapframework.component.comcore.message.ResponseEntityType;

/**
 * Stand-in for the host map app's plain response content.
 */
public class ComBaseResponseEntity implements ComResponseEntity {
	private Object content;

	public ComBaseResponseEntity(ResponseEntityType type) {
	}

	public void setEntityContent(Object content) {
		this.content = content;
	}

	public Object getEntityContent() {
		return content;
	}
}
