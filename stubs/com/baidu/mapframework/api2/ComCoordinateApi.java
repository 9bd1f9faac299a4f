package com.baidu.mapframework.api2;

import android.os.Bundle;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the host map app's coordinate conversion. A map point becomes degrees ("x":
 * longitude, "y": latitude) by the plain inverse of the Mercator projection PlaceTable uses; the
 * stand-in applies no national datum shift.
 */
public class ComCoordinateApi {
	public Bundle mc2gcj02(GeoPoint point) {
		Bundle bundle = new Bundle();
		bundle.putDouble("x", PlaceTable.longitudeOf(point.getLongitude()));
		bundle.putDouble("y", PlaceTable.latitudeOf(point.getLatitude()));
		return bundle;
	}
}
