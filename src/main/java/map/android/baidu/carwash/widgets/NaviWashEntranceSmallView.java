/*
 * Keeps all the large entrance's data, visibility and click handling, and swaps in the small
 * layout and the "NewNaviPG.washSmallClick" statistic key.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;

import map.android.baidu.carwash.R;

/**
 * The small car-wash entrance: one line, the server's title with its text after it.
 */
public class NaviWashEntranceSmallView extends NaviWashEntranceView {

	public NaviWashEntranceSmallView(Context context, String city) {
		super(context, city, R.layout.navi_wash_entrance_small_view, "NewNaviPG.washSmallClick");
	}
}
