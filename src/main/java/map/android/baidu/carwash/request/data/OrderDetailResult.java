/*
 * Reply holder for one order; amounts and times arrive as text, and two helpers turn the savings
 * and the share state into values the page can use.
 */
package map.android.baidu.carwash.request.data;

/**
 * Everything the order detail page shows about one order; amounts in hundredths, times in unix
 * seconds.
 */
public class OrderDetailResult extends HttpResult {
	public Data data;

	public static class Data {
		public String order_id;
		/**
		 * Parsed by OrderHandlerFactory to choose the actions.
		 */
		public String status;
		public ServicePackage servicePackage;
		public String total_amount;
		public String pay_amount;
		public String car_no;
		public String car_color;
		public String car_brand;
		public String car_series;
		public String reserve_start_time;
		public String reserve_end_time;
		public String reserve_address;
		public String coupon_name;
		public Provider provider;
		/** The user's rating, "1" to "5", empty before rating. */
		public String user_rate;
		public ShareInfo share;

		/** What the coupons took off the price: total minus paid, 0 when either is not a number. */
		public long computeTotalSavings() {
			// -1 as fallback: any negative value, readable or not, makes the result 0.
			long total = parseLong(total_amount, -1);
			long paid = parseLong(pay_amount, -1);
			if (total < 0 || paid < 0) {
				return 0;
			}
			// E.g. total "3000" and paid "2500" give 500; paid above total gives 0 through max.
			return Math.max(0, total - paid);
		}
	}

	public static class ServicePackage {
		public String image_url;
		public String name;
		public String description;
	}

	public static class Provider {
		public String name;
	}

	public static class ShareInfo {
		public String title;
		public String content;
		public String url;
		public String thumbnail;

		/** Nothing to share: no title, no text and no link. */
		public boolean isEmpty() {
			// The thumbnail is not checked; "  " counts as blank after trim.
			return blank(title) && blank(content) && blank(url);
		}

		private static boolean blank(String s) {
			return s == null || s.trim().length() == 0;
		}
	}
}
