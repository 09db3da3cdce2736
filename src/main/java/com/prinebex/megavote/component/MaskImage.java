/*
 * Draws the ImageView's normal content, erases the area covered by a mask bitmap, then paints a
 * second bitmap behind what is left, so that bitmap shows through the erased and empty areas.
 */
package com.prinebex.megavote.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

public class MaskImage extends ImageView {
    private Bitmap mImage = null, mMask = null;
    private int mPosX = 0, mPosY = 0;
    private final Paint maskPaint, imagePaint;

    public MaskImage(Context context) {
        super(context);

        maskPaint = new Paint();
        // CLEAR zeroes destination pixels wherever this paint draws; DST_OVER below puts new
        // pixels under the existing ones.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        imagePaint = new Paint();
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    public void setBmp(Bitmap i) {
        mImage = i;
    }

    public void setMask(Bitmap i) {
        mMask = i;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // The mask must be drawn before the image; in the other order the CLEAR pass would erase
        // the image too.
        if (mMask != null) canvas.drawBitmap(mMask, 0, 0, maskPaint);
        if (mImage != null) canvas.drawBitmap(mImage, mPosX, mPosY, imagePaint);

        canvas.restore();
    }
}
