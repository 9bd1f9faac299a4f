/*
 * Posts a car's plate number, brand, series and color as form fields, with a BDUSS cookie when one
 * is set, and reads the JSON reply into a CarSettingResult holding errno and errstr. A caller
 * creates the task with a callback, calls setCarInfo to fill the shared params map and bduss
 * field, then executes it. The overrides below supply the request's URL, method, body and headers,
 * and the parser for its reply.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.data.CarSettingResult;
import map.android.baidu.carwash.request.data.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PutCarSettingTask extends HttpTask {
    /**
     * Form fields for the POST body. Created empty in the constructor and filled only by
     * setCarInfo, so before that call getParams returns an empty map.
     */
    private Map<String, String> params;
    /**
     * Cookie value for the request. It stays null until setCarInfo runs, and a null or empty value
     * means no Cookie header is added.
     */
    private String bduss;

    @Override
    protected HttpResult parseResult(String result) {
        return parseCarSettingResult(result);
    }

    public PutCarSettingTask(RequestCallback listener, Class cls) {
        super(listener, cls);
        params = new HashMap<>();
    }

    @Override
    protected String buildUrl() {
        UrlBuilder urlBuilder = new UrlBuilder()
                .setHost("https://carwash.example/")
                .setUri("/carwash/car/bind")
                .applyCommonParams();
        // If build throws, the failure is only logged and null is returned as the URL.
        String url = null;
        try {
            url = urlBuilder.build();
        } catch (UrlBuilder.UrlBuildException e) {
            Logger.error("PutCarSettingTask", "Config url exception!!!!", e);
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
        // Without a bduss, the inherited headers go out unchanged.
        if (TextUtils.isEmpty(bduss)) {
            return headers;
        }
        headers.put("Cookie", String.format("BDUSS=%s", bduss));

        return headers;
    }

    /**
     * Each call writes the same seven keys, so a second call replaces every earlier value.
     */
    public void setCarInfo(String bduss, String num, String brandName, String brandId, 
            String seriesName, String seriesId, String colorName, String colorId) {
        this.bduss = bduss;
        params.put("car_no", num);
        params.put("car_brand", brandName);
        params.put("car_brand_id", brandId);
        params.put("car_series", seriesName);
        params.put("car_series_id", seriesId);
        params.put("car_color", colorName);
        params.put("car_color_id", colorId);
        Logger.debug("PutCarSettingTask", "post + " + params);
    }

    protected CarSettingResult parseCarSettingResult(String result) {
        // Starts as errno -1 with an empty errstr, so a reply that is not JSON, or that lacks
        // errno, reads as a failure. If errno parses but errstr is missing, that errno is kept and
        // errstr stays empty.
        CarSettingResult ret = new CarSettingResult(-1, "");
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
