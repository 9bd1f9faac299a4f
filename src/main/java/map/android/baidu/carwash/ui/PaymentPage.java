/*
 * Shared step from order to payment. A subclass passes its order-submission result to
 * handlePutOrderResult, which starts payment through the platform pay API only for an OK result
 * that carries data, and otherwise shows the server's error as a toast. Subclasses can show
 * request failures with showRequestError.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.PayCallback;

import java.util.Map;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback.ErrorType;
import map.android.baidu.carwash.request.data.PutOrderResult;
import map.android.baidu.carwash.request.task.PutOrderTask;

/**
 * Base for pages that submit an order and hand its server data to the pay API. Subclasses receive
 * payment status through onPayStatusChanged.
 */
public abstract class PaymentPage extends LoginPage {
    private PutOrderTask putOrderTask;

    /**
     * A network error shows the localized message, any other type shows its enum name, and null
     * shows nothing.
     */
    protected void showRequestError(ErrorType errorType) {
        if (errorType == ErrorType.ERROR_NETWORK) {
            Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();
        } else if (errorType != null) {
            Toast.makeText(getActivity(), errorType.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void handlePutOrderResult(PutOrderResult putOrderResult) {
            Logger.info("PaymentPage", "get order data " + (putOrderResult != null ? putOrderResult.data : null));
        // A null result is only logged, and no toast appears.
        if (putOrderResult != null && putOrderResult.data != null
                && putOrderResult.isOk()) {
            requestPay(putOrderResult);
        } else if (putOrderResult != null) {
            Toast.makeText(getActivity(), putOrderResult.getError(), Toast.LENGTH_SHORT).show();
            Logger.info("PaymentPage", "get order error " + putOrderResult.getErrno());
        }
    }

    private void requestPay(PutOrderResult orderResult) {
        Map<String, String> serverMap = orderResult.data;
        // The server's order map is handed over as it is, as the parameters of the pay request.
        ComAPIManager.getComAPIManager().getPayAPI().requestPay(serverMap, new PayCallback() {
            @Override
            public void onPayStatusChanged(int status, Bundle extra) {
                PaymentPage.this.onPayStatusChanged(status, extra);
            }
        });
    }

    protected abstract void onPayStatusChanged(int status, Bundle extra);

    @Override
    public void onDestroy() {
        // The listener is detached before cancelling so that a late response is not delivered to
        // this page.
        if (putOrderTask != null) {
            putOrderTask.setListener(null);
            putOrderTask.cancel();
            putOrderTask = null;
        }
        super.onDestroy();
    }
}
