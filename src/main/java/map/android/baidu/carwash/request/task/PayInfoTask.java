/*
 * Fetches payment info for an order with a GET that carries order_id and the bduss cookie. Instead
 * of the Gson parse, parsePayInfo reads errno and errstr and, when the reply reports ok, flattens
 * its data object into a string-to-string map on PayInfo.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.HttpResult;
import map.android.baidu.carwash.request.data.PayInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayInfoTask extends HttpTask {

	private final String bduss;
	private final String orderId;

	/**
	 * Bypasses the base Gson path and its empty-reply check, so every reply goes to parsePayInfo.
	 */
	@Override
	protected HttpResult parseResult(String result) {
		return parsePayInfo(result);
	}

	public PayInfoTask(RequestCallback<PayInfo> listener,
			Class<PayInfo> clazz, String bduss, String orderId) {
		super(listener, clazz);
		this.bduss = bduss;
		this.orderId = orderId;
	}

	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/order/payinfo")
				.addParam("order_id", orderId).applyCommonParams();

		String url = null;

		try {
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetOrderPayInfoTask", "Config url exception!!!!", e);
		}

		return url;
	}

	protected PayInfo parsePayInfo(String result) {
		PayInfo payInfo = new PayInfo();
		try {
			JSONObject retJson = new JSONObject(result);
			// A missing errno gives -1, so a reply without it does not count as ok.
			payInfo.setStatusCode(retJson.optInt("errno", -1));
			payInfo.setStatusDesc(retJson.optString("errstr"));
			if (payInfo.isOk()) {
				payInfo.data = new HashMap<String, String>();
				// getJSONObject throws when data is missing or is not an object, which sends
				// control to the catch.
				JSONObject data = retJson.getJSONObject("data");
				Iterator<String> keys = data.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object object = data.opt(key);
					// Nested arrays and objects are kept as JSON text, so "a":[1,2] is stored as
					// "[1,2]"; scalars go through String.valueOf, so 5 is stored as "5" and true
					// as "true".
					if (object instanceof JSONArray
							|| object instanceof JSONObject) {
						payInfo.data.put(key, object.toString());
					} else {
						payInfo.data.put(key, String.valueOf(object));
					}
				}
			}
		} catch (JSONException e) {
			// Malformed JSON, or an ok reply without a data object, forces status -1, even if errno
			// had already been read.
			payInfo.setStatusCode(-1);
			Logger.error("GetOrderPayInfoTask", e.getMessage());
		}
		return payInfo;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		if (!TextUtils.isEmpty(bduss)) {
			// The cookie is added only when bduss is non-empty.
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}

}
