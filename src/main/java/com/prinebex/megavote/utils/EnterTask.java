/*
 * Sends the stored token to the account enter endpoint off the main thread and stores the answered
 * points in UserInfo. The result tells onPostExecute what to do: null refreshes the points text,
 * an empty string does nothing, and any other string goes to Utils.errorHandler.
 */
package com.prinebex.megavote.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.prinebex.megavote.client.UserInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started on entry: tells the server that the stored user came back and takes the points it
 * answers. Does nothing while no user is logged in.
 */
public class EnterTask extends AsyncTask<Void, Void, String> {
    private Service mService = new Service();
    /**
     * Held weakly so a pending request does not keep a finished activity alive.
     */
    private final WeakReference<Activity> mWActivity;

    public EnterTask(Activity activity) {
        mWActivity = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = UserInfo.getInstance().getToken();
        if (token.isEmpty()) return "";

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("token", token);
            JSONObject result = mService.request("https://megavote.example/web/megavote/app/web/index.php/account/enter", "POST", jsonParams);
            if (isCancelled() || result == null) return "";
            // Any positive errcode, such as 500 from an HTTP error, ends silently; errcode 0 goes
            // on, and a non-numeric one counts as 999.
            if (result.has("errcode") && result.optInt("errcode", 999) > 0) return "";
            if (result.has("error")) return result.optString("error");
            if (result.has("points")) {
                UserInfo.getInstance().setPoints(result.optInt("points"));
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Activity activity = mWActivity.get();
        if (s == null) {
            Utils.updatePointText(activity);
        } else if (!s.isEmpty()) {
            Utils.errorHandler(s, activity);
        }
    }
}
