/*
 * Opens the order page under different accounts and locations and checks what its views show. That
 * covers the address and city from the location, the weather, the package and its price, the
 * user's mobile and car, the coupon taken off the price, and the action bar. Each test signs in
 * under its own name first, and @After restores the default account and location because both
 * persist across tests. The amount due is the item price minus the chosen coupon, for example 25 −
 * 5 = 20元.
 */
package map.android.baidu.carwash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComLocationApi;
import com.baidu.mapframework.api2.PlaceTable;
import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.sapi2.SapiAccountManager;

import map.android.baidu.carwash.HostRun;
import map.android.baidu.carwash.R;
import map.android.baidu.carwash.utils.ConfigStore;
import map.android.baidu.carwash.utils.HelpConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The order page fills itself from the stand-ins and follows the user's choices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class OrderPageTest {
	private HostActivity host;

	@After
	public void signInAsAtStart() {
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
		ComLocationApi.setCurrentLocation(PlaceTable.DEFAULT_PLACE.x(), PlaceTable.DEFAULT_PLACE.y());
	}

	/** Opens the order page as the host does and waits for its answers. */
	private View openOrderPage() throws Exception {
		// Opens the host, dispatches the order page with an empty request, settles, and returns
		// the order page's view.
		host = HostRun.open();
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
		assertTrue(host.getTopPage() instanceof OrderPage);
		return host.getTopPage().getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void openingFillsLocationWeatherPackageUserCouponAndActionBar() throws Exception {
		SapiAccountManager.getInstance().signIn("ORDER_OPEN", false);
		View page = openOrderPage();

		assertEquals("北京市东城区东长安街", text(page, R.id.wash_address));
		assertEquals("北京市", text(page, R.id.city));
		// The weather and the wash index have varying text, so only their prefixes are checked.
		assertTrue(text(page, R.id.weather_text).matches("天气：.+"));
		assertTrue(text(page, R.id.wash_score).matches("洗车指数：.+"));
		assertEquals("上门洗车", text(page, R.id.washtitle));
		assertEquals("专业洗车师上门，无水环保清洗", text(page, R.id.washintr));
		assertEquals("外观清洗+内饰清洁", text(page, R.id.washsmalltitle));
		assertEquals("¥25", text(page, R.id.washprice));
		assertEquals("13900000000", text(page, R.id.connectinfo));
		assertEquals(View.VISIBLE, page.findViewById(R.id.carinfo_layout).getVisibility());
		assertEquals("京", text(page, R.id.province));
		assertEquals("A12345", text(page, R.id.plate));
		assertEquals("大众朗逸  白色", text(page, R.id.otherinfo));
		// The best usable coupon (5 yuan) is taken off the 25 yuan of item 0.
		assertEquals(View.VISIBLE, page.findViewById(R.id.coupon_content).getVisibility());
		assertEquals("5元", text(page, R.id.coupon_content));
		assertEquals("20元", text(page, R.id.money_num));

		// Two orders of the sample user are in progress: the personal centre shows its "new" icon.
		View personal = page.findViewById(R.id.actionbar_action_button);
		assertEquals(View.VISIBLE, personal.getVisibility());
		// The icon is identified by the resource its background drawable was created from, which
		// is read through the Robolectric shadow.
		assertEquals(R.drawable.gerenzhongxin_new,
				Shadows.shadowOf(personal.getBackground()).getCreatedFromResId());
		assertEquals(host.getString(R.string.order_title), text(page, R.id.actionbar_title));

		// Opening the page also fills ConfigStore and HelpConfig, which hold the car colours and
		// the help links.
		assertNotNull(ConfigStore.getInstance(host).getConfig().data.cars_color);
		assertEquals("https://carwash.example/help", HelpConfig.getInstance(host).getHelpUrl());
		assertEquals("https://carwash.example/help/coupon", HelpConfig.getInstance(host).getString("coupon_howto_get"));
	}

	@Test
	public void largerCouponIsPickedWhenTheUserInfoComesBeforeThePackage() throws Exception {
		SapiAccountManager.getInstance().signIn("ORDER_COUPONS", false);
		host = HostRun.open();
		HostRun.server().addCoupons("ORDER_COUPONS", 2, 800);
		// The package is asked for only after the reverse geocode, so the user info comes first.
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
		View page = host.getTopPage().getView();

		// 8元 instead of 5元 shows that the larger coupon is chosen once the price is known, leaving
		// 25 − 8 = 17元 due.
		assertEquals("8元", text(page, R.id.coupon_content));
		assertEquals("17元", text(page, R.id.money_num));
	}

	@Test
	public void checkBoxSwitchesItemAndPayAmountFollows() throws Exception {
		SapiAccountManager.getInstance().signIn("ORDER_CHECK", false);
		View page = openOrderPage();
		View checkBox = page.findViewById(R.id.washcombocheckbox);

		// Checking the box switches to the second item at ¥45, so 45 − 5 = 40元 is due; unchecking
		// returns to ¥25 and 20元.
		checkBox.performClick();
		assertEquals("¥45", text(page, R.id.washprice));
		assertEquals("40元", text(page, R.id.money_num));

		checkBox.performClick();
		assertEquals("¥25", text(page, R.id.washprice));
		assertEquals("20元", text(page, R.id.money_num));

		// An address in another city brings that city's package, unchecked at its first item.
		checkBox.performClick();
		PlaceTable.Place square = PlaceTable.cityByCode(289).places.get(0);
		ComLocationApi.setCurrentLocation(square.x(), square.y());
		page.findViewById(R.id.address_info).performClick();
		HostRun.settle();
		// Confirm on the address page returns to the order page, and page still refers to that
		// page's view.
		host.getTopPage().getView().findViewById(R.id.actionbar_right_text).performClick();
		HostRun.settle();
		assertFalse(((CheckBox) checkBox).isChecked());
		assertEquals("¥30", text(page, R.id.washprice));
	}

	@Test
	public void aCarWithoutUpdateTimeFirstOrNoCarStillShowsThePage() throws Exception {
		SapiAccountManager.getInstance().signIn("ORDER_OLD_CAR", false);
		host = HostRun.open();
		HostRun.server().addUntimedCar("ORDER_OLD_CAR", "京B54321");
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
		// The page still shows the car with the update time, A12345, not the added car without
		// one.
		assertEquals("A12345", text(host.getTopPage().getView(), R.id.plate));

		SapiAccountManager.getInstance().signIn("ORDER_NO_CAR", false);
		host = HostRun.open();
		HostRun.server().removeCars("ORDER_NO_CAR");
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
		// With every car removed, the package still fills in.
		assertEquals("上门洗车", text(host.getTopPage().getView(), R.id.washtitle));
	}

	@Test
	public void signedOutTapOnCarSignsInBySmsAndLoadsTheUser() throws Exception {
		SapiAccountManager.getInstance().signOut();
		View page = openOrderPage();
		// Signed out, the car row is hidden, the contact is empty, and no coupon applies, so the
		// full 25元 is due.
		assertEquals(View.GONE, page.findViewById(R.id.carinfo_layout).getVisibility());
		assertEquals("", text(page, R.id.connectinfo));
		assertEquals("25元", text(page, R.id.money_num));

		// Tapping the car row while signed out signs in by SMS, not with a social account, and
		// stays on the order page. The page then loads the user's car, mobile and coupon.
		page.findViewById(R.id.car_info).performClick();
		HostRun.settle();

		assertNotNull(SapiAccountManager.getInstance().getSession());
		assertFalse(SapiAccountManager.getInstance().getSession().isSocialAccount());
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertEquals(View.VISIBLE, page.findViewById(R.id.carinfo_layout).getVisibility());
		assertEquals("A12345", text(page, R.id.plate));
		assertEquals("13900000000", text(page, R.id.connectinfo));
		assertEquals("20元", text(page, R.id.money_num));
	}
}
