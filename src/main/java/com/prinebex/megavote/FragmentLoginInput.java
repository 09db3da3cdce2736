/*
 * Collects an email and password and hands the two input views, not their text, to the hosting
 * activity when login is tapped; back pops one step off the fragment back stack. The host is bound
 * in onAttach and released in onDetach, so the login click relies on the fragment being attached.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Login by email and password. The activity checks both fields.
 */
public class FragmentLoginInput extends Fragment {

    /**
     * The hosting activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentLoginInputListener mListener;

    public FragmentLoginInput() {
        // Required empty public constructor
    }

    public static FragmentLoginInput newInstance() {
        FragmentLoginInput fragment = new FragmentLoginInput();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_input, container, false);
        final EditText etEmail = (EditText) v.findViewById(R.id.et_email);
        final EditText etPwd = (EditText) v.findViewById(R.id.et_password);

        v.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(etEmail, etPwd);
            }
        });
        v.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top entry, unlike the forget-code screen, which pops inclusively
                // back to the root.
                getFragmentManager().popBackStack();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the activity lacks the callback, instead of failing later at
        // the first login tap.
        if (context instanceof OnFragmentLoginInputListener) {
            mListener = (OnFragmentLoginInputListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentLoginInputListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentLoginInputListener {
        void onFragmentInteraction(EditText etEmail, EditText etPwd);
    }
}
