/*
 * Settings screen that shows the user's uuid, toggles the background pull service, opens the
 * deposit, contact and password screens, and logs out. Each navigation button hides this fragment
 * and adds or re-shows a tagged fragment in main_container in a back-stack transaction, so back
 * returns here. Logout passes a yes/no dialog to LogoutTask. The task shows the main loading view,
 * ends any Tencent SDK session on its own thread and posts the token to the logout service. When
 * it finishes or is cancelled, it clears static data and user info and moves to LoginActivity.
 * mLogoutTask stops a second logout from starting while one is running.
 */
package com.prinebex.megavote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.PullService;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentSetting#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentSetting extends Fragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentSetting.
     */
    public static FragmentSetting newInstance() {
        FragmentSetting fragment = new FragmentSetting();
        return fragment;
    }
    public FragmentSetting() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        TextView tvId = (TextView) v.findViewById(R.id.tv_id);
        Button btnNotification = (Button) v.findViewById(R.id.btn_notification);
        Button btnDeposit = (Button) v.findViewById(R.id.btn_deposit);
        Button btnCService = (Button) v.findViewById(R.id.btn_customer_service);
        Button btnLogout = (Button) v.findViewById(R.id.btn_logout);
        Button btnChangePassword = (Button) v.findViewById(R.id.btn_change_password);

        tvId.setText(getString(R.string.setting_id) + UserInfo.getInstance().getUuid());
        // The label reflects the service state when the view is built.
        btnNotification.setText(PullService.isRunning() ? R.string.setting_notification_on : R.string.setting_notification_off);
        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the live service state at click time, not the label, so the two
                // agree again after one click.
                if (PullService.isRunning()) {
                    ((TextView)v).setText(R.string.setting_notification_off);
                    PullService.stopService();
                } else {
                    ((TextView)v).setText(R.string.setting_notification_on);
                    Utils.startService(getContext());
                }
            }
        });

        btnDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // This screen is hidden in the same back-stack transaction. Popping it reverses
                // both the hide and the add, so this screen reappears.
                FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).hide(FragmentSetting.this);
                // A deposit screen kept from an earlier visit is shown again instead of a second
                // one being added.
                FragmentDeposit fDeposit = (FragmentDeposit) fm.findFragmentByTag("deposit");
                if (fDeposit == null) {
                    fDeposit = FragmentDeposit.newInstance();
                    ft.add(R.id.main_container, fDeposit, "deposit").commit();
                } else {
                    ft.show(fDeposit).commit();
                }
            }
        });

        btnCService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).hide(FragmentSetting.this);
                FragmentContact fContact = (FragmentContact) fm.findFragmentByTag("contact");
                if (fContact == null) {
                    fContact = FragmentContact.newInstance();
                    ft.add(R.id.main_container, fContact, "contact").commit();
                } else {
                    ft.show(fContact).commit();
                }
            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).hide(FragmentSetting.this);
                FragmentMy fMy = (FragmentMy) fm.findFragmentByTag("my");
                if (fMy == null) {
                    fMy = FragmentMy.newInstance();
                    ft.add(R.id.main_container, fMy, "my").commit();
                } else {
                    ft.show(fMy).commit();
                }
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Dropping the reference does not cancel a running LogoutTask. Its callbacks still run and
        // reset this field.
        mLogoutTask = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    private OnFragmentInteractionListener mListener;

    private LogoutTask mLogoutTask = null;

    private void showLogoutDialog () {
        Runnable runYes = new Runnable() {
            @Override
            public void run() {
                // A second confirmation while a logout is running is ignored.
                if (mLogoutTask == null) {
                    mLogoutTask = new LogoutTask();
                    mLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        // The "no" action is null, so declining only closes the dialog.
        Utils.showYesNoDialog(getActivity(), R.string.setting_confirm_logout, runYes, null);

    }

    private void startLoading() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).showLoading();
        }
    }
    private void stopLoading() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).hideLoading();
        }
    }

    /**
     * The returned string follows the same null, empty or error-text convention as the server
     * reply. The local logout below happens whatever it holds.
     */
    private class LogoutTask extends AsyncTask<Void, Void, String> {

        Service mService = new Service();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading();

            // The SDK logout runs on a plain thread that nobody waits for, alongside the server
            // request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", MegaVoteApplication.getAppContext());
                    if (tencent.isReady() && tencent.isSessionValid() ) {
                        tencent.logout(MegaVoteApplication.getAppContext());
                    }
                }
            }).start();
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("token", UserInfo.getInstance().getToken());

                JSONObject result = mService.request("https://vote-server.example/web/megavote/app/web/index.php/account/logout", "POST", jsonParams);
                if (isCancelled()) return "";
                if (result == null || (result.has("errcode") && result.optInt("errcode",999) > 0)) {
                    return "";
                } else if (result.has("error")) {
                    return result.optString("error");
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error returns null, the same value as success.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mLogoutTask = null;
            stopLoading();
            // The user is logged out locally whether or not the server call succeeded.
            postLogout();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mLogoutTask = null;
            postLogout();
        }

        private void postLogout () {
            // Static data and user info are cleared before the login screen starts, so that screen
            // opens after the session data is gone.
            Utils.clearStatic();
            UserInfo.getInstance().clear();
            // No screen is left to replace once the activity has gone.
            Activity activity = getActivity();
            if (activity != null) {
                startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        }
    }
}
