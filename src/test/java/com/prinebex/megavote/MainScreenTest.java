/*
 * Runs MainActivity for the seed user, who is logged in through the server replacement before each
 * test. The tests cover vote list paging and refresh, icons and their threads, ballots and points,
 * results, the trade tab, buying points, settings and logout, and intents that open a vote. Lists
 * are read through the app's static item lists, such as SubjectContent.ITEMS, as well as through
 * their views. Each test calls openMain once the user state is ready. The controller is kept so
 * tests can recreate, send new intents and destroy. Screen height comes from the qualifiers, and
 * the first test sets its own.
 */
package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.DepositContent;
import com.prinebex.megavote.dummy.ResultDetailContent;
import com.prinebex.megavote.dummy.SubjectContent;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.net.ServerSocket;

import megavote.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "h1000dp")
public class MainScreenTest extends AppTestBase {
    /**
     * Kept for recreate, newIntent and the pause-stop-destroy sequence; mActivity is read again
     * after recreate.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void logIn() throws Exception {
        logInSeedUser();
    }

    private void openMain() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    /**
     * Counts live threads named SubjectIconThread in the whole JVM. The test compares the count
     * before and after the screen so threads left from elsewhere do not matter.
     */
    private static long iconThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("SubjectIconThread")).count();
    }

    private String points() {
        return ((TextView) mActivity.findViewById(R.id.tv_points_remain)).getText().toString();
    }

    private TabLayout tabs() {
        return mActivity.findViewById(R.id.main_tabs);
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void voteListsPageStopAtTheEndRefreshAndDrawIcons() throws Exception {
        long threadsBefore = iconThreads();
        openMain();
        // The first load fills one page of StubServer.PAGE_SIZE rows.
        RecyclerView rv = list(screen(mActivity, "vote_list"), R.id.vote_list, StubServer.PAGE_SIZE);
        assertEquals("甜點", SubjectContent.ITEMS.get(0).content);

        SwipeRefreshLayout swipe = screen(mActivity, "vote_list").findViewById(R.id.swipeRefreshLayout);
        waitFor("second page asked", () -> scrolledIntoLoad(rv, swipe));
        // After the second page the list holds 12 votes in all.
        waitFor("second page", () -> rv.getAdapter().getItemCount() == 12 && !swipe.isRefreshing());
        waitFor("third page asked", () -> scrolledIntoLoad(rv, swipe));
        // The third page comes back empty, and from then on the list knows it has reached the end.
        waitFor("empty third page", () -> !swipe.isRefreshing());
        // A vote added now shifts one vote onto page 2: a list that knows its end does not ask.
        mServer.addVote(new JSONObject("{\"type\":1,\"caption\":\"新投票\",\"description\":\"d\",\"icon\":\"\","
                + "\"end\":\"2099-01-01 00:00\",\"limit\":1,\"points\":10,\"answers\":[\"a\",\"b\"]}"));
        // Scrolling to the bottom again starts no load, so the vote added on the server does not
        // appear, and the count stays 12.
        assertFalse(scrolledIntoLoad(rv, swipe));
        assertEquals(12, SubjectContent.ITEMS.size());

        tabs().getTabAt(0).select();
        // The emptied list is shown as empty at once, and the new page is put in on the main thread.
        assertKeptOffMainThread(SubjectContent.ITEMS, () -> rv.scrollBy(0, -100000));
        // After the refresh the list holds one page again, with the new vote first.
        waitFor("refreshed", () -> SubjectContent.ITEMS.size() == StubServer.PAGE_SIZE && "新投票".equals(SubjectContent.ITEMS.get(0).content));

        // Icons are drawn through the frame mask; a vote without one shows the star.
        Bitmap mask = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.frame_mask);
        rv.scrollToPosition(1);
        // The icon counts as drawn when the row's image is a bitmap as wide as the frame mask.
        waitFor("icon", () -> {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(1);
            ImageView iv = h == null ? null : h.itemView.findViewById(R.id.iv_pic);
            return iv != null && iv.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == mask.getWidth();
        });

        tabs().getTabAt(1).select();
        // The live tab has its own list with 2 votes and its own title.
        RecyclerView live = list(screen(mActivity, "vote_list_live"), R.id.vote_list, 2);
        assertEquals(mActivity.getString(R.string.vote_live),
                ((TextView) screen(mActivity, "vote_list_live").findViewById(R.id.tv_title)).getText().toString());
        assertEquals("最佳表演", ((TextView) live.getChildAt(0).findViewById(R.id.content)).getText().toString());

        // The lists' icon threads end with the screen.
        mController.pause().stop().destroy();
        // Destroying the activity must bring the number of icon threads back to what it was before
        // openMain.
        waitFor("icon threads ended", () -> iconThreads() == threadsBefore);
    }

    /** Scrolls to the bottom; true when that started a page load. */
    private static boolean scrolledIntoLoad(RecyclerView rv, SwipeRefreshLayout swipe) {
        // 100000 pixels is more than the list can scroll, so the call stops at the bottom, and a
        // refreshing swipe layout shows that a page load began.
        rv.scrollBy(0, 100000);
        return swipe.isRefreshing();
    }

    private View openDetail(int voteId) {
        FragmentVoteList votes = (FragmentVoteList) mActivity.getSupportFragmentManager().findFragmentByTag("vote_list");
        screen(mActivity, "vote_list");
        // The previous detail must be gone first, or screen could find the old fragment under the
        // same tag.
        waitFor("detail closed", () -> mActivity.getSupportFragmentManager().findFragmentByTag("vote_normal_detail") == null);
        votes.showDetail(voteId);
        return screen(mActivity, "vote_normal_detail");
    }

    private static void tick(RecyclerView rv, int position) {
        // The checkbox's activated state is the ticked state that ticked reads.
        rv.getChildAt(position).findViewById(R.id.iv_checkbox).performClick();
    }

    private static boolean ticked(RecyclerView rv, int position) {
        return rv.getChildAt(position).findViewById(R.id.iv_checkbox).isActivated();
    }

    @Test
    public void voteDetailKeepsChoiceLimitsAndSubmitsWithPoints() throws Exception {
        openMain();
        RecyclerView first = list(screen(mActivity, "vote_list"), R.id.vote_list, StubServer.PAGE_SIZE);
        first.getChildAt(0).performClick();
        View detail = screen(mActivity, "vote_normal_detail");
        // The first vote has 3 options.
        RecyclerView options = list(detail, R.id.ballot_list, 3);
        assertEquals("最喜歡的甜點", ((TextView) detail.findViewById(R.id.tv_caption)).getText().toString());

        // Sending with nothing ticked gives vote_empty.
        click(detail, R.id.btn_send_ballot);
        waitForDialog(mActivity, R.string.vote_empty);
        clickInDialog(R.id.btn_ok);

        tick(options, 0);
        tick(options, 1);
        // This vote takes one choice: ticking a second option moves the tick rather than adding
        // one.
        waitFor("one tick", () -> !ticked(options, 0) && ticked(options, 1));

        click(detail, R.id.btn_send_ballot);
        waitFor("cost asked", () -> dialogText().equals(mActivity.getString(R.string.vote_need_points, 10)));
        clickInDialog(R.id.btn_yes);
        waitFor("vote taken", () -> dialogText().equals(mActivity.getString(R.string.vote_consume_points, 10)));
        // The seed user starts with 100 points, and one ballot at 10 leaves 90.
        assertEquals("90", points());
        clickInDialog(R.id.btn_ok);

        detail = openDetail(2);
        RecyclerView two = list(detail, R.id.ballot_list, 4);
        tick(two, 0);
        tick(two, 1);
        tick(two, 2);
        assertTrue(ticked(two, 0) && ticked(two, 1));
        // Vote 2 takes two choices, so the third tick is refused.
        assertFalse(ticked(two, 2));

        // The multiplier dialog closed by back leaves both buttons working.
        click(detail, R.id.btn_send_ballot_multi);
        // cancel is the same as closing the dialog by back.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        click(detail, R.id.btn_send_ballot);
        // Two ticked options cost 20 points here.
        waitFor("cost asked", () -> dialogText().equals(mActivity.getString(R.string.vote_need_points, 20)));
        clickInDialog(R.id.btn_no);

        click(detail, R.id.btn_send_ballot_multi);
        type(dialogView(), R.id.et_multiplied, "3");
        click(dialogView(), R.id.btn_confirm);
        // A multiplier of 3 makes the cost 20 × 3 = 60 points.
        waitFor("cost asked", () -> dialogText().equals(mActivity.getString(R.string.vote_need_points, 60)));
        clickInDialog(R.id.btn_yes);
        waitFor("vote taken", () -> dialogText().equals(mActivity.getString(R.string.vote_consume_points, 60)));
        // 90 − 60 leaves 30.
        assertEquals("30", points());
        clickInDialog(R.id.btn_ok);

        JSONArray answers = new Service().request("http://h/index.php/vote/detail", "POST",
                new JSONObject().put("token", UserInfo.getInstance().getToken()).put("id", 2)).getJSONArray("answers");
        // The server counts each ticked option 3 times, once per multiplier step; the unticked
        // third option stays at 0.
        assertEquals(3, answers.getJSONObject(0).getInt("count"));
        assertEquals(3, answers.getJSONObject(1).getInt("count"));
        assertEquals(0, answers.getJSONObject(2).getInt("count"));

        detail = openDetail(13);
        RecyclerView live = list(detail, R.id.ballot_list, 2);
        tick(live, 0);
        click(detail, R.id.btn_send_ballot_multi);
        type(dialogView(), R.id.et_multiplied, "2");
        click(dialogView(), R.id.btn_confirm);
        clickInDialog(R.id.btn_yes);
        // With 30 points left, this ballot leads to DepositActivity instead of being sent, and the
        // points stay 30.
        assertStarted(mActivity, DepositActivity.class);
        assertEquals(30, UserInfo.getInstance().getPoints());
    }

    private View dialogView() {
        // The root of the dialog's view is found through its et_multiplied field, so type and
        // click can search the whole dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.et_multiplied).getRootView();
    }

    @Test
    public void resultsListEndedVotesAndMarkTheTopOption() throws Exception {
        openMain();
        // Tab 3 shows the fragment tagged trade, which holds the results.
        tabs().getTabAt(3).select();
        View results = screen(mActivity, "trade");
        RecyclerView rv = list(results.findViewById(R.id.result_container), R.id.vote_list, 1);
        // An ended vote shows vote_expired with its end time.
        assertEquals(mActivity.getString(R.string.vote_expired, "2020-12-31 23:59"),
                ((TextView) rv.getChildAt(0).findViewById(R.id.date)).getText().toString());

        backWhileLoading(mActivity, rv.getChildAt(0), "result_detail");

        assertKeptOffMainThread(ResultDetailContent.ITEMS, () -> {
            rv.getChildAt(0).performClick();
            // The looper is run only until the fragment is added, so its load has started but not
            // finished when the list check begins.
            runUntilAdded(mActivity, "result_detail");
        });
        RecyclerView bars = list(screen(mActivity, "result_detail"), R.id.result_detail_list, 3);
        // Each bar row holds one more child than its block count. Only the first row, the top
        // option, shows iv_top_light.
        int[] blocks = {19, 11, 4};
        for (int i = 0; i < 3; i++) {
            View row = bars.getChildAt(i);
            assertEquals(blocks[i] + 1, ((LinearLayout) row.findViewById(R.id.progress_bar_count)).getChildCount());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_top_light).getVisibility());
        }

        // Back after the process was gone, with no result list loaded: the detail loads by its id.
        Utils.clearStatic();
        // Recreating brings back the result_detail fragment with the static lists emptied, so it
        // must load by its own id.
        mController.recreate();
        mActivity = mController.get();
        list(screen(mActivity, "result_detail"), R.id.result_detail_list, 3);

        tabs().getTabAt(3).select();
        results = screen(mActivity, "trade");
        click(results, R.id.btn_result_live);
        Fragment result = mActivity.getSupportFragmentManager().findFragmentByTag("trade");
        // The live results list is a child fragment of the trade fragment, so it is found through
        // that fragment's own manager.
        RecyclerView live = list(screen(result.getChildFragmentManager(), "result_live_list"), R.id.vote_list, 1);
        assertEquals("上週冠軍", ((TextView) live.getChildAt(0).findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void tradeTabSaysUnavailableAndStaysOnTheTabBefore() {
        openMain();
        screen(mActivity, "vote_list");
        tabs().getTabAt(2).select();
        // Tab 2 only shows the unavailable message.
        waitForDialog(mActivity, R.string.unavailable);
        // The selection goes back to tab 0 and its list is still visible.
        assertEquals(0, tabs().getSelectedTabPosition());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("vote_list").isVisible());
    }

    @Test
    public void buyingPointsAnswersUnpaidUnlessBillingIsPaid() {
        openMain();
        click(mActivity.getWindow().getDecorView(), R.id.ibtn_plus);
        assertStarted(mActivity, DepositActivity.class);

        // Robolectric records the start but does not create the activity, so DepositActivity is
        // built here on its own.
        DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class).setup().get();
        RecyclerView products = list(screen(deposit, "deposit"), R.id.deposit_list, 3);
        // The first product's text shows its cost of 100.
        assertEquals(deposit.getString(R.string.deposit_points_cost, 100),
                ((TextView) products.getChildAt(0).findViewById(R.id.tv_points)).getText().toString());
        products.getChildAt(0).findViewById(R.id.btn_buy).performClick();
        waitForDialog(deposit, R.string.deposit_confirm);
        clickInDialog(R.id.btn_yes);
        waitFor("unpaid answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Without payment the answer is an OK dialog, and the points stay 100.
        assertEquals(100, UserInfo.getInstance().getPoints());
        clickInDialog(R.id.btn_ok);

        // From now on the server reports purchases as paid.
        mServer.setPaid(true);
        products.getChildAt(1).findViewById(R.id.btn_buy).performClick();
        clickInDialog(R.id.btn_yes);
        TextView shown = deposit.findViewById(R.id.tv_points_remain);
        // The second product adds 350 points, giving 100 + 350 = 450, shown on screen and kept in
        // UserInfo.
        waitFor("points bought", () -> shown.getText().toString().equals("450"));
        assertEquals(450, UserInfo.getInstance().getPoints());
    }

    @Test
    public void settingsShowUserAndLogoutOpensLogin() throws Exception {
        openMain();
        tabs().getTabAt(4).select();
        View settings = screen(mActivity, "setting");
        // The settings screen shows the user's uuid at the end of tv_id. The next line makes sure
        // that uuid is not empty, so the check means something.
        assertTrue(((TextView) settings.findViewById(R.id.tv_id)).getText().toString()
                .endsWith(UserInfo.getInstance().getUuid()));
        assertFalse(UserInfo.getInstance().getUuid().isEmpty());

        // The deposit button opens the deposit fragment inside MainActivity. Its item list must
        // not change off the main thread while it loads.
        assertKeptOffMainThread(DepositContent.ITEMS, () -> {
            settings.findViewById(R.id.btn_deposit).performClick();
            runUntilAdded(mActivity, "deposit");
        });
        list(screen(mActivity, "deposit"), R.id.deposit_list, 3);
        // Selecting the settings tab brings the setting fragment back after the deposit screen.
        tabs().getTabAt(4).select();
        screen(mActivity, "setting");

        click(settings, R.id.btn_logout);
        waitForDialog(mActivity, R.string.setting_confirm_logout);
        clickInDialog(R.id.btn_yes);
        assertStarted(mActivity, LoginActivity.class);
        assertTrue(UserInfo.getInstance().getToken().isEmpty());
        // Logout clears the token, starts LoginActivity and finishes MainActivity.
        assertTrue(mActivity.isFinishing());

        // A screen closed while the logout is under way: the logout still ends.
        logInSeedUser();
        openMain();
        tabs().getTabAt(4).select();
        click(screen(mActivity, "setting"), R.id.btn_logout);
        // The logout request goes to a server that never answers, and the activity is destroyed
        // while it waits. Closing the socket then fails the request, yet the token is still
        // cleared.
        try (ServerSocket silent = silentServer()) {
            clickInDialog(R.id.btn_yes);
            mController.pause().stop().destroy();
        }
        waitFor("logged out", () -> UserInfo.getInstance().getToken().isEmpty());
    }

    @Test
    public void voteIntentsOpenTheirTabAndVote() {
        // A type given as text: the live tab and its vote open.
        mController = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("type", "2").putExtra("vote_id", 13)).setup();
        mActivity = mController.get();
        // The text type "2" opens the live tab, tab 1, with the detail of vote 13.
        screen(mActivity, "vote_normal_detail_live");
        assertEquals(1, tabs().getSelectedTabPosition());

        mController.recreate();
        mActivity = mController.get();
        // After recreate there are still 5 tabs and tab 1 stays selected.
        assertEquals(5, tabs().getTabCount());
        assertEquals(1, tabs().getSelectedTabPosition());

        // A new intent with the int type 1 switches to the normal detail on tab 0 and hides the
        // live list.
        mController.newIntent(new Intent().putExtra("type", 1).putExtra("vote_id", 1));
        screen(mActivity, "vote_normal_detail");
        // The detail gets the vote id as the string "1" in its arguments.
        assertEquals("1", mActivity.getSupportFragmentManager().findFragmentByTag("vote_normal_detail").getArguments().getString("id"));
        assertEquals(0, tabs().getSelectedTabPosition());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("vote_list_live").isHidden());
    }

    @Test
    public void entryShowsServerPointsAndUnknownAccountLogsOut() throws Exception {
        // The local points are set to 0, so the 100 shown below must come from the server.
        UserInfo.getInstance().setPoints(0);
        openMain();
        waitFor("points from the server", () -> points().equals("100"));

        // Logging the token out on the server makes it unknown there.
        new Service().request("http://h/index.php/account/logout", "POST",
                new JSONObject().put("token", UserInfo.getInstance().getToken()));
        openMain();
        // With a token the server no longer knows, MainActivity sends the user to LoginActivity
        // and clears the token.
        assertStarted(mActivity, LoginActivity.class);
        assertTrue(UserInfo.getInstance().getToken().isEmpty());
    }
}
