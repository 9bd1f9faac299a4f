/*
 * Loads one page of the user's orders. lastIndex goes into the GET query as the page_last_end
 * value, the bduss cookie is attached, and the base Gson parse produces an OrderList.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.OrderList;

public class OrderListTask extends HttpTask<OrderList> {

	/**
	 * Sent unchanged as the page_last_end query value.
	 */
	private String lastIndex;
	private String bduss;


	public OrderListTask(RequestCallback<OrderList> listener,
			Class<OrderList> clazz, String lastIndex, String bduss) {
		super(listener, clazz);
		this.lastIndex = lastIndex;
		this.bduss = bduss;
	}

	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/order/list")
				.addParam("page_last_end", lastIndex).applyCommonParams();

		String url = null;

		try {
			// On failure url stays null and execute skips the request.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetOrderListTask", "Config url exception!!!!", e);
		}

		return url;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// The cookie is added only for a non-empty bduss.
		if (!TextUtils.isEmpty(bduss)) {
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}
}
