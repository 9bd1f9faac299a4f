/*
 * Reply holder whose data is a plain string map, left unparsed.
 */
package map.android.baidu.carwash.request.data;

import java.util.Map;

/**
 * Payment parameters of an order, as strings, handed as they are to the pay API.
 */
public class PayInfo extends HttpResult {
	public Map<String, String> data;
}
