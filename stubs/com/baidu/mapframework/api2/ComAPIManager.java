package com.baidu.mapframework.api2;

import com.baidu.mapframework.api.ComSystemApi;
import com.baidu.mapframework.component2.message.base.ComToken;

/**
 * Stand-in for the host map app's second API manager. Every API works with the open host activity
 * (HostActivity); the token-bound ones serve any token the same way.
 */
public class ComAPIManager {
	private static final ComAPIManager INSTANCE = new ComAPIManager();

	private final ComSystemApi systemApi = new ComSystemApi();
	private final ComAccountApi accountApi = new ComAccountApi();
	private final ComPayApi payApi = new ComPayApi();
	private final ComResourceApi resourceApi = new ComResourceApi();
	private final ComLocationApi locationApi = new ComLocationApi();
	private final ComCoordinateApi coordinateApi = new ComCoordinateApi();
	private final ComNewSearchApi searchApi = new ComNewSearchApi();
	private final ComShareApi shareApi = new ComShareApi();

	public static ComAPIManager getComAPIManager() {
		return INSTANCE;
	}

	public ComSystemApi getSystemAPI() {
		return systemApi;
	}

	/** Pages opened through it carry the token. */
	public ComNavigateApi getNavigateApi(ComToken token) {
		return new ComNavigateApi(token);
	}

	public ComAccountApi getAccountApi() {
		return accountApi;
	}

	public ComPayApi getPayAPI() {
		return payApi;
	}

	public ComResourceApi getResourceAPI(ComToken token) {
		return resourceApi;
	}

	public ComLocationApi getLocationApi() {
		return locationApi;
	}

	public ComCoordinateApi getCoordinateApi() {
		return coordinateApi;
	}

	public ComNewSearchApi getNewSearchApi(ComToken token) {
		return searchApi;
	}

	public ComShareApi getShareApi() {
		return shareApi;
	}
}
