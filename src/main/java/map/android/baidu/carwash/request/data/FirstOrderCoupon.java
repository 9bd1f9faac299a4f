/*
 * Plain reply holder; all three fields arrive as text and are not parsed here.
 */
package map.android.baidu.carwash.request.data;

/**
 * The first-order offer; amount in hundredths is what the user pays with it.
 */
public class FirstOrderCoupon extends HttpResult {
	public Data data;

	public static class Data {
		public String amount;
		public String no;
		public String type;
	}
}
