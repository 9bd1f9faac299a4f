/*
 * Server reply on wash availability; isHasWash folds the checks into one boolean.
 */
package map.android.baidu.carwash.request.data;

/**
 * Whether the wash service is offered in a city, with the text the navigation entrance shows.
 */
public class AccessInfo extends HttpResult {
	public Data data;

	public static class Data {
		/** 1 when the city has the wash service. */
		public int has_wash;
		public String title;
		public String content;
	}

	public boolean isHasWash() {
		// False for a failed reply, for missing data, or for any has_wash other than 1.
		return isOk() && data != null && data.has_wash == 1;
	}
}
