/*
 * Base for the password-recovery fragments that offers a shared "contact" link. A subclass assigns
 * mContact while building its view; onViewCreated, which runs after onCreateView, then wires that
 * view to toContact. toContact hides the current fragment and shows a FragmentContact in the login
 * container, recording the step on the back stack.
 */
package com.prinebex.megavote;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public abstract class FragmentForgetBase extends Fragment {
    View mContact = null;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If a subclass leaves mContact null, the contact link is simply not wired.
        if(mContact != null) {
            mContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toContact();
                }
            });
        }
    }

    protected void toContact() {
        FragmentManager fm = getFragmentManager();
        // The back-stack entry lets FragmentContact's back button pop back and show this fragment
        // again.
        FragmentTransaction ft = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .hide(FragmentForgetBase.this);
        FragmentContact fContact = (FragmentContact) fm.findFragmentByTag("contact");
        if (fContact == null) {
            fContact = FragmentContact.newInstance();
            ft.add(R.id.login_container, fContact, "contact").commit();
        } else {
            ft.show(fContact).commit();
        }
    }
}
