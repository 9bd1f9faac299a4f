/*
 * Gives the tests and the start a fresh host. open stops any earlier server, starts a new one and
 * points carwash.host at it. It then clears RequestManager's Volley queue and image loader by
 * reflection, so WashEntity builds them again for the new Robolectric application, and returns a
 * created, started and resumed HostActivity. settle then pumps the main looper and reads Volley's
 * private current-request set until nothing is in flight for several rounds in a row. texts
 * flattens the visible TextViews into one string the tests search.
 */
package map.android.baidu.carwash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.component2.message.base.ComToken;

import java.lang.reflect.Field;
import java.util.Collection;

import carwash.server.WashServer;
import map.android.baidu.carwash.request.RequestManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host for the start and the tests: a fresh server stand-in, the host activity, WashEntity
 * as the host calls it, and waiting until every request has been answered.
 */
public final class HostRun {
	/**
	 * Shared across open calls so each call can stop the previous run's server.
	 */
	private static WashServer server;

	public static HostActivity open() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = WashServer.start(0);
		System.setProperty("carwash.host", server.url());
		RequestQueue queue = (RequestQueue) queueField().get(RequestManager.INSTANCE);
		if (queue != null) {
			// The queue of an earlier run holds that run's application; WashEntity makes a new one.
			queue.stop();
			queueField().set(RequestManager.INSTANCE, null);
			field("imageLoader").set(RequestManager.INSTANCE, null);
		}
		// setup drives the activity through create, start and resume, so pages can be pushed at
		// once.
		return Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	/** The server stand-in of the last open(). */
	public static WashServer server() {
		return server;
	}

	public static WashEntity entity() {
		WashEntity entity = new WashEntity();
		entity.setComToken(new ComToken("1.0"));
		return entity;
	}

	/** The host's request: a target and key, value pairs. */
	public static ComRequest request(String target, String... keyValues) {
		ComParams params = new ComParams();
		params.setTargetParameter(target);
		// Pairs are read two at a time; an odd trailing key without a value is dropped, so
		// request("coupon") carries a target only.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.putBaseParameter(keyValues[i], keyValues[i + 1]);
		}
		return new ComRequest(params);
	}

	/** Runs the main looper until no request is in flight and nothing is left to run (10 s at most). */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		// Needs three quiet rounds in a row, about 45 ms, because a delivered answer can queue a
		// new request right after the set looked empty.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// Any request still in flight resets the count to zero.
			quiet = inFlight() > 0 ? 0 : quiet + 1;
			Thread.sleep(15);
		}
		if (quiet < 3) {
			// Fails loudly instead of letting the test read a page before its answers arrive.
			throw new AssertionError("requests still unanswered after 10 s");
		}
	}

	/** The texts a person sees under the view, in order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden view, GONE or INVISIBLE, drops its whole subtree, so collapsed entrances add
		// nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Texts join in tree order, each followed by " | ": a title "A" and content "B" give
			// "A | B | ".
			out.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static int inFlight() throws Exception {
		RequestQueue queue = (RequestQueue) queueField().get(RequestManager.INSTANCE);
		// No queue yet, before any init, counts as idle.
		if (queue == null) {
			return 0;
		}
		Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
		current.setAccessible(true);
		Collection<?> requests = (Collection<?>) current.get(queue);
		// Locks the set while reading its size, since Volley's threads add and remove requests on
		// it.
		synchronized (requests) {
			return requests.size();
		}
	}

	private static Field queueField() throws Exception {
		return field("requestQueue");
	}

	private static Field field(String name) throws Exception {
		Field field = RequestManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
