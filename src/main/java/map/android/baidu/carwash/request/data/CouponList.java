/*
 * Coupon page reply; CouponItem defines the order in which coupons sort.
 */
package map.android.baidu.carwash.request.data;

import java.util.List;

/**
 * One page of the user's coupons.
 */
public class CouponList extends HttpResult {
	public Data data;

	public static class Data {
		public List<CouponItem> coupons;
		/** Cursor for the next page. */
		public int page_last_end;
		/** 1 when another page exists. */
		public int has_more;
	}

	/**
	 * Sorts usable coupons (status "0") first, then used ("1") and expired ("3") ones; within a
	 * status the larger amount first, then the one that expires sooner.
	 */
	public static class CouponItem implements Comparable<CouponItem> {
		public String no;
		public String product_id;
		public String min_charge;
		/** Unix seconds. */
		public String expiration_time;
		public int type;
		/** In hundredths. */
		public String amount;
		public String content;
		public String status;

		@Override
		public int compareTo(CouponItem other) {
			// A missing or non-numeric status maps to MAX_VALUE and sorts last: "0", then "1",
			// then "3", then e.g. null.
			int c = Long.compare(parseLong(status, Long.MAX_VALUE), parseLong(other.status, Long.MAX_VALUE));
			if (c == 0) {
				// Arguments are swapped for a descending amount: 500 comes before 300, and a
				// missing amount counts as 0 and so goes last.
				c = Long.compare(parseLong(other.amount, 0), parseLong(amount, 0));
			}
			if (c == 0) {
				// Ascending: 100 comes before 200, and a missing time counts as never expiring and
				// goes last among equals.
				c = Long.compare(parseLong(expiration_time, Long.MAX_VALUE),
						parseLong(other.expiration_time, Long.MAX_VALUE));
			}
			return c;
		}
	}
}
