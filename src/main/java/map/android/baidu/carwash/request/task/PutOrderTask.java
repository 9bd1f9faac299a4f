/*
 * Places an order by posting a single form field, data, whose value is a JSON object built from
 * the order's car, contact, reservation, location, amount, coupon, provider and package values,
 * with a BDUSS cookie when set. The reply's errno and errstr, plus its data object flattened to
 * string values, are read into a PutOrderResult. setOrderParams fills the params map and bduss
 * field before getParams and getHeaders read them.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.data.HttpResult;
import map.android.baidu.carwash.request.data.PutOrderResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PutOrderTask extends HttpTask {

    /**
     * Holds one key, data, containing the serialized order JSON; it is empty until setOrderParams
     * runs.
     */
    private Map<String, String> params;
    private String bduss;

    @Override
    protected HttpResult parseResult(String result) {
        return parsePutOrderResult(result);
    }

    public PutOrderTask(RequestCallback listener, Class cls) {
        super(listener, cls);
        params = new HashMap<>();
    }

    @Override
    protected String buildUrl() {
        UrlBuilder urlBuilder = new UrlBuilder()
                .setHost("https://carwash.example/")
                .setUri("/carwash/order/add")
                .applyCommonParams();
        // A UrlBuildException is logged and null is returned as the URL.
        String url = null;
        try {
            url = urlBuilder.build();
        } catch (UrlBuilder.UrlBuildException e) {
            Logger.error("PutOrderTask", "Config url exception!!!!", e);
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
        // No bduss means the inherited headers are sent without a Cookie.
        if (TextUtils.isEmpty(bduss)) {
            return headers;
        }
        headers.put("Cookie", String.format("BDUSS=%s", bduss));

        return headers;
    }

    /**
     * Every argument is optional. A null value is left out of the JSON rather than sent as null,
     * and amounts, ids and coordinates pass through exactly as the strings given.
     */
    public void setOrderParams(String bduss, String carNo, String mobile,
                               String notes, String reserveStartTime, String reserveEndTime, String citycode,
                               String reserveAddress, String totalAmount, String payAmount, String couponAmount,
                               String couponNo, String couponType, String longitude, String latitude,
                               String providerId, String packageId, String packageItemId) {
        this.bduss = bduss;
        // All order values go into this one object rather than separate form fields, so the server
        // receives them together under the single data key.
        JSONObject data = new JSONObject();
        try {
            if (carNo != null) {
                data.put("car_no", carNo);
            }

            if (mobile != null) {
                data.put("mobile", mobile);
            }

            if (notes != null) {
                data.put("notes", notes);
            }

            if (reserveStartTime != null) {
                data.put("reserve_start_time", reserveStartTime);
            }

            if (reserveEndTime != null) {
                data.put("reserve_end_time", reserveEndTime);
            }

            if (citycode != null) {
                // The citycode argument is sent under the key city_id.
                data.put("city_id", citycode);
            }

            if (reserveAddress != null) {
                data.put("reserve_address", reserveAddress);
            }
            if (totalAmount != null) {
                data.put("total_amount", totalAmount);
            }
            if (payAmount != null) {
                data.put("pay_amount", payAmount);
            }
            if (couponAmount != null) {
                data.put("coupon_amount", couponAmount);
            }
            if (couponNo != null) {
                data.put("coupon_no", couponNo);
            }
            if (couponType != null) {
                data.put("coupon_type", couponType);
            }
            if (longitude != null) {
                data.put("longitude", longitude);
            }

            if (latitude != null) {
                data.put("latitude", latitude);
            }

            if (providerId != null) {
                data.put("provider_id", providerId);
            }

            // The package member is added even when both package ids are null, in which case it is
            // the empty object {}.
            JSONObject packageOb = new JSONObject();
            if (packageId != null) {
                packageOb.put("package_id", packageId);
            }

            if (packageItemId != null) {
                packageOb.put("package_item_id", packageItemId);
            }
            
            data.put("package", packageOb);
            
        } catch (JSONException e) {
            // If a put throws, the keys added before it are still serialized and sent below.
            e.printStackTrace();
        }
        Logger.debug("tag", "order para = " + data.toString());
        // A second call to setOrderParams replaces this single entry, so values from an earlier
        // order never mix with new ones.
        params.put("data", data.toString());
        Logger.debug("PutOrderTask", "post + " + params);
    }

    protected PutOrderResult parsePutOrderResult(String result) {
        Logger.debug("result", result);
        // Starts at errno -1 with an empty errstr, so an unparseable reply is a failure.
        PutOrderResult ret = new PutOrderResult(-1, "");
        JSONObject json;

        try {
            json = new JSONObject(result);
            ret.setErrno(json.getInt("errno"));
            ret.setErrstr(json.getString("errstr"));
            // The data map is replaced only after errno and errstr have both parsed.
            ret.data = new HashMap<>();
            JSONObject jsonData = json.getJSONObject("data");
            Iterator<String> it = jsonData.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Members of other JSON types, such as booleans, doubles or JSONObject.NULL, are
                // dropped. Example: {"order_id":123,"pay_url":"x","paid":false} gives order_id as
                // "123" and pay_url as "x", with no entry for paid.
                Object value = jsonData.get(key);
                if (value instanceof String) {
                    ret.data.put(key, (String) value);
                } else if (value instanceof Integer || value instanceof Long) {
                    ret.data.put(key, String.valueOf(value));
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    ret.data.put(key, value.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply with errno 0 but no data object, or with a data member that cannot be read,
            // becomes errno -1 so it is not reported as a placed order. For example,
            // {"errno":0,"errstr":"ok"} with no data ends as -1. Entries read before the failure
            // stay in the map.
            if (ret.getErrno() == 0) {
                ret.setErrno(-1);
            }
        }

        return ret;
    }
}
