/*
 * Base class for every request task. execute asks the subclass for the URL, method, headers,
 * params and body, wraps them in a Volley StringRequest and queues it on RequestManager. A reply
 * goes through parseResult, by default a Gson parse into the class given at construction, and then
 * to the listener's onSuccess. Any Volley error becomes ERROR_NETWORK. The pending request is kept
 * in a field so that cancel can stop it, and it is cleared once either callback runs.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.RequestManager;
import map.android.baidu.carwash.request.data.HttpResult;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

/**
 * 网络请求任务抽象基类
 * 
 * @param <T>
 *            HttpResult子类
 */
public abstract class HttpTask<T extends HttpResult> {

	private static String tag = "HttpAsyncTask";
	/**
	 * Set by execute and cleared in both callbacks, so it is non-null only while a request is
	 * pending, and cancel does nothing otherwise.
	 */
	private StringRequest request = null;
	/**
	 * Read when the response arrives, not when execute runs, so calling setListener after execute
	 * redirects that result.
	 */
	private RequestCallback<T> listener = null;
	private final Class<T> clazz;

	/**
	 * 构造函数
	 * 
	 * @param listener
	 *            请求结果监听器
	 * @param clazz
	 *            T类名
	 */
	public HttpTask(RequestCallback<T> listener, Class<T> clazz) {
		this.listener = listener;
		this.clazz = clazz;
	}

	/**
	 * 构建请求URL
	 * 
	 * @return 请求URL
	 */
	protected abstract String buildUrl();

	/**
	 * 构建请求方法（get/post）
	 * 
	 * @return Method.get/Method.post
	 */
	protected int getMethod() {
		return Request.Method.GET;
	}

	/**
	 * 请求头
	 */
	protected Map<String, String> getHeaders() {
		// Returns a fresh mutable map on each call, so subclasses can put a Cookie into it.
		return new HashMap<String, String>();
	}

	/**
	 * 请求参数
	 */
	protected Map<String, String> getParams() {
		return null;
	}

	/**
	 * 数据体
	 */
	protected byte[] getBody() {
		return null;
	}

	/**
	 * 解析网络返回数据
	 * 
	 * @param result
	 *            网络返回数据
	 * @return T类对象
	 */
	protected T parseResult(String result) {
		T res = null;
		// A null or empty reply yields null, and a Gson failure does too; that null is passed
		// straight to onSuccess.
		if (!TextUtils.isEmpty(result)) {
			Logger.debug(tag + "- " + getClass().getName(), result);

			try {
				res = new Gson().fromJson(result, clazz);
			} catch (Exception e) {
				Logger.warn(tag, getClass().getName());
				Logger.error(tag, "Parse exception!!!!", e);
			}
		}
		return res;
	}

	/**
	 * 发起网络请求
	 */
	public final void execute() {
		String url = buildUrl();
		Logger.debug(tag, "the url -- " + url);
		// With an empty URL nothing is queued and neither listener method is ever called.
		if (TextUtils.isEmpty(url)) {
			Logger.warn(tag, "Request URL is null!!!");
		} else {
			request = new StringRequest(getMethod(), url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Logger.debug(tag, response);
							if (listener != null) {
								listener.onSuccess(parseResult(response));
							}
							// Cleared after the callback so that a later cancel() finds nothing to
							// cancel.
							request = null;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.error(tag, "error " + error.getMessage());
							if (listener != null) {
								listener.onError(RequestCallback.ErrorType.ERROR_NETWORK);
							}
							request = null;
						}
					}) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return HttpTask.this.getParams();
				};

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return HttpTask.this.getHeaders();
				};

				@Override
				public byte[] getBody() throws AuthFailureError {
					// Uses the subclass body if it is non-null; otherwise it uses Volley's default
					// body, which form-encodes getParams.
					return HttpTask.this.getBody() != null ? HttpTask.this.getBody() : super.getBody();
				};
			};

			// 6000 ms initial timeout, one retry, backoff multiplier 1.
			request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
			RequestManager.INSTANCE.addRequest(request);
		}
	}

	/**
	 * 设置请求结果监听器
	 * 
	 * @param listener
	 *            请求结果监听器
	 */
	public void setListener(RequestCallback<T> listener) {
		this.listener = listener;
	}

	/**
	 * 取消请求
	 */
	public void cancel() {
		if (request != null && !request.isCanceled()) {
			request.cancel();
		}
	}
}
