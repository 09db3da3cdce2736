/*
 * Hosts the main screen: a five-tab TabLayout where each tab position maps to a fragment tag, and
 * switching tabs hides the current fragment and adds or shows the target one in the main
 * container. onCreate initialises app state when the user token is empty and asks about
 * notifications on the first run. It then resolves the shared glow colours, reads the intent
 * extras and builds the tabs. actionHandler turns a "type" extra into a target tab and sets
 * mNeedDetail, which toTab consumes with mBundle to open a vote's detail. mCurrentTabIndex records
 * which fragment is visible and is shared by the listener, toTab and state saving.
 */
package com.prinebex.megavote;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.EnterTask;
import com.prinebex.megavote.utils.Preferences;
import com.prinebex.megavote.utils.PullService;
import com.prinebex.megavote.utils.Utils;

import java.util.Calendar;

public class MainActivity extends BaseActivity {

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentTabIndex, so a recreated activity
     * comes back on the same tab.
     */
    private static final String KEY_CURRENT_TAB = "current_tab";

    public static final int MAIN_CONTAINER = R.id.main_container;

    /**
     * Tab positions in the TabLayout, in the same order as the layouts inflated in initTabs; they
     * also index TAB_FRAGMENT_TAGS.
     */
    private static final int TAB_INDEX_VOTE = 0;
    private static final int TAB_INDEX_VOTE_LIVE = 1;
    private static final int TAB_INDEX_TRADE = 2;
    private static final int TAB_INDEX_RESULT = 3;
    private static final int TAB_INDEX_SETTING = 4;

    /**
     * Glow colours resolved from resources in each onCreate; they hold 0 until the first onCreate
     * runs, and other classes can read them without an activity reference.
     */
    public static int COLOR_LIGHT = 0;
    public static int COLOR_SHADOW = 0;
    public static int COLOR_ENABLE = 0;

    /**
     * A tab's fragment is found with TAB_FRAGMENT_TAGS[position], and the array length also sets
     * how many tabs initTabs creates.
     */
    private static final String[] TAB_FRAGMENT_TAGS = {
            "vote_list",
            "vote_list_live",
            "result",
            "trade",
            "setting",
    };

    private TabLayout mTabs;

    private int mCurrentTabIndex = TAB_INDEX_VOTE;

    /**
     * Set by actionHandler when an intent picks a tab; toTab clears it once it has opened the vote
     * detail, so the detail opens once per intent.
     */
    private boolean mNeedDetail = false;

    /**
     * Extras of the launching or newest intent; toTab sets it to null after showing a vote tab.
     */
    private Bundle mBundle = null;

    private ImageButton mPointIbtn = null;

    /**
     * Monitor held by onTabSelected while it relights the label and switches tabs.
     */
    Object tabLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appInit runs before the notification check below, which reads UserInfo.
        if (UserInfo.getInstance().getToken().isEmpty()) {
            Utils.appInit();
        }

