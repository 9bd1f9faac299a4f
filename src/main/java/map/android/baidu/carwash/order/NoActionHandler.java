/*
 * Empty action set: every getter returns null or 0, and selection does nothing.
 */
package map.android.baidu.carwash.order;

/**
 * An order with nothing left to do (completed, cancelled, or a status this version does not know):
 * no items, so the page shows no status row.
 */
public class NoActionHandler extends OrderActions {

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public int getItemCount() {
		return 0;
	}

	@Override
	public int getItemText(int position) {
		// 0 stands for no resource; with getItemCount at 0, callers have no valid position to ask
		// about.
		return 0;
	}

	@Override
	public int getItemIcon(int position) {
		return 0;
	}

	/** There is no item to select. */
	@Override
	public void setSelection(int position) {
	}
}
