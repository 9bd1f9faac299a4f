/*
 * Lets a logged-in user bind a phone number, or change the bound one, using an SMS verification
 * code. Text watchers on the phone and code fields keep mobile and verifyCode current and enable
 * the send-code and confirm buttons. Sending a code starts a 60-second countdown and a
 * VerifyCodeTask; confirming runs a PutMobileApplyTask, whose success returns the number to the
 * previous page. A "mobile" argument switches the page into change mode, which shows the old
 * number, uses a different title and records a different stat. A logged-out user is sent to SMS
 * login, and a failed login leaves the page.
 */
package map.android.baidu.carwash.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.LoginResponse;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.MobileApplyResult;
import map.android.baidu.carwash.request.data.VerifyCodeResult;
import map.android.baidu.carwash.request.task.PutMobileApplyTask;
import map.android.baidu.carwash.request.task.VerifyCodeTask;
import map.android.baidu.carwash.utils.NaviStats;
import map.android.baidu.carwash.widgets.ActionBar;

public class ModifyPhonePage extends LoginPage implements View.OnClickListener {
    private LinearLayout contentLayout;
    private EditText phoneInput;
    private EditText codeInput;
    private Button securityCodeButton;
    private Button confirmButton;
    private LinearLayout previousInfo;
    private TextView previousMobile;
    /**
     * The phone field's latest text, updated after every edit and read again in isFormValid.
     */
    private String mobile;
    private String verifyCode; // 4位
    private CodeCountDownTimer countDownTimer;
    
