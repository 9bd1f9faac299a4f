/*
 * The page collects a car-wash order and submits it, then leaves payment to the PaymentPage base
 * class. The order holds a location, a package item, a car, a contact mobile, a service time and
 * an optional coupon. createContentView binds the views and calls loadData, which starts the
 * config, location, unpaid-count and user-info work with no order between them. The
 * reverse-geocode result sets cityCode and cityName, which starts the weather and package-list
 * requests. The package list and onUserInfoLoaded can finish in either order, so each one checks
 * for the other before it picks a coupon. Results from other pages come back as a Bundle whose
 * "type" key picks the handling. Every callback shares the fields below, and submitOrder reads all
 * of them.
 */
package map.android.baidu.carwash.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.LocData;
import com.baidu.mapframework.api2.LoginResponse;
import com.baidu.mapframework.api2.NewSearchCallback;
import com.baidu.mapframework.api2.SearchResponse;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.Gson;

import java.util.List;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.ComboList;
import map.android.baidu.carwash.request.data.ConfigInfo;
import map.android.baidu.carwash.request.data.FirstOrderCoupon;
import map.android.baidu.carwash.request.data.GeoData;
import map.android.baidu.carwash.request.data.PutOrderResult;
import map.android.baidu.carwash.request.data.UserCount;
import map.android.baidu.carwash.request.data.UserInfo;
import map.android.baidu.carwash.request.data.WeatherInfo;
import map.android.baidu.carwash.request.task.ConfigTask;
import map.android.baidu.carwash.request.task.FirstOrderCouponTask;
import map.android.baidu.carwash.request.task.ProductListTask;
import map.android.baidu.carwash.request.task.PutOrderTask;
import map.android.baidu.carwash.request.task.UserCountTask;
import map.android.baidu.carwash.request.task.WeatherTask;
import map.android.baidu.carwash.utils.ConfigStore;
import map.android.baidu.carwash.utils.HelpConfig;
import map.android.baidu.carwash.utils.NetworkUtils;
import map.android.baidu.carwash.utils.PlateNumberUtils;
import map.android.baidu.carwash.utils.PriceFormatter;
import map.android.baidu.carwash.widgets.ActionBar;
import map.android.baidu.carwash.widgets.TimePicker;

