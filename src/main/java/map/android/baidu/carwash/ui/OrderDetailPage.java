/*
 * Shows one order's details and its progress timeline, and lets the user act on that order.
 * loadData fires two independent requests, one for the detail and one for the trace. Each uses the
 * account token read in onCreate and the order id from the page arguments, and their callbacks
 * fill the views found in onFindViews. The detail callback binds the bottom status button, the
 * action-bar share or cancel entry, the order fields and the rating, records the status, and then
 * runs a pending pay action once. Cancelling an order and a failed pay request both call loadData
 * again, and goBack hands the id and the latest status back to the calling page.
 */
package map.android.baidu.carwash.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.component.comcore.exception.ComException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.order.CancelableHandler;
import map.android.baidu.carwash.order.OrderActions;
import map.android.baidu.carwash.order.OrderHandlerFactory;
import map.android.baidu.carwash.order.PayActionHandler;
import map.android.baidu.carwash.order.StatusButtonListener;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.RequestManager;
import map.android.baidu.carwash.request.data.CancelOrderResult;
import map.android.baidu.carwash.request.data.OrderDetailResult;
import map.android.baidu.carwash.request.data.OrderTrace;
import map.android.baidu.carwash.request.task.CancelOrderTask;
import map.android.baidu.carwash.request.task.HttpTask;
import map.android.baidu.carwash.request.task.OrderDetailTask;
import map.android.baidu.carwash.request.task.OrderTraceTask;
import map.android.baidu.carwash.share.ShareParams;
import map.android.baidu.carwash.share.ShareSender;
import map.android.baidu.carwash.utils.NetworkUtils;
import map.android.baidu.carwash.utils.PriceFormatter;
import com.android.volley.toolbox.NetworkImageView;
import map.android.baidu.carwash.widgets.ActionBar;

public class OrderDetailPage extends WashPage {

    private static final String TAG = "OrderDetailPage";
    /**
     * Argument key for the order id; goBack also puts the id under this key, and OrderListPage
     * reads it back by the same string.
     */
    private static final String KEY_ID = "key_order_id";
    private static final String KEY_PAY_ACTION = "is_action_request_pay";
    private View actionContainer;
    private View actionButtonContainer;
    private TextView actionButton;
    private NetworkImageView carImage;
    private TextView titleView;
    private TextView descView;
    private TextView priceView;
    private TextView orderIdView;
    private TextView carNumberView;
    private TextView carModelView;
    private TextView timeView;
    private TextView addressView;
    private TextView subtotalView;
    private TextView couponView;
    private TextView sellerView;
    private LinearLayout traceContainer;
    /**
     * Reused by every trace row in showTrace: each row sets it and formats it before the next row
     * overwrites it, so it holds no lasting value.
     */
    private final Date date = new Date();
    private String accessToken;
    private String orderId;
    private HttpTask detailRequest;
    private HttpTask traceRequest;
    private HttpTask cancelRequest;
    /**
     * Raw status string of the last detail result, sent back in goBack; it stays null until a
     * detail request succeeds.
     */
    private String orderStatus;

    /**
     * Share overlay, inflated on first use and afterwards only shown or hidden.
     */
    private View shareView;

    private View statusDescContainer;
    private TextView statusDesc;
    private View ratingBarContainer;
    /**
     * Read from the arguments; handlePayAction consumes it on the first successful detail so later
     * reloads do not start the pay action again.
     */
    private boolean payPending = false;

    @Override
    protected View createContentView() {
        return pageContext.inflate(R.layout.order_detail);
    }

