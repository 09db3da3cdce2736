/*
 * Static helpers shared by the app's activities: app start-up and clearing of cached content,
 * server error-code handling, and modal OK and Yes/No dialogs. Both dialog kinds go through
 * getDialogView, which inflates the layout and sets the message, and then getDialogInstance, which
 * wraps it in a non-cancelable AlertDialog. Each returns null when the activity is missing,
 * finishing or destroyed, and the show methods then do nothing. One such dialog at a time is
 * tracked in the static mDialogOk, and showing a new one first dismisses the one still on screen.
 * The other methods set button colors, input length limits and BaseActivity loading indicators.
 */
package com.prinebex.megavote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinebex.megavote.BaseActivity;
import com.prinebex.megavote.LoginActivity;
import com.prinebex.megavote.MainActivity;
import com.prinebex.megavote.MegaVoteApplication;
import com.prinebex.megavote.R;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.BallotContent;
import com.prinebex.megavote.dummy.DepositContent;
import com.prinebex.megavote.dummy.MsgContent;
import com.prinebex.megavote.dummy.ResultDetailContent;
import com.prinebex.megavote.dummy.SubjectContent;

public class Utils {
    /**
     * Holds the most recent OK or Yes/No dialog, shared by both kinds; their button listeners read
     * this field at click time, so they dismiss whichever dialog it holds then.
     */
    private static AlertDialog mDialogOk = null;

    /**
     * Empties each static content holder in turn.
     */
    public static void clearStatic() {
        SubjectContent.clear();
        BallotContent.clear();
        ResultDetailContent.clear();
        MsgContent.clear();
        DepositContent.clear();
    }

    /**
     * Sets up Preferences with the application context, then the UserInfo singleton, so no
     * activity is needed.
     */
    public static void appInit() {
        Preferences.init(MegaVoteApplication.getAppContext());
        UserInfo.getInstance().init();
    }

    /**
     * Hides the soft keyboard only when this field has focus, using the field's window token to
     * pick the window.
     */
    public static void hideKeyboard(EditText editText) {
        if (editText.isFocused()) {
            InputMethodManager inputManager =
                    (InputMethodManager) MegaVoteApplication.getAppContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * errmsg must not be null, because a switch on a null String throws NullPointerException; a
     * null activity makes every case do nothing.
     */
    public static void errorHandler(String errmsg, Activity activity) {
        switch (errmsg) {
            // For an unknown account, the user data is cleared, LoginActivity is started and the
            // current activity is finished, so Back does not return to it.
            case "account_not_found":
                if (activity != null) {
                    UserInfo.getInstance().clear();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
                break;
            case "error_mobile":
                if (activity != null) {
                    showMsg(R.string.reg_error_mobile, activity);
                }
                break;
            case "error_code":
                if (activity != null) {
                    showMsg(R.string.reg_wrong_code, activity);
                }
                break;
            case "error_login":
                if (activity != null) {
                    showMsg(R.string.login_error_wrong_phone_number_or_code, activity);
                }
                break;
            // Any unlisted string shows an OK dialog with an empty message, because showMsg(0)
            // resolves id 0 to an empty string.
            default:
                if (activity != null) {
                    showMsg(0, activity);
                }
                break;
        }
    }

    public static void startService(Context context) {
        // Starts PullService only when it reports it is not running and a context is given,
        // enabling notifications first; a call while the service runs does nothing.
        if (!PullService.isRunning() && context != null) {
            UserInfo.getInstance().setNotificationEnabled(true);

            Intent intent = new Intent(context, PullService.class);
            context.startService(intent);
        }
    }

    /**
     * Returns null instead of a dialog when the activity is absent, finishing or destroyed, and
     * the callers then skip showing it.
     */
    private static AlertDialog getDialogInstance(Activity activity, View dialogView) {
        AlertDialog dialog = null;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            // Because the dialog is non-cancelable, Back and outside taps do nothing, and it
            // closes only through its buttons or a later dismiss.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
        }

        return dialog;
    }

    /**
     * Picks the Yes/No or the OK layout and fills its tv_message, under the same activity checks
     * as getDialogInstance.
     */
    private static View getDialogView(boolean isYesNo, Activity activity, String msg) {
        View dialogView = null;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            dialogView = activity.getLayoutInflater().inflate(
                        isYesNo ? R.layout.dialog_yes_no : R.layout.dialog_ok,
                        null);
            TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_message);
            tvMsg.setText(msg);
        }

        return dialogView;
    }

    /**
     * Id 0 means no message and yields an empty string, since getString(0) would throw
     * Resources.NotFoundException.
     */
    private static String getStringFromId(int stringId) {
        String str = "";
        if (stringId != 0) {
            str = MegaVoteApplication.getAppContext().getString(stringId);
        }
        return str;
    }

