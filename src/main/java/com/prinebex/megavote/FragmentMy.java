/*
 * Lets a logged-in user change their password. Both password fields re-run checkText on every
 * edit, which makes the finish button clickable and opaque only when the first field is non-empty
 * and equals the second. A click checks clickability and LoginActivity.isPasswordValid before
 * starting ChangePasswordTask, which posts the new password with the user's token. Its outcome,
 * like a rejected format, is reported through showMsg, whose OK button clears both fields and so
 * disables the button again.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentMy#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentMy extends Fragment {


    private OnFragmentMyListener mListener;
    /**
     * Set when a change starts and cleared by the task's own callbacks or by onDetach.
     */
    private ChangePasswordTask mChangeTask = null;

    EditText mPassword = null;
    EditText mPassword2 = null;
    Button mFinishButton = null;

    public FragmentMy() {
        // Required empty public constructor
    }

    public static FragmentMy newInstance() {
        FragmentMy fragment = new FragmentMy();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my, container, false);
        mPassword = (EditText) v.findViewById(R.id.et_password);
        mPassword2 = (EditText) v.findViewById(R.id.et_password_check);
        mFinishButton = (Button) v.findViewById(R.id.btn_finish);

        mFinishButton.setTransformationMethod(null); //大小寫

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkText();
            }
        });
        mPassword2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkText();
            }
        });

        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(mPassword);
                Utils.hideKeyboard(mPassword2);
                // The clickable flag set by showFinishButton acts as the enabled state; the
                // keyboard is hidden even when the click is ignored.
                if (v.isClickable()) {
                    String pwd = mPassword.getText().toString();
                    // Only the first field is validated, since the button is clickable only while
                    // the second matches it.
                    if (LoginActivity.isPasswordValid(pwd)) {
                        mChangeTask = new ChangePasswordTask();
                        mChangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pwd);
                    }else{
                        showMsg("密碼格式不正確");
                    }
                }
            }
        });
        // After setOnClickListener, which makes the button clickable again.
        showFinishButton(false);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (mChangeTask != null) {
            // cancel(true) may interrupt the thread running the request; onPostExecute is then
            // skipped, so no result message appears.
            mChangeTask.cancel(true);
            mChangeTask = null;
        }
    }


    public interface OnFragmentMyListener {
        void onFragmentMyInteraction(Uri uri);
    }

    private void showFinishButton(boolean show) {
        mFinishButton.setClickable(show);
        // The disabled state is shown at 40% opacity.
        mFinishButton.setAlpha(show ? 1.0f : 0.4f);
    }


    private void checkText() {
        String pwd = mPassword.getText().toString();

        // An empty first field keeps the button disabled even though two empty fields are equal.
        if (!pwd.isEmpty() && mPassword2.getText().toString().equals(pwd))
            showFinishButton(true);
        else
            showFinishButton(false);
    }

    private void showMsg(String msg) {
        // No dialog when the fragment is detached or hidden, so a result arriving then shows
        // nothing.
        if (isAdded() && isVisible()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(msg);
            dialog.setCancelable(false);
            dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the fields fires both TextWatchers, and checkText then disables the
                    // button.
                    mPassword.setText("");
                    mPassword2.setText("");
                }
            });
            dialog.create().show();
        }
    }

    /**
     * Sends the new password, its single parameter. null means success and any string means
     * failure; success is assumed unless the response has a positive or non-numeric errcode or an
     * "error" field.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {
        private Service mService = new Service();


        @Override
        protected String doInBackground(String... params) {
            // Without a parameter the request is skipped and the method returns null.
            if (params.length > 0) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("token", UserInfo.getInstance().getToken());
                    jsonParams.put("password", params[0]);

                    JSONObject result = mService.request("https://megavote-api.example/web/megavote/app/web/index.php/account/change-passwd", "POST", jsonParams);

                    // Cancellation is checked only after the request returns.
                    if (isCancelled())
                        return "";
                    if (result == null)
                        return "";

                    if (result.has("errcode") && result.optInt("errcode", 999) > 0)
                        return "";

                    if (result.has("error"))
                        return result.optString("error");


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            // Reached after a response with no error keys and also after a caught JSONException.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mChangeTask = null;
            // The server's error text is not shown; every non-null result gives the same failure
            // message.
            if (s == null) {
                showMsg("密碼變更成功");
            } else {
                showMsg("密碼變更失敗");
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mChangeTask = null;
        }
    }
}
