package com.baidu.mapframework.component2.message.base;

/**
 * Stand-in for the host map app's component token: the host gives one to each loaded component
 * and the component hands it back when it asks for the host's APIs.
 */
public class ComToken {
	private final String comVersion;

	public ComToken(String comVersion) {
		this.comVersion = comVersion;
	}

	public String getComVersion() {
		return comVersion;
	}
}
