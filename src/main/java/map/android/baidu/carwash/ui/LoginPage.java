/*
 * Base for pages that act for a signed-in account. It fetches the account API when the view is
 * created and offers login checks, the bduss, SMS login and a user-info request. SMS login results
 * go to the abstract onLoginSuccess and onLoginError, and user info goes to onUserInfoLoaded,
 * which subclasses may override. onDestroy detaches and cancels any pending user-info task.
 */
package map.android.baidu.carwash.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.api2.ComAccountApi;
import com.baidu.mapframework.api2.LoginCallback;
import com.baidu.mapframework.api2.LoginResponse;
import com.baidu.sapi2.SapiAccountManager;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.data.UserInfo;
import map.android.baidu.carwash.request.task.HttpTask;
import map.android.baidu.carwash.request.task.UserInfoTask;

public abstract class LoginPage extends WashPage {

    private ComAccountApi accountApi;
    private HttpTask<?> requestTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before super.onCreateView, so anything that call reaches already sees it. The
        // account helpers below need this to have run.
        accountApi = ComAPIManager.getComAPIManager().getAccountApi();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void onUserInfoLoaded(UserInfo userInfo) {
        // no-op
    }

    /**
     * 检查当前登录帐号是否为社会化帐号.
     * 
     * @return true 社交帐号<br>
     *         false 非社交帐号
     */
    protected boolean isSocialAccount() {
        // Reads the SAPI session directly instead of going through accountApi.
        SapiAccountManager sapiAccountManager = SapiAccountManager.getInstance();
        return sapiAccountManager.getSession().isSocialAccount();
    }

    protected void startSmsLogin() {
        // Does nothing when the user is already logged in, so neither login hook fires in that
        // case.
        if (!accountApi.isLogin()) {
            accountApi.goToSmsLogin(false, new LoginCallback() {
                public void onSuccess(LoginResponse response) {
                    LoginPage.this.onLoginSuccess(response);
                }

                public void onError(int errcode, String errmsg, LoginResponse response) {
                    LoginPage.this.onLoginError(errcode, errmsg, response);
                }
            });
        }
    }

    protected void refreshUserInfo() {
        if (accountApi.isLogin()) {
            requestUserInfo(true);
        }
    }

    protected abstract void onLoginSuccess(LoginResponse response);

    protected abstract void onLoginError(int errcode, String errmsg, LoginResponse response);

    @Override
    public void onDestroy() {
        if (requestTask != null) {
            requestTask.setListener(null);
            requestTask.cancel();
            requestTask = null;
        }
        super.onDestroy();
    }

    /**
     * showToast only controls the error toast. A null or not-ok response is dropped without
     * notice, and onUserInfoLoaded is not called.
     */
    protected void requestUserInfo(final boolean showToast) {
        if (accountApi.isLogin()) {
            // A newer request replaces one still on its way, which then reaches no page.
            if (requestTask != null) {
                requestTask.setListener(null);
                requestTask.cancel();
            }
            requestTask = new UserInfoTask(new RequestCallback<UserInfo>() {
                @Override
                public void onError(ErrorType error) {
                    Logger.error("LoginPage", "onerror");
                    if (showToast) {
                        // Puts the error enum's name into the server_err_toast_text format string.
                        String info = String.format(pageContext.getString(R.string.server_err_toast_text), error.name());
                        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(UserInfo response) {
                    if (response == null || !response.isOk()) {
                        return;
                    }
                    onUserInfoLoaded(response);
                }

            }, UserInfo.class, ComAPIManager.getComAPIManager().getAccountApi().getBDUSS());

            requestTask.execute();
        }
    }

    /**
     * These three helpers delegate straight to accountApi, so onCreateView must have run first.
     */
    public boolean isLoggedIn() {
        return accountApi.isLogin();
    }

    public String getBduss() {
        return accountApi.getBDUSS();
    }

    public void logout() {
        accountApi.logout();
    }
}
