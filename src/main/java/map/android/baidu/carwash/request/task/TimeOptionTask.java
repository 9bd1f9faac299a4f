/*
 * Queries the available time options for a product package at a location with a GET. Every query
 * value comes from setRequestParams, which must run before execute. There is no getHeaders
 * override, so no cookie is sent.
 */
package map.android.baidu.carwash.request.task;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.TimeOption;

public class TimeOptionTask extends HttpTask<TimeOption> {

	private String productId;
	private String packageId;
	private String cityId;
	private String lat;
	private String lng;

	public TimeOptionTask(RequestCallback<TimeOption> listener, Class<TimeOption> clazz) {
		super(listener, clazz);
	}
	
	/**
	 * Only stores the values; buildUrl reads them when execute runs.
	 */
	public void setRequestParams(String productId, String packageId,String cityId, String lat, String lng){
		this.productId = productId;
		this.packageId = packageId;
		this.cityId = cityId;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	protected String buildUrl() {

		// The lng field goes out under the query key lon, and every other key matches its field
		// name.
		UrlBuilder urlBuilder = new UrlBuilder()
				.setHost("https://carwash.example/").setUri("carwash/product/time")
				.addParam("productId", productId)
				.addParam("packageId", packageId)
				.addParam("cityId", cityId)
				.addParam("lat", lat)
				.addParam("lon", lng)
				.applyCommonParams();
					
		String url = null;
		try {
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetTimeOptionTask", "Config url exception!!!!", e);
		}
		return url;
	}

}
