package com.baidu.entity.pb;

import java.util.List;

/**
 * Stand-in for the host's search answer "places": the places whose address matched (addrs), those
 * whose name matched (contents), and the city of the first one.
 */
public class PoiResult {
	public static class Poi {
		private final String name;
		private final String addr;
		private final String geo;

		public Poi(String name, String addr, String geo) {
			this.name = name;
			this.addr = addr;
			this.geo = geo;
		}

		public String getName() {
			return name;
		}

		public String getAddr() {
			return addr;
		}

		/** The place's point, as PBConvertUtil.decryptPoint reads it. */
		public String getGeo() {
			return geo;
		}
	}

	private final List<Poi> addrs;
	private final List<Poi> contents;
	private final CityResult.CurrentCity currentCity;

	public PoiResult(List<Poi> addrs, List<Poi> contents, CityResult.CurrentCity currentCity) {
		this.addrs = addrs;
		this.contents = contents;
		this.currentCity = currentCity;
	}

	public int getAddrsCount() {
		return addrs.size();
	}

	public Poi getAddrs(int index) {
		return addrs.get(index);
	}

	public int getContentsCount() {
		return contents.size();
	}

	public Poi getContents(int index) {
		return contents.get(index);
	}

	public CityResult.CurrentCity getCurrentCity() {
		return currentCity;
	}
}
