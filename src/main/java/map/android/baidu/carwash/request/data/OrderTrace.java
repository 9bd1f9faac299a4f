/*
 * Order trace reply; the ordering of Item puts the steps in time order for the detail page.
 */
package map.android.baidu.carwash.request.data;

/**
 * The steps an order went through, with the worker who serves it.
 */
public class OrderTrace extends HttpResult {
	public Data data;

	public static class Data {
		/**
		 * An array, unlike the lists of the other replies, so it is sorted with Arrays.sort.
		 */
		public Item[] order_trace;
		public String worker_mobile;
		public String worker_name;
	}

	/**
	 * Sorts oldest first by create_time, then by status code. The detail page stacks the rows in
	 * reverse, so the newest step is drawn on top. A step without a numeric time counts as newest,
	 * as the page shows it with the current time.
	 */
	public static class Item implements Comparable<Item> {
		public String status;
		public String content;
		/** Unix seconds. */
		public String create_time;

		@Override
		public int compareTo(Item other) {
			// A missing time maps to MAX_VALUE and sorts after every real time, matching the
			// newest step.
			int c = Long.compare(parseLong(create_time, Long.MAX_VALUE), parseLong(other.create_time, Long.MAX_VALUE));
			if (c == 0) {
				// Same time: the lower status code comes first, and a non-numeric one last.
				c = Long.compare(parseLong(status, Long.MAX_VALUE), parseLong(other.status, Long.MAX_VALUE));
			}
			return c;
		}
	}
}
