/*
 * Rating screen for an order. onCreate copies the order id and package details from the arguments,
 * onFindViews shows them and wires up the confirm button, and submitRating sends the star rating
 * for that order. The rateTask field also serves as a guard: it is non-null while a submission is
 * pending or after one has succeeded, and it is reset to null on any failure so the user can try
 * again. A successful submission locks the bar and leaves the page.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.RequestManager;
import map.android.baidu.carwash.request.data.HttpResult;
import map.android.baidu.carwash.request.task.HttpTask;
import map.android.baidu.carwash.request.task.RatingThisServiceTask;
import map.android.baidu.carwash.utils.PriceFormatter;
import com.android.volley.toolbox.NetworkImageView;
import map.android.baidu.carwash.widgets.ActionBar;

public class RateThisServicePage extends WashPage{
    private RatingBar ratingBar;
    private HttpTask rateTask;

    /**
     * Each of these may be null when it is missing from the arguments.
     */
    private String orderId;
    private String packageIconUrl;
    private String packageName;
    private String packageDesc;
    /**
     * The raw amount string, which onFindViews hands to PriceFormatter for display.
     */
    private String totalAmount;

    @Override
    protected View createContentView() {
        return pageContext.inflate(R.layout.rate_this_service);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderId = bundle.getString("key_order_id");
            packageIconUrl = bundle.getString("bundle_key_order_package_icon_url");
            packageName = bundle.getString("bundle_key_order_package_name");
            packageDesc = bundle.getString("bundle_key_order_package_desc");
            totalAmount = bundle.getString("bundle_key_order_total_amount");
        }
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onPageHidden() {

    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.title_rate_this_service);
    }

    @Override
    protected void onFindViews(View view) {
        super.onFindViews(view);
        NetworkImageView icon = (NetworkImageView)view.findViewById(R.id.ic_order_car_wash);
        TextView titleLabel = (TextView)view.findViewById(R.id.order_title);
        TextView descLabel = (TextView)view.findViewById(R.id.order_desc);
        TextView priceLabel = (TextView)view.findViewById(R.id.order_price);

        icon.setImageUrl(this.packageIconUrl, RequestManager.INSTANCE.getImageLoader(getActivity()));
        titleLabel.setText(this.packageName);
        descLabel.setText(this.packageDesc);
        SpannableString price = new SpannableString(PriceFormatter.format(this.totalAmount, true));
        // Only the first character of the formatted price is shrunk, to 65% of the text size.
        price.setSpan(new RelativeSizeSpan(0.65f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceLabel.setText(price);

        ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
        view.findViewById(R.id.confirm_rating).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Indicator mode is switched on only after a successful submission, so later taps
                // show a hint instead of sending a second rating; taps while one is on its way do
                // nothing.
                if(ratingBar.isIndicator()) {
                   showToast(getString(R.string.rating_submitted_hint));
                }else if(ratingBar.getRating() < 1f) {
                    showToast(getString(R.string.less_than_default_rating));
                }else if(rateTask == null) {
                    submitRating(ratingBar.getRating());
                }
            }
        });
    }

    /**
     * The BDUSS value from the account API is sent together with orderId and the chosen rating.
     */
    private void submitRating(float rating) {
        String bduss = ComAPIManager.getComAPIManager().getAccountApi().getBDUSS();
        rateTask =  new RatingThisServiceTask(new RequestCallback<HttpResult>() {

            @Override
            public void onError(ErrorType error) {
                // Clearing the field allows submission again after a network or request failure.
                rateTask = null;
                showToast(getString(R.string.toast_offline));
            }

            @Override
            public void onSuccess(HttpResult result) {
                // A result that is not OK shows the server's error text and allows another try.
                // Only an OK result locks the bar, which the click handler then treats as already
                // submitted.
                if(result.isOk()) {
                    ratingBar.setIsIndicator(true);
                    goBack();
                }else {
                    rateTask = null;
                    showToast(result.getError());
                }
            }
        }, HttpResult.class, bduss, orderId, rating);

        rateTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a submission that is still pending. After a success, the field still holds the
        // finished task.
        if(rateTask != null) {
            rateTask.cancel();
        }
    }
}
