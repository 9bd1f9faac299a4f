package com.baidu.mapframework.component.comcore.message;

/**
 * Stand-in for the host map app's request to a component.
 */
public class ComRequest {
	private final ComParams params;

	public ComRequest(ComParams params) {
		this.params = params;
	}

	public ComParams getParams() {
		return params;
	}
}
