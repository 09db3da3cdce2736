/*
 * Shows the user's message history in a RecyclerView backed by the shared static list
 * MsgContent.ITEMS, and lets the user open or delete an entry. onCreateView wires an
 * OnMsgHistoryListener into the adapter, then starts LoadListTask, which fetches the list off the
 * main thread and replaces MsgContent's contents in onPostExecute before notifying the adapter.
 * Deleting goes through a yes/no dialog and DelMsgTask, which removes the item from MsgContent
 * only after the server confirms. Each task sits in a field that stays non-null while it runs, so
 * at most one load and one delete run at a time; onPostExecute, onCancelled and onDetach clear
 * those fields.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinebex.megavote.adapter.MsgRecyclerViewAdapter;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.MsgContent;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of messages.
 */
public class FragmentMsgHistory extends Fragment {

    /**
     * Assigned in onCreateView and cleared in onDetach; the adapter was handed the same listener
     * object when it was built.
     */
    private OnMsgHistoryListener mMsgHistoryListener;
    private MsgRecyclerViewAdapter mMsgAdapter = null;
    /**
     * Non-null only while a load is in flight; refresh and onCreateView check it so a second load
     * is never started alongside the first.
     */
    private LoadListTask mLoadListTask = null;
    /**
     * Non-null while a delete is in flight; a delete confirmed during that time is dropped, not
     * queued.
     */
    private DelMsgTask mDelMsgTask = null;

    public FragmentMsgHistory() {
    }


