/*
 * Once init installs the single instance as the default uncaught-exception handler, a crash builds
 * a report of sVersion plus the stack trace. Then, as the static flags say, it saves the report to
 * a file, posts it to sUploadApi, shows a toast and restarts sMainClass in a fresh task. Last, it
 * passes the crash to the handler installed before it. The flags are read only when a crash
 * happens, so they can be set before or after init.
 */
package com.prisaren.components;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uncaught-exception handler: writes a crash report (version and stack trace) where the flags
 * say, restarts sMainClass if it is set, then hands the crash on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static Class<?> sMainClass = null;
    public static String sVersion = "";
    /**
     * Folder of the local reports; empty means the app's files folder.
     */
    public static String sLocalSavePath = "";
    public static String sUploadApi = "";
    public static boolean sIsSaveCloud = false;
    public static boolean sIsSaveLocal = false;
    public static boolean sIsToast = false;

    private static final CrashHandler sInstance = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private Context mContext = null;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Keeps the context used for the files folder, the toast and the restart.
     */
    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the handler found the first time instead of handing on to itself.
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        sw.write("version: " + sVersion + "\n");
        ex.printStackTrace(new PrintWriter(sw));
        String report = sw.toString();

        // An IOException while saving locally also skips the upload, since both share one try.
        try {
            if (sIsSaveLocal) {
                // Example: with sLocalSavePath empty, the report lands in getFilesDir() as
                // crash-<millis>.txt.
                File dir = sLocalSavePath.isEmpty() ? mContext.getFilesDir() : new File(sLocalSavePath);
                dir.mkdirs();
                FileWriter writer = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt"));
                writer.write(report);
                writer.close();
            }
            // Uploads only when sUploadApi is also set; the body is the plain report text in
            // UTF-8.
            if (sIsSaveCloud && !sUploadApi.isEmpty()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(sUploadApi).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(report.getBytes("UTF-8"));
                os.close();
                // Reading the response code sends the request and waits for the answer before
                // going on.
                conn.getResponseCode();
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sIsToast) {
            // Posted to the main looper because a toast needs a looper thread, and the crashing
            // thread may have none.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "程式發生錯誤", Toast.LENGTH_LONG).show();
                }
            });
        }

        if (sMainClass != null) {
            Intent intent = new Intent(mContext, sMainClass);
            // NEW_TASK lets the start work from any context, and with CLEAR_TASK the old task's
            // activities are cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }

        // Without an earlier handler, the method just returns after the restart.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
