package com.baidu.mapframework.api2;

/**
 * Stand-in for the host map app's location fix, in map coordinates (longitude: x, latitude: y).
 */
public class LocData {
	public double latitude;
	public double longitude;
}
