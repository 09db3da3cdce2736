/*
 * Shows the detail of one ballot and submits a vote on it. onCreate looks up a cached subject by
 * type and id. onCreateView binds the option list to the shared BallotContent store for mType and
 * starts a LoadDetailTask that fetches the description, time, selection limit, point cost and
 * options. Taps on options go through a listener that enforces mLimit. Either submit button
 * disables both buttons, then confirm dialogs lead to a VoteTask, while the dialogs' cancel paths
 * and a failed vote re-enable them. onDetach cancels running tasks and clears the store for this
 * type.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinebex.megavote.adapter.BallotRecyclerViewAdapter;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.BallotContent;
import com.prinebex.megavote.dummy.SubjectContent;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment shares state with its two inner AsyncTasks: mLimit and mPoints are written by the
 * load task and read by the tap listener and the vote path, and mDetailTask and mVoteTask are
 * non-null only while a task runs.
 */
public class FragmentNormalDetail extends Fragment {
    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";
    /**
     * Has the same text as KEY_ID, but KEY_ID names the argument in the fragment Bundle, while
     * this names the ballot id in the request body and the id field of each option object.
     */
    private static final String KEY_BALLOT_ID = "id";
    private static final String KEY_BALLOT_CAPTION = "caption";
    private static final String KEY_BALLOT_DESC = "description";
    private static final String KEY_BALLOT_TIME = "time";
    private static final String KEY_BALLOT_COUNT = "count";
    private static final String KEY_BALLOT_OPTIONS = "answers";
    private static final String KEY_BALLOT_LIMIT = "limit";
    /**
     * 1 selects the normal collections and title, and 2 selects the live ones; the value also keys
     * every BallotContent call.
     */
    private int mType = 1;
    private String mId = "";
    private SubjectContent.SubjectItem mItem = null;
    /**
     * Above 1, it caps how many options can be checked. At exactly 1, a tap replaces the
     * selection. At 0 or below, there is no cap. The server's "limit" value overwrites it.
     */
    private int mLimit = 1;
    /**
     * Points one vote costs; it is multiplied by the vote multiplier both in the confirm text and
     * in the local balance check.
     */
    private int mPoints = 1;
    private OnNormalDetailListener mNormalDetailListener;
    private BallotRecyclerViewAdapter mAdapter = null;
    private LoadDetailTask mDetailTask = null;
    private VoteTask mVoteTask = null;
    /**
     * Built by initDialog at the end of onCreateView; the multi submit button does nothing while
     * it is null.
     */
    private AlertDialog mMultipliedDialog = null;
    private RecyclerView mRecyclerView = null;
    private Button mSubmitBtn = null;
    private Button mSubmitMultiBtn = null;

    public FragmentNormalDetail() {
        // Required empty public constructor
    }

