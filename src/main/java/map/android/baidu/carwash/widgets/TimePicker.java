/*
 * Shows an overlay that fetches bookable time slots for a product, package and location. It lays
 * out up to three days as ViewPager pages, each a grid of slots, and passes the chosen slot to a
 * listener. setup inflates the layout, wires the day tabs, the pager, its cursor and the
 * background tap, and builds formatters fixed to GMT+08:00. show stores the calling page and the
 * preselected start, then starts the request; its callback fills the tab titles, builds or
 * refreshes the pages and slides the panel in. The loading flag and the page's loading state are
 * raised when a request starts and lowered on success, error or hide.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComResourceApi;
import com.baidu.mapframework.component2.message.base.ComToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.TimeOption;
import map.android.baidu.carwash.request.data.TimeOption.DateItem;
import map.android.baidu.carwash.request.data.TimeOption.TimeItem;
import map.android.baidu.carwash.request.task.TimeOptionTask;
import map.android.baidu.carwash.ui.OrderPage;

/**
 * Overlay that lists up to three days of time slots fetched from the server. setup must run once
 * before show.
 */
public class TimePicker extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Receives the slot text as yyyy-MM-dd, two spaces, then HH:mm-HH:mm, for example "…
	 * 09:00-10:00", plus the start and end seconds as decimal strings.
	 */
	public interface OnTimeSelectListener {
		public void onTimeSelected(String timeDesc, String start_time, String end_time);
	}
	/**
	 * Cached in each grid cell's tag by TimeItemAdapter.getView, so recycled cells skip the
	 * findViewById lookups.
	 */
	static class DayViewHolder {
		TextView timeText,actionButton;
		View contentView;
	}
	private OnTimeSelectListener listener;
	private OrderPage orderPage;
	/**
	 * True from the moment requestTimes starts until the callback or hide runs; isLoading exposes
	 * it.
	 */
	private boolean loading;
	private View panelView;
	private TextView providerNameText;
	/**
	 * Format string filled with the provider name through String.format once a response arrives.
	 */
	private String providerNameFormat;
	private ComResourceApi resourceApi;
	/**
	 * Tabs for the three days; their selected state mirrors the pager page through setSelect and
	 * is read back after the pages are rebuilt.
	 */
	private View day1View, day2View, day3View;
	private TextView day1Text, day2Text, day3Text;
	/**
	 * dayFormat and timeFormat are both set to GMT+08:00 in setup, so slot text does not depend on
	 * the device time zone.
	 */
	private DateFormat dayFormat;
	private SimpleDateFormat timeFormat;
	private ViewPager dayPager;
	private View pagerCursorView;
	/**
	 * Each page object is the page view itself, taken from dayViews, which is why isViewFromObject
	 * compares by identity.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			return dayViews == null ? 0 : dayViews.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Views still held in dayViews keep their position; any other view is dropped by the
			// pager after notifyDataSetChanged.
			return dayViews.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(dayViews.get(position));
			return dayViews.get(position);
		}
	};
	/**
	 * At most three pages, one per day, in the same order as timeAdapters.
	 */
	ArrayList<View> dayViews = new ArrayList<View>();
	private ComToken comToken;
	/**
	 * Indexed directly by the Calendar.DAY_OF_WEEK value in formatDayTitle.
	 */
	private String[] weekDayNames;
	private TimeOptionTask request;
	/**
	 * Set from valid_dates of the latest successful response; onClick reads its size to see which
	 * day tabs exist.
	 */
	protected ArrayList<DateItem> dayItems;
	TimeItemAdapter[] timeAdapters = new TimeItemAdapter[3];

	/**
	 * Preselected slot start in seconds, from show; 0 when the argument cannot be parsed, and
	 * compared with TimeItem.start_time.
	 */
	private long selectTime;
	
	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimePicker(Context context) {
		super(context);
	}
	
	/**
	 * Must run before show or hide, since it creates every view and formatter they use; layouts
	 * and strings come from the resource API tied to comToken.
	 */
	public void setup(ComToken comToken, OnTimeSelectListener listener){
		this.comToken = comToken;
		resourceApi = ComAPIManager.getComAPIManager().getResourceAPI(this.comToken);
		providerNameFormat = resourceApi.getString(R.string.detail_seller);
		weekDayNames = getResources().getStringArray(R.array.day_of_week);
		
		View view = resourceApi.inflate(R.layout.time_picker_layout);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(view, lp);
		
		panelView = findViewById(R.id.province_content);
		// The layout must declare this pager as a WrapContentHeightViewPager, or the cast throws.
		dayPager = (WrapContentHeightViewPager) findViewById(R.id.time_day_pager);
		dayPager.setAdapter(pagerAdapter);
		dayPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setSelect(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// getWidth()/-3 is integer division, giving a negative third of the cursor width,
				// so scrollTo moves the cursor right as paging advances. For a width of 300, page
				// 1 and offset 0.5, x is 1.5 × -100 = -150.
				float width = pagerCursorView.getWidth() / -3;
				float x = (position + positionOffset) * width ;
				pagerCursorView.scrollTo((int)x, 0);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pagerCursorView = findViewById(R.id.pager_cursor);
		// Tapping outside the panel closes the whole picker.
		findViewById(R.id.province_background).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hide();
			}
		});
		
		day1View = findViewById(R.id.day1_view);
		day2View = findViewById(R.id.day2_view);
		day3View = findViewById(R.id.day3_view);
		
		day1View.setOnClickListener(this);
		day2View.setOnClickListener(this);
		day3View.setOnClickListener(this);
		// The first day starts selected, matching the pager's first page.
		day1View.setSelected(true);
		
		day1Text = (TextView) findViewById(R.id.day1_tv);
		day2Text = (TextView) findViewById(R.id.day2_tv);
		day3Text = (TextView) findViewById(R.id.day3_tv);
		
		providerNameText = (TextView) findViewById(R.id.provider_name);

		this.listener = listener;
		// The panel stays hidden until a response fills it.
		panelView.setVisibility(View.GONE);
		timeFormat = new SimpleDateFormat("HH:mm");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

	}
	
	/**
	 * Any pending request is detached and cancelled before hiding. orderPage is cleared, so each
	 * show call must supply it again.
	 */
	public void hide(){
		if(request != null){
			request.setListener(null);
			request.cancel();
			request = null;
		}
		this.setVisibility(View.GONE);
		panelView.setVisibility(View.GONE);
		if(orderPage != null){
			orderPage.setLoading(false);
			Logger.log("TimePicker", "hide loading");
		}
		loading = false;
		orderPage = null;
	}
	
	/**
	 * selectedStart is parsed as an int count of seconds; null, non-numeric or out-of-int-range
	 * text leaves selectTime at 0. The panel appears only when the request succeeds.
	 */
	public void show(OrderPage orderPage, String productId, String packageId, String city, String lat, String lng, String selectedStart){
		this.orderPage = orderPage;
		try {
			selectTime = Integer.valueOf(selectedStart);
		} catch (Exception e) {
			selectTime = 0;
		}
		requestTimes(productId, packageId, city, lat, lng);
	}
	
	private void showPanel(){
		// Slides up from half the panel's height, or from 300 px before the panel has been laid
		// out. For a panel 800 px high, it starts 400 px below its place.
		int h = 300;
		if(panelView.getHeight() > 0){
			h = panelView.getHeight() / 2;
		}
		TranslateAnimation ani = new TranslateAnimation(0, 0, h, 0);
		ani.setDuration(200);
		panelView.startAnimation(ani);
		this.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Padding cells return null from getItem, and slots with isEnable other than 1 are
		// skipped, so only enabled slots respond.
		Object o = parent.getAdapter().getItem(position);
		if(o != null && o instanceof TimeItem){
			TimeItem item = (TimeItem) o;
			if(item.isEnable == 1){
				if(listener != null){
					// Server times are in seconds; the 1000L factor keeps the millisecond product
					// in long.
					Date d = new Date(item.start_time * 1000L);
					Date d2 = new Date(item.end_time * 1000L);
					String date = dayFormat.format(d);
					listener.onTimeSelected(date + "  " + timeFormat.format(d) + "-" + timeFormat.format(d2), item.start_time + "", item.end_time + "");
					Logger.log("TimePicker", "item.start_time" + item.start_time);
				}
				// Picking a slot closes the picker even when no listener is set.
				hide();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// A tab acts only when the response holds that many days.
		switch (v.getId()) {
		case R.id.day1_view:
			if(dayItems.size() > 0){
				setSelect(0);
				dayPager.setCurrentItem(0);
			}
			break;
		case R.id.day2_view:
			if(dayItems.size() > 1){
				dayPager.setCurrentItem(1);
				setSelect(1);
			}
			break;
		case R.id.day3_view:
			if(dayItems.size() > 2){
				dayPager.setCurrentItem(2);
				setSelect(2);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears all three tabs first; an index outside 0 to 2 leaves none selected.
	 */
	private void setSelect(int index){
		day1View.setSelected(false);
		day2View.setSelected(false);
		day3View.setSelected(false);
		switch (index) {
		case 0 :
			day1View.setSelected(true);
			break;
		case 1 :
			day2View.setSelected(true);
			break;
		case 2 :
			day3View.setSelected(true);
			break;
		}
	}
	
	/**
	 * The loading flags are raised only after the callback is built and before execute, so the
	 * callback always has the flag set to clear.
	 */
	private void requestTimes(String productId, String packageId, String city, String lat, String lng){
		request = new TimeOptionTask(new RequestCallback<TimeOption>() {

			@Override
			public void onSuccess(TimeOption result) {
				if(result != null && result.isOk() && result.data != null){
					dayItems = result.data.valid_dates;
					// Unlike dayFormat, this formatter uses the device time zone; it is used both
					// to match the preselected date and to build the tab titles.
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String selectedDate = sdf.format(new Date(selectTime * 1000L));
					if(dayItems.size() > 0){
						// timeNow moves forward one day per tab, so each server date is compared
						// with today, tomorrow and the day after.
						long timeNow = System.currentTimeMillis();
						day1Text.setText(
								formatDayTitle(timeNow, resourceApi.getString(R.string.today), dayItems.get(0).date, sdf));
						if(selectedDate.equals(dayItems.get(0).date)){
							setSelect(0);
							dayPager.setCurrentItem(0);
						}
						if(dayItems.size() > 1){
							timeNow += 24 * 60 * 60 * 1000L;
							day2Text.setText(
									formatDayTitle(timeNow, getResources().getString(R.string.tomorrow), dayItems.get(1).date, sdf));
							if(selectedDate.equals(dayItems.get(1).date)){
								setSelect(1);
								dayPager.setCurrentItem(1);
							}
						}else{
							day2Text.setText("");
						}
						if(dayItems.size() > 2){
							timeNow += 24 * 60 * 60 * 1000L;
							day3Text.setText(
									formatDayTitle(timeNow, getResources().getString(R.string.the_day_after_tomorrow), dayItems.get(2).date, sdf));
							if(selectedDate.equals(dayItems.get(2).date)){
								setSelect(2);
								dayPager.setCurrentItem(2);
							}
						}else{
							day3Text.setText("");
						}
						// Pages are built on the first response and again whenever the number of
						// days changes. Otherwise later responses reuse those views and only swap
						// adapter items.
						if(dayViews.size() != Math.min(dayItems.size(), 3)){
							dayViews.clear();
							int i = 0;
							// Pages and adapters share the index i; the loop stops after three
							// days even if the server sends more.
							for(DateItem di : dayItems){
								View	view = resourceApi.inflate(R.layout.time_day_item);
								ArrayList<TimeItem> timeSegments = di.timesegment;
								
								TimeItemAdapter timeAdapter = new TimeItemAdapter(timeSegments);
								timeAdapters[i] = timeAdapter;
								i++;
								GridView gv = (GridView) view.findViewById(R.id.province_gridview);
								gv.setAdapter(timeAdapter);
								gv.setOnItemClickListener(TimePicker.this);
								dayViews.add(view);
								if(i == 3){
									break;
								}
							}
							pagerAdapter.notifyDataSetChanged();
							// The pager may have lacked that page when the day was selected above.
							dayPager.setCurrentItem(day3View.isSelected() ? 2 : day2View.isSelected() ? 1 : 0);
						}else{
							// Same number of pages: each existing adapter gets its day's new
							// segments and redraws in place.
							int i = 0;
							for(DateItem di : dayItems){
								ArrayList<TimeItem> timeSegments = di.timesegment;
								
								timeAdapters[i].setItems(timeSegments);
								timeAdapters[i].notifyDataSetChanged();
								i++;
								if(i == dayViews.size()){
									break;
								}
							}
						}
						// The slide animation starts before the panel is made visible, and both
						// happen only when at least one day came back.
						showPanel();  
						providerNameText.setText(String.format(providerNameFormat, result.data.provider_name));
						panelView.setVisibility(View.VISIBLE);
					}else{
						Toast.makeText(getContext(), R.string.get_time_error, Toast.LENGTH_SHORT).show();
					}
				}else if(result != null && !result.isOk()){
					Toast.makeText(getContext(), result.getError(), Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getContext(), R.string.get_time_error, Toast.LENGTH_SHORT).show();
				}
				// Runs for every outcome, so the page's loading state never stays on after a
				// response.
				if(orderPage != null){
					orderPage.setLoading(false);
				}
				loading = false;
				Logger.log("TimePicker", "onResult:" + result);
			}

			@Override
			public void onError(RequestCallback.ErrorType error) {
				Logger.log("TimePicker", "onError:" + error);
				if(orderPage != null){
					orderPage.setLoading(false);
				}
				loading = false;
				Toast.makeText(getContext(), error.name(), Toast.LENGTH_SHORT).show();
				// With orderPage cleared, a later hide does not reach this page again.
				orderPage = null;				
			}
		}, TimeOption.class);
		if(orderPage != null){
			orderPage.setLoading(true);
		}
		loading = true;
		request.setRequestParams(productId, packageId, city, lat, lng);
		request.execute();
	}
	
	public boolean isLoading(){
		return loading;
	}
	/**
	 * Returns format filled with the weekday name when time's date, in the device zone, equals
	 * serverTitle; otherwise it returns serverTitle unchanged. For a Monday, DAY_OF_WEEK is 2, so
	 * weekDayNames[2] is used, provided the array has more than two entries.
	 */
	private String formatDayTitle(long time, String format, String serverTitle, SimpleDateFormat sdf){
		Date todayDate = new Date(time);
		String date = sdf.format(todayDate);
		boolean sameDay = TextUtils.equals(date, serverTitle);
		if(sameDay){
			Calendar dayCalendar = Calendar.getInstance();
			dayCalendar.setTimeInMillis(time);
			int dayOfWeek = dayCalendar.get(Calendar.DAY_OF_WEEK);
			if(weekDayNames != null && dayOfWeek < weekDayNames.length){
				serverTitle = String.format(format, weekDayNames[dayOfWeek]);
			}
		}
		return serverTitle;
	}
	/**
	 * Backs one day's slot grid; the list it holds is swapped with setItems when a response
	 * arrives with the same number of days.
	 */
	private final class TimeItemAdapter extends BaseAdapter{
		private ArrayList<TimeItem> timeItems;

		private TimeItemAdapter(ArrayList<TimeItem> timeSegments) {
			this.timeItems = timeSegments;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = resourceApi.inflate(R.layout.time_item_layout);
				DayViewHolder vh = new DayViewHolder();
				vh.timeText = (TextView) convertView.findViewById(R.id.time_tv);
				vh.actionButton = (TextView) convertView.findViewById(R.id.time_btn);
				vh.contentView = convertView.findViewById(R.id.time_item_content);
				convertView.setTag(vh);
			}
			DayViewHolder vh = (DayViewHolder) convertView.getTag();
			// Positions past the real slots are padding cells: their content is hidden and the
			// cell disabled.
			if(position < timeItems.size()){
				TimeItem item = timeItems.get(position);
				if(item.isEnable == 1){
					convertView.setEnabled(true);
					vh.actionButton.setText(R.string.can_book);
				}else{
					convertView.setEnabled(false);
					vh.actionButton.setText(R.string.can_not_book);
				}
				
				Date d = new Date(item.start_time * 1000L);
				Date d2 = new Date(item.end_time * 1000L);
				// The slot whose start equals the time passed to show is drawn as activated.
				if(selectTime == item.start_time){
					convertView.setActivated(true);
				}else{
					convertView.setActivated(false);
				}
				vh.timeText.setText(timeFormat.format(d) + "-" + timeFormat.format(d2));
				vh.contentView.setVisibility(View.VISIBLE);
			}
			else{
				vh.contentView.setVisibility(View.INVISIBLE);
				convertView.setEnabled(false);
			}
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			// All ids are 0; onItemClick works from the position instead.
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return position < timeItems.size() ? timeItems.get(position): null;
		}
		
		@Override
		public int getCount() {
			// Example: 7 slots give (7/3 + 1) × 3 = 9 cells; 6 give 6; a null list gives 0.
			int size;
			if(timeItems == null){
				size = 0;
			}else{
				size = timeItems.size();
				// pad the grid to full rows of three
				if(size % 3 != 0){
					size = (size / 3 + 1) * 3;
				}
			}
			return size;
		}

		/**
		 * The caller must call notifyDataSetChanged afterwards, as requestTimes does.
		 */
		public void setItems(ArrayList<TimeItem> timeSegments) {
			timeItems = timeSegments;
		}
	}
}
