/*
 * Hosts the deposit screen by loading activity_deposit, placing one FragmentDeposit in the deposit
 * container under the tag "deposit", and then binding the inherited mPointRemain field to the
 * remaining-points TextView.
 */
package com.prinebex.megavote;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

public class DepositActivity extends BaseActivity {

    private static final int DEPOSIT_CONTAINER = R.id.deposit_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Looking the fragment up by tag reuses one the fragment manager restored after
        // recreation, so a second copy is not added to the container.
        FragmentDeposit fDeposit = (FragmentDeposit) fm.findFragmentByTag("deposit");
        if (fDeposit == null) {
            fDeposit = FragmentDeposit.newInstance();
            ft.add(DEPOSIT_CONTAINER, fDeposit, "deposit").commit();
        } else {
            ft.show(fDeposit).commit();
        }

        mPointRemain = (TextView) findViewById(R.id.tv_points_remain);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
