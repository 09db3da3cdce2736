/*
 * Runs a Weixin login through the open SDK and hands the outcome back with setResult. onCreate
 * shows a loading dialog and registers the API, onPostCreate sends an auth request if the app is
 * installed, and the reply comes back through onNewIntent and handleIntent to onResp. A random
 * state string is kept from the request to the reply, and success is accepted only when the reply
 * carries the same value. Denials and mismatches show an OK dialog and finish when the user
 * confirms; other replies finish at once.
 */
package com.prinebex.megavote.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.prinebex.megavote.R;
import com.prinebex.megavote.utils.Utils;

import java.security.SecureRandom;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Intent extra key under which the auth code is returned with RESULT_OK.
     */
    public static final String KEY_WEIXIN_CODE = "weixin_code";

    private IWXAPI mWeixinApi = null;
    private AlertDialog mLoadingDialog = null;
    /**
     * State sent with the pending auth request; null before any request and after a matching reply
     * has been used.
     */
    private String mAuthState = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoadingDialog = Utils.getLoadingDialog(this);
        mLoadingDialog.show();

        // Created once per instance; the last argument makes the SDK check the app signature.
        if (mWeixinApi == null) {
            mWeixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
            mWeixinApi.registerApp("YOUR_WEIXIN_APP_ID");
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate, so the API is set. Without the app installed no auth
        // can be sent, so the loading dialog closes, result code 1023 is set and the activity
        // finishes when the user taps OK.
        if (mWeixinApi != null && mWeixinApi.isWXAppInstalled()) {
            onWeixinLogin();
        } else {
            mLoadingDialog.dismiss();
            setResult(1023);
            Utils.showOkDialog(this, R.string.login_require_weixin_app, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Keeps getIntent pointing at the newest intent.
        setIntent(intent);
        // The SDK parses the reply intent and calls onReq or onResp on this activity.
        mWeixinApi.handleIntent(intent, this);
    }

    public void onWeixinLogin() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope; the reply carries a code, not the user data itself.
        req.scope = "snsapi_userinfo";
        mAuthState = newAuthState();
        req.state = mAuthState;

        mWeixinApi.sendReq(req);
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters; b & 0xff turns a byte such as -1
     * into 255, so it prints as ff with no sign extension.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Incoming requests are not handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        mLoadingDialog.dismiss();
        // A failure shows its dialog, and the activity finishes when the user confirms.
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        // An errCode not listed here sets no result, so the default canceled result stays, and the
        // activity finishes at once.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Utils.showOkDialog(this, R.string.login_failed, finish);
                setResult(1022);
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                setResult(Activity.RESULT_CANCELED);
                break;
            case BaseResp.ErrCode.ERR_OK:
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                // Rejects a reply when no state was sent or the state differs, reporting it the
                // same way as a denied auth.
                if (mAuthState == null || !mAuthState.equals(resp.state)) {
                    Utils.showOkDialog(this, R.string.login_failed, finish);
                    setResult(1022);
                    return;
                }
                // Clearing the state makes a second reply with the same state fail the check
                // above.
                mAuthState = null;
                String code = resp.code;
                Intent intent = new Intent();
                intent.putExtra(KEY_WEIXIN_CODE, code);
                setResult(Activity.RESULT_OK, intent);
                break;
        }

        // Finishes at once after any other response.
        finish();
    }
}
