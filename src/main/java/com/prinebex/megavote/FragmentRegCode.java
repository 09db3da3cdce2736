/*
 * Collects a mobile number and an SMS code for registration and hands both to the host activity,
 * which must implement OnRegCodeListener. The request-code button enables only while no countdown
 * runs and the number passes LoginActivity.isMobileValid. Confirming the send locks it for
 * LoginActivity.REQUEST_CODE_INTERVAL with a ticking countdown. The next button needs a valid
 * number and a non-empty code.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prinebex.megavote.utils.Utils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnRegCodeListener} interface
 * to handle interaction events.
 * Use the {@link FragmentRegCode#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentRegCode extends Fragment {

    private OnRegCodeListener mListener;
    private CountDownTimer mTimer = null;
    private EditText mMobileInput = null;
    private EditText mCodeInput = null;
    private Button mRequestCodeBtn = null;
    private Button mNextBtn = null;
    /**
     * True while no countdown runs; it starts true so a code can be requested right away.
     */
    private boolean isTimeUp = true;

    public FragmentRegCode() {
        // Required empty public constructor
    }

    public static FragmentRegCode newInstance() {
        FragmentRegCode fragment = new FragmentRegCode();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg_code, container, false);
        mMobileInput = (EditText) v.findViewById(R.id.et_mobile);
        mRequestCodeBtn = (Button) v.findViewById(R.id.btn_request_code);

        mCodeInput = (EditText) v.findViewById(R.id.et_code);
        mNextBtn = (Button) v.findViewById(R.id.btn_verify);

        Button btnBack = (Button) v.findViewById(R.id.btn_back);

        // Sets both buttons from the empty inputs before any text watcher fires.
        setRequestCodeButton();
        setNextButton();

        mMobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                setRequestCodeButton();
            }
        });
        mRequestCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Acts only on an activated button and deactivates it at once, so a double tap
                // sends one request.
                if (v.isActivated()) {
                    v.setActivated(false);
                    sendSMS(mMobileInput.getText().toString());
                }
            }
        });
        mCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                setNextButton();
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (v.isActivated()) {
                    v.setActivated(false);
                    mListener.onCheckCodeInteraction(mMobileInput.getText().toString(),
                            mCodeInput.getText().toString());
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so mListener is never null while the views can be tapped.
        if (context instanceof OnRegCodeListener) {
            mListener = (OnRegCodeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRegCodeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // After onFinish the timer is already done, so only a running countdown is cancelled.
        if (!isTimeUp && mTimer != null) {
            mTimer.cancel();
        }
    }

    public interface OnRegCodeListener {
        void onRequestCodeInteraction(String mobile);
        void onCheckCodeInteraction(String mobile, String code);
    }

    private void hideKeyboard() {
        Utils.hideKeyboard(mMobileInput);
        Utils.hideKeyboard(mCodeInput);
    }

    private void setRequestCodeButton() {
        // The number must be valid and no countdown may be running, so typing during a countdown
        // cannot re-enable the button.
        Utils.setButtonEnableColor(mRequestCodeBtn,
                isTimeUp && LoginActivity.isMobileValid(mMobileInput.getText().toString()),
                R.color.login_request_code_text, R.color.login_request_code_text_off);
    }

    private void setNextButton() {
        Utils.setButtonEnableColor(mNextBtn,
                mCodeInput.getText().length() > 0 && LoginActivity.isMobileValid(mMobileInput.getText().toString()),
                R.color.login_button_text, R.color.login_button_text_off);
    }

    private void startCountdown(View v) {
        if (v instanceof Button) {
            final Button btnRequest = (Button) v;
            btnRequest.setText("120");
            mTimer = new CountDownTimer(LoginActivity.REQUEST_CODE_INTERVAL, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 119600 ms left gives 119600/1000 = 119 in integer division, plus 1,
                    // so 120 is shown. At 400 ms it shows 1. Ticking every 500 ms keeps the
                    // seconds current.
                    int sec = (int)Math.ceil(millisUntilFinished / 1000)+1;
                    btnRequest.setText(sec+"");
                }
                @Override
                public void onFinish() {
                    // Marks the countdown over before recomputing, so setRequestCodeButton can
                    // enable the button again for a valid number.
                    isTimeUp = true;
                    btnRequest.setText(R.string.login_request_code);
                    setRequestCodeButton();
                }
            }.start();
        }
    }

    private void sendSMS(final String mobile) {
        Runnable runYes = new Runnable() {
            @Override
            public void run() {
                // The button is locked and greyed directly, since setRequestCodeButton would
                // otherwise run only on the next text change or on finish.
                isTimeUp = false;
                mRequestCodeBtn.setActivated(false);
                mRequestCodeBtn.setTextColor(ContextCompat
                        .getColor(getContext(), R.color.login_request_code_text_off));
                startCountdown(mRequestCodeBtn);
                mListener.onRequestCodeInteraction(mobile);
            }
        };
        Runnable runNo = new Runnable() {
            @Override
            public void run() {
                // Declining re-activates the button that the click handler deactivated, so the
                // user can ask again.
                mRequestCodeBtn.setActivated(true);
            }
        };
        Utils.showYesNoDialog(getActivity(), getResources()
                .getString(R.string.reg_send_sms, mobile), runYes, runNo);
    }
}
