/*
 * Runs the app's sign-in and sign-up screens as fragments stacked in one container, and does every
 * server call in an AsyncTask inner class. Code login goes request code, then login with mobile
 * and code. Registration goes request code, check code, register fragment, then UserRegTask. QQ
 * login goes through the Tencent SDK into onComplete and then UserLoginTask with the QQ platform,
 * and a failed third-party login opens the register fragment prefilled with its OAuth data. Each
 * task field doubles as a busy flag: non-null means running, the task nulls it when it finishes or
 * is cancelled, and onDestroy cancels whatever is still running.
 */
package com.prinebex.megavote;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.EnterTask;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements each fragment's listener interface so the fragments call straight back into this
 * activity, and IUiListener so the QQ SDK can deliver its login result through onComplete, onError
 * and onCancel.
 */
public class LoginActivity extends AppCompatActivity
        implements IUiListener,
        FragmentLoginMain.OnFragmentLoginMainListener,
        FragmentLoginMain.OnLoginMainInputListener,
        FragmentLoginInput.OnFragmentLoginInputListener,
        FragmentLoginReg.OnLoginRegListener,
        FragmentRegCode.OnRegCodeListener {

    /**
     * Sent as "platform" in login and register requests; UserLoginTask and UserRegTask treat any
     * value above LOGIN_TYPE_NORMAL as an OAuth login and send oauth_id and oauth_token instead of
     * a code.
     */
    public static final int LOGIN_TYPE_NORMAL = 1;
    public static final int LOGIN_TYPE_WEIXIN = 2;
    public static final int LOGIN_TYPE_QQ = 3;

    /**
     * Sent as "type" to the code-generation endpoint; the login path passes 1 and the register
     * path passes 2.
     */
    public static final int REQUEST_CODE_TYPE_LOGIN = 1;
    public static final int REQUEST_CODE_TYPE_REG = 2;
    public static final int REQUEST_CODE_TYPE_FORGET = 3;
    /**
     * In milliseconds: 120 * 1000 = 120000.
     */
    public static final int REQUEST_CODE_INTERVAL = 120*1000; //two minutes

    /**
     * Every fragment here is added to this container and switched by hide and show rather than
     * replace, so a hidden fragment keeps its view state.
     */
    public static final int FRAGMENT_CONTAINER = R.id.login_container;
    private static final String KEY_CURRENT_FRAGMENT_TAG = "current_tag";
    /**
     * onCreate looks the main fragment up by this tag, so after recreation the restored fragment
     * is reused instead of a second one being added on top.
     */
    private static final String MAIN_FRAGMENT_TAG = "login_main";

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Non-null while a registration is in flight; both onLoginRegInteraction overloads ignore
     * calls until it is cleared.
     */
    private UserRegTask mRegTask = null;
    /**
     * Shared by the login and register code requests, so only one code request of either type runs
     * at a time.
     */
    private RequestCodeTask mRequestCodeTask = null;
    private CheckCodeTask mCheckCodeTask = null;
    private WeixinTask mWeixinTask = null;
    /**
     * Created on the first showLoading and reused; every task shows and hides this same dialog.
     */
    private AlertDialog mLoadingDialog = null;
    private Tencent mTencent = null;
    /**
     * mMobileTemp and mCodeId are set by CheckCodeTask once the server accepts a code, then
     * consumed and reset by toFragment("login_register"), so each verified pair reaches the
     * register fragment once.
     */
    private String mMobileTemp = "";
    private String mCodeId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // One SDK instance serves both starting the QQ login and routing its activity result back
        // to this listener.
        if(mTencent == null)
            mTencent = Tencent.createInstance("QQ_APP_ID", LoginActivity.this);

        // EnterTask runs only on a fresh start, not when the activity is recreated with saved
        // state.
        if(savedInstanceState == null) {
            EnterTask enterTask = new EnterTask(this);
            enterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the FragmentManager has already restored its fragments, so the lookup
        // by tag decides between showing the existing one and adding a new one.
        FragmentLoginMain fLoginMain = (FragmentLoginMain) fm.findFragmentByTag(MAIN_FRAGMENT_TAG);
        if(fLoginMain == null) {
            fLoginMain = FragmentLoginMain.newInstance();
            ft.add(FRAGMENT_CONTAINER, fLoginMain, MAIN_FRAGMENT_TAG).commit();
        } else {
            ft.show(fLoginMain).commit();
        }

    }

    @Override
    protected void onDestroy() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no task
        // touches the destroyed activity or opens MainActivity afterwards.
        if(mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
        if(mRegTask != null) {
            mRegTask.cancel(true);
            mRegTask = null;
        }
        if(mRequestCodeTask != null) {
            mRequestCodeTask.cancel(true);
            mRequestCodeTask = null;
        }
        if(mCheckCodeTask != null) {
            mCheckCodeTask.cancel(true);
            mCheckCodeTask = null;
        }
        if(mWeixinTask != null) {
            mWeixinTask.cancel(true);
            mWeixinTask = null;
        }
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // finished activity.
        hideLoading();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("qqTest", "onActivityResult " + requestCode + " resultCode:" + resultCode);
        // 11101: QQ login request code
        if (requestCode == 11101) {
            Log.d("qqTest", "qq Activity result");
            // The SDK parses the result and calls back onComplete, onError or onCancel on this
            // activity.
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        } else if(requestCode == FragmentLoginMain.REQUEST_CODE_WEIXIN) {
            // The Weixin screen returns its authorization code in the "weixin_code" extra; the
            // exchange starts only for a non-empty code and only when no exchange is already
            // running.
            if(data != null) {
                Bundle extras = data.getExtras();
                if(extras != null) {
                    String code = extras.getString("weixin_code");
                    Log.d("weiTest", "weixin_code received: " + (code != null));
                    if(code != null && !code.isEmpty()) {
                        if (mWeixinTask == null) {
                            mWeixinTask = new WeixinTask();
                            mWeixinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin(EditText etEmail, EditText etPwd) {
        // Ignored while a login is running, so repeated taps start one request.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        etEmail.setError(null);
        etPwd.setError(null);

        // Store values at the time of the login attempt.
        String email = etEmail.getText().toString();
        String password = etPwd.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            etPwd.setError(getString(R.string.error_invalid_password));
            focusView = etPwd;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            focusView = etEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            etEmail.setError(getString(R.string.error_invalid_email));
            focusView = etEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mAuthTask = new UserLoginTask(email, password);
            // Unlike the other tasks this one uses execute, the serial executor; the password is
            // handed to UserLoginTask as the login code with platform LOGIN_TYPE_NORMAL.
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Only checks for an '@' anywhere, so "a@" passes.
     */
    public static boolean isEmailValid(String email) {
        return email.contains("@");
    }

    public static boolean isPasswordValid(String password) {
        // Requires at least 5 characters.
        return password.length() > 4;
    }

    public static boolean isMobileValid(String mobile) {
        // Any non-empty string passes.
        return mobile.length() > 0;
    }

    @Override
    public void onFragmentInteraction(EditText etEmail, EditText etPwd) {
        attemptLogin(etEmail, etPwd);
    }

    @Override
    public void toFragment(String fragmentTag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null);
        // The main fragment is hidden by default, but the register screen follows the code-check
        // step, so for it the "reg_code" fragment is hidden instead.
        String hideFragmentTag = MAIN_FRAGMENT_TAG;
        if(fragmentTag.equals("login_register"))
            hideFragmentTag = "reg_code";
        if(hideFragmentTag != null && !hideFragmentTag.isEmpty()) {
            Fragment fCurrent = fm.findFragmentByTag(hideFragmentTag);
            if(fCurrent != null) ft.hide(fCurrent);
        }

        // Each case reuses the fragment already registered under its tag and just shows it, or
        // creates and adds it; a tag with no case commits nothing.
        switch (fragmentTag) {
            case "login_input":
                FragmentLoginInput fLoginInput = (FragmentLoginInput)fm
                        .findFragmentByTag("login_input");
                if(fLoginInput == null) {
                    fLoginInput = FragmentLoginInput.newInstance();
                    ft.add(FRAGMENT_CONTAINER, fLoginInput, "login_input").commit();
                } else {
                    ft.show(fLoginInput).commit();
                }
                break;
            case "reg_code":
                FragmentRegCode fRegCode = (FragmentRegCode)fm
                        .findFragmentByTag("reg_code");
                if(fRegCode == null) {
                    fRegCode = FragmentRegCode.newInstance();
                    ft.add(FRAGMENT_CONTAINER, fRegCode, "reg_code").commit();
                } else {
                    ft.show(fRegCode).commit();
                }
                break;
            case "login_register":
                FragmentLoginReg fLoginReg = (FragmentLoginReg)fm
                        .findFragmentByTag("login_register");
                if(fLoginReg == null){
                    // Hands the verified mobile and code id from CheckCodeTask to the register
                    // form, either at creation or via setData on the existing fragment.
                    fLoginReg = FragmentLoginReg.newInstance(mMobileTemp, mCodeId);
                    ft.add(FRAGMENT_CONTAINER, fLoginReg, "login_register").commit();
                }
                else{
                    fLoginReg.setData(mMobileTemp, mCodeId);
                    ft.show(fLoginReg).commit();
                }
                // Cleared after handing over, so opening the register screen again without a new
                // code check passes empty values.
                mMobileTemp = "";
                mCodeId = "";
                break;
            case "login_forget":
                FragmentLoginForget fForget = (FragmentLoginForget)fm
                        .findFragmentByTag("login_forget");
                if(fForget == null){
                    fForget = FragmentLoginForget.newInstance();
                    ft.add(FRAGMENT_CONTAINER, fForget, "login_forget").commit();
                }
                else
                    ft.show(fForget).commit();
                break;
        }
    }

    public void showMsg(String msg) {
        Utils.showOkDialog(this, msg, null);
    }

    @Override
    public void onLoginRegInteraction(String mobile, String codeId, String email, String birth, int sex, int location) {
        // Normal registration: codeId is the id the check-code endpoint returned, sent as "id" so
        // the server can link the registration to the verified code.
        if(mRegTask == null) {
            mRegTask = new UserRegTask(LOGIN_TYPE_NORMAL, mobile, codeId, email, birth, sex, location);
            mRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onLoginRegInteraction(int platform, String account, String email, String birth, int sex, int location, String openId, String token) {
        if(mRegTask == null) {
            // Third-party registration: codeId is empty and openId and token go in as execute
            // params, which doInBackground reads as params[0] and params[1].
            mRegTask = new UserRegTask(platform, account, "", email, birth, sex, location);
            mRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, openId, token);
        }
    }

    @Override
    public boolean onEmailValidation(String email) {
        return isEmailValid(email);
    }

    @Override
    public void onRequestCodeInteraction(String mobile) {
        if(mRequestCodeTask == null) {
            // Register code request, sent with type 2.
            mRequestCodeTask = new RequestCodeTask(REQUEST_CODE_TYPE_REG);
            mRequestCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mobile);
        }
    }

    @Override
    public void onCheckCodeInteraction(String mobile, String code) {
        if(mCheckCodeTask == null) {
            // Both values go in as params; CheckCodeTask needs two or it fails without a request.
            mCheckCodeTask = new CheckCodeTask();
            mCheckCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mobile, code);
        }
    }

    @Override
    public void onRequestCode(String mobile) {
        if(mRequestCodeTask == null) {
            // Login code request, sent with type 1; it shares mRequestCodeTask with the register
            // path.
            mRequestCodeTask = new RequestCodeTask(REQUEST_CODE_TYPE_LOGIN);
            mRequestCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mobile);
        }
    }

    @Override
    public void onClickLogin(String account, String code) {
        if(mAuthTask == null) {
            // Code login: account and code go to the two-argument constructor, so the platform
            // stays LOGIN_TYPE_NORMAL.
            mAuthTask = new UserLoginTask(account, code);
            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void showLoading() {
        // The dialog is built on first use, and the isShowing check keeps a second task from
        // showing it twice.
        if(mLoadingDialog == null)
            mLoadingDialog = Utils.getLoadingDialog(LoginActivity.this);
        if(!mLoadingDialog.isShowing())
            mLoadingDialog.show();
    }

    public void hideLoading() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Writes only when the response has "token"; missing fields become "" through optString and
     * points default to 0, while the account comes from the local value, not the response.
     */
    private void saveUserCommonData(JSONObject result, String account){
        //save login info
        if(result.has("token")) {
            UserInfo user = UserInfo.getInstance();
            user.setToken(result.optString("token"));
            user.setRefreshToken(result.optString("refresh_token"));
            user.setAccount(account);
            user.setUuid(result.optString("uuid"));
            user.setPoints(result.optInt("points", 0));
        }
    }

    public void onQQLogin() {
        Log.d("qqTest", "start qq");
        // Acts as a toggle: with no valid session it starts the QQ login, whose result arrives
        // through onActivityResult and onComplete; with a valid session the tap logs out instead.
        if (!mTencent.isSessionValid()) {
            Log.d("qqTest", "start login");
            mTencent.login(this, "get_simple_userinfo", this);
        } else {
            Log.d("qqTest", "start logout");
            mTencent.logout(this);
        }
    }

    @Override
    public void onComplete(Object obj) {
        Log.d("qqTest", "onComplete");
        // A null or empty JSON result shows the login-failed dialog, and a login already in
        // progress causes the result to be ignored.
        if(obj == null) {
            Utils.showOkDialog(LoginActivity.this, R.string.login_failed, null);
        } else {
            JSONObject jo = (JSONObject) obj;
            if(jo != null && jo.length() == 0) { //empty
                Utils.showOkDialog(LoginActivity.this, R.string.login_failed, null);
            } else {
                Log.d("qqTest", "obj received");
                if (obj instanceof JSONObject && mAuthTask == null) {
                    Log.d("qqTest", "jData received");
                    // Both access_token and openid must be present and non-null, or nothing
                    // happens and no message is shown.
                    if (jo.has("access_token") && !jo.isNull("access_token")
                            && jo.has("openid") && !jo.isNull("openid")) {
                        Log.d("qqTest", "start task");
                        // The openid is passed as both the account and the OAuth id, so the server
                        // receives it in "account" and in "oauth_id".
                        mAuthTask = new UserLoginTask(LOGIN_TYPE_QQ,
                                jo.optString("openid"),
                                jo.optString("openid"),
                                jo.optString("access_token"));
                        mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }

    @Override
    public void onError(UiError uiError) {
        // Shows the SDK's error detail text as it is.
        Utils.showOkDialog(LoginActivity.this, uiError.errorDetail, null);
    }

    @Override
    public void onCancel() {
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the account.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Each task builds its own Service.
         */
        private Service mService = new Service();
        private int mPlatform = LOGIN_TYPE_NORMAL;
        private String mMobile = "";
        private String mCode = "";
        private String mOpenId = "";
        private String mAuthToken = "";

        /**
         * OAuth login; mCode stays "".
         */
        UserLoginTask(int platform, String account, String openId, String authToken) {
            mPlatform = platform; mMobile = account; mOpenId = openId; mAuthToken = authToken;
        }

        /**
         * Code login; the platform stays LOGIN_TYPE_NORMAL and the OAuth fields stay "".
         */
        UserLoginTask(String mobile, String pin) {
            mMobile = mobile; mCode = pin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the dialog can be shown here.
            showLoading();
        }

        @Override
        protected String doInBackground(Void... params) {
            if(isCancelled()) return "";
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("platform", mPlatform);
                jsonObj.put("account", mMobile);
                // Platforms above LOGIN_TYPE_NORMAL (QQ 3, Weixin 2) send OAuth credentials in
                // place of the code.
                if(mPlatform > LOGIN_TYPE_NORMAL) {
                    jsonObj.put("oauth_id", mOpenId);
                    jsonObj.put("oauth_token", mAuthToken);
                } else {
                    jsonObj.put("code", mCode);
                }
                JSONObject result = mService.request("https://megavote.example/web/megavote/app/web/index.php/account/login", "POST", jsonObj);
                // Checked again after the network call so a cancelled login saves nothing.
                if(isCancelled()) return "";
                if(result == null) return "";
                if(result.has("errcode")) {
                    // Any errcode above 0, or one that is not a number (the default 999), counts
                    // as generic failure: {"errcode":3} gives "", while {"errcode":0,"token":"t"}
                    // goes on to be saved.
                    if(result.optInt("errcode", 999) > 0) return "";
                }
                if(result.has("error")) return result.optString("error");

                // The user data is stored on the background thread before onPostExecute opens
                // MainActivity.
                saveUserCommonData(result, mMobile);
                // A response with no error still counts as success even when it has no token, in
                // which case nothing is saved.
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String error) {
            // The busy flag is cleared first so a new attempt can start from the error path.
            mAuthTask = null;
            hideLoading();
            if(error == null) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Code-login errors go to Utils.errorHandler; for QQ or Weixin, any failure, the
                // generic "" included, opens the register fragment with the platform, account,
                // openid and token so the user can finish sign-up.
                if(mPlatform == LOGIN_TYPE_NORMAL) {
                    Utils.errorHandler(error, LoginActivity.this);
                } else if(mPlatform == LOGIN_TYPE_QQ || mPlatform == LOGIN_TYPE_WEIXIN) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fLoginMain = fm.findFragmentByTag(MAIN_FRAGMENT_TAG);
                    FragmentTransaction ft = fm.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null);
                    // The main fragment is hidden and the change goes on the back stack, so Back
                    // returns to it.
                    if(fLoginMain != null) ft.hide(fLoginMain);

                    FragmentLoginReg fReg = (FragmentLoginReg) fm
                            .findFragmentByTag("login_register");
                    if(fReg == null){
                        fReg = FragmentLoginReg.newInstance(mPlatform, mMobile, mOpenId, mAuthToken);
                        ft.add(FRAGMENT_CONTAINER, fReg, "login_register").commit();
                    } else{
                        fReg.setData(mPlatform, mMobile, mOpenId, mAuthToken);
                        ft.show(fReg).commit();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Only the busy flag is reset here; the dialog is dismissed by onDestroy.
            mAuthTask = null;
        }
    }

    public class UserRegTask extends AsyncTask<String, Void, String> {

        /**
         * Fields are fixed at construction; the OAuth credentials come in later as execute params.
         */
        private Service mService = new Service();
        private final int mPlatform;
        private final String mAccount;
        private final String email;
        private final String mBirth;
        private final int mSex;
        private final int location;
        private String codeId = "";

        /**
         * codeId is "" for third-party registration.
         */
        UserRegTask(int platform, String mobile, String codeId, String email, String birth, int sex, int location) {
            mPlatform = platform;
            mAccount = mobile;
            this.codeId = codeId;
            this.email = email;
            mBirth = birth;
            mSex = sex;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            if(isCancelled()) return "";
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("platform", mPlatform);
                jsonObj.put("account", mAccount);
                jsonObj.put("email", email);
                jsonObj.put("birth", mBirth);
                jsonObj.put("sex", mSex);
                jsonObj.put("location", location);
                // OAuth fields are sent only for a third-party platform with both params given;
                // otherwise "id" carries codeId, so a third-party call without params sends an
                // empty id.
                if(mPlatform > LOGIN_TYPE_NORMAL && params.length > 1) {
                    jsonObj.put("oauth_id", params[0]);
                    jsonObj.put("oauth_token", params[1]);
                } else {
                    jsonObj.put("id", codeId);
                }
                JSONObject result = mService.request("https://megavote.example/web/megavote/app/web/index.php/account/register", "POST", jsonObj);
                // Checked again after the network call so a cancelled registration saves nothing.
                if(isCancelled()) return "";
                if(result == null) return "";
                if(result.has("errcode")) {
                    // Same errcode rule as login: above 0 or non-numeric gives "".
                    if(result.optInt("errcode", 999) > 0) return "";
                }
                if(result.has("error")) return result.optString("error");

                // A successful registration response is stored like a login, so the user is signed
                // in right away.
                saveUserCommonData(result, mAccount);
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String error) {
            mRegTask = null;
            hideLoading();
            if(error == null) {
                // reg_success is formatted with the account, and MainActivity opens only when the
                // user confirms the dialog.
                Utils.showOkDialog(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.reg_success, mAccount), new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                // Both a server error text and the generic "" go to Utils.errorHandler.
                Utils.errorHandler(error, LoginActivity.this);
            }
        }

        @Override
        protected void onCancelled() {
            mRegTask = null;
        }
    }

    /**
     * request verify code task
     */
    public class RequestCodeTask extends AsyncTask<String, Void, String> {

        private Service mService = new Service();
        /**
         * Sent as "type"; set once by the constructor.
         */
        private int mRequestType = REQUEST_CODE_TYPE_LOGIN;
        RequestCodeTask(int requestType) {
            mRequestType = requestType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            if(isCancelled()) return "";
            JSONObject jsonObj = new JSONObject();
            // With no mobile given, the task skips the request and returns "".
            if(params.length > 0) {
                try {
                    jsonObj.put("mobile", params[0]);
                    jsonObj.put("type", mRequestType);
                    JSONObject result = mService.request("https://megavote.example/web/megavote/app/web/index.php/account/gen-code", "POST", jsonObj);
                    if(isCancelled()) return "";
                    if(result == null) return "";
                    if(result.has("errcode")) {
                        if(result.optInt("errcode", 999) > 0) return "";
                    }
                    if(result.has("error")) return result.optString("error");
                    // Success needs "success" to be true; a response without it or with false
                    // drops to the generic "" below, as does a JSONException.
                    if(result.has("success")) {
                        if(result.optBoolean("success")) {
                            return null;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String error) {
            mRequestCodeTask = null;
            hideLoading();
            // Success shows nothing beyond hiding the dialog; any error goes to
            // Utils.errorHandler.
            if(error != null) {
                Utils.errorHandler(error, LoginActivity.this);
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the flag lets a later code request start.
            mRequestCodeTask = null;
        }
    }

    /**
     * check verify code task
     */
    public class CheckCodeTask extends AsyncTask<String, Void, String> {

        /**
         * The mobile and code arrive as params, so nothing else is held.
         */
        private Service mService = new Service();

        CheckCodeTask() { }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            if(isCancelled()) return "";
            JSONObject jsonObj = new JSONObject();
            // Needs both the mobile (params[0]) and the code (params[1]); otherwise it returns "".
            if(params.length > 1) {
                try {
                    String mobile = params[0];
                    jsonObj.put("mobile", mobile);
                    jsonObj.put("code", params[1]);
                    JSONObject result = mService.request("https://megavote.example/web/megavote/app/web/index.php/account/check-code", "POST", jsonObj);
                    if(isCancelled()) return "";
                    if(result == null) return "";
                    if(result.has("errcode")) {
                        // Same errcode rule as the other tasks: above 0 or non-numeric gives "".
                        if(result.optInt("errcode", 999) > 0) return "";
                    }
                    if(result.has("error")) return result.optString("error");
                    // The mobile and code id are stored only when the response carries "id"; a
                    // success without it leaves the earlier values, usually "", for the register
                    // form.
                    if(result.has("id")) {
                        // Written on the worker thread and read by toFragment in onPostExecute;
                        // AsyncTask makes doInBackground's writes visible to onPostExecute.
                        mMobileTemp = mobile;
                        mCodeId = result.optString("id");
                    }
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String error) {
            mCheckCodeTask = null;
            hideLoading();
            if(error == null) {
                // A passed check moves on to the register form, which picks up mMobileTemp and
                // mCodeId.
                toFragment("login_register");
            } else {
                Utils.errorHandler(error, LoginActivity.this);
            }
        }

        @Override
        protected void onCancelled() {
            mCheckCodeTask = null;
        }
    }

    private class WeixinTask extends AsyncTask<String, Void, String> {

        /**
         * Only requestRaw is used here, which returns the response body as a string.
         */
        Service mService = new Service();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            if(isCancelled()) return "";
            else if(params.length > 0) {
                JSONObject jsonObj = new JSONObject();
                // Builds a GET to the Weixin OAuth token endpoint with the received authorization
                // code as the "code" query parameter.
                String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                        "WEIXIN_APP_ID",
                        "secret",
                        params[0]);
                String result = mService.requestRaw(url, "GET", jsonObj);
                // A null or empty body gives ""; any non-empty body counts as success and returns
                // null.
                if(result == null) return "";
                if(result.isEmpty()) return "";
                Log.d("weiTest", "access token response length: " + result.length());
                return null;
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String error) {
            // Only the busy flag and the dialog are reset here.
            super.onPostExecute(error);
            mWeixinTask = null;
            hideLoading();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing the flag lets a later Weixin code start a new exchange.
            mWeixinTask = null;
        }
    }
}
