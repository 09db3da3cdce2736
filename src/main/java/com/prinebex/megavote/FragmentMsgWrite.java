/*
 * Collects a message type, title, content and contact email and posts them to the server with
 * SubmitTask. Every text edit or spinner selection runs checkData, which decides whether the
 * submit button is enabled; the click handler submits only while the button is activated and
 * deactivates it at once. SubmitTask shows the loading indicator and sends the request off the
 * main thread. On success a dialog's OK pops the back stack, and failures go to
 * Utils.errorHandler. mSubmitTask stays non-null while a request runs and is cleared by
 * onPostExecute, onCancelled or onDetach.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentMsgWrite#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentMsgWrite extends Fragment {


    private OnFragmentInteractionListener mListener;
    /**
     * Non-null from the click that starts a submit until the task ends or onDetach runs; guards
     * against a second concurrent submit.
     */
    private SubmitTask mSubmitTask = null;

    EditText mTitleInput = null;
    EditText mContentInput = null;
    EditText mEmailInput = null;
    Button mSubmitBtn = null;
    /**
     * Spinner position, set by onItemSelected and read by checkData and, from the background
     * thread, by SubmitTask when it builds the request.
     */
    int mMsgType = 0;

    public FragmentMsgWrite() {
        // Required empty public constructor
    }

    public static FragmentMsgWrite newInstance() {
        FragmentMsgWrite fragment = new FragmentMsgWrite();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_write_msg, container, false);
        Spinner spinnerType = (Spinner) v.findViewById(R.id.spinner_type);
        mTitleInput = (EditText) v.findViewById(R.id.et_title);
        mContentInput = (EditText) v.findViewById(R.id.et_content);
        mEmailInput = (EditText) v.findViewById(R.id.et_email);
        mSubmitBtn = (Button) v.findViewById(R.id.btn_msg_submit);

        initInput();
        initSpinner(spinnerType);

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state serves as the enabled flag; clearing it right away turns
                // further taps into no-ops, and nothing in this file sets it again except through
                // checkData on the next edit or selection.
                if (mSubmitBtn.isActivated()) {
                    mSubmitBtn.setActivated(false);
                    hideKeyboard();
                    if (mSubmitTask == null) {
                        mSubmitTask = new SubmitTask();
                        // Title, content and email are read at click time and passed in that
                        // order; SubmitTask sends the third as "contact".
                        mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTitleInput.getText().toString(), mContentInput.getText().toString(), mEmailInput.getText().toString());
                    }
                }
            }
        });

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

        // After cancel(false) onPostExecute will not run, so the loading indicator started in
        // onPreExecute is stopped here.
        if (mSubmitTask != null) {
            mSubmitTask.cancel(false);
            mSubmitTask = null;
            Utils.stopMainLoading(getActivity());
        }
    }

    private void initSpinner(Spinner spinnerType) {
        // Entries come from R.array.question_type; the chosen list position becomes the "type"
        // sent to the server.
        ArrayAdapter<CharSequence> questTypeList = ArrayAdapter.createFromResource(getContext(), R.array.question_type, android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(questTypeList);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 is the view showing the current selection; it is restyled with a color
                // and a glow of radius 16.
                TextView tvSpinner = (TextView) parent.getChildAt(0);
                // A selection restored after recreation comes before the spinner has its view.
                if (tvSpinner != null) {
                    tvSpinner.setTextColor(ContextCompat.getColor(getContext(), R.color.reg_policy_text_clickable));
                    tvSpinner.setShadowLayer(16, 0, 0, MainActivity.COLOR_LIGHT);
                }
                // Position 0 never passes checkData, so the first entry cannot be submitted.
                mMsgType = position;
                checkData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // mMsgType keeps its previous value here.
                checkData();
            }
        });
    }

    private void initInput() {
        // Length limits handed to Utils: title 20, content 300, email 50.
        Utils.setEditTextMax(mTitleInput, 20);
        Utils.setEditTextMax(mContentInput, 300);
        Utils.setEditTextMax(mEmailInput, 50);
        // All three watchers do the same thing: re-run checkData after each edit.
        mTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkData();
            }
        });
        mContentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkData();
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
                checkData();
            }
        });
    }

    private void checkData() {
        // True only when a type past position 0 is chosen and none of the three fields is empty;
        // whitespace counts as text, so "  " passes.
        boolean enable = (mMsgType > 0)
                && (mTitleInput.getText().length() > 0)
                && (mEmailInput.getText().length() > 0)
                && (mContentInput.getText().length() > 0);

        // The flag picks between the two button colors passed to Utils.setButtonEnableColor.
        Utils.setButtonEnableColor(mSubmitBtn, enable, R.color.login_button_text, R.color.login_button_text_off);
    }


    private void hideKeyboard() {
        Utils.hideKeyboard(mTitleInput);
        Utils.hideKeyboard(mContentInput);
        Utils.hideKeyboard(mEmailInput);
    }



    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    /**
     * Posts a new message; expects title, content and contact as its three parameters and reads
     * mMsgType itself. Returns null on success, the server's "error" text, or "" for any other
     * failure.
     */
    private class SubmitTask extends AsyncTask<String, Void, String> {
        Service mService = new Service();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled())
                return "";

            // Fewer than three parameters skip the request and end in "".
            if (params.length > 2) {
                JSONObject jsonParams = new JSONObject();
                try {


                    jsonParams.put("token", UserInfo.getInstance().getToken());
                    jsonParams.put("type", mMsgType);
                    jsonParams.put("title", params[0]);
                    jsonParams.put("content", params[1]);
                    jsonParams.put("contact", params[2]);

                    JSONObject result = mService.request("https://megavote-api.example/web/megavote/app/web/index.php/message/add", "POST", jsonParams);

                    if (isCancelled())
                        return "";
                    if (result == null)
                        return "";

                    // optInt falls back to 999 for a non-numeric errcode, so that counts as an
                    // error too.
                    if (result.has("errcode") && result.optInt("errcode", 999) > 0)
                        return "";

                    if (result.has("error"))
                        return result.optString("error");

                    // An "id" in the response is taken as the sign that the message was stored.
                    if (result.has("id"))
                        return null;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mSubmitTask = null;
            Utils.stopMainLoading(getActivity());
            // The Runnable runs only when the user taps OK and pops the back stack of the manager
            // holding the parent fragment; without a parent fragment the form stays open.
            if (s == null) {
                Utils.showOkDialog(getActivity(), R.string.contact_received, new Runnable() {
                    @Override
                    public void run() {
                        Fragment fParent = getParentFragment();
                        if (fParent != null) {
                            FragmentManager fm = fParent.getFragmentManager();
                            fm.popBackStack();
                        }
                    }
                });
            } else
                Utils.errorHandler(s, getActivity());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute is skipped after cancellation, so the field is cleared here as well.
            mSubmitTask = null;
        }
    }
}
