/*
 * Shows a list of car colors for the user to pick from and returns the choice to the previous
 * page. createView inflates the list, starts a ConfigTask that loads configuration with the user's
 * BDUSS, and shows a loading state. On success the reply's cars_color list fills the adapter; on
 * an error or a reply without data, the error state is shown. Tapping a row goes back with that
 * color's value and name in a Bundle, and onDestroy detaches and cancels the task.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mapframework.api2.LoginResponse;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.ConfigInfo;
import map.android.baidu.carwash.request.task.ConfigTask;
import map.android.baidu.carwash.ui.adapter.CarColorSelAdapter;
import map.android.baidu.carwash.widgets.ActionBar;

public class CarSettingColorSelPage extends LoginPage {

    /**
     * Kept so reloadPage can run it again and onDestroy can cancel it; it is null after onDestroy.
     */
    private ConfigTask configTask;
    private ListView colorListView;
    private CarColorSelAdapter colorAdapter;

    @Override
    protected View createView() {
        // When pageContext is missing, no view is built and nothing below runs, so configTask
        // stays null.
        View view = null;
        if (pageContext == null) {
            return view;
        }
        view = pageContext.inflate(R.layout.car_setting_color_sel_layout);
        colorListView = (ListView) view.findViewById(R.id.listview);
        colorAdapter = new CarColorSelAdapter(pageContext.getInflater()); 
        colorListView.setAdapter(colorAdapter);
        colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keys cid and cname are the ones CarSettingPage.onBackFromOtherPage reads.
                // cid carries the item's value field and cname carries its name.
                Bundle bundle = new Bundle();
                // position indexes the adapter's current data.
                bundle.putString("cid", colorAdapter.getData().get(position).value);
                bundle.putString("cname", colorAdapter.getData().get(position).name);
                goBack(bundle);
            }

        });

        configTask = new ConfigTask(new RequestCallback<ConfigInfo>() {
            @Override
            public void onError(ErrorType error) {
                Logger.info("CarSetting", "error = " + error);
                showLoading(false);
                showError(true);
            }

            @Override
            public void onSuccess(ConfigInfo result) {
                Logger.info("CarSetting", "result = " + result);
                showLoading(false);
                // A reply without a data object is shown as an error rather than as an empty list.
                if (result == null || result.data == null) {
                    showError(true);
                } else {
                    colorAdapter.setData(result.data.cars_color);
                }
            }
        }, ConfigInfo.class, getBduss());
        configTask.execute();
        // Loading is shown right after execute, and both callbacks clear it.
        showLoading(true);
        return view;
    }

    @Override
    protected void reloadPage() {
        // Runs the same task again; the callbacks above handle its result as on first load.
        configTask.execute();
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.car_setting_sel_color_title);
    }

    @Override
    public void onDestroy() {
        if (configTask != null) {
            // The listener is cleared before cancel, so a reply that still arrives has no callback
            // into this page's views.
            configTask.setListener(null);
            configTask.cancel();
            configTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onLoginSuccess(LoginResponse loginResponse) {
    }

    @Override
    protected void onLoginError(int errcode, String errmsg, LoginResponse loginResponse) {
    }

    @Override
    protected void onPageReady() {
    }

}
