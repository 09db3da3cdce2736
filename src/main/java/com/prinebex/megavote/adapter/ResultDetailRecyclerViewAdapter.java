/*
 * Displays vote results per option as a name, the count and a block bar sized against the maximum
 * for the adapter's type. Any entry whose count equals that maximum is marked with a light image
 * and a different glow colour. Type 3 uses ResultDetailContent.MAX_NORMAL and type 4 uses
 * MAX_LIVE. Any other type gives an empty bar for zero counts, one block for positive counts, and
 * no top marking.
 */
package com.prinebex.megavote.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinebex.megavote.FragmentResultDetail;
import com.prinebex.megavote.MainActivity;
import com.prinebex.megavote.R;
import com.prinebex.megavote.dummy.ResultDetailContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.prinebex.megavote.dummy.ResultDetailContent.ResultDetailItem} and makes a call to the
 * specified {@link FragmentResultDetail.OnResultDetailListener}.
 */
public class ResultDetailRecyclerViewAdapter extends RecyclerView.Adapter<ResultDetailRecyclerViewAdapter.ViewHolder> {

    private final List<ResultDetailContent.ResultDetailItem> mValues;
    private final FragmentResultDetail.OnResultDetailListener mListener;
    private final int mType;
    private static final int PROGRESS_MAX = 19;

    public ResultDetailRecyclerViewAdapter(int type, List<ResultDetailContent.ResultDetailItem> items, FragmentResultDetail.OnResultDetailListener listener) {
        mType = type;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_result_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ResultDetailContent.ResultDetailItem item = mValues.get(position);
        holder.mItem = item;
        holder.tvName.setText(item.name);
        holder.tvCountNum.setText(item.countNum + "");

        LinearLayout llProgress = holder.llProgress;
        // Recycled rows still hold the previous item's blocks, which must go before new ones are
        // added.
        if (llProgress.getChildCount() > 0) llProgress.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) holder.llProgress.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int blockNum = getBlockCount(item.countNum);
        // A positive count that rounds to zero blocks still gets one block, so the bar is visible;
        // a zero count stays empty.
        if (blockNum == 0 && item.countNum > 0) blockNum = 1;
        for (int i = 0; i < blockNum; i++) {
            View block = inflater.inflate(R.layout.progress_block, llProgress, false);
            llProgress.addView(block);
        }
        // The light view is appended after the last block, and only when the bar has blocks.
        if (llProgress.getChildCount() > 0) {
            View light = inflater.inflate(R.layout.progress_light, llProgress, false);
            llProgress.addView(light);
        }

        // Both branches set the visibility and the shadow, so a recycled row never keeps the top
        // marking. The top entry glows with COLOR_ENABLE and the others with COLOR_LIGHT, both at
        // radius 16.
        if (isTopOne(item.countNum)) {
            holder.ivLight.setVisibility(View.VISIBLE);
            holder.tvName.setShadowLayer(16, 0, 0, MainActivity.COLOR_ENABLE);
        } else {
            holder.ivLight.setVisibility(View.GONE);
            holder.tvName.setShadowLayer(16, 0, 0, MainActivity.COLOR_LIGHT);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Top means the count is exactly equal to the type's maximum, so several items can match and
     * each of them shows the light.
     */
    private boolean isTopOne(int countNum) {
        // Every path through the switch assigns this, so the starting value is never the one
        // returned.
        boolean isTopOne = true;
        switch (mType) {
            case 3:
                isTopOne = (countNum == ResultDetailContent.MAX_NORMAL);
                break;
            case 4:
                isTopOne = (countNum == ResultDetailContent.MAX_LIVE);
                break;
            default:
                isTopOne = false;
        }
        return isTopOne;
    }

    private int getBlockCount(int count){
        int max = 0;
        switch (mType) {
            case 3:
                max = ResultDetailContent.MAX_NORMAL;
                break;
            case 4:
                max = ResultDetailContent.MAX_LIVE;
                break;
        }
        int blocks = 0;
        // Example: with max 40 and count 20, 19*20/40 = 9 blocks. A count equal to max gives all
        // 19.
        if (max > 0) blocks = PROGRESS_MAX * count / max;
        return blocks;
    }

    /**
     * Caches the row's views, looked up once, along with the bound item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvName;
        public final ImageView ivLight;
        public final TextView tvCountNum;
        public final LinearLayout llProgress;
        public ResultDetailContent.ResultDetailItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = (TextView) view.findViewById(R.id.tv_name);
            llProgress = (LinearLayout) view.findViewById(R.id.progress_bar_count);
            ivLight = (ImageView) view.findViewById(R.id.iv_top_light);
            tvCountNum = (TextView) view.findViewById(R.id.tv_count_num);
        }
    }
}
