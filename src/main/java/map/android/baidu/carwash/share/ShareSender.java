/*
 * Sends a ShareParams to the host's share API as a fresh Bundle copy.
 */
package map.android.baidu.carwash.share;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.component.comcore.exception.ComException;

/**
 * Hands a share to the host's share service, which opens the chosen platform.
 */
public class ShareSender {

    /**
     * @throws ComException when the host refuses the share
     */
    public void send(ShareParams params) throws ComException {
        // Any ComException from the host propagates to the caller.
        ComAPIManager.getComAPIManager().getShareApi().share(params.toBundle());
    }
}
