/*
 * Shows the per-answer counts of one vote result, named by a type (3 normal, any other value read
 * as live) and an id passed as arguments. onCreate looks up the summary item in the matching
 * SubjectContent map to supply the date. onCreateView binds the shared ResultDetailContent list
 * for the type to a RecyclerView adapter and starts LoadDetailTask with the id. The task posts the
 * user token and id off the UI thread and parses the description and answers. Back on the UI
 * thread it replaces the shared list, notifies the adapter and sets the caption. mDetailTask keeps
 * at most one load per fragment and is cleared when the load ends, is cancelled, or the fragment
 * detaches.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinebex.megavote.adapter.ResultDetailRecyclerViewAdapter;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.ResultDetailContent;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentResultDetail#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentResultDetail extends Fragment {

    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";

    /**
     * Stays 0 when no arguments were given. With 0, no map lookup happens, because mId stays null,
     * and the list falls back to ITEMS.
     */
    private int mType;
    private String mId = null;
    private SubjectContent.SubjectItem mItem = null;

    private ResultDetailRecyclerViewAdapter mAdapter = null;

    private RecyclerView mRecyclerView = null;
    private LoadDetailTask mDetailTask = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentResultDetail.
     */
    public static FragmentResultDetail newInstance(int type, String id) {
        FragmentResultDetail fragment = new FragmentResultDetail();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_ID, id);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentResultDetail() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(KEY_TYPE);
            mId = getArguments().getString(KEY_ID);
            if (mId != null) {
                // Only type 3 reads the normal map; every other type reads the live map.
                Map<String, SubjectContent.SubjectItem> subjectMap = mType == 3 ? SubjectContent.RESULTS_MAP : SubjectContent.RESULTS_LIVE_MAP;
                mItem = subjectMap.get(mId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_result_detail, container, false);

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        Button btnBack = (Button) v.findViewById(R.id.btn_back);
        TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
        TextView tvCaption = (TextView) v.findViewById(R.id.tv_caption);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.result_detail_list);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        tvTitle.setText(R.string.tab_result);
        // The date comes from the result list, which a recreated process has not loaded.
        if (mItem != null) {
            tvDate.setText(mItem.date);
        }

        if (mRecyclerView != null) {
            Context context = mRecyclerView.getContext();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            List<ResultDetailContent.ResultDetailItem> items;
            // Type 0 or any unknown type falls back to the normal ITEMS list.
            switch (mType) {
                case 3:
                    items = ResultDetailContent.ITEMS;
                    break;
                case 4:
                    items = ResultDetailContent.ITEMS_LIVE;
                    break;
                default:
                    items = ResultDetailContent.ITEMS;
                    break;
            }
            // The adapter is given the shared static list itself. The task later clears and
            // refills that list, so the new rows appear once the adapter is notified.
            mAdapter = new ResultDetailRecyclerViewAdapter(mType, items, mListener);
            mRecyclerView.setAdapter(mAdapter);

            // When the view is rebuilt, for example on return from the back stack, a load still
            // running is not started again. After it finishes, the field is null, so a new view
            // loads afresh.
            if (mDetailTask == null) {
                mDetailTask = new LoadDetailTask(tvCaption, mAdapter);
                mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mId);
            }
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
        mListener = null;
        if (mDetailTask != null) {
            // With cancel(false) the request may finish, but onCancelled then runs instead of
            // onPostExecute, so the shared list is left untouched. The loading indicator is
            // stopped here because onCancelled does not stop it.
            mDetailTask.cancel(false);
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());
        }
    }

    public interface OnResultDetailListener {
        void onResultDetailInteraction(ResultDetailContent.ResultDetailItem item);
    }

    private OnResultDetailListener mListener;

    /**
     * The result string carries the outcome. Null means success. An empty string means failure or
     * cancellation. Any other text is the server's error message. Only null updates the screen.
     */
    private class LoadDetailTask extends AsyncTask<String, Void, String> {
        private static final String KEY_DESC = "description";

        private Service mService = new Service();
        private String caption = "";
        /**
         * Weak references let the view and adapter be released if this task outlives them;
         * onPostExecute skips any that are gone.
         */
        private final WeakReference<TextView> mWCaptionTextView;
        private final WeakReference<ResultDetailRecyclerViewAdapter> mWAdapter;
        /**
         * Parsed answers are buffered here on the background thread. The shared list is changed
         * only in onPostExecute.
         */
        private final List<ResultDetailContent.ResultDetailItem> mItems = new ArrayList<>();

        LoadDetailTask(TextView tvCaption, ResultDetailRecyclerViewAdapter adapter) {
            mWCaptionTextView = new WeakReference<>(tvCaption);
            mWAdapter = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";
            if (params.length > 0) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("token", UserInfo.getInstance().getToken());
                    jsonParams.put("id", params[0]);
                    JSONObject result = mService.request("https://vote-server.example/web/megavote/app/web/index.php/vote/result-detail", "POST", jsonParams);
                    if (isCancelled()) return "";
                    // An errcode that is present but not a number reads as 999, so it counts as a
                    // failure just like any positive code.
                    if (result == null || (result.has("errcode") && result.optInt("errcode",999) > 0)) {
                        return "";
                    } else if (result.has("error")) {
                        // The message is returned, but onPostExecute ignores any non-null value,
                        // so the list and caption keep their earlier content.
                        return result.optString("error");
                    } else {
                        if (result.has(KEY_DESC)) {
                            caption = result.optString(KEY_DESC);
                        }
                        JSONArray ja = result.optJSONArray("answers");
                        if (ja != null) {
                            for (int i = 0; i < ja.length(); i++) {
                                // A non-object element throws JSONException, which is caught
                                // below. The method then returns "", and the answers already
                                // buffered are never used.
                                JSONObject jItem = ja.getJSONObject(i);
                                // The array index becomes the item's first value. A missing
                                // caption becomes "" and a missing count becomes 0. For example,
                                // element 2 {"caption":"A"} yields (2, "A", 0).
                                mItems.add(new ResultDetailContent.ResultDetailItem(i, jItem.optString("caption"), jItem.optInt("count")));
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Cleared before anything else, so a later view creation may start a new load.
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());

            if (s == null) {
                // Filled here, on the UI thread, where the adapter reads it.
                ResultDetailContent.clear(mType);
                for (ResultDetailContent.ResultDetailItem item : mItems) {
                    ResultDetailContent.addItem(mType, item);
                }
                ResultDetailRecyclerViewAdapter adapter = mWAdapter.get();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                TextView tvCaption = mWCaptionTextView.get();
                // The caption starts as "" and changes only when a description arrives, so a reply
                // without one clears the text view.
                if (tvCaption != null && caption != null) {
                    tvCaption.setText(caption);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDetailTask = null;
        }
    }
}
