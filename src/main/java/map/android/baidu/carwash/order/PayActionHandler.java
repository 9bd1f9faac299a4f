/*
 * Action set for an unpaid order: the awaiting-payment title and one pay item with no icon.
 */
package map.android.baidu.carwash.order;

import com.baidu.mapframework.app.fpstack.ComBasePage;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.data.OrderDetailResult;

/**
 * Awaiting payment: one "pay" item that asks the server for the order's pay parameters and hands
 * them to the host's payment.
 */
public class PayActionHandler extends OrderActions {

	private final ComBasePage basePage;
	private final OrderDetailResult result;

	public PayActionHandler(ComBasePage basePage, OrderDetailResult result) {
		this.basePage = basePage;
		this.result = result;
	}

	@Override
	public CharSequence getTitle() {
		return basePage.getString(R.string.order_title_awaiting_payment);
	}

	@Override
	public int getItemCount() {
		// Always one item, whatever the detail holds.
		return 1;
	}

	@Override
	public int getItemText(int position) {
		return R.string.order_action_pay;
	}

	@Override
	public int getItemIcon(int position) {
		return 0;
	}

	@Override
	public void setSelection(int position) {
		// position is ignored since there is one item; the pay request itself is requestPayment,
		// inherited from OrderActions.
		requestPayment(basePage, result);
	}
}
