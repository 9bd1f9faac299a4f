package map.android.baidu.carwash.request.data;

/**
 * Reply that carries only errno and errstr.
 */
public class VerifyCodeResult extends HttpResult {

	public VerifyCodeResult(int errno, String errstr) {
		super(errno, errstr);
	}
}
