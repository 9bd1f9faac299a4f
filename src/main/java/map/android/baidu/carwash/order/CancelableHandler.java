/*
 * Action set for an order in service: the in-progress title plus at most one share item. Selecting
 * the item builds a web-page share from the detail's share info and passes it to ShareSender.
 */
package map.android.baidu.carwash.order;

import com.baidu.mapframework.app.fpstack.ComBasePage;
import com.baidu.mapframework.component.comcore.exception.ComException;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.data.OrderDetailResult;
import map.android.baidu.carwash.share.ShareParams;
import map.android.baidu.carwash.share.ShareSender;

/**
 * In progress: the order can still be cancelled (the detail page's action bar does it). Its item
 * shares the order, when the order has share info; OrderDetailPage opens its share overlay for it
 * instead, and selecting the item here shares to WeChat friends (type 2).
 */
public class CancelableHandler extends OrderActions {

	private final ComBasePage basePage;
	private final OrderDetailResult result;

	public CancelableHandler(ComBasePage basePage, OrderDetailResult result) {
		this.basePage = basePage;
		this.result = result;
	}

	@Override
	public CharSequence getTitle() {
		return basePage.getString(R.string.order_title_in_progress);
	}

	@Override
	public int getItemCount() {
		// Zero when share is null or ShareInfo.isEmpty holds; e.g. a share with only a thumbnail
		// counts as empty.
		return result.data.share != null && !result.data.share.isEmpty() ? 1 : 0;
	}

	@Override
	public int getItemText(int position) {
		return R.string.order_action_share;
	}

	@Override
	public int getItemIcon(int position) {
		return R.drawable.ic_share;
	}

	@Override
	public void setSelection(int position) {
		// Precondition: share is non-null, as it is whenever getItemCount has offered the item.
		OrderDetailResult.ShareInfo share = result.data.share;
		try {
			// false keeps the text uneditable; content serves as both the shared text and the web
			// description.
			new ShareSender().send(new ShareParams.Builder(share.content, false).setShareType(2)
					.setWebTitle(share.title).setWebUrl(share.url).setDescription(share.content)
					.setThumbUrl(share.thumbnail).build());
		} catch (ComException e) {
			// A refused share is only logged, with no message to the user.
			Logger.info("CancelableHandler", "Share failed" + e.getMessage());
		}
	}
}
