package com.baidu.mapframework.api2;

/**
 * Stand-in for the host map app's location: the user stands where setCurrentLocation put them,
 * at PlaceTable.DEFAULT_PLACE until then.
 */
public class ComLocationApi {
	private static double x = PlaceTable.DEFAULT_PLACE.x();
	private static double y = PlaceTable.DEFAULT_PLACE.y();

	/** Moves the user to the map point (x, y). */
	public static synchronized void setCurrentLocation(double mapX, double mapY) {
		x = mapX;
		y = mapY;
	}

	public synchronized LocData getCurrentLocation() {
		LocData data = new LocData();
		data.longitude = x;
		data.latitude = y;
		return data;
	}
}
