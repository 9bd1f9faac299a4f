/*
 * Mutable holder: public fields, no behaviour; callers set and read them directly.
 */
package map.android.baidu.carwash.data;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * One place of the address page: a search result, a history entry or the current location.
 * point holds the map coordinates (the type PBConvertUtil.decryptPoint returns) and starts at (0, 0),
 * so its x and y can be set field by field.
 */
public class PoiData {
	public String titleName;
	public String detailName;
	public String cityId;
	/**
	 * Set at construction, so a new instance has a non-null point.
	 */
	public GeoPoint point = new GeoPoint(0, 0);
}
