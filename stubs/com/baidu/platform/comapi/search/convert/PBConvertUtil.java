package com.baidu.platform.comapi.search.convert;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the host's search-result converter. A place's "geo" string is here the plain text
 * "x,y" of its map coordinates.
 */
public class PBConvertUtil {
	public static String encryptPoint(double x, double y) {
		return x + "," + y;
	}

	/** Null when the string is not a point. */
	public static GeoPoint decryptPoint(String geo) {
		if (geo == null) {
			return null;
		}
		String[] xy = geo.split(",");
		try {
			return xy.length == 2 ? new GeoPoint(Double.parseDouble(xy[1]), Double.parseDouble(xy[0])) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
