/*
 * Lists purchasable point packages and buys one after the user confirms. On view creation it binds
 * a DepositRecyclerViewAdapter to the shared DepositContent.ITEMS list and starts LoadDetailTask,
 * which posts the user's token to the product-list endpoint and, on the UI thread, refills that
 * list and notifies the adapter. A tap on a row goes through OnDepositListener to onClickBuy,
 * which shows a yes/no dialog whose confirm step starts BoughtTask. On success, BoughtTask stores
 * the returned point balance in UserInfo and refreshes the point text. Each task field is non-null
 * only while its task runs, and onDetach cancels both tasks and empties the shared list.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prinebex.megavote.adapter.DepositRecyclerViewAdapter;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.DepositContent;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentDeposit#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentDeposit extends Fragment {
    private DepositRecyclerViewAdapter mAdapter = null;
    /**
     * Non-null only while a product-list load runs; this prevents a second load when the view is
     * rebuilt.
     */
    private LoadDetailTask mDetailTask = null;
    /**
     * Non-null only while a purchase request runs; this blocks overlapping purchases.
     */
    private BoughtTask mBoughtTask = null;
    private OnDepositListener mDepositListener;
    private RecyclerView mRecyclerView = null;

    public FragmentDeposit() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentDeposit.
     */
    public static FragmentDeposit newInstance() {
        FragmentDeposit fragment = new FragmentDeposit();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deposit, container, false);
        Button btnBack = (Button) v.findViewById(R.id.btn_back);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.deposit_list);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // The back button pops a back-stack entry if there is one; otherwise it lets the
                // activity handle back itself.
                if (fm.getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        if (mRecyclerView != null) {
            Context context = mRecyclerView.getContext();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            mDepositListener = new OnDepositListener() {
                @Override
                public void onDepositInteraction(DepositRecyclerViewAdapter.ViewHolder viewHolder) {
                    onClickBuy(viewHolder.mItem);
                }
            };
            // The adapter wraps the static DepositContent.ITEMS list, so rows change only when
            // LoadDetailTask refills that list and calls notifyDataSetChanged.
            mAdapter = new DepositRecyclerViewAdapter(DepositContent.ITEMS, mDepositListener);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Skipped while a load is still running; if the RecyclerView is missing, the task gets a
        // null adapter and just skips the notify.
        if (mDetailTask == null) {
            mDetailTask = new LoadDetailTask(mAdapter);
            mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDepositListener = null;

        // Each running task is cancelled and its loading indicator stopped here, because its
        // onPostExecute, which normally stops it, will not run once the task is cancelled.
        if (mDetailTask != null) {
            mDetailTask.cancel(true);
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());
        }

        if (mBoughtTask != null) {
            // cancel(false) does not interrupt the purchase request; the result is still dropped,
            // because onCancelled replaces onPostExecute.
            mBoughtTask.cancel(false);
            mBoughtTask = null;
            Utils.stopMainLoading(getActivity());
        }

        // The list is static, so it is emptied here; otherwise the next deposit screen would start
        // with stale rows.
        DepositContent.clear();
    }

    /**
     * Returns null on success, an empty string for network, format or errcode failures, and the
     * server's "error" text for user errors; onPostExecute passes any non-null result to
     * Utils.errorHandler.
     */
    private class LoadDetailTask extends AsyncTask<String, Void, String> {
        private final String KEY_DEPOSIT_ID = "id";
        private final String KEY_POINT = "points";
        private final String KEY_PRICE = "price";
        /**
         * Held weakly so that a pending load does not keep the adapter alive; if the adapter has
         * been collected by then, only the notify is skipped.
         */
        private final WeakReference<DepositRecyclerViewAdapter> mWAdapter;
        /**
         * Collected off the UI thread and copied into DepositContent only in onPostExecute.
         */
        private final List<DepositContent.DepositItem> mItems = new ArrayList<>();

        Service mService = new Service();

        public LoadDetailTask(DepositRecyclerViewAdapter adapter) {
            mWAdapter = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            String errorString = "";
            if (isCancelled()) {
                return errorString;
            }

            JSONObject jsonParams = new JSONObject();

            try {
                jsonParams.put("token", UserInfo.getInstance().getToken());
                JSONObject result = mService.request("https://api.example/web/megavote/app/web/index.php/point/product-list", "POST", jsonParams);

                if (isCancelled()) {
                    return errorString;
                }

                // Web Error
                if (result == null) {
                    return errorString;
                }

                // Has error
                if (result.has("errcode")
                        && result.optInt("errcode", 999) > 0) {
                    // Reached when errcode is present and above zero; an errcode that cannot be
                    // read as an integer defaults to 999 and also lands here.
                    return errorString;
                }

                // User Error
                if (result.has("error")) {
                    return result.optString("error");
                }

                if (result.has("data")) {
                    // Each element becomes one DepositItem. For example,
                    // {"id":3,"points":100,"price":30} gives DepositItem(3, 100, 30); a missing
                    // field reads as 0.
                    JSONArray ja = result.optJSONArray("data");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jItem = ja.optJSONObject(i);
                        mItems.add(new DepositContent.DepositItem(
                                jItem.optInt(KEY_DEPOSIT_ID),
                                jItem.optInt(KEY_POINT),
                                jItem.optInt(KEY_PRICE)
                        ));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return errorString;
            }

            // Null is the success signal, and it is also returned when the response has no "data",
            // which leaves an empty list.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());
            if (s == null) {
                // Filled here, on the UI thread, where the adapter reads it.
                DepositContent.clear();
                for (DepositContent.DepositItem item : mItems) {
                    DepositContent.addItem(item);
                }
                DepositRecyclerViewAdapter adapter = mWAdapter.get();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Any non-null result, including the empty string, goes to the shared error
                // handler.
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDetailTask = null;
        }
    }

    public interface OnDepositListener {
        void onDepositInteraction(DepositRecyclerViewAdapter.ViewHolder viewHolder);
    }

    private void onClickBuy(final DepositContent.DepositItem item) {
        Runnable runConfirm = new Runnable() {
            @Override
            public void run() {
                // The check stops a second confirm from sending a duplicate purchase while one is
                // in flight.
                if (mBoughtTask == null) {
                    mBoughtTask = new BoughtTask(item.id);
                    mBoughtTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };

        // The purchase starts only from the dialog's confirm action; the decline action is null.
        Utils.showYesNoDialog(getActivity(), R.string.deposit_confirm, runConfirm, null);
    }

    private class BoughtTask extends AsyncTask<Void, Void, String> {
        Service mService = new Service();
        private final int itemId;

        public BoughtTask(int itemId) {
            this.itemId = itemId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorString = "";
            if (isCancelled()) {
                return errorString;
            }

            JSONObject jsonParams = new JSONObject();

            try {
                jsonParams.put("token", UserInfo.getInstance().getToken());
                jsonParams.put("id", itemId);
                // Sends the text of an empty JSON object as the "response" value.
                jsonParams.put("response", new JSONObject().toString());
                JSONObject result = mService.request("https://api.example/web/megavote/app/web/index.php/point/buy", "POST", jsonParams);

                if (isCancelled()) {
                    return errorString;
                }

                // Web Error
                if (result == null) {
                    return errorString;
                }

                // Has error
                if (result.has("errcode")
                        && result.optInt("errcode", 999) > 0) {
                    return errorString;
                }

                // User Error
                if (result.has("error")) {
                    return result.optString("error");
                }

                // Success needs a "points" field; the new balance is stored in UserInfo before the
                // UI thread refreshes the text.
                if (result.has("points")) {
                    int point = result.optInt("points");
                    UserInfo.getInstance().setPoints(point);
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached on a JSONException or when the response has no "points"; both count as a
            // failure.
            return errorString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mBoughtTask = null;

            Utils.stopMainLoading(getActivity());
            if (s == null) {
                // Redraws the point display from the balance stored in doInBackground.
                Utils.updatePointText(getActivity());
            } else {
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mBoughtTask = null;
        }
    }
}
