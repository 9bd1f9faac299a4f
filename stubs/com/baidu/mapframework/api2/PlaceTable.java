package com.baidu.mapframework.api2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host map app's place data: the few cities and places that its location, reverse
 * geocode, search and map stand-ins know (the car-wash server stand-in serves the same cities).
 * Map coordinates are spherical Mercator metres of the degrees given here.
 */
public final class PlaceTable {
	private static final double R = 6378137.0;

	public static final class City {
		public final int code;
		public final String name;
		public final List<Place> places = new ArrayList<Place>();

		City(int code, String name) {
			this.code = code;
			this.name = name;
		}
	}

	public static final class Place {
		public final City city;
		public final String name;
		public final String district;
		public final String street;
		public final double longitude;
		public final double latitude;

		Place(City city, String name, String district, String street, double longitude, double latitude) {
			this.city = city;
			this.name = name;
			this.district = district;
			this.street = street;
			this.longitude = longitude;
			this.latitude = latitude;
		}

		/** The postal address, e.g. 北京市东城区东长安街. */
		public String address() {
			return city.name + district + street;
		}

		public double x() {
			return mercatorX(longitude);
		}

		public double y() {
			return mercatorY(latitude);
		}
	}

	public static final List<City> CITIES;

	/** Where the host's location stand-in puts the user unless a run moves it. */
	public static final Place DEFAULT_PLACE;

	static {
		City beijing = new City(131, "北京市");
		add(beijing, "天安门广场", "东城区", "东长安街", 116.3975, 39.9087);
		add(beijing, "西单商场", "西城区", "西单北大街", 116.3740, 39.9130);
		add(beijing, "国贸大厦", "朝阳区", "建国门外大街", 116.4612, 39.9093);
		add(beijing, "中关村广场", "海淀区", "中关村大街", 116.3162, 39.9834);
		City shanghai = new City(289, "上海市");
		add(shanghai, "人民广场", "黄浦区", "人民大道", 121.4737, 31.2304);
		add(shanghai, "东方明珠", "浦东新区", "世纪大道", 121.4997, 31.2397);
		add(shanghai, "徐家汇公园", "徐汇区", "肇嘉浜路", 121.4376, 31.1951);
		CITIES = Collections.unmodifiableList(Arrays.asList(beijing, shanghai));
		DEFAULT_PLACE = beijing.places.get(0);
	}

	private PlaceTable() {
	}

	private static void add(City city, String name, String district, String street, double lng, double lat) {
		city.places.add(new Place(city, name, district, street, lng, lat));
	}

	public static City cityByCode(int code) {
		for (City city : CITIES) {
			if (city.code == code) {
				return city;
			}
		}
		return null;
	}

	/** "上海市" and "上海" both name the city. */
	public static City cityByName(String name) {
		for (City city : CITIES) {
			if (city.name.equals(name) || city.name.equals(name + "市")) {
				return city;
			}
		}
		return null;
	}

	/** The place nearest to the map point, or null when none lies within maxDistance (map metres). */
	public static Place nearest(double x, double y, double maxDistance) {
		Place best = null;
		for (Place place : allPlaces()) {
			if (distance(place, x, y) <= maxDistance && (best == null || distance(place, x, y) < distance(best, x, y))) {
				best = place;
			}
		}
		return best;
	}

	public static List<Place> allPlaces() {
		List<Place> all = new ArrayList<Place>();
		for (City city : CITIES) {
			all.addAll(city.places);
		}
		return all;
	}

	public static double distance(Place place, double x, double y) {
		return Math.hypot(place.x() - x, place.y() - y);
	}

	public static double mercatorX(double longitude) {
		return R * Math.toRadians(longitude);
	}

	public static double mercatorY(double latitude) {
		return R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	public static double longitudeOf(double x) {
		return Math.toDegrees(x / R);
	}

	public static double latitudeOf(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
	}
}
