/*
 * Base of the reply types: errno and errstr with the isOk test, the status setters that map onto
 * them, and parseLong, which subclasses use to read numbers sent as text.
 */
package map.android.baidu.carwash.request.data;

/**
 * Common head of every server reply: {"errno": 0, "errstr": "..."}. errno 0 means success; a reply
 * that carries no errno reads as -1, a failure.
 */
public class HttpResult {
	public int errno = -1;
	public String errstr = "";

	public HttpResult() {
	}

	/**
	 * Lets reply types be built with a code and message of the caller's choosing.
	 */
	public HttpResult(int errno, String errstr) {
		this.errno = errno;
		this.errstr = errstr;
	}

	public boolean isOk() {
		return errno == 0;
	}

	public int getErrno() {
		return errno;
	}

	/** The server's message, never null. */
	public String getError() {
		return errstr == null ? "" : errstr;
	}

	public void setErrno(int errno) {
		this.errno = errno;
	}

	public void setErrstr(String errstr) {
		this.errstr = errstr;
	}

	/** Same as setErrno: the status code of the reply is its errno. */
	public void setStatusCode(int code) {
		setErrno(code);
	}

	/** Same as setErrstr. */
	public void setStatusDesc(String desc) {
		setErrstr(desc);
	}

	/** A number sent as text, or fallback when it is missing or not a whole number. */
	static long parseLong(String text, long fallback) {
		try {
			// trim on null throws NullPointerException, which is caught along with
			// NumberFormatException: " 12 " gives 12, while null or "1.5" gives the fallback.
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
