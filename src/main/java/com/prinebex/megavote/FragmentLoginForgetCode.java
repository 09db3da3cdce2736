package com.prinebex.megavote;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The step after a password reset request: says where the reset went and leads back to the login.
 */
public class FragmentLoginForgetCode extends FragmentForgetBase {

    public FragmentLoginForgetCode() {
        // Required empty public constructor
    }

    public static FragmentLoginForgetCode newInstance() {
        FragmentLoginForgetCode fragment = new FragmentLoginForgetCode();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_forget_code, container, false);
        mContact = v.findViewById(R.id.tv_contact);

        v.findViewById(R.id.btn_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return v;
    }
}
