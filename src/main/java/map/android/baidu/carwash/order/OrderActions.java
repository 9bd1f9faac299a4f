/*
 * Base for order-detail action sets. Static helpers group numeric order states, and these groups
 * overlap: 1000 and 1001 count as both in progress and awaiting payment. Likewise 6000 and 7000
 * count as both completed and service done, while 8000 is completed only. Subclasses supply the
 * title and action items. Payment runs in two steps: requestPayment fetches pay parameters for the
 * user's BDUSS and order id, then startPay hands them to the framework pay API and opens the
 * success page when the status is 0.
 */
package map.android.baidu.carwash.order;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.PayCallback;
import com.baidu.mapframework.app.fpstack.ComBasePage;

import java.util.Map;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.OrderDetailResult;
import map.android.baidu.carwash.request.data.PayInfo;
import map.android.baidu.carwash.request.task.PayInfoTask;
import map.android.baidu.carwash.ui.OrderDetailPage;
import map.android.baidu.carwash.ui.PaySuccessPage;
import map.android.baidu.carwash.ui.RateThisServicePage;

public abstract class OrderActions {
	/**
	 * Kept across calls so a new message replaces the text of the toast on screen instead of
	 * stacking another one.
	 */
	private Toast toast;

	// 进行中
	public static boolean isInProgressStatus(int state) {
		switch (state) {
		case 1000:
		case 1001:
		case 2000:
		case 2001:
		case 2002:
		case 3000:
			return true;
		default:
			return false;
		}
	}

	// 待支付
	public static boolean isAwaitingPayment(int state) {
		switch (state) {
		case 1000:
		case 1001:
			return true;
		default:
			return false;
		}
	}

	// 已完结
	public static boolean isCompletedStatus(int state) {
		switch (state) {
		case 6000:
		case 7000:
		case 8000:
			return true;
		default:
			return false;
		}
	}

	
	// 服务完成状态
	public static boolean isServiceDone(int state) {
		switch (state) {
		case 6000:
		case 7000:
			return true;
		default:
			return false;
		}
	}
	
	// 标题
	public abstract CharSequence getTitle();

	// 详情条目数
	public abstract int getItemCount();

	// 条目文字
	public abstract int getItemText(int position);

	// 条目图标
	public abstract int getItemIcon(int position);

	// 选中
	public abstract void setSelection(int position);

	// 发起支付
	final void requestPayment(final ComBasePage basePage, OrderDetailResult odr) {
		// The login ticket from the account API is sent with the order id to fetch the pay
		// parameters.
		String bduss = ComAPIManager.getComAPIManager().getAccountApi().getBDUSS();
		final PayInfoTask task = new PayInfoTask(new RequestCallback<PayInfo>() {

			@Override
			public void onError(ErrorType error) {
				// Any request error, whatever its type, shows the offline message.
				showToast(basePage.getActivity(), basePage.getString(R.string.toast_offline));
			}

			@Override
			public void onSuccess(PayInfo payInfo) {
				// Payment starts only when the reply is OK and carries parameters; otherwise the
				// server error is shown.
				if (payInfo.isOk() && payInfo.data != null) {
					startPay(payInfo.data, basePage);
				} else {
					showToast(basePage.getActivity(), payInfo.getError());
					// Only an OrderDetailPage is told that the pay request failed; other pages
					// just get the toast.
					if (basePage instanceof OrderDetailPage) {
						((OrderDetailPage) basePage).onPayRequestFailed();
					}
				}
			}
		}, PayInfo.class, bduss, odr.data.order_id);
		task.execute();
	}

	private void startPay(Map<String, String> payParams, final ComBasePage basePage) {
		ComAPIManager.getComAPIManager().getPayAPI().requestPay(payParams, new PayCallback() {
			@Override
			public void onPayStatusChanged(int statusCode, Bundle args) {
				// Only status 0 opens the success page, passing the pay API's bundle on; other
				// status codes are ignored here.
				if (statusCode == 0) {
					ComAPIManager.getComAPIManager().getNavigateApi(
							basePage.getComToken()).navigateTo(PaySuccessPage.class, args);
				}

			}
		});
	}

	// 评价服务
	final void navigateToRate(ComBasePage basePage, OrderDetailResult odr) {

		Bundle args = new Bundle();
		// Requires odr.data and its servicePackage to be non-null, since each field is read
		// without checks.
		args.putString("key_order_id", odr.data.order_id);
		args.putString("bundle_key_order_package_icon_url", odr.data.servicePackage.image_url);
		args.putString("bundle_key_order_package_name", odr.data.servicePackage.name);
		args.putString("bundle_key_order_package_desc", odr.data.servicePackage.description);
		args.putString("bundle_key_order_total_amount", odr.data.total_amount);
		ComAPIManager.getComAPIManager().getNavigateApi(basePage.getComToken())
				.navigateTo(RateThisServicePage.class, args);
	}

	final void onDetailShown(ComBasePage basePage, OrderDetailResult odr) {

	}

	private void showToast(Context context, CharSequence text) {
		// The toast is created once with the first context it is given; later calls only change
		// its text.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}
}
