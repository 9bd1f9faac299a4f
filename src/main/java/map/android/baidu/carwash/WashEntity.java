/*
 * Routes calls from the host map framework into the car-wash pages and views. Dispatch calls open
 * a page: order detail, coupons, or the order list by default. Entrance-view requests run an
 * access-info task and answer later through the framework handler. Every entry point calls init
 * first, which sets up the shared request queue and refreshes the static version and device fields
 * that UrlBuilder reads into each request URL.
 */
package map.android.baidu.carwash;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mapframework.api.ComSystemApi;
import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.component.comcore.impl.message.ComBaseResponse;
import com.baidu.mapframework.component.comcore.impl.message.ComBaseResponseEntity;
import com.baidu.mapframework.component.comcore.impl.message.ComBaseResponseStatus;
import com.baidu.mapframework.component.comcore.manager.ComEntity;
import com.baidu.mapframework.component.comcore.manager.Session;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseEntity;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.mapframework.component.comcore.message.ComResponseStatus;
import com.baidu.mapframework.component.comcore.message.ResponseEntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.RequestManager;
import map.android.baidu.carwash.request.data.AccessInfo;
import map.android.baidu.carwash.request.task.AccessInfoTask;
import map.android.baidu.carwash.ui.CouponPage;
import map.android.baidu.carwash.ui.OrderDetailPage;
import map.android.baidu.carwash.ui.OrderPage;
import map.android.baidu.carwash.utils.NaviStats;
import map.android.baidu.carwash.widgets.NaviWashEntranceSmallView;
import map.android.baidu.carwash.widgets.NaviWashEntranceView;

public class WashEntity extends ComEntity implements NoProGuard {
	private static final String TAG = "WashEntity";

	/**
	 * Plugin version from the com token, refreshed by init; starts empty and is sent as
	 * plugin-version.
	 */
	public static String version = "";

	/**
	 * Device name from the system API, set by init and sent as the model query parameter; null
	 * before the first init.
	 */
	public static String model;

	/**
	 * OS version from the system API, set by init and sent as os-version.
	 */
	public static String osVersion;

	/**
	 * Host map app version, set by init and sent as map-version.
	 */
	public static String mapVersion;

	private static final String ORDER_NO = "order_no";

	private static final String ORDER_DETAIL = "order_detail";


	public void doRelease() {
	}

	@Override
	public boolean handleCancelRequest(Session session) {
		return false;
	}

