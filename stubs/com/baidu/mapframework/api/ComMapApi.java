package com.baidu.mapframework.api;

import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapStatus;

/**
 * Stand-in for the host map app's map API: it works on the host's one map (MapViewFactory).
 */
public class ComMapApi {
	private MapController controller() {
		return MapViewFactory.getInstance().getMapView().getController();
	}

	public GeoPoint getMapCenter() {
		MapStatus status = controller().getMapStatus();
		return new GeoPoint(status.centerPtY, status.centerPtX);
	}

	public void setMapCenter(GeoPoint point) {
		MapStatus status = controller().getMapStatus();
		status.centerPtX = point.getLongitude();
		status.centerPtY = point.getLatitude();
		controller().setMapStatus(status);
	}

	public void setMapLevel(float level) {
		MapStatus status = controller().getMapStatus();
		status.level = level;
		controller().setMapStatus(status);
	}

	public MapStatus getMapStatus() {
		return controller().getMapStatus();
	}

	public void setMapStatus(MapStatus status) {
		controller().setMapStatus(status);
	}
}
