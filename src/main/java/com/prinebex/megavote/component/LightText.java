/*
 * Draws the text given to setParameters as an outlined label: a thick stroke in one color, then a
 * fill in another at the same centered spot. Nothing is drawn until a stroke color is set, and
 * super.onDraw is never called, so the TextView's own text does not appear.
 */
package com.prinebex.megavote.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * Fake light text effect
 */
public class LightText extends TextView {

	private int textSize;
	private String strokeColor, textColor, text;
	private Canvas canvas;

	public LightText(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

	public String getMyStrokeColor() {
		return strokeColor;
	}

	public String getMyTextColor() {
		return textColor;
	}

	public String getMyText() {
		return text;
	}

	public int getMyTextSize() {
		return textSize;
	}

	public void setParameters(String strokeColor, String textColor,
			String text, int textSize) {
		this.textSize = textSize;
		this.strokeColor = strokeColor;
		this.textColor = textColor;
		this.text = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getMyStrokeColor() != null) {
			Paint paint = new Paint();
			paint.setColor(Color.parseColor(getMyStrokeColor()));
			paint.setTextSize(getMyTextSize());
			paint.setStyle(Paint.Style.STROKE);
			// Uses the TextView's own size, not the stored one, as the float base; a size of 40
			// gives a stroke width of 8.
			paint.setStrokeWidth(getTextSize() / 5);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);

			final int xPos = (canvas.getWidth() / 2);
			// "- ((paint.descent() + paint.ascent()) / 2)" is the distance from the
			// baseline to the center.
			int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint
					.ascent()) / 2));

			// Example: height 100, ascent -30 and descent 10 give yPos = 50 - (-10) = 60.
			canvas.drawText(getMyText(), xPos, yPos, paint);
			// Zero width and FILL paint the inner text over the outline, so only a border of the
			// stroke color shows.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor(getMyTextColor()));
			paint.setTextSize(getMyTextSize());
			canvas.drawText(getMyText(), xPos, yPos, paint);
		}
	}
}
