package carwash.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.RequestManager;
import map.android.baidu.carwash.request.data.ComboList;
import map.android.baidu.carwash.request.data.HttpResult;
import map.android.baidu.carwash.request.data.PutOrderResult;
import map.android.baidu.carwash.request.task.ProductListTask;
import map.android.baidu.carwash.request.task.PutOrderTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The server stand-in: the component's own tasks through Volley, then the rules its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WashServerTest {

	private WashServer server;

	@Before
	public void start() throws Exception {
		// A new server per test; its url also goes into carwash.host, so the component's own tasks
		// reach it.
		server = WashServer.start(0);
		System.setProperty("carwash.host", server.url());
		// Fails setup at once if the server does not answer user "u" with errno 0.
		data("user/get");
	}

	@After
	public void stop() {
		// Cleared before stopping, so no later code still builds URLs for a server that is gone.
		System.clearProperty("carwash.host");
		server.stop();
	}

	@Test
	public void tasksOfTheComponentGetTheirAnswersThroughVolley() throws Exception {
		// Volley needs the queue built on the Robolectric application before a task can run.
		RequestManager.INSTANCE.init(RuntimeEnvironment.getApplication());
		Box<ComboList> got = new Box<ComboList>();
		new ProductListTask(got, ComboList.class, "131").execute();
		// await pumps the main looper, because Volley hands results to callbacks there.
		ComboList combo = (ComboList) await(got);
		assertEquals(0, combo.getErrno());
		assertEquals("pkg131", combo.data.package_id);
		assertEquals(2500, combo.data.items.get(0).price);

		// Takes the latest free slot for city 131, so the order is not refused for a taken or past
		// time.
		long slot = freeSlots("131").get(0);
		Box<PutOrderResult> added = new Box<PutOrderResult>();
		PutOrderTask put = new PutOrderTask(added, PutOrderResult.class);
		// The slot start and its end one hour (3600) later go as strings; total and pay are both
		// 2500, so no coupon is needed.
		put.setOrderParams("u", "京A12345", "13900000000", "", "" + slot, "" + (slot + 3600), "131", "东长安街1号",
				"2500", "2500", null, null, null, "116.40", "39.91", "pv131", "pkg131", "13101");
		put.execute();
		String orderNo = ((PutOrderResult) await(added)).data.get("order_no");
		// A freshly added order reads back with status "1000".
		assertEquals("1000", field("order/info?order_id=" + orderNo, "status"));
	}

	@Test
	public void orderAddChecksItsFieldsAndTakesTheCoupon() throws Exception {
		long slot = freeSlots("131").get(0);
		// No user cookie at all gives 2001 before any field is checked.
		assertEquals(2001, errnoOf(null, "order/add", "data", order(slot, 2500, null)));
		// A start half an hour (1800) past a free slot's start is refused with 5007.
		assertEquals(5007, add(order(slot + 1800, 2500, null)));
		// Without a coupon, paying 2400 against a total of 2500 gives 1002.
		assertEquals(1002, add(order(slot, 2400, null)));
		// Renaming the car_no key to "x" removes the field, and the server answers 1001.
		assertEquals(1001, add(order(slot, 2500, null).replace("car_no", "x")));
		// Moving the latitude from 39.91 to 31.2 gives 5006.
		assertEquals(5006, add(order(slot, 2500, null).replace("39.91", "31.2")));
		String coupon = data("coupon/list?status=0").getAsJsonArray("coupons").get(0).getAsJsonObject().get("no").getAsString();
		// The coupon lowers the payment to 2000, and the server accepts that order in the slot.
		String id = data("order/add", "data", order(slot, 2000, coupon)).get("order_no").getAsString();
		// The slot just booked is now refused with the same 5007 as an invalid start.
		assertEquals(5007, add(order(slot, 2500, null)));
		// The used coupon is gone from the user's list, and a second use fails below with 3004.
		assertEquals(0, data("user/get").getAsJsonArray("coupon").size());
		assertEquals(3, data("user/counter").get("ongoing_order_count").getAsInt());
		assertEquals(id, field("order/payinfo?order_id=" + id, "order_no"));
		assertEquals("2000", field("order/info?order_id=" + id, "pay_amount"));
		assertEquals(3004, add(order(freeSlots("131").get(0), 2000, coupon)));
	}

	@Test
	public void cancelAndMarkFollowTheOrderStatus() throws Exception {
		// One order id per status; if two orders share a status, the one listed later replaces the
		// other.
		Map<String, String> byStatus = new HashMap<String, String>();
		for (JsonElement o : data("order/list?page_last_end=0").getAsJsonArray("orders")) {
			byStatus.put(o.getAsJsonObject().get("status").getAsString(), o.getAsJsonObject().get("order_id").getAsString());
		}
		String unpaid = byStatus.get("1000"), done = byStatus.get("6000");
		// Cancelling an unpaid order succeeds and moves it to status "9000".
		assertEquals(0, errno("order/cancel?order_id=" + unpaid));
		assertEquals("9000", field("order/info?order_id=" + unpaid, "status"));
		assertEquals(3, data("order/trace?order_id=" + byStatus.get("3000")).getAsJsonArray("order_trace").size());
		// Once cancelled, both a second cancel and a payinfo request are refused with 3002.
		assertEquals(3002, errno("order/cancel?order_id=" + unpaid));
		assertEquals(3002, errno("order/payinfo?order_id=" + unpaid));
		assertEquals(3002, errno("order/cancel?order_id=" + done));
		// Another user's cookie on the same order gives 3001 rather than the status error 3002.
		assertEquals(3001, errnoOf("other", "order/cancel?order_id=" + done));
		assertEquals(3002, errno("order/mark?rate=5&order_id=" + byStatus.get("3000")));
		// Rate 6 is refused with 1002 while rate 4 is stored, so the rate has an upper bound
		// between them.
		assertEquals(1002, errno("order/mark?rate=6&order_id=" + done));
		assertEquals(0, errno("order/mark?rate=4&order_id=" + done));
		assertEquals("4", field("order/info?order_id=" + done, "user_rate"));
	}

	@Test
	public void listsArePagedNewestFirst() throws Exception {
		// page_last_end=0 asks for the first page; the page's own page_last_end is the cursor for
		// the next request.
		JsonObject first = data("order/list?page_size=3&page_last_end=0");
		assertEquals(1, first.get("has_more").getAsInt());
		// Newest first: the unpaid order with status "1000" leads the first page.
		assertEquals("1000", first.getAsJsonArray("orders").get(0).getAsJsonObject().get("status").getAsString());
		JsonObject next = data("order/list?page_size=3&page_last_end=" + first.get("page_last_end").getAsString());
		assertEquals(0, next.get("has_more").getAsInt());
		assertEquals("9000", next.getAsJsonArray("orders").get(0).getAsJsonObject().get("status").getAsString());
		assertEquals(1, data("coupon/list?page_size=2&page_last_end=0").get("has_more").getAsInt());
		// With page size 2, a page starting at offset 2 holds one coupon, so there are three in
		// all; status=0 below narrows them to one.
		assertEquals(1, data("coupon/list?page_size=2&page_last_end=2").getAsJsonArray("coupons").size());
		assertEquals(1, data("coupon/list?status=0&page_size=20&page_last_end=0").getAsJsonArray("coupons").size());
	}

	private static String order(long start, int pay, String coupon) {
		// The coupon_no pair carries its own trailing comma, so without a coupon the JSON still
		// reads pay_amount followed by longitude.
		return String.format("{\"car_no\":\"京A12345\",\"mobile\":\"13900000000\",\"city_id\":\"131\",\"reserve_address\":\"东长安街1号\","
				+ "\"reserve_start_time\":\"%d\",\"reserve_end_time\":\"%d\",\"total_amount\":\"2500\",\"pay_amount\":\"%d\",%s"
				+ "\"longitude\":\"116.40\",\"latitude\":\"39.91\",\"provider_id\":\"pv131\","
				+ "\"package\":{\"package_id\":\"pkg131\",\"package_item_id\":\"13101\"}}",
				start, start + 3600, pay, coupon == null ? "" : "\"coupon_no\":\"" + coupon + "\",");
	}

	private List<Long> freeSlots(String city) throws Exception {
		List<Long> free = new ArrayList<Long>();
		for (JsonElement day : data("product/time?productId=pkg" + city + "&cityId=" + city + "&lat=39.91&lon=116.40")
				.getAsJsonArray("valid_dates")) {
			for (JsonElement s : day.getAsJsonObject().getAsJsonArray("timesegment")) {
				// Only segments with isEnable 1 count; inserting at index 0 reverses the server's
				// order.
				if (s.getAsJsonObject().get("isEnable").getAsInt() == 1) {
					free.add(0, s.getAsJsonObject().get("start_time").getAsLong());
				}
			}
		}
		// Latest first: a slot days away stays bookable however long the test takes.
		return free;
	}

	private String field(String path, String key) throws Exception {
		return data(path).get(key).getAsString();
	}

	private JsonObject data(String path, String... form) throws Exception {
		JsonObject reply = call("u", path, form);
		// The whole reply becomes the failure message, so a wrong errno shows what the server
		// sent.
		assertEquals(reply.toString(), 0, reply.get("errno").getAsInt());
		return reply.getAsJsonObject("data");
	}

	private int add(String order) throws Exception {
		return errno("order/add", "data", order);
	}

	private int errno(String path, String... form) throws Exception {
		return errnoOf("u", path, form);
	}

	private int errnoOf(String user, String path, String... form) throws Exception {
		JsonObject reply = call(user, path, form);
		// Every reply checked here must carry a non-empty errstr, even one with errno 0.
		assertNotEquals("", reply.get("errstr").getAsString());
		return reply.get("errno").getAsInt();
	}

	/** GET, or POST of the form pairs when there are any. */
	private JsonObject call(String user, String path, String... form) throws Exception {
		// With no form pairs this stays a GET; writing the body below turns it into a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "carwash/" + path).openConnection();
		if (user != null) {
			// A null user sends no cookie at all, which is how the unauthenticated case is built.
			c.setRequestProperty("Cookie", "BDUSS=" + user);
		}
		if (form.length > 0) {
			c.setDoOutput(true);
			// Only the first pair is sent; the value is URL-encoded so JSON with quotes and commas
			// survives the form body, while the key goes raw.
			c.getOutputStream().write((form[0] + "=" + URLEncoder.encode(form[1], "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static Object await(Box<?> box) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s, each idling the main looper so a delivered
		// answer reaches the callback.
		for (int i = 0; i < 500 && box.got == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull("no answer", box.got);
		return box.got;
	}

	/** Keeps what the task hands to its callback: the result, or the error type. */
	private static class Box<T extends HttpResult> implements RequestCallback<T> {
		Object got;

		@Override
		public void onSuccess(T result) {
			got = result;
		}

		@Override
		public void onError(ErrorType type) {
			got = type;
		}
	}
}