    public static FragmentMsgHistory newInstance() {
        FragmentMsgHistory fragment = new FragmentMsgHistory();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        if (recyclerView != null) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The first callback asks for confirmation and then deletes, the second opens the
            // detail screen; item is final so the Runnable run later from the dialog still has it.
            mMsgHistoryListener = new OnMsgHistoryListener() {
                @Override
                public void onMsgHistoryInteraction(final MsgContent.MsgItem item) {
                    Runnable runYes = new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the user confirms, not when the dialog opens, so two
                            // dialogs confirmed in a row still start only one delete.
                            if (mDelMsgTask == null) {
                                mDelMsgTask = new DelMsgTask(mMsgAdapter);
                                mDelMsgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.id);
                            }
                        }
                    };
                    Utils.showYesNoDialog(getActivity(), R.string.contact_confirm_delete_message, runYes, null);
                }

                @Override
                public void onShowMsgInteraction(final MsgContent.MsgItem item) {
                    // The detail fragment is placed into R.id.main_container through the manager
                    // that holds the parent fragment; without a parent fragment the tap does
                    // nothing.
                    Fragment fParent = getParentFragment();
                    if (fParent != null) {
                        FragmentManager fm = fParent.getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null);

                        // One detail fragment is reused under the tag "msg_detail": the first tap
                        // adds it, later taps re-point it with setData and show it. Both paths go
                        // on the back stack, so Back returns to this list.
                        FragmentMsgDetail fDetail = (FragmentMsgDetail) fm.findFragmentByTag("msg_detail");
                        if (fDetail == null) {

                            fDetail = FragmentMsgDetail.newInstance(item.id,item.title);
                            ft.add(R.id.main_container, fDetail,"msg_detail").commit();
                        } else {
                            fDetail.setData(item.id,item.title);
                            ft.show(fDetail).commit();
                        }
                    }
                }
            };
            // The adapter reads MsgContent.ITEMS, the same static list both tasks change, so each
            // change they make is followed by notifyDataSetChanged on the main thread.
            mMsgAdapter = new MsgRecyclerViewAdapter(MsgContent.ITEMS, mMsgHistoryListener);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int height = 4;
            // Converts 4 dp to pixels rounded to nearest: density 2.0 gives 8.5, cast to 8 px;
            // density 1.5 gives 6.5, cast to 6 px.
            int px4 = (int) (height * metrics.density + 0.5);
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(px4));

            recyclerView.setAdapter(mMsgAdapter);

            // A view recreated while a load is still running does not start a second load.
            if (mLoadListTask == null) {
                mLoadListTask = new LoadListTask(mMsgAdapter);
                mLoadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMsgHistoryListener = null;
        // cancel(false) lets the request finish but makes AsyncTask call onCancelled instead of
        // onPostExecute, so the loading indicator started in onPreExecute has to be stopped here.
        if (mLoadListTask != null) {
            mLoadListTask.cancel(false);
            mLoadListTask = null;
            Utils.stopMainLoading(getActivity());
        }
        if (mDelMsgTask != null) {
            mDelMsgTask.cancel(false);
            mDelMsgTask = null;
            Utils.stopMainLoading(getActivity());
        }

    }

    /**
     * Reloads the list unless a load is already running. Before onCreateView sets mMsgAdapter the
     * task gets null, still refills MsgContent and just skips the notify.
     */
    public void refresh() {
        if (mLoadListTask == null) {
            mLoadListTask = new LoadListTask(mMsgAdapter);
            mLoadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public interface OnMsgHistoryListener {
        void onMsgHistoryInteraction(MsgContent.MsgItem item);

        void onShowMsgInteraction(MsgContent.MsgItem item);
    }

    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The gap goes below every row, the last one included.
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

    /**
     * Deletes one message on the server; the single execute parameter is its id. The result is
     * null on success, the server's "error" text for Utils.errorHandler, or "" when it failed
     * without a message.
     */
    private class DelMsgTask extends AsyncTask<Integer, Void, String> {
        Service mService = new Service();
        /**
         * Weak so the task holds no strong reference to the adapter; onPostExecute checks for null
         * before notifying.
         */
        WeakReference<MsgRecyclerViewAdapter> mWAdapter;
        /**
         * Set in doInBackground only on success and read in onPostExecute, which AsyncTask runs
         * after doInBackground has returned.
         */
        int mDeletedId;

        public DelMsgTask(MsgRecyclerViewAdapter adapter) {
            mWAdapter = new WeakReference<MsgRecyclerViewAdapter>(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(Integer... params) {
            if (isCancelled())
                return "";
            if (params.length > 0) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("token", UserInfo.getInstance().getToken());
                    jsonParams.put("id", params[0]);

                    JSONObject result = mService.request("https://megavote-api.example/web/megavote/app/web/index.php/message/delete", "POST", jsonParams);

                    // Checked again after the blocking request, since cancel(false) from onDetach
                    // can arrive while it is in progress.
                    if (isCancelled())
                        return "";
                    if (result == null)
                        return "";

                    // optInt falls back to 999 when errcode is not numeric, so a value such as "x"
                    // fails just like 3; only 0 or less passes on.
                    if (result.has("errcode") && result.optInt("errcode", 999) > 0)
                        return "";

                    if (result.has("error"))
                        return result.optString("error");

                    // Only an explicit true "success" counts; a response with none of these keys
                    // falls through to "".
                    if (result.has("success") && result.optBoolean("success")) {
                        mDeletedId = params[0];
                        return null;
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mDelMsgTask = null;
            Utils.stopMainLoading(getActivity());
            // MsgContent is changed here on the main thread, not in doInBackground, so the shared
            // list is only touched where the adapter reads it.
            if (s == null) {
                MsgContent.remove(mDeletedId);
                MsgRecyclerViewAdapter adapter = mWAdapter.get();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDelMsgTask = null;
        }
    }

    /**
     * Fetches page 0 of the message list and replaces MsgContent with it; takes no execute
     * parameters.
     */
    private class LoadListTask extends AsyncTask<String, Void, String> {
        Service mService = new Service();
        WeakReference<MsgRecyclerViewAdapter> mWAdapter;
        /**
         * Filled on the background thread and copied into MsgContent only in onPostExecute.
         */
        List<MsgContent.MsgItem> mItems = new ArrayList<>();

        public LoadListTask(MsgRecyclerViewAdapter adapter) {
            mWAdapter = new WeakReference<MsgRecyclerViewAdapter>(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled())
                return "";

            JSONObject jsonParams = new JSONObject();
            try {

                jsonParams.put("token", UserInfo.getInstance().getToken());
                jsonParams.put("page", 0);

                JSONObject result = mService.request("https://megavote-api.example/web/megavote/app/web/index.php/message/list", "POST", jsonParams);

                if (isCancelled())
                    return "";
                if (result == null)
                    return "";

                // Same errcode rule as in DelMsgTask: a non-numeric value falls back to 999 and
                // fails.
                if (result.has("errcode") && result.optInt("errcode", 999) > 0)
                    return "";

                if (result.has("error"))
                    return result.optString("error");

                // A response without "data" ends in "", so onPostExecute leaves the current list
                // as it is and shows nothing.
                if (result.has("data")) {
                    JSONArray ja = result.optJSONArray("data");
                    for (int i = 0; i < ja.length(); ++i) {
                        JSONObject jItem = ja.optJSONObject(i);
                        // Missing fields in an entry become 0 for the id and "" for title, content
                        // and time.
                        MsgContent.MsgItem item = new MsgContent.MsgItem(
                                jItem.optInt("id"),
                                jItem.optString("title"),
                                jItem.optString("content"),
                                jItem.optString("time")
                        );
                        mItems.add(item);
                    }
                    return null;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }


            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mLoadListTask = null;
            Utils.stopMainLoading(getActivity());
            if (s == null) {
                // Cleared and refilled in one main-thread step, so an empty "data" array empties
                // the screen.
                MsgContent.clear();
                for (MsgContent.MsgItem item : mItems)
                    MsgContent.addItem(item);
                MsgRecyclerViewAdapter adapter = mWAdapter.get();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mLoadListTask = null;
        }
    }
}