    public static void showOkDialog(Activity activity, int stringId, final Runnable runnable) {
        showOkDialog(activity, getStringFromId(stringId), runnable);
    }

    /**
     * Dismisses the tracked dialog if it is still visible, before mDialogOk is overwritten.
     */
    private static void checkDialogShowing() {
        if (mDialogOk != null && mDialogOk.isShowing()) {
            mDialogOk.dismiss();
        }
    }

    public static void showOkDialog(Activity activity, String msg, final Runnable runnable) {
        View dialogView = getDialogView(false, activity, msg);
        // Returning here for a closing activity happens before checkDialogShowing, so any dialog
        // already shown stays up.
        if (dialogView == null) return;
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        if (btnOk != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The optional callback runs first and the dialog is dismissed after it.
                    if (runnable != null) {
                        runnable.run();
                    }
                    mDialogOk.dismiss();
                }
            });
        }

        checkDialogShowing();

        mDialogOk = getDialogInstance(activity, dialogView);
        if (mDialogOk != null) {
            // A transparent window background lets only the inflated layout show, without the
            // default dialog background.
            mDialogOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialogOk.show();
        }
    }

    /**
     * Follows the same flow as showOkDialog, with two buttons that each run their optional
     * callback and then dismiss the tracked dialog.
     */
    public static void showYesNoDialog(Activity activity, String msg,
                                        final Runnable runYes, final Runnable runNo) {
        View dialogView = getDialogView(true, activity, msg);
        if (dialogView == null) return;
        Button btnYes = (Button) dialogView.findViewById(R.id.btn_yes);
        if (btnYes != null) {
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (runYes != null) {
                        runYes.run();
                    }
                    mDialogOk.dismiss();
                }
            });
        }

        Button btnNo = (Button) dialogView.findViewById(R.id.btn_no);
        if (btnNo != null) {
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (runNo != null) {
                        runNo.run();
                    }
                    mDialogOk.dismiss();
                }
            });
        }

        checkDialogShowing();

        mDialogOk = getDialogInstance(activity, dialogView);
        if (mDialogOk != null) {
            mDialogOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialogOk.show();
        }
    }

    public static void showYesNoDialog(Activity activity, int stringId,
                                        final Runnable runYes, final Runnable runNo) {
        showYesNoDialog(activity, getStringFromId(stringId), runYes, runNo);
    }

    /**
     * Shows an OK dialog with no callback; id 0 gives an empty message.
     */
    public static void showMsg(int stringId, Activity activity) {
        showOkDialog(activity, stringId, null);
    }

    /**
     * Activated state, text color and shadow change together: enabled gets the enable color plus
     * the standard shadow, and disabled gets the disable color plus a zero-radius transparent
     * shadow, which removes it. Both ids are color resources resolved through ContextCompat.
     */
    public static void setButtonEnableColor(Button btn, boolean activate,
                                             int colorEnableId, int colorDisableId) {
        int color = ContextCompat.getColor(btn.getContext(),
                activate ? colorEnableId : colorDisableId);
        btn.setActivated(activate);
        btn.setTextColor(color);

        if (activate) {
            setButtonTextShadow(btn);
        } else {
            btn.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        }
    }

    public static void setButtonTextShadow(Button btn) {
        // Shadow with radius 8, shifted 4 px right and 4 px down.
        btn.setShadowLayer(8f, 4f, 4f, MainActivity.COLOR_SHADOW);
    }

    public static void setEditTextMax(EditText et, int max) {
        // Replaces any existing filters with a single length cap; for example, max 11 rejects a
        // twelfth character.
        InputFilter[] filters =  new InputFilter[] { new InputFilter.LengthFilter(max) };
        et.setFilters(filters);
    }

    /**
     * Unlike the message dialogs, this one is cancelable and not tracked in mDialogOk. The caller
     * shows and dismisses it, and gets null when the activity is finishing or destroyed.
     */
    public static AlertDialog getLoadingDialog(Activity activity) {
        AlertDialog dialog = null;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_loading, null);
            TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_message);
            tvMsg.setText(R.string.loading);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setView(dialogView);

            dialog = dialogBuilder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    public static void startMainLoading(Activity activity) {
        // Only BaseActivity has a loading indicator, so any other activity or null does nothing;
        // the two methods below check the same way.
        if ((activity != null) && (activity instanceof BaseActivity)) {
            ((BaseActivity) activity).showLoading();
        }
    }

    public static void stopMainLoading(Activity activity) {
        if ((activity != null) && (activity instanceof BaseActivity)) {
            ((BaseActivity) activity).hideLoading();
        }
    }

    public static void updatePointText(Activity activity) {
        if ((activity != null) && (activity instanceof BaseActivity)) {
            ((BaseActivity) activity).setPointText();
        }
    }
}
