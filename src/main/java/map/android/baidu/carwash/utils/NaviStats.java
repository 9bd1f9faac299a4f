package map.android.baidu.carwash.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import map.android.baidu.carwash.log.Logger;

/**
 * Usage statistics for the host. Each event is kept in memory, in the order it happened, and
 * logged; the host (or a test) reads them back through getRecords.
 */
public class NaviStats {

    private static final String TAG = "NaviStats";
    /** Oldest records are dropped beyond this many, so a long session cannot grow without bound. */
    private static final int MAX_RECORDS = 500;
    private static final NaviStats INSTANCE = new NaviStats();

    private final List<String> records = new ArrayList<String>();

    private NaviStats() {
    }

    public static NaviStats getInstance() {
        return INSTANCE;
    }

    /**
     * Records an event with one parameter, e.g. ("NewNaviPG.washShow", "c", "131") is kept as
     * "NewNaviPG.washShow?c=131".
     */
    public void addRecord(String key, String param, String value) {
        keep(key + "?" + param + "=" + value);
    }

    public void onEvent(String key) {
        keep(key);
    }

    public void addStat(String key) {
        keep(key);
    }

    public void record(String key) {
        keep(key);
    }

    public synchronized List<String> getRecords() {
        return Collections.unmodifiableList(new ArrayList<String>(records));
    }

    private synchronized void keep(String record) {
        if (records.size() >= MAX_RECORDS) {
            records.remove(0);
        }
        records.add(record);
        Logger.info(TAG, record);
    }
}
