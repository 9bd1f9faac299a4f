/*
 * Turns a list of order summaries into list rows and asks a listener for the next page when the
 * last row is drawn. The list is the caller's own: it appends orders and notifies, and the
 * count-based guard lets load-more fire again once the list has grown. Status codes are mapped to
 * text through the OrderActions groups, reserved times from epoch seconds to a date range, and
 * amounts through PriceFormatter with the sign.
 */
package map.android.baidu.carwash.ui.adapter;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.order.OrderActions;
import map.android.baidu.carwash.request.RequestManager;
import map.android.baidu.carwash.request.data.OrderList;
import map.android.baidu.carwash.ui.PageContext;
import map.android.baidu.carwash.utils.PriceFormatter;

/**
 * Rows of the order list: package, status, picture, reserved time, address, car and amount paid.
 * Showing the last row asks the listener for more, once for each length of the list; after
 * onLoadFinished (a reload from the first page) the last row may ask again.
 */
public class OrderAdapter extends BaseAdapter {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final PageContext context;
    private final List<OrderList.OrderSummary> orders;
    private OnLoadMoreListener loadMoreListener;
    /** The row count at the last load-more call, -1 for none. */
    private int loadMoreCount = -1;

    public OrderAdapter(PageContext context, List<OrderList.OrderSummary> orders) {
        this.context = context;
        // Kept by reference; the caller adds the next page's orders to this same list and then
        // calls notifyDataSetChanged.
        this.orders = orders;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void onLoadFinished() {
        // With -1 no row count can equal it, so the last row's next draw asks for more even at the
        // same count, e.g. after a reload that came back with the same number of orders.
        loadMoreCount = -1;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = context.inflate(R.layout.order_adapter);
        }
        OrderList.OrderSummary order = orders.get(position);
        // A code with no known group gives 0, and the row then shows the raw status string instead
        // of a resource.
        int statusText = statusText(order.status);
        TextView status = (TextView) convertView.findViewById(R.id.order_item_status);
        if (statusText != 0) {
            status.setText(statusText);
        } else {
            status.setText(order.status);
        }
        ((TextView) convertView.findViewById(R.id.order_item_package)).setText(order.package_name);
        ((NetworkImageView) convertView.findViewById(R.id.order_item_image)).setImageUrl(order.image_url,
                RequestManager.INSTANCE.getImageLoader(context));
        ((TextView) convertView.findViewById(R.id.order_item_time)).setText(
                formatTime(order.reserve_start_time, order.reserve_end_time));
        ((TextView) convertView.findViewById(R.id.order_item_address)).setText(order.reserve_address);
        ((TextView) convertView.findViewById(R.id.order_item_car)).setText(order.car_no);
        ((TextView) convertView.findViewById(R.id.order_item_amount)).setText(
                PriceFormatter.format(order.pay_amount, true));

        // With 20 orders, drawing position 19 stores 20 and posts one request; scrolling away and
        // back draws row 19 again but 20 equals the stored count, so nothing repeats. Once 20 more
        // orders arrive the count is 40 and the last row may ask again; a load that adds nothing
        // keeps the count, and no further request is made until onLoadFinished.
        if (position == getCount() - 1 && loadMoreListener != null && loadMoreCount != getCount()) {
            loadMoreCount = getCount();
            // Posted, so the listener may change the list's footer outside this layout pass.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted task, since the listener can be set to null
                    // between posting and running.
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            });
        }
        return convertView;
    }

    /** The status group's text as OrderActions groups the codes (9000, 9001 cancelled), 0 for another code. */
    private static int statusText(String status) {
        int code;
        try {
            // A status that is not an integer, null included, gives 0 so the caller falls back to
            // the raw text.
            code = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            return 0;
        }
        // The OrderActions groups are tried first; the two cancelled codes are checked only if
        // none of them claims the code.
        if (OrderActions.isAwaitingPayment(code)) {
            return R.string.order_status_awaiting_payment;
        } else if (OrderActions.isInProgressStatus(code)) {
            return R.string.order_status_in_progress;
        } else if (OrderActions.isServiceDone(code)) {
            return R.string.order_status_service_done;
        } else if (OrderActions.isCompletedStatus(code)) {
            return R.string.order_status_completed;
        } else if (code == 9000 || code == 9001) {
            return R.string.order_status_cancelled;
        }
        return 0;
    }

    /** Reserved times in seconds as a date and time range; what is not a number shows nothing. */
    private String formatTime(String start, String end) {
        try {
            // Seconds become milliseconds for DateUtils, e.g. "1500000000" becomes 1500000000000.
            long startAt = Long.parseLong(start) * 1000L;
            long endAt = Long.parseLong(end) * 1000L;
            return DateUtils.formatDateRange(context, startAt, endAt,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
        } catch (NumberFormatException e) {
            // Long.parseLong also throws NumberFormatException for null, so a missing time shows
            // as an empty string too.
            return "";
        }
    }
}
