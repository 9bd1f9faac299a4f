/*
 * Built only with an explicit errno and errstr, since no no-argument constructor exists.
 */
package map.android.baidu.carwash.request.data;

/**
 * Reply that carries only errno and errstr.
 */
public class CarSettingResult extends HttpResult {

	public CarSettingResult(int errno, String errstr) {
		super(errno, errstr);
	}
}
