/*
 * Reply holder of the user's profile; the car and coupon fields are text, apart from the coupon's
 * int type.
 */
package map.android.baidu.carwash.request.data;

import java.util.List;

/**
 * The signed-in user's mobile, cars and usable coupons.
 */
public class UserInfo extends HttpResult {
	public UserInfoData data;

	public static class UserInfoData {
		public String mobile;
		/**
		 * Not sorted here; the car in use is found by update_time.
		 */
		public List<ItemCarInfo> car;
		public List<ItemCoupon> coupon;
	}

	public static class ItemCarInfo {
		public String car_no;
		/**
		 * Names and ids come in pairs: brand with brand_id, series with series_id, color with
		 * color_id.
		 */
		public String brand;
		public String brand_id;
		public String series;
		public String series_id;
		public String color;
		public String color_id;
		/** Unix seconds of the last change; the newest car is the one in use. */
		public String update_time;
	}

	public static class ItemCoupon {
		public String no;
		public String product_id;
		public String content;
		/** In hundredths. */
		public String amount;
		public String expiration_time;
		public int type;
	}
}
