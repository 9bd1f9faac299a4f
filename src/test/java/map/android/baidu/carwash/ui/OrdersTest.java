/*
 * Drives the host activity through the personal centre, order list, order detail and rating pages
 * under Robolectric. Each test opens the host, dispatches a request to a target page, then clicks
 * views, presses back or sends touch events. It checks the top page's class, its text, toasts,
 * dialogs and the requests recorded by ComPayApi and ComShareApi. Every action is followed by
 * HostRun.settle() before its result is checked. The After hook puts back the static sign-in, pay
 * and SMS flags that a test may change.
 */
package map.android.baidu.carwash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComAccountApi;
import com.baidu.mapframework.api2.ComPayApi;
import com.baidu.mapframework.api2.ComShareApi;
import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.sapi2.SapiAccountManager;

import java.util.List;

import map.android.baidu.carwash.HostRun;
import map.android.baidu.carwash.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The personal centre, the order list, the order detail with its actions, and the rating, from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class OrdersTest {
	/**
	 * The activity opened by the latest start(); page() and the other helpers read its top page,
	 * so none of them work before start has run.
	 */
	private HostActivity host;

	/**
	 * JUnit runs this even after a failed test, so the flags always return to SMS sign-in allowed,
	 * paying off and the default BDUSS signed in before the next test.
	 */
	@After
	public void reset() {
		ComAccountApi.setSmsLoginRefused(false);
		ComPayApi.setPaying(false);
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
	}

	/**
	 * Signs in and turns paying off before opening, so the target page loads as the default user.
	 * keyValues go to HostRun.request in key, value pairs, e.g. ("order_detail", "order_no",
	 * "100003").
	 */
	private void start(String target, String... keyValues) throws Exception {
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
		ComPayApi.setPaying(false);
		host = HostRun.open();
		HostRun.entity().handleDispatch(HostRun.request(target, keyValues));
		HostRun.settle();
	}

	/**
	 * Read again on each call because taps and back presses change the top page; a View kept from
	 * earlier would belong to the old page.
	 */
	private View page() {
		return host.getTopPage().getView();
	}

	/**
	 * The id is looked up in the current top page only; an id not on that page gives null from
	 * findViewById and the click throws.
	 */
	private void tap(int id) throws Exception {
		page().findViewById(id).performClick();
		HostRun.settle();
	}

	private void back() throws Exception {
		host.onBackPressed();
		HostRun.settle();
	}

	/**
	 * Serves as both the checked text and the assertion message, so a failing check prints what
	 * the page displayed.
	 */
	private String shows() {
		return HostRun.texts(page());
	}

	@Test
	public void personalCentreShowsBadgesAndOpensItsRows() throws Exception {
		// The empty target lands on the order page; its action-bar button opens the personal
		// centre.
		start("");
		tap(R.id.actionbar_action_button);
		assertTrue(host.getTopPage() instanceof PersonalPage);
		// These badge numbers match the sample state WashServer.newUser builds: orders with status
		// 1000 and 3000 count as in progress (2), and of three coupons only the 5-yuan one is
		// neither used nor expired (1).
		assertTrue(shows(), shows().contains("进行中：2") && shows().contains("1张可用"));
		tap(R.id.personal_order);
		assertTrue(host.getTopPage() instanceof OrderListPage);
		back();
		tap(R.id.personal_coupon);
		assertTrue(host.getTopPage() instanceof CouponPage);
		// The default true given to getBoolean makes the check fail when the key is missing, not
		// only when it is true.
		assertFalse(host.getTopPage().getArguments().getBoolean("coupon_enter_type", true));
		back();
		tap(R.id.personal_help);
		assertEquals("https://carwash.example/help",
				Shadows.shadowOf(host.getApplication()).getNextStartedActivity().getDataString());
		back();
		// Signed out, the page asks for the SMS sign-in; backing out of it leaves the page.
		SapiAccountManager.getInstance().signOut();
		ComAccountApi.setSmsLoginRefused(true);
		ComAPIManager.getComAPIManager().getNavigateApi(host.getTopPage().getComToken())
				.navigateTo(PersonalPage.class, null);
		HostRun.settle();
		// The page below, the order page opened by start, is on top again.
		assertTrue(host.getTopPage() instanceof OrderPage);
	}

	@Test
	public void orderListPagesReloadsAndUpdatesTheOpenedRow() throws Exception {
		start("");
		tap(R.id.actionbar_action_button);
		tap(R.id.personal_order);
		// Three orders a page: the end of the first loads the second, then there is no more.
		assertEquals("[待支付, 进行中, 服务完成, 已取消]", statuses().toString());
		assertEquals("没有更多订单了", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		View refresh = page().findViewById(R.id.refreshView);
		long t = SystemClock.uptimeMillis();
		// One down, moves at y = 30, 50, … 390 (19 steps), then the up at 400, all with the same
		// timestamp t: a drag of 390 pixels down the refresh view.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 400; y += 20) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		HostRun.settle();
		// The toast comes back after the reset and the list still holds four rows, not eight, so
		// the pull reloaded from the first page instead of appending to it.
		assertEquals("没有更多订单了", ShadowToast.getTextOfLatestToast());
		assertEquals(4, statuses().size());
		ListView list = (ListView) page().findViewById(R.id.order_list);
		// Position and id 2 pick the third row, the in-progress order 100003.
		list.performItemClick(null, 2, 2);
		HostRun.settle();
		assertTrue(shows(), shows().contains("100003"));
		tap(R.id.actionbar_right_text);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HostRun.settle();
		back();
		// Only the second row changed after back, from in progress to cancelled; the list shows it
		// without another pull.
		assertEquals("[待支付, 已取消, 服务完成, 已取消]", statuses().toString());
	}

	/**
	 * Reads only the rows the ListView has laid out, through getChildCount, not its adapter;
	 * children without the status view are skipped.
	 */
	private List<String> statuses() {
		List<String> out = new java.util.ArrayList<String>();
		ListView list = (ListView) page().findViewById(R.id.order_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView status = (TextView) list.getChildAt(i).findViewById(R.id.order_item_status);
			if (status != null) {
				out.add(status.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void orderDetailShowsTheOrderAndItsActionsFollowTheStatus() throws Exception {
		// 100003 is the in-progress sample order. The strings are its package, price, number, car,
		// one-hour slot, address, subtotal, provider and latest trace entry.
		start("order_detail", "order_no", "100003");
		for (String part : new String[] {"上门洗车 外观清洗", "¥25.00", "100003", "京A12345", "白色 大众 朗逸",
				"14:00–15:00", "北京市东城区东长安街", "小计：25.00元", "京洁洗车", "已分配洗车师"}) {
			assertTrue(part, shows().contains(part));
		}
		// In progress: the action opens the share overlay, each platform hands its ShareParams over.
		tap(R.id.action_button_container);
		tap(R.id.ic_share_wei_bo);
		// The last recorded request is the one this tap made; share_type 1 is what this icon
		// passes on.
		Bundle shared = ComShareApi.getRequests().get(ComShareApi.getRequests().size() - 1);
		assertEquals(1, shared.getInt("share_type"));
		assertTrue(shared.getString("content").endsWith("https://carwash.example/share/100003"));
		// Cancel is in the action bar: the order is cancelled and reloaded.
		tap(R.id.actionbar_right_text);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HostRun.settle();
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(), shows().contains("订单已取消") && !shows().contains("洗车服务进行中"));
		// Awaiting payment: pay asks order/payinfo, a refusal shows its errstr, else the cashier is opened.
		HostRun.entity().handleDispatch(HostRun.request("order_detail", "order_no", "100004"));
		HostRun.settle();
		// Under another BDUSS the order belongs to no order of that user. WashServer.order answers
		// 3001 with 订单不存在 in that case, and the page shows that errstr as its toast.
		SapiAccountManager.getInstance().signIn("SOMEONE_ELSE", false);
		tap(R.id.action_button_container);
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
		SapiAccountManager.getInstance().signIn(SapiAccountManager.DEFAULT_BDUSS, false);
		tap(R.id.action_button_container);
		assertEquals("100004", ComPayApi.getLastRequest().get("order_no"));
		// A completed order with share info has the share button.
		HostRun.entity().handleDispatch(HostRun.request("order_detail", "order_no", "100002"));
		HostRun.settle();
		assertEquals(View.VISIBLE, page().findViewById(R.id.actionbar_right_image).getVisibility());
		// Leaving right after the cancel is sent, before its answer: the answer finds no page to update.
		HostRun.entity().handleDispatch(HostRun.request("order_detail", "order_no", "100004"));
		HostRun.settle();
		tap(R.id.actionbar_right_text);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// runOneTask instead of HostRun.settle lets only the next queued task run, so the cancel's
		// answer is still pending when back is pressed.
		ShadowLooper.shadowMainLooper().runOneTask();
		back();
		// The detail of 100002, opened just before, is on top again.
		assertTrue(shows(), shows().contains("100002"));
	}

	@Test
	public void ratingIsStoredAndTheDetailShowsIt() throws Exception {
		// 100002 is the completed sample order (status 6000), so its action button opens the
		// rating page.
		start("order_detail", "order_no", "100002");
		tap(R.id.action_button_container);
		assertTrue(host.getTopPage() instanceof RateThisServicePage);
		assertTrue(shows(), shows().contains("上门洗车 外观清洗"));
		CharSequence price = ((TextView) page().findViewById(R.id.order_price)).getText();
		assertEquals("¥25.00", price.toString());
		// The size span starts at index 0, on the currency sign before the digits.
		assertEquals(0, ((Spanned) price).getSpanStart(((Spanned) price).getSpans(0, 1, RelativeSizeSpan.class)[0]));
		tap(R.id.confirm_rating);
		// With no stars chosen, confirm only shows a toast and the rating page stays.
		assertEquals("请先选择评分", ShadowToast.getTextOfLatestToast());
		((RatingBar) page().findViewById(R.id.ratingBar)).setRating(4);
		tap(R.id.confirm_rating);
		// WashServer's order/mark stores the rate and moves a 6000 order to 7000 with the trace
		// 已评价. The detail therefore shows the bar at 4 and the rated status.
		assertTrue(host.getTopPage() instanceof OrderDetailPage);
		assertEquals(View.VISIBLE, page().findViewById(R.id.rating_bar_container).getVisibility());
		assertEquals(4f, ((RatingBar) page().findViewById(R.id.ratingBar)).getRating(), 0f);
		assertTrue(shows(), shows().contains("已评价"));
	}
}
