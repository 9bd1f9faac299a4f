package com.baidu.mapframework.common.mapview;

import com.baidu.platform.comapi.map.MapController;

/**
 * Stand-in for the host's one shared map view (not drawn here); its controller holds the state.
 */
public class MapView {
	private final MapController controller = new MapController();

	public MapController getController() {
		return controller;
	}
}
