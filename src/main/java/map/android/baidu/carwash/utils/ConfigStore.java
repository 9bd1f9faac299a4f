/*
 * Process-wide holder of one ConfigInfo, mirrored in memory and in a private SharedPreferences
 * file as a single Gson JSON string. saveConfig writes both at once; getConfig answers from memory
 * and parses the stored JSON only while nothing is held, which is what lets a fresh process see
 * the config a previous run saved. Both methods are synchronized on the single instance.
 */
package map.android.baidu.carwash.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.data.ConfigInfo;

/**
 * Keeps the last config the server sent (car colours, brands, help links) in SharedPreferences as
 * JSON, so it outlasts the page that loaded it.
 */
public class ConfigStore {

    private static final String PREFS_NAME = "carwash_config";
    private static final String KEY_CONFIG = "config_json";
    private static ConfigStore instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private ConfigInfo config;

    private ConfigStore(Context context) {
        Context app = context.getApplicationContext();
        // The application context is used when there is one, so the long-lived singleton does not
        // hold on to an activity.
        prefs = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigStore getInstance(Context context) {
        // Only the first caller's context is used; contexts passed later are ignored.
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    public synchronized void saveConfig(ConfigInfo info) {
        config = info;
        // A null info stores a null string, which SharedPreferences treats as removing the key, so
        // a later getConfig returns null.
        prefs.edit().putString(KEY_CONFIG, info == null ? null : gson.toJson(info)).apply();
    }

    /**
     * @return the last saved config, or null when none was saved or the stored JSON is unreadable
     */
    public synchronized ConfigInfo getConfig() {
        // While nothing is held in memory the preferences are read again on every call, including
        // after a failed parse.
        if (config == null) {
            String json = prefs.getString(KEY_CONFIG, null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    config = gson.fromJson(json, ConfigInfo.class);
                } catch (RuntimeException e) {
                    Logger.error("ConfigStore", "stored config unreadable", e);
                }
            }
        }
        return config;
    }
}
