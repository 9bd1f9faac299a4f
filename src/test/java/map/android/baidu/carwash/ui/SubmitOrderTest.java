/*
 * Submits orders from the order page and checks what reaches ComPayApi, the pay-success page and
 * the refusals shown as toasts. openOrderPage signs in with a BDUSS used by that test alone, so
 * each test works on its own user's orders and coupons. pickTime has to run before confirm, or the
 * page refuses the order. ComPayApi.setPaying decides whether the pay step ends paid or cancelled,
 * and the After hook turns it off again.
 */
package map.android.baidu.carwash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComPayApi;
import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.sapi2.SapiAccountManager;

import java.util.Map;

import map.android.baidu.carwash.HostRun;
import map.android.baidu.carwash.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Submit an order, pay, and the pay-success page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class SubmitOrderTest {
	private HostActivity host;

	@After
	public void resetHost() {
		ComPayApi.setPaying(false);
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
	}

	/**
	 * The empty request lands on the order page; its View stays the same object while the page
	 * lives, which the assertSame checks below rely on.
	 */
	private View openOrderPage(String bduss) throws Exception {
		SapiAccountManager.getInstance().signIn(bduss, false);
		host = HostRun.open();
		HostRun.entity().handleDispatch(HostRun.request(""));
		HostRun.settle();
		return host.getTopPage().getView();
	}

	/** Taps the date row and the first bookable slot of the last day the picker holds (hours away). */
	private void pickTime(View page) throws Exception {
		page.findViewById(R.id.date_info).performClick();
		HostRun.settle();
		tapFirstBookable(page);
		// A date, two spaces and a whole-hour range such as 14:00-15:00.
		assertTrue(text(page, R.id.dateinfo).matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:00-\\d\\d:00"));
	}

	/**
	 * Depth-first search for a GridView that visits children last to first, so the last day's grid
	 * is reached before earlier ones. In a grid each item is clicked in order until the grid is no
	 * longer shown, which is taken as the slot accepted and the picker closed. Returns false when
	 * no click closed it, and the search moves on to the earlier children.
	 */
	private static boolean tapFirstBookable(View view) {
		if (view instanceof GridView) {
			GridView grid = (GridView) view;
			for (int i = 0; i < grid.getCount(); i++) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				if (!grid.isShown()) {
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				if (tapFirstBookable(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void submitSendsTheAmountsAndPaidOpensThePaySuccessPage() throws Exception {
		// Set before opening so the submit below ends paid.
		ComPayApi.setPaying(true);
		View page = openOrderPage("SUBMIT_PAID");
		page.findViewById(R.id.washcombocheckbox).performClick();
		pickTime(page);

		page.findViewById(R.id.order_confirm).performClick();
		HostRun.settle();

		// Item 1 costs 45 yuan; the 5 yuan coupon leaves 40 to pay.
		Map<String, String> pay = ComPayApi.getLastRequest();
		// Amounts are strings in hundredths of a yuan: 4500 - 500 = 4000. WashServer.addOrder
		// accepts this because a voucher comes off the total once the total reaches its 2000
		// minimum.
		assertEquals("4500", pay.get("total_amount"));
		assertEquals("4000", pay.get("pay_amount"));
		assertTrue(host.getTopPage() instanceof PaySuccessPage);
		View success = host.getTopPage().getView();
		assertEquals(View.VISIBLE, success.findViewById(R.id.order_area).getVisibility());
		// The success page shows the same three amounts in yuan with two decimals.
		assertEquals("40.00", text(success, R.id.already_pay_num));
		assertEquals("45.00", text(success, R.id.order_amount_num));
		assertEquals("5.00", text(success, R.id.coupon_amount_num));
		// The order's mobile, sent with it, stays out of the system log.
		for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
			assertFalse(line.msg, line.msg.contains("13900000000"));
		}

		// "Go on" returns to the order page; this time the user does not pay.
		success.findViewById(R.id.goon_btn).performClick();
		HostRun.settle();
		// Go on returns to the first order page rather than pushing a new one: the same View and
		// one page on the stack.
		assertSame(page, host.getTopPage().getView());
		assertEquals(1, host.getPages().size());
		ComPayApi.setPaying(false);
		pickTime(page);
		page.findViewById(R.id.order_confirm).performClick();
		HostRun.settle();

		assertEquals(host.getString(R.string.payment_cancel), ShadowToast.getTextOfLatestToast());
		// The second submit makes a new order. With the voucher now used, it asks the full 4500.
		assertNotEquals(pay.get("order_no"), ComPayApi.getLastRequest().get("order_no"));
		assertEquals("4500", ComPayApi.getLastRequest().get("pay_amount"));
		assertSame(page, host.getTopPage().getView());
		// The user asked for again: the coupon went to the paid order.
		assertEquals(host.getString(R.string.no_coupon_prompt), text(page, R.id.coupon_nocontent));
		// The paid order's detail shows it paid.
		HostRun.entity().handleDispatch(HostRun.request("order_detail", "order_no", pay.get("order_no")));
		HostRun.settle();
		assertTrue(HostRun.texts(host.getTopPage().getView()).contains("支付成功"));
	}

	@Test
	public void missingTimeSendsNothingAndAServerRefusalShowsItsErrstr() throws Exception {
		View page = openOrderPage("SUBMIT_MISSING");
		Map<String, String> lastPay = ComPayApi.getLastRequest();

		page.findViewById(R.id.order_confirm).performClick();
		HostRun.settle();

		assertEquals(host.getString(R.string.order_parmeter_notime_error), ShadowToast.getTextOfLatestToast());
		// getLastRequest returns the very map read before the tap, so nothing reached the pay API.
		assertSame(lastPay, ComPayApi.getLastRequest());

		// The slot of an order sent (and left unpaid) is refused the second time.
		pickTime(page);
		page.findViewById(R.id.order_confirm).performClick();
		HostRun.settle();
		// The same slot is sent again. The first order, unpaid with status 1000, still holds it,
		// because WashServer.bookable treats every order below 9000 as holding its slot. order/add
		// therefore fails with 5007 and this errstr.
		page.findViewById(R.id.order_confirm).performClick();
		HostRun.settle();
		assertEquals("该时段不可预约", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paybackDescriptionWithoutOrderNumberShowsNoAmountsAndCheckStays() throws Exception {
		View page = openOrderPage("SUBMIT_NO_ORDER_NO");
		Bundle payback = new Bundle();
		// An empty order_no in the payback description: the success page hides its order area.
		payback.putString(ComPayApi.KEY_PAYBACK_DESC, "pay_result={1}&order_no={}");
		ComAPIManager.getComAPIManager().getNavigateApi(((OrderPage) host.getTopPage()).getComToken())
				.navigateTo(PaySuccessPage.class, payback);
		HostRun.settle();

		View success = host.getTopPage().getView();
		assertEquals(View.GONE, success.findViewById(R.id.order_area).getVisibility());
		success.findViewById(R.id.check_btn).performClick();
		HostRun.settle();
		// Check finds no order to open, so the success page stays on top.
		assertTrue(host.getTopPage() instanceof PaySuccessPage);
	}
}