    /**
     * Type and id go into the arguments rather than fields, so onCreate can read them back after
     * the system recreates the fragment.
     */
    public static FragmentNormalDetail newInstance(int type, String id) {
        FragmentNormalDetail fragment = new FragmentNormalDetail();
        Bundle args = new Bundle();
        args.putString(KEY_ID, id);
        args.putInt(KEY_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(KEY_TYPE);
            mId = getArguments().getString(KEY_ID);
            // mItem stays null when the id is empty or not cached. onCreateView then lets the load
            // task fill the date from the server as well.
            if (mId!=null && !mId.isEmpty()) {
                Map<String, SubjectContent.SubjectItem> itemMap = mType==2 ?
                        SubjectContent.ITEM_LIVE_MAP : SubjectContent.ITEM_MAP;
                mItem = itemMap.get(mId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_normal_detail, container, false);
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        Button btnBack = (Button) v.findViewById(R.id.btn_back);
        TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
        TextView tvCaption = (TextView) v.findViewById(R.id.tv_caption);
        mSubmitBtn = (Button) v.findViewById(R.id.btn_send_ballot);
        mSubmitMultiBtn = (Button) v.findViewById(R.id.btn_send_ballot_multi);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.ballot_list);

        tvTitle.setText(mType==1 ?
                R.string.tab_normal : R.string.tab_live);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The tap listener and adapter are created only when the layout has the list. If it does
        // not, mAdapter stays null and the load task gets a null adapter.
        if (mRecyclerView != null) {
            Context context = mRecyclerView.getContext();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mNormalDetailListener = new OnNormalDetailListener() {
                @Override
                public void onNormalDetailInteraction(BallotRecyclerViewAdapter.ViewHolder viewHolder) {
                    // Worked example: with mLimit 3 and two options checked, tapping an unchecked
                    // option checks it (2 < 3). With three checked, a tap on another unchecked
                    // option is ignored, but a tap on a checked one still unchecks it.
                    if (mLimit > 0) {
                        // Counted before any toggle, so the cap compares against the state the
                        // user saw.
                        int checkCount = BallotContent.getItemCheckedCount(mType);
                        if (mLimit == 1) {
                            // Every check in the store is cleared before the tapped item is
                            // toggled. The whole list is then redrawn because other rows may have
                            // lost their check; in the multi branch only the tapped row changes,
                            // so toggleItem's single-row update is enough.
                            BallotContent.clearCheck(mType);
                            toggleItem(viewHolder);
                            mAdapter.notifyDataSetChanged();
                        }
                        else {
                            if (viewHolder.mItem.isChecked) {
                                toggleItem(viewHolder);
                            }
                            else if (checkCount < mLimit) {
                                toggleItem(viewHolder);
                            }
                        }
                    }
                    else {
                        toggleItem(viewHolder);
                    }
                }
            };
            // The adapter reads the same list that LoadDetailTask fills through
            // BallotContent.addItem, which is why that task only needs notifyDataSetChanged to
            // show the options.
            mAdapter = new BallotRecyclerViewAdapter(mType, mType==1 ?
                    BallotContent.ITEMS : BallotContent.ITEMS_LIVE, mNormalDetailListener);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Without a cached item, the three-argument task also writes the server time into tvDate.
        // With one, the date comes from the cache, and the two-argument task leaves mWDate null so
        // the server time is not applied.
        if (mItem==null) {
            // A load still running from an earlier view is not restarted, and it keeps writing to
            // the views it was given.
            if (mDetailTask == null) {
                mDetailTask = new LoadDetailTask(tvCaption, tvDate, mAdapter);
                mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mId);
            }
        }
        else {
            tvDate.setText(mItem.date);
            if (mDetailTask == null) {
                mDetailTask = new LoadDetailTask(tvCaption, mAdapter);
                mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mId);
            }
        }

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled before any dialog appears, so a second tap on either
                // one is ignored until a cancel, an empty selection or a failed vote turns them
                // back on.
                if (buttonClickable()) {
                    setButtonClickable(false);
                    int checkCount = BallotContent.getItemCheckedCount(mType);
                    if (checkCount > 0) {
                        startVote(1);
                    }
                    else {
                        showLackOfMsg(1);
                    }
                }
            }
        });

        mSubmitMultiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The multiplier dialog comes first; its confirm button then calls startVote,
                // which shows the point confirmation.
                if (buttonClickable() && mMultipliedDialog!=null) {
                    setButtonClickable(false);
                    int checkCount = BallotContent.getItemCheckedCount(mType);
                    if (checkCount > 0) {
                        mMultipliedDialog.show();
                    }
                    else {
                        showLackOfMsg(1);
                    }
                }
            }
        });
        // Runs after the buttons are found, because the dialog's listeners call setButtonClickable
        // on them.
        initDialog();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mNormalDetailListener = null;
        if (mDetailTask!=null) {
            // The load is interrupted. The vote below uses cancel(false), so a submit request
            // already sent runs to its end; AsyncTask then calls onCancelled instead of
            // onPostExecute, so no result is shown.
            mDetailTask.cancel(true);
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());
        }
        if (mVoteTask!=null) {
            mVoteTask.cancel(false);
            mVoteTask = null;
            Utils.stopMainLoading(getActivity());
        }
        // Clears the options and checks for this type, so the next detail screen starts with an
        // empty list.
        BallotContent.clear(mType);
    }

    public interface OnNormalDetailListener {
        void onNormalDetailInteraction(BallotRecyclerViewAdapter.ViewHolder viewHolder);
    }

    private void initDialog() {
        View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_multiplied, null);
        final EditText etMultiplied = (EditText) dialogView.findViewById(R.id.et_multiplied);
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strMulti = etMultiplied.getText().toString();
                // Empty or non-numeric text throws NumberFormatException and only re-enables the
                // buttons.
                try {
                    int multi = Integer.parseInt(strMulti);
                    // Only a multiplier of 1 or more is a vote; the task would send no other.
                    if (multi > 0) {
                        startVote(multi);
                    } else {
                        setButtonClickable(true);
                    }
                }
                catch (NumberFormatException ignored) {
                    setButtonClickable(true);
                }
                // dismiss() does not fire the OnCancelListener, so after a started vote the
                // buttons stay disabled until VoteTask finishes.
                mMultipliedDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enabled here explicitly, because the dismiss() below does not run the cancel
                // listener.
                setButtonClickable(true);
                mMultipliedDialog.dismiss();
            }
        });
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setCancelable(true);
        // Closing the dialog by back or an outside tap is a cancel too.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setButtonClickable(true);
            }
        });
        dialogBuilder.setView(dialogView);
        mMultipliedDialog = dialogBuilder.create();

        // A transparent window background lets the dialog layout's own background and shape show.
        mMultipliedDialog.getWindow().
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The two buttons are always switched together, so reading both acts as a single "submit in
     * progress" flag.
     */
    private boolean buttonClickable() {
        return mSubmitBtn.isClickable() && mSubmitMultiBtn.isClickable();
    }

    private void setButtonClickable(boolean clickable) {
        mSubmitBtn.setClickable(clickable);
        mSubmitMultiBtn.setClickable(clickable);
    }

    /**
     * The confirm text shows the total cost; for example, 5 points per vote with a multiplier of 3
     * gives 15. Yes starts the vote and No re-enables the buttons.
     */
    private void startVote(final int multi) {
        Runnable runOk =  new Runnable() {
            @Override
            public void run() {
                // If a vote task already exists, confirming starts nothing new.
                if (mVoteTask == null) {
                    mVoteTask = new VoteTask(mSubmitBtn, mSubmitMultiBtn);
                    mVoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, multi);
                }
            }
        };
        Runnable runCancel = new Runnable() {
            @Override
            public void run() {
                setButtonClickable(true);
            }
        };
        Utils.showYesNoDialog(getActivity(),
                getResources().getString(R.string.vote_need_points, mPoints*multi),
                runOk, runCancel);
    }

    /**
     * Flips the shared item's flag, then asks the adapter to redraw only that row.
     */
    private void toggleItem(BallotRecyclerViewAdapter.ViewHolder viewHolder) {
        BallotContent.BallotItem item = viewHolder.mItem;
        if (item.isChecked) {
            item.isChecked = false;
            mAdapter.updateChecked(viewHolder);
        }
        else {
            item.isChecked = true;
            mAdapter.updateChecked(viewHolder);
        }
    }

    /**
     * Tells the user nothing is selected and re-enables the buttons that the click handler
     * disabled.
     */
    private void showLackOfMsg(int lackOf) {
        Utils.showOkDialog(getActivity(), R.string.vote_empty, null);
        setButtonClickable(true);
    }

    /**
     * Fields caption, date and mItems are filled on the background thread and used only in
     * onPostExecute. mLimit and mPoints are written straight to the fragment from doInBackground.
     */
    private class LoadDetailTask extends AsyncTask<String, Void, String> {
        Service mService = new Service();

        /**
         * Weak references keep a finished or slow task from holding views and the adapter alive
         * after the fragment's view is gone.
         */
        private final WeakReference<TextView> mWCaption;
        private final WeakReference<TextView> mWDate;
        private final WeakReference<BallotRecyclerViewAdapter> mWAdapter;

        private String caption = "";
        private String date = "";
        private final List<BallotContent.BallotItem> mItems = new ArrayList<>();

        public LoadDetailTask(TextView tvCaption, TextView tvDate, BallotRecyclerViewAdapter adapter) {
            mWCaption = new WeakReference<>(tvCaption);
            mWDate = new WeakReference<>(tvDate);
            mWAdapter = new WeakReference<>(adapter);
        }

        public LoadDetailTask(TextView tvCaption, BallotRecyclerViewAdapter adapter) {
            mWCaption = new WeakReference<>(tvCaption);
            mWDate = null;
            mWAdapter = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator is stopped in onPostExecute, or in onDetach when the task is
            // cancelled.
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";
            if (params.length > 0) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("token", UserInfo.getInstance()
                            .getToken());
                    jsonParams.put(KEY_BALLOT_ID, params[0]);
                    JSONObject result = mService.request("https://megavote-api.example/web/megavote/app/web/index.php/vote/detail", "POST", jsonParams);
                    // Checked again after the request so a load cancelled while waiting skips
                    // parsing.
                    if (isCancelled()) return "";
                    if (result == null) {
                        return "";
                    } else {
                        // For example, errcode 0 passes and errcode 3 fails. A non-numeric errcode
                        // falls back to 999 and also fails.
                        if (result.has("errcode") && result
                                .optInt("errcode", 999) > 0) {
                            return "";
                        }
                        if (result.has("error")) {
                            return result.optString("error");
                        }
                        if (result.has(KEY_BALLOT_DESC)) {
                            caption = result.optString(KEY_BALLOT_DESC);
                        }
                        if (result.has(KEY_BALLOT_LIMIT)) {
                            // A missing "limit" keeps the current mLimit, and a non-numeric one
                            // becomes 1; "points" below is handled the same way.
                            mLimit = result.optInt(KEY_BALLOT_LIMIT, 1);
                        }
                        if (result.has("points")) {
                            mPoints = result.optInt("points", 1);
                        }
                        if (result.has(KEY_BALLOT_TIME)) {
                            date = result.optString(KEY_BALLOT_TIME);
                        }
                        if (result.has(KEY_BALLOT_OPTIONS)) {
                            JSONArray ja = result.optJSONArray(KEY_BALLOT_OPTIONS);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jOption = ja.optJSONObject(i);
                                // Each option object becomes one BallotItem from its id, caption
                                // and count; a missing number is read as 0.
                                mItems.add(new BallotContent.BallotItem(
                                                jOption.optInt(KEY_BALLOT_ID),
                                                jOption.optString(KEY_BALLOT_CAPTION),
                                                jOption.optInt(KEY_BALLOT_COUNT)));
                            }
                        }
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            // Cleared so a later onCreateView may start a fresh load.
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());
            if (s==null) {
                // Filled here, on the UI thread, where the adapter reads it.
                for (BallotContent.BallotItem item : mItems) {
                    BallotContent.addItem(mType, item);
                }
                TextView tvCaption = mWCaption.get();
                if (tvCaption!=null && caption!=null) {
                    tvCaption.setText(caption);
                }
                if (mWDate!=null && date!=null) {
                    TextView tvDate = mWDate.get();
                    if (tvDate!=null) {
                        tvDate.setText(date);
                    }
                }
                BallotRecyclerViewAdapter adapter = mWAdapter.get();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDetailTask = null;
        }
    }

    /**
     * Posts the checked option ids and the multiplier. It checks the user's balance locally before
     * sending, and on success stores the new balance the server returns.
     */
    private class VoteTask extends AsyncTask<Integer, Void, String> {
        /**
         * This sentinel lets onPostExecute open the deposit screen instead of showing an error.
         */
        private final String ERR_NOT_ENOUGH_POINTS = "not_enough_points";
        Service mService = new Service();
        private final WeakReference<Button> mWSubmitBtn;
        private final WeakReference<Button> mWSubmitMultiBtn;

        /**
         * Kept on the task so onPostExecute can report the points spent. startVote always passes
         * at least 1, so "multiplied" is always sent from this fragment.
         */
        int multiplied = 1;

        public VoteTask(Button submitBtn, Button submitMultiBtn) {
            mWSubmitBtn = new WeakReference<>(submitBtn);
            mWSubmitMultiBtn = new WeakReference<>(submitMultiBtn);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(Integer... params) {
            if (isCancelled()) return "";
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("token", UserInfo.getInstance()
                        .getToken());
                jsonParams.put("ids", BallotContent.getCheckedString(mType));
                if (params.length > 0 && params[0] > 0) {
                    multiplied = params[0];
                    jsonParams.put("multiplied", params[0]);
                }
                // Example: 5 points per vote times 3 needs 15; with a balance of 12 the task
                // returns the sentinel without any request.
                if (multiplied * mPoints > UserInfo.getInstance().getPoints()) {
                    return ERR_NOT_ENOUGH_POINTS;
                }
                JSONObject result = mService.request("https://megavote-api.example/web/megavote/app/web/index.php/vote/submit", "POST", jsonParams);
                if (isCancelled()) return "";
                if (result==null) {
                    return "";
                }
                else {
                    if (result.has("errcode") && result
                            .optInt("errcode", 999) > 0) {
                        return "";
                    }
                    if (result.has("error")) {
                        return result.optString("error");
                    }
                    // A response without "success" true falls through to the "" error. On success,
                    // a missing "points" is stored as 0.
                    if (result.has("success") && result
                            .optBoolean("success")) {
                        UserInfo.getInstance().setPoints(result
                                .optInt("points"));
                        return null;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mVoteTask = null;
            Utils.stopMainLoading(getActivity());
            // On success the dialog states the points spent, and OK pops back to the list.
            // getFragmentManager() can be null if the fragment was detached while the dialog was
            // open.
            if (s==null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fm = getFragmentManager();
                        if (fm!=null) {
                            fm.popBackStack();
                        }
                    }
                };
                Utils.showOkDialog(getActivity(),
                        getResources().getString(R.string.vote_consume_points, multiplied*mPoints),
                        runnable);
                Utils.updatePointText(getActivity());
            }
            else {
                // On any failure the buttons are re-enabled through the weak references so the
                // user can retry.
                Button btnSubmit = mWSubmitBtn.get();
                if (btnSubmit!=null) {
                    btnSubmit.setClickable(true);
                }
                Button btnSubmitMulti = mWSubmitMultiBtn.get();
                if (btnSubmitMulti!=null) {
                    btnSubmitMulti.setClickable(true);
                }
                if (s.equals(ERR_NOT_ENOUGH_POINTS)) {
                    startActivity(new Intent(getContext(), DepositActivity.class));
                }
                else {
                    Utils.errorHandler(s, getActivity());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mVoteTask = null;
        }
    }
}
