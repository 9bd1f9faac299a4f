/*
 * Shows the signed-in user's coupons in a paged list and, when opened for selection, returns the
 * chosen coupon to the previous page. createContentView builds the views and calls
 * handleFirstEnter, which reads the selection mode from the arguments, adds the header and click
 * handling, then checks login and starts the first loadCoupons. Each response replaces or extends
 * the adapter's list, stores the next-page cursor in lastId and the has_more flag in hasMore, and
 * switches between the list, no-network and no-coupon views. Scrolling to the end fetches the next
 * 20 after lastId while hasMore is 1.
 */
package map.android.baidu.carwash.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComResourceApi;
import com.baidu.mapframework.api2.LoginResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.CouponList;
import map.android.baidu.carwash.request.task.CouponListTask;
import map.android.baidu.carwash.utils.PriceFormatter;
import map.android.baidu.carwash.utils.ViewUtils;
import map.android.baidu.carwash.widgets.ActionBar;

public class CouponPage extends LoginPage {
    private ListView couponList;
    /**
     * True when the page is opened to pick a coupon. It is set from the "coupon_enter_type"
     * argument, defaulting to true, before the first load. It decides the header row, the click
     * handling, the mode passed to CouponListTask and whether rows are styled by status.
     */
    private boolean canSelect = true;
    private CouponAdapter adapter;
    private RelativeLayout noNetworkView;
    private RelativeLayout noCouponView;
    private View loadMoreView;
    /**
     * Holds only the latest list request, so onDestroy detaches and cancels that one.
     */
    private CouponListTask couponRequest;
    private int lastId = 0;// 记录最后一项id
    /**
     * 1 when the last response said more pages exist. It is cleared to 0 as soon as a next page is
     * requested, so repeated scroll events send no duplicate requests. Only a successful response
     * sets it again, so after a failed next-page load scrolling requests nothing until a later
     * response succeeds.
     */
    private int hasMore = 0;

    /**
     * 父列表数据
     */
    public class CouponAdapter extends BaseAdapter {
        /**
         * The page's callbacks clear, append to and sort this list in place, and getView and item
         * clicks read it by position.
         */
        public ArrayList<CouponList.CouponItem> coupons = new ArrayList<CouponList.CouponItem>();
        /**
         * Resolved once, when createContentView builds the adapter. Row inflation, strings and
         * most colours and drawables come through it.
         */
        ComResourceApi resourceApi = ComAPIManager.getComAPIManager().getResourceAPI(getComToken());

