/*
 * Personal page. After a login check, it fetches the user's ongoing-order and available-coupon
 * counts and shows them as badges beside the entries for the order list, coupons and help. The
 * counts are fetched again on refresh, on return from another page and after a successful SMS
 * login, while a failed login leaves the page. Only one count request is kept at a time, and it is
 * detached and cancelled on destroy.
 */
package map.android.baidu.carwash.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.LoginResponse;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.data.UserCount;
import map.android.baidu.carwash.request.task.UserCountTask;
import map.android.baidu.carwash.utils.HelpConfig;
import map.android.baidu.carwash.utils.PlateNumberUtils;
import map.android.baidu.carwash.widgets.ActionBar;
import map.android.baidu.carwash.request.RequestCallback;

public class PersonalPage extends LoginPage implements View.OnClickListener {

    // 导航到哪个页面的按钮
    private TextView orderEntry;
    private TextView couponEntry;
    private TextView helpEntry;

    // 未完成的订单，和可用的优惠券
    private TextView uncompletedOrderText;
    private TextView usableCouponText;

    /**
     * Badge containers around the count texts. Each one is hidden while its count is zero.
     */
    private View uncompletedAlert;
    private View usableCouponAlert;

    /**
     * The count request in flight, if any. Each loadUserCount call replaces it.
     */
    private UserCountTask userCountTask;

    @Override
    protected View createContentView() {
        View view = null;

        if (pageContext != null) {
            view = pageContext.inflate(R.layout.personal_layout);
            orderEntry = (TextView)view.findViewById(R.id.personal_order);
            couponEntry = (TextView)view.findViewById(R.id.personal_coupon);
            helpEntry = (TextView)view.findViewById(R.id.personal_help);
            // All three entries share this page as their click listener, and onClick tells them
            // apart by view id.
            orderEntry.setOnClickListener(this);
            couponEntry.setOnClickListener(this);
            helpEntry.setOnClickListener(this);

            usableCouponText = (TextView)view.findViewById(R.id.usable_coupon_count);
            uncompletedOrderText = (TextView)view.findViewById(R.id.uncompleted_order);

            uncompletedAlert = view.findViewById(R.id.uncompleted_alert);
            usableCouponAlert = view.findViewById(R.id.usable_coupon_count_alert);
        }

        // This runs even when pageContext was null. If the user is not logged in, counts load only
        // after onLoginSuccess; a failed login leaves the page.
        if (!isLoggedIn()) {
            startSmsLogin();
        } else {
            loadUserCount();
        }

        return view;
    }

    /**
     * Each return from a page opened here, such as the order list, reloads counts that may have
     * changed there.
     */
    @Override
    public void onBackFromOtherPage(Bundle bundle) {
        super.onBackFromOtherPage(bundle);
        // 刷新
        loadUserCount();
    }

    private void loadUserCount() {
        // Also called on refresh, on return and after login, so each call replaces the stored
        // task, after dropping the one still on its way.
        if (userCountTask != null) {
            userCountTask.setListener(null);
            userCountTask.cancel();
        }
        // An error leaves the badges as they were. Only an OK result with data updates them.
        userCountTask = new UserCountTask(new RequestCallback<UserCount>() {
            @Override
            public void onError(ErrorType errorType) {
                // 出错后,什么都不做,仅仅是个小红点而已
            }

            @Override
            public void onSuccess(UserCount userCount) {
                if (userCount != null && userCount.isOk() && userCount.data != null) {
                    updateBadges(userCount.data.ongoing_order_count, userCount.data.available_coupons_count);
                }
            }
        }, UserCount.class, getBduss());
        userCountTask.execute();
    }

    /**
     * A zero count hides its badge with INVISIBLE, so the badge keeps its layout space. Otherwise
     * the count is shown: orderCount 3 gives the ongoing label followed by "3", and couponCount 2
     * gives "2" followed by the available label. It uses the views from createContentView, so it
     * relies on pageContext having been set there.
     */
    private void updateBadges(int orderCount, int couponCount) {
        if (orderCount == 0) {
            uncompletedAlert.setVisibility(View.INVISIBLE);
        } else {
            uncompletedAlert.setVisibility(View.VISIBLE);
            uncompletedOrderText.setText(pageContext.getString(R.string.ongoing) + orderCount);
        }

        if (couponCount == 0) {
            usableCouponAlert.setVisibility(View.INVISIBLE);
        } else {
            usableCouponAlert.setVisibility(View.VISIBLE);
            usableCouponText.setText(couponCount + pageContext.getString(R.string.available));
        }
    }

    @Override
    protected void onRefresh() {
        loadUserCount();
    }

    @Override
    protected void onPageHidden() {
    }


    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.personal_title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.personal_order:
                ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderListPage.class, null);
                break;
            case R.id.personal_coupon:
                Bundle bundle = new Bundle();
                bundle.putBoolean("coupon_enter_type", false);
                ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(CouponPage.class, bundle);
                break;
            case R.id.personal_help:
                // The configured help address opens only when its scheme is http or https. An
                // empty address, or any other scheme, makes the tap do nothing.
                String url = HelpConfig.getInstance(getActivity()).getHelpUrl();
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();

                    if (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https")) {
                        PlateNumberUtils.openWebPage(url);
                    }
                }
                break;
        }
    }

    @Override
    protected void onLoginSuccess(LoginResponse loginResponse) {
        loadUserCount();
    }

    @Override
    protected void onLoginError(int errcode, String errmsg, LoginResponse loginResponse) {
        // Without a login there are no counts to show, so the page is left.
        goBack();
    }

    @Override
    public void onDestroy() {
        // Detaches and cancels in the same way as loadUserCount, then drops the reference.
        if (userCountTask != null) {
            userCountTask.setListener(null);
            userCountTask.cancel();
            userCountTask = null;
        }
        super.onDestroy();
    }
}
