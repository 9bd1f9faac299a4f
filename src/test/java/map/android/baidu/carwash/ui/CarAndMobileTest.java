/*
 * Covers binding a car through CarSettingPage with its brand and colour pages, the plate-number
 * rule, and binding a mobile number with an SMS code on ModifyPhonePage. Each test signs in under
 * its own account name, opens the host and dispatches the order page, and @After signs back in as
 * the default user. The helpers always act on the current top page and settle after each tap, so
 * each step sees the page that the previous step opened or returned to.
 */
package map.android.baidu.carwash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.sapi2.SapiAccountManager;


import map.android.baidu.carwash.HostRun;
import map.android.baidu.carwash.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Binding a car through the brand and colour pages, the plate rule, binding a mobile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class CarAndMobileTest {

	private HostActivity host;

	/** The order page of a fresh user (car 京A12345 大众朗逸 白色, mobile 13900000000). */
	private void openOrderPage(String bduss) throws Exception {
		// Signing in comes before the host opens and the order page is dispatched, so the page
		// opens for that user.
		SapiAccountManager.getInstance().signIn(bduss, false);
		host = HostRun.open();
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
	}

	@After
	public void signInAsBefore() {
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
	}

	private View view(int id) {
		return host.getTopPage().getView().findViewById(id);
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		HostRun.settle();
	}

	private void pick(int listId, int position) throws Exception {
		((ListView) view(listId)).performItemClick(null, position, position);
		HostRun.settle();
	}

	private String shows() {
		return HostRun.texts(host.getTopPage().getView());
	}

	@Test
	public void bindsACarThroughTheBrandAndColourPages() throws Exception {
		openOrderPage("CAR_USER");
		click(R.id.car_info);
		assertTrue(host.getTopPage() instanceof CarSettingPage);
		// shows() is also passed as the message, so a failing check prints the whole text of the
		// page.
		assertTrue(shows(), shows().contains("京 | A12345 | 品牌车系 | 大众 朗逸 | 车身颜色 | 白色"));

		click(R.id.car_brand_layout);
		assertTrue(shows(), shows().contains("大众 | 丰田 | 本田"));
		// Row 1 of the brand list is 丰田. Picking it lists that brand's series in the same list,
		// where row 1 is 凯美瑞.
		pick(R.id.brand_sel_list, 1);
		assertTrue(shows(), shows().contains("卡罗拉 | 凯美瑞"));
		pick(R.id.brand_sel_list, 1);
		assertTrue(shows(), shows().contains("丰田 凯美瑞"));

		click(R.id.car_color_layout);
		assertTrue(host.getTopPage() instanceof CarSettingColorSelPage);
		// Row 3 of the colour list is 红色, and once it is chosen the colour icon becomes visible.
		pick(R.id.listview, 3);
		assertTrue(shows(), shows().contains("红色"));
		assertEquals(View.VISIBLE, view(R.id.color_icon).getVisibility());

		EditText plate = (EditText) view(R.id.plate_num);
		// Five characters keep confirm disabled; six enable it. The input is upper-cased as it is
		// set.
		plate.setText("b12c4");
		assertFalse(view(R.id.setting_confirm).isEnabled());
		plate.setText("b12c45");
		assertEquals("B12C45", plate.getText().toString());
		assertTrue(view(R.id.setting_confirm).isEnabled());
		click(R.id.setting_confirm);

		assertTrue(host.getTopPage() instanceof OrderPage);
		// The order page shows brand and series with no space between them and two spaces before
		// the colour.
		assertTrue(shows(), shows().contains("京 | B12C45 | 丰田凯美瑞  红色"));

		// Without an answer from the server the colour page offers the error view and its retry.
		click(R.id.car_info);
		// With the server stopped, the colour page's request gets no answer and the error view
		// shows.
		HostRun.server().stop();
		click(R.id.car_color_layout);
		assertEquals(View.VISIBLE, view(R.id.wash_error_view).getVisibility());
	}

	@Test
	public void thePlateRuleRefusesWhatPlateNumberUtilsRefuses() throws Exception {
		openOrderPage("PLATE_USER");
		click(R.id.car_info);
		click(R.id.province);
		// The province grid opens, and back closes it while staying on CarSettingPage.
		assertTrue(view(R.id.province_gridview).isShown());
		host.onBackPressed();
		assertFalse(view(R.id.province_gridview).isShown());
		assertTrue(host.getTopPage() instanceof CarSettingPage);

		click(R.id.province);
		((GridView) view(R.id.province_gridview)).performItemClick(null, 25, 25);
		EditText plate = (EditText) view(R.id.plate_num);
		String refused = host.getString(R.string.car_setting_number_failed);
		// A plate that starts with a digit and a seven-character plate each get the same refusal
		// toast and stay on the page. The toast is reset first so that an older toast cannot
		// match.
		for (String number : new String[] { "1B2C45", "B12C456" }) {
			ShadowToast.reset();
			plate.setText(number);
			click(R.id.setting_confirm);
			assertEquals(number, refused, ShadowToast.getTextOfLatestToast());
			assertTrue(host.getTopPage() instanceof CarSettingPage);
		}
		// A valid six-character plate is saved and the user returns to the order page.
		plate.setText("B8C9D0");
		click(R.id.setting_confirm);
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertTrue(shows(), shows().contains("粤 | B8C9D0"));
	}

	@Test
	public void bindsAMobileWithTheCodeOfTheSms() throws Exception {
		openOrderPage("MOBILE_USER");
		click(R.id.connect_info);
		assertTrue(shows(), shows().contains("修改手机号 | 当前手机号： | 13900000000"));

		EditText phone = (EditText) view(R.id.phone_num);
		// Ten digits keep the code button disabled; eleven enable it.
		phone.setText("1380013800");
		assertFalse(view(R.id.get_security_code).isEnabled());
		phone.setText("13800138001");
		assertTrue(view(R.id.get_security_code).isEnabled());
		click(R.id.get_security_code);
		assertTrue(shows(), shows().contains("重新发送("));
		// The code the server issued for this number, read straight from the server.
		String code = HostRun.server().codeFor("13800138001");

		EditText codeInput = (EditText) view(R.id.code_num);
		// Chooses a code that surely differs from the real one: 1001 if the real code is 1000,
		// otherwise 1000.
		codeInput.setText("1000".equals(code) ? "1001" : "1000");
		click(R.id.confirm_phone_number);
		assertEquals(host.getString(R.string.verify_error_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(host.getTopPage() instanceof ModifyPhonePage);

		codeInput.setText(code);
		click(R.id.confirm_phone_number);
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertTrue(shows(), shows().contains("联系电话 | 13800138001"));
		click(R.id.connect_info);
		assertTrue(shows(), shows().contains("当前手机号： | 13800138001"));

		// A first binding may open the page without arguments.
		host.onBackPressed();
		// Opening with null arguments, the same steps still bind another number and return to the
		// order page.
		host.navigateTo(ModifyPhonePage.class, null, host.getTopPage().getComToken(), false);
		HostRun.settle();
		((EditText) view(R.id.phone_num)).setText("13800138002");
		click(R.id.get_security_code);
		((EditText) view(R.id.code_num)).setText(HostRun.server().codeFor("13800138002"));
		click(R.id.confirm_phone_number);
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertTrue(shows(), shows().contains("联系电话 | 13800138002"));
	}
}
