/*
 * Tells whether the device has a network it can use right now, answering false whenever the
 * context, the connectivity service or the active network is missing.
 */
package map.android.baidu.carwash.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when the device has an active, connected network
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is still connecting or is disconnected counts as unavailable.
        return info != null && info.isConnected();
    }
}
