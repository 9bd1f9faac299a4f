/*
 * Not an HttpResult, so it has no errno or errstr; its fields are read as they arrive.
 */
package map.android.baidu.carwash.request.data;

/**
 * Reverse-geocode answer of the host's search API for the current location.
 */
public class GeoData {
	public String address;
	public AddrDetail addr_detail;

	public static class AddrDetail {
		public String city;
		public int city_code;
	}
}
