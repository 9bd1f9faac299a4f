/*
 * Draws a host-shown entrance from one AccessInfo answer and turns a tap into a statistic record
 * plus navigation. The constructor inflates the given layout and starts the view hidden. setData
 * is the only thing that shows it again, and only once the answer reports the service. setComToken
 * has to be called before any tap, because onClick uses the token to reach the navigate API.
 * Subclasses change only the layout and the statistic key, so both entrance sizes share this
 * logic.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.component2.message.base.ComToken;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.data.AccessInfo;
import map.android.baidu.carwash.ui.OrderPage;
import map.android.baidu.carwash.utils.NaviStats;

/**
 * The large car-wash entrance the host shows during navigation: the title and text the server sent
 * for the city. A tap opens the order page. It stays hidden for a city without the service.
 */
public class NaviWashEntranceView extends FrameLayout implements View.OnClickListener {
	private final String city;
	private final String clickStat;
	private final TextView titleText;
	private final TextView contentText;
	/**
	 * Stays null until setComToken runs; onClick passes it unchecked to getNavigateApi.
	 */
	private ComToken comToken;

	public NaviWashEntranceView(Context context, String city) {
		this(context, city, R.layout.navi_wash_entrance_view, "NewNaviPG.washClick");
	}

	protected NaviWashEntranceView(Context context, String city, int layout, String clickStat) {
		super(context);
		this.city = city;
		this.clickStat = clickStat;
		LayoutInflater.from(context).inflate(layout, this, true);
		titleText = (TextView) findViewById(R.id.navi_wash_title);
		contentText = (TextView) findViewById(R.id.navi_wash_content);
		setOnClickListener(this);
		// Hidden until setData confirms the service, so the host never shows an empty entrance.
		setVisibility(View.GONE);
	}

	public void setComToken(ComToken comToken) {
		this.comToken = comToken;
	}

	public void setData(AccessInfo info) {
		// Hides the whole entrance but leaves the earlier texts in place, so a later answer with
		// the service sets them again.
		if (info == null || !info.isHasWash()) {
			setVisibility(View.GONE);
			return;
		}
		// An empty or missing server title falls back to the default title resource, so the
		// entrance never shows a blank title.
		if (TextUtils.isEmpty(info.data.title)) {
			titleText.setText(R.string.navi_wash_default_title);
		} else {
			titleText.setText(info.data.title);
		}
		contentText.setText(info.data.content);
		// Collapses the content view when the text is empty, so no empty gap follows the title.
		contentText.setVisibility(TextUtils.isEmpty(info.data.content) ? View.GONE : View.VISIBLE);
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Records the tap with the city before navigating, so the statistic is kept even if the
		// order page fails to open.
		NaviStats.getInstance().addRecord(clickStat, "c", city);
		ComAPIManager.getComAPIManager().getNavigateApi(comToken).navigateTo(OrderPage.class, null);
	}
}
