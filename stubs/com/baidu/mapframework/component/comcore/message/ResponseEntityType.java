package com.baidu.mapframework.component.comcore.message;

/**
 * Stand-in for the host map app's kinds of response content.
 */
public enum ResponseEntityType {
	OBJECT
}
