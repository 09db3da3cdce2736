/*
 * Lists vote subjects with a date, text and picture; pictures are downloaded on a background
 * looper thread and masked into a frame shape on the main thread. onBindViewHolder stores the
 * position in the holder and posts the holder to IconHandler. IconHandler loads the bitmap through
 * Glide, waiting for the result, stores it in holder.bmp and posts back to mUIHandler with the
 * same position. mUIHandler draws only if the holder still shows that position. The background
 * looper is quit when the adapter is detached from its RecyclerView.
 */
package com.prinebex.megavote.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prinebex.megavote.FragmentVoteListBase;
import com.prinebex.megavote.R;
import com.prinebex.megavote.dummy.SubjectContent;
import com.prinebex.megavote.utils.Service;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.prinebex.megavote.dummy.SubjectContent.SubjectItem} and makes a call to the
 * specified {@link FragmentVoteListBase.OnVoteListListener}.
 */
public class SubjectRecyclerViewAdapter extends RecyclerView.Adapter<SubjectRecyclerViewAdapter.ViewHolder> {

    private final List<SubjectContent.SubjectItem> mValues;
    private final FragmentVoteListBase.OnVoteListListener mListener;
    private final int mType;
    /**
     * Built without a Looper argument, so it runs on the thread that constructs the adapter, which
     * must have a Looper for this to work.
     */
    private Handler mUIHandler = null;
    private IconHandler mIconHandler = null;
    /**
     * Decoded on first use and reused for every row; its size sets the size of every masked
     * picture.
     */
    private Bitmap mMask = null;

    public SubjectRecyclerViewAdapter(int type, List<SubjectContent.SubjectItem> items, FragmentVoteListBase.OnVoteListListener listener) {
        mValues = items;
        mListener = listener;
        mType = type;

        initHandler();
    }

    private void initHandler() {
        mUIHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                final ViewHolder holder = (ViewHolder) msg.obj;
                // Skip results for recycled holders and failed downloads
                if (holder.position != msg.what || holder.bmp == null) {
                    return;
                }
                ImageView maskPic = holder.mPic;
                if (mMask == null) {
                    mMask = BitmapFactory.decodeResource(holder.mPic.getResources(), R.drawable.frame_mask);
                }
                // The photo is stretched to the mask's exact size without filtering, so its aspect
                // ratio is not kept.
                Bitmap resizeBmp = Bitmap.createScaledBitmap(holder.bmp, mMask.getWidth(), mMask.getHeight(), false);
                Bitmap result = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_IN keeps the photo already on the canvas only where the mask is opaque,
                // which is why the photo is drawn first and the mask second.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                canvas.drawBitmap(resizeBmp, 0, 0, null);
                canvas.drawBitmap(mMask, 0, 0, paint);

                paint.setXfermode(null);
                maskPic.setImageBitmap(result);
                maskPic.setScaleType(ImageView.ScaleType.CENTER);
            }
        };
        // A single thread serves the adapter, so downloads run one at a time in bind order.
        HandlerThread thread = new HandlerThread("SubjectIconThread");
        thread.start();
        mIconHandler = new IconHandler(thread.getLooper());
    }

    /**
     * The icon thread ends with the adapter's use; icons not yet loaded are dropped.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mIconHandler.getLooper().quit();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // Types 2 and 4 share the live layout; every other type uses the normal one.
        switch (mType) {
            case 2:
                layout = R.layout.item_subject_live;
                break;
            case 4:
                layout = R.layout.item_subject_live;
                break;
            default:
                layout = R.layout.item_subject;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.position = position;
        holder.mItem = mValues.get(position);
        String date = mValues.get(position).date;
        // Types above 2 pass the date as the argument of the expired string.
        if (mType > 2) {
            date = holder.mContentView.getResources().getString(
                    R.string.vote_expired, date);
        }
        holder.mDate.setText(date);
        holder.mContentView.setText(mValues.get(position).content);
        // An empty image name shows the platform star at once without using the background thread.
        if (holder.mItem.img.isEmpty()) {
            Bitmap iconBmp = BitmapFactory.decodeResource(holder.mPic.getResources(), android.R.drawable.btn_star);
            holder.mPic.setImageBitmap(iconBmp);
        } else {
            Message msg = mIconHandler.obtainMessage();
            // The position travels with the message so the UI handler can tell whether the holder
            // was rebound in the meantime.
            msg.what = position;
            msg.obj = holder;
            mIconHandler.sendMessage(msg);
        }

        if (null != mListener) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // The item is read from the holder at click time, so the click reports
                        // whatever item the row currently shows.
                        mListener.onVoteListInteraction(holder.mItem);
                    }
                }
            });
        }
    }

    private class IconHandler extends Handler {
        public IconHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            ViewHolder holder = (ViewHolder) msg.obj;
            // Cleared first, so a failed load leaves null and the UI handler skips it instead of
            // drawing an older picture.
            holder.bmp = null;
            try {
                // get() blocks until Glide delivers the bitmap, which is why this runs on the icon
                // thread and not the main thread.
                holder.bmp = Glide.with(holder.mPic.getContext())
                        .load(Service.serverUrl("http://vote-server.example/web/megavote/frontend/web/files/" + holder.mItem.img))
                        .asBitmap().into(-1, -1).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // A reply is sent even after a failure; a null holder.bmp tells the UI handler to skip
            // it.
            Message message = mUIHandler.obtainMessage();
            message.what = msg.what;
            message.obj = holder;
            mUIHandler.sendMessage(message);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mPic;
        public final TextView mDate;
        public final TextView mContentView;
        public SubjectContent.SubjectItem mItem;
        /**
         * The last bound position, compared with the message's what to drop downloads meant for an
         * earlier item.
         */
        public int position;
        /**
         * Written on the icon thread and read on the main thread.
         */
        public Bitmap bmp;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mPic = (ImageView) view.findViewById(R.id.iv_pic);
            mDate = (TextView) view.findViewById(R.id.date);
            mContentView = (TextView) view.findViewById(R.id.content);
        }
    }
}
