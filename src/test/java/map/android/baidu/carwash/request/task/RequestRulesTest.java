/*
 * Exercises the request layer without any network traffic. It checks how UrlBuilder joins a host
 * to a path and encodes the query, and how the hand-written parse methods of PayInfoTask,
 * PutOrderTask, PutCarSettingTask and VerifyCodeTask read reply strings. Each parser gets a good
 * reply, an error reply and text that is not the expected JSON, and the tests fix the errno,
 * errstr and data that come out in each case. The tasks are built with a null first argument,
 * since only their parsing is called.
 */
package map.android.baidu.carwash.request.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.CarSettingResult;
import map.android.baidu.carwash.request.data.PayInfo;
import map.android.baidu.carwash.request.data.PutOrderResult;
import map.android.baidu.carwash.request.data.VerifyCodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request layer's own rules: URL joining and the hand-written reply parsers. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

	@Before
	public void useTheGivenHost() {
		// Clearing carwash.host, which AddressAndTimeTest changes while it runs, keeps a value
		// left by another test in the same JVM away from the URLs built here.
		System.clearProperty("carwash.host");
	}

	/**
	 * Builds a URL from just a host and a path, with no query parameters.
	 */
	private static String url(String host, String uri) throws UrlBuildException {
		return new UrlBuilder().setHost(host).setUri(uri).build();
	}

	@Test
	public void urlBuilderJoinsHostAndUriWithOneSlash() throws Exception {
		// The slash may sit on the host, on the path, on both or on neither, and the result always
		// has exactly one slash between them. An empty path adds no slash at all.
		assertEquals("http://h/a", url("http://h/", "/a"));
		assertEquals("http://h/a", url("http://h", "a"));
		assertEquals("http://h/a", url("http://h/", "a"));
		assertEquals("http://h/a", url("http://h", "/a"));
		assertEquals("http://h", url("http://h", ""));
	}

	@Test
	public void urlBuilderEncodesTheQueryAndAppendsToAnExistingOne() throws Exception {
		// The value is percent-encoded as UTF-8, and the space becomes '+'.
		assertEquals("http://h/a?city=%E5%8C%97+%E4%BA%AC",
				new UrlBuilder().setHost("http://h").setUri("a").addParam("city", "北 京").build());
		// When the path already carries a query, the new parameter is appended after '&' instead
		// of a second '?'.
		assertEquals("http://h/a?x=1&k=v",
				new UrlBuilder().setHost("http://h").setUri("a?x=1").addParam("k", "v").build());
	}

	@Test
	public void urlBuilderRefusesAMissingHostOrUri() {
		// Three builders: one without a host, one with an empty host, one without a path. Each
		// must throw UrlBuildException from build, and fail stops the test if any of them returns.
		for (UrlBuilder builder : new UrlBuilder[] { new UrlBuilder().setUri("a"),
				new UrlBuilder().setHost("").setUri("a"), new UrlBuilder().setHost("http://h") }) {
			try {
				builder.build();
				fail("built without host or uri");
			} catch (UrlBuildException expected) {
			}
		}
	}

	@Test
	public void payInfoKeepsDataAsStringsOnlyWhenOk() {
		PayInfoTask task = new PayInfoTask(null, PayInfo.class, "b", "1");
		// Every data value is kept as its JSON text: the number as "1", the array and the object
		// verbatim, and JSON null as the string "null" rather than a Java null.
		PayInfo ok = task.parsePayInfo("{\"errno\":0,\"errstr\":\"ok\",\"data\":{\"a\":1,\"b\":[2],\"c\":{\"x\":1},\"d\":null}}");
		assertTrue(ok.isOk());
		assertEquals("1", ok.data.get("a"));
		assertEquals("[2]", ok.data.get("b"));
		assertEquals("{\"x\":1}", ok.data.get("c"));
		assertEquals("null", ok.data.get("d"));

		// A nonzero errno leaves data null, and getError returns errstr unchanged.
		PayInfo error = task.parsePayInfo("{\"errno\":7,\"errstr\":\"no such order\"}");
		assertFalse(error.isOk());
		assertNull(error.data);
		assertEquals("no such order", error.getError());

		// Input that is not JSON gives errno -1 instead of an exception. A reply with errno 0 but
		// no data also reports not ok.
		PayInfo broken = task.parsePayInfo("<html>");
		assertEquals(-1, broken.getErrno());
		assertFalse(task.parsePayInfo("{\"errno\":0,\"errstr\":\"ok\"}").isOk());
	}

	@Test
	public void putOrderFlattensDataAndNeverLooksOkWithoutIt() {
		PutOrderTask task = new PutOrderTask(null, PutOrderResult.class);
		// String, number and object values are flattened to strings, but the boolean "paid" is
		// dropped from the map entirely.
		PutOrderResult ok = task.parsePutOrderResult(
				"{\"errno\":0,\"errstr\":\"\",\"data\":{\"order_no\":\"N1\",\"id\":12,\"paid\":true,\"x\":{\"a\":1}}}");
		assertTrue(ok.isOk());
		Map<String, String> data = ok.data;
		assertEquals("N1", data.get("order_no"));
		assertEquals("12", data.get("id"));
		assertEquals("{\"a\":1}", data.get("x"));
		assertFalse(data.containsKey("paid"));

		// An errno of 0 without data is turned into -1, so a reply can never count as success
		// without an order.
		PutOrderResult noData = task.parsePutOrderResult("{\"errno\":0,\"errstr\":\"\"}");
		assertEquals(-1, noData.getErrno());
		PutOrderResult error = task.parsePutOrderResult("{\"errno\":3,\"errstr\":\"缺少车牌\"}");
		assertEquals(3, error.getErrno());
		assertEquals("缺少车牌", error.getError());
		assertEquals(-1, task.parsePutOrderResult("not json").getErrno());
	}

	@Test
	public void carSettingAndVerifyCodeRepliesFailUnlessFullyParsed() {
		PutCarSettingTask carTask = new PutCarSettingTask(null, CarSettingResult.class);
		assertTrue(carTask.parseCarSettingResult("{\"errno\":0,\"errstr\":\"ok\"}").isOk());
		// A missing errstr reads back as an empty string, not null. A JSON array in place of an
		// object is not ok.
		CarSettingResult noErrstr = carTask.parseCarSettingResult("{\"errno\":4}");
		assertEquals(4, noErrstr.getErrno());
		assertEquals("", noErrstr.getError());
		assertFalse(carTask.parseCarSettingResult("[]").isOk());

		VerifyCodeTask codeTask = new VerifyCodeTask(null, VerifyCodeResult.class);
		VerifyCodeResult ok = codeTask.parseVerifyCode("{\"errno\":0,\"errstr\":\"ok\"}");
		assertTrue(ok.isOk());
		assertEquals("ok", ok.getError());
		// Unlike the car-setting parser, this parser fails a reply that has no errstr; empty input
		// also gives -1.
		assertEquals(-1, codeTask.parseVerifyCode("{\"errno\":0}").getErrno());
		assertEquals(-1, codeTask.parseVerifyCode("").getErrno());
	}
}
