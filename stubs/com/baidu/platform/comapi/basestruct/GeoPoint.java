package com.baidu.platform.comapi.basestruct;

/**
 * Stand-in for the host map renderer's point. It holds map (Mercator) coordinates: x is the
 * longitude axis, y the latitude axis.
 */
public class GeoPoint {
	private double latitude;
	private double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDoubleX() {
		return longitude;
	}

	public void setDoubleX(double x) {
		longitude = x;
	}

	public double getDoubleY() {
		return latitude;
	}

	public void setDoubleY(double y) {
		latitude = y;
	}

	@Override
	public String toString() {
		return "(" + longitude + ", " + latitude + ")";
	}
}
