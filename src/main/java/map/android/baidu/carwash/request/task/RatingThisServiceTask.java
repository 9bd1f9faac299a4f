/*
 * Sends a rating for an order, with the order id and rating placed in the URL's query parameters
 * rather than in a body, plus a BDUSS cookie header when one was passed in. All inputs are fixed
 * at construction, so one task instance rates one order.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.data.HttpResult;

public class RatingThisServiceTask extends HttpTask<HttpResult> {

    private final String bduss;
    private final String orderId;
    /**
     * The constructor always overwrites this initial 1.
     */
    private float rating = 1;

    public RatingThisServiceTask(RequestCallback<HttpResult> listener, Class<HttpResult> cls,
                                 String bduss, String orderId, float rating) {
        super(listener, cls);
        this.bduss = bduss;
        this.orderId = orderId;
        this.rating = rating;
    }

    @Override
    protected String buildUrl() {
        // The rating is sent as an int by truncating the float: 4.9 becomes 4, and 0.5 becomes 0.
        final UrlBuilder urlBuilder = new UrlBuilder()
            .setHost("https://carwash.example/")
            .setUri("carwash/order/mark")
            .addParam("order_id", orderId)
            .addParam("rate", String.valueOf((int)rating))
            .applyCommonParams();
        // A UrlBuildException is logged and null is returned as the URL.
        String url = null;
        try {
            url = urlBuilder.build();
        } catch (UrlBuilder.UrlBuildException e) {
            Logger.error("RatingThisServiceTask", "Config url exception!!!!", e);
        }
        return url;
    }

    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = super.getHeaders();
        // A null or empty bduss sends the inherited headers without a Cookie.
        if (TextUtils.isEmpty(bduss)) {
            return headers;
        }
        headers.put("Cookie", String.format("BDUSS=%s", bduss));
        return headers;
    }
}
