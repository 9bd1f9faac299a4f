package com.baidu.mapframework.api;

/**
 * Stand-in for the host map app's first API manager (system facts and the map).
 */
public class ComAPIManager {
	private static final ComAPIManager INSTANCE = new ComAPIManager();
	private final ComSystemApi systemApi = new ComSystemApi();
	private final ComMapApi mapApi = new ComMapApi();

	public static ComAPIManager getComAPIManager() {
		return INSTANCE;
	}

	public ComSystemApi getSystemAPI() {
		return systemApi;
	}

	public ComMapApi getMapAPI() {
		return mapApi;
	}
}
