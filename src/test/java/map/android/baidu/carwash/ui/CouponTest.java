/*
 * Checks CouponPage in its two uses. Opened from the order page's coupon row, it lets the user
 * pick a coupon, or none, and the amount due follows the choice. Dispatched with "coupon", it
 * opens in display mode and loads coupons in pages of 20 as the list scrolls. Each test signs in
 * under its own account, and @After signs back in as the default user.
 */
package map.android.baidu.carwash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.sapi2.SapiAccountManager;


import map.android.baidu.carwash.HostRun;
import map.android.baidu.carwash.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Choosing a coupon on the order page, and all coupons in display mode, page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class CouponTest {

	private HostActivity host;

	@After
	public void signInAsBefore() {
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
	}

	private View view(int id) {
		return host.getTopPage().getView().findViewById(id);
	}

	private String shows() {
		return HostRun.texts(host.getTopPage().getView());
	}

	private void openCoupons() throws Exception {
		view(R.id.coupon_layout).performClick();
		HostRun.settle();
		assertTrue(host.getTopPage() instanceof CouponPage);
	}

	private void pick(int position) throws Exception {
		((ListView) view(R.id.lv_coupon_main)).performItemClick(null, position, position);
		HostRun.settle();
	}

	@Test
	public void aChosenCouponComesOffThePayAmount() throws Exception {
		// The new user's one usable coupon, 5元 off the 25元 wash, which the order page takes first.
		SapiAccountManager.getInstance().signIn("CHOOSER", false);
		host = HostRun.open();
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
		assertTrue(shows(), shows().contains("¥25 |"));
		assertTrue(shows(), shows().contains("代金券 | 5元 | 应付： | 20元"));

		openCoupons();
		// Row 0 means no coupon and row 1 is the 5元 coupon.
		assertTrue(shows(), shows().contains("不使用代金券 | ¥ | 5 | 洗车代金券5元 | 有效期至："));
		// Picking row 0 returns to the order page with no coupon amount, so the full 25元 is due.
		pick(0);
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertTrue(shows(), shows().contains("代金券 | 应付： | 25元"));

		openCoupons();
		// Going back without picking keeps the earlier choice of no coupon.
		host.onBackPressed();
		HostRun.settle();
		assertTrue(shows(), shows().contains("代金券 | 应付： | 25元"));

		openCoupons();
		// Picking row 1 brings the 5元 coupon back, leaving 25 − 5 = 20元 due.
		pick(1);
		assertTrue(host.getTopPage() instanceof OrderPage);
		assertTrue(shows(), shows().contains("代金券 | 5元 | 应付： | 20元"));
	}

	@Test
	public void displayModeShowsAllCouponsPageByPage() throws Exception {
		// 3 of the new user (usable, used, expired) and 21 more: two pages of 20.
		SapiAccountManager.getInstance().signIn("COLLECTOR", false);
		host = HostRun.open();
		// The 21 coupons are added before the dispatch, so the first page is loaded with them
		// included.
		HostRun.server().addCoupons("COLLECTOR", 21, 300);
		HostRun.entity().handleDispatch(HostRun.request("coupon"));
		HostRun.settle();
		ListView list = (ListView) view(R.id.lv_coupon_main);
		assertEquals(20, list.getAdapter().getCount());
		assertTrue(shows(), shows().contains("¥ | 5 | 洗车代金券5元"));

		// Selecting row 19, the last row of the first page, loads the second page: 24 − 20 = 4
		// more rows. Selecting row 23 at the end loads nothing more.
		list.setSelection(19);
		HostRun.settle();
		assertEquals(24, list.getAdapter().getCount());
		list.setSelection(23);
		HostRun.settle();
		assertEquals(24, list.getAdapter().getCount());

		// Used (10元) and expired (8元) sort last, greyed with their tags.
		int usable = host.getResources().getColor(R.color.coupon_num);
		int grey = host.getResources().getColor(R.color.coupon_content);
		// Rows 21 to 23 are the last three. Row 21 is still usable, with its normal colour and no
		// tag; rows 22 and 23 show the tag and a grey amount. The child index subtracts the first
		// visible position, because only rows on screen have views.
		for (int position = 21; position < 24; position++) {
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			boolean spent = position > 21;
			assertEquals(spent ? View.VISIBLE : View.GONE, row.findViewById(R.id.tag_img).getVisibility());
			assertEquals(spent ? grey : usable, ((TextView) row.findViewById(R.id.money_num)).getCurrentTextColor());
		}
		assertTrue(shows(), shows().contains("¥ | 10 | 洗车代金券10元"));
		assertTrue(shows(), shows().contains("¥ | 8 | 洗车代金券8元"));

		// A full reload starts again with the first page instead of adding it a second time (at
		// the bottom of the list the second page follows).
		((CouponPage) host.getTopPage()).reloadData();
		HostRun.settle();
		assertEquals(24, list.getAdapter().getCount());
	}
}
