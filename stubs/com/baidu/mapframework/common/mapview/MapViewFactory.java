package com.baidu.mapframework.common.mapview;

/**
 * Stand-in for the host map app's holder of its one map view.
 */
public class MapViewFactory {
	private static final MapViewFactory INSTANCE = new MapViewFactory();
	private final MapView mapView = new MapView();

	public static MapViewFactory getInstance() {
		return INSTANCE;
	}

	public MapView getMapView() {
		return mapView;
	}
}
