/*
 * Shows the launch screen, runs app setup, and on a tap of the start image routes to the guide,
 * login or main screen, then finishes itself. Users without a token go to the guide on first run
 * and to login otherwise; users with a token go to the main screen, carrying this activity's
 * extras.
 */
package com.prinebex.megavote;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Preferences;
import com.prinebex.megavote.utils.Utils;

/**
 * Launch Activity
 */
public class LaunchActivity extends AppCompatActivity {

    private boolean mClicked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        // App init
        Utils.appInit();

        findViewById(R.id.iv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent multi click
                if (!mClicked) {
                    // Set once and never reset, so repeated taps before finish start only one
                    // activity.
                    mClicked = true;

                    if (UserInfo.getInstance().getToken().isEmpty()) {
                        // If first run
                        long firstRunTime = (Long) Preferences.getValue("prefs_first_run_time", 0L);// 0: first run
                        // A stored first-run time of 0, which is also the default passed when none
                        // is stored, sends the user to the guide.
                        if (firstRunTime == 0) {
                            startActivity(new Intent(LaunchActivity.this, GuideActivity.class));
                        } else {
                            startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                        }
                    } else {
                        // Get extra data from intent and pass to main page.
                        Bundle extras = getIntent().getExtras();

                        // Jump to MainActivity
                        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                        if (extras != null) {
                            // Extras from the launching intent are forwarded so the main screen
                            // receives them.
                            intent.putExtras(extras);
                        }
                        startActivity(intent);
                    }
                    // Finish current activity
                    LaunchActivity.this.finish();
                }
            }
        });
    }
}