        // The first-run check, the notification service and EnterTask run only on a fresh start,
        // not when the activity is recreated from saved state, so a rotation does not repeat them.
        if (savedInstanceState == null) {
            long firstRunTime = (long) Preferences.getValue("prefs_first_run_time", 0L);
            // A stored time of 0 marks the first run: the user is asked about notifications and
            // the current time is saved, so later starts take the else branch and start the
            // service only if notifications are enabled.
            if (firstRunTime == 0) {
                showNotificationRequest();
                Preferences.setValue("prefs_first_run_time", Calendar.getInstance().getTimeInMillis());
            } else {
                if (UserInfo.getInstance().isNotificationEnable()) {
                    Utils.startService(this);
                }
            }

            // The thread pool executor keeps this task from queuing behind other AsyncTasks on the
            // default serial executor.
            new EnterTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        COLOR_LIGHT = ContextCompat.getColor(this, R.color.light);
        COLOR_SHADOW = ContextCompat.getColor(this, R.color.shadow);
        COLOR_ENABLE = ContextCompat.getColor(this, R.color.light_enable);

        setContentView(R.layout.activity_main);

        // Read before the tabs are built, because actionHandler uses these extras to choose the
        // starting tab.
        mBundle = getIntent().getExtras();

        // A fresh start handles the intent and builds the tabs. On recreation the saved tab index
        // is read back and the tabs are built over the restored fragments.
        if (savedInstanceState == null) {
            actionHandler(false);
            initTabs(mCurrentTabIndex);
        } else {
            mCurrentTabIndex = savedInstanceState.getInt(KEY_CURRENT_TAB);
            initTabs(mCurrentTabIndex);
        }

        mPointRemain = (TextView) findViewById(R.id.tv_points_remain);

        mPointIbtn = (ImageButton) findViewById(R.id.ibtn_plus);
        mPointIbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clickability guards against double taps: the button disables itself before
                // opening the deposit screen, and onResume enables it again when the user returns.
                if (mPointIbtn.isClickable()) {
                    mPointIbtn.setClickable(false);
                    showDeposit();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPointIbtn.setClickable(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, mCurrentTabIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new extras replace the old ones; with needGotoTab true, actionHandler selects the
        // tab through the TabLayout, so the listener performs the switch.
        mBundle = intent.getExtras();
        actionHandler(true);
    }

    /**
     * Asks whether to enable notifications: yes starts the pull service through Utils, and no
     * stops PullService if it is running.
     */
    private void showNotificationRequest() {

        Runnable runYes = new Runnable() {
            @Override
            public void run() {
                Utils.startService(MainActivity.this);
            }
        };

        Runnable runNo = new Runnable() {
            @Override
            public void run() {
                if (PullService.isRunning()) {
                    PullService.stopService();
                }
            }
        };

        Utils.showYesNoDialog(this, R.string.enable_notification, runYes, runNo);
    }

    /**
     * Switches the visible fragment to tabIndex in one transaction. It pops the back stack, hides
     * the fragment of mCurrentTabIndex, then adds the target fragment on its first visit or shows
     * the existing one. The two vote tabs may also open a vote detail from mBundle.
     */
    private void toTab(int tabIndex) {
        final FragmentManager fm = getSupportFragmentManager();

        // popBackStack is queued rather than run at once, so the count read on each pass does not
        // drop inside the loop, and one pop is queued per entry.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        Fragment fOld = fm.findFragmentByTag(TAB_FRAGMENT_TAGS[mCurrentTabIndex]);
        if (fOld != null)
            ft.hide(fOld);

        Fragment fNew = fm.findFragmentByTag(TAB_FRAGMENT_TAGS[tabIndex]);

        switch (tabIndex) {
            case TAB_INDEX_VOTE:
                if (fNew == null) {
                    // The vote tab builds its list with newInstance(1) and the live tab with
                    // newInstance(2), the same values actionHandler maps from the "type" extra.
                    FragmentVoteList fVoteList = FragmentVoteList.newInstance(1);
                    ft.add(MAIN_CONTAINER, fVoteList, TAB_FRAGMENT_TAGS[tabIndex]).commit();
                    fNew = fVoteList;
                } else if (fNew instanceof FragmentVoteList) {
                    ft.show(fNew).commit();
                }

                // The detail opens only when the extras hold a vote_id and actionHandler set
                // mNeedDetail. mBundle is then cleared either way, so a later plain switch to this
                // tab does not reopen it; for example, extras type=1 and vote_id=42 show the vote
                // list and then detail 42.
                if (mBundle != null && mBundle.containsKey("vote_id") && mNeedDetail) {
                    mNeedDetail = false;
                    ((FragmentVoteList) fNew).showDetail(mBundle.getInt("vote_id"));
                }
                mBundle = null;

                break;

            case TAB_INDEX_VOTE_LIVE:
                if (fNew == null) {
                    FragmentVoteList fVoteListLive = FragmentVoteList.newInstance(2);
                    ft.add(MAIN_CONTAINER, fVoteListLive, TAB_FRAGMENT_TAGS[tabIndex]).commit();
                    fNew = fVoteListLive;
                } else {
                    ft.show(fNew).commit();
                }

                // Same one-shot detail handling as the vote tab, using the live list.
                if (mBundle != null && mBundle.containsKey("vote_id") && mNeedDetail) {
                    mNeedDetail = false;
                    ((FragmentVoteList) fNew).showDetail(mBundle.getInt("vote_id"));
                }
                mBundle = null;

                break;

            case TAB_INDEX_TRADE:

                // No fragment is added for trade; the code after the switch selects the previous
                // tab again.
                Utils.showMsg(R.string.unavailable, this);

                break;

            case TAB_INDEX_RESULT:
                if (fNew == null) {
                    FragmentResult fResult = FragmentResult.newInstance();
                    ft.add(MAIN_CONTAINER, fResult, TAB_FRAGMENT_TAGS[tabIndex]).commit();
                } else {
                    ft.show(fNew).commit();
                }
                break;

            case TAB_INDEX_SETTING:
                if (fNew == null) {
                    FragmentSetting fSetting = FragmentSetting.newInstance();
                    ft.add(MAIN_CONTAINER, fSetting, TAB_FRAGMENT_TAGS[tabIndex]).commit();
                } else if (fNew instanceof FragmentSetting) {
                    ft.show(fNew).commit();
                }
                break;
        }

        // The trade tab only shows a message and reselects the previous tab. Since
        // mCurrentTabIndex is unchanged, the re-entrant onTabSelected for that tab only lights its
        // label again.
        if (tabIndex == TAB_INDEX_TRADE)
            mTabs.getTabAt(mCurrentTabIndex).select();
        else
            mCurrentTabIndex = tabIndex;
    }

    /**
     * Maps the intent's "type" extra to a tab: 1 selects the vote list and 2 the live list. Other
     * values keep the current tab. On a new intent the tab is selected, so the listener switches
     * to it; otherwise mCurrentTabIndex is set for initTabs.
     */
    private void actionHandler(boolean needGotoTab) {
        if (mBundle != null) {
            if (mBundle.containsKey("type")) {
                int type = -1;
                try {
                    // The extra may hold an Integer or a String. A failed cast falls back to
                    // parsing the string, and a value that cannot be parsed returns without
                    // changing anything; for example, "2" parses to 2 and selects the live tab.
                    type = (Integer) mBundle.get("type");
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                    try {
                        String strType = mBundle.getString("type");

                        if (strType != null)
                            type = Integer.parseInt(strType);

                    } catch (Exception e) {
                        return;
                    }
                }

                // Type values other than 1 and 2 leave tabIndex at the current tab, so mNeedDetail
                // is still set and that tab is selected.
                int tabIndex = mCurrentTabIndex;
                switch (type) {
                    case 1:
                        tabIndex = TAB_INDEX_VOTE;
                        break;
                    case 2:
                        tabIndex = TAB_INDEX_VOTE_LIVE;
                        break;
                }

                if (tabIndex > -1) {
                    mNeedDetail = true;
                    if (!needGotoTab)
                        mCurrentTabIndex = tabIndex;
                    // The selection is posted to the main thread's queue instead of running now,
                    // because on a fresh start mTabs does not exist until initTabs runs after this
                    // method returns.
                    final int gotoTabIndex = tabIndex;
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            final TabLayout.Tab tab = mTabs.getTabAt(gotoTabIndex);

                            // A tab that is already selected is skipped, because selecting it
                            // again would fire onTabReselected and refresh its list.
                            if (!tab.isSelected())
                                tab.select();
                        }
                    };

                    Handler handler = new Handler();
                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * Sets the label's glow: light_enable for the selected tab, light otherwise; a radius of 16
     * with zero offset centres the glow on the text.
     */
    private void setTextLightColor(TextView tv, boolean isEnable) {
        tv.setShadowLayer(16, 0, 0, ContextCompat.getColor(this, isEnable ? R.color.light_enable : R.color.light));
    }

    /**
     * Builds one custom tab view per fragment tag, marks tabIndex as selected, registers the
     * listener and then shows the starting fragment. It must run after setContentView, since it
     * looks up the TabLayout in the content view.
     */
    private void initTabs(int tabIndex) {
        final int[] tabLayouts = new int[]{
                R.layout.tab_layout_normal,
                R.layout.tab_layout_live,
                R.layout.tab_layout_trade,
                R.layout.tab_layout_result,
                R.layout.tab_layout_setting,
        };

        mTabs = (TabLayout) findViewById(R.id.main_tabs);
        // The stock indicator is hidden; the label glow marks the selected tab instead.
        mTabs.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        mTabs.setClipToPadding(false);
        mTabs.setClipChildren(false);

        // Clipping is turned off on the TabLayout and its first child, so the shadow-layer glow is
        // not cut off at the tab bounds.
        if (mTabs.getChildAt(0) instanceof ViewGroup) {
            ViewGroup tabChild = (ViewGroup) mTabs.getChildAt(0);
            tabChild.setClipToPadding(false);
            tabChild.setClipChildren(false);
        }

        for (int i = 0; i < TAB_FRAGMENT_TAGS.length; i++) {
            final View vTabIcon = getLayoutInflater().inflate(tabLayouts[i], null);
            final TextView tvLabel = (TextView) vTabIcon.findViewById(R.id.tv_tab_text);
            setTextLightColor(tvLabel, i == tabIndex);
            // The starting tab is selected here before the listener is attached, so adding tabs
            // never calls toTab.
            mTabs.addTab(mTabs.newTab().setCustomView(vTabIcon), i == tabIndex);
        }

        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int tabIndex = tab.getPosition();

                synchronized (tabLock) {
                    MainActivity.this.setTextLightColor((TextView) tab.getCustomView().findViewById(R.id.tv_tab_text), true);
                    // The index check stops the re-entrant call from the trade tab, or a posted
                    // select of the tab already shown, from hiding and showing the same fragment.
                    if (mCurrentTabIndex != tabIndex) {
                        toTab(tabIndex);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                MainActivity.this.setTextLightColor((TextView) tab.getCustomView().findViewById(R.id.tv_tab_text), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab pops the back stack and refreshes that tab's fragment if it
                // exists and has the expected type; the trade and setting positions have no
                // refresh case.
                final int tabIndex = tab.getPosition();
                final FragmentManager fm = getSupportFragmentManager();

                Fragment fOld = fm.findFragmentByTag(TAB_FRAGMENT_TAGS[tabIndex]);

                if (fm.getBackStackEntryCount() > 0) {
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                }

                if (fOld != null) {
                    switch (tabIndex) {
                        case TAB_INDEX_VOTE:
                            if (fOld instanceof FragmentVoteList) {
                                ((FragmentVoteList) fOld).onRefresh();
                            }
                            break;

                        case TAB_INDEX_VOTE_LIVE:
                            if (fOld instanceof FragmentVoteList) {
                                ((FragmentVoteList) fOld).onRefresh();
                            }
                            break;

                        case TAB_INDEX_RESULT:
                            if (fOld instanceof FragmentResult) {
                                ((FragmentResult) fOld).onRefresh();
                            }
                            break;
                    }
                }
            }
        });

        // Shows the starting tab directly, because the initial addTab selection bypassed the
        // listener. A recreated activity has its fragments back already.
        if (getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENT_TAGS[tabIndex]) == null)
            toTab(tabIndex);
    }

    /**
     * Reached only from the plus button, after the button has disabled itself.
     */
    private void showDeposit() {
        startActivity(new Intent(this, DepositActivity.class));
    }
}
