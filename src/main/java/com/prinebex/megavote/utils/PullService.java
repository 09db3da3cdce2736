/*
 * Runs a background HandlerThread that checks the notification flag under its lock and, when it is
 * set, asks for the newest vote of types 1 and 2. The newest id of each type is kept in
 * Preferences; a higher id is stored and, unless it is the first one recorded, notified with its
 * caption. mInstance marks the live service, so isRunning and stopService work without a binding.
 */
package com.prinebex.megavote.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.prinebex.megavote.LaunchActivity;
import com.prinebex.megavote.R;
import com.prinebex.megavote.client.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the server for new general and live votes while notifications are enabled, and posts a
 * notification for a vote newer than the last one seen. Tapping it opens LaunchActivity with the
 * extras "type" and "vote_id".
 */
public class PullService extends android.app.Service {
    /**
     * Guards the notification-enabled flag, which UserInfo writes and the polling thread reads.
     */
    public static final Object LOCK_PREFS_NOTIFICATION_ENABLE = new Object();

    /**
     * One minute, counted from the end of each pass, since the next run is posted after both
     * pulls.
     */
    public static final long PULL_INTERVAL = 60 * 1000;
    private static final String CHANNEL_ID = "megavote_votes";
    /**
     * Suffixed with the vote type, giving one stored id per type, e.g. prefs_last_vote_1.
     */
    private static final String KEY_LAST_VOTE = "prefs_last_vote_";

    private static PullService mInstance = null;

    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private final Service mService = new Service();

    /**
     * Runs on the handler thread, so the network calls stay off the main thread; it reposts itself
     * even while notifications are off, so enabling them takes effect on the next pass.
     */
    private final Runnable mPull = new Runnable() {
        @Override
        public void run() {
            boolean enabled;
            synchronized (LOCK_PREFS_NOTIFICATION_ENABLE) {
                enabled = UserInfo.getInstance().isNotificationEnable();
            }
            if (enabled) {
                pull(1);
                pull(2);
            }
            mHandler.postDelayed(this, PULL_INTERVAL);
        }
    };

    public static boolean isRunning() {
        return mInstance != null;
    }

    /**
     * Stops the running service and switches notifications off, so the next launch does not
     * start it again.
     */
    public static void stopService() {
        UserInfo.getInstance().setNotificationEnabled(false);
        if (mInstance != null) {
            PullService service = mInstance;
            // Clearing mInstance before stopSelf makes isRunning false at once; onDestroy then
            // finds it no longer equal to this and leaves it alone.
            mInstance = null;
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Channels are required from Android O on; creating one again with the same id leaves the
        // existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_new_vote), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        mThread = new HandlerThread("PullThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The first pass runs at once on the new thread, then once per interval.
        mHandler.post(mPull);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which restarts
        // polling through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mInstance == this) {
            mInstance = null;
        }
        // Removes the pending repost before quitting the thread, so no further pass is queued.
        mHandler.removeCallbacks(mPull);
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks for the first page of one vote type. Its first item is the newest vote.
     */
    private void pull(int type) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("token", UserInfo.getInstance().getToken());
            jsonParams.put("type", type);
            jsonParams.put("page", 0);
            JSONObject result = mService.request("https://megavote.example/web/megavote/app/web/index.php/vote/list", "POST", jsonParams);
            if (result == null || result.has("error") || result.has("errcode")) return;

            JSONArray ja = result.optJSONArray("data");
            if (ja == null || ja.length() == 0) return;
            JSONObject newest = ja.getJSONObject(0);
            int id = newest.optInt("id");
            // With no stored id the default 0 applies, which marks the first poll.
            int lastId = (Integer) Preferences.getValue(KEY_LAST_VOTE + type, 0);
            // Example: stored 40, newest 42 stores 42 and posts one notification; a newest of 40
            // or lower changes nothing.
            if (id > lastId) {
                Preferences.setValue(KEY_LAST_VOTE + type, id);
                // The first poll only records where the list stands.
                if (lastId > 0) {
                    notifyVote(type, id, newest.optString("caption"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyVote(int type, int voteId, String caption) {
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("vote_id", voteId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the type, so the two types keep separate pending intents, and
        // FLAG_UPDATE_CURRENT puts the newest vote_id into the existing one.
        PendingIntent pi = PendingIntent.getActivity(this, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification id is also the type, so a newer vote replaces the earlier notice of the
        // same type; auto-cancel removes it when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.notification_new_vote))
                .setContentText(caption)
                .setContentIntent(pi)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(type, builder.build());
    }
}
