/*
 * Lists the signed-in user's orders in pages. loadOrders fetches the first page with cursor "0"
 * and replaces the list; it runs when the view is created, on pull-to-refresh, in loadData and
 * after login. The adapter's load-more callback fetches the next page from the stored pageLastEnd
 * cursor and appends it. The hasMoreData flag, the pageLastEnd cursor and the shared orders list
 * connect the two paths, and a reload cancels any next-page request. Tapping an order opens
 * OrderDetailPage, and the status that page hands back updates that row.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.LoginResponse;

import java.util.ArrayList;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.OrderList;
import map.android.baidu.carwash.request.task.OrderListTask;
import map.android.baidu.carwash.ui.adapter.OrderAdapter;
import map.android.baidu.carwash.widgets.ActionBar;
import map.android.baidu.carwash.widgets.PullToRefreshView;

public class OrderListPage extends LoginPage implements AdapterView.OnItemClickListener {

    private static final String TAG = "OrderListPage";
    ListView orderListView;
    private OrderAdapter orderAdapter;
    private View emptyView;
    /**
     * Backing list shared with the adapter; it is changed in place and then followed by
     * notifyDataSetChanged.
     */
    private ArrayList<OrderList.OrderSummary> orders = new ArrayList<OrderList.OrderSummary>();
    private PullToRefreshView refreshView;
    private OrderListTask orderRequest;
    private OrderList.OrderSummary selectedOrder;
    private View loadMoreView;
    /**
     * Paging state from the last successful response; pageLastEnd is the cursor sent for the next
     * page.
     */
    private boolean hasMoreData;
    private String pageLastEnd;
    private View footerContainer;
    /**
     * Called by the adapter; with no more data it only shows a toast and hides the footer.
     */
    private OrderAdapter.OnLoadMoreListener loadMoreListener = new OrderAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!hasMoreData) {
                Toast.makeText(
                        pageContext.getBaseActivity(),
                        pageContext.getString(R.string.load_order_no_more_data),
                        Toast.LENGTH_SHORT).show();
                footerContainer.setVisibility(View.GONE);
                return;
            }
            footerContainer.setVisibility(View.VISIBLE);
            // Requests the page after the current pageLastEnd cursor.
            moreRequest = new OrderListTask(new RequestCallback<OrderList>() {

                @Override
                public void onError(ErrorType errorType) {

                    footerContainer.setVisibility(View.GONE);
                    if (errorType == ErrorType.ERROR_NETWORK) {
                        Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getActivity(), R.string.server_err, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onSuccess(OrderList result) {
                    footerContainer.setVisibility(View.GONE);
                    // On any failure the cursor and hasMoreData stay unchanged, so the next
                    // load-more asks for the same page again.
                    if(!result.isOk()) {
                        Logger.error(TAG, "result error: " + result.getError());
                        return;
                    } else {
                        if(result.data == null) {
                            Logger.error(TAG, "Order history is null!");
                            return;
                        } else if (result.data.orders == null) {
                            Logger.error(TAG, "Order item is null");
                            return;
                        } else {
                            hasMoreData = result.data.hasMoreData();
                            // An empty page still updates hasMoreData and the cursor.
                            if (result.data.orders.size() > 0) {
                                orders.addAll(result.data.orders);
                                orderAdapter.notifyDataSetChanged();
                            }
                            pageLastEnd = result.data.page_last_end;
                        }
                    }
                }
            }, OrderList.class, pageLastEnd, getBduss());
            moreRequest.execute();
        }
    };
    private OrderListTask moreRequest;

    @Override
    protected View createContentView() {
        View v = pageContext.inflate(R.layout.orderlist);
        orderListView = (ListView) v.findViewById(R.id.order_list);
        emptyView = v.findViewById(R.id.empty_View);
        orderAdapter = new OrderAdapter(pageContext, orders);
        // An empty header view shifts list positions by one, which is why onItemClick reads items
        // through getItemAtPosition.
        orderListView.addHeaderView(new View(getActivity()));
        loadMoreView = pageContext.inflate(R.layout.load_more_data_progress);
        footerContainer = loadMoreView.findViewById(R.id.footer_view_container);
        // Added before setAdapter and marked not selectable; it holds the progress footer that
        // shows while a next page loads.
        orderListView.addFooterView(loadMoreView, null, false);
        orderListView.setAdapter(orderAdapter);
        orderListView.setOnItemClickListener(this);
        refreshView = (PullToRefreshView) v.findViewById(R.id.refreshView);
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders(false);
            }
        });
        // The first page is requested while the view is being created.
        loadOrders(true);
        return v;
    }

    @Override
    public void onBackFromOtherPage(Bundle bundle) {
        super.onBackFromOtherPage(bundle);
        handleBackResult(bundle);
    }

    /**
     * Applies the status OrderDetailPage returned only when the bundle comes from that page, an
     * order was tapped, the id matches and the status changed. The summary object inside orders is
     * changed in place.
     */
    private void handleBackResult(Bundle bundle) {
        Logger.info(TAG, "handle from back");
        if (bundle == null
                || !TextUtils.equals(bundle.getString("type"), "type_order_detail")) {
            return;
        }
        if (selectedOrder == null) {
            return;
        }
        String orderId = bundle.getString("key_order_id");
        String newStatus = bundle.getString("key_order_new_status");
        if (TextUtils.equals(orderId, selectedOrder.order_id)
                && !TextUtils.equals(newStatus, selectedOrder.status)) {
            selectedOrder.status = newStatus;
            orderAdapter.notifyDataSetChanged();
        }
    }

    protected void loadOrders(boolean showProgress) {
        // Pull-to-refresh passes false, since the refresh view shows its own indicator.
        showLoading(showProgress);
        // A reload starts from the first page, so a next page still on its way is dropped.
        if (moreRequest != null) {
            // Clearing the listener first keeps a late next-page callback from appending to the
            // reloaded list.
            moreRequest.setListener(null);
            moreRequest.cancel();
            footerContainer.setVisibility(View.GONE);
        }
        orderRequest = new OrderListTask(new RequestCallback<OrderList>() {
            @Override
            public void onError(ErrorType errorType) {
                Logger.info(TAG, "onError" + errorType);
                showLoading(false);
                refreshView.setRefreshing(false);
                showErrorView(true);
                orderAdapter.onLoadFinished();
            }

            @Override
            public void onSuccess(OrderList result) {
                refreshView.setRefreshing(false);
                showLoading(false);
                orderAdapter.onLoadFinished();
                // On failure the error view shows and the current list is left as it was.
                if (result == null || !result.isOk() || result.data == null) {
                    showErrorView(true);
                    return;
                }
                Logger.info(TAG, "onResult" + result.data);
                hasMoreData = result.data.hasMoreData();
                if (hasMoreData) {
                    // When a later page reports no more data, this listener stays set, and its own
                    // hasMoreData check stops further requests.
                    orderAdapter.setOnLoadMoreListener(loadMoreListener);
                    // A reload brings back the footer an earlier last page removed.
                    if (orderListView.getFooterViewsCount() == 0) {
                        orderListView.addFooterView(loadMoreView, null, false);
                    }
                } else {
                    orderListView.removeFooterView(loadMoreView);
                }
                // a reload starts from the first page
                orders.clear();
                if (result.data.orders != null && !result.data.orders.isEmpty()) {
                    orders.addAll(result.data.orders);
                    emptyView.setVisibility(View.GONE);
                } else {
                    // The empty view shows when the server sends no orders.
                    emptyView.setVisibility(View.VISIBLE);
                }
                pageLastEnd = result.data.page_last_end;
                orderAdapter.notifyDataSetChanged();
                showErrorView(false);
            }
        }, OrderList.class, "0", getBduss());
        orderRequest.execute();
    }

    @Override
    protected void loadData() {
        loadOrders(true);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.orderlist_title);
    }

    @Override
    protected void resetPage() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The row is taken through the list view so the header offset is accounted for, and the
        // order is kept for handleBackResult.
        selectedOrder = (OrderList.OrderSummary) orderListView.getItemAtPosition(pos);
        Bundle bundle = new Bundle();
        bundle.putString("key_order_id", selectedOrder.order_id);
        ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(OrderDetailPage.class, bundle);
    }

    @Override
    protected void onLoginSuccess(LoginResponse response) {
        loadOrders(true);
    }

    @Override
    protected void onLoginError(int errorCode, String errorMsg, LoginResponse response) {
        goBack();
    }

    /**
     * Both requests lose their listeners before they are cancelled, so no callback touches the
     * views after the page is destroyed.
     */
    @Override
    public void onDestroy() {
        if (moreRequest != null) {
            moreRequest.setListener(null);
            moreRequest.cancel();
            moreRequest = null;
        }
        if (orderRequest != null) {
            orderRequest.setListener(null);
            orderRequest.cancel();
            orderRequest = null;
        }
        super.onDestroy();
    }
}
