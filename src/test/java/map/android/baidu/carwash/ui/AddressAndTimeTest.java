/*
 * Drives the order page, SearchAddressPage and the TimePicker in a Robolectric host activity, much
 * as a user would. Each test signs in, sets the device location, opens the order page through
 * HostRun and taps through it, calling HostRun.settle after each step so that replies and
 * navigation finish before the next check. The address history is stored in HelpConfig under
 * "history_address" as '^'-separated fields, five per place (name, address, x, y, city code), with
 * the newest place first. setUp and tearDown clear that history, and tearDown also restores the
 * location, because both persist across tests.
 */
package map.android.baidu.carwash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComLocationApi;
import com.baidu.mapframework.api2.PlaceTable;
import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.sapi2.SapiAccountManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import map.android.baidu.carwash.HostRun;
import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.data.TimeOption.TimeItem;
import map.android.baidu.carwash.utils.HelpConfig;
import map.android.baidu.carwash.widgets.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The order page's address row (SearchAddressPage) and date row (TimePicker), from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class AddressAndTimeTest {
	/**
	 * Every test starts and ends at this place; its coordinates are compared with the map centre
	 * to within 1 unit.
	 */
	private static final PlaceTable.Place HOME = PlaceTable.DEFAULT_PLACE;
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		// The sign-in and location are set before HostRun.open, so the page opened later starts
		// from a known user and position.
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
		ComLocationApi.setCurrentLocation(HOME.x(), HOME.y());
		host = HostRun.open();
		// Writing null clears the stored history, so records left by earlier tests do not show up
		// as rows.
		history(null);
	}

	@After
	public void tearDown() {
		ComLocationApi.setCurrentLocation(HOME.x(), HOME.y());
		history(null);
	}

	@Test
	public void confirmsAnAddress() throws Exception {
		openOrderPage();
		openAddressPage();
		// With an empty history the list holds only the current-location row. HostRun.texts
		// follows each visible text with " | ".
		assertEquals("当前位置 | 北京市东城区东长安街 天安门广场附近 | ", HostRun.texts(rows()));
		MapStatus map = map().getMapStatus();
		assertEquals(HOME.x(), map.centerPtX, 1);
		assertEquals(HOME.y(), map.centerPtY, 1);
		assertTrue(confirm().isEnabled());
		assertEquals(View.GONE, view(R.id.noserver_tip).getVisibility());

		// Confirming returns to the order page, fills the address, leaves the date row at its
		// prompt and writes the place at the front of the history.
		confirm().performClick();
		HostRun.settle();
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertEquals("北京市东城区东长安街 天安门广场附近", text(R.id.wash_address));
		assertEquals("请选择服务时间", text(R.id.dateinfo));
		String first = "天安门广场附近^北京市东城区东长安街^";
		assertTrue(history().startsWith(first));

		// Confirming the same place again keeps one record of it.
		openAddressPage();
		// The list now holds the current-location row plus one history record.
		assertEquals(2, rows().getCount());
		confirm().performClick();
		HostRun.settle();
		// Equal first and last indexes mean the record appears only once, so confirming a stored
		// place again adds no duplicate.
		assertEquals(history().indexOf(first), history().lastIndexOf(first));

		// Outside the service area the tip shows and confirm stays off.
		ComLocationApi.setCurrentLocation(PlaceTable.mercatorX(116.4), PlaceTable.mercatorY(39.57));
		openAddressPage();
		assertEquals(View.VISIBLE, view(R.id.noserver_tip).getVisibility());
		assertFalse(confirm().isEnabled());
	}

	@Test
	public void keepsHistoryRoundTrip() throws Exception {
		// The device moves to the first place of city 289 before the page is opened.
		PlaceTable.Place square = PlaceTable.cityByCode(289).places.get(0);
		ComLocationApi.setCurrentLocation(square.x(), square.y());
		// One malformed record drops the whole history.
		history("西单商场^北京市西城区西单北大街^12955000.0^4853000.0^131^坏记录^");
		openOrderPage();
		openAddressPage();
		assertEquals(1, rows().getCount());
		confirm().performClick();
		HostRun.settle();
		assertTrue(history().startsWith("人民广场附近^上海市黄浦区人民大道^"));

		ComLocationApi.setCurrentLocation(HOME.x(), HOME.y());
		openAddressPage();
		// Back at HOME, the list holds the current-location row plus the square's record.
		assertEquals(2, rows().getCount());
		// Tapping row 1, the square's record, centres the map on the square and enables confirm.
		rows().performItemClick(rows().getChildAt(1), 1, 1);
		HostRun.settle();
		assertEquals(square.x(), map().getMapStatus().centerPtX, 1);
		assertTrue(confirm().isEnabled());

		PlaceTable.Place tower = PlaceTable.cityByCode(131).places.get(2);
		// After a drag 50 units off the tower, row 0 shows the tower's address. Confirming then
		// stores the dragged coordinates, not the tower's.
		map().dragTo(tower.x() + 50, tower.y() + 50);
		HostRun.settle();
		assertTrue(HostRun.texts(rows()).startsWith("当前位置 | 北京市朝阳区建国门外大街 国贸大厦附近 | "));
		assertTrue(confirm().isEnabled());
		confirm().performClick();
		HostRun.settle();
		assertEquals("北京市朝阳区建国门外大街 国贸大厦附近", text(R.id.wash_address));
		String[] fields = history().split("\\^");
		// There are two records of five fields each, the tower's first and then the square's. The
		// 50-unit offset shows in field 2 (x), and the city code 131 is in field 4.
		assertEquals(10, fields.length);
		assertEquals("国贸大厦附近", fields[0]);
		assertEquals(tower.x() + 50, Double.parseDouble(fields[2]), 1);
		assertEquals("131", fields[4]);
		assertEquals("人民广场附近", fields[5]);
	}

	@Test
	public void picksASlot() throws Exception {
		// There is no settle after the dispatch, so the date row is tapped before the page's
		// replies are in, and it answers only with a toast.
		HostRun.entity().handleDispatch(HostRun.request(""));
		view(R.id.date_info).performClick();
		assertEquals("请先选择洗车套餐", ShadowToast.getTextOfLatestToast());
		HostRun.settle();

		view(R.id.date_info).performClick();
		HostRun.settle();
		// The picker is found by searching the view tree of the top page for a view of its type.
		TimePicker picker = find(host.getTopPage().getView(), TimePicker.class).get(0);
		assertTrue(picker.isShown());
		assertTrue(HostRun.texts(picker).startsWith("服务商：京洁洗车 | 今天"));
		view(R.id.day3_view).performClick();
		assertTrue(view(R.id.day3_view).isSelected());
		assertFalse(view(R.id.day1_view).isSelected());

		// Scans every grid for the first slot with isEnable 0 (booked) and the first with isEnable
		// 1 (free).
		GridView booked = null, free = null;
		int bookedAt = 0, freeAt = 0;
		for (GridView grid : find(picker, GridView.class)) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				TimeItem item = (TimeItem) grid.getAdapter().getItem(i);
				if (item != null && item.isEnable == 0 && booked == null) {
					booked = grid;
					bookedAt = i;
				} else if (item != null && item.isEnable == 1 && free == null) {
					free = grid;
					freeAt = i;
				}
			}
		}
		// Tapping a booked slot leaves the picker open.
		booked.performItemClick(null, bookedAt, 0);
		assertTrue(picker.isShown());

		TimeItem slot = (TimeItem) free.getAdapter().getItem(freeAt);
		// Tapping a free slot closes the picker and writes the slot's time range into the date
		// row.
		free.performItemClick(null, freeAt, 0);
		assertFalse(picker.isShown());
		// The expected text is the start as date and time with two spaces between them, a dash,
		// then the end as hours and minutes, both in GMT+8. start_time and end_time are in
		// seconds, hence the * 1000L.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
		day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		hour.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		assertEquals(day.format(new Date(slot.start_time * 1000L)) + "-" + hour.format(new Date(slot.end_time * 1000L)),
				text(R.id.dateinfo));
	}

	@Test
	public void givesEachDayOfAnAnswerAPage() throws Exception {
		// 北京's provider takes bookings for three days, 上海's for two.
		PlaceTable.Place square = PlaceTable.cityByCode(289).places.get(0);
		openOrderPage();
		// The default place's city gives three day pages.
		assertEquals(3, openDays().getAdapter().getCount());
		host.onBackPressed();
		// The location is moved before the address page opens, so confirming there takes the new
		// city, whose pager has two pages.
		ComLocationApi.setCurrentLocation(square.x(), square.y());
		openAddressPage();
		confirm().performClick();
		HostRun.settle();
		assertEquals(2, openDays().getAdapter().getCount());
		host.onBackPressed();
		ComLocationApi.setCurrentLocation(HOME.x(), HOME.y());
		openAddressPage();
		confirm().performClick();
		HostRun.settle();
		ViewPager days = openDays();
		assertEquals(3, days.getAdapter().getCount());
		view(R.id.day3_view).performClick();
		// Tapping the third day's tab moves the pager to index 2.
		assertEquals(2, days.getCurrentItem());
	}

	/**
	 * Taps the date row, waits for it to settle, and returns the day pager.
	 */
	private ViewPager openDays() throws Exception {
		view(R.id.date_info).performClick();
		HostRun.settle();
		return (ViewPager) view(R.id.time_day_pager);
	}

	@Test
	public void confirmsAHistoryRowAfterAFailedLookupAndReloadsAFailedPackage() throws Exception {
		// Far from every known place the location lookup fails and row 0 has no address.
		ComLocationApi.setCurrentLocation(PlaceTable.mercatorX(100.0), PlaceTable.mercatorY(30.0));
		// The history holds one record: HOME's place in the five-field form, with city code 131.
		history("天安门广场附近^北京市东城区东长安街^" + HOME.x() + "^" + HOME.y() + "^131^");
		openOrderPage();
		openAddressPage();
		// Row 0 is the failed current location, so row 1 is the stored record. Confirming it fills
		// the address even though the lookup failed.
		rows().performItemClick(rows().getChildAt(1), 1, 1);
		HostRun.settle();
		confirm().performClick();
		HostRun.settle();
		assertEquals("北京市东城区东长安街 天安门广场附近", text(R.id.wash_address));

		// The package of a new city fails to come; a move within that city asks for it again.
		openAddressPage();
		rows().performItemClick(rows().getChildAt(1), 1, 1);
		HostRun.settle();
		String server = System.getProperty("carwash.host");
		System.setProperty("carwash.host", "http://127.0.0.1:1/");
		PlaceTable.Place square = PlaceTable.cityByCode(289).places.get(0);
		map().dragTo(square.x(), square.y());
		HostRun.settle();
		// The host is restored before the second drag, which stays in the same city at latitude
		// 31.55. There the page shows the no-service tip and keeps confirm disabled.
		System.setProperty("carwash.host", server);
		map().dragTo(square.x(), PlaceTable.mercatorY(31.55));
		HostRun.settle();
		assertEquals(View.VISIBLE, view(R.id.noserver_tip).getVisibility());
		assertFalse(confirm().isEnabled());
	}

	private void openOrderPage() throws Exception {
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
	}

	/**
	 * Taps the order page's address row and checks that SearchAddressPage is now on top.
	 */
	private void openAddressPage() throws Exception {
		view(R.id.address_info).performClick();
		HostRun.settle();
		assertTrue(host.getTopPage() instanceof SearchAddressPage);
	}

	/**
	 * Looks views up in whichever page is on top at the time of the call, so the same id can
	 * resolve on different pages as pages are pushed and popped.
	 */
	private View view(int id) {
		return host.getTopPage().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private ListView rows() {
		return (ListView) view(R.id.historylist);
	}

	private View confirm() {
		return view(R.id.actionbar_right_text);
	}

	private static MapController map() {
		return MapViewFactory.getInstance().getMapView().getController();
	}

	private static HelpConfig prefs() {
		return HelpConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	private static String history() {
		return prefs().getString("history_address");
	}

	private static void history(String value) {
		prefs().putString("history_address", value);
	}

	/**
	 * Depth-first search of the view tree that returns every view of the given type, the root
	 * included, in layout order.
	 */
	private static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
