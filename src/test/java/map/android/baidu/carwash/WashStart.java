/*
 * Reads the target from system properties and branches. The entrance request's views go into a
 * vertical shelf set as the activity's content. Any other target, empty included, goes through
 * handleDispatch with the order_no property. After HostRun.settle has let every answer arrive, the
 * top page and the visible texts are printed. The whole decor view is then drawn into a bitmap and
 * saved as a PNG named after the target.
 */
package map.android.baidu.carwash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.mapframework.component.comcore.manager.Session;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host map app. It starts the server stand-in, opens the host activity, calls
 * WashEntity with the target given as -Dtarget (none: the order page; order_detail with
 * -Dorder_no; coupon; get_navi_entrance_view with -Dcity_id), waits for the answers, prints what the
 * top page shows and writes target/wash-TARGET.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-hdpi")
public class WashStart {

	@Test
	public void start() throws Exception {
		// An empty target is dispatched as is, which opens the order page; the picture name then
		// uses "order".
		String target = System.getProperty("target", "");
		final HostActivity host = HostRun.open();
		WashEntity entity = HostRun.entity();
		if ("get_navi_entrance_view".equals(target)) {
			// Without -Dcity_id the entrance is asked for city 131.
			entity.handleRequest(HostRun.request(target, "city_id", System.getProperty("city_id", "131")),
					new ComResponseHandler<Object>() {
						@Override
						public void handleResponse(ComResponse response) {
							Map<?, ?> answer = (Map<?, ?>) response.getResponseEntity().getEntityContent();
							System.out.println("success = " + answer.get("success"));
							// Both entrance views are stacked in one vertical layout set as
							// content, so the picture shows them together.
							LinearLayout shelf = new LinearLayout(host);
							shelf.setOrientation(LinearLayout.VERTICAL);
							for (Object view : (List<?>) answer.get("views")) {
								shelf.addView((View) view);
							}
							host.setContentView(shelf);
						}
					}, new Session());
		} else {
			// order_no is always passed, as an empty string when not given; targets other than
			// order_detail ignore it.
			entity.handleDispatch(HostRun.request(target, "order_no", System.getProperty("order_no", "")));
		}
		// The texts and picture below are taken only after every request has been answered.
		HostRun.settle();

		View window = host.getWindow().getDecorView();
		System.out.println("page: " + (host.getTopPage() == null ? "none" : host.getTopPage().getClass().getName()));
		System.out.println("shows: " + HostRun.texts(window));
		// The bitmap takes the decor view's laid-out size, which the Config qualifiers fix at 360
		// by 720 dp at hdpi.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode makes this draw real pixels, not an empty bitmap.
		window.draw(new Canvas(picture));
		File file = new File("target/wash-" + (target.isEmpty() ? "order" : target) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}
}
