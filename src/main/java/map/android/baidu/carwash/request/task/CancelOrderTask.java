/*
 * Asks the server to cancel one order. buildUrl puts the order id and the common parameters into a
 * GET query string, getHeaders adds the bduss cookie, and HttpTask's Gson path turns the reply
 * into CancelOrderResult.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.CancelOrderResult;

public class CancelOrderTask extends HttpTask<CancelOrderResult> {
	
	/**
	 * Both fields are final and fixed at construction, so a different order or user needs a new
	 * task.
	 */
	private final String bduss;
	private final String orderId;
	
	public CancelOrderTask(RequestCallback<CancelOrderResult> listener,
			Class<CancelOrderResult> clazz, String bduss, String orderId) {
		super(listener, clazz);
		this.bduss = bduss;
		this.orderId = orderId;
	}

	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/order/cancel")
				.addParam("order_id", orderId).applyCommonParams();

		String url = null;

		try {
			// When the build fails the null url makes execute skip the request, so neither
			// listener method is called.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("CancelOrderTask", "Config url exception!!!!", e);
		}

		return url;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// The cookie is sent only when bduss is non-empty, in the form BDUSS=<value>.
		if(!TextUtils.isEmpty(bduss)){
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}
}
