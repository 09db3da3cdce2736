package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Preferences;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import megavote.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the server replacement on a free port for each test and points the app at it; the app's
 * static state starts empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static final String MOBILE = "0912345678";

    protected StubServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new StubServer(Paths.get("stubs/server"), 0);
        answeringServer();
        Utils.appInit();
        Utils.clearStatic();
    }

    @After
    public void stopServer() {
        // The app keeps its last dialog in a static field: none stays open for the next test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        mServer.stop();
        System.clearProperty(Service.KEY_SERVER);
    }

    /** Points the app at the server replacement. */
    protected void answeringServer() {
        System.setProperty(Service.KEY_SERVER, "http://127.0.0.1:" + mServer.port());
    }

    /**
     * Points the app at a server that takes requests and never answers, so that a screen can be
     * left while its request is under way; closing it fails the requests.
     */
    protected static ServerSocket silentServer() throws IOException {
        ServerSocket silent = new ServerSocket(0);
        System.setProperty(Service.KEY_SERVER, "http://127.0.0.1:" + silent.getLocalPort());
        return silent;
    }

    /** Opens a screen and leaves it by its back button before its request is answered: no loading dialog stays. */
    protected void backWhileLoading(FragmentActivity activity, View opener, String tag) throws IOException {
        try (ServerSocket silent = silentServer()) {
            opener.performClick();
            click(screen(activity, tag), R.id.btn_back);
            assertFalse(loadingShown());
            answeringServer();
        }
        waitFor(tag + " closed", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** Logs the seed user in through the server and stores the session as the app does. */
    protected void logInSeedUser() throws Exception {
        Service service = new Service();
        service.request("http://h/index.php/account/gen-code", "POST", new JSONObject().put("mobile", MOBILE).put("type", 1));
        JSONObject result = service.request("http://h/index.php/account/login", "POST", new JSONObject()
                .put("platform", 1).put("account", MOBILE).put("code", mServer.lastCode(MOBILE, 1)));
        UserInfo.getInstance().setToken(result.getString("token"));
        UserInfo.getInstance().setPoints(result.getInt("points"));
        UserInfo.getInstance().setUuid(result.getString("uuid"));
        Preferences.setValue("prefs_first_run_time", 1L);
    }

    /** Runs the main looper until the condition holds, while background tasks and the server work. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the fragment with this tag is shown and answers its view. */
    protected static View screen(FragmentActivity activity, String tag) {
        return screen(activity.getSupportFragmentManager(), tag);
    }

    protected static View screen(FragmentManager fm, String tag) {
        waitFor(tag + " shown", () -> {
            Fragment f = fm.findFragmentByTag(tag);
            return f != null && f.isVisible() && f.getView() != null;
        });
        return fm.findFragmentByTag(tag).getView();
    }

    /** Runs the main looper's tasks one at a time until the fragment is added: its load has just started. */
    protected static void runUntilAdded(FragmentActivity activity, String tag) {
        for (int i = 0; activity.getSupportFragmentManager().findFragmentByTag(tag) == null; i++) {
            if (i == 100) fail(tag + " not added");
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Waits until the list holds count rows and has laid some out. */
    protected static RecyclerView list(View root, int id, int count) {
        RecyclerView rv = root.findViewById(id);
        waitFor(count + " rows", () -> rv.getAdapter().getItemCount() == count && rv.getChildCount() > 0);
        return rv;
    }

    protected static Dialog waitForDialog(Activity activity, int stringId) {
        final String text = activity.getString(stringId);
        waitFor("dialog '" + text + "'", () -> dialogText().equals(text));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest showing app dialog, or "". */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView tv = dialog.findViewById(R.id.tv_message);
        return tv == null ? "" : tv.getText().toString();
    }

    /** Waits for an OK dialog, whatever its message. */
    protected static void waitForOkDialog() {
        waitFor("OK dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_ok) != null;
        });
    }

    /** Whether a loading dialog still shows. */
    protected static boolean loadingShown() {
        String loading = RuntimeEnvironment.getApplication().getString(R.string.loading);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tv = dialog.findViewById(R.id.tv_message);
            if (dialog.isShowing() && tv != null && tv.getText().toString().equals(loading)) return true;
        }
        return false;
    }

    /**
     * Starts a load and lets it finish in the background: the list an adapter reads changes only
     * on the main thread.
     */
    protected static void assertKeptOffMainThread(List<?> list, Runnable startLoad) throws InterruptedException {
        List<?> before = new ArrayList<>(list);
        startLoad.run();
        Thread.sleep(500);
        assertEquals(before, list);
    }

    protected static void clickInDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void assertStarted(Activity activity, Class<?> expected) {
        waitFor(expected.getSimpleName() + " started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