public class OrderPage extends PaymentPage implements View.OnClickListener,
    TimePicker.OnTimeSelectListener {
  /**
   * First day entry of weatherInfo, filled by showWeather.
   */
  private WeatherInfo.weatherData weatherData;
  private UserInfo userInfo;
  private UserInfo.ItemCarInfo carInfo;

  private PutOrderTask putOrderTask;
  private ConfigTask configTask;
  private TextView carInfoText, connectInfoText, dateInfoText,couponValueText;
  private CheckBox washComboCheckBox;
  /**
   * Stored only when the response is ok and has at least two items, so index 0 and index 1 are
   * always present once it is non-null.
   */
  private ComboList comboList;
  /**
   * When non-null it overrides selectedCoupon, both in the amounts shown and in the order that is
   * submitted.
   */
  private FirstOrderCoupon firstOrderCoupon;
  /**
   * Either item 0 or item 1 of comboList. It is set only after comboList has been assigned, so a
   * non-null item implies comboList is non-null.
   */
  private ComboList.ComboItem selectedComboItem;
  private TextView washTitle, washIntro, washSmallTitle;
  private RelativeLayout firstCouponView;
  private TextView moneyNumText, weatherText, temperText, washScore, washAddress,
  couponContentText,couponNoContentText;

  private TextView washPrice;
  private TextView provinceText, plateText, otherInfoText, cityText;
  private RelativeLayout carInfoLayout;
  /**
   * Coordinates from the converted current location or from the address page. A value of 0 counts
   * as no address chosen in onClick.
   */
  private double mapX, mapY;
  /**
   * 0 means no city is known yet: submitOrder refuses the order and refreshData skips the package
   * request.
   */
  private int cityCode;
  private String cityName;
  /**
   * Set together by onTimeSelected. A new address empties startTime only, and an empty startTime
   * blocks submission.
   */
  private String startTime, endTime;
  private TimePicker timePicker;
  /**
   * Voucher in use when no first-order discount applies. A null value means no voucher.
   */
  private UserInfo.ItemCoupon selectedCoupon = null;
  private String address; // 详细地址
  private WeatherInfo weatherInfo;

  private ActionBar actionBar;

  @Override
  protected void onPayStatusChanged(final int status, final Bundle extra) {
    // The data is refreshed for every status, including status codes not handled below.
    refreshData();

    switch (status) {
      case 0:
        // Status 0 opens the success page with the payment extras. Statuses 2 and 3 stay on this
        // page, show a toast and reload the user info.
        ComAPIManager.getComAPIManager().getNavigateApi(getComToken())
            .navigateTo(PaySuccessPage.class, extra);
        break;
      case 2:
        Toast.makeText(OrderPage.this.getActivity(), R.string.payment_cancel,
            Toast.LENGTH_LONG).show();
        requestUserInfo(true);
        break;
      case 3:
        Toast.makeText(OrderPage.this.getActivity(), R.string.payment_error,
            Toast.LENGTH_LONG).show();
        requestUserInfo(true);
        break;
      default:
        break;
    }
  }


   /*
   * 通⾏行行证登录成功，加载数据

   */
  @Override
  protected void onLoginSuccess(final LoginResponse loginResponse) {
    // After login every request is started again, so the car, mobile and coupons of the new
    // account replace what was shown.
    loadData();
  }

  @Override
  protected void onLoginError(final int errno, final String error,
                              final LoginResponse response) {

  }

  @Override
  protected View createContentView() {
    final View contentView = pageContext.inflate(R.layout.order);
    contentView.findViewById(R.id.address_info).setOnClickListener(this);
    contentView.findViewById(R.id.car_info).setOnClickListener(this);
    contentView.findViewById(R.id.connect_info).setOnClickListener(this);
    contentView.findViewById(R.id.coupon_layout).setOnClickListener(this);
    contentView.findViewById(R.id.date_info).setOnClickListener(this);
    washComboCheckBox = (CheckBox) contentView.findViewById(R.id.washcombocheckbox);

    contentView.findViewById(R.id.order_confirm).setOnClickListener(this);

    carInfoLayout = (RelativeLayout) contentView.findViewById(R.id.carinfo_layout);
    cityText = (TextView) contentView.findViewById(R.id.city);
    provinceText = (TextView) contentView.findViewById(R.id.province);
    plateText = (TextView) contentView.findViewById(R.id.plate);
    otherInfoText = (TextView) contentView.findViewById(R.id.otherinfo);

    firstCouponView = (RelativeLayout) contentView.findViewById(R.id.first_coupon_view);
    moneyNumText = (TextView) contentView.findViewById(R.id.money_num);
    weatherText = (TextView) contentView.findViewById(R.id.weather_text);
    temperText = (TextView) contentView.findViewById(R.id.temper_text);
    washScore = (TextView) contentView.findViewById(R.id.wash_score);
    washAddress = (TextView) contentView.findViewById(R.id.wash_address);

    couponContentText = (TextView) contentView.findViewById(R.id.coupon_content);
    couponNoContentText = (TextView) contentView.findViewById(R.id.coupon_nocontent);
    washAddress.setSelected(true);

    washPrice = (TextView) contentView.findViewById(R.id.washprice);
    washTitle = (TextView) contentView.findViewById(R.id.washtitle);
    washIntro = (TextView) contentView.findViewById(R.id.washintr);
    washSmallTitle = (TextView) contentView.findViewById(R.id.washsmalltitle);
    carInfoText = (TextView) contentView.findViewById(R.id.carinfo);
    connectInfoText = (TextView) contentView.findViewById(R.id.connectinfo);
    dateInfoText = (TextView) contentView.findViewById(R.id.dateinfo);

    couponValueText = (TextView) contentView.findViewById(R.id.couponvalue);

    // This sets the soft-input mode on the host activity's window, so the whole window pans rather
    // than resizes while the keyboard is open.
    pageContext.getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    //选择
    washComboCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Before the package list arrives, toggling the checkbox has no effect on the price.
        if (comboList == null || comboList.data == null || comboList.data.items == null) {
          return;
        }
        //更新界面价格
        final int size = comboList.data.items.size();
        try {
          // Checked selects item 1 and unchecked selects item 0. With a single item the toggle
          // changes nothing. Setting the price text then triggers the watcher below.
          if (size > 1) {
            if (isChecked) {
              selectedComboItem = comboList.data.items.get(1);
            } else {
              selectedComboItem = comboList.data.items.get(0);
            }
            washPrice.setText(PriceFormatter.formatPrice(selectedComboItem.price));
          }
        } catch (final Exception ex) {
          Logger.error("OrderPage", ex.toString());
        }
      }
    });

    // Any change to washPrice's text recomputes the pay amount, so code that sets the item price
    // also refreshes the total.
    washPrice.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

      }

      @Override
      public void afterTextChanged(final Editable s) {
        updatePayAmountText();
      }
    });

    // The requests start while the view is being built. Their callbacks use the views bound above,
    // so this call has to stay after those lookups.
    loadData();

    return contentView;
  }

  /**
   * 更新订单页的支付金额显示
   * 如果选用了优惠券，应该显示为选择的商品金额-优惠券金额，并且小于0时为0
   * <p>
   * 对应了三种场景：
   * 1.使用首次下单优惠
   * 2.使用代金券
   * 3.什么都没有用,正常支付
   */
  private void updatePayAmountText() {
    // Nothing is shown until an item is selected. The first-order discount wins over a voucher,
    // and a voucher wins over the plain item price.
    if (selectedComboItem != null) {
      try {
        // With a first-order discount, its amount is shown as the whole pay amount and the item
        // price is not used.
        if (firstOrderCoupon != null) {//首次下单优惠
          final String money = String.format(pageContext.getString(R.string.firstcoupon_money), PriceFormatter.formatPrice(firstOrderCoupon
              .data.amount, false));
          moneyNumText.setText(money);
        } else if (selectedCoupon != null && selectedComboItem != null) {
          //使用代金券
          int payNum = selectedComboItem.price - Integer.valueOf(selectedCoupon.amount);
          if (payNum < 0) {
            payNum = 0;
          }
          final String money = String.format(pageContext.getString(R.string.firstcoupon_money), PriceFormatter.formatPrice(payNum, false));
          moneyNumText.setText(money);
        } else if (selectedComboItem != null) {
          final String money = String.format(pageContext.getString(R.string.firstcoupon_money), PriceFormatter.formatPrice(String
                  .valueOf(selectedComboItem.price), false));
          moneyNumText.setText(money);
        }
      } catch (final NumberFormatException ex) {
        Logger.error("OrderPage", ex.toString());
      }
    }
  }

  @Override
  protected View createHeaderView() {
    // The picker is the page header and starts hidden. onClick shows it, and onBackPressed hides
    // it.
    timePicker = new TimePicker(getActivity());
    timePicker.setup(getComToken(), this);
    timePicker.setVisibility(View.GONE);
    return timePicker;
  }

  @Override
  public void onBackFromOtherPage(final Bundle bundle) {
    // The returned result is applied before the base class handles the return.
    handleBackResult(bundle);
    super.onBackFromOtherPage(bundle);
  }

  @Override
  protected void loadData() {
    // Without a network only a toast is shown, and no request is made.
    if (NetworkUtils.isNetworkAvailable(pageContext)) {
      requestConfig();
      locateCurrentPosition();
      requestUnpayCount();
      refreshUserInfo();
    } else {
      Toast.makeText(getActivity(), pageContext.getString(R.string.net_err), Toast.LENGTH_SHORT).show();
    }
  }

  private void requestFirstOrderCoupon(final String mobile, final String car_no, final String package_id, final String
      package_item_id) {
    // On an error firstOrderCoupon keeps its previous value. An ok response with data stores the
    // discount, and any other response clears it.
    final FirstOrderCouponTask firstOrderCouponTask = new FirstOrderCouponTask(new RequestCallback<FirstOrderCoupon>
        () {
      @Override
      public void onError(final RequestCallback.ErrorType error) {
        Logger.debug("OrderPage", "get FirstOrderCoupon error :" + error.toString());
      }

      @Override
      public void onSuccess(final FirstOrderCoupon result) {
        if (result != null && result.data != null && result.isOk()) {
          firstOrderCoupon = result;
          // The coupon view is redrawn in both cases, because firstOrderCoupon decides which
          // coupon display is used.
          updateCouponView(selectedCoupon, false);
        } else {
          firstOrderCoupon = null;
          updateCouponView(selectedCoupon, false);
        }
      }
    }, FirstOrderCoupon.class);
    firstOrderCouponTask.setRequestParams(getBduss(), mobile, car_no, package_id, package_item_id);
    firstOrderCouponTask.execute();
  }

  /**
   * 按城市编码拉取套餐列表,套餐含两个商品,使用checkbox进行切换
   */
  private void requestComboList() {
    // The city code is read when the task is built, so a later change of city needs a new request.
    final ProductListTask comboListTask = new ProductListTask(new RequestCallback<ComboList>() {
      @Override
      public void onError(final RequestCallback.ErrorType error) {
        Logger.debug("OrderPage", "get combolist error :" + error.toString());
        Toast.makeText(OrderPage.this.getActivity(), OrderPage.this.pageContext.getString(R.string.getcombo_faile),
                Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onSuccess(final ComboList result) {
        // A response with fewer than two items counts as a failure. comboList and the shown
        // package then keep their previous values.
        if (result == null || result.data == null || !result.isOk() || result.data.items == null || result.data.items
                .size() <= 1) {
          Toast.makeText(OrderPage.this.getActivity(), OrderPage.this.pageContext.getString(R.string.getcombo_faile),
                  Toast.LENGTH_SHORT).show();
          return;
        }
        comboList = result;
        boolean needFixItem = false;
        // The current item is reset to item 0 when none is chosen, or when its id matches neither
        // of the first two items of the new list, for example after a change of city.
        needFixItem |= selectedComboItem == null;
        needFixItem |= selectedComboItem != null && (selectedComboItem.item_id != comboList.data.items.get(0).item_id && (selectedComboItem
                .item_id != comboList.data.items.get(1).item_id));
        if (needFixItem) {
          selectedComboItem = comboList.data.items.get(0);
        }
        // The first-order check uses the first car in the user's list, not carInfo, together with
        // this package and the chosen item.
        if (userInfo != null && selectedComboItem != null && userInfo != null && userInfo.data != null && userInfo.data
                .car != null && userInfo.data.car.size() > 0) {
          requestFirstOrderCoupon(userInfo.data.mobile, userInfo.data.car.get(0).car_no, comboList.data.package_id, String
                  .valueOf(selectedComboItem.item_id));
          // User info that came first left the coupon to be picked here, against this package's price.
          if (userInfo.data.coupon != null) {
            selectedCoupon = pickBestCoupon(userInfo.data.coupon);
            updateCouponView(selectedCoupon, false);
          }
        }

        boolean needShowComboInfo = false;
        // An empty title means no package has been shown yet.
        needShowComboInfo |= TextUtils.isEmpty(washTitle.getText().toString());
        // An item that fell back to item 0 above shows the new package, so the checkbox is reset with it.
        needShowComboInfo |= needFixItem;

        if (needShowComboInfo) {
          showComboInfo(result);
        }
      }
    }, ComboList.class, String.valueOf(cityCode));
    comboListTask.execute();
  }

  /**
   * @param result ComboList.comboList data
   */
  private void showComboInfo(final ComboList result) {
    // The item lookups below need at least two items. The title and description come from the
    // response data.
    if (result.data != null && comboList.data != null && comboList.data.items.size() > 1) {
      washTitle.setText(result.data.package_name);//套餐名称
      washIntro.setText(result.data.description);
      // Unchecking fires the checkbox listener only if the box was checked, and then
      // selectedComboItem goes back to item 0.
      washComboCheckBox.setChecked(false);
      //默认选择第一个
      washPrice.setText(String.valueOf(PriceFormatter.formatPrice(comboList.data.items.get(0).price)));
      if (result.data.items != null && comboList.data != null && comboList.data.items.size() > 1) {
        final ComboList.ComboItem unchoosedItem = comboList.data.items.get(1);
        if (unchoosedItem != null) {
          // The small title names item 1, the option the checkbox switches to.
          washSmallTitle.setText(unchoosedItem.item_name);
        }
      }
    }
  }

  private void requestUnpayCount() {
    //get user center data info
    final UserCountTask userCountTask = new UserCountTask(new RequestCallback<UserCount>() {
      @Override
      public void onError(final RequestCallback.ErrorType error) {
        Logger.debug("OrderPage", error.toString());
      }

      @Override
      public void onSuccess(final UserCount result) {
        Logger.debug("OrderPage", "result = " + result);
        if (result != null && result.isOk() && result.data != null) {
          Logger.debug("OrderPage", "ongoing_order_count = " + result.data.ongoing_order_count);
          updateOrderBadge(result.data.ongoing_order_count, result.data.available_coupons_count);
        } else if (result != null && result.isOk() && result.data == null) {
          //如果未完成订单为0张
          updateOrderBadge(0, 0);
        }
      }
    }, UserCount.class, getBduss());
    userCountTask.execute();

  }

  private void updateOrderBadge(final int ongoing_order_count, final int available_coupons_count) {
    // A positive count switches to the "new" icon. A count of zero restores the normal icon, and a
    // negative count changes nothing. Both buttons open the personal center.
    if (ongoing_order_count > 0 && actionBar != null) {
      actionBar.setActionButton(R.drawable.gerenzhongxin_new, new View
          .OnClickListener() {

        @Override
        public void onClick(final View v) {
          openPersonalCenter();
        }
      });
    } else if (ongoing_order_count == 0) {
      actionBar.setActionButton(R.drawable.gerenzhongxin_normal, new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          openPersonalCenter();
        }
      });
    }
  }

  private void requestWeather() {
    // The weather is looked up by city name, so it is requested only after reverse geocoding has
    // set cityName.
    final WeatherTask weatherTask = new WeatherTask(new RequestCallback<WeatherInfo>() {
      @Override
      public void onError(final RequestCallback.ErrorType error) {
        Logger.debug("OrderPage", "get weather info error :" + error.toString());
      }

      @Override
      public void onSuccess(final WeatherInfo result) {
        if (result == null || result.data == null || !result.isOk()) {
          return;
        }
        try {
          // The info is stored before it is drawn, so restoreViewState can redraw it later.
          weatherInfo = result;
          showWeather();
        } catch (final NumberFormatException ex) {
          Logger.debug("OrderPage", "show weather info exception :" + ex.toString());
          Logger.error("OrderPage", ex.toString());
        }
      }
    }, WeatherInfo.class, cityName);
    weatherTask.execute();
  }

  private void showWeather() {
    // Only the first day is used. A null entry skips both weather texts.
    weatherData = weatherInfo.data.weather_data.get(0);
    if (weatherData == null) {
      return;
    }
    // The city name is written only when the day's picture URL is non-empty and the page is still
    // attached.
    if (!TextUtils.isEmpty(weatherData.dayPictureUrl) && getActivity() != null && !TextUtils.isEmpty(cityName)) {
      cityText.setText(cityName);
    }
    weatherText.setText(String.format(pageContext.getString(R.string.weather_text), weatherData.weather));
    washScore.setText(String.format(pageContext.getString(R.string.wash_score), weatherInfo.data.wash_exp));
  }

  @Override
  protected void setupActionBar(final ActionBar actionBar) {
    // Kept so updateOrderBadge can swap the action icon later.
    this.actionBar = actionBar;
    actionBar.setTitle(R.string.order_title);
    actionBar.setLineStyle(ActionBar.LINE_THICK);
    actionBar.setActionButton(R.drawable.gerenzhongxin_normal, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        openPersonalCenter();
      }
    });
  }

  private void submitOrder() {
    // The task is created before validation, so putOrderTask always holds the latest tap's task,
    // even when that order is rejected below.
    putOrderTask = new PutOrderTask(new RequestCallback<PutOrderResult>() {
      @Override
      public void onError(final ErrorType error) {
        Logger.error("OrderPage", "get order id error" + error);
        setSubmitting(false);
        showRequestError(error);
      }

      @Override
      public void onSuccess(final PutOrderResult result) {
        setSubmitting(false);
        handlePutOrderResult(result);
      }
    }, PutOrderResult.class);
    try {
      String payAmount;
      String couponAmount;
      String couponNo;
      String couponType;

      // These checks come before the amounts are computed, because the amount code reads
      // selectedComboItem and the order code reads userInfo.data.
      if (userInfo == null || userInfo.data == null || cityCode == 0 || selectedComboItem == null) {
        Toast.makeText(getActivity(), pageContext.getString(R.string.order_parmeter_error),
                Toast.LENGTH_SHORT).show();
        return;
      }

      // A first-order discount sends its amount as both the pay amount and the coupon amount,
      // whatever the item price.
      if (firstOrderCoupon != null && firstOrderCoupon.data != null) {
        payAmount = firstOrderCoupon.data.amount;
        couponAmount = firstOrderCoupon.data.amount;
        couponNo = firstOrderCoupon.data.no;
        couponType = firstOrderCoupon.data.type;
      } else if (selectedCoupon != null) {
        // Example: price 1500 and voucher "500" give "1000". A voucher of "2000" gives -500, which
        // is sent as "0".
        payAmount = String.valueOf(Integer.valueOf(selectedComboItem.price) - Integer.valueOf(selectedCoupon.amount));
        if (payAmount != null && Integer.valueOf(payAmount) < 0) {
          payAmount = "0";
        }
        couponAmount = selectedCoupon.amount;
        couponNo = selectedCoupon.no;
        couponType = String.valueOf(selectedCoupon.type);
      } else {
        // With no coupon, the item price is paid in full and all coupon fields are null.
        payAmount = String.valueOf(selectedComboItem.price);
        couponAmount = null;
        couponNo = null;
        couponType = null;
      }

      // Fields are checked in order: car, mobile, address, then time. Only the first missing one
      // gets a toast.
      if (carInfo == null || TextUtils.isEmpty(carInfo.car_no)) {
        Toast.makeText(getActivity(), pageContext.getString(R.string.order_parmeter_nonumber_error),
                Toast.LENGTH_SHORT).show();
      } else if (TextUtils.isEmpty(userInfo.data.mobile)) {
        Toast.makeText(getActivity(), pageContext.getString(R.string.order_parmeter_nomobile_error),
                Toast.LENGTH_SHORT).show();
      } else if (TextUtils.isEmpty(address)) {
        Toast.makeText(getActivity(), pageContext.getString(R.string.order_parmeter_noaddress_error),
                Toast.LENGTH_SHORT).show();
      } else if (TextUtils.isEmpty(startTime)) {
        Toast.makeText(getActivity(), pageContext.getString(R.string.order_parmeter_notime_error),
                Toast.LENGTH_SHORT).show();
      } else {
        // The item price is always sent as the original price, beside the computed pay amount. x
        // goes before y here, unlike in the time-picker call.
        putOrderTask.setOrderParams(getBduss(), carInfo.car_no,
                userInfo.data.mobile, "", startTime, endTime, String.valueOf(cityCode),
                address, String.valueOf(selectedComboItem.price),
                payAmount, couponAmount, couponNo,
                couponType,
                String.valueOf(mapX), String.valueOf(mapY),
                comboList.data.provider_id, comboList.data.package_id, String.valueOf(selectedComboItem.item_id));
        putOrderTask.execute();
        // The submitting state is set after the task starts, and both callbacks clear it.
        setSubmitting(true);
      }

    } catch (NumberFormatException ex) {
      // A non-numeric price or coupon amount ends here: no request is sent and no toast is shown.
      Logger.error("OrderPage", ex.toString());
    }

  }

  @Override
  public void onClick(final View v) {
    // The car, contact and coupon rows each need a logged-in account that is not social. Otherwise
    // they start an SMS login or offer to switch accounts.
    switch (v.getId()) {
      case R.id.car_info:
        if (!isLoggedIn()) {
          startSmsLogin();
          return;
        }
        if (isSocialAccount()) {
          showThirdPartyDialog();
          return;
        }
        final Bundle b = new Bundle();
        // Only a valid plate is passed on, split into its first character and the rest. Without
        // one the car page gets an empty bundle.
        if (carInfo != null && !TextUtils.isEmpty(carInfo.car_no) && PlateNumberUtils.isValidPlateNumber(carInfo.car_no)) {
          //有车牌
          String province = carInfo.car_no.substring(0, 1);
          String carNo = carInfo.car_no.substring(1);
          b.putString("province", province);
          b.putString("car_num", carNo);
          b.putString("brand_name", carInfo.brand);
          b.putString("brand_id", carInfo.brand_id);
          b.putString("series_name", carInfo.series);
          b.putString("series_id", carInfo.series_id);
          b.putString("color_name", carInfo.color);
          b.putString("color_id", carInfo.color_id);
        }
        ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(CarSettingPage
                .class, b);
        break;
      case R.id.connect_info:
        if (!isLoggedIn()) {
          startSmsLogin();
          return;
        }
        if (isSocialAccount()) {
          showThirdPartyDialog();
          return;
        }
        Bundle mobilebundle = new Bundle();
        if (userInfo != null && userInfo.data != null && !TextUtils.isEmpty
                (userInfo.data.mobile)) {
          mobilebundle.putString("mobile", userInfo.data.mobile);
        }
        ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(ModifyPhonePage
                .class, mobilebundle);
        break;
      case R.id.address_info:
        // 跳到搜索界面
        ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(SearchAddressPage.class, null);
        break;
      case R.id.date_info:
        // A time slot needs both a location and a package, because the picker is queried with
        // both.
        if (mapX == 0 || mapY == 0) {
          Toast.makeText(getActivity(), pageContext.getString(R.string.please_select_address), Toast.LENGTH_SHORT).show();
          return;
        }
        if (comboList == null || comboList.data == null) {
          Toast.makeText(getActivity(), pageContext.getString(R.string.please_select_package), Toast.LENGTH_SHORT).show();
          return;
        }
        // The item id is "" when none is chosen. The picker is given y before x and the current
        // start time.
        timePicker.show(this, comboList.data.package_id, selectedComboItem == null ? "" : ("" + selectedComboItem.item_id),
                String.valueOf(cityCode), String.valueOf(mapY), String.valueOf(mapX), startTime);
        break;
      case R.id.coupon_layout:
        if (!isLoggedIn()) {
          startSmsLogin();
          return;
        }
        if (isSocialAccount()) {
          showThirdPartyDialog();
          return;
        }
        // While a first-order discount applies, vouchers cannot be chosen. Otherwise the coupon
        // page opens with the current voucher preselected.
        if (firstOrderCoupon == null) {
          final Bundle bundle = new Bundle();
          if (selectedCoupon != null) {
            bundle.putString("coupon_id", selectedCoupon.no);
          }
          bundle.putBoolean("coupon_enter_type", true);
          ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(CouponPage.class, bundle);
        } else {
          Toast.makeText(getActivity(), pageContext.getString(R.string.order_havefirstcoupon_prompt),
              Toast.LENGTH_SHORT)
            .show();
        }
        break;
      case R.id.order_confirm:
        submitOrder();
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onBackPressed() {
    boolean handled;
    // While the picker is visible or loading, Back closes it instead of leaving the page.
    if (timePicker.isShown() || timePicker.isLoading()) {
      timePicker.hide();
      handled = true;
    } else {
      handled = super.onBackPressed();
    }
    return handled;
  }

  @Override
  public void onTimeSelected(final String timeShow, final String timeStart, final String timeEnd) {
    // The label and the two time values always change together.
    dateInfoText.setText(timeShow);
    startTime = timeStart;
    endTime = timeEnd;
  }

  protected void handleBackResult(final Bundle bundle) {
    Logger.debug("OrderPage", "handleFromBack");
    // A null bundle skips parsing and goes straight to refreshData.
    if (bundle != null) {
      final String type = bundle.getString("type");
      if (type.equalsIgnoreCase("type_coupon")) {
        String id = bundle.getString("coupon_id");
        // "-1" means the user chose no voucher. An empty id changes nothing.
        if (!TextUtils.isEmpty(id) && !id.equals("-1")) {
          // 选择代金券，单选
          UserInfo.ItemCoupon matchedCoupon = null;
          if (userInfo != null && userInfo.data != null && userInfo.data.coupon != null && userInfo.data.coupon.size() > 0) {
            // The loop runs to the end, so with duplicate numbers the last match is used.
            for (final UserInfo.ItemCoupon item : userInfo.data.coupon) {
              if (item.no.equals(id)) {
                matchedCoupon = item;
              }
            }
            if (matchedCoupon != null) {
              selectedCoupon = matchedCoupon;
              updateCouponView(selectedCoupon, false);
            } else {
              selectedCoupon = null;
              updateCouponView(null, true);
            }
          } else if (userInfo != null && userInfo.data != null) {
            //异常情况处理
            id = bundle.getString("coupon_id");
            if (!TextUtils.isEmpty(id) && !id.equals("-1")) {
              try {
                final String productId = bundle.getString("product_id");
                final String expirationTime = bundle.getString("expiration_time");
                final int ctype = bundle.getInt("coupontype");
                final String amount = bundle.getString("amount");
                final String content = bundle.getString("content");

                UserInfo.ItemCoupon passedCoupon = new UserInfo.ItemCoupon();
                passedCoupon.no = id;
                passedCoupon.product_id = productId;
                passedCoupon.content = content;
                passedCoupon.amount = amount;
                passedCoupon.expiration_time = expirationTime;
                passedCoupon.type = ctype;

                if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(amount)) {
                  selectedCoupon = passedCoupon;
                  updateCouponView(selectedCoupon, false);
                }

              } catch (Exception ex) {
                Logger.debug("OrderPage", ex.toString());
                ex.printStackTrace();
              }
            }
          }
        } else if (TextUtils.equals(id, "-1")) {
          selectedCoupon = null;
          updateCouponView(null, true);
        }
      }
      if (TextUtils.equals(type, "address")) {

        if (!TextUtils.isEmpty(bundle.getString("address_city"))) {
          // The city code comes from the address page, so the refresh below fetches packages for
          // that city.
          cityCode = Integer.valueOf(bundle.getString("address_city"));
        }

        if (!TextUtils.isEmpty(bundle.getString("car_address"))) {
          // A new address makes the chosen time invalid: the prompt comes back and startTime is
          // emptied, so submitOrder asks for a time again. endTime keeps its old value.
          address = bundle.getString("car_address");
          washAddress.setText(address);
          mapY = bundle.getDouble("y");
          mapX = bundle.getDouble("x");
          // 时间改为默认值
          dateInfoText.setText(pageContext.getString(R.string.car_servetime_prompt));
          startTime = "";
        }
      }
      if (TextUtils.equals(type, "type_mobile")) {
        String phoneNum = bundle.getString("mobile");
        if (!TextUtils.isEmpty(phoneNum)) {
          connectInfoText.setText(phoneNum);
          // Kept where the contact row and the order read it, as no refresh follows.
          if (userInfo != null && userInfo.data != null) {
            userInfo.data.mobile = phoneNum;
          }
        }
      }
      // Coupon and mobile results are applied locally. Any other type, address included, triggers
      // a full refresh.
      if (TextUtils.equals(type, "type_coupon") || TextUtils.equals(type, "type_mobile")) {
        // ignore
      } else {
        refreshData();
      }
    } else {
      refreshData();
    }

  }

  private void refreshData() {
    Logger.debug("OrderPage", "refreshData()");
    // The voucher text stays hidden until the next coupon update shows it again.
    couponContentText.setVisibility(View.GONE);
    if (NetworkUtils.isNetworkAvailable(pageContext)) {
      requestUnpayCount();
      refreshUserInfo();
      // 已知城市时刷新套餐
      if (cityCode != 0) {
        requestComboList();
      }
    } else {
      Toast.makeText(getActivity(), pageContext.getString(R.string.net_err), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onDestroy() {
    // Each listener is detached before its task is cancelled. Only the order and config tasks are
    // kept in fields, so only those two are stopped here.
    if (putOrderTask != null) {
      putOrderTask.setListener(null);
      putOrderTask.cancel();
      putOrderTask = null;
    }
    if (configTask != null) {
      configTask.setListener(null);
      configTask.cancel();
      configTask = null;
    }
    super.onDestroy();
  }

  private void requestConfig() {
    configTask = new ConfigTask(new RequestCallback<ConfigInfo>() {
      @Override
      public void onError(final RequestCallback.ErrorType error) {
        Logger.debug("OrderPage", error.toString());
      }

      @Override
      public void onSuccess(final ConfigInfo result) {
        // The config and help texts are saved only when the response has data and the page is
        // still attached to an activity.
        if (result == null) {
          return;
        }
        if (result.data == null) {
          return;
        }
        final Context context = getActivity();
        if (context != null) {
          ConfigStore.getInstance(context).saveConfig(result);
          HelpConfig.getInstance(context).setCouponHowToGet(result.data.coupon_howto_get);
          HelpConfig.getInstance(context).setHelp(result.data.help);
        }
      }
    }, ConfigInfo.class, getBduss());
    configTask.execute();
  }


  private void locateCurrentPosition() {
    // The current location is read right away. x and y come from the converted point, while the
    // reverse geocode gets the raw longitude and latitude cast to int.
    LocData data = ComAPIManager.getComAPIManager().getLocationApi().getCurrentLocation();
    GeoPoint gp = new GeoPoint(data.latitude, data.longitude);
    Bundle bundle = ComAPIManager.getComAPIManager().getCoordinateApi().mc2gcj02(gp);
    mapY = bundle.getDouble("y");
    mapX = bundle.getDouble("x");
    ComAPIManager.getComAPIManager().getNewSearchApi(getComToken()).reverseGeoCode((int) data.longitude,
        (int) data.latitude, new NewSearchCallback() {
      @Override
      public void onErrorResponse(final SearchResponse response) {
        Logger.debug("OrderPage", "= on get province error");
      }

      @Override
      public void onSuccessResponse(final SearchResponse response) {
        if (TextUtils.isEmpty(response.json)) {
          return;
        }
        try {
          final GeoData res = new Gson().fromJson(response.json, GeoData.class);
          // Only a result with a city name updates the page. It sets the address, city code and
          // city name, then starts the weather and package requests, which depend on them.
          if (res != null && res.addr_detail != null && !TextUtils.isEmpty(res.addr_detail.city)) {
            address = res.address;
            washAddress.setText(res.address);
            cityCode = res.addr_detail.city_code;
            cityName = res.addr_detail.city;
            if (!TextUtils.isEmpty(cityName)) {
              cityText.setText(cityName);
            }
            requestWeather();
            requestComboList();
          }
        } catch (final Exception ex) {
          // Bad JSON is logged and the page keeps its previous location data.
          Logger.error("OrderPage", ex.getMessage());
        }
      }
    });
  }

  /**
   * 登录成功之后拉取用户信息
   * 当前登录用户信息获取成功回调
   */
  @Override
  protected void onUserInfoLoaded(final UserInfo info) {
    // userInfo is replaced even when the response is not ok. The car, mobile and coupon views
    // update only when the user has at least one car.
    userInfo = info;
    if ((userInfo != null) && (userInfo.isOk())) {
      if (userInfo.data != null) {

        if ((userInfo.data.car != null) && (userInfo.data.car.size() > 0)) {

          // 手机号
          if (userInfo.data != null) {
            showMobile(userInfo.data);
          }
          // The car with the largest update_time wins. A car with an empty update_time never
          // replaces the one already chosen, and gives way to any car with one. carInfo is not reset
          // between loads, so a car from an earlier load stays a candidate.
          for (final UserInfo.ItemCarInfo item : userInfo.data.car) {
            if (carInfo == null) {
              carInfo = item;
            } else if (!TextUtils.isEmpty(item.update_time) && (TextUtils.isEmpty(carInfo.update_time)
                    || Long.valueOf(item.update_time) > Long.valueOf(carInfo.update_time))) {
              // 寻找到最新的车牌
              carInfo = item;
            }
          }

          if (carInfo != null) {
            showCarInfo(carInfo);
          } else {
            showCarInfo(null);
          }

          // pickBestCoupon reads comboList's price, so it runs only once the package list exists.
          if (userInfo.data.coupon != null && comboList != null) {
            // 判断优惠券是否存在且可用
				/* 优惠券 当且仅当多张优惠券的时候选择金额最大的而且没有超过价格的*/
            selectedCoupon = pickBestCoupon(userInfo.data.coupon);
          } else {
            // 没有优惠券, or no package yet: requestComboList picks the coupon when it comes
            selectedCoupon = null;
          }

          if (selectedCoupon != null) {
            updateCouponView(selectedCoupon, false);
          } else {
            updateCouponView(null, false);
          }
        }
      }
    }

    // The base class is told after all fields here are set.
    super.onUserInfoLoaded(info);
  }


  /**
   * 更新优惠券显示
   *
   * @param coupon          选中的优惠券，可能为null
   * @param isUnselectCoupon 是否是在不使用代金券的情况下进行的代金券状态显示更新
   */
  private void updateCouponView(final UserInfo.ItemCoupon coupon, final boolean isUnselectCoupon) {
    // Resetting the price text refreshes the pay amount through the watcher, so the total stays in
    // line with the coupon state set below.
    if (selectedComboItem != null) {
      washPrice.setText(String.valueOf(PriceFormatter.formatPrice(selectedComboItem.price)));
    }
    // There are four display states: the first-order discount, a voucher with content, no voucher
    // available, and no voucher by choice. A voucher with empty content and no discount matches no
    // branch and leaves the views as they are.
    if (firstOrderCoupon != null) {
        String moneyText = String.format(pageContext.getResources().getString(R.string.firstcoupon_money), PriceFormatter
                .formatPrice(firstOrderCoupon.data.amount, false));
      moneyNumText.setText(moneyText);
        // The discount amount is written to both the total and the coupon row.
        couponValueText.setText(moneyText);
      firstCouponView.setVisibility(View.VISIBLE);
      couponContentText.setVisibility(View.GONE);
      couponNoContentText.setVisibility(View.GONE);
    } else if (coupon != null && !TextUtils.isEmpty(coupon.content)) {
      firstCouponView.setVisibility(View.GONE);
      couponNoContentText.setVisibility(View.GONE);
      couponContentText.setVisibility(View.VISIBLE);
      final String money = String.format(pageContext.getString(R.string.firstcoupon_money), PriceFormatter.formatPrice
              (coupon.amount, false));
      couponContentText.setText(money);
    } else if (firstOrderCoupon == null && coupon == null && !isUnselectCoupon) {
      firstCouponView.setVisibility(View.GONE);
      couponContentText.setVisibility(View.GONE);
      couponNoContentText.setVisibility(View.VISIBLE);
      couponNoContentText.setText(pageContext.getString(R.string.no_coupon_prompt));
    } else if (firstOrderCoupon == null && coupon == null && isUnselectCoupon) {
      firstCouponView.setVisibility(View.GONE);
      couponContentText.setVisibility(View.GONE);
      couponNoContentText.setVisibility(View.GONE);
    }
  }


  /**
   * The first coupon with a non-null amount is taken whatever its size. A later coupon replaces it
   * only if it is larger and still below comboList.data.price. Example: amounts 500, 2000, 800
   * with price 1500 keep 500, skip 2000, then take 800. It is called once both the user info and
   * comboList are loaded, whichever comes first.
   */
  private UserInfo.ItemCoupon pickBestCoupon(final List<UserInfo.ItemCoupon> list) {
    // An empty list returns null. A non-numeric amount throws NumberFormatException out to the
    // caller.
    UserInfo.ItemCoupon selectedCoupon = null;
    for (final UserInfo.ItemCoupon item : list) {
      if (selectedCoupon == null && item.amount != null) {//为空时
        selectedCoupon = item;
      } else if ((item.amount != null) && (Integer.valueOf(selectedCoupon.amount) < Integer.valueOf(item.amount))
              && (Integer.valueOf(item.amount) < Integer.valueOf(comboList.data.price))) {
        selectedCoupon = item;
      }
    }
    return selectedCoupon;
  }


  private void showMobile(final UserInfo.UserInfoData data) {
    // An empty mobile leaves the previous text in place.
    if (!TextUtils.isEmpty(data.mobile)) {
      connectInfoText.setText(data.mobile);
    }
  }


  /**
   * @param carinfo 更新车牌显示的相应界面
   */
  private void showCarInfo(final UserInfo.ItemCarInfo carinfo) {
    // A car shows the plate layout and a missing car shows the placeholder text. An invalid plate
    // leaves the plate fields as they were.
    if (carinfo != null) {
      carInfoLayout.setVisibility(View.VISIBLE);
      carInfoText.setVisibility(View.GONE);
      if (!TextUtils.isEmpty(carinfo.car_no) && PlateNumberUtils.isValidPlateNumber(carinfo.car_no)) {
        final String province = carinfo.car_no.substring(0, 1);
        final String carNo = carinfo.car_no.substring(1);
        provinceText.setText(province);
        plateText.setText(carNo);
        final StringBuffer sb = new StringBuffer();
        // Brand and series are joined with no separator, then two spaces, then the color.
        sb.append(carinfo.brand);
        sb.append(carinfo.series);
        sb.append("  ");
        sb.append(carinfo.color);
        otherInfoText.setText(sb.toString());
      }
    } else {
      carInfoLayout.setVisibility(View.GONE);
      carInfoText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void restoreViewState() {
    // Stored state is written back onto recreated views. Nothing is requested again.
    if (!TextUtils.isEmpty(address)) {
      washAddress.setText(address);
    }
    if (userInfo != null && userInfo.data != null) {
      showMobile(userInfo.data);
    }
    showCarInfo(carInfo);
    if (selectedCoupon != null) {
      updateCouponView(selectedCoupon, false);
    }

    // updateCouponView ranks the first-order discount first, so this call shows the discount
    // whatever voucher is stored.
    if (firstOrderCoupon != null) {
      updateCouponView(null, false);
    }

    if (comboList != null) {
      // This resets the checkbox and the displayed price to item 0.
      showComboInfo(comboList);
    }
    if (weatherInfo != null) {
      showWeather();
    }
  }


  private void showThirdPartyDialog() {
    // The positive button logs out and then starts an SMS login. The negative button only closes
    // the dialog.
    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setTitle(getString(R.string.third_dialog_title))
        .setMessage(getString(R.string.third_dialog_content))
        .setNegativeButton(getString(R.string.third_dialog_cancel), null)
        .setPositiveButton(getString(R.string.third_dialog_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            logout();
            startSmsLogin();
          }
        })
        .create().show();
  }

  private void openPersonalCenter() {
    // A logged-out user is sent to SMS login, a social account gets the switch dialog, and anyone
    // else opens the personal page.
    if (isLoggedIn()) {
      if (isSocialAccount()) {
        showThirdPartyDialog();
      } else {
        ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).navigateTo(
                PersonalPage.class, null);
      }
    } else {
      startSmsLogin();
    }
  }

}
