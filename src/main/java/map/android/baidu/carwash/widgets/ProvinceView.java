/*
 * Draws a province picker from a static list of short characters through one shared adapter. setup
 * inflates the layout through the host's resource API, wires the grid to the adapter and lets a
 * background tap close the overlay. show stores the province to mark and refreshes the adapter, so
 * every cell recolours. Then it slides the bottom panel up. A grid tap replaces that province,
 * hides the overlay and only then calls the listener. The selection lives in the single field
 * current, which show, getView and onItemClick all read or write.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.component2.message.base.ComToken;

import map.android.baidu.carwash.R;

/**
 * Overlay for choosing the province character of a plate: a dimmed background and, at the bottom,
 * a grid of the provinces. Tapping one reports it and closes the overlay; tapping the background
 * closes it without a choice. setup must run once before show.
 */
public class ProvinceView extends RelativeLayout implements AdapterView.OnItemClickListener {
	public interface ProvinceSelectListener {
		public void onProvinceSelected(String province);
	}

	/** The short characters of the 31 provinces, the first being the default one. */
	public static final String[] PROVINCES = {"京", "津", "沪", "渝", "冀", "豫", "云", "辽", "黑", "湘", "皖",
			"鲁", "新", "苏", "浙", "赣", "鄂", "桂", "甘", "晋", "蒙", "陕", "吉", "闽", "贵", "粤", "青", "藏", "川",
			"宁", "琼"};

	/**
	 * May stay null; onItemClick then just closes the overlay.
	 */
	private ProvinceSelectListener listener;
	/**
	 * Set in setup; show reads its height for the slide, so show cannot run first.
	 */
	private View panelView;
	/**
	 * The province to highlight; null or a value outside PROVINCES highlights no cell.
	 */
	private String current;
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return PROVINCES.length;
		}

		@Override
		public Object getItem(int position) {
			return PROVINCES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its old text and colours, so both are set again below on every
			// call, not only when the cell is new.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(parent.getContext());
				// Row height is 44 dp in pixels: at density 1.5 that is Math.round(66.0) = 66 px.
				int h = Math.round(44 * getResources().getDisplayMetrics().density);
				tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(18);
			}
			// Compared by equals against current, so after show("沪") only the third cell gets the
			// selected colours.
			boolean selected = PROVINCES[position].equals(current);
			tv.setText(PROVINCES[position]);
			tv.setBackgroundColor(getResources().getColor(selected ? R.color.province_item_selected_bg : R.color.province_item_bg));
			tv.setTextColor(getResources().getColor(selected ? R.color.province_item_selected_text : R.color.province_item_text));
			return tv;
		}
	};

	public ProvinceView(Context context) {
		super(context);
	}

	public ProvinceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(ComToken comToken, ProvinceSelectListener listener) {
		this.listener = listener;
		// Inflated through the host's resource API, not LayoutInflater, and filled to the whole
		// overlay.
		View view = ComAPIManager.getComAPIManager().getResourceAPI(comToken).inflate(R.layout.province_view);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		panelView = findViewById(R.id.province_content);
		GridView grid = (GridView) findViewById(R.id.province_gridview);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		// Tapping the dimmed area closes without calling the listener, so the caller keeps its old
		// province.
		findViewById(R.id.province_background).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	/**
	 * Opens the overlay with the current province marked.
	 */
	public void show(String current) {
		this.current = current;
		adapter.notifyDataSetChanged();
		// Before the first layout the panel reports 0 height, for example on a first show while
		// the overlay is gone, so 300 px is used to still start the panel off its place.
		int h = panelView.getHeight() > 0 ? panelView.getHeight() : 300;
		// Starts the panel h pixels below its place and moves it back to offset 0 over 200 ms, so
		// it slides up from the bottom.
		TranslateAnimation ani = new TranslateAnimation(0, 0, h, 0);
		ani.setDuration(200);
		panelView.startAnimation(ani);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The field is updated before hide and the callback, so the listener always gets the
		// tapped entry.
		current = PROVINCES[position];
		hide();
		if (listener != null) {
			listener.onProvinceSelected(current);
		}
	}
}
