/*
 * Binds each message's title and time into an item_msg row and forwards row and delete taps to the
 * listener, passing the row's message. The list is held as given, not copied, so the caller's
 * later changes show once the adapter is notified.
 */
package com.prinebex.megavote.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinebex.megavote.FragmentMsgHistory;
import com.prinebex.megavote.R;
import com.prinebex.megavote.dummy.MsgContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link MsgContent.MsgItem} and makes a call to the
 * specified {@link FragmentMsgHistory.OnMsgHistoryListener}: a row tap shows the message, the delete
 * button asks to delete it.
 */
public class MsgRecyclerViewAdapter extends RecyclerView.Adapter<MsgRecyclerViewAdapter.ViewHolder> {

    private final List<MsgContent.MsgItem> mValues;
    private final FragmentMsgHistory.OnMsgHistoryListener mListener;

    public MsgRecyclerViewAdapter(List<MsgContent.MsgItem> items, FragmentMsgHistory.OnMsgHistoryListener listener) {
        // Keeps the caller's list itself; removing from it without notifying the adapter leaves
        // count and rows out of step.
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_msg, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Storing the item on the holder lets the click listeners read the message bound at tap
        // time, so a recycled row reports its current item.
        holder.mItem = mValues.get(position);
        holder.mTitle.setText(holder.mItem.title);
        holder.mTime.setText(holder.mItem.time);

        // Listeners are set again at each bind; a null listener makes both taps do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onShowMsgInteraction(holder.mItem);
                }
            }
        });
        holder.mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onMsgHistoryInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up its views once per inflated row, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitle;
        public final TextView mTime;
        public final Button mBtnDelete;
        public MsgContent.MsgItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = (TextView) view.findViewById(R.id.tv_title);
            mTime = (TextView) view.findViewById(R.id.tv_time);
            mBtnDelete = (Button) view.findViewById(R.id.btn_delete);
        }
    }
}
