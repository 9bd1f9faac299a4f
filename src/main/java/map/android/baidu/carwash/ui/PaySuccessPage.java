/*
 * Shows the payment-success screen. When the view is built, an order number is pulled out of the
 * payback description passed in the arguments, and an order-detail request for that number fills
 * in the paid, total and discount amounts. The order area becomes visible only when those details
 * arrive. The two buttons lead back to the order page with the back stack cleared, or on to the
 * detail page for the parsed order. Returning here from another page leaves this page as well, and
 * destroying it detaches and cancels any pending detail request.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComNavigateApi;
import com.baidu.mapframework.api2.LoginResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.OrderDetailResult;
import map.android.baidu.carwash.request.task.OrderDetailTask;
import map.android.baidu.carwash.widgets.ActionBar;

public class PaySuccessPage extends LoginPage implements View.OnClickListener {
    // 订单区
    private RelativeLayout orderArea;
    private TextView alreadyPayText;
    private TextView orderAmountText;
    private TextView couponAmountText;

    /**
     * Set only by parsePaybackDesc. It stays null when no order number is found, and the check
     * button then does nothing.
     */
    private String orderId;
    /**
     * Kept so onDestroy can detach and cancel a request that is still on its way.
     */
    private OrderDetailTask orderDetailTask;

    // 底下两个按钮
    private Button goOnButton;
    private Button checkButton;

    @Override
    protected View createContentView() {
        View view  = null;
        // Without pageContext the view stays null and nothing is parsed or loaded.
        if (pageContext != null) {
            view = pageContext.inflate(R.layout.pay_success_layout);

            orderArea = (RelativeLayout) view.findViewById(R.id.order_area);
            alreadyPayText = (TextView) view.findViewById(R.id.already_pay_num);
            orderAmountText = (TextView) view.findViewById(R.id.order_amount_num);
            couponAmountText = (TextView) view.findViewById(R.id.coupon_amount_num);
            goOnButton = (Button) view.findViewById(R.id.goon_btn);
            checkButton = (Button) view.findViewById(R.id.check_btn);
            goOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ClearTop returns to the existing order page instead of stacking another one
                    // above this page.
                    ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderPage.class, null, ComNavigateApi.Flag.ClearTop);
                }
            });
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(orderId)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("key_order_id", orderId);
                        ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderDetailPage.class, bundle);
                    }
                }
            });
            // 从paybackDesc中解析出订单号
            parsePaybackDesc();
        }

        return view;
    }

    /**
     * Works in two passes. The first regex finds the "order_no={...}" part of the description, and
     * the second takes the first number-like run inside it. For example,
     * "a=1&order_no={12345}&b=2" first yields "order_no={12345}" and then "12345".
     */
    private void parsePaybackDesc(){
        Bundle data = getArguments();
        String key = "key_payback_desc";
        if (data != null && data.containsKey(key)) {
            String desc = data.getString(key);
            Logger.debug("Payment","desc = " + desc);

            Pattern p = Pattern.compile("order_no=\\{\\.?[0-9][0-9]*,*[0-9]*\\.?[0-9]*\\}");
            Matcher m = p.matcher(desc);
            if(m.find()) {
                String find = m.group();
                Logger.debug("Payment","find = " + find);

                Pattern p2 = Pattern.compile("\\.?[0-9][0-9]*,*[0-9]*\\.?[0-9]*");
                Matcher m2 = p2.matcher(find);
                if (m2.find()) {
                    orderId = m2.group();
                    Logger.debug("Payment","orderId = " + orderId);
                }
            }
        }
        // Runs whether or not the key or a match was found, so the request can be made with a null
        // orderId.
        loadOrderDetail();
    }

    @Override
    public void onBackFromOtherPage(Bundle bundle) {
        super.onBackFromOtherPage(bundle);
        // 从其它页面返回,则返回到前一个页面
        goBack();
    }

    /**
     * The callback writes straight into the views found in createContentView. An error is only
     * logged and leaves the order area hidden.
     */
    private void loadOrderDetail() {
        orderDetailTask = new OrderDetailTask(new RequestCallback<OrderDetailResult>() {
            @Override
            public void onError(ErrorType errorType) {
                Logger.debug("Payment", "GetOrderDetailTask error = " + errorType);
            }

            @Override
            public void onSuccess(OrderDetailResult orderDetailResult) {
                if (orderDetailResult.data != null) {
                    // Amounts arrive as strings of whole hundredths. For example, pay_amount
                    // "1250" and total_amount "1500" show 12.50 paid and 15.00 total, and their
                    // difference, 2.50, is shown as the coupon amount.
                    int payAmount = Integer.parseInt(orderDetailResult.data.pay_amount);
                    int originAmount = Integer.parseInt(orderDetailResult.data.total_amount);
                    float pay = payAmount/100f;
                    float origin = originAmount/100f;
                    alreadyPayText.setText(String.format("%.2f", pay));
                    orderAmountText.setText(String.format("%.2f", origin));
                    couponAmountText.setText(String.format("%.2f", origin - pay));
                    orderArea.setVisibility(View.VISIBLE);
                }
            }
        }, OrderDetailResult.class, getBduss(), orderId);
        orderDetailTask.execute();
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onPageHidden() {
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.pay_success_title);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onLoginSuccess(LoginResponse loginResponse) {

    }

    @Override
    protected void onLoginError(int errcode, String errmsg, LoginResponse loginResponse) {

    }

    @Override
    public void onDestroy() {
        // The listener is cleared before cancelling so that a late response cannot reach the views
        // of a destroyed page.
        if (orderDetailTask != null) {
            orderDetailTask.setListener(null);
            orderDetailTask.cancel();
            orderDetailTask = null;
        }
        super.onDestroy();
    }
}
