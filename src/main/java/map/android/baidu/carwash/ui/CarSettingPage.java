/*
 * Lets the user enter a plate number, made of a province prefix picked in a ProvinceView plus
 * typed characters, then pick a brand with series and a color on separate pages, and post the
 * result with PutCarSettingTask. Initial values come from the page arguments through bindData, and
 * brand and color choices come back through onBackFromOtherPage. The brand, series and color
 * fields are shared state: each update path writes them, isFormValid reads them, and each change
 * calls updateConfirmButton with that check. A successful post, and a back press while the picker
 * is hidden, both return to the previous page with type key_car_setting.
 */
package map.android.baidu.carwash.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.LoginResponse;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.CarSettingResult;
import map.android.baidu.carwash.request.task.PutCarSettingTask;
import map.android.baidu.carwash.utils.NaviStats;
import map.android.baidu.carwash.utils.PlateNumberUtils;
import map.android.baidu.carwash.utils.ViewUtils;
import map.android.baidu.carwash.widgets.ActionBar;
import map.android.baidu.carwash.widgets.ColorView;
import map.android.baidu.carwash.widgets.ProvinceView;

public class CarSettingPage extends LoginPage implements View.OnClickListener {

    private RelativeLayout carBrandLayout;
    private RelativeLayout carColorLayout;
    private TextView carBrandText, carColorText;
    private EditText plateNumEdit;
    private TextView provinceText;
    private Button confirmButton;
    /**
     * Ids and names of the chosen brand, series and color. They are set by bindData or
     * onBackFromOtherPage and sent unchanged on confirm, so any of them may be null.
     */
    private String brandName, brandId, seriesName, seriesId, colorName, colorId;
    private ColorView colorIcon;
    /**
     * Created in createProvincePicker and kept hidden until the province text is tapped.
     */
    private ProvinceView provincePicker;

