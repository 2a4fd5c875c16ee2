/*
 * Draws a dark, partly see-through overlay over everything outside a centered square as wide as
 * the view, and white lines on the square's edges, marking the area to crop.
 */
package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {

	public static final int BORDERDISTANCE = 0;
	private Paint mPaint = new Paint();

	public ClipView(Context context) {
		this(context, null);
	}

	public ClipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// With BORDERDISTANCE 0 the square spans the full width. For a 1080x1920 view,
		// borderlength is 1080, the top edge is (1920-1080)/2 = 420 and the bottom is 1500, and
		// the left and right bands are zero wide.
		int borderlength = width - 2 * BORDERDISTANCE;

		// Alpha 0xaa lets the picture underneath show through the shaded bands.
		mPaint.setColor(0xaa000000);
		canvas.drawRect(0, 0, width, (height - borderlength) / 2, mPaint);
		canvas.drawRect(0, (height + borderlength) / 2, width, height, mPaint);
		canvas.drawRect(0, (height - borderlength) / 2, BORDERDISTANCE, (height + borderlength) / 2, mPaint);
		canvas.drawRect(BORDERDISTANCE + borderlength, (height - borderlength) / 2, width, (height + borderlength) / 2, mPaint);

		// The same paint is switched to white for the edge lines after the bands are filled.
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);

		canvas.drawLine(0, (height - borderlength) / 2, borderlength + BORDERDISTANCE, (height - borderlength) / 2, mPaint);
		canvas.drawLine(0, (height + borderlength) / 2, borderlength + BORDERDISTANCE, (height + borderlength) / 2, mPaint);
		canvas.drawLine(0, (height - borderlength) / 2, 0, (height + borderlength) / 2, mPaint);
		canvas.drawLine(width, (height - borderlength) / 2, borderlength + BORDERDISTANCE, (height + borderlength) / 2, mPaint);
	}

}
