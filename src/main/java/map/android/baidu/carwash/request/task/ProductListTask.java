/*
 * Lists products for a city with a GET. The cityId goes into the URL query and is also returned by
 * getParams, and no cookie is attached. The Gson parse produces a ComboList.
 */
package map.android.baidu.carwash.request.task;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.ComboList;

public class ProductListTask extends HttpTask<ComboList> {

	/**
	 * Public and also settable through setCityId; buildUrl and getParams read whatever value it
	 * holds when execute runs.
	 */
	public String cityId;
	private Map<String, String> params = new HashMap<String, String>();

	public ProductListTask(RequestCallback<ComboList> listener,
			Class<ComboList> clazz, String cityId) {
		super(listener, clazz);
		this.cityId = cityId;
	}

	@Override
	protected Map<String, String> getParams() {
		// Each call overwrites the same key, so repeated calls still leave one entry.
		params.put("cityId", cityId);
		return params;
	}

	@Override
	protected int getMethod() {
		// Defers to the base, which returns GET.
		return super.getMethod();
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	@Override
	protected String buildUrl() {

		UrlBuilder urlBuilder = new UrlBuilder()
				.setHost("https://carwash.example/").setUri("carwash/product/list")
				.addParam("cityId", cityId)
				.applyCommonParams();

		String url = null;
		try {
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("ProductListTask", "Config url exception!!!!", e);
		}
		return url;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		// Adds nothing to the base map, so this request carries no Cookie.
		Map<String, String> headers = super.getHeaders();
		return headers;
	}

}
