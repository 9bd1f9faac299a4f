package com.baidu.mapframework.api2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.entity.pb.CityResult;
import com.baidu.entity.pb.PoiResult;
import com.baidu.platform.comapi.search.convert.PBConvertUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host map app's place search over PlaceTable. Answers come later on the main
 * thread, as from a real search; cancelRequest drops one that has not come yet.
 */
public class ComNewSearchApi {
	/** A point farther than this (map metres) from every place is outside the known area. */
	private static final double CITY_RANGE = 60000;
	/** Places this near a point (map metres) are its surroundings. */
	private static final double NEAR_RANGE = 3000;

	private int lastId;
	private final Set<Integer> pending = new HashSet<Integer>();

	/**
	 * The address at the map point (x, y) as JSON: address, addr_detail (city, city_code, district,
	 * street), point, and surround_poi (name, addr, point; nearest first) when places are near.
	 */
	public int reverseGeoCode(final int x, final int y, NewSearchCallback callback) {
		PlaceTable.Place nearest = PlaceTable.nearest(x, y, CITY_RANGE);
		SearchResponse response = new SearchResponse();
		if (nearest == null) {
			return answer(response, false, callback);
		}
		try {
			JSONObject json = new JSONObject();
			json.put("address", nearest.address());
			json.put("addr_detail", new JSONObject().put("city", nearest.city.name)
					.put("city_code", nearest.city.code).put("district", nearest.district)
					.put("street", nearest.street));
			json.put("point", point(x, y));
			List<PlaceTable.Place> near = new ArrayList<PlaceTable.Place>();
			for (PlaceTable.Place place : PlaceTable.allPlaces()) {
				if (PlaceTable.distance(place, x, y) <= NEAR_RANGE) {
					near.add(place);
				}
			}
			Collections.sort(near, new Comparator<PlaceTable.Place>() {
				public int compare(PlaceTable.Place a, PlaceTable.Place b) {
					return Double.compare(PlaceTable.distance(a, x, y), PlaceTable.distance(b, x, y));
				}
			});
			if (!near.isEmpty()) {
				JSONArray pois = new JSONArray();
				for (PlaceTable.Place place : near) {
					pois.put(new JSONObject().put("name", place.name).put("addr", place.address())
							.put("point", point(place.x(), place.y())));
				}
				json.put("surround_poi", pois);
			}
			response.json = json.toString();
		} catch (JSONException e) {
			return answer(response, false, callback);
		}
		return answer(response, true, callback);
	}

	/**
	 * Words naming a city give a CityResult; otherwise a PoiResult of the places whose address
	 * (addrs) or name (contents) holds the words; nothing found is an error.
	 */
	public int oneSearch(String keyword, Bundle extras, NewSearchCallback callback) {
		SearchResponse response = new SearchResponse();
		String words = keyword == null ? "" : keyword.trim();
		PlaceTable.City city = PlaceTable.cityByName(words);
		if (city != null) {
			response.messageLight = new CityResult(currentCity(city));
			return answer(response, true, callback);
		}
		List<PoiResult.Poi> addrs = new ArrayList<PoiResult.Poi>();
		List<PoiResult.Poi> contents = new ArrayList<PoiResult.Poi>();
		PlaceTable.City addrCity = null;
		PlaceTable.City contentCity = null;
		for (PlaceTable.Place place : PlaceTable.allPlaces()) {
			PoiResult.Poi poi = new PoiResult.Poi(place.name, place.address(),
					PBConvertUtil.encryptPoint(place.x(), place.y()));
			if (words.length() == 0) {
				break;
			} else if (place.address().contains(words)) {
				addrs.add(poi);
				addrCity = addrCity == null ? place.city : addrCity;
			} else if (place.name.contains(words)) {
				contents.add(poi);
				contentCity = contentCity == null ? place.city : contentCity;
			}
		}
		if (addrCity == null && contentCity == null) {
			return answer(response, false, callback);
		}
		// The city is that of the place a reader takes first: the first address match, else the first name match.
		response.messageLight = new PoiResult(addrs, contents, currentCity(addrCity != null ? addrCity : contentCity));
		return answer(response, true, callback);
	}

	public synchronized void cancelRequest(int requestId) {
		pending.remove(requestId);
	}

	private static JSONObject point(double x, double y) throws JSONException {
		return new JSONObject().put("x", x).put("y", y);
	}

	private static CityResult.CurrentCity currentCity(PlaceTable.City city) {
		PlaceTable.Place centre = city.places.get(0);
		return new CityResult.CurrentCity(city.code, city.name, PBConvertUtil.encryptPoint(centre.x(), centre.y()));
	}

	private synchronized int answer(final SearchResponse response, final boolean success,
			final NewSearchCallback callback) {
		final int id = ++lastId;
		pending.add(id);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				synchronized (ComNewSearchApi.this) {
					if (!pending.remove(id)) {
						return;
					}
				}
				if (success) {
					callback.onSuccessResponse(response);
				} else {
					callback.onErrorResponse(response);
				}
			}
		});
		return id;
	}
}
