/*
 * Process-wide wrapper over one private SharedPreferences file holding string values. The help URL
 * and the coupon text each have a fixed key with named setters, and getString and putString let
 * pages store any other key in the same file.
 */
package map.android.baidu.carwash.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store in SharedPreferences: the help page URL and the coupon help from the
 * config, and whatever a page keeps between runs (the address history).
 */
public class HelpConfig {

    private static final String PREFS_NAME = "carwash_help";
    private static final String KEY_HELP = "help_url";
    private static final String KEY_COUPON_HOWTO_GET = "coupon_howto_get";
    private static HelpConfig instance;

    private final SharedPreferences prefs;

    private HelpConfig(Context context) {
        Context app = context.getApplicationContext();
        // The application context is preferred so the singleton does not keep an activity alive.
        prefs = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HelpConfig getInstance(Context context) {
        // The first context passed decides the instance for the whole process.
        if (instance == null) {
            instance = new HelpConfig(context);
        }
        return instance;
    }

    public void setHelp(String helpUrl) {
        putString(KEY_HELP, helpUrl);
    }

    public String getHelpUrl() {
        return getString(KEY_HELP);
    }

    public void setCouponHowToGet(String howToGet) {
        putString(KEY_COUPON_HOWTO_GET, howToGet);
    }

    /**
     * @return the stored value, or null when the key was never stored
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply commits the change in memory at once and writes the file in the background, so a
        // getString right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
