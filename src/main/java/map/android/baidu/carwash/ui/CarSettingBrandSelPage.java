/*
 * Two-level picker over one list view and one adapter: loadData fetches the config, showBrands
 * fills the rows with brand names, a tap switches to showSeries, and a series tap returns its ids
 * and names. selectedBrand is the shared state telling which level the rows hold. Back steps from
 * series to brands before leaving, and the config request is replaced on reload and detached on
 * destroy.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.mapframework.api2.ComAPIManager;

import java.util.List;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.ConfigInfo;
import map.android.baidu.carwash.request.task.ConfigTask;
import map.android.baidu.carwash.widgets.ActionBar;

/**
 * Lists the car brands of the config, then the series of the brand tapped. A series goes back to
 * the previous page as "bid", "bname", "sid" and "sname"; back from the series shows the brands
 * again.
 */
public class CarSettingBrandSelPage extends WashPage {

    /**
     * The request in flight, or null; cancelled before a new one starts and when the page is
     * destroyed.
     */
    private ConfigTask configTask;
    /**
     * Holds brand names or series names, depending on selectedBrand.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Null until the first good reply, and set only there.
     */
    private List<ConfigInfo.ItemBrand> brands;
    /** The brand whose series are listed, null while the brands are. */
    private ConfigInfo.ItemBrand selectedBrand;

    @Override
    protected View createContentView() {
        View view = pageContext.inflate(R.layout.car_setting_brand_sel_page);
        ListView listView = (ListView) view.findViewById(R.id.brand_sel_list);
        // An ArrayAdapter given only a layout id needs that layout's root to be a TextView; given
        // pageContext, it inflates through the component's resources.
        adapter = new ArrayAdapter<String>(pageContext, R.layout.car_setting_brand_sel_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes brands or selectedBrand.series, in the order the show methods
                // added their names.
                if (selectedBrand == null) {
                    showSeries(brands.get(position));
                } else {
                    ConfigInfo.ItemSeries series = selectedBrand.series.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("bid", selectedBrand.id);
                    bundle.putString("bname", selectedBrand.name);
                    bundle.putString("sid", series.id);
                    bundle.putString("sname", series.name);
                    // The previous page reads the four keys from this bundle.
                    goBack(bundle);
                }
            }
        });
        // Called after the adapter exists, since the callbacks write into it.
        loadData();
        return view;
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.brand_sel_title);
    }

    @Override
    protected void loadData() {
        if (configTask != null) {
            // The listener is cleared before cancel, so a reply of the old task cannot reach this
            // page.
            configTask.setListener(null);
            configTask.cancel();
        }
        showLoading(true);
        configTask = new ConfigTask(new RequestCallback<ConfigInfo>() {
            @Override
            public void onError(ErrorType error) {
                Logger.info("CarSettingBrandSel", "error = " + error);
                showLoading(false);
                showError(true);
            }

            @Override
            public void onSuccess(ConfigInfo result) {
                showLoading(false);
                // A failed reply, missing data or missing brands all show the same error.
                if (result == null || !result.isOk() || result.data == null || result.data.car_brands == null) {
                    showError(true);
                } else {
                    brands = result.data.car_brands;
                    showBrands();
                }
            }
        }, ConfigInfo.class, ComAPIManager.getComAPIManager().getAccountApi().getBDUSS());
        configTask.execute();
    }

    private void showBrands() {
        // Reset first, so taps from now on read brands.
        selectedBrand = null;
        getActionBar().setTitle(R.string.brand_sel_title);
        adapter.clear();
        for (ConfigInfo.ItemBrand brand : brands) {
            adapter.add(brand.name);
        }
    }

    /** A brand without series stays unchosen, with a toast. */
    private void showSeries(ConfigInfo.ItemBrand brand) {
        // Null and empty series both stop here, keeping the brand list shown.
        if (brand.series == null || brand.series.isEmpty()) {
            showToast(getString(R.string.brand_sel_no_series));
            return;
        }
        selectedBrand = brand;
        getActionBar().setTitle(R.string.brand_sel_series_title);
        adapter.clear();
        for (ConfigInfo.ItemSeries series : brand.series) {
            adapter.add(series.name);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (selectedBrand != null) {
            showBrands();
            return true;
        }
        // False hands back handling on while the brands are shown.
        return false;
    }

    @Override
    public void onDestroy() {
        if (configTask != null) {
            // The same detach as in loadData, then the field is cleared.
            configTask.setListener(null);
            configTask.cancel();
            configTask = null;
        }
        super.onDestroy();
    }
}
