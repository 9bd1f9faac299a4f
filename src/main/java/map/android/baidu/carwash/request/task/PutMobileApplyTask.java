/*
 * Posts a mobile number and the verification code for it as form fields, with a BDUSS cookie when
 * one is set. The JSON reply is parsed into a MobileApplyResult holding only errno and errstr.
 * setVerifyParams fills the params map and bduss field that getParams and getHeaders read later;
 * without that call the body is empty and no cookie is sent.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.data.HttpResult;
import map.android.baidu.carwash.request.data.MobileApplyResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PutMobileApplyTask extends HttpTask {

    /**
     * Holds only the mobile and code keys, and is empty until setVerifyParams runs.
     */
    private Map<String, String> params;
    private String bduss;

    @Override
    protected HttpResult parseResult(String result) {
        return parseMobileApplyResult(result);
    }

    public PutMobileApplyTask(RequestCallback listener, Class cls) {
        super(listener, cls);
        params = new HashMap<>();
    }

    @Override
    protected String buildUrl() {
        UrlBuilder urlBuilder = new UrlBuilder()
                .setHost("https://carwash.example/")
                .setUri("/carwash/verify/verify")
                .applyCommonParams();
        // A UrlBuildException is logged and the URL is left null.
        String url = null;
        try {
            url = urlBuilder.build();
        } catch (UrlBuilder.UrlBuildException e) {
            Logger.error("PutMobileApplyTask", "Config url exception!!!!", e);
        }
        return url;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = super.getHeaders();
        // A null or empty bduss leaves the inherited headers without a Cookie.
        if (TextUtils.isEmpty(bduss)) {
            return headers;
        }
        headers.put("Cookie", String.format("BDUSS=%s", bduss));

        return headers;
    }

    /**
     * Calling this again overwrites both keys and the bduss.
     */
    public void setVerifyParams(String bduss, String mobile, String verifyCode) {
        this.bduss = bduss;
        params.put("mobile", mobile);
        params.put("code", verifyCode);
        Logger.debug("PutMobileApplyTask", "post + " + params);
    }

    protected MobileApplyResult parseMobileApplyResult(String result) {
        // The raw reply is logged before parsing.
        Logger.debug("PutMobileApplyTask", result);
        // Defaults to errno -1 with an empty errstr, so malformed JSON or a missing errno is
        // reported as a failure. If errno parses but errstr is missing, errno keeps its parsed
        // value.
        MobileApplyResult ret = new MobileApplyResult(-1, "");
        JSONObject json;
        try {
            json = new JSONObject(result);
            ret.setErrno(json.getInt("errno"));
            ret.setErrstr(json.getString("errstr"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;

    }

}
