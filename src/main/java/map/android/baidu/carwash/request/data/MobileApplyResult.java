package map.android.baidu.carwash.request.data;

/**
 * Reply that carries only errno and errstr.
 */
public class MobileApplyResult extends HttpResult {

	public MobileApplyResult(int errno, String errstr) {
		super(errno, errstr);
	}
}