    @Override
    protected View createView() {
        View view = null;
        // Without a pageContext the page has no view, and none of the widget fields are set.
        if (pageContext == null) {
            return view;
        }

        view = pageContext.inflate(R.layout.car_setting_layout);
        carBrandLayout = (RelativeLayout) view.findViewById(R.id.car_brand_layout);
        carColorLayout = (RelativeLayout) view.findViewById(R.id.car_color_layout);
        carBrandText = (TextView) view.findViewById(R.id.car_setting);
        carColorText = (TextView) view.findViewById(R.id.car_color);
        confirmButton = (Button) view.findViewById(R.id.setting_confirm);
        confirmButton.setOnClickListener(this);
        carBrandLayout.setOnClickListener(this);
        carColorLayout.setOnClickListener(this);
        plateNumEdit = (EditText) view.findViewById(R.id.plate_num);
        provinceText = (TextView) view.findViewById(R.id.province);
        colorIcon = (ColorView) view.findViewById(R.id.color_icon);
        view.findViewById(R.id.province).setOnClickListener(this);
        plateNumEdit.setFocusableInTouchMode(true);
        plateNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // Two listeners share the plate field: onTextChanged re-checks the form, and
        // afterTextChanged forces upper case.
        plateNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The form is re-checked on every keystroke, so the confirm button follows the
                // plate length.
                updateConfirmButton(isFormValid());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @SuppressLint("DefaultLocale") 
            @Override
            public void afterTextChanged(Editable edt) {
                try {
                    String text = edt.toString();
                    char[] chars = text.toCharArray();
                    // Upper-case the plate number as soon as a lowercase letter is typed
                    for (int i = 0; i < chars.length; i++) {
                        int c = chars[i];
                        // Only ASCII a to z (97 to 122) trigger the rewrite; other characters are
                        // left as typed. Finding one lowercase letter upper-cases the whole text.
                        if (c >= 97 && c <= 122) {
                            String plate = plateNumEdit.getText().toString();
                            // The cursor goes just after the first occurrence of that letter.
                            // Example: typing b after A1 gives A1b, index 2, text A1B, cursor 3.
                            // setText fires this watcher again, and that pass finds no lowercase
                            // letter, which ends the cycle.
                            int index = plate.indexOf(chars[i]);
                            plateNumEdit.setText(plate.toUpperCase());
                            plateNumEdit.setSelection(index + 1);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // bindData runs before the default below, so a province passed in the arguments wins over
        // PROVINCES[0].
        bindData(getArguments());
        if (TextUtils.isEmpty(provinceText.getText())) {
            provinceText.setText(ProvinceView.PROVINCES[0]);
        }
        // Sets the first button state only after the arguments and the default province are
        // applied.
        updateConfirmButton(isFormValid());

        NaviStats.getInstance().onEvent("CarSettingPagePG.Show");
        return view;
    }

    @Override
    protected View createProvincePicker() {
        provincePicker = new ProvinceView(getActivity());
        // Each selection comes back through provinceListener, which updates the text and the
        // button.
        provincePicker.setup(getComToken(), provinceListener);
        provincePicker.setVisibility(View.GONE);
        return provincePicker;
    }

    private void bindData(Bundle bundle) {
        Logger.info("CarSetting", "bindData b = " + bundle);
        // A null bundle leaves every field and label untouched.
        if(bundle != null) {

            String province = bundle.getString("province");
            String carNum = bundle.getString("car_num");
            // All six brand, series and color fields are stored even when empty, while the labels
            // below change only for non-empty values.
            brandName = bundle.getString("brand_name");
            brandId = bundle.getString("brand_id");
            seriesName = bundle.getString("series_name");
            seriesId = bundle.getString("series_id");
            colorName = bundle.getString("color_name");
            colorId = bundle.getString("color_id");
            if (!TextUtils.isEmpty(province)) {
                provinceText.setText(province);
            }
            if (!TextUtils.isEmpty(carNum)) {
                plateNumEdit.setText(carNum);
            }
            // The brand label needs all four brand and series values; with a partial set the label
            // keeps its layout text, but the fields still hold what was passed.
            if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(brandName)
                    && !TextUtils.isEmpty(seriesId) && !TextUtils.isEmpty(seriesName)) {
                carBrandText.setText(brandName + " " + seriesName);
            }
            if (!TextUtils.isEmpty(colorName)) {
                carColorText.setText(colorName);
            }
            // Shows or hides the color swatch according to the colorId just read.
            refreshColorView();
        }
    }

    private RequestCallback<CarSettingResult> carSettingListener = new RequestCallback<CarSettingResult>() {

        @Override
        public void onError(ErrorType error) {
            Logger.info("CarSetting", error.toString());
            Toast.makeText(getActivity(), getResources().
                    getString(R.string.car_setting_bind_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(CarSettingResult result) {
            Logger.info("CarSetting", result.toString());
            // Only errno 0 counts as bound; any other errno shows the same failure toast as
            // onError.
            if (result.getErrno() == 0) {
                Bundle bundle = new Bundle();
                // Uses the same type value that onBackPressed sends.
                bundle.putString("type", "key_car_setting");
                goBack(bundle);
            } else {
                Toast.makeText(getActivity(), getResources().
                        getString(R.string.car_setting_bind_failed), Toast.LENGTH_SHORT).show();
            }
        }

    };

    private void submitCarSetting(String num, String brandName, String brandId, 
            String seriesName, String seriesId, String colorName, String colorId) {
        // A new task is made for each confirm, and the shared carSettingListener handles every
        // reply.
        PutCarSettingTask putCarSettingTask = new PutCarSettingTask(carSettingListener, CarSettingResult.class);
        // num already includes the province prefix, and the cookie value comes from getBduss.
        putCarSettingTask.setCarInfo(getBduss(), num, brandName, brandId, seriesName, seriesId, colorName, colorId);
        putCarSettingTask.execute();
    }

    @Override
    protected void reloadPage() {
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.car_setting_title);
    }

    @Override
    public void onClick(View view) {
        // Runs for every click, so the soft keyboard is closed before any picker or page opens.
        hideKeyboard();
        switch (view.getId()) {
            case R.id.province:
                selectProvince(provinceText.getText().toString());
                break;
            case R.id.car_brand_layout:
                // Opens the brand page with no arguments; its choice arrives later in
                // onBackFromOtherPage.
                ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).
                navigateTo(CarSettingBrandSelPage.class, null);
                break;
            case R.id.car_color_layout:
                ComAPIManager.getComAPIManager().getNavigateApi(getComToken()).
                navigateTo(CarSettingColorSelPage.class, null);
                break;
            case R.id.setting_confirm:
                NaviStats.getInstance().onEvent("CarSettingPagePG.ConfirmBtnClick");
                // The full plate is the province text followed by the typed part; for example,
                // province X and A12345 give XA12345.
                String number = provinceText.getText().toString() + plateNumEdit.getText().toString(); 
                // The format is checked here because isFormValid only tests the typed length and
                // the other fields, so an enabled button does not mean a valid plate.
                if (PlateNumberUtils.isValidPlateNumber(number)) {
                    submitCarSetting(number, brandName, brandId, seriesName, seriesId, colorName, colorId);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.car_setting_number_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onLoginSuccess(LoginResponse loginResponse) {
    }

    @Override
    protected void onLoginError(int errcode, String errmsg, LoginResponse loginResponse) {
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open province picker; otherwise the page leaves with type
        // key_car_setting. Returning true marks every back press as handled here.
        if (provincePicker.isShown()) {
            provincePicker.hide();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("type", "key_car_setting");
            goBack(bundle);
        }
        return true;
    }

    @Override
    public void onBackFromOtherPage(Bundle bundle) {
        super.onBackFromOtherPage(bundle);
        if (bundle != null) {
            String bid = bundle.getString("bid");
            String bname = bundle.getString("bname");
            String sid = bundle.getString("sid");
            String sname = bundle.getString("sname");
            String cid = bundle.getString("cid");
            String cname = bundle.getString("cname");
            // Brand page results (bid, bname, sid, sname) are applied only as a full set. A bundle
            // from the color page has none of them and leaves the brand unchanged.
            if (!TextUtils.isEmpty(bid) && !TextUtils.isEmpty(bname)
                    && !TextUtils.isEmpty(sid) && !TextUtils.isEmpty(sname)) {
                brandName = bname;
                brandId = bid;
                seriesName = sname;
                seriesId = sid;
                carBrandText.setText(bname + " " + sname);
            }
            // Color is applied when cname is non-empty. cid is copied with it even if empty, which
            // then hides the swatch in refreshColorView.
            if (!TextUtils.isEmpty(cname)) {
                colorId = cid;
                colorName = cname;
                carColorText.setText(cname);
            }
        }
        // Runs even for a null bundle, so the swatch and button follow the current fields.
        refreshColorView();
        updateConfirmButton(isFormValid());
    }

    @Override
    protected void onPageReady() {}

    private void selectProvince(String province) {
        // Opens the picker at the province currently shown.
        provincePicker.show(province);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard using the window token of this page's root view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); 
    }

    private boolean isFormValid() {
        boolean ret = true;
        String province = provinceText.getText().toString();
        // Counts only the typed part; the province prefix is not included.
        int numSize = plateNumEdit.getText().toString().length();

        // The check needs a province, a brand id, a series id, a color name and at least six typed
        // characters: A1234 fails and A12345 passes. brandName, seriesName and colorId are not
        // checked.
        if (TextUtils.isEmpty(province)
                || TextUtils.isEmpty(seriesId)
                || TextUtils.isEmpty(brandId)
                || TextUtils.isEmpty(colorName)
                || numSize < 6) {
            ret = false;
        }

        return ret;
    }

    private ProvinceView.ProvinceSelectListener provinceListener = new ProvinceView.ProvinceSelectListener() {

        @Override
        public void onProvinceSelected(String province) {
            // An empty selection is ignored, so the previous province stays.
            if (!TextUtils.isEmpty(province)) {
                provinceText.setText(province);
                updateConfirmButton(isFormValid());
            }
        }
    };

    private void updateConfirmButton(boolean enable) {
        // Both enabled and clickable are switched, and the background and text color change with
        // them.
        confirmButton.setEnabled(enable);
        confirmButton.setClickable(enable);
        if (enable) {
            ViewUtils.setBackground(confirmButton, pageContext.getDrawable(R.drawable.car_setting_btn_enable));
            confirmButton.setTextColor(pageContext.getResources().getColor(R.color.order_page_white));
        } else {
            ViewUtils.setBackground(confirmButton, pageContext.getDrawable(R.drawable.car_setting_btn_disable));
            confirmButton.setTextColor(pageContext.getResources().getColor(R.color.car_setting_btn_disable));
        }
    }

    private void refreshColorView() {
        // The swatch is colored from colorId, not colorName.
        if (!TextUtils.isEmpty(colorId)) {
            colorIcon.setVisibility(View.VISIBLE);
            colorIcon.setColor(colorId);
        } else {
            colorIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first, and then the keyboard is closed using plateNumEdit's window
        // token.
        super.onDestroy();
        Context context = ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext();
        ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext();
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(plateNumEdit.getWindowToken(), 0);
    }
}
