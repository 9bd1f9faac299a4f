/*
 * Order page reply; the cursor is text here, unlike the int cursor of CouponList.
 */
package map.android.baidu.carwash.request.data;

import java.util.List;

/**
 * One page of the user's orders, newest first as the server sends them.
 */
public class OrderList extends HttpResult {
	public Data data;

	public static class Data {
		public List<OrderSummary> orders;
		/** Cursor for the next page. */
		public String page_last_end;
		/** 1 when another page exists. */
		public int has_more;

		/** Another page exists and there is a cursor to ask for it. */
		public boolean hasMoreData() {
			// E.g. has_more 1 with a null or empty cursor gives false, and has_more 0 gives false
			// whatever the cursor.
			return has_more == 1 && page_last_end != null && page_last_end.length() > 0;
		}
	}

	/** What a row of the order list shows; amounts in hundredths, times in unix seconds. */
	public static class OrderSummary {
		public String order_id;
		public String status;
		public String package_name;
		public String image_url;
		public String car_no;
		/**
		 * Text, like the other amounts; not parsed here.
		 */
		public String pay_amount;
		public String reserve_start_time;
		public String reserve_end_time;
		public String reserve_address;
	}
}
