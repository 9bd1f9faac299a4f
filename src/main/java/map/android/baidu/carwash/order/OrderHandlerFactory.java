/*
 * Turns a detail's status text into a new OrderActions instance bound to the page and the detail,
 * which the page then asks for its title, items and selection.
 */
package map.android.baidu.carwash.order;

import com.baidu.mapframework.app.fpstack.ComBasePage;

import map.android.baidu.carwash.request.data.OrderDetailResult;

/**
 * Picks the order's actions by its status. The groups overlap (see OrderActions), so awaiting
 * payment is tested before in progress, and service done before completed.
 */
public final class OrderHandlerFactory {

	/**
	 * Static use only.
	 */
	private OrderHandlerFactory() {
	}

	/**
	 * @param result a detail with data; completed, cancelled and unknown statuses get no action
	 */
	public static OrderActions create(ComBasePage basePage, OrderDetailResult result) {
		int status;
		try {
			// The status is text in the reply: null, "" or "abc" all throw NumberFormatException
			// and get the empty action set.
			status = Integer.parseInt(result.data.status);
		} catch (NumberFormatException e) {
			return new NoActionHandler();
		}
		if (OrderActions.isAwaitingPayment(status)) {
			return new PayActionHandler(basePage, result);
		} else if (OrderActions.isInProgressStatus(status)) {
			return new CancelableHandler(basePage, result);
		} else if (OrderActions.isServiceDone(status)) {
			return new RateActionHandler(basePage, result);
		}
		return new NoActionHandler();
	}
}
