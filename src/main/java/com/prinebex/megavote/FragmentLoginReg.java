/*
 * Collects the registration details (email, birth date, sex, location) and a consent flag for a
 * login already begun, either a normal phone login with a mobile number and code id or a
 * third-party platform login with an account, open id and auth token. The login data arrives
 * through the factory arguments or setData, and the form state lives in fields that the spinner
 * and text listeners update. Each change re-runs setRegisterButtonStatus, which recolours the send
 * button. The send button hands everything to the hosting activity through OnLoginRegListener,
 * picking the overload by platform. The top menu and the policy links open FragmentRegInfo on the
 * back stack.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinebex.megavote.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentLoginReg.OnLoginRegListener} interface
 * to handle interaction events.
 */
public class FragmentLoginReg extends Fragment {
    /**
     * Bundle keys: the first five carry the factory arguments read in onCreate, and KEY_CHECKED
     * carries the consent state between onSaveInstanceState and onCreateView.
     */
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_CODE_ID = "code_id";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_CHECKED = "checked";

    /**
     * These type values are indexes into POLICY_TITLE_IDS and POLICY_TEXT_IDS, so the two arrays
     * must keep the same order.
     */
    private static final int POLICY_TYPE_CONSENT = 0; //同意條款
    private static final int POLICY_TYPE_POLICY = 1; //隱私政策
    private static final int[] POLICY_TITLE_IDS = { R.string.reg_policy_consent, R.string.reg_policy };
    private static final int[] POLICY_TEXT_IDS = { R.string.consent, R.string.policy };

    /**
     * Resolved in onCreate because ContextCompat.getColor needs a context; setSpinnerTextColor
     * applies them to each spinner's shown text.
     */
    private int COLOR_REG_TEXT_CLICKABLE = 0;
    private int COLOR_LIGHT = 0;

    private OnLoginRegListener mListener;

    private View mActionListContainer = null;
    private EditText mEmailInput = null;
    private Spinner mSexSpinner = null;
    private Spinner mLocationSpinner = null;
    private Spinner mDaySpinner = null;
    private Button mSendBtn = null;
    private ImageButton mCheckImageBtn = null;

    /**
     * In a normal login mMobile holds the phone number and mCodeId the code id; in a platform
     * login mMobile holds the platform account, mCodeId stays empty, and mOpenId and mAuthToken
     * are used instead.
     */
    private String mMobile = "";
    private String mCodeId = "";
    private int mPlatform = LoginActivity.LOGIN_TYPE_NORMAL;
    private String mOpenId = "";
    private String mAuthToken = "";

    /**
     * mYear, mMonth and mDay stay 0 until a real entry is picked, and the send button stays in its
     * off colour while any of them is 0. mLocation starts at 1, the value the location listener
     * gives the first list entry.
     */
    private int mSex = 0;
    private int mLocation = 1;
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;


    public FragmentLoginReg() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentLoginReg.
     */
    public static FragmentLoginReg newInstance(String mobile, String codeId) {
        FragmentLoginReg fragment = new FragmentLoginReg();
        Bundle args = new Bundle();
        // The platform is stored as normal so that onCreate reads the code id branch for this
        // instance.
        args.putInt(KEY_PLATFORM, LoginActivity.LOGIN_TYPE_NORMAL);
        args.putString(KEY_MOBILE, mobile);
        args.putString(KEY_CODE_ID, codeId);
        fragment.setArguments(args);
        return fragment;
    }

