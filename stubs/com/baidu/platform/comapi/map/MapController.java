package com.baidu.platform.comapi.map;

import com.baidu.mapframework.api2.PlaceTable;
import com.baidu.mapframework.common.mapview.BaseMapViewListener;

/**
 * Stand-in for the host map renderer's controller. Nothing is drawn; it keeps the map's state and
 * tells the listener when the user has dragged the map (dragTo).
 */
public class MapController {
	private final MapStatus status = new MapStatus();
	private BaseMapViewListener listener;

	public MapController() {
		status.centerPtX = PlaceTable.DEFAULT_PLACE.x();
		status.centerPtY = PlaceTable.DEFAULT_PLACE.y();
	}

	/** A copy: changes take effect through setMapStatus. */
	public MapStatus getMapStatus() {
		return new MapStatus(status);
	}

	public void setMapStatus(MapStatus newStatus) {
		status.centerPtX = newStatus.centerPtX;
		status.centerPtY = newStatus.centerPtY;
		status.level = newStatus.level;
		status.overlooking = newStatus.overlooking;
		status.rotation = newStatus.rotation;
		status.yOffset = newStatus.yOffset;
	}

	public void setMapViewListener(BaseMapViewListener listener) {
		this.listener = listener;
	}

	/** The user drags the map so that (x, y) comes to the centre; the listener hears when it stops. */
	public void dragTo(double x, double y) {
		status.centerPtX = x;
		status.centerPtY = y;
		if (listener != null) {
			listener.onMapAnimationFinish();
		}
	}
}
