/*
 * Base list screen that shows vote subjects of one type in a RecyclerView, pages them in from the
 * server and reloads on swipe. onCreateView binds a SubjectRecyclerViewAdapter to the list from
 * getItems and starts a LoadNormalVoteTask. The scroll listener asks for further pages near the
 * bottom, and onRefresh clears the stored items and loads again. A new task starts only when
 * mLoadTask is null; it is cleared in onPostExecute, onCancelled and onDetach. Subclasses set
 * mType before onCreate and supply the item list and click handling.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinebex.megavote.adapter.SubjectRecyclerViewAdapter;
import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.SubjectContent;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vote List Fragment Base class
 */
public abstract class FragmentVoteListBase extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    // Vote list type
    protected static final String KEY_TYPE = "type";

    // Save instance key
    private static final String KEY_IS_END = "is_end";
    private static final String KEY_PREVIOUS_TOTAL = "previous_total";

    private OnVoteListListener mVoteItemListener;

    // Async Task
    private LoadNormalVoteTask mLoadTask = null;
    private SubjectRecyclerViewAdapter mAdapter = null;

    // Vote list view
    private SwipeRefreshLayout mSwipeLayout = null;
    private RecyclerView mRecyclerView = null;


    /**
     * Vote type; values above 2 are result lists, sent to the server as mType - 2.
     */
    protected int mType = 1;
    /**
     * True while a page is awaited; it starts true so that the first downward scroll which sees
     * more than mPreviousTotal items clears it.
     */
    private boolean mLoading = true;
    /**
     * Item count seen when the last load was taken as finished; a load counts as finished only
     * when the count grows past it.
     */
    private int mPreviousTotal = 0;
    /**
     * How close to the end, in items, the last visible position must get before the next page is
     * requested.
     */
    private int mVisibleThreshold = 3;
    /**
     * Set by the task when the server returns an empty data array; it stops scroll paging until
     * onRefresh resets it.
     */
    private boolean mIsEnd = false;

    protected int mLayout = 0;
    protected View mBaseView = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Load previous list item status
            mPreviousTotal = savedInstanceState.getInt(KEY_PREVIOUS_TOTAL);
            mIsEnd = savedInstanceState.getBoolean(KEY_IS_END);
            // A restored screen is not waiting on a page, so paging may start on the next downward
            // scroll.
            mLoading = false;
        }

        // Must run after the subclass has set mType, since the layout depends on it.
        if (isResult(mType)) {
            mLayout = R.layout.fragment_result_list;
        } else {
            mLayout = R.layout.fragment_vote_list;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(mLayout, container, false);
        mBaseView = v;

        // Set the adapter
        View vVoteList = v.findViewById(R.id.vote_list);
        View vSwipe = v.findViewById(R.id.swipeRefreshLayout);
        // Layouts without a SwipeRefreshLayout leave mSwipeLayout null, and each later use of it
        // checks for that.
        if (vSwipe != null && vSwipe instanceof SwipeRefreshLayout) {
            mSwipeLayout = (SwipeRefreshLayout) vSwipe;
            mSwipeLayout.setOnRefreshListener(this);
        }
        if (vVoteList instanceof RecyclerView) {
            Context context = vVoteList.getContext();
            mRecyclerView = (RecyclerView) vVoteList;
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mVoteItemListener = new OnVoteListListener() {
                @Override
                public void onVoteListInteraction(SubjectContent.SubjectItem item) {
                    onClickItem(item);
                }
            };
            // The adapter is built over the list from getItems, and a first page is loaded only if
            // no task is already running.
            mAdapter = new SubjectRecyclerViewAdapter(mType, getItems(mType), mVoteItemListener);
            mRecyclerView.setAdapter(mAdapter);
            if (mLoadTask == null) {
                mLoadTask = new LoadNormalVoteTask(mAdapter);
                mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mType);
            }

            final LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // 4 dp converted to pixels and rounded: at density 2.0, 2.0 * 4 + 0.5 = 8.5 truncates
            // to 8 px below each item.
            mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) (displayMetrics.density * 4 + 0.5)));
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls can trigger paging.
                    if (dy > 0) {
                        int lastVisible = llm.findLastVisibleItemPosition();
                        if (lastVisible == -1) return;

                        int itemTotal = llm.getItemCount();
                        // A pending load is taken as done once the adapter holds more items than
                        // before; if a load adds nothing, mLoading stays true and scrolling starts
                        // no further page until onRefresh.
                        if (mLoading && (itemTotal > mPreviousTotal)) {
                            mLoading = false;
                            mPreviousTotal = itemTotal;
                        }

                        // With 20 items, lastVisible 17 gives 20 > 20, which is false; lastVisible
                        // 18 gives 21 > 20, so the next page is requested.
                        if (!mIsEnd && !mLoading && (lastVisible + mVisibleThreshold > itemTotal)) {
                            mLoading = true;

                            // mLoading is set even when a task is already running, so that task's
                            // result is what later clears it.
                            if (mLoadTask == null) {
                                mLoadTask = new LoadNormalVoteTask(mAdapter);
                                mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mType);
                            }
                        }
                    }
                }
            });
        }


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the adapter end its icon thread.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask reaches onCancelled instead of onPostExecute, so its items are not
        // applied, and the null slot lets a later attach start a new task.
        mVoteItemListener = null;

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save inner status
        outState.putInt(KEY_PREVIOUS_TOTAL, mPreviousTotal);
        outState.putBoolean(KEY_IS_END, mIsEnd);
    }

    @Override
    public void onRefresh() {
        // Hide refresh indicator
        if (mSwipeLayout != null) {
            // The indicator is hidden here and turned back on by onPreExecute if a new task starts
            // below.
            mSwipeLayout.setRefreshing(false);
        }

        // Reset status
        mLoading = true;
        // mLoading true with mPreviousTotal 0 means the next growth of the list, from the reloaded
        // page, marks the load as done.
        mPreviousTotal = 0;
        mIsEnd = false;

        // Clear data
        SubjectContent.clear(mType);
        // Notified right after clearing so the view stops showing the removed items before the
        // reload arrives.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Load data
        if (mLoadTask == null) {
            // If a task is still running, no new one starts and that task's result fills the
            // cleared list.
            mLoadTask = new LoadNormalVoteTask(mAdapter);
            mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mType);
        }
    }

    /**
     * Judge whether the type is a result list type.
     * @param type current type
     * @return true, if the type is a result list type; Otherwise false.
     */
    private boolean isResult(int type) {
        return type > 2;
    }

    /**
     * Load data in background
     */
    private class LoadNormalVoteTask extends AsyncTask<Integer, Void, String> {
        private Service mService = new Service();
        /**
         * Held weakly; if the adapter has been collected by the time the task ends, no
         * notification is sent.
         */
        private final WeakReference<SubjectRecyclerViewAdapter> mWrSubjectAdapter;
        /**
         * The page's items, put into SubjectContent on the UI thread, where the adapter reads it.
         */
        private final List<SubjectContent.SubjectItem> mItems = new ArrayList<>();

        public LoadNormalVoteTask(SubjectRecyclerViewAdapter adapter) {
            mWrSubjectAdapter = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show refresh flag
            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Params are only checked for presence, since the outer mType decides the request; a
            // call without them returns null, which onPostExecute treats as a success with no
            // items.
            if (params.length < 1) return null;

            JSONObject jsonParams = new JSONObject();
            try {
                String returnMsg;
                // Result types map back to their vote type for the server, e.g. mType 3 is sent as
                // type 1 to the result-list endpoint.
                int type = isResult(mType) ? mType - 2 : mType;
                String apiUrl = isResult(mType)
                        ? "https://megavote.example/web/megavote/app/web/index.php/vote/result-list"
                        : "https://megavote.example/web/megavote/app/web/index.php/vote/list";

                jsonParams.put("token", UserInfo.getInstance().getToken());
                jsonParams.put("type", type);
                // The page to fetch comes from SubjectContent and is only advanced in
                // onPostExecute.
                jsonParams.put("page", SubjectContent.getPage(mType));

                JSONObject result = mService.request(apiUrl , "POST", jsonParams);
                // Return contract: null means success and is applied in onPostExecute; any string,
                // empty or taken from the server's error field, goes to Utils.errorHandler.
                if (isCancelled()) {
                    returnMsg = "";
                }
                else if (result == null) {
                    returnMsg = "";
                }
                else if (result.has("errcode") && result.optInt("errcode", 999) > 0) {
                    returnMsg = "";
                }
                else if (result.has("error")) {
                    returnMsg = result.optString("error");
                }
                else {
                    // A response without a data array is still a success that adds nothing and
                    // leaves mIsEnd unchanged.
                    JSONArray ja = result.optJSONArray("data");
                    if (ja != null) {
                        if (ja.length() > 0) {
                            JSONObject item;

                            for (int i = 0; i < ja.length(); ++i) {
                                item = ja.optJSONObject(i);
                                // A missing "id" throws JSONException and ends the loop. No item
                                // of the page is added, and the page is not advanced.
                                mItems.add(new SubjectContent.SubjectItem(item.getString("id"),
                                                item.optString("time"),
                                                item.optString("caption"),
                                                item.optString("icon_url"),
                                                item.optBoolean("enable")));
                            }
                        } else {
                            // An empty array marks the end of the list.
                            mIsEnd = true;
                        }
                    }
                    returnMsg = null;
                }

                return returnMsg;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared first so the scroll listener or a refresh can start the next task.
            mLoadTask = null;

            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(false);
            }

            if (s == null) {
                // Page 0 means a first or refreshed load, so items left in the type's list are
                // dropped before the new ones are added.
                if (SubjectContent.getPage(mType) == 0) {
                    // Fresh data
                    SubjectContent.clear(mType);
                }
                for (SubjectContent.SubjectItem item : mItems) {
                    SubjectContent.addItem(mType, item);
                }
                // The page only advances when the response had items.
                if (!mItems.isEmpty()) {
                    SubjectContent.addPage(mType);
                }
                SubjectRecyclerViewAdapter adapter = mWrSubjectAdapter.get();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Error handle
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the slot so a later scroll or refresh can start a new task; onPostExecute is
            // not called for a cancelled task.
            mLoadTask = null;
        }
    }

    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only the bottom is offset, so every item, the last one included, gets the gap below
            // it.
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

    /**
     * Supplies the list the adapter shows for a type; it is called once per onCreateView.
     */
    abstract List<SubjectContent.SubjectItem> getItems(int type);
    /**
     * Receives taps from the adapter through mVoteItemListener.
     */
    abstract void onClickItem(SubjectContent.SubjectItem item);

    /**
     * Callback the adapter uses to report a tapped subject.
     */
    public interface OnVoteListListener {
        void onVoteListInteraction(SubjectContent.SubjectItem item);
    }
}