        @Override
        public int getCount() {
            return coupons == null ? 0 : coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated and its child views are cached in a holder only when no recycled
            // view is offered. A recycled row keeps its earlier text and colours until the code
            // below overwrites them.
            if (convertView == null) {
                convertView = resourceApi.inflate(R.layout.coupon_item_layout);
                CouponViewHolder holder = new CouponViewHolder();
                holder.moneyTag = (TextView) convertView.findViewById(R.id.money_tag);
                holder.moneyNum = (TextView) convertView.findViewById(R.id.money_num);
                holder.reason = (TextView) convertView.findViewById(R.id.reason);
                holder.expire = (TextView) convertView.findViewById(R.id.expire);
                holder.couponBg = (RelativeLayout) convertView.findViewById(R.id.coupon_bg_rl);
                holder.tagImg = (ImageView) convertView.findViewById(R.id.tag_img);
                holder.contentArea = (RelativeLayout) convertView.findViewById(R.id.content_area);
                convertView.setTag(holder);
            }

            CouponList.CouponItem item = coupons.get(position);
            // expiration_time holds seconds as a decimal string, and multiplying by 1000 gives the
            // milliseconds formatDate expects: "1500000000" becomes 1500000000000. Long.parseLong
            // throws NumberFormatException for non-numeric text, and this parse is not inside the
            // try below.
            long expTime = Long.parseLong(item.expiration_time) * 1000; // 负责日期3个0
            CouponViewHolder vh = (CouponViewHolder) convertView.getTag();
            vh.reason.setText(item.content);
            vh.expire.setText(resourceApi.getString(R.string.coupon_data) + formatDate(expTime));

            // A non-integer amount is only logged, and the money text stays as the inflated or
            // recycled row had it.
            try {
                vh.moneyNum.setText(PriceFormatter.format(Integer.parseInt(item.amount)));
            } catch (Exception e1) {
                Logger.debug("CouponPage", e1.toString());
            }

            // Status styling applies only in browsing mode, when canSelect is false. Because
            // canSelect is fixed before the adapter is attached, rows in selection mode keep the
            // layout's default look.
            if (!canSelect) {
                // Any status other than "0" gets the disabled background, muted text and a visible
                // tag image. Status "1" picks the yishiyong drawable, "3" picks guoqibiaozhi, and
                // any other value clears the tag background.
                if (!TextUtils.equals(item.status, "0")) {
                    ViewUtils.setBackground(vh.couponBg, resourceApi.getResources().getDrawable(R.drawable.coupon_bg_disable));
                    vh.moneyTag.setTextColor(resourceApi.getResources().getColor(R.color.coupon_content));
                    vh.moneyNum.setTextColor(resourceApi.getResources().getColor(R.color.coupon_content));
                    vh.reason.setTextColor(resourceApi.getResources().getColor(R.color.coupon_content));
                    vh.expire.setTextColor(resourceApi.getResources().getColor(R.color.coupon_content));
                    vh.tagImg.setVisibility(View.VISIBLE);

                    if (TextUtils.equals(item.status, "1")) {
                        ViewUtils.setBackground(vh.tagImg, getResources().getDrawable(R.drawable.yishiyong));
                    } else if (TextUtils.equals(item.status, "3")) {
                        ViewUtils.setBackground(vh.tagImg, getResources().getDrawable(R.drawable.guoqibiaozhi));
                    } else {
                        ViewUtils.setBackground(vh.tagImg, null);
                    }

                } else {
                    // Status "0" restores the normal background and colours and hides the tag,
                    // which undoes the styling of a recycled disabled row.
                    ViewUtils.setBackground(vh.couponBg, resourceApi.getResources().getDrawable(R.drawable.coupon_bg_normal));
                    vh.moneyTag.setTextColor(resourceApi.getResources().getColor(R.color.coupon_num));
                    vh.moneyNum.setTextColor(resourceApi.getResources().getColor(R.color.coupon_num));
                    vh.reason.setTextColor(resourceApi.getResources().getColor(R.color.coupon_title));
                    vh.expire.setTextColor(resourceApi.getResources().getColor(R.color.coupon_content));
                    vh.tagImg.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

    }

    /**
     * Caches one row's child views on the row's tag, so getView does not repeat findViewById.
     */
    class CouponViewHolder {
        TextView moneyTag;
        TextView moneyNum;
        TextView reason;
        TextView expire;
        ImageView tagImg;
        RelativeLayout couponBg;
        RelativeLayout contentArea;
    }

    /**
     * Builds the view only when pageContext is set and returns null otherwise. The adapter and
     * scroll listener exist before handleFirstEnter runs, and that method attaches the adapter and
     * starts loading.
     */
    @Override
    protected View createContentView() {
        View view = null;
        if (pageContext != null) {
            view = pageContext.inflate(R.layout.coupon_layout);
            couponList = (ListView) view.findViewById(R.id.lv_coupon_main);
            adapter = new CouponAdapter();

            loadMoreView = pageContext.inflate(R.layout.load_more_data_progress);
            couponList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is visible. totalItemCount includes the header row
                    // in selection mode, and requiring more than 1 keeps an empty list, or one
                    // with only the header, from requesting. Example: 3 visible rows from index 17
                    // of 20 gives 17 + 3 >= 20, so the page after lastId loads.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 1) {
                        Logger.info("CouponPage", "to load more hasMore = " + hasMore);
                        if (1 == hasMore) {
                            hasMore = 0;
                            loadCoupons(getBduss(), lastId, 20, true);
                        }
                    }
                }
            });
            noNetworkView = (RelativeLayout) view.findViewById(R.id.no_network_view);
            // Tapping the no-network view retries the whole login check and first load.
            noNetworkView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkLoginAndLoad();
                }
            });
            noCouponView = (RelativeLayout) view.findViewById(R.id.no_coupon_view);

            handleFirstEnter();
        }
        return view;
    }

    /**
     * Starts a CouponListTask for size coupons after last_id (0 for the first page) in the current
     * selection mode. With loadMore false the list is replaced, and the loading indicator and
     * error views are used. With loadMore true the results are appended, and an error is only
     * logged, so the shown list stays as it is.
     */
    private void loadCoupons(String bduss, final int last_id, int size, final boolean loadMore) {
        Logger.info("CouponPage", "loadCoupons canSelect = " + canSelect);
        couponRequest = new CouponListTask(new RequestCallback<CouponList>() {
            @Override
            public void onError(ErrorType error) {
                Logger.info("CouponPage", "pull CouponData error = " + error);
                if (!loadMore) {
                    // 只在上拉第一次加载时show
                    showLoading(false);
                    couponList.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(CouponList result) {
                showLoading(false);
                if (result != null && result.data != null && result.data.coupons != null) {
                    // A first or full load replaces the list; load-more pages are appended. The whole
                    // list is re-sorted below, so the display order is that of the combined list, not
                    // of each page.
                    if (!loadMore)
                        adapter.coupons.clear();
                    adapter.coupons.addAll(result.data.coupons);
                    // page_last_end becomes the cursor for the next scroll-triggered page.
                    lastId = result.data.page_last_end;
                } else {
                    // A response without coupon data empties the list on a first load but leaves
                    // already appended pages in place.
                    if (!loadMore)
                        adapter.coupons.clear();
                }

                // 从Adapter中获取是否有优惠券，防止上拉加载次数大于1次时，有可能第一次加载了优惠券，第二次没有可加载的优惠券了；
                if (adapter.coupons == null || adapter.coupons.size() == 0) {
                    // When there is nothing to show, errno 0 means the server answered normally,
                    // so the no-coupon view appears. A null result or a non-zero errno shows the
                    // no-network view instead.
                    if (result != null && result.getErrno() == 0) {
                        showNoCoupon();
                    } else {
                        showNoNetwork();
                    }
                } else {
                    showList();

                    // Sorting uses CouponItem's own ordering and runs before notifyDataSetChanged,
                    // so the list redraws in sorted order. Item clicks index this same sorted
                    // list.
                    Collections.sort(adapter.coupons);
                    adapter.notifyDataSetChanged();
                }

                if (result != null && result.data != null) {
                    // has_more is taken from any response that carries data, even an empty one,
                    // and a value of 1 re-arms the scroll trigger.
                    hasMore = result.data.has_more;
                }
            }

        }, CouponList.class, canSelect, bduss, last_id, size);
        couponRequest.execute();
        // The indicator is shown after the task starts. onSuccess always hides it, and onError
        // hides it only for first loads, which matches this condition.
        if (!loadMore)
            showLoading(true);
    }

    /**
     * 日期格式
     * 
     * @param time
     * @return yyyy年MM月dd日
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(long time) {
        // Uses the device's default time zone and locale, and a new SimpleDateFormat is created on
        // each call. Example: 0 ms formats as 1970年01月01日 in UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        DateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        return format.format(calendar.getTime());
    }

    private void handleFirstEnter() {
        Logger.info("CouponPage", "handleFirstEnter ");
        // Must run before the adapter is set. canSelect falls back to true when either the bundle
        // or the key is absent.
        Bundle bundle = getArguments();

        if (bundle != null)
            canSelect = bundle.getBoolean("coupon_enter_type", true);

        if (canSelect) {
            // The header is added before setAdapter, which older ListView versions require. It
            // takes position 0, so every coupon position is shifted by one.
            View headerView = pageContext.inflate(R.layout.not_use_coupon_item);
            couponList.addHeaderView(headerView);

            couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle showBundle = new Bundle();

                    // Position 0 is the header row and returns coupon_id "-1". Any other position
                    // maps to adapter.coupons.get(position - 1) and returns that coupon's fields,
                    // with its no as coupon_id; position 3, for example, returns the third coupon
                    // in sorted order.
                    if (position == 0) {
                        showBundle.putString("coupon_id", "-1");
                        showBundle.putString("type", "type_coupon");
                    } else {
                        showBundle.putString("product_id", adapter.coupons.get(position - 1).product_id);
                        showBundle.putString("min_charge", adapter.coupons.get(position - 1).min_charge);
                        showBundle.putString("expiration_time", adapter.coupons.get(position - 1).expiration_time);
                        showBundle.putInt("coupontype", adapter.coupons.get(position - 1).type);
                        showBundle.putString("amount", adapter.coupons.get(position - 1).amount);
                        showBundle.putString("content", adapter.coupons.get(position - 1).content);
                        showBundle.putString("coupon_id", adapter.coupons.get(position - 1).no);
                        showBundle.putString("type", "type_coupon");
                        Logger.info("CouponPage", "select id = " + adapter.coupons.get(position - 1).no);
                    }

                    goBack(showBundle);
                }
            });
        }

        // The adapter is set in both modes, but only selection mode has the header and the click
        // listener.
        couponList.setAdapter(adapter);

        checkLoginAndLoad();
    }

    /**
     * Logged-in social accounts get the no-coupon view without any request. Other logged-in users
     * load the first 20 coupons, and logged-out users go to SMS login, whose success calls
     * onLoginSuccess.
     */
    private void checkLoginAndLoad() {
        if (isLoggedIn()) {
            Logger.info("CouponPage", "coupon already login isSocialAccount = " + isSocialAccount());
            if (isSocialAccount()) {
                showNoCoupon();
            } else {
                loadCoupons(getBduss(), 0, 20, false);
            }
        } else {
            startSmsLogin();
        }
    }

    @Override
    protected void onLoginSuccess(LoginResponse response) {
        // Uses the bduss carried in the login response rather than calling getBduss().
        loadCoupons(response.bduss, 0, 20, false);
    }

    @Override
    protected void onLoginError(int code, String msg, LoginResponse response) {
        Logger.info("CouponPage", "coupon login error");
        // Any login failure leaves the page.
        goBack();
    }

    @Override
    public void onDestroy() {
        // Detaching the listener first keeps a response that arrives after the cancel from
        // reaching the destroyed views.
        if (couponRequest != null) {
            couponRequest.setListener(null);
            couponRequest.cancel();
            couponRequest = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPageShow() {
    }

    @Override
    protected void reloadData() {
        // A reload restarts from the first page and replaces the whole list.
        loadCoupons(getBduss(), 0, 20, false);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.coupon_title);
    }

    @Override
    public boolean onBackPressed() {
        // Backing out returns only "type" with no coupon_id, unlike the header row, which returns
        // "-1".
        Bundle showBundle = new Bundle();
        showBundle.putString("type", "type_coupon");
        goBack(showBundle);
        return true;
    }

    /**
     * After each of these three helpers, exactly one of the list, no-network and no-coupon views
     * is visible.
     */
    private void showList() {
        couponList.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
        noCouponView.setVisibility(View.GONE);
    }

    private void showNoNetwork() {
        couponList.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.VISIBLE);
        noCouponView.setVisibility(View.GONE);
    }

    private void showNoCoupon() {
        couponList.setVisibility(View.GONE);
        noCouponView.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
    }

}
