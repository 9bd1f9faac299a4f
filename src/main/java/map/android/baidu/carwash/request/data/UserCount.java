/*
 * Reply holder of two int counts, which stay 0 if never set.
 */
package map.android.baidu.carwash.request.data;

/**
 * Badge counts of the user center.
 */
public class UserCount extends HttpResult {
	public Data data;

	public static class Data {
		public int ongoing_order_count;
		public int available_coupons_count;
	}
}
