/*
 * Drives the mobile-and-SMS login. One text watcher re-evaluates both buttons on every edit. The
 * request-code button starts a countdown and asks the host to send a code, and the login button
 * hands mobile and code to the host. The flag isTimeUp ties the countdown to the request button,
 * and onDetach drops the host references and stops a running timer.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prinebex.megavote.utils.Utils;
import com.prinebex.megavote.wxapi.WXEntryActivity;

/**
 * The first login screen: mobile and SMS code, links to the other login screens, QQ and WeChat.
 * Activities that contain this fragment must implement both of its listener interfaces.
 */
public class FragmentLoginMain extends Fragment {
    /**
     * Request code for the WeChat screen; it is started from the activity, so its result reaches
     * the activity's onActivityResult, not this fragment's.
     */
    static final int REQUEST_CODE_WEIXIN = 1033;

    private OnFragmentLoginMainListener mListener;
    private OnLoginMainInputListener mInputListener;
    private CountDownTimer mTimer = null;
    private EditText mMobileInput = null;
    private EditText mCodeInput = null;
    private Button mRequestCodeBtn = null;
    private Button mLoginBtn = null;
    /**
     * True while no countdown runs; only then can the request-code button be enabled.
     */
    private boolean isTimeUp = true;

    public FragmentLoginMain() {
        // Required empty public constructor
    }

    public static FragmentLoginMain newInstance() {
        FragmentLoginMain fragment = new FragmentLoginMain();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_main, container, false);
        mMobileInput = (EditText) v.findViewById(R.id.et_mobile);
        mCodeInput = (EditText) v.findViewById(R.id.et_code);
        mRequestCodeBtn = (Button) v.findViewById(R.id.btn_request_code);
        mLoginBtn = (Button) v.findViewById(R.id.btn_login);

        // Sets both buttons' state once for the initial, possibly empty, inputs before any edit
        // happens.
        setRequestCodeButton();
        setLoginButton();

        // One watcher serves both fields, since the login button depends on both of them.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                setRequestCodeButton();
                setLoginButton();
            }
        };
        mMobileInput.addTextChangedListener(watcher);
        mCodeInput.addTextChangedListener(watcher);

        mRequestCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Taps on a button that is not activated only hide the keyboard.
                if (v.isActivated()) {
                    // Clearing isTimeUp before the request greys the button at once, so a quick
                    // second tap cannot ask for another code during the countdown.
                    isTimeUp = false;
                    setRequestCodeButton();
                    startCountdown();
                    mInputListener.onRequestCode(mMobileInput.getText().toString());
                }
            }
        });
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (v.isActivated()) {
                    mInputListener.onClickLogin(mMobileInput.getText().toString(),
                            mCodeInput.getText().toString());
                }
            }
        });

        setLink(v, R.id.tv_login_email, "login_input");
        setLink(v, R.id.tv_register, "reg_code");
        setLink(v, R.id.tv_forget, "login_forget");

        // The cast ties the QQ button to LoginActivity: inside another host the tap throws
        // ClassCastException.
        v.findViewById(R.id.btn_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).onQQLogin();
            }
        });
        v.findViewById(R.id.btn_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), WXEntryActivity.class),
                        REQUEST_CODE_WEIXIN);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentLoginMainListener && context instanceof OnLoginMainInputListener) {
            mListener = (OnFragmentLoginMainListener) context;
            mInputListener = (OnLoginMainInputListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentLoginMainListener and OnLoginMainInputListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mInputListener = null;
        // Cancelling a running timer stops its ticks and onFinish from writing to this fragment's
        // views after it leaves the activity.
        if (!isTimeUp && mTimer != null) {
            mTimer.cancel();
        }
    }

    public interface OnFragmentLoginMainListener {
        void toFragment(String fragmentTag);
    }

    public interface OnLoginMainInputListener {
        void onRequestCode(String mobile);
        void onClickLogin(String account, String code);
    }

    /**
     * Each tag names the screen the host should switch to; the keyboard is hidden first so it does
     * not stay over the new screen.
     */
    private void setLink(View v, int id, final String fragmentTag) {
        v.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                mListener.toFragment(fragmentTag);
            }
        });
    }

    private void hideKeyboard() {
        Utils.hideKeyboard(mMobileInput);
        Utils.hideKeyboard(mCodeInput);
    }

    private void setRequestCodeButton() {
        // Enabled only while no countdown runs and the mobile passes LoginActivity.isMobileValid;
        // the two colours are the on and off text.
        Utils.setButtonEnableColor(mRequestCodeBtn,
                isTimeUp && LoginActivity.isMobileValid(mMobileInput.getText().toString()),
                R.color.login_request_code_text, R.color.login_request_code_text_off);
    }

    private void setLoginButton() {
        Utils.setButtonEnableColor(mLoginBtn,
                mCodeInput.getText().length() > 0 && LoginActivity.isMobileValid(mMobileInput.getText().toString()),
                R.color.login_button_text, R.color.login_button_text_off);
    }

    private void startCountdown() {
        // Shows the full number of seconds at once, before the timer's first tick.
        mRequestCodeBtn.setText(String.valueOf(LoginActivity.REQUEST_CODE_INTERVAL / 1000));
        // Ticks every 500 ms, so the shown second changes within half a second of its boundary.
        mTimer = new CountDownTimer(LoginActivity.REQUEST_CODE_INTERVAL, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 1,200 ms left shows 2 and 1 ms shows 1; the button never shows 0
                // before onFinish.
                mRequestCodeBtn.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }
            @Override
            public void onFinish() {
                // Re-checks the mobile, which may have changed during the countdown, before the
                // button can be enabled again.
                isTimeUp = true;
                mRequestCodeBtn.setText(R.string.login_request_code);
                setRequestCodeButton();
            }
        }.start();
    }
}
