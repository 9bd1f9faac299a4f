package map.android.baidu.carwash.request.task;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.WeatherInfo;

/**
 * Fetches weather for a city with a GET that carries the city and the common parameters, without a
 * cookie; Gson turns the reply into WeatherInfo.
 */
public class WeatherTask extends HttpTask<WeatherInfo> {

	private Map<String, String> params = new HashMap<String, String>();
	private String city;

	public WeatherTask(RequestCallback<WeatherInfo> listener,
			Class<WeatherInfo> clazz, String city) {
		super(listener, clazz);
		this.city = city;
	}

	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/weather/info")
				.addParam("city", city).applyCommonParams();

		String url = null;

		try {
			// If build throws, url stays null, and execute then logs a warning and sends nothing.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {

		}
		return url;
	}

	@Override
	protected Map<String, String> getHeaders() {
		// Adds nothing to the base map, so no Cookie is sent.
		Map<String, String> headers = super.getHeaders();
		return headers;
	}

}