	@Override
	public boolean handleDispatch(ComRequest request) {
		// Runs before navigating so the request queue and the static device fields are ready for
		// the page being opened.
		init();
		Logger.d(TAG, "handleDispatch");
		ComParams params = request.getParams();
		if (params != null) {
			String target = params.getTargetParameter();
			if (!TextUtils.isEmpty(target)) {
				// The detail page needs an order number; a target of order_detail without order_no
				// falls to the order list below.
				if (ORDER_DETAIL.equals(target) && params.containsParameter(ORDER_NO)) {
					// The order number parameter is passed on as text under key_order_id.
					String orderNo = params.getBaseParameter(ORDER_NO).toString();
					Bundle bundle = new Bundle();
					bundle.putString("key_order_id", orderNo);
					ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderDetailPage.class, bundle);
				} else if ("coupon".equals(target)) {
					Bundle bundle = new Bundle();
					// Marks the coupon page as opened with this entry type set to false.
					bundle.putBoolean("coupon_enter_type", false);
					ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(CouponPage.class, bundle);
				} else {
					// Any other non-empty target, and order_detail without order_no, opens the
					// order list.
					ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderPage.class, null);
				}
			} else {
				ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderPage.class, null);
			}
		} else {
			ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderPage.class, null);
		}
		// Reports the dispatch as handled on every branch.
		return true;
	}

	@Override
	public Object handleInvoke(ComRequest request) {
		init();
		Logger.d(TAG, "handleInvoke");
		return null;
	}

	@Override
	public Session handleRequest(ComRequest request, ComResponseHandler<?> handler, final Session session) {
		Logger.d(TAG, "handleRequest");
		init();
		if (request != null && request.getParams() != null) {
			String target = request.getParams().getTargetParameter();
			// A missing or null city_id, or text that is not a number, throws inside the try and
			// leaves city at 0; for example "131" gives 131 and "abc" gives 0.
			int city = 0;
			try {
				city = Integer.parseInt(request.getParams().getBaseParameter("city_id").toString());
			} catch (Exception e) {
				city = 0;
			}
			// Final copy so the anonymous callback can read the city.
			final int cityId = city;
			Logger.d(TAG, "handleRequest target = " + target + " city = " + city);
			// Only this target is handled; any other target returns null without ever calling the
			// handler.
			if ("get_navi_entrance_view".equals(target)) {
				AccessInfoTask accessInfoTask = new AccessInfoTask(new RequestCallback<AccessInfo>() {
					@Override
					public void onError(ErrorType error) {
						Logger.log(TAG, "onError = " + error);

						// Status 1 is used for both failure and success, so callers must read the
						// success flag in the map.
						ComResponseStatus rs = new ComBaseResponseStatus(1);
						ComResponseEntity re = new ComBaseResponseEntity(ResponseEntityType.OBJECT);
						HashMap map = new HashMap<String, Object>();
						map.put("success", false);
						// On error no views are returned, only success false.
						map.put("views", null);
						re.setEntityContent(map);
						ComResponse response = new ComBaseResponse(rs, re, session);
						handler.handleResponse(response);

					}

					@Override
					public void onSuccess(AccessInfo result) {
						Logger.log(TAG, "result = " + result);
						ComResponseStatus rs = new ComBaseResponseStatus(1);
						ComResponseEntity re = new ComBaseResponseEntity(ResponseEntityType.OBJECT);
						HashMap map = new HashMap<String, Object>();
						boolean success = false;
						List<View> views = null;
						Context context = ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext();

						// The city travels as text to both views and the stats record, so a failed
						// parse shows up as "0".
						String picCity = String.valueOf(cityId);
						NaviWashEntranceView largeView = new NaviWashEntranceView(context, picCity);
						NaviWashEntranceSmallView smallView = new NaviWashEntranceSmallView(context, picCity);
						largeView.setComToken(getComToken());
						largeView.setData(result);
						smallView.setComToken(getComToken());
						smallView.setData(result);
						// Both entrance views are built and returned even when success is false;
						// callers decide from the flag whether to show them.
						views = new ArrayList<View>();
						views.add(largeView);
						views.add(smallView);
						// Success needs a non-null result that reports a car wash; only then is
						// the show event recorded.
						if (result != null && result.isHasWash()) {
							success = true;
							NaviStats.getInstance().addRecord("NewNaviPG.washShow", "c", picCity);
						} else {
							success = false;
						}
						map.put("success", success);
						map.put("views", views);
						re.setEntityContent(map);
						ComResponse response = new ComBaseResponse(rs, re, session);
						handler.handleResponse(response);

					}
				}, AccessInfo.class, "", city);
				accessInfoTask.execute();

			}
		}

		// The response arrives later through the handler, so the returned session is always null.
		return null;
	}

	private void init() {
		Logger.d(TAG, "entity init");
		// The queue is created only on the first call, so calling init from every entry point
		// keeps a single queue.
		RequestManager.INSTANCE.init(ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext());
		// All four static fields are overwritten on each call, so they follow the current token
		// and system API.
		version = getComToken().getComVersion();
		ComSystemApi systemApi = com.baidu.mapframework.api.ComAPIManager.getComAPIManager().getSystemAPI();
		mapVersion = systemApi.getAppVersion();
		model = systemApi.getDeviceName();
		osVersion = systemApi.getOsVersion();
	}

}
