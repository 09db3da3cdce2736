/*
 * Shows deposit packages as rows with a ticket picture, a points label and a price label formatted
 * from string resources, plus a buy button. Pressing buy passes the row's holder, whose mItem is
 * the bound package, to the listener when one was given.
 */
package com.prinebex.megavote.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinebex.megavote.FragmentDeposit;
import com.prinebex.megavote.R;
import com.prinebex.megavote.dummy.DepositContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.prinebex.megavote.dummy.DepositContent.DepositItem} and makes a call to the
 * specified {@link FragmentDeposit.OnDepositListener}.
 */
public class DepositRecyclerViewAdapter extends RecyclerView.Adapter<DepositRecyclerViewAdapter.ViewHolder> {

    private final List<DepositContent.DepositItem> mValues;
    private final FragmentDeposit.OnDepositListener mListener;
    /**
     * Pictures are chosen by row position, not by item, so the order of this array decides which
     * picture every fourth row shows.
     */
    private final int[] TICKET_ICONS = new int[]{
            R.drawable.deposit_ticket1,
            R.drawable.deposit_ticket3,
            R.drawable.deposit_ticket2,
            R.drawable.deposit_ticket4,
    };

    public DepositRecyclerViewAdapter(List<DepositContent.DepositItem> items, FragmentDeposit.OnDepositListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_deposit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DepositContent.DepositItem item = mValues.get(position);
        holder.mItem = item;
        // Example: position 5 gives 5 % 4 = 1, the second entry, which rows 1, 5 and 9 all share.
        holder.mTicketIcon.setImageResource(TICKET_ICONS[position % TICKET_ICONS.length]);
        // points and price are format arguments, so their wording and number format live in the
        // string resources.
        holder.mPoints.setText(holder.mPoints.getContext().getString(
                R.string.deposit_points_cost, item.points));
        holder.mPrice.setText(holder.mPrice.getContext().getString(
                R.string.deposit_price, item.price));
        // The click listener is replaced on each bind, so it always reports the holder with the
        // mItem set just above.
        holder.mBtnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the buy button does nothing.
                if (null != mListener) {
                    mListener.onDepositInteraction(holder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mTicketIcon;
        public final TextView mPoints;
        public final TextView mPrice;
        public final Button mBtnBuy;
        public DepositContent.DepositItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTicketIcon = (ImageView) view.findViewById(R.id.iv_ticket);
            mPoints = (TextView) view.findViewById(R.id.tv_points);
            mPrice = (TextView) view.findViewById(R.id.tv_price);
            mBtnBuy = (Button) view.findViewById(R.id.btn_buy);
        }
    }
}
