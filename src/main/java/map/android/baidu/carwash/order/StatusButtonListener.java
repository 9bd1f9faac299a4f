/*
 * Binds a view's click to one fixed position of an OrderActions.
 */
package map.android.baidu.carwash.order;

import android.view.View;

/**
 * The order detail's action button: a tap selects the given item of the order's actions.
 */
public class StatusButtonListener implements View.OnClickListener {

	private final OrderActions orderActions;
	private final int position;

	public StatusButtonListener(OrderActions orderActions, int position) {
		this.orderActions = orderActions;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// The position is not checked against getItemCount; the handler decides what it means.
		orderActions.setSelection(position);
	}
}
