/*
 * Checks the app's shared pieces one by one against the server replacement that AppTestBase starts
 * before each test. The pieces are typed preferences, how Service maps request URLs onto the
 * server setting and answers failures, the guide screen's start button, dialogs asked for by a
 * finishing activity, the crash handler, and the drawing of LightText and MaskImage. The two
 * drawing tests share draw, which lays a view out at 100 by 100 pixels over a known background.
 * They also share count, which tallies the pixels that match a colour or do not.
 */
package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.prinebex.megavote.component.LightText;
import com.prinebex.megavote.component.MaskImage;
import com.prinebex.megavote.utils.Preferences;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;
import com.prisaren.components.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BaseClassesTest extends AppTestBase {

    @Test
    public void preferencesKeepEachType() {
        Preferences.setValue("s", "text");
        Preferences.setValue("i", 7);
        // 1234567890123 is far above the int maximum of 2147483647, so it comes back whole only if
        // the value is kept as a long.
        Preferences.setValue("l", 1234567890123L);
        Preferences.setValue("b", true);
        assertEquals("text", Preferences.getValue("s", ""));
        assertEquals(7, Preferences.getValue("i", 0));
        assertEquals(1234567890123L, Preferences.getValue("l", 0L));
        assertEquals(true, Preferences.getValue("b", false));
        // A key never written answers the default given, here 5.
        assertEquals(5, Preferences.getValue("missing", 5));
    }

    @Test
    public void serviceMapsUrlsToTheSettingAndAnswersNullOrErrcodeOnFailure() throws Exception {
        String server = "http://127.0.0.1:" + mServer.port();
        // Scheme, host and port are replaced by the setting, while the path and the query string
        // are kept as they are.
        assertEquals(server + "/web/app/web/index.php/vote/list?x=1",
                Service.serverUrl("https://vote.example/web/app/web/index.php/vote/list?x=1"));
        // With no setting, serverUrl answers the URL unchanged.
        System.clearProperty(Service.KEY_SERVER);
        assertEquals("https://vote.example/a", Service.serverUrl("https://vote.example/a"));

        System.setProperty(Service.KEY_SERVER, server);
        // A file the server does not have still gives a JSON answer, with the HTTP status 404 in
        // errcode rather than null.
        assertEquals(404, new Service().request("http://h/files/none.png", "GET", new JSONObject()).getInt("errcode"));
        // Once the server is stopped the connection itself fails, and request answers null.
        mServer.stop();
        assertNull(new Service().request("http://h/index.php/account/enter", "POST", new JSONObject()));
    }

    @Test
    public void guideButtonOpensLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btn_start).performClick();
        assertStarted(guide, LoginActivity.class);
        // The guide finishes itself, so back from login does not return to it.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void dialogsForAFinishingActivityShowNothing() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.finish();
        // Both dialog helpers are called after finish, and dialogText then finds no showing dialog
        // with a message.
        Utils.showOkDialog(guide, "late answer", null);
        Utils.showYesNoDialog(guide, "late question", null, null);
        assertEquals("", dialogText());
    }

    @Test
    public void uncaughtExceptionIsReportedRestartsAndReachesThePreviousHandler() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("crash").toFile();
        // The defaults are checked before the test changes them; the finally block puts these same
        // values back for later tests.
        assertEquals("http://crash-reports.example/crash/upload.php", CrashHandler.sUploadApi);
        assertEquals("", CrashHandler.sLocalSavePath);
        try {
            CrashHandler.getInstance().init(app);
            // init is called twice, yet the default handler is still the one instance, and the
            // previous handler below gets the exception exactly once.
            CrashHandler.getInstance().init(app);
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            CrashHandler.sIsSaveLocal = true;
            CrashHandler.sLocalSavePath = dir.getPath();
            CrashHandler.sMainClass = LaunchActivity.class;

            // The thread has no handler of its own, so its exception goes to the default handler,
            // which is now CrashHandler.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // The default handler runs on the dying thread before it ends, so after join the
            // report, the restart and the hand-off are all done.
            thread.join();

            assertEquals(1, previous.size());
            assertEquals("boom", previous.get(0).getMessage());
            // The temporary directory was empty, so its only file is the report written for this
            // crash.
            String report = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
            assertTrue(report.startsWith("version: 1.0"));
            assertTrue(report.contains("IllegalStateException: boom"));
            // The restart goes through the application and opens sMainClass, set to LaunchActivity
            // above.
            assertEquals(LaunchActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            CrashHandler.sIsSaveLocal = false;
            CrashHandler.sLocalSavePath = "";
            CrashHandler.sMainClass = null;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Exact measure specs force the 100 by 100 size whatever the view asks for. Erasing to the
     * background first means any pixel the view leaves alone keeps that colour.
     */
    private static Bitmap draw(View view, int background) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void lightTextDrawsItsTextOnlyOnceParametersAreSet() {
        LightText text = new LightText(RuntimeEnvironment.getApplication(), null);
        // Before setParameters the view draws nothing: every pixel stays transparent, so the count
        // of other pixels is 0.
        assertEquals(0, count(draw(text, Color.TRANSPARENT), Color.TRANSPARENT, false));

        text.setParameters("#FF0000", "#00FF00", "W", 80);
        Bitmap drawn = draw(text, Color.TRANSPARENT);
        // Both colours given to setParameters show up on the bitmap.
        assertTrue(count(drawn, Color.RED, true) > 0);
        assertTrue(count(drawn, Color.GREEN, true) > 0);

        // The text is filled, not only outlined: the middle of the I's stem is the text colour.
        text.setParameters("#FF0000", "#00FF00", "I", 80);
        assertEquals(Color.GREEN, draw(text, Color.TRANSPARENT).getPixel(50, 50));
    }

    @Test
    public void maskImageShowsTheImageThroughTheMaskOnly() {
        MaskImage view = new MaskImage(RuntimeEnvironment.getApplication());
        // The mask is 50 pixels wide against a 100-pixel view and image.
        Bitmap mask = Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.BLACK);
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        view.setMask(mask);
        view.setBmp(image);

        Bitmap drawn = draw(view, Color.RED);
        // At x 25, inside the mask, the blue image shows; at x 75, outside it, nothing is drawn
        // and the red background stays.
        assertEquals(Color.BLUE, drawn.getPixel(25, 50));
        assertEquals(Color.RED, drawn.getPixel(75, 50));
    }

    /** The pixels that are (same) or are not (!same) of this color. */
    private static int count(Bitmap bitmap, int color, boolean same) {
        // Every pixel is visited. Comparing the match with same lets one loop count either
        // matching or non-matching pixels.
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) == color) == same) n++;
            }
        }
        return n;
    }
}
