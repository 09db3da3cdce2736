/*
 * Shows one message in full: the caption comes with the arguments, and the type and content are
 * fetched by LoadDetailTask on a background thread. The task sends the user's token and the
 * message id to the message detail service, stores the results in mType and mContent, and then
 * fills in the views on the main thread. mDetailTask holds the running load so that only one runs
 * at a time, and it is cleared when the load finishes or is cancelled. Detaching cancels a running
 * load and stops the loading indicator. All four values are saved with the instance state, and a
 * load that had not finished is started again.
 */
package com.prinebex.megavote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.utils.Service;
import com.prinebex.megavote.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMsgDetail extends Fragment {
    /**
     * Keys shared by the factory arguments and the saved instance state.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAPTION = "caption";
    private static final String KEY_CONTENT = "content";

    private TextView mTypeText = null;
    private TextView mContentText = null;

    private int mId = 0;
    private String mType = "";
    private String mCaption = "";
    private String mContent = "";


    /**
     * Non-null only while a load is running; setData and onCreateView start a load only when this
     * is null.
     */
    private LoadDetailTask mDetailTask = null;

    public FragmentMsgDetail() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentMsgDetail.
     */
    public static FragmentMsgDetail newInstance(int id, String caption) {
        FragmentMsgDetail fragment = new FragmentMsgDetail();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putString(KEY_CAPTION, caption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null ) {
            mId = getArguments().getInt(KEY_ID);
            mCaption = getArguments().getString(KEY_CAPTION);
        }

        // Saved values are read after the arguments, so after a recreation they take priority over
        // the values the fragment was created with.
        if ( savedInstanceState != null ) {
            mId = savedInstanceState.getInt(KEY_ID);
            mType = savedInstanceState.getString(KEY_TYPE);
            mCaption = savedInstanceState.getString(KEY_CAPTION);
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_msg_detail, container, false);

        Button btnBack =  (Button)v.findViewById(R.id.btn_back);
        mTypeText = (TextView)v.findViewById(R.id.tv_type);
        TextView tvCaption = (TextView)v.findViewById(R.id.tv_caption);
        mContentText = (TextView)v.findViewById(R.id.tv_content);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        if ( savedInstanceState == null ) {
            //run only first time
            tvCaption.setText(mCaption);
            if ( mDetailTask == null ) {
                mDetailTask = new LoadDetailTask(mTypeText, mContentText);
                mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mId);
            }
        } else {
            //set stored data
            mTypeText.setText(savedInstanceState.getString(KEY_TYPE));
            tvCaption.setText(savedInstanceState.getString(KEY_CAPTION));
            mContentText.setText(savedInstanceState.getString(KEY_CONTENT));
            // A load cut short by the recreation starts again.
            if ( mContent.isEmpty() ) setData(mId, mCaption);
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
        if ( mDetailTask != null ) {
            // Cancelling with interruption means onPostExecute will not run, so the loading
            // indicator is stopped here instead.
            mDetailTask.cancel(true);
            mDetailTask = null;
            Utils.stopMainLoading(getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mType and mContent are the text last loaded, so a finished load is shown again from the
        // bundle without another request.
        outState.putInt(KEY_ID, mId);
        outState.putString(KEY_TYPE, mType);
        outState.putString(KEY_CAPTION, mCaption);
        outState.putString(KEY_CONTENT, mContent);
    }

    /**
     * If this runs before onCreateView, the task gets null views, so it still loads into the
     * fields but sets no text. While a load is running, only the id and caption change; no second
     * load starts.
     */
    public void setData(int id, String caption) {
        mId = id;
        mCaption = caption;

        if ( mDetailTask == null ) {
            mDetailTask = new LoadDetailTask(mTypeText, mContentText);
            mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mId);
        }
    }

    /**
     * An inner class, so it writes mType and mContent and clears mDetailTask on the fragment that
     * started it.
     */
    private class LoadDetailTask extends AsyncTask<Integer, Void, String> {

        Service mService = new Service();

        /**
         * Weak references, so a running load does not keep the views alive after they are gone.
         */
        private final WeakReference<TextView> mWType;
        private final WeakReference<TextView> mWContent;

        public LoadDetailTask(TextView tvType, TextView tvContent) {
            mWType = new WeakReference<>(tvType);
            mWContent = new WeakReference<>(tvContent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request; onPostExecute or onDetach stops the
            // indicator again.
            Utils.startMainLoading(getActivity());
        }

        @Override
        protected String doInBackground(Integer... params) {
            // doInBackground returns null on success; any other string, even an empty one, goes to
            // Utils.errorHandler in onPostExecute.
            if ( isCancelled() ) return "";
            if ( params.length > 0 ) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("token", UserInfo.getInstance().getToken());
                    jsonParams.put("id", params[0]);

                    JSONObject result = mService.request("https://server.example/web/app/web/index.php/message/detail",
                            "POST", jsonParams);

                    // Checked again after the request, because onDetach may have cancelled the
                    // task while the request was running.
                    if ( isCancelled() ) return "";

                    if ( result == null ) return "";

                    // An errcode above 0 ends the load with an empty message; otherwise a server
                    // "error" text is passed on as the message.
                    if ( result.has("errcode") && result.optInt("errcode", 999) > 0 ) return "";
                    else if ( result.has("error") ) return result.optString("error");

                    if (result.has("type")) {
                        int id = result.optInt("type");
                        String[] questTypes = getResources().getStringArray(R.array.question_type);
                        // The type number indexes the question_type array, for example 2 picks its
                        // third entry. A type of 0 or a number past the end leaves mType as it
                        // was.
                        if ( id != 0 && questTypes != null && questTypes.length > id) {
                            mType = questTypes[id];
                        }
                    }

                    if (result.has("content")) {
                        mContent = result.optString("content");
                    }

                    return null;//success

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Clearing the task lets a later setData start a new load.
            mDetailTask = null;

            Utils.stopMainLoading(getActivity());

            if ( s == null ) {
                //set message to view
                TextView tvType = mWType.get();
                // Either view may be gone by now, and then only the stored fields keep the result.
                if ( tvType != null && mType != null ) {
                    tvType.setText(mType);
                }
                TextView tvContent = mWContent.get();
                if ( tvContent != null && mContent != null ) {
                    tvContent.setText(mContent);
                }
            } else {
                //show message by string s
                Utils.errorHandler(s, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the task here as well, since after a cancel onPostExecute does not run.
            mDetailTask = null;
        }
    }
}
