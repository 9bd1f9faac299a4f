/*
 * Lets the user choose an address on a map and returns it to the calling page, along with the
 * service package found for that address's city. Row 0 of pois is the live choice. It is filled by
 * reverse geocoding the device location or the map centre after a drag, or by a keyword search on
 * return from SearchAddressSugPage; later rows come from a saved history string. Every path except
 * the location button calls setCurrentPoint and then onCityChanged. onCityChanged fetches a
 * package list and a time option, and their replies enable or disable the action bar's confirm
 * button. Confirming writes the selected row first into the history preference and returns the
 * point converted by mc2gcj02.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.entity.pb.CityResult;
import com.baidu.entity.pb.PoiResult;
import com.baidu.mapframework.api.ComMapApi;
import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComCoordinateApi;
import com.baidu.mapframework.api2.ComLocationApi;
import com.baidu.mapframework.api2.ComNewSearchApi;
import com.baidu.mapframework.api2.ComResourceApi;
import com.baidu.mapframework.api2.NewSearchCallback;
import com.baidu.mapframework.api2.SearchResponse;
import com.baidu.mapframework.common.mapview.BaseMapViewListener;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapObj;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.search.convert.PBConvertUtil;

import java.util.ArrayList;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.data.PoiData;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.task.ProductListTask;
import map.android.baidu.carwash.request.task.TimeOptionTask;
import map.android.baidu.carwash.request.data.ComboList;
import map.android.baidu.carwash.request.data.TimeOption;
import map.android.baidu.carwash.utils.HelpConfig;
import map.android.baidu.carwash.utils.NaviStats;
import map.android.baidu.carwash.utils.ViewUtils;
import map.android.baidu.carwash.widgets.ActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddressPage extends WashPage {
	private ComResourceApi resourceApi;
	private ComNewSearchApi searchApi;
	private ComCoordinateApi coordinateApi;
	private ComLocationApi locationApi;
	private ComMapApi mapApi;
	private HelpConfig prefs;

	private ImageView listShadow;
	private ImageView currentLocButton;
	private ListView historyList;
	private TextView noServerTip;
	private PoiAdapter historyAdapter;
	private TextView confirmButton;
	private View rootView;
	private EditText searchText;
	
	private ProductListTask comboRequest;
	private TimeOptionTask timeRequest;

	private boolean mapMoved = false;
	/**
	 * Row 0 is the live address and rows from 1 are history entries in stored order. loadHistory
	 * always leaves at least row 0, so pois.set(0, ...) has a row to replace.
	 */
	private ArrayList<PoiData> pois = new ArrayList<PoiData>();
	/**
	 * currentPoint is the address that is confirmed and sent to the time request; centerPoint only
	 * holds the coordinates last given to the map.
	 */
	private GeoPoint centerPoint, currentPoint;
	/**
	 * Ends every field, including the last one of each entry, so loadHistory can find each field's
	 * end with indexOf.
	 */
	private String fieldSeparator = "^";
	/**
	 * Cleared when a reverse geocode or keyword search fails, after which the confirm handler only
	 * shows a toast; set again by any successful pick.
	 */
	private boolean canConfirm = true;
	/**
	 * Integer.MIN_VALUE means no search has been issued yet; any other value is the id of the last
	 * search, cancelled before a new one starts and in onDestroy.
	 */
	private int pendingSearchId = Integer.MIN_VALUE;
	/**
	 * Index in pois of the row that shows the confirm icon and is saved first on confirm.
	 */
	private int selectedIndex = 0;
	/**
	 * City of the last address passed to onCityChanged; a different city triggers a new package
	 * fetch.
	 */
	private String cityCode = null;
	/**
	 * Holds at most one package id, from the last successful package fetch; empty means
	 * onCityChanged must fetch again.
	 */
	private ArrayList<String> productIds = new ArrayList<String>();
	/**
	 * Item id of the first item in the last package; stays "1" until a package loads.
	 */
	private String itemId = "1";
	/**
	 * True only after a package fetch returned data; false after one returned none, in which case
	 * a pick in the same city only repeats the toast.
	 */
	private boolean comboReady = false;
	/**
	 * Confirm state saved when the search box gains focus, read back when the suggestion page
	 * returns without a keyword.
	 */
	private boolean confirmEnabledBeforeSug = false;

	/**
	 * Returns null instead of throwing when a field is missing or empty. When no separator
	 * follows, indexOf gives e = -1, and adjacent separators give s == e. For "A^B^" with s=2 and
	 * e=3 it returns "B".
	 */
	private String substring(String str, int s, int e) {
		if (s < str.length() && e < str.length() && s < e)
			return str.substring(s, e);
		return null;
	}

	// History entries are stored as title^detail^x^y^cityId^ repeated
	private void loadHistory() {
		// Placeholder that holds only a title until a reverse geocode or search replaces it.
		PoiData currentLoc = new PoiData();
		currentLoc.titleName = resourceApi.getResources().getString(R.string.address_current_location);
		pois.add(currentLoc);

		String strHis = prefs.getString("history_address");
		if (strHis != null && !strHis.equals("")) {
			int i = 0;
			boolean succ = true;
			// Each pass reads one entry of five fields. For "Home^1 Main St^12.5^3.5^7^", i steps
			// through 0, 5, 15, 20 and 24, then reaches 26, the string's length, so the loop stops
			// after one entry.
			do {
				PoiData poi = new PoiData();
				int f = strHis.indexOf(fieldSeparator, i);
				poi.titleName = substring(strHis, i, f);
				if (poi.titleName == null) {
					succ = false;
					break;
				}

				i = f + 1;
				f = strHis.indexOf(fieldSeparator, i);
				poi.detailName = substring(strHis, i, f);
				if (poi.detailName == null) {
					succ = false;
					break;
				}

				i = f + 1;
				f = strHis.indexOf(fieldSeparator, i);
				String temp = substring(strHis, i, f);
				if (temp == null) {
					succ = false;
					break;
				}
				poi.point.setDoubleX(Double.valueOf(temp));

				i = f + 1;
				f = strHis.indexOf(fieldSeparator, i);
				temp = substring(strHis, i, f);
				if (temp == null) {
					succ = false;
					break;
				}
				poi.point.setDoubleY(Double.valueOf(temp));

				i = f + 1;
				f = strHis.indexOf(fieldSeparator, i);
				poi.cityId = substring(strHis, i, f);
				if (poi.cityId == null) {
					succ = false;
					break;
				}

				pois.add(poi);
				i = f + 1;
			} while (i < strHis.length());
			// One malformed or empty field discards every history entry, including those parsed
			// before it, leaving only the placeholder row.
			if (!succ) {
				pois.clear();
				pois.add(currentLoc);
			}
		}
	}

	/**
	 * Must run first in createView, because loadHistory and initViews read resourceApi and prefs.
	 */
	private void initApis() {
		resourceApi = ComAPIManager.getComAPIManager().getResourceAPI(getComToken());
		searchApi = ComAPIManager.getComAPIManager().getNewSearchApi(getComToken());

		coordinateApi = ComAPIManager.getComAPIManager().getCoordinateApi();
		locationApi = ComAPIManager.getComAPIManager().getLocationApi();
		mapApi = com.baidu.mapframework.api.ComAPIManager.getComAPIManager().getMapAPI();
		prefs = HelpConfig.getInstance(ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext());
		// Both points stay at 0,0 until the first successful pick, so going back before then
		// converts and returns 0,0.
		centerPoint = new GeoPoint(0.0, 0.0);
		currentPoint = new GeoPoint(0.0, 0.0);
	}

	/**
	 * Sizes the list frame and places the centre image from pois.size(), so loadHistory must have
	 * run before this.
	 */
	private void initViews() {
		View view = resourceApi.inflate(R.layout.search_address_layout);
		rootView = view;

		searchText = (EditText) view.findViewById(R.id.searchtext);
		ImageView notifyImage = (ImageView) view.findViewById(R.id.notifyimage);
		listShadow = (ImageView) view.findViewById(R.id.listview_shadow);
		noServerTip = (TextView) view.findViewById(R.id.noserver_tip);

		currentLocButton = (ImageView) view.findViewById(R.id.current_loc);
		historyList = (ListView) view.findViewById(R.id.historylist);
		RelativeLayout historyFrame = (RelativeLayout) view.findViewById(R.id.historyframe);
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) historyFrame.getLayoutParams();

		// With 3 entries the frame is 3 item heights tall; with 8 it stops at 5 and the list
		// scrolls.
		frameParams.height = Math.min(5, pois.size())
				* resourceApi.getResources().getDimensionPixelSize(R.dimen.his_item_height);
		historyFrame.setLayoutParams(frameParams);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) notifyImage.getLayoutParams();
		// By operator precedence, only the y-offset term is scaled by min(size,5)/5, the same
		// share moveMapCenter gives the map. With 2 rows the image rises by two fifths of the
		// offset, then by 1.3 times its own height.
		int topMargin = (int) (ComAPIManager.getComAPIManager().getSystemAPI().getScreenHeight() / 2
				- resourceApi.getResources().getDimensionPixelSize(R.dimen.actionbar_height)
				- resourceApi.getResources().getDimensionPixelSize(R.dimen.address_mapcenter_yoffset)
				* Math.min(pois.size(), 5) * 1.0f / 5.0f - lp.height * 1.3);

		// Centres the image horizontally: the left margin is half the screen width minus half the
		// image width.
		lp.setMargins(ComAPIManager.getComAPIManager().getSystemAPI().getScreenWidth() / 2 - lp.width / 2, topMargin,
				0, 0);

		notifyImage.setLayoutParams(lp);
		view.requestLayout();
	}

	private void initAdapter() {
		historyAdapter = new PoiAdapter();
		historyList.setAdapter(historyAdapter);
	}

	private void bindListeners() {
		historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The shadow shows only while the list is dragged or flung and hides once it
				// settles.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					listShadow.setVisibility(View.VISIBLE);
				} else {
					listShadow.setVisibility(View.GONE);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		currentLocButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pendingSearchId > Integer.MIN_VALUE) {
					searchApi.cancelRequest(pendingSearchId);
				}
				// The location's doubles are truncated to int for reverseGeoCode, while
				// currentPoint and the map centre get the full doubles.
				pendingSearchId = ComAPIManager.getComAPIManager().getNewSearchApi(getComToken())
						.reverseGeoCode((int) locationApi.getCurrentLocation().longitude,
								(int) locationApi.getCurrentLocation().latitude, new NewSearchCallback() {

									public void onSuccessResponse(SearchResponse searchResponse) {
										PoiData poi = parseSearchResult(searchResponse, true);
										if (poi == null) {
											if (isAdded())
												Toast.makeText(
														getActivity(),
														resourceApi.getResources().getString(
																R.string.address_current_info_error),
														Toast.LENGTH_LONG).show();
										} else {
											// Row 0 is replaced and selected; onCityChanged is not
											// called on this path, so package and confirm state
											// remain those of the previous address.
											pois.set(0, poi);
											selectedIndex = 0;
											canConfirm = true;
											historyAdapter.notifyDataSetChanged();
											historyList.smoothScrollToPosition(0);

											if (selectedIndex == 0)
												setCurrentPoint(locationApi.getCurrentLocation().longitude,
														locationApi.getCurrentLocation().latitude);
											moveMapCenter(locationApi.getCurrentLocation().longitude, locationApi
													.getCurrentLocation().latitude, true);
										}
									}

									public void onErrorResponse(SearchResponse searchResponse) {
										if (isAdded())
											Toast.makeText(
													getActivity(),
													resourceApi.getResources().getString(
															R.string.address_current_info_error), Toast.LENGTH_LONG)
													.show();
										// A failed lookup blocks confirm until another pick
										// succeeds, and row 0 keeps its previous content.
										canConfirm = false;
									}
								});
				 NaviStats.getInstance().record("SearchAddressPG.LocationIconClick");
			}
		});

		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus opens the suggestion page instead of allowing typing here. Confirm stays
				// disabled until onBackFromOtherPage restores it or a later reply enables it.
				if (hasFocus) {
					confirmEnabledBeforeSug = confirmButton.isEnabled();
					confirmButton.setEnabled(false);
					ComAPIManager.getComAPIManager().getNavigateApi(getComToken())
							.navigateTo(SearchAddressSugPage.class, null);
				}
			}
		});

		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				canConfirm = true;
				selectedIndex = position;
				// Posted to the root view's queue, so the list redraws after this click handler
				// returns.
				rootView.post(new Runnable() {

					@Override
					public void run() {
						historyAdapter.notifyDataSetChanged();
					}

				});
				// currentPoint must be set before onCityChanged, because the time request converts
				// currentPoint.
				setCurrentPoint(pois.get(selectedIndex).point.getDoubleX(), pois.get(selectedIndex).point.getDoubleY());
				moveMapCenter(pois.get(selectedIndex).point.getDoubleX(),
						pois.get(selectedIndex).point.getDoubleY(), true);
				onCityChanged(pois.get(position).cityId);
				 NaviStats.getInstance().record("SearchAddressPG.HistoryAddrClick");
			}

		});
	}

	private void bindMapListener() {
		MapStatus status = MapViewFactory.getInstance().getMapView().getController().getMapStatus();
		// Forces a flat, north-up map with no tilt and no rotation before the listener is
		// attached.
		status.overlooking = 0;
		status.rotation = 0;
		MapViewFactory.getInstance().getMapView().getController().setMapStatus(status);
		MapViewFactory.getInstance().getMapView().getController().setMapViewListener(new BaseMapViewListener() {
			// Marker, location, favourite and compass clicks are only logged.
			protected void onPoiMarkerClick(MapObj poiObj) {
				Logger.print("onTest: ", "onPoiMarkerClick");
			}

			protected void onLocationPointClick(MapObj poiObj) {
				Logger.print("onTest: ", "onLocationPointClick");
			}

			protected void onFavouritePoiClick(MapObj poiObj) {
				Logger.print("onTest: ", "onFavouritePoiClick");
			}

			protected void onCompassClick(MapObj mapObj) {
				Logger.print("onTest: ", "onCompassClick");
			}

			@Override
			public void onMapAnimationFinish() {
				super.onMapAnimationFinish();
				 NaviStats.getInstance().record("SearchAddressPG.MapDrag");
				canConfirm = true;
				// Each finished animation is treated as a drag. The new centre is reverse
				// geocoded, and confirm stays off until a reply started by onCityChanged
				// re-enables it.
				GeoPoint point = mapApi.getMapCenter();
				if (pendingSearchId > Integer.MIN_VALUE) {
					searchApi.cancelRequest(pendingSearchId);
				}
				confirmButton.setEnabled(false);
				pendingSearchId = ComAPIManager.getComAPIManager().getNewSearchApi(getComToken())
						.reverseGeoCode((int) point.getLongitude(), (int) point.getLatitude(), new NewSearchCallback() {

							public void onSuccessResponse(SearchResponse searchResponse) {
								PoiData poi = parseSearchResult(searchResponse, true);
								if (poi == null) {
									if (isAdded())
										Toast.makeText(
												getActivity(),
												resourceApi.getResources().getString(
														R.string.address_current_info_error), Toast.LENGTH_LONG)
												.show();
								} else {
									mapMoved = true;
									canConfirm = true;
									pois.set(0, poi);
									historyAdapter.notifyDataSetChanged();
									historyList.smoothScrollToPosition(0);
									// Row 0 becomes the selection and the current point follows
									// the drag.
									selectedIndex = 0;
									setCurrentPoint(point.getLongitude(), point.getLatitude());
									historyAdapter.notifyDataSetChanged();
									// false keeps the map where the user left it and only
									// reapplies the list-dependent y offset.
									moveMapCenter(point.getLongitude(), point.getLatitude(), false);
									onCityChanged(poi.cityId);
								}
							}

							public void onErrorResponse(SearchResponse searchResponse) {
								if (isAdded())
									Toast.makeText(
											getActivity(),
											resourceApi.getResources().getString(
													R.string.address_current_info_error), Toast.LENGTH_LONG).show();
								canConfirm = false;
							}
						});
			}
		});
	}

	private void loadCombo(String cityId) {
		if (comboRequest == null) {
			// Built on first use and then reused for every city. On data it records the package
			// and its first item, then requests a time option at currentPoint.
			comboRequest = new ProductListTask(new RequestCallback<ComboList>() {

				@Override
				public void onError(ErrorType error) {
					// The previous city's package is dropped, so a move within this city asks again.
					productIds.clear();
					if (isAdded())
						Toast.makeText(getActivity(), getResources().getString(R.string.address_current_info_error),
								Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(ComboList result) {
					// No data disables confirm and marks the city as having no package.
					if (result == null || result.data == null) {
						confirmButton.setEnabled(false);
						comboReady = false;
						if (isAdded())
							Toast.makeText(getActivity(), getResources().getString(R.string.address_nocombo),
									Toast.LENGTH_SHORT).show();
					} else {
						comboReady = true;
						confirmButton.setEnabled(true);
						productIds.clear();
						productIds.add(result.data.package_id);
						// mc2gcj02 returns a Bundle whose "x" and "y" hold the converted
						// coordinates; y is passed before x in the time request.
						Bundle bundle = coordinateApi.mc2gcj02(currentPoint);
						itemId = "" + result.data.items.get(0).item_id;
						if (timeRequest == null)
							timeRequest = new TimeOptionTask(new RequestCallback<TimeOption>() {

								@Override
								public void onError(ErrorType error) {
								}

								@Override
								public void onSuccess(TimeOption result) {
									// The time reply has the last word: confirm was already
									// enabled above, and errno 5006 turns it off again and shows
									// the no-service tip.
									if (result.getErrno() == 5006) {
										confirmButton.setEnabled(false);
										noServerTip.setVisibility(View.VISIBLE);
									} else {
										confirmButton.setEnabled(true);
										noServerTip.setVisibility(View.GONE);
									}
									rootView.requestLayout();
								}

							}, TimeOption.class);
						timeRequest.setRequestParams(result.data.package_id, itemId, cityCode,
								String.valueOf(bundle.getDouble("y")), String.valueOf(bundle.getDouble("x")));
						timeRequest.execute();

					}
				}
			}, ComboList.class, "131");
		}

		// The same task runs again with the new city id each time.
		comboRequest.setCityId(cityId);
		comboRequest.execute();
	}

	private void onCityChanged(String cityId) {
		// Confirm is disabled first and is re-enabled only by a package or time reply. Example:
		// moving from city A to city B fetches B's packages, while a second pick in B with a
		// package ready only refreshes the time option.
		confirmButton.setEnabled(false);
		if (cityCode == null || !cityCode.equals(cityId)) {
			cityCode = cityId;
			loadCombo(cityId);
		} else {
			// Same city: with no stored package it fetches again, if the city is known to have
			// none it only shows a toast, and otherwise it fetches only the time option for the
			// new point.
			Bundle bundle = coordinateApi.mc2gcj02(currentPoint);
			if (productIds.size() <= 0) {
				loadCombo(cityId);
			} else if (!comboReady) {
				if (isAdded())
					Toast.makeText(getActivity(), getResources().getString(R.string.address_nocombo),
							Toast.LENGTH_SHORT).show();
			} else {
				if (timeRequest == null)
					timeRequest = new TimeOptionTask(new RequestCallback<TimeOption>() {
						@Override
						public void onError(ErrorType error) {
						}

						@Override
						public void onSuccess(TimeOption result) {
							if (result.getErrno() == 5006) {
								confirmButton.setEnabled(false);
								noServerTip.setVisibility(View.VISIBLE);
							} else {
								confirmButton.setEnabled(true);
								noServerTip.setVisibility(View.GONE);
							}
							rootView.requestLayout();
						}

					}, TimeOption.class);
				timeRequest.setRequestParams(productIds.get(0), itemId, cityCode,
						String.valueOf(bundle.getDouble("y")), String.valueOf(bundle.getDouble("x")));
				timeRequest.execute();
			}
		}
	}

	@Override
	protected View createView() {
		// Order matters: apis, history, then views sized from the history, adapter and listeners.
		// Last comes the first reverse geocode of the device location, whose success fills row 0
		// and starts the city lookup.
		initApis();
		loadHistory();
		initViews();
		initAdapter();
		bindListeners();
		bindMapListener();

		if (pendingSearchId > Integer.MIN_VALUE) {
			searchApi.cancelRequest(pendingSearchId);
		}
		pendingSearchId = ComAPIManager.getComAPIManager().getNewSearchApi(getComToken())
				.reverseGeoCode((int) locationApi.getCurrentLocation().longitude,
						(int) locationApi.getCurrentLocation().latitude, new NewSearchCallback() {

							public void onSuccessResponse(SearchResponse searchResponse) {
								PoiData poi = parseSearchResult(searchResponse, true);
								if (poi == null) {
									if (isAdded())
										Toast.makeText(getActivity(),
												resourceApi.getResources()
														.getString(R.string.address_current_info_error),
												Toast.LENGTH_LONG).show();
								} else {
									pois.set(0, poi);
									canConfirm = true;
									historyAdapter.notifyDataSetChanged();
									setCurrentPoint(locationApi.getCurrentLocation().longitude,
											locationApi.getCurrentLocation().latitude);
									moveMapCenter(locationApi.getCurrentLocation().longitude, locationApi
											.getCurrentLocation().latitude, true);
									onCityChanged(poi.cityId);
								}
							}

							public void onErrorResponse(SearchResponse searchResponse) {
								if (isAdded())
									Toast.makeText(
											getActivity(),
											resourceApi.getResources().getString(
													R.string.address_current_info_error), Toast.LENGTH_LONG).show();
								canConfirm = false;
							}
						});

		return rootView;
	}

	@Override
	protected void onShow() {
	}

	@Override
	protected void initActionBar(ActionBar actionBar) {
		actionBar.setTitle(R.string.address_title);
		// The bar's right text view acts as the confirm button; it stays disabled until a package
		// or time reply enables it.
		confirmButton = (TextView) actionBar.getRightTextView();
		confirmButton.setEnabled(false);
		actionBar.setRightButton(R.string.address_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!canConfirm) {
					if (isAdded())
						Toast.makeText(getActivity(), getResources().getString(R.string.address_invalid),
								Toast.LENGTH_LONG).show();
				} else {
					// The selected entry goes first, with currentPoint's coordinates rather than
					// the row's stored point, so the latest pick heads the history.
					StringBuffer hisString = new StringBuffer();
					hisString.append(pois.get(selectedIndex).titleName);
					hisString.append(fieldSeparator);
					hisString.append(pois.get(selectedIndex).detailName);
					hisString.append(fieldSeparator);
					hisString.append(String.valueOf(currentPoint.getLongitude()));
					hisString.append(fieldSeparator);
					hisString.append(String.valueOf(currentPoint.getLatitude()));
					hisString.append(fieldSeparator);
					hisString.append(pois.get(selectedIndex).cityId);
					hisString.append(fieldSeparator);

					// Row 0 is saved only when selected, and the selected row is not written
					// twice. A row is dropped when its detail matches, ignoring case, any earlier
					// row's. Details "Main St", "Park Rd", "MAIN ST" with row 0 selected keep rows
					// 0 and 1.
					for (int i = 1, e = pois.size(); i != e; ++i) {
						boolean skip = false;
						for (int j = 0; j < i; ++j) {
							if (pois.get(j).detailName != null && TextUtils.equals(pois.get(j).detailName.toLowerCase(),
									pois.get(i).detailName.toLowerCase())) {
								skip = true;
								break;
							}
						}
						if (skip)
							continue;

						if (i != selectedIndex) {
							hisString.append(pois.get(i).titleName);
							hisString.append(fieldSeparator);
							hisString.append(pois.get(i).detailName);
							hisString.append(fieldSeparator);
							hisString.append(pois.get(i).point.getDoubleX());
							hisString.append(fieldSeparator);
							hisString.append(pois.get(i).point.getDoubleY());
							hisString.append(fieldSeparator);
							hisString.append(pois.get(i).cityId);
							hisString.append(fieldSeparator);
						}
					}
					prefs.putString("history_address", hisString.toString());

					// goBack receives currentPoint converted by mc2gcj02, the package id list, the
					// city and an address text of detail then title.
					Bundle bundle = coordinateApi.mc2gcj02(currentPoint);
					bundle.putStringArrayList("product_array", productIds);
					bundle.putString("type", "address");
					bundle.putString("address_city", pois.get(selectedIndex).cityId);
					bundle.putString("car_address", pois.get(selectedIndex).detailName + " "
							+ pois.get(selectedIndex).titleName);
					goBack(bundle);
				}
			}
		});
	}

	private void setCurrentPoint(double longitude, double latitude) {
		currentPoint.setLatitude(latitude);
		currentPoint.setLongitude(longitude);
	}

	private void moveMapCenter(double longitude, double latitude, boolean centerChange) {
		centerPoint.setLatitude(latitude);
		centerPoint.setLongitude(longitude);

		// true recentres the map and zooms to level 20. In both cases yOffset becomes
		// address_mapcenter_yoffset times min(size,5)/5, so 4 rows give four fifths, matching the
		// image placement in initViews.
		if (centerChange) {
			mapApi.setMapCenter(centerPoint);
			mapApi.setMapLevel(20.0f);
		}

		MapStatus status = mapApi.getMapStatus();
		status.yOffset = resourceApi.getResources().getDimensionPixelSize(R.dimen.address_mapcenter_yoffset)
				* Math.min(pois.size(), 5) * 1.0f / 5.0f;
		mapApi.setMapStatus(status);
	}

	private PoiData parseSearchResult(SearchResponse searchResponse, boolean isCurrentLoc) {
		PoiData item = new PoiData();
		// true reads the reverse-geocode JSON text; false reads the decoded protobuf of a keyword
		// search. It returns null whenever a needed part is absent.
		if (isCurrentLoc) {
			try {
				JSONObject json = new JSONObject(searchResponse.json);
				JSONObject addrDetailObj = json.getJSONObject("addr_detail");
				// With nearby POIs, the first one names the row with the near suffix and gives its
				// point; otherwise the overall address supplies both title and detail. The city
				// always comes from addr_detail.city_code.
				if (json.has("surround_poi")) {
					JSONArray poiArray = json.getJSONArray("surround_poi");
					item.titleName = poiArray.getJSONObject(0).getString("name")
							+ resourceApi.getResources().getString(R.string.address_near);
					item.detailName = poiArray.getJSONObject(0).getString("addr");
					item.point.setDoubleX(poiArray.getJSONObject(0).getJSONObject("point").getDouble("x"));
					item.point.setDoubleY(poiArray.getJSONObject(0).getJSONObject("point").getDouble("y"));
					item.cityId = addrDetailObj.getString("city_code");
				} else {
					item.titleName = json.getString("address")
							+ resourceApi.getResources().getString(R.string.address_near);
					item.detailName = json.getString("address");
					item.point.setDoubleX(json.getJSONObject("point").getDouble("x"));
					item.point.setDoubleY(json.getJSONObject("point").getDouble("y"));
					item.cityId = addrDetailObj.getString("city_code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				item = null;
			}

		} else {
			if (searchResponse == null || searchResponse.messageLight == null) {
				item = null;
			} else {
				String geoString;
				if (searchResponse.messageLight instanceof PoiResult) {
					PoiResult poiResult = (PoiResult) searchResponse.messageLight;
					// Address matches take precedence over content matches; with neither, the
					// method returns null.
					if (poiResult.getAddrsCount() > 0) {
						geoString = poiResult.getAddrs(0).getGeo();
						item.titleName = poiResult.getAddrs(0).getName();
						item.detailName = poiResult.getAddrs(0).getAddr();
						item.cityId = String.valueOf(poiResult.getCurrentCity().getCode());
					} else if (poiResult.getContentsCount() > 0) {
						geoString = poiResult.getContents(0).getGeo();
						item.titleName = poiResult.getContents(0).getName();
						item.detailName = poiResult.getContents(0).getAddr();
						item.cityId = String.valueOf(poiResult.getCurrentCity().getCode());
					} else {
						return null;
					}

					// PBConvertUtil decodes the geo string into a new point that replaces the
					// item's point.
					item.point = PBConvertUtil.decryptPoint(geoString);
				} else if (searchResponse.messageLight instanceof CityResult) {
					item.cityId = String.valueOf(((CityResult) searchResponse.messageLight).getCurrentCity()
							.getCode());
					item.point = PBConvertUtil.decryptPoint(((CityResult) searchResponse.messageLight)
							.getCurrentCity().getGeo());
					item.titleName = ((CityResult) searchResponse.messageLight).getCurrentCity().getName();
					item.detailName = "";
				} else
					item = null;
			}
		}
		return item;
	}

	@Override
	protected void onHide() {

	}

	@Override
	public void onBackFromOtherPage(Bundle bundle) {
		// Only returns from the suggestion page are handled. Its "car_address_sug" value, or
		// "null" when the key is absent, decides between a keyword search and restoring confirm.
		if (bundle != null && bundle.getString("type").equals("address_sug")) {
			String keyWord = bundle.getString("car_address_sug", "null");
			if (!keyWord.equals("null")) {
				if (pendingSearchId > Integer.MIN_VALUE) {
					searchApi.cancelRequest(pendingSearchId);
				}
				pendingSearchId = searchApi.oneSearch(keyWord, null, new NewSearchCallback() {
					public void onSuccessResponse(SearchResponse response) {
						PoiData item = parseSearchResult(response, false);

						if (item == null) {
							if (isAdded())
								Toast.makeText(getActivity(),
										resourceApi.getResources().getString(R.string.address_locate_failed),
										Toast.LENGTH_LONG).show();
						} else {
							pois.set(0, item);
							selectedIndex = 0;
							rootView.post(new Runnable() {

								@Override
								public void run() {
									historyAdapter.notifyDataSetChanged();
									historyList.smoothScrollToPosition(0);
								}

							});

							canConfirm = true;
							// The map is recentred directly, without the zoom and y offset that
							// moveMapCenter applies, and only after onCityChanged has started the
							// lookups for the new point.
							centerPoint.setLatitude(item.point.getDoubleY());
							centerPoint.setLongitude(item.point.getDoubleX());

							if (selectedIndex == 0) {
								setCurrentPoint(item.point.getDoubleX(), item.point.getDoubleY());
							}

							onCityChanged(item.cityId);
							mapApi.setMapCenter(centerPoint);
						}
					}

					public void onErrorResponse(SearchResponse searchResponse) {
						if (isAdded())
							Toast.makeText(getActivity(),
									resourceApi.getResources().getString(R.string.address_locate_failed),
									Toast.LENGTH_LONG).show();
						canConfirm = false;
					}
				});
			} else if (confirmEnabledBeforeSug) {
				// Nothing was chosen: confirm is as it was before the box took focus.
				confirmButton.setEnabled(true);
			}
		}
		super.onBackFromOtherPage(bundle);
	}

	@Override
	public boolean onBackPressed() {
		// Returns the converted current point with type "address" but without the package list or
		// address fields; returning true marks the back press as handled.
		Bundle bundle = coordinateApi.mc2gcj02(currentPoint);
		bundle.putString("type", "address");
		goBack(bundle);
		return true;
	}

	private class PoiAdapter extends BaseAdapter {

		public int getCount() {
			return pois == null ? 0 : pois.size();
		}

		/**
		 * getItem returns the position itself, so callers read pois by index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView addressText;
			TextView detailText;
			ImageView addressImage;
			ImageView confirmIcon;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// Rows are inflated once and reused through a ViewHolder tag, each given the fixed
				// his_item_height that initViews uses to size the frame.
				convertView = getLayoutInflater().inflate(R.layout.search_address_layout_item, null);
				convertView
						.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								resourceApi.getResources().getDimensionPixelSize(R.dimen.his_item_height)));
				viewHolder = new ViewHolder();
				viewHolder.addressText = (TextView) convertView.findViewById(R.id.Address);
				viewHolder.detailText = (TextView) convertView.findViewById(R.id.detailAddress);
				viewHolder.addressImage = (ImageView) convertView.findViewById(R.id.AddressImage);
				viewHolder.confirmIcon = (ImageView) convertView.findViewById(R.id.confirmIcon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A null detail shows the waiting text. Row 0 shows detail then title; the string
			// concatenation turns the Html result into plain text there, while history rows keep
			// the formatted result.
			if (pois.get(position).detailName == null) {
				viewHolder.detailText.setText(resourceApi.getResources().getString(R.string.address_waiting));
			} else {
				if (position == 0)
					viewHolder.detailText.setText(Html.fromHtml(pois.get(position).detailName) + " "
							+ pois.get(position).titleName);
				else
					viewHolder.detailText.setText(Html.fromHtml(pois.get(position).detailName));
			}
			if (position == selectedIndex) {
				viewHolder.confirmIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.confirmIcon.setVisibility(View.GONE);
			}
			// Row 0 always shows the location icon and the fixed current-location label, whatever
			// its title; history rows show their title with the time icon.
			if (position == 0) {
				ViewUtils.setImageDrawable(viewHolder.addressImage,
						resourceApi.getDrawable(R.drawable.address_icon));
				viewHolder.addressText.setText(resourceApi.getResources().getString(R.string.address_current_location));
			} else {
				ViewUtils.setImageDrawable(viewHolder.addressImage, resourceApi.getDrawable(R.drawable.time_icon));
				viewHolder.addressText.setText(pois.get(position).titleName);
			}
			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each pending task is cancelled and loses its listener, and a pending search is cancelled,
		// so no callback touches this page's views after it is destroyed.
		if (pendingSearchId > Integer.MIN_VALUE) {
			searchApi.cancelRequest(pendingSearchId);
		}
		if (comboRequest != null) {
			comboRequest.cancel();
			comboRequest.setListener(null);
			// Nulling lets loadCombo build a fresh task if it is called again.
			comboRequest = null;
		}

		if (timeRequest != null) {
			timeRequest.cancel();
			timeRequest.setListener(null);
			timeRequest = null;
		}
	}
}
