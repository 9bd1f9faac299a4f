/*
 * Holds two unrelated static helpers: a licence plate check that combines a lookup in
 * ProvinceView.PROVINCES with a pattern for the rest, and a method that opens a URL in an external
 * browser from the host's application context.
 */
package map.android.baidu.carwash.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapframework.api2.ComAPIManager;

import java.util.regex.Pattern;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.widgets.ProvinceView;

public class PlateNumberUtils {

    /** After the province: one letter for the issuing city, then five letters or digits. */
    private static final Pattern PLATE_BODY = Pattern.compile("[A-Z][A-Z0-9]{5}");

    private PlateNumberUtils() {
    }

    /**
     * A plate is the province's short character (one of ProvinceView.PROVINCES) followed by six
     * upper-case characters, e.g. "京A12345" or "粤B8C9D0".
     */
    public static boolean isValidPlateNumber(String plate) {
        // Exactly seven chars: one province character and the six checked by PLATE_BODY.
        if (plate == null || plate.length() != 7) {
            return false;
        }
        String province = plate.substring(0, 1);
        boolean knownProvince = false;
        for (String p : ProvinceView.PROVINCES) {
            if (p.equals(province)) {
                knownProvince = true;
                break;
            }
        }
        // For "京A12345" the body "A12345" fits one letter then five letters or digits; "京a12345"
        // fails, because only upper-case letters are allowed.
        return knownProvince && PLATE_BODY.matcher(plate.substring(1)).matches();
    }

    /**
     * Opens the url in the device's browser, started from the host's application context.
     */
    public static void openWebPage(String url) {
        Context context = ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from an application context rather than an activity needs a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app to handle the URL the failure is only logged and nothing is shown to
            // the user.
            Logger.error("PlateNumberUtils", "no browser for " + url, e);
        }
    }
}
