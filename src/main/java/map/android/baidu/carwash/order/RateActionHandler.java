/*
 * Action set for a served order: the service-done title, and a rate item while the order has no
 * valid rating.
 */
package map.android.baidu.carwash.order;

import com.baidu.mapframework.app.fpstack.ComBasePage;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.data.OrderDetailResult;

/**
 * Service done: one "rate" item that opens the rating page, until the order has a rating (1 to 5).
 */
public class RateActionHandler extends OrderActions {

	private final ComBasePage basePage;
	private final OrderDetailResult result;
	private final boolean rated;

	public RateActionHandler(ComBasePage basePage, OrderDetailResult result) {
		this.basePage = basePage;
		this.result = result;
		// Fixed at construction; a rating given later shows only once OrderHandlerFactory builds a
		// new handler.
		this.rated = isRated(result.data.user_rate);
	}

	private static boolean isRated(String userRate) {
		try {
			int rate = Integer.parseInt(userRate);
			// E.g. "4" counts as rated, while "0", "6", "", null and "4.5" do not; null and "4.5"
			// reach false through NumberFormatException.
			return rate >= 1 && rate <= 5;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public CharSequence getTitle() {
		return basePage.getString(R.string.order_title_service_done);
	}

	@Override
	public int getItemCount() {
		return rated ? 0 : 1;
	}

	@Override
	public int getItemText(int position) {
		return R.string.order_action_rate;
	}

	@Override
	public int getItemIcon(int position) {
		return 0;
	}

	@Override
	public void setSelection(int position) {
		// position is ignored; navigateToRate comes from OrderActions.
		navigateToRate(basePage, result);
	}
}
