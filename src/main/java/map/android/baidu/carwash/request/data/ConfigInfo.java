/*
 * Plain reply holder; the brand page reads car_brands and each brand's series from it.
 */
package map.android.baidu.carwash.request.data;

import java.util.List;

/**
 * Settings from the server: car colours, car brands with their series, and the help pages.
 */
public class ConfigInfo extends HttpResult {
	public Data data;

	public static class Data {
		public List<ItemColor> cars_color;
		/**
		 * Null makes the brand page show its error view.
		 */
		public List<ItemBrand> car_brands;
		/** URL of the help page. */
		public String help;
		/** URL of the page telling how to get coupons. */
		public String coupon_howto_get;
	}

	public static class ItemColor {
		public String value;
		public String name;
	}

	public static class ItemBrand {
		public String id;
		public String name;
		/**
		 * May be null or empty; the brand page then shows a toast and keeps the brand list.
		 */
		public List<ItemSeries> series;
	}

	public static class ItemSeries {
		public String id;
		public String name;
	}
}
