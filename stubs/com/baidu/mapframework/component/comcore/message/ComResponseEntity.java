package com.baidu.mapframework.component.comcore.message;

/**
 * Stand-in for the host map app's response content holder.
 */
public interface ComResponseEntity {
	void setEntityContent(Object content);

	Object getEntityContent();
}
