package com.baidu.entity.pb;

/**
 * Stand-in for the host's search answer "the words name a city": the city itself.
 */
public class CityResult {
	public static class CurrentCity {
		private final int code;
		private final String name;
		private final String geo;

		public CurrentCity(int code, String name, String geo) {
			this.code = code;
			this.name = name;
			this.geo = geo;
		}

		public int getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		/** The city centre, as PBConvertUtil.decryptPoint reads it. */
		public String getGeo() {
			return geo;
		}
	}

	private final CurrentCity currentCity;

	public CityResult(CurrentCity currentCity) {
		this.currentCity = currentCity;
	}

	public CurrentCity getCurrentCity() {
		return currentCity;
	}
}
