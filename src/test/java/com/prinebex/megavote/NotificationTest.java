/*
 * Robolectric tests of notifications. They cover the first-run prompt that starts or skips
 * PullService, the settings switch that stops and restarts it, and polling that turns one new vote
 * into one notification, which leads through LaunchActivity to that vote's detail in MainActivity.
 * Started services and posted notifications are read from Robolectric shadows instead of a real
 * system. The poll loop is driven by hand: nextPoll waits until the service's own thread is idle,
 * then advances the clock by one interval.
 */
package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Preferences;
import com.prinebex.megavote.utils.PullService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public class NotificationTest extends AppTestBase {
    private ServiceController<PullService> mService;

    @Before
    public void logIn() throws Exception {
        logInSeedUser();
    }

    @After
    public void stopService() {
        if (mService != null) {
            mService.destroy();
        }
    }

    private Intent nextStartedService() {
        // Takes the next intent from Robolectric's record of services started on the application,
        // or null if none is left.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void firstRunAsksAndYesStartsPullServiceNoLeavesItStopped() {
        // A stored first-run time of 0 makes MainActivity ask about notifications. After an
        // answer, a positive time is stored.
        Preferences.setValue("prefs_first_run_time", 0L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialog(main, R.string.enable_notification);
        clickInDialog(R.id.btn_yes);
        assertEquals(PullService.class.getName(), nextStartedService().getComponent().getClassName());
        assertTrue(UserInfo.getInstance().isNotificationEnable());
        assertTrue((Long) Preferences.getValue("prefs_first_run_time", 0L) > 0);

        Preferences.setValue("prefs_first_run_time", 0L);
        // Both the first-run time and the flag are reset, so the second activity asks again from
        // the same state.
        UserInfo.getInstance().setNotificationEnabled(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialog(main, R.string.enable_notification);
        clickInDialog(R.id.btn_no);
        // The start from the first answer was already taken at the earlier check, so null here
        // means "no" started nothing.
        assertNull(nextStartedService());
        assertFalse(UserInfo.getInstance().isNotificationEnable());
    }

    @Test
    public void settingsSwitchTurnsNotificationsOffAndOn() {
        UserInfo.getInstance().setNotificationEnabled(true);
        // The service is created before the activity so that the switch first reads "on".
        mService = Robolectric.buildService(PullService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(4).select();
        View settings = screen(main, "setting");
        Button toggle = settings.findViewById(R.id.btn_notification);
        assertEquals(main.getString(R.string.setting_notification_on), toggle.getText().toString());

        click(settings, R.id.btn_notification);
        assertFalse(PullService.isRunning());
        assertFalse(UserInfo.getInstance().isNotificationEnable());
        assertEquals(main.getString(R.string.setting_notification_off), toggle.getText().toString());

        click(settings, R.id.btn_notification);
        // Turning notifications on is checked through the start request, not through isRunning.
        assertEquals(PullService.class.getName(), nextStartedService().getComponent().getClassName());
        assertTrue(UserInfo.getInstance().isNotificationEnable());
        assertEquals(main.getString(R.string.setting_notification_on), toggle.getText().toString());
    }

    /** Waits for the service's poll to finish, then lets one polling interval pass. */
    private static void nextPoll() {
        // Looks for the live thread named "PullThread". Its poll is done when its next scheduled
        // task lies in the future, meaning nothing is due now. If the thread is missing or dead,
        // the wait goes on.
        waitFor("poll done", () -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("PullThread") && looper.getThread().isAlive()) {
                    return shadowOf(looper).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
                }
            }
            return false;
        });
        // Advancing the main looper by PULL_INTERVAL moves the shared clock, so the service's next
        // poll falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PullService.PULL_INTERVAL));
    }

    @Test
    public void newVoteGivesOneNotificationThatOpensItsDetail() throws Exception {
        UserInfo.getInstance().setNotificationEnabled(true);
        mService = Robolectric.buildService(PullService.class).create();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        nextPoll();
        // The first poll stores a last-seen vote id for type 1 before any vote is added. That is
        // why only the vote added afterwards leads to a notification.
        assertTrue((Integer) Preferences.getValue("prefs_last_vote_1", 0) > 0);
        // addVote returns size + 1 as the id, so this is the vote the notification must point to.
        int id = mServer.addVote(new JSONObject("{\"type\":1,\"caption\":\"新的一般投票\",\"description\":\"說明\",\"icon\":\"\","
                + "\"end\":\"2099-01-01 00:00\",\"limit\":1,\"points\":10,\"answers\":[\"甲\",\"乙\"]}"));
        nextPoll();
        waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        // Two more polls with no new vote must not post the notification again.
        nextPoll();
        nextPoll();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The saved intent is what tapping the notification would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        launch.findViewById(R.id.iv_start).performClick();
        // Tapping start in LaunchActivity starts MainActivity and passes the vote id on as
        // "vote_id".
        Intent main = shadowOf(launch).getNextStartedActivity();
        assertEquals(id, main.getIntExtra("vote_id", 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        screen(activity, "vote_normal_detail");
        // The detail fragment receives the id as a string argument, not an int.
        assertEquals(String.valueOf(id), activity.getSupportFragmentManager()
                .findFragmentByTag("vote_normal_detail").getArguments().getString("id"));
    }
}
