package com.baidu.mapframework.component.comcore.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host map app's request parameters: a target (what the caller wants) and named
 * base parameters.
 */
public class ComParams {
	private String target;
	private final Map<String, Object> baseParameters = new HashMap<String, Object>();

	public String getTargetParameter() {
		return target;
	}

	public void setTargetParameter(String target) {
		this.target = target;
	}

	public void putBaseParameter(String key, Object value) {
		baseParameters.put(key, value);
	}

	public boolean containsParameter(String key) {
		return baseParameters.containsKey(key);
	}

	public Object getBaseParameter(String key) {
		return baseParameters.get(key);
	}
}
