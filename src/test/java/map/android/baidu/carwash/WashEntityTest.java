/*
 * Drives WashEntity the way the host does, through HostRun. A dispatch must push the page for its
 * target, with unknown or missing targets falling back to the order page. The entrance request
 * must answer with a map holding success and, when the server answered, both the large and the
 * small entrance views. The order page is also expected when the small view is tapped. Each test
 * starts from HostRun.open, so each gets its own server and request queue.
 */
package map.android.baidu.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;

import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.mapframework.component.comcore.manager.Session;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;

import java.util.List;
import java.util.Map;

import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.ui.CouponPage;
import map.android.baidu.carwash.ui.OrderDetailPage;
import map.android.baidu.carwash.ui.OrderPage;
import map.android.baidu.carwash.widgets.NaviWashEntranceSmallView;
import map.android.baidu.carwash.widgets.NaviWashEntranceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's entries into WashEntity. */
@RunWith(RobolectricTestRunner.class)
public class WashEntityTest {

	@Test
	public void dispatchOpensThePageOfTheTargetAndFillsTheCommonParameters() throws Exception {
		HostActivity host = HostRun.open();
		WashEntity entity = HostRun.entity();
		// Opens the detail page for order 100003; after settle the page must show that number, so
		// its request was answered.
		entity.handleDispatch(HostRun.request("order_detail", "order_no", "100003"));
		HostRun.settle();
		assertTrue(host.getTopPage() instanceof OrderDetailPage);
		assertTrue(HostRun.texts(host.getTopPage().getView()).contains("100003"));
		// UrlBuilder must add the common parameters, the plugin version 1.0 and the device's OS
		// version.
		String url = new UrlBuilder().setHost("http://h/").setUri("u").applyCommonParams().build();
		assertTrue(url, url.contains("plugin-version=1.0") && url.contains("os-version=" + Build.VERSION.RELEASE));

		entity.handleDispatch(HostRun.request("coupon"));
		HostRun.settle();
		assertTrue(host.getTopPage() instanceof CouponPage);
		entity.handleDispatch(HostRun.request("weather"));
		entity.handleDispatch(HostRun.request(null));
		// The unknown "weather" target and the null target each push their own OrderPage, so the
		// top two pages are both OrderPage.
		assertEquals(OrderPage.class, host.getTopPage().getClass());
		assertEquals(OrderPage.class, host.getPages().get(host.getPages().size() - 2).getClass());
	}

	@Test
	public void entranceViewsAnswerTheHostAndOpenTheOrderPage() throws Exception {
		HostActivity host = HostRun.open();
		Map<?, ?> served = entrance("131");
		assertEquals(true, served.get("success"));
		List<?> views = (List<?>) served.get("views");
		// The large entrance comes first and is exactly the base class; the small one follows.
		assertEquals(NaviWashEntranceView.class, views.get(0).getClass());
		assertTrue(views.get(1) instanceof NaviWashEntranceSmallView);
		assertTrue(HostRun.texts((View) views.get(0)).contains("京洁洗车"));
		((View) views.get(1)).performClick();
		assertTrue(host.getTopPage() instanceof OrderPage);

		// A city the server does not know gives success false.
		assertEquals(false, entrance("not a city").get("success"));
		// No city_id counts as city 0: an answer with both views, none shown.
		Map<?, ?> noCity = entrance(null);
		assertEquals(false, noCity.get("success"));
		assertEquals(View.GONE, ((View) ((List<?>) noCity.get("views")).get(0)).getVisibility());

		// Port 1 on the loopback refuses connections, so the request fails: success false and no
		// views at all.
		System.setProperty("carwash.host", "http://127.0.0.1:1/");
		Map<?, ?> failed = entrance("131");
		assertFalse((Boolean) failed.get("success"));
		assertNull(failed.get("views"));
	}

	private static Map<?, ?> entrance(String city) throws Exception {
		// A one-slot array lets the anonymous handler hand the answer back to this method.
		final Map<?, ?>[] answer = new Map<?, ?>[1];
		HostRun.entity().handleRequest(city == null ? HostRun.request("get_navi_entrance_view")
				: HostRun.request("get_navi_entrance_view", "city_id", city),
				new ComResponseHandler<Object>() {
					@Override
					public void handleResponse(ComResponse response) {
						answer[0] = (Map<?, ?>) response.getResponseEntity().getEntityContent();
					}
				}, new Session());
		// The handler runs only after settle has let the answer arrive, so answer[0] is read after
		// it.
		HostRun.settle();
		return answer[0];
	}
}
