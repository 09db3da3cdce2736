/*
 * Checks where LaunchActivity's start image leads. It goes to GuideActivity when no token is
 * stored, and to MainActivity with the intent's type and vote_id passed on when one is. There is
 * no server here, so the class does not extend AppTestBase and calls Utils.appInit itself.
 */
package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstRunOpensGuideAndStoredTokenOpensMainWithExtras() {
        Utils.appInit();
        // Clearing UserInfo leaves no token, which is the first-run case.
        UserInfo.getInstance().clear();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.iv_start).performClick();
        assertEquals(GuideActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        // With a token stored, the same click leads to MainActivity instead.
        UserInfo.getInstance().setToken("token-1");
        Intent intent = new Intent().putExtra("type", 2).putExtra("vote_id", 7);
        launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        launch.findViewById(R.id.iv_start).performClick();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The extras of the launching intent are copied into the intent that starts MainActivity.
        assertEquals(7, next.getIntExtra("vote_id", 0));
        assertEquals(2, next.getIntExtra("type", 0));
    }
}
