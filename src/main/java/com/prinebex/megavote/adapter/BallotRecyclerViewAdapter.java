/*
 * Binds ballot options into rows that show a caption, a vote count and a bar of repeated block
 * views sized against a per-type maximum, ending in a highlight view. A tap on the caption is
 * forwarded to the checkbox, and the checkbox click hands the whole holder to the listener.
 * updateChecked restyles a row from its item's isChecked flag. onBindViewHolder calls it last, so
 * a recycled row never keeps the previous item's look. The constructor's type picks the maximum: 1
 * uses BallotContent.MAX_NORMAL and 2 uses MAX_LIVE.
 */
package com.prinebex.megavote.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinebex.megavote.FragmentNormalDetail;
import com.prinebex.megavote.MainActivity;
import com.prinebex.megavote.R;
import com.prinebex.megavote.dummy.BallotContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.prinebex.megavote.dummy.BallotContent.BallotItem} and makes a call to the
 * specified {@link FragmentNormalDetail.OnNormalDetailListener}.
 */
public class BallotRecyclerViewAdapter extends RecyclerView.Adapter<BallotRecyclerViewAdapter.ViewHolder> {

    private final List<BallotContent.BallotItem> mValues;
    private final FragmentNormalDetail.OnNormalDetailListener mListener;
    private final int mType;
    /**
     * Number of blocks drawn when a count equals the type's maximum.
     */
    private static final int PROGRESS_MAX = 19;

    public BallotRecyclerViewAdapter(int type, List<BallotContent.BallotItem> items, FragmentNormalDetail.OnNormalDetailListener listener) {
        mType = type;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        BallotContent.BallotItem item = mValues.get(position);
        holder.mItem = item;
        holder.mCaption.setText(mValues.get(position).caption);
        holder.tvCountNum.setText(item.countNum + "");

        LinearLayout llProgress = holder.llProgress;
        // Rows are recycled, so blocks left from the previous item must be cleared or they would
        // stack onto this bar.
        if (llProgress.getChildCount() > 0) llProgress.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) holder.llProgress.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int blockNum = getBlockCount(item.countNum);
        // Integer division can round a small count to nothing: with max 100 and count 3, 19*3/100
        // = 0, so a positive count is raised to one block to stay visible. A count of 0 keeps an
        // empty bar.
        if (blockNum == 0 && item.countNum > 0) blockNum = 1;
        for (int i = 0; i < blockNum; i++) {
            View block = inflater.inflate(R.layout.progress_block, llProgress, false);
            llProgress.addView(block);
        }
        // The highlight view goes after the last block, and only when there is at least one block,
        // so a zero count shows no bar at all.
        if (llProgress.getChildCount() > 0) {
            View light = inflater.inflate(R.layout.progress_light, llProgress, false);
            llProgress.addView(light);
        }

        final ImageView ivCheckBox = holder.mCheckbox;
        holder.mCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caption taps go through the checkbox so both views share one path to the
                // listener.
                ivCheckBox.performClick();
            }
        });
        ivCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The listener gets the holder rather than the item, so it can change
                    // mItem.isChecked and then call updateChecked on that same row.
                    mListener.onNormalDetailInteraction(holder);
                }
            }
        });
        updateChecked(holder);
    }

    /**
     * Requires holder.mItem to be set, as onBindViewHolder does before calling this. Each branch
     * sets the activated state, text colour and shadow, so nothing carries over between recycled
     * rows.
     */
    public void updateChecked(final ViewHolder holder) {
        if (holder.mItem.isChecked) {
            holder.mCheckbox.setActivated(true);
            holder.mCaption.setTextColor(ContextCompat.getColor(holder.mCaption.getContext(),
                    R.color.vote_selection_text));
            holder.mCaption.setShadowLayer(16, 0, 0, MainActivity.COLOR_LIGHT);
        } else {
            holder.mCheckbox.setActivated(false);
            holder.mCaption.setTextColor(ContextCompat.getColor(holder.mCaption.getContext(),
                    R.color.vote_selection_text_off));
            // A radius of 0 removes the glow that the checked branch adds.
            holder.mCaption.setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * Returns a block count: 0..PROGRESS_MAX while count stays within max. Types other than 1
     * and 2 give max 0 and so 0 blocks.
     */
    private int getBlockCount(int count){
        int max = 0;
        switch (mType) {
            case 1:
                max = BallotContent.MAX_NORMAL;
                break;
            case 2:
                max = BallotContent.MAX_LIVE;
                break;
        }
        int blocks = 0;
        // Multiplying before dividing keeps the fraction: count 50 of max 100 gives 950/100 = 9
        // blocks, and count 100 gives the full 19.
        if (max > 0) blocks = PROGRESS_MAX * count / max;
        return blocks;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's views, looked up once, along with the bound item that click handling reads
     * back.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mCheckbox;
        public final TextView mCaption;
        public final TextView tvCountNum;
        public LinearLayout llProgress;
        public BallotContent.BallotItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCheckbox = (ImageView) view.findViewById(R.id.iv_checkbox);
            mCaption = (TextView) view.findViewById(R.id.tv_caption);
            llProgress = (LinearLayout) view.findViewById(R.id.progress_bar_count);
            tvCountNum = (TextView) view.findViewById(R.id.tv_count_num);
        }
    }
}
