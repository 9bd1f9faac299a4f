/*
 * Plain reply holder with no logic; the package price and each item's price are separate fields.
 */
package map.android.baidu.carwash.request.data;

import java.util.List;

/**
 * The wash package of a city and its items; prices in hundredths.
 */
public class ComboList extends HttpResult {
	public Data data;

	public static class Data {
		public String package_id;
		public String package_name;
		public String description;
		public String provider_id;
		public int price;
		public List<ComboItem> items;
	}

	public static class ComboItem {
		/**
		 * A number here, while package_id is text.
		 */
		public int item_id;
		public String item_name;
		public int price;
	}
}