    @Override
    public void loadData() {
        loadOrderDetail();
        loadOrderTrace();
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.order_detail_label);
    }

    @Override
    protected void onFindViews(View container) {
        super.onFindViews(container);
        actionContainer = container.findViewById(R.id.action_container);
        actionButton = (TextView) container.findViewById(R.id.action_button);
        actionButtonContainer = container.findViewById(R.id.action_button_container);
        statusDesc = (TextView) container.findViewById(R.id.order_status_desc);
        carImage = (NetworkImageView) container.findViewById(R.id.ic_order_car_wash);
        titleView = (TextView) container.findViewById(R.id.order_title);
        descView = (TextView) container.findViewById(R.id.order_desc);
        priceView = (TextView) container.findViewById(R.id.order_price);
        orderIdView = (TextView) container.findViewById(R.id.order_id);
        carNumberView = (TextView) container.findViewById(R.id.car_number);
        carModelView = (TextView) container.findViewById(R.id.car_model_desc);
        timeView = (TextView) container.findViewById(R.id.order_time);
        addressView = (TextView) container.findViewById(R.id.order_address);
        subtotalView = (TextView) container.findViewById(R.id.order_subtotal);
        sellerView = (TextView) container.findViewById(R.id.order_seller);
        couponView = (TextView) container.findViewById(R.id.coupon_name);
        statusDescContainer = container.findViewById(R.id.order_status_desc_container);
        ratingBarContainer = container.findViewById(R.id.rating_bar_container);
        // The rating row stays hidden until bindRating finds a rating from 1 to 5.
        ratingBarContainer.setVisibility(View.GONE);
        traceContainer = (LinearLayout) container.findViewById(R.id.order_trace_container);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            orderId = args.getString(KEY_ID);
            payPending = args.getBoolean(KEY_PAY_ACTION);
        }
        // This token is passed to every request task the page creates.
        accessToken = ComAPIManager.getComAPIManager().getAccountApi().getBDUSS();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads both requests, which also refreshes the page after coming back from
        // another one; with no network nothing is requested and the current views stay.
        if (NetworkUtils.isNetworkAvailable(pageContext)) {
            loadData();
        }
    }

    private void loadOrderTrace() {
        traceRequest = new OrderTraceTask(new RequestCallback<OrderTrace>() {
            @Override
            public void onError(RequestCallback.ErrorType errorType) {
                showToast(getString(R.string.toast_offline));
            }

            @Override
            public void onSuccess(OrderTrace result) {
                // A result without trace items leaves the previous timeline as it is.
                if (result.isOk() && result.data.order_trace != null) {
                    showTrace(result);
                }
            }
        }, OrderTrace.class, accessToken, orderId);
        traceRequest.execute();
    }

    private void showTrace(OrderTrace trace) {
        // Cleared first so a reload replaces the rows instead of adding to them.
        traceContainer.removeAllViews();
        List<OrderTrace.Item> traces = Arrays.asList(trace.data.order_trace);
        // Arrays.asList is backed by the array, so sorting by the item's natural order also
        // reorders trace.data.order_trace itself.
        Collections.sort(traces);
        for (int i = 0; i < traces.size(); i++) {
            OrderTrace.Item item = traces.get(i);
            View timeItem = pageContext.inflate(R.layout.timeline_row);
            ImageView imageView = (ImageView) timeItem.findViewById(R.id.ic_row);
            TextView timeView = (TextView) timeItem.findViewById(R.id.time);
            TextView descView = (TextView) timeItem.findViewById(R.id.desc);
            int status;
            try {
                // A status that fails to parse skips the icon and description here; a create_time
                // that fails to parse fails after both were set, and the catch then overwrites
                // them.
                status = Integer.parseInt(item.status);
                imageView.setImageResource(statusIcon(status));
                bindTraceDesc(descView, item.content, status, trace.data.worker_mobile, trace.data.worker_name);
                // create_time is in seconds and is scaled to milliseconds, e.g. 1500 becomes
                // 1500000.
                date.setTime(Long.parseLong(item.create_time) * 1000L);
            } catch (NumberFormatException e) {
                // non-numeric status or time: show the raw content
                imageView.setImageResource(R.drawable.checkbox_pressed);
                descView.setText(item.content);
                date.setTime(System.currentTimeMillis());
            }

            // Each row shows only the time of day.
            int flag = DateUtils.FORMAT_SHOW_TIME;
            timeView.setText(DateUtils.formatDateRange(getActivity(), date.getTime(),
                                        date.getTime(), flag));
            // The first sorted item ends up at the bottom of the container, so it drops its
            // divider, its minimum height and its description padding.
            if (i == 0) {
                timeItem.setMinimumHeight(0);
                timeItem.findViewById(R.id.divider_container).setVisibility(View.GONE);
                descView.setPadding(0, 0, 0, 0);
            }
            // The last sorted item ends up on top and is drawn in the enabled text color.
            if (i == traces.size() - 1) {
                timeView.setTextColor(getResources().getColor(R.color.trace_text_color_enabled));
                descView.setTextColor(getResources().getColor(R.color.trace_text_color_enabled));
            }
            // Inserting at index 0 shows the sorted order reversed on screen.
            traceContainer.addView(timeItem, 0);
        }
    }

    /**
     * For status 3000 with a mobile number that Linkify's phone-number filter accepts over its
     * full length, the formatted text must begin with content, because the tel: span runs from
     * content.length() to the end; e.g. content of length 4 links characters 4 onward.
     * LinkMovementMethod makes that span clickable.
     */
    private void bindTraceDesc(TextView descView, CharSequence content, int status,
                               String workerMobile, String workerName) {
        // waiting for shipment: make the worker's name a call link
        if (status == 3000 && Linkify.sPhoneNumberMatchFilter.acceptMatch(workerMobile, 0, workerMobile.length())) {
            SpannableString spannableString = new SpannableString(getString(R.string
                    .trace_desc_wait_for_shipment, content, workerName));
            URLSpan span = new URLSpan("tel:" + workerMobile);
            spannableString.setSpan(span, content.length(), spannableString.length(), Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            descView.setText(spannableString);
            descView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // The mask is set before setText so that phone numbers in the content get linked as
            // the text is set.
            descView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            descView.setText(content);
        }

    }

    /**
     * Maps a numeric trace status to its row icon; any unlisted status gets the default checkbox
     * drawable.
     */
    private int statusIcon(int status) {
        switch (status) {
            case 2000:
                return R.drawable.ic_card;
            case 3000:
                return R.drawable.ic_call;
            case 9000:
            case 9001:
                return R.drawable.ic_cancelled;
            default:
                return R.drawable.checkbox_pressed;
        }
    }

    private void loadOrderDetail() {
        // The loading state stays on until either callback turns it off.
        showLoading(true);
        detailRequest = new OrderDetailTask(new RequestCallback<OrderDetailResult>() {
            @Override
            public void onError(RequestCallback.ErrorType errorType) {
                showLoading(false);
                OrderDetailPage.this.showToast(getString(R.string.toast_offline));
            }

            @Override
            public void onSuccess(OrderDetailResult result) {
                showLoading(false);
                // A result that is not OK only shows its error, and the views keep the data they
                // already had.
                if (!result.isOk()) {
                    showToast(result.getError());
                } else if (result.data != null) {
                    // The status is stored only after binding, and the pay action runs last, after
                    // the status button and the action bar are set up.
                    bindStatusButton(result);
                    setupActionButtons(result);
                    bindDetail(result);
                    orderStatus = result.data.status;
                    handlePayAction(result);
                }
            }
        }, OrderDetailResult.class, accessToken, orderId);
        detailRequest.execute();
    }

    /**
     * Builds a fresh handler from the result and selects its first item only if it is a
     * PayActionHandler. The flag is cleared either way, so an order that cannot be paid does not
     * retry on reload.
     */
    private void handlePayAction(OrderDetailResult result) {
        if (payPending) {
            OrderActions orderActions = OrderHandlerFactory.create(this, result);
            if (orderActions instanceof PayActionHandler) {
                orderActions.setSelection(0);
            }
            payPending = false;
        }
    }

    public void onPayRequestFailed() {
        // The server refused the pay request: show the order as it stands now.
        loadData();
    }

    private void bindDetail(OrderDetailResult result) {
        // The image is fetched through the shared request manager's image loader.
        carImage.setImageUrl(result.data.servicePackage.image_url, RequestManager.INSTANCE.getImageLoader
                (getActivity()));
        titleView.setText(result.data.servicePackage.name);
        descView.setText(result.data.servicePackage.description);
        SpannableString str = new SpannableString(PriceFormatter.format(result.data.total_amount, true));
        // Shrinks only the first character of the formatted total to 65% of the normal size.
        str.setSpan(new RelativeSizeSpan(0.65f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(str);
        orderIdView.setText(result.data.order_id);
        carNumberView.setText(result.data.car_no);
        carModelView.setText(getString(R.string.detail_car_model,
                result.data.car_color, result.data.car_brand, result.data.car_series));
        // Reserve times arrive in seconds and are scaled to milliseconds; the range is shown with
        // the date and 24-hour time.
        long startAt = Long.parseLong(result.data.reserve_start_time) * 1000L;
        long endAt = Long.parseLong(result.data.reserve_end_time) * 1000L;
        int flag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
        timeView.setText(DateUtils.formatDateRange(getActivity(), startAt,
                endAt, flag));
        addressView.setText(result.data.reserve_address);
        subtotalView.setText(getString(R.string.detail_subtotal, PriceFormatter.format(result.data
                .pay_amount, false)));
        // The coupon line appears only when a coupon name exists and the computed savings are
        // above zero.
        if (!TextUtils.isEmpty(result.data.coupon_name) && result.data.computeTotalSavings() > 0) {
            couponView.setText(getString(R.string.detail_coupon_name, result.data.coupon_name));
            couponView.setVisibility(View.VISIBLE);
        } else {
            couponView.setVisibility(View.GONE);
        }
        sellerView.setText(result.data.provider.name);
        bindRating(result);
    }

    /**
     * Shows the user's rating only for a whole number from 1 to 5; e.g. "0" and "6" return early
     * and "4.5" fails to parse, and both leave the row as it was.
     */
    private void bindRating(OrderDetailResult result) {
        try {
            int rating = Integer.parseInt(result.data.user_rate);
            if (rating < 1 || rating > 5) {
                return;
            }
            TextView label = (TextView) ratingBarContainer.findViewById(R.id.rating_bar_label);
            label.setText(getString(R.string.detail_rating_bar_label));
            RatingBar ratingBar = (RatingBar) ratingBarContainer.findViewById(R.id.ratingBar);
            ratingBar.setRating(rating);
            // The bar only displays the stored rating and cannot be changed by the user.
            ratingBar.setIsIndicator(true);
            ratingBarContainer.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e) {
        }
    }

    private void setupActionButtons(final OrderDetailResult result) {
        // Both right-hand entries are hidden first, so a reload after a status change drops an
        // entry that no longer applies.
        getActionBar().getRightTextView().setVisibility(View.GONE);
        getActionBar().getRightImageView().setVisibility(View.GONE);
        try {
            int status = Integer.parseInt(result.data.status);
            if (OrderActions.isCompletedStatus(status)) {
                // The share icon is set only for a completed order that carries non-empty share
                // info.
                if (result.data.share != null && !result.data.share.isEmpty()) {
                    getActionBar().setRightImage(R.drawable.ic_share, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showShareDialog(result.data.share);
                        }
                    });
                }
            }
            // This check is separate from the completed check above, and an in-progress order gets
            // a cancel entry that asks for confirmation.
            if (OrderActions.isInProgressStatus(status)) {
                getActionBar().setRightText(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmCancel();
                    }
                });
            }
        } catch (NumberFormatException e) {
            // An unparsable status leaves both right-hand entries hidden.
            Logger.error(TAG, "Order status code format exception: " + e.getMessage());
        }

    }

    /**
     * The negative button starts the cancel request, and the positive button has no listener, so
     * it only closes the dialog.
     */
    private void confirmCancel() {
        Dialog dialog;
        dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(getString(R.string.cancel_order_dialog_title))
                .setNegativeButton(getString(R.string.cancel_order_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelOrder();
                    }
                })
                .setPositiveButton(getString(R.string.cancel_dialog_positive), null)
                .create();
        dialog.show();
    }

    private void showShareDialog(final OrderDetailResult.ShareInfo shareInfo) {
        // Inflated and attached to contentContainer only once. The button listeners capture the
        // shareInfo from this first call, and later calls only make the overlay visible again.
        if (shareView == null) {
            shareView = pageContext.inflate(R.layout.dialog_share);
            // Tapping the placeholder area hides the overlay.
            shareView.findViewById(R.id.placeholder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareView.setVisibility(View.GONE);
                }
            });
            bindShareButtons(shareInfo);
            contentContainer.addView(shareView);
        }
        shareView.setVisibility(View.VISIBLE);
    }

    /**
     * Each button passes its own platform value to share and then hides the overlay.
     */
    private void bindShareButtons(final OrderDetailResult.ShareInfo shareInfo) {
        shareView.findViewById(R.id.ic_share_we_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(shareInfo, 2);
                shareView.setVisibility(View.GONE);
            }
        });
        shareView.findViewById(R.id.ic_share_we_chat_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(shareInfo, 3);
                shareView.setVisibility(View.GONE);
            }
        });
        shareView.findViewById(R.id.ic_share_wei_bo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(shareInfo, 1);
                shareView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds share params from shareInfo for the given platform value. Value 1 gets the title, the
     * image and the content with the url appended; 2 and 3 get the web title, url, description and
     * thumbnail; any other value keeps only the content and the type. A ComException from sending
     * is logged and dropped.
     */
    private void share(OrderDetailResult.ShareInfo shareInfo, int platform) {
        try {
            ShareParams.Builder sb = new ShareParams.Builder(shareInfo.content, false);
            sb.setShareType(platform);
            switch (platform) {
                case 1:
                    sb.setTitle(shareInfo.title).setImageUrl(shareInfo.thumbnail).setContent(shareInfo.content
                            + shareInfo.url);
                    break;
                case 2:
                case 3:
                    sb.setWebTitle(shareInfo.title).setWebUrl(shareInfo.url).setDescription(shareInfo.content)
                            .setThumbUrl(shareInfo.thumbnail);
                    break;
            }
            new ShareSender().send(sb.build());
        } catch (ComException e) {
            Logger.info(TAG, "Share failed" + e.getMessage());
        }
    }

    /**
     * Whatever the server answers, the toast is followed by loadData, so the page shows the
     * order's current state; a network error only shows a toast.
     */
    private void cancelOrder() {
        cancelRequest = new CancelOrderTask(new RequestCallback<CancelOrderResult>() {
            @Override
            public void onError(RequestCallback.ErrorType errorType) {
                showToast(getString(R.string.toast_offline));
            }

            @Override
            public void onSuccess(CancelOrderResult result) {
                if (result.isOk()) {
                    showToast(getString(R.string.cancel_order_success));
                } else {
                    showToast(result.getError());
                }
                loadData();
            }
        }, CancelOrderResult.class, accessToken, orderId);
        cancelRequest.execute();
    }

    /**
     * Uses the first item of the handler built for this result. Its text, optional icon and click
     * action fill the bottom button, and the handler's title fills the status line; with no items
     * the whole action area is hidden.
     */
    private void bindStatusButton(final OrderDetailResult result) {

        OrderActions orderAction = OrderHandlerFactory.create(this, result);
        if (orderAction.getItemCount() > 0) {
            actionContainer.setVisibility(View.VISIBLE);
            actionButton.setText(orderAction.getItemText(0));
            if (orderAction.getItemIcon(0) > 0) {
                // A positive getItemIcon(0) is used as a drawable resource id for the button's
                // right icon.
                Drawable drawable = getResources().getDrawable(orderAction.getItemIcon(0));
                actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
            actionButtonContainer.setOnClickListener(new StatusButtonListener(orderAction, 0));
            // This second listener replaces the StatusButtonListener set just above, so for this
            // handler type a click opens the share overlay.
            if (orderAction instanceof CancelableHandler) {
                actionButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showShareDialog(result.data.share);
                    }
                });
            }
            // hide status desc if there is no description
            if (TextUtils.isEmpty(orderAction.getTitle())) {
                statusDescContainer.setVisibility(View.GONE);
            } else {
                statusDesc.setText(orderAction.getTitle());
                statusDescContainer.setVisibility(View.VISIBLE);
            }
        } else {
            actionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // In-flight detail, trace and cancel requests are cancelled when the page detaches.
        if (detailRequest != null) {
            detailRequest.cancel();
        }
        if (traceRequest != null) {
            traceRequest.cancel();
        }
        if (cancelRequest != null) {
            cancelRequest.cancel();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back key is always consumed: an open share overlay closes first, and otherwise the
        // page goes back with its result bundle.
        if (shareView != null && shareView.getVisibility() == View.VISIBLE) {
            shareView.setVisibility(View.GONE);
        } else {
            goBack();
        }
        return true;
    }

    @Override
    protected void resetPage() {
        //do nothing.
    }

    @Override
    public void goBack() {
        // OrderListPage.handleBackResult matches on this type value and these keys; the status is
        // null if no detail has loaded.
        Bundle bundle = new Bundle();
        bundle.putString("type", "type_order_detail");
        bundle.putString(KEY_ID, orderId);
        bundle.putString("key_order_new_status", orderStatus);
        super.goBack(bundle);
    }
}
