package map.android.baidu.carwash.request.data;

/**
 * Reply of the order cancel request: errno and errstr only.
 */
public class CancelOrderResult extends HttpResult {
}
