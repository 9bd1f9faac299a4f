/*
 * Sends usage events to the app log through Logger under one tag, through a single eagerly built
 * instance. The three entry points without a parameter log the key unchanged, and addRecord
 * appends one query-style parameter.
 */
package map.android.baidu.carwash.utils;

import map.android.baidu.carwash.log.Logger;

/**
 * Usage statistics: each event goes to the log, as a line "key" or "key?param=value".
 */
public class NaviStats {

    private static final String TAG = "NaviStats";
    private static final NaviStats INSTANCE = new NaviStats();

    private NaviStats() {
    }

    public static NaviStats getInstance() {
        return INSTANCE;
    }

    /**
     * Records an event with one parameter, e.g. ("NewNaviPG.washShow", "c", "131") is logged as
     * "NewNaviPG.washShow?c=131".
     */
    public void addRecord(String key, String param, String value) {
        // String concatenation turns any null part into the word "null" instead of failing.
        record(key + "?" + param + "=" + value);
    }

    public void onEvent(String key) {
        record(key);
    }

    public void addStat(String key) {
        record(key);
    }

    public void record(String key) {
        Logger.info(TAG, key);
    }
}
