package com.baidu.mapframework.component.comcore.message;

/**
 * Stand-in for the host map app's response status.
 */
public interface ComResponseStatus {
}
