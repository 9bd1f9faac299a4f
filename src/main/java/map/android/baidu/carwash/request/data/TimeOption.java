/*
 * Reply holder of a package's booking days; each day lists its slots in timesegment.
 */
package map.android.baidu.carwash.request.data;

import java.util.ArrayList;

/**
 * Service days of a package with their time slots (unix seconds).
 */
public class TimeOption extends HttpResult {
	public Data data;

	public static class Data {
		public ArrayList<DateItem> valid_dates;
		public String provider_name;
	}

	public static class DateItem {
		/** yyyy-MM-dd */
		public String date;
		public ArrayList<TimeItem> timesegment;
	}

	public static class TimeItem {
		/**
		 * Numbers here, unlike the text times of the order replies.
		 */
		public long start_time;
		public long end_time;
		/** 1 when the slot can still be booked. */
		public int isEnable;
	}
}