    /**
     * Only logs the result, and neither outcome changes the page, so the countdown keeps running
     * even when sending fails.
     */
    private RequestCallback<VerifyCodeResult> verifyCodeCallback = new RequestCallback<VerifyCodeResult>() {
        @Override
        public void onError(ErrorType error) {
            Logger.info("ModifyPhonePage", error.toString());
        }
        @Override
        public void onSuccess(VerifyCodeResult result) {
            if (result != null)
                Logger.info("ModifyPhonePage", result.toString());
            if (result != null && result.isOk() && result.getError().equalsIgnoreCase("ok")) {}
        }
        
    };
    private RequestCallback<MobileApplyResult> mobileApplyCallback = new RequestCallback<MobileApplyResult>() {
        @Override
        public void onError(ErrorType error) {
            Logger.info("ModifyPhonePage", "Mobile apply http error");
            Toast.makeText(pageContext.getBaseActivity(), pageContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onSuccess(MobileApplyResult result) {
            if (result != null)
                Logger.info("ModifyPhonePage", result.toString());
            // Success needs isOk and an error text equal to "ok" in any letter case. Any other
            // result shows verify_error_toast and stays on the page.
            if (result != null && result.isOk() && result.getError().equalsIgnoreCase("ok")) {
                Bundle showBundle = new Bundle();
                showBundle.putString("type", "type_mobile");
                showBundle.putString("mobile", mobile);
                // Only the addStat line below depends on this check, and goBack runs for every
                // success. The bind stat is recorded only when no previous "mobile" argument was
                // given.
                if(ModifyPhonePage.this.getArguments() == null || ModifyPhonePage.this.getArguments().getString("mobile") == null)
                NaviStats.getInstance().addStat("ContactMobilePG.BindMobile");

                goBack(showBundle);
            }
            else {
                Toast.makeText(pageContext.getBaseActivity(), pageContext.getResources().getString(R.string.verify_error_toast), Toast.LENGTH_LONG).show();
            }
        }
    };
    
    
    @Override
    protected void onLoginSuccess(LoginResponse response) {

    }
    @Override
    protected void onLoginError(int errcode, String errmsg, LoginResponse response) {
        goBack();
    }
    
    @Override
    protected View createContentView() {
        View view = null;
        if (pageContext != null) {
            view = pageContext.inflate(R.layout.modify_phone_layout);
            contentLayout = (LinearLayout) view.findViewById(R.id.modify_phone_content);
            phoneInput = (EditText) view.findViewById(R.id.phone_num);
            codeInput = (EditText) view.findViewById(R.id.code_num);
            securityCodeButton = (Button) view.findViewById(R.id.get_security_code);
            confirmButton = (Button) view.findViewById(R.id.confirm_phone_number);

            previousInfo = (LinearLayout) view.findViewById(R.id.previous_info);
            previousMobile = (TextView) view.findViewById(R.id.previous_mobile);

            Bundle bundle = getArguments();
            // A non-null "mobile" argument means change mode: the old number is shown, and the
            // modify stat is recorded each time the view is created.
            if(bundle != null && bundle.getString("mobile") != null){
            	previousInfo.setVisibility(View.VISIBLE);
                previousMobile.setText(bundle.getString("mobile"));
                NaviStats.getInstance().addStat("ContactMobilePG.ModifyMobile");
            }
            else {
                previousInfo.setVisibility(View.GONE);
            }

            securityCodeButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
            // Clicks on the content background also reach onClick, where that id only hides the
            // keyboard.
            contentLayout.setOnClickListener(this);
            
            phoneInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs here rather than in afterTextChanged. It reads both fields directly, so
                    // it does not depend on mobile having been updated yet.
                    setConfirmEnabled(isInputFilled());
                    
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // mobile is refreshed after each edit, and the send-code button is enabled
                    // only when the number is 11 characters long.
                    mobile = phoneInput.getText().toString();
                    setSendCodeEnabled(isValidMobile(mobile));
                }
            });

            codeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setConfirmEnabled(isInputFilled());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    verifyCode = codeInput.getText().toString();
                }
            });
            phoneInput.setFocusableInTouchMode(true);
            // A total of 60 000 ms with a tick every second drives the resend label. The timer is
            // created once and restarted on every send.
            countDownTimer = new CodeCountDownTimer(1000 * 60, 1000);
            
            // Sets the starting button states, because the watchers fire only on later edits.
            setConfirmEnabled(isInputFilled());
            setSendCodeEnabled(isValidMobile(phoneInput.getText().toString()));
        }
        
        // Runs even when pageContext was null and no view was built.
        if(!isLoggedIn()){
            startSmsLogin();
        }
        
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops further ticks from updating the button.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    /**
     * 
     * @Title: hideKeyboard
     * @Description: 隐藏键盘
     */
    private void hideKeyboard() {
        // Uses the application context's input method service together with this page's window
        // token, which needs getView() to be non-null.
        InputMethodManager imm = (InputMethodManager) ComAPIManager.getComAPIManager().getSystemAPI().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    
    @Override
    protected void reloadData() {

    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        Bundle argumentBundle = getArguments();
        if(argumentBundle != null && argumentBundle.getString("mobile") != null){
            actionBar.setTitle(R.string.modify_phone_title);
        }else{
            actionBar.setTitle(R.string.write_phone_title);
        }
    }


    @Override
    protected void onPageShow() {

    }

    private void requestVerifyCode(String mobile) {
        VerifyCodeTask verifyCodeTask = new VerifyCodeTask(verifyCodeCallback, VerifyCodeResult.class);
        // Sent with the current bduss, and the result reaches only the logging callback above.
        verifyCodeTask.setRequestParams(getBduss(), mobile);
        verifyCodeTask.execute();
    }

    private void submitMobile(String mobileString, String verifyCode) {
        PutMobileApplyTask putMobileApplyTask = new PutMobileApplyTask(mobileApplyCallback, MobileApplyResult.class);
        putMobileApplyTask.setVerifyParams(getBduss(), mobileString, verifyCode);
        putMobileApplyTask.execute();
    }

    /**
     * Only the length is checked: any 11-character text passes, and null or empty text fails.
     */
    private boolean isValidMobile(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum))
            return false;

        return phoneNum.length() == 11;
    }

    public void setSendCodeEnabled(boolean isMobile) {
        securityCodeButton.setEnabled(isMobile);
        securityCodeButton.setClickable(isMobile);
    }

    /**
     * Every click hides the keyboard first. Sending a code starts the countdown before the
     * request, and an invalid number shows input_correct_mobile instead.
     */
    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()) {
        case R.id.get_security_code:
            Logger.debug("ModifyPhonePage", "mobile =" + mobile);
            if (isValidMobile(mobile)) {
                countDownTimer.start();
                requestVerifyCode(mobile);
            } else {
                Toast.makeText(pageContext.getBaseActivity(), pageContext.getResources().getString(R.string.input_correct_mobile), Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.confirm_phone_number:
            if (isFormValid()) {
                submitMobile(mobile, verifyCode);
            }
            break;
        }
    }
    
    /**
     * Counts down the resend wait on the send-code button. Each tick disables the button and shows
     * the remaining whole seconds, so 45 300 ms left shows (45). onFinish re-enables the button
     * with its normal text, size and colour.
     */
    class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            securityCodeButton.setEnabled(true);
            securityCodeButton.setText(pageContext.getResources().getText(R.string.send_verify_code));
            securityCodeButton.setTextSize(12);
            securityCodeButton.setTextColor(pageContext.getResources().getColor(R.color.btn_enable_text_color));

        }

        @Override
        public void onTick(long millisUntilFinished) {
            securityCodeButton.setEnabled(false);
            securityCodeButton.setTextSize(10);
            securityCodeButton.setTextColor(pageContext.getResources().getColor(R.color.hint_text_color));
            securityCodeButton.setText(pageContext.getResources().getString(R.string.resend_verify) + "(" + millisUntilFinished / 1000 + ")");
        }
    }
    
    /**
     * Sets the enabled state and clickability together and switches the text colour to match.
     */
    private void setConfirmEnabled(boolean isEnabled) {
        confirmButton.setEnabled(isEnabled);
        confirmButton.setClickable(isEnabled);

        // 适配样式
        if (isEnabled)
            confirmButton.setTextColor(pageContext.getResources().getColor(R.color.btn_enable_text_color));
        else
            confirmButton.setTextColor(pageContext.getResources().getColor(R.color.hint_text_color));
    }

    /**
     * Enables confirm for any non-empty code plus an 11-character number. The 4-character code
     * length is checked only by isFormValid on click.
     */
    private boolean isInputFilled() {

        return !TextUtils.isEmpty(codeInput.getText()) && !TextUtils.isEmpty(phoneInput.getText()) && isValidMobile(phoneInput.getText().toString());
    }
    private boolean isFormValid() {
        boolean flag = false;
        // mobile is read again from the field, so the submitted number matches what is shown.
        mobile = phoneInput.getText().toString();
        // The form is valid only for an 11-character number and a 4-character code; with a
        // 3-character code, for example, the click submits nothing.
        if (mobile != null && isValidMobile(mobile) && verifyCode != null && verifyCode.length() == 4) {
            flag = true;
        } else if (verifyCode.length() != 4) {

        }

        return flag;
    }

    @Override
    public boolean onBackPressed() {
        // Backing out returns only "type", without a "mobile" value.
        Bundle showBundle = new Bundle();
        showBundle.putString("type", "type_mobile");
        goBack(showBundle);
        return true;
    }
}
