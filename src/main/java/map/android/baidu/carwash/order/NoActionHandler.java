package map.android.baidu.carwash.order;

/**
 * An order with nothing left to do (completed, cancelled, or a status this version does not know):
 * a title and no items.
 */
public class NoActionHandler extends OrderActions {

	private final CharSequence title;

	public NoActionHandler(CharSequence title) {
		this.title = title;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public int getItemCount() {
		return 0;
	}

	@Override
	public int getItemType(int position) {
		return 0;
	}

	@Override
	public int getItemHeight(int position) {
		return 0;
	}

	/** There is no item to select. */
	@Override
	public void setSelection(int position) {
	}
}
