/*
 * Reply holder for a city's weather; the nested type keeps its lower-case name weatherData.
 */
package map.android.baidu.carwash.request.data;

import java.util.List;

/**
 * Weather forecast of a city, first entry for today, with the wash index.
 */
public class WeatherInfo extends HttpResult {
	public Data data;

	public static class Data {
		public List<weatherData> weather_data;
		/**
		 * Text, read as it arrives.
		 */
		public String wash_exp;
	}

	public static class weatherData {
		public String weather;
		public String dayPictureUrl;
	}
}