    public static FragmentLoginReg newInstance(int platform, String account, String id, String token) {
        FragmentLoginReg fragment = new FragmentLoginReg();
        Bundle args = new Bundle();
        args.putInt(KEY_PLATFORM, platform);
        // The platform account goes under the mobile key, and onCreate reads it back into mMobile.
        args.putString(KEY_MOBILE, account);
        args.putString(KEY_OPEN_ID, id);
        args.putString(KEY_AUTH_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the fields change; the views are not touched, and the other login kind's values are
     * blanked so the send handler cannot mix the two.
     */
    public void setData(String mobile, String codeId) {
        mPlatform = LoginActivity.LOGIN_TYPE_NORMAL;
        mMobile = mobile;
        mCodeId = codeId;
        mOpenId = "";
        mAuthToken = "";
    }

    public void setData(int platform, String account, String id, String token) {
        mPlatform = platform;
        mMobile = account;
        mCodeId = "";
        mOpenId = id;
        mAuthToken = token;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each onCreate resolves these colours again, so they always match the current context.
        COLOR_REG_TEXT_CLICKABLE = ContextCompat.getColor(getContext(), R.color.reg_policy_text_clickable);
        COLOR_LIGHT = ContextCompat.getColor(getContext(), R.color.light);

        if ( getArguments() != null ) {
            mPlatform = getArguments().getInt(KEY_PLATFORM);
            mMobile = getArguments().getString(KEY_MOBILE);
            // The arguments hold either the code id or the open id and token, matching whichever
            // factory built them, so only that set is read.
            if ( mPlatform == LoginActivity.LOGIN_TYPE_NORMAL ) {
                mCodeId = getArguments().getString(KEY_CODE_ID);
            } else {
                mOpenId = getArguments().getString(KEY_OPEN_ID);
                mAuthToken = getArguments().getString(KEY_AUTH_TOKEN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login_reg, container, false);

        //top button
        Button btnAction = (Button)v.findViewById(R.id.btn_action_list);
        Button btnBack =  (Button)v.findViewById(R.id.btn_back);
        mActionListContainer = v.findViewById(R.id.ll_action);
        View actionConsent = v.findViewById(R.id.tv_action_consent);
        View actionPolicy = v.findViewById(R.id.tv_action_policy);

        //content
        mEmailInput = (EditText)v.findViewById(R.id.et_email);

        Spinner spYear = (Spinner) v.findViewById(R.id.spinner_year);
        Spinner spMonth = (Spinner) v.findViewById(R.id.spinner_month);
        mDaySpinner = (Spinner) v.findViewById(R.id.spinner_day);
        // This must run before the listeners below, because the year, month and day listeners call
        // setRegisterButtonStatus, which reads mEmailInput and mSendBtn.
        initDateSpinner(spYear, spMonth, mDaySpinner);

        mSexSpinner = (Spinner) v.findViewById(R.id.spinner_sex);
        mLocationSpinner = (Spinner) v.findViewById(R.id.spinner_location);

        mSendBtn = (Button)v.findViewById(R.id.btn_reg_send);
        mCheckImageBtn = (ImageButton)v.findViewById(R.id.ibtn_check);
        View vConsent = v.findViewById(R.id.tv_consent);
        View vPolicy = v.findViewById(R.id.tv_policy);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(mEmailInput);

                toggleActionList();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this form and returns to the fragment beneath it on the back stack.
                getFragmentManager().popBackStack();
            }
        });

        actionConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu first, so it is not left open when this fragment is shown again
                // from the back stack.
                toggleActionList();

                //顯示同意條款
                toInfoFragment(POLICY_TYPE_CONSENT);
            }
        });

        actionPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionList();

                //顯示隱私政策
                toInfoFragment(POLICY_TYPE_POLICY);
            }
        });

        mEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-checks the whole form, so the button colour follows both the email
                // and the date fields.
                setRegisterButtonStatus();
            }
        });

        initSpinner();

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailInput.getText().toString();
                // An invalid email makes the tap do nothing and show no message; the button colour
                // alone signals the problem.
                if ( !LoginActivity.isEmailValid(email) ) {
                    return;
                }

                //確認同意條款
                if ( mCheckImageBtn.isActivated() ) {
                    // The parts are joined without zero padding, so 1990, March, 7th gives
                    // "1990-3-7".
                    String birthDay = mYear + "-" + mMonth + "-" + mDay;

                    if ( mPlatform == LoginActivity.LOGIN_TYPE_NORMAL ) {
                        mListener.onLoginRegInteraction(mMobile, mCodeId,
                                email, birthDay, mSex, mLocation);
                    } else {
                        mListener.onLoginRegInteraction(mPlatform, mMobile, email, birthDay,
                                mSex, mLocation, mOpenId, mAuthToken);
                    }
                } else {
                    // Without consent nothing is sent, and a message asks for it.
                    Utils.showMsg(R.string.reg_request_consent, getActivity());
                }
            }
        });

        mCheckImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state itself is the consent flag that the send handler and
                // onSaveInstanceState read.
                v.setActivated(!v.isActivated());

                setRegisterButtonStatus();
            }
        });

        vConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //顯示同意條款
                toInfoFragment(POLICY_TYPE_CONSENT);
            }
        });

        vPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //顯示隱私政策
                toInfoFragment(POLICY_TYPE_POLICY);
            }
        });

        if ( savedInstanceState == null ) {
            // On first creation consent starts checked; after a recreation the saved flag is
            // restored instead.
            mCheckImageBtn.setActivated(true);
        } else {
            mCheckImageBtn.setActivated(savedInstanceState.getBoolean(KEY_CHECKED));
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLoginRegListener) {
            mListener = (OnLoginRegListener) context;
        } else {
            // Attaching to a host that does not implement the listener fails at once, because the
            // button status check and the send handler both call mListener.
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginRegListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The guard covers a save made before onCreateView has set up the checkbox.
        if ( mCheckImageBtn != null )
            outState.putBoolean(KEY_CHECKED, mCheckImageBtn.isActivated());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnLoginRegListener {
        /**
         * The fragment calls onEmailValidation on every form change to colour the send button. The
         * send handler calls the eight-argument overload for platform logins and the six-argument
         * one for normal logins.
         */
        boolean onEmailValidation(String email);

        void onLoginRegInteraction(int platform, String account, String email, String birthDay,
                                   int sex, int location, String openId, String authToken);
        void onLoginRegInteraction(String mobile, String code, String email,
                                   String birthDay, int sex, int location);
    }

    private void toggleActionList() {
        if ( mActionListContainer.getVisibility() == View.VISIBLE ) {
            mActionListContainer.setVisibility(View.GONE);
        } else {
            // Starting from alpha 0 gives a 200 ms fade-in each time the menu opens; closing hides
            // it at once.
            mActionListContainer.setAlpha(0f);
            mActionListContainer.setVisibility(View.VISIBLE);
            mActionListContainer.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(null);
        }
    }

    private void toInfoFragment(int type) {

        int titleId = POLICY_TITLE_IDS[type];
        int textId = POLICY_TEXT_IDS[type];

        FragmentManager fm = getFragmentManager();
        // Hiding this fragment and adding the transaction to the back stack means back removes the
        // info view and shows this form again, with its inputs kept.
        FragmentTransaction ft = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null).hide(this);

        FragmentRegInfo regInfo = (FragmentRegInfo)fm.findFragmentByTag("reg_info");
        // Only the first call creates FragmentRegInfo, with the title and text for the given type;
        // later calls show the fragment already tagged "reg_info" again.
        if ( regInfo == null ) {
            //if reg_info fragment hasn't been created, create one then add to stack
            regInfo = FragmentRegInfo.newInstance(titleId, textId);

            ft.add(R.id.login_container, regInfo, "reg_info").commit();
        } else {
            ft.show(regInfo).commit();
        }
    }

    private void setRegisterButtonStatus() {
        // This only changes the button's colour, and it needs mListener, so it may only run while
        // the fragment is attached.
        boolean enable = mListener.onEmailValidation(mEmailInput.getText().toString())
                && mYear > 0 && mMonth > 0 && mDay > 0;
        Utils.setButtonEnableColor(mSendBtn, enable, R.color.login_button_text, R.color.login_button_text_off);
    }

    //region Date Spinner
    private void initDateSpinner(Spinner spYear, Spinner spMonth, Spinner spDay) {

        //year spinner
        ArrayAdapter<String> spinnerYearAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, getYearList());
        spYear.setAdapter(spinnerYearAdapter);

        //month spinner
        ArrayAdapter<String> spinnerMonthAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, getNumList(12));
        spMonth.setAdapter(spinnerMonthAdapter);

        //day spinner
        String[] emptyStrArr = { "" };
        // Until both a year and a month are chosen, the day spinner holds a single blank entry, so
        // mDay can only stay 0.
        ArrayAdapter<String> spinnerDayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, emptyStrArr);
        spDay.setAdapter(spinnerDayAdapter);

        //spinner listener
        spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSpinnerTextColor(parent);

                // Position 0 is the blank entry and gives year 0; otherwise the year is worked out
                // from the position, not read from the item text.
                mYear = getYearFromPosition(position);

                // Changing the year can change February's length, so the day list is rebuilt; the
                // month listener does the same.
                setDaySpinner();

                setRegisterButtonStatus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSpinnerTextColor(parent);

                mMonth = position; //position: 0 is empty, from 1~12

                setDaySpinner();

                setRegisterButtonStatus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSpinnerTextColor(parent);

                // Because getNumList puts a blank at position 0, the position equals the day, for
                // example position 15 is day 15.
                mDay = position; //position: 0 is empty, day value = position

                setRegisterButtonStatus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setDaySpinner() {
        // The day list is replaced only when both parts are known, so the day count comes from a
        // real month. For example, February 2000 gives 29 days, listed as a blank plus "1" to
        // "29".
        if ( mYear > 0 && mMonth > 0 ) {
            int dayCount = getLastDayOfMonth(mYear, mMonth);

            ArrayAdapter<String> spinnerDayAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_item, getNumList(dayCount));
            mDaySpinner.setAdapter(spinnerDayAdapter);
        }
    }


    //Spinner Text
    private List<String> getYearList() {
        // The list runs from 1967 to the device's current year, with a blank first entry;
        // getYearFromPosition relies on this start year and ascending order.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        List<String> listYear = new ArrayList<>();

        listYear.add("");
        for ( int i = 1967; i <= thisYear; i++ ) {
            listYear.add("" + i);
        }
        return listYear;
    }
    private List<String> getNumList(int max) {
        List<String> listNum = new ArrayList<>();

        // The leading blank is the "not chosen" entry, so the item at position i is the number i.
        listNum.add("");
        for ( int i = 1; i <= max; i++ ) {
            listNum.add("" + i);
        }
        return listNum;
    }
    private int getYearFromPosition(int position) {
        int year = 0;
        if ( position > 0 ) {
            //position 1 is the first year in the list (1967), ascending
            year = 1967 + position - 1;
        }
        return year;
    }
    private int getLastDayOfMonth(int year, int month) {
        //陽曆月份天數
        int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        // The month must be between 1 and 12; the index is shifted by one because the array starts
        // at January.
        int num = monthDays[month-1];
        if ( month == 2 && isLeapYear(year) ) {
            num += 1;
        }
        return num;
    }
    private boolean isLeapYear(int year) {
        boolean result = false;
        // Gregorian rule: 2024 gives true, 1900 gives false because it divides by 100, and 2000
        // gives true because it divides by 400.
        if ( year % 4 == 0 ) {
            result = true;
            if ( year % 100 == 0 ) {
                result = false;
                if ( year % 400 == 0 ) {
                    result = true;
                }
            }
        }
        return result;
    }
    //endregion

    private void setSpinnerTextColor(AdapterView<?> parent) {
        // The spinner's first child is the view showing the current selection, so restyling it
        // recolours the shown text.
        TextView spinnerText = (TextView)parent.getChildAt(0);
        // A selection restored after recreation comes before the spinner has its view.
        if (spinnerText != null) {
            spinnerText.setTextColor(COLOR_REG_TEXT_CLICKABLE);
            spinnerText.setShadowLayer(14, 0, 0, COLOR_LIGHT);
        }
    }
    private void initSpinner() {
        //Gender
        ArrayAdapter<CharSequence> genderList = ArrayAdapter.createFromResource(getContext(), R.array.gender,
                android.R.layout.simple_spinner_dropdown_item);
        mSexSpinner.setAdapter(genderList);
        mSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSpinnerTextColor(parent);
                // The sex value is the raw position in the gender array, so it starts at 0.
                mSex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Location
        ArrayAdapter<CharSequence> locationList = ArrayAdapter.createFromResource(getContext(), R.array.location,
                android.R.layout.simple_spinner_dropdown_item);
        mLocationSpinner.setAdapter(locationList);
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSpinnerTextColor(parent);
                // Location values start at 1, so the first entry of the location array maps to 1.
                mLocation = position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
