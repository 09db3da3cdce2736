/*
 * First step of password recovery. The user types an account name, and the Next button stays
 * dimmed and unclickable until the field holds text. A tap hides the keyboard and starts
 * ForgetNextTask, which posts the token and account to the forget endpoint off the UI thread. On
 * success it hides this fragment and shows FragmentLoginForgetCode in the login container on the
 * back stack; on failure it passes the message to Utils.errorHandler. mNextTask is non-null only
 * while a request runs, and onDetach cancels it.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

public class FragmentLoginForget extends FragmentForgetBase {
    private OnFragmentInteractionListener mListener;
    /**
     * Non-null only while a recovery request runs; this blocks a second request from repeated
     * taps.
     */
    private ForgetNextTask mNextTask = null;

    public FragmentLoginForget() {
        // Required empty public constructor
    }

    public static FragmentLoginForget newInstance() {
        FragmentLoginForget fragment = new FragmentLoginForget();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_forget, container, false);
        final  EditText etAccount = (EditText) v.findViewById(R.id.et_account);
        final  Button btnNext = (Button) v.findViewById(R.id.btn_next);
        mContact = v.findViewById(R.id.tv_contact);

        // Clearing the transformation method shows the button label as written, with no all-caps
        // transformation.
        btnNext.setTransformationMethod(null);
        // Starts dimmed, because the account field is empty when the view is created.
        btnNext.setAlpha(0.4f);

        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables Next for any non-empty text; whitespace-only input counts as non-empty.
                if (s.length() > 0) {
                    btnNext.setAlpha(1f);
                    btnNext.setClickable(true);
                } else {
                    btnNext.setAlpha(0.4f);
                    btnNext.setClickable(false);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed: isClickable reflects the text state, and the null check
                // stops a new task while one is pending.
                if (btnNext.isClickable() && mNextTask == null) {
                    Utils.hideKeyboard(etAccount);
                    mNextTask = new ForgetNextTask();
                    // The account text is read now and passed as params[0].
                    mNextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etAccount.getText().toString());
                }
            }
        });
        // After setOnClickListener, which makes the button clickable again.
        btnNext.setClickable(false);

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

        // cancel(true) also means onPostExecute will not run, so no navigation happens after
        // detach.
        if (mNextTask != null) {
            mNextTask.cancel(true);
            mNextTask = null;
        }
    }

    /**
     * Listener for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    private class ForgetNextTask extends AsyncTask<String, String, String> {
        Service mService = new Service();

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonParams = new JSONObject();

            // Without an account argument the task cancels itself; because the task is cancelled,
            // onCancelled runs instead of onPostExecute.
            if (params.length < 1) {
                cancel(false);
                return "";
            }

            try {
                jsonParams.put("token", UserInfo.getInstance().getToken());
                jsonParams.put("account", params[0]);
                JSONObject result = mService.request("https://api.example/web/megavote/app/web/index.php/forget", "POST", jsonParams);

                // A cancellation during the request drops the result.
                if (isCancelled()) {
                    return "";
                }

                // Web Error
                if (result == null) {
                    return "";
                }

                // Has error
                if (result.has("errcode")
                        && result.optInt("errcode", 999) > 0) {
                    return "";
                }

                // User Error
                if (result.has("error")) {
                    // A server "error" message is passed on to be shown; an empty string stands
                    // for a generic failure.
                    return result.optString("error");
                }

                // Success
                return null;

            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared first so that a new request can start after either outcome.
            mNextTask = null;
            // On success this fragment is hidden rather than removed and the step is added to the
            // back stack, so back returns here; the code fragment is reused by its
            // "login_forget_code" tag if it already exists.
            if (s == null) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(null)
                        .hide(FragmentLoginForget.this);
                FragmentLoginForgetCode fCode = (FragmentLoginForgetCode) fm.findFragmentByTag("login_forget_code");
                if (fCode == null) {
                    fCode = FragmentLoginForgetCode.newInstance();
                    ft.add(R.id.login_container, fCode, "login_forget_code").commit();
                } else {
                    ft.show(fCode).commit();
                }
            } else {
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mNextTask = null;
        }
    }
}
