package carwash.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Stands in for the car-wash server that the tasks under request/task/ call
 * (https://carwash.example/carwash/...): the JDK's HTTP server on 127.0.0.1, all state in
 * memory, every answer computed from the request and that state as
 * {"errno":0,"errstr":"ok","data":{...}}. The user is the BDUSS cookie; a user seen for the
 * first time gets the sample state of newUser(). Point the tasks at it with the system property
 * carwash.host=url(). By hand: run main [port] (or -Dcarwash.port=PORT; none: a free port), which
 * prints its URL, e.g. mvn -q compile exec:java -Dexec.mainClass=carwash.server.WashServer
 */
public class WashServer {

	static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");
	static final String PLATE = "[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{5}";
	static final int HOUR = 3600, DAY = 24 * HOUR;
	/** Voucher coupons take their amount off the price; the first-order coupon is the price to pay. */
	static final int VOUCHER = 1, FIRST_ORDER = 2;

	/**
	 * The cities served: code and name as in the host's place table (PlaceTable, where "北京市" also
	 * names 北京), the service area as a lat/lon box, the provider, the two item prices and the
	 * number of days, from today, that the provider takes bookings for.
	 */
	static final City[] CITIES = {
			new City(131, "北京", 39.60, 40.30, 115.90, 116.90, "京洁洗车", 2500, 4500, 3),
			new City(289, "上海", 30.90, 31.50, 121.10, 121.90, "申洁洗车", 3000, 5000, 2) };

	static class City {
		final int code, priceWash, priceFull, days;
		final String name, provider;
		final double latMin, latMax, lonMin, lonMax;

		City(int code, String name, double latMin, double latMax, double lonMin, double lonMax,
				String provider, int priceWash, int priceFull, int days) {
			this.code = code;
			this.name = name;
			this.latMin = latMin;
			this.latMax = latMax;
			this.lonMin = lonMin;
			this.lonMax = lonMax;
			this.provider = provider;
			this.priceWash = priceWash;
			this.priceFull = priceFull;
			this.days = days;
		}

		String packageId() {
			return "pkg" + code;
		}

		String providerId() {
			return "pv" + code;
		}

		/** Item ids are code*100+1 (wash) and code*100+2 (wash and interior). */
		int price(int itemId) {
			return itemId == code * 100 + 1 ? priceWash : itemId == code * 100 + 2 ? priceFull : -1;
		}

		String itemName(int itemId) {
			return itemId == code * 100 + 1 ? "外观清洗" : "外观清洗+内饰清洁";
		}

		boolean covers(double lat, double lon) {
			return lat >= latMin && lat <= latMax && lon >= lonMin && lon <= lonMax;
		}
	}

	static class Car {
		String no, brand, brandId, series, seriesId, color, colorId;
		long updateTime;
	}

	static class Coupon {
		String no, content;
		int type, amount, minCharge;
		long expiration;
		boolean used;

		/** "0" usable, "1" used, "3" expired: the codes CouponPage tells apart. */
		String status(long now) {
			return used ? "1" : expiration < now ? "3" : "0";
		}
	}

	static class Order {
		String id, carNo, carBrand, carSeries, carColor, mobile, address, couponNo, couponName;
		String rate = "";
		int status, city, itemId, total, pay;
		long start, end;
		final List<Object> trace = new ArrayList<Object>();

		void addTrace(int code, String content, long time) {
			status = code;
			trace.add(map("status", String.valueOf(code), "content", content, "create_time", String.valueOf(time)));
		}
	}

	static class User {
		String mobile;
		final List<Car> cars = new ArrayList<Car>();
		final List<Coupon> coupons = new ArrayList<Coupon>();
		final List<Order> orders = new ArrayList<Order>();
		Coupon firstOrder;
	}

	/** A refused request: errno other than 0 and its errstr. */
	static class Fail extends RuntimeException {
		final int errno;

		Fail(int errno, String errstr) {
			super(errstr);
			this.errno = errno;
		}
	}

	private final HttpServer http;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new Random();
	private final Map<String, User> users = new HashMap<String, User>();
	/** Verification codes by mobile, as sent by verify/apply. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private long nextOrder = 100001, nextCoupon = 500001, lastCarTime;

	private WashServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/carwash/", this::serve);
	}

	/** Starts on 127.0.0.1 at the given port, or at a free one for 0. */
	public static WashServer start(int port) throws IOException {
		WashServer server = new WashServer(port);
		server.http.start();
		return server;
	}

	/** http://127.0.0.1:PORT/, the value for the carwash.host property. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The last code verify/apply made for this mobile (what the SMS would carry), or null. */
	public synchronized String codeFor(String mobile) {
		return codes.get(mobile);
	}

	/** Gives the user of this BDUSS count more usable vouchers of the amount, as a campaign would. */
	public synchronized void addCoupons(String bduss, int count, int amount) {
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < count; i++) {
			user(bduss, now).coupons.add(coupon(VOUCHER, amount, "洗车代金券" + amount / 100 + "元", now + 30 * DAY));
		}
	}

	/** Takes away the cars of the user of this BDUSS, as of one who never bound a car. */
	public synchronized void removeCars(String bduss) {
		user(bduss, System.currentTimeMillis() / 1000).cars.clear();
	}

	/** Puts first among the user's cars one bound before update times were kept: user/get gives "" as its time. */
	public synchronized void addUntimedCar(String bduss, String plate) {
		Car car = new Car();
		car.no = plate;
		user(bduss, System.currentTimeMillis() / 1000).cars.add(0, car);
	}

	public static void main(String[] args) throws IOException {
		WashServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("carwash.port", 0));
		System.out.println("car-wash stand-in at " + server.url() + "  (-Dcarwash.host=" + server.url() + ")");
	}

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String bduss = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		for (String c : cookie == null ? new String[0] : cookie.split(";")) {
			if (c.trim().startsWith("BDUSS=") && c.trim().length() > 6) {
				bduss = c.trim().substring(6);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		try {
			Object data;
			synchronized (this) {
				data = answer(ex.getRequestURI().getPath().substring("/carwash/".length()), p, bduss);
			}
			reply.put("errno", 0);
			reply.put("errstr", "ok");
			reply.put("data", data);
		} catch (Fail f) {
			reply.put("errno", f.errno);
			reply.put("errstr", f.getMessage());
		} catch (RuntimeException e) {
			reply.put("errno", 500);
			reply.put("errstr", "server error: " + e);
		}
		byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private Object answer(String path, Map<String, String> p, String bduss) {
		long now = System.currentTimeMillis() / 1000;
		switch (path) {
		case "plugin/info":
			City served = findCity(p.get("cityid"));
			return served == null ? map("has_wash", 0, "title", "", "content", "")
					: map("has_wash", 1, "title", "上门洗车", "content", served.provider + "，" + served.priceWash / 100 + "元起");
		case "config/get":
			return config();
		case "product/list":
			return product(city(p.get("cityId")));
		case "product/time":
			return times(p, now);
		case "weather/info":
			return weather(p.get("city"), now);
		case "pay/notify":
			// The cashier's word that an order is paid (from the pay service, without a user cookie).
			for (User payer : users.values()) {
				for (Order paid : payer.orders) {
					if (paid.id.equals(need(p, "order_no")) && awaitingPayment(paid.status)) {
						paid.addTrace(2000, "支付成功，等待分配洗车师", now);
						return map("order_id", paid.id, "status", String.valueOf(paid.status));
					}
				}
			}
			throw new Fail(3001, "没有待支付的此订单");
		}
		if (bduss == null) {
			throw new Fail(2001, "请先登录");
		}
		User u = user(bduss, now);
		switch (path) {
		case "user/get":
			List<Object> cars = new ArrayList<Object>(), coupons = new ArrayList<Object>();
			for (Car c : u.cars) {
				cars.add(map("car_no", c.no, "brand", c.brand, "brand_id", c.brandId, "series", c.series,
						"series_id", c.seriesId, "color", c.color, "color_id", c.colorId,
						"update_time", c.updateTime == 0 ? "" : String.valueOf(c.updateTime)));
			}
			for (Coupon c : u.coupons) {
				if ("0".equals(c.status(now))) {
					coupons.add(couponMap(c, now));
				}
			}
			return map("mobile", u.mobile, "car", cars, "coupon", coupons);
		case "user/counter":
			int ongoing = 0, usable = 0;
			for (Order o : u.orders) {
				ongoing += inProgress(o.status) ? 1 : 0;
			}
			for (Coupon c : u.coupons) {
				usable += "0".equals(c.status(now)) ? 1 : 0;
			}
			return map("ongoing_order_count", ongoing, "available_coupons_count", usable);
		case "car/bind":
			return bindCar(u, p, now);
		case "verify/apply":
			String mobile = need(p, "mobile");
			if (!mobile.matches("1\\d{10}")) {
				throw new Fail(1002, "手机号格式不正确");
			}
			// The code is a random number from 1000 to 9999. It is printed to standard output and
			// kept in codes for codeFor, where a real verification service would text it to the
			// phone. A later verify/verify that matches it removes it.
			codes.put(mobile, String.valueOf(1000 + random.nextInt(9000)));
			System.out.println("verify code for " + mobile + ": " + codes.get(mobile));
			return map();
		case "verify/verify":
			if (!need(p, "code").equals(codes.get(need(p, "mobile")))) {
				throw new Fail(4001, "验证码错误");
			}
			codes.remove(p.get("mobile"));
			u.mobile = p.get("mobile");
			return map("mobile", u.mobile);
		case "coupon/list":
			return couponList(u, p, now);
		case "coupon/firstorder":
			return firstOrder(u, p, now);
		case "order/add":
			return addOrder(u, p, now);
		case "order/payinfo":
			Order toPay = order(u, p);
			if (!awaitingPayment(toPay.status)) {
				throw new Fail(3002, "订单不是待支付状态");
			}
			return payParams(toPay);
		case "order/list":
			return orderList(u, p);
		case "order/info":
			return detail(order(u, p));
		case "order/trace":
			Order traced = order(u, p);
			// The worker's name and mobile are fixed values here, the same for every order at
			// status 3000 or 6000 to 8999. A real service would name the worker actually assigned.
			boolean worker = traced.status == 3000 || traced.status >= 6000 && traced.status < 9000;
			return map("order_trace", traced.trace, "worker_name", worker ? "王师傅" : "",
					"worker_mobile", worker ? "13800138000" : "");
		case "order/cancel":
			Order o = order(u, p);
			if (!inProgress(o.status)) {
				throw new Fail(3002, "订单当前状态不能取消");
			}
			o.addTrace(9000, "订单已取消", now);
			for (Coupon c : u.coupons) {
				c.used &= !c.no.equals(o.couponNo);
			}
			return map("order_id", o.id, "status", String.valueOf(o.status));
		case "order/mark":
			Order rated = order(u, p);
			int rate = number(need(p, "rate"), "rate");
			if (rated.status != 6000 && rated.status != 7000) {
				throw new Fail(3002, "服务完成后才能评价");
			}
			if (rate < 1 || rate > 5) {
				throw new Fail(1002, "评分应为1到5");
			}
			rated.rate = String.valueOf(rate);
			if (rated.status == 6000) {
				rated.addTrace(7000, "已评价", now);
			}
			return map("order_id", rated.id, "user_rate", rated.rate);
		}
		throw new Fail(404, "unknown path " + path);
	}

	// ---- cities, products, times, weather, config

	static City findCity(String code) {
		for (City c : CITIES) {
			if (String.valueOf(c.code).equals(code) || c.name.equals(code) || (c.name + "市").equals(code)) {
				return c;
			}
		}
		return null;
	}

	private static City city(String code) {
		City c = findCity(code);
		if (c == null) {
			throw new Fail(5001, "该城市暂未开通洗车服务");
		}
		return c;
	}

	private static Map<String, Object> product(City c) {
		List<Object> items = new ArrayList<Object>();
		for (int id = c.code * 100 + 1; id <= c.code * 100 + 2; id++) {
			items.add(map("item_id", id, "item_name", c.itemName(id), "price", c.price(id)));
		}
		return map("package_id", c.packageId(), "package_name", "上门洗车",
				"description", "专业洗车师上门，无水环保清洗", "provider_id", c.providerId(),
				"price", c.priceWash, "items", items);
	}

	/** The city's days from today (GMT+08:00), hourly slots from 9:00 to 18:00. */
	private Map<String, Object> times(Map<String, String> p, long now) {
		City c = city(need(p, "cityId"));
		if (!c.packageId().equals(need(p, "productId"))) {
			throw new Fail(1002, "套餐不存在");
		}
		double lat = decimal(need(p, "lat"), "lat"), lon = decimal(need(p, "lon"), "lon");
		if (!c.covers(lat, lon)) {
			throw new Fail(5006, "该地点不在服务范围内");
		}
		List<Object> days = new ArrayList<Object>();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(ZONE);
		for (int d = 0; d < c.days; d++) {
			long midnight = midnight(now) + d * DAY;
			List<Object> slots = new ArrayList<Object>();
			for (long s = midnight + 9 * HOUR; s < midnight + 18 * HOUR; s += HOUR) {
				slots.add(map("start_time", s, "end_time", s + HOUR, "isEnable", bookable(c, s, now) ? 1 : 0));
			}
			days.add(map("date", day.format(new Date(midnight * 1000)), "timesegment", slots));
		}
		return map("valid_dates", days, "provider_name", c.provider);
	}

	/** A slot starts at least an hour from now, within the city's days, and no live order holds it. */
	private boolean bookable(City c, long start, long now) {
		if (start < now + HOUR || start >= midnight(now) + c.days * DAY || (start - midnight(start)) % HOUR != 0
				|| start - midnight(start) < 9 * HOUR || start - midnight(start) >= 18 * HOUR) {
			return false;
		}
		for (User u : users.values()) {
			for (Order o : u.orders) {
				if (o.city == c.code && o.start == start && o.status < 9000) {
					return false;
				}
			}
		}
		return true;
	}

	static long midnight(long t) {
		long offset = ZONE.getRawOffset() / 1000;
		return (t + offset) / DAY * DAY - offset;
	}

	private static Map<String, Object> weather(String name, long now) {
		City c = findCity(name);
		if (c == null) {
			throw new Fail(5001, "没有该城市的天气");
		}
		String[] kinds = { "晴", "多云", "阴", "小雨", "晴" };
		List<Object> days = new ArrayList<Object>();
		boolean rain = false;
		for (int d = 0; d < 3; d++) {
			// There is no forecast behind this, unlike a weather service. Each day gets one of the
			// five fixed kinds at index (day number + d + city code) mod 5, so the same city on
			// the same day always gets the same three days.
			int k = (int) ((midnight(now) / DAY + d + c.code) % kinds.length);
			rain |= d < 2 && kinds[k].contains("雨");
			days.add(map("weather", kinds[k], "dayPictureUrl", "https://carwash.example/weather/" + k + ".png"));
		}
		String today = ((Map<?, ?>) days.get(0)).get("weather").toString();
		return map("city", c.name, "weather_data", days, "wash_exp", rain ? "不宜" : today.equals("晴") ? "适宜" : "较适宜");
	}

	private static Map<String, Object> config() {
		List<Object> colors = new ArrayList<Object>();
		String[][] c = { { "白色", "#ffffff" }, { "黑色", "#000000" }, { "银色", "#c0c0c0" }, { "红色", "#e02020" },
				{ "蓝色", "#2050d0" }, { "灰色", "#808080" } };
		for (String[] color : c) {
			colors.add(map("name", color[0], "value", color[1]));
		}
		String[][] brands = { { "1", "大众", "101", "朗逸", "102", "帕萨特" }, { "2", "丰田", "201", "卡罗拉", "202", "凯美瑞" },
				{ "3", "本田", "301", "思域", "302", "雅阁" } };
		List<Object> list = new ArrayList<Object>();
		for (String[] b : brands) {
			list.add(map("id", b[0], "name", b[1], "series", List.of(map("id", b[2], "name", b[3]),
					map("id", b[4], "name", b[5]))));
		}
		return map("cars_color", colors, "car_brands", list, "help", "https://carwash.example/help",
				"coupon_howto_get", "https://carwash.example/help/coupon");
	}

	// ---- users, cars, coupons

	private User user(String bduss, long now) {
		User u = users.get(bduss);
		if (u == null) {
			// Any BDUSS value not seen before becomes a new user on the spot, filled with
			// newUser's sample car, coupons and four orders. A real account would not start with
			// invented history.
			users.put(bduss, u = newUser(now));
		}
		return u;
	}

	/** One car, a mobile, three coupons (usable, used, expired), four orders in the detail page's states. */
	private User newUser(long now) {
		User u = new User();
		u.mobile = "13900000000";
		Map<String, String> car = new HashMap<String, String>();
		car.put("car_no", "京A12345");
		car.put("car_brand", "大众");
		car.put("car_brand_id", "1");
		car.put("car_series", "朗逸");
		car.put("car_series_id", "101");
		car.put("car_color", "白色");
		car.put("car_color_id", "#ffffff");
		bindCar(u, car, now);
		u.coupons.add(coupon(VOUCHER, 500, "洗车代金券5元", now + 30 * DAY));
		u.coupons.add(coupon(VOUCHER, 1000, "洗车代金券10元", now + 30 * DAY));
		u.coupons.get(1).used = true;
		u.coupons.add(coupon(VOUCHER, 800, "洗车代金券8元", now - 10 * DAY));
		long today = midnight(now);
		sample(u, today - 3 * DAY + 15 * HOUR, 9000, now - 4 * DAY);
		sample(u, today - DAY + 10 * HOUR, 6000, now - 2 * DAY);
		sample(u, today + DAY + 14 * HOUR, 3000, now - 3 * HOUR);
		sample(u, today + DAY + 10 * HOUR, 1000, now - 600);
		return u;
	}

	private void sample(User u, long start, int status, long created) {
		Car car = u.cars.get(0);
		City c = CITIES[0];
		Order o = newOrder(u, c, c.code * 100 + 1, car.no, u.mobile, "北京市东城区东长安街", created);
		o.total = o.pay = c.priceWash;
		o.start = start;
		o.end = start + HOUR;
		if (status == 9000) {
			o.addTrace(9000, "订单已取消", created + 600);
		} else if (status >= 3000) {
			o.addTrace(2000, "支付成功，等待分配洗车师", created + 120);
			o.addTrace(3000, "已分配洗车师", created + 1800);
			if (status == 6000) {
				o.addTrace(6000, "服务完成，请评价", start + HOUR);
			}
		}
	}

	private Coupon coupon(int type, int amount, String content, long expiration) {
		Coupon c = new Coupon();
		c.no = String.valueOf(nextCoupon++);
		c.type = type;
		c.amount = amount;
		c.content = content;
		c.minCharge = type == VOUCHER ? 2000 : 0;
		c.expiration = expiration;
		return c;
	}

	private static Map<String, Object> couponMap(Coupon c, long now) {
		return map("no", c.no, "product_id", "", "min_charge", String.valueOf(c.minCharge),
				"expiration_time", String.valueOf(c.expiration), "type", c.type, "amount", String.valueOf(c.amount),
				"content", c.content, "status", c.status(now));
	}

	private Map<String, Object> bindCar(User u, Map<String, String> p, long now) {
		String no = need(p, "car_no");
		if (!no.matches(PLATE)) {
			throw new Fail(1002, "车牌号不正确");
		}
		Car car = null;
		for (Car c : u.cars) {
			car = c.no.equals(no) ? c : car;
		}
		if (car == null) {
			u.cars.add(car = new Car());
			car.no = no;
		}
		car.brand = p.get("car_brand");
		car.brandId = p.get("car_brand_id");
		car.series = p.get("car_series");
		car.seriesId = p.get("car_series_id");
		car.color = p.get("car_color");
		car.colorId = p.get("car_color_id");
		car.updateTime = lastCarTime = Math.max(now, lastCarTime + 1);
		return map("car_no", no, "update_time", String.valueOf(car.updateTime));
	}

	/** Oldest first, page_size (20) at a time after page_last_end (a count); status=0 keeps usable ones. */
	private static Map<String, Object> couponList(User u, Map<String, String> p, long now) {
		List<Object> all = new ArrayList<Object>();
		for (Coupon c : u.coupons) {
			if (!"0".equals(p.get("status")) || "0".equals(c.status(now))) {
				all.add(couponMap(c, now));
			}
		}
		int from = Math.min(Math.max(number(p.getOrDefault("page_last_end", "0"), "page_last_end"), 0), all.size());
		int to = Math.min(from + Math.max(number(p.getOrDefault("page_size", "20"), "page_size"), 1), all.size());
		return map("coupons", all.subList(from, to), "page_last_end", to, "has_more", to < all.size() ? 1 : 0);
	}

	private Map<String, Object> firstOrder(User u, Map<String, String> p, long now) {
		need(p, "mobile");
		need(p, "car_no");
		int item = number(need(p, "package_item_id"), "package_item_id");
		City c = findCity(String.valueOf(item / 100));
		if (c == null || c.price(item) < 0 || !c.packageId().equals(need(p, "package_id"))) {
			throw new Fail(1002, "套餐项不存在");
		}
		if (!u.orders.isEmpty()) {
			throw new Fail(3003, "仅首次下单可用");
		}
		if (u.firstOrder == null) {
			u.firstOrder = coupon(FIRST_ORDER, 990, "首单优惠", now + 30 * DAY);
		}
		return map("amount", String.valueOf(u.firstOrder.amount), "no", u.firstOrder.no,
				"type", String.valueOf(FIRST_ORDER));
	}

	// ---- orders

	private Order newOrder(User u, City c, int itemId, String carNo, String mobile, String address, long created) {
		Order o = new Order();
		o.id = String.valueOf(nextOrder++);
		o.city = c.code;
		o.itemId = itemId;
		o.carNo = carNo;
		o.mobile = mobile;
		o.address = address;
		for (Car car : u.cars) {
			if (car.no.equals(carNo)) {
				o.carBrand = car.brand;
				o.carSeries = car.series;
				o.carColor = car.color;
			}
		}
		o.addTrace(1000, "订单已提交，等待支付", created);
		u.orders.add(o);
		return o;
	}

	/** Checks the JSON that PutOrderTask sends under "data" and makes the order, awaiting payment. */
	private Map<String, Object> addOrder(User u, Map<String, String> p, long now) {
		JsonObject d;
		try {
			d = JsonParser.parseString(need(p, "data")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(1002, "data不是JSON对象");
		}
		Map<String, String> f = new HashMap<String, String>();
		for (String k : d.keySet()) {
			f.put(k, d.get(k).isJsonPrimitive() ? d.get(k).getAsString() : null);
		}
		JsonObject pkg = d.has("package") && d.get("package").isJsonObject() ? d.getAsJsonObject("package")
				: new JsonObject();
		City c = city(need(f, "city_id"));
		if (!c.packageId().equals(pkg.has("package_id") ? pkg.get("package_id").getAsString() : "")) {
			throw new Fail(1002, "套餐不存在");
		}
		int itemId = number(pkg.has("package_item_id") ? pkg.get("package_item_id").getAsString() : "", "package_item_id");
		if (c.price(itemId) < 0) {
			throw new Fail(1002, "套餐项不存在");
		}
		if (f.containsKey("provider_id") && !c.providerId().equals(f.get("provider_id"))) {
			throw new Fail(1002, "服务商不存在");
		}
		String carNo = need(f, "car_no");
		if (!carNo.matches(PLATE)) {
			throw new Fail(1002, "车牌号不正确");
		}
		if (!need(f, "mobile").matches("1\\d{10}")) {
			throw new Fail(1002, "手机号格式不正确");
		}
		String address = need(f, "reserve_address");
		double lat = decimal(need(f, "latitude"), "latitude"), lon = decimal(need(f, "longitude"), "longitude");
		if (!c.covers(lat, lon)) {
			throw new Fail(5006, "该地点不在服务范围内");
		}
		long start = number(need(f, "reserve_start_time"), "reserve_start_time");
		if (number(need(f, "reserve_end_time"), "reserve_end_time") != start + HOUR || !bookable(c, start, now)) {
			throw new Fail(5007, "该时段不可预约");
		}
		int total = number(need(f, "total_amount"), "total_amount"), pay = number(need(f, "pay_amount"), "pay_amount");
		if (total != c.price(itemId)) {
			throw new Fail(1002, "金额不符");
		}
		Coupon used = null;
		String couponNo = f.get("coupon_no");
		if (couponNo != null && !couponNo.isEmpty()) {
			for (Coupon k : u.coupons) {
				used = k.no.equals(couponNo) && "0".equals(k.status(now)) ? k : used;
			}
			if (u.firstOrder != null && u.firstOrder.no.equals(couponNo) && u.orders.isEmpty()) {
				used = u.firstOrder;
			}
			if (used == null || total < used.minCharge) {
				throw new Fail(3004, "优惠券不可用");
			}
		}
		int expected = used == null ? total : used.type == FIRST_ORDER ? used.amount : Math.max(0, total - used.amount);
		if (pay != expected) {
			throw new Fail(1002, "支付金额不符");
		}
		Order o = newOrder(u, c, itemId, carNo, f.get("mobile"), address, now);
		o.start = start;
		o.end = start + HOUR;
		o.total = total;
		o.pay = pay;
		if (used != null) {
			used.used = true;
			o.couponNo = used.no;
			o.couponName = used.content;
		}
		return payParams(o);
	}

	/** The flat map handed to the host's pay API; "order_no" carries the order number. */
	private static Map<String, Object> payParams(Order o) {
		City c = findCity(String.valueOf(o.city));
		return map("order_no", o.id, "goods_name", "上门洗车 " + c.itemName(o.itemId), "total_amount",
				String.valueOf(o.total), "pay_amount", String.valueOf(o.pay), "provider", c.provider);
	}

	private static Order order(User u, Map<String, String> p) {
		String id = need(p, "order_id");
		for (Order o : u.orders) {
			if (o.id.equals(id)) {
				return o;
			}
		}
		throw new Fail(3001, "订单不存在");
	}

	/**
	 * Newest first, page_size (3, so a new user's four orders take two pages) at a time; page_last_end is the
	 * last order id of the previous page ("0" for the first).
	 */
	private static Map<String, Object> orderList(User u, Map<String, String> p) {
		long after = number(p.getOrDefault("page_last_end", "0"), "page_last_end");
		int size = Math.max(1, number(p.getOrDefault("page_size", "3"), "page_size"));
		List<Object> page = new ArrayList<Object>();
		String last = String.valueOf(after);
		boolean more = false;
		for (int i = u.orders.size() - 1; i >= 0; i--) {
			Order o = u.orders.get(i);
			if (after == 0 || Long.parseLong(o.id) < after) {
				if (page.size() == size) {
					more = true;
					break;
				}
				page.add(summary(o));
				last = o.id;
			}
		}
		return map("orders", page, "page_last_end", last, "has_more", more ? 1 : 0);
	}

	private static Map<String, Object> summary(Order o) {
		City c = findCity(String.valueOf(o.city));
		return map("order_id", o.id, "status", String.valueOf(o.status), "package_name",
				"上门洗车 " + c.itemName(o.itemId), "image_url", "", "car_no", o.carNo, "pay_amount",
				String.valueOf(o.pay), "reserve_start_time", String.valueOf(o.start), "reserve_end_time",
				String.valueOf(o.end), "reserve_address", o.address);
	}

	private static Map<String, Object> detail(Order o) {
		City c = findCity(String.valueOf(o.city));
		Map<String, Object> d = summary(o);
		d.put("total_amount", String.valueOf(o.total));
		d.put("servicePackage", map("image_url", "", "name", "上门洗车 " + c.itemName(o.itemId),
				"description", "专业洗车师上门，无水环保清洗"));
		d.put("car_color", o.carColor);
		d.put("car_brand", o.carBrand);
		d.put("car_series", o.carSeries);
		d.put("coupon_name", o.couponName == null ? "" : o.couponName);
		d.put("provider", map("name", c.provider));
		d.put("user_rate", o.rate);
		if (o.status >= 2000 && o.status < 9000) {
			d.put("share", map("title", o.status < 6000 ? "我预约了上门洗车" : "我用上门洗车洗了车",
					"content", c.provider + "上门服务，省时省心。", "url", "https://carwash.example/share/" + o.id,
					"thumbnail", ""));
		}
		return d;
	}

	static boolean inProgress(int s) {
		return s == 1000 || s == 1001 || s == 2000 || s == 2001 || s == 2002 || s == 3000;
	}

	static boolean awaitingPayment(int s) {
		return s == 1000 || s == 1001;
	}

	// ---- small helpers

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String need(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null || v.trim().isEmpty()) {
			throw new Fail(1001, "缺少参数 " + key);
		}
		return v.trim();
	}

	private static int number(String v, String key) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			throw new Fail(1002, "参数不是整数 " + key);
		}
	}

	private static double decimal(String v, String key) {
		try {
			return Double.parseDouble(v.trim());
		} catch (RuntimeException e) {
			throw new Fail(1002, "参数不是数字 " + key);
		}
	}
}
