package com.baidu.mapframework.component.comcore.exception;

/**
 * Stand-in for the host map app's checked error of a component call.
 */
public class ComException extends Exception {
	public ComException(String message) {
		super(message);
	}
}
