package com.baidu.mapframework.api2;

/**
 * Stand-in for the host map app's search answer: JSON text (reverse geocode) or a result object
 * (one-search: PoiResult or CityResult).
 */
public class SearchResponse {
	public String json;
	public Object messageLight;
}
