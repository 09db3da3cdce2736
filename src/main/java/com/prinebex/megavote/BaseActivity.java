/*
 * Base for activities that show the user's points and a loading dialog: onResume refreshes the
 * points text from UserInfo, and showLoading and hideLoading show or dismiss one dialog only when
 * its state differs.
 */
package com.prinebex.megavote;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Utils;

/**
 * An activity with the points bar and the loading dialog.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set by the subclass from its layout; shows the user's points.
     */
    protected TextView mPointRemain = null;

    private AlertDialog mLoadingDialog = null;

    @Override
    protected void onResume() {
        super.onResume();
        setPointText();
    }

    public void setPointText() {
        if (mPointRemain != null) {
            mPointRemain.setText(String.valueOf(UserInfo.getInstance().getPoints()));
        }
    }

    public void showLoading() {
        // Built lazily on first use and then kept, so repeated calls reuse one dialog; a null from
        // Utils leaves nothing shown.
        if (mLoadingDialog == null)
            mLoadingDialog = Utils.getLoadingDialog(this);
        if (mLoadingDialog != null && !mLoadingDialog.isShowing())
            mLoadingDialog.show();
    }

    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
