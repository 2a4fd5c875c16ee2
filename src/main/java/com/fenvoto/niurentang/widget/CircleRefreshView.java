/*
 * Circular pull-to-refresh indicator with two modes. In MANUAL mode it draws an arrow image and a
 * gray arc whose length follows setProgress. In AUTO mode it draws a near-full arc that turns by
 * redrawing itself every 60 ms. onMeasure sizes the arc rectangle and the arrow's matrix, so both
 * are set only after measurement.
 */
package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenvoto.niurentang.R;

public class CircleRefreshView extends View {
	private Context context;
	public static final int AUTO = 1;
	public static final int MANUAL = 2;

	private int mode = CircleRefreshView.MANUAL;

	private RectF rectF;
	private Paint paint;
	private Bitmap bitmap;
	private Matrix matrix;

	/**
	 * Rotation offset of the spinning arc in AUTO mode, reset by switchMode.
	 */
	private int degrees;
	/**
	 * Arc length in degrees for MANUAL mode, from 0 to 350.
	 */
	private int sweepAngle;
	private int width, height;
	private int resId = R.drawable.arrow_down;

	private boolean isNeedArrow = true;

	public CircleRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff999999);
		paint.setStrokeWidth(2);

		rectF = new RectF();
		bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (mode) {
			case AUTO:
				// -90 starts the arc at twelve o'clock, and the arc stops 10 degrees short of a
				// full circle.
				canvas.drawArc(rectF, degrees - 90, 350, false, paint);
				degrees += 20;
				// Schedules the next frame, so the spin goes on for as long as the mode stays
				// AUTO.
				postInvalidateDelayed(60);
				break;
			case MANUAL:
				if (isNeedArrow) {
					canvas.drawBitmap(bitmap, matrix, paint);
				}
				canvas.drawArc(rectF, -90, sweepAngle, false, paint);
				break;

		}

		super.onDraw(canvas);
	}

	public void setArrow(boolean isNeed) {
		isNeedArrow = isNeed;
	}

	public void setProgress(float progress) {
		if (progress > 1 || progress < 0) {
			return;
		}
		// Progress 0.5 gives a 175-degree arc. Values outside 0..1 are ignored and the last arc
		// stays.
		sweepAngle = (int) (progress * 350);
		invalidate();
	}

	public void switchMode(int mode) {
		degrees = 0;
		this.mode = mode;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		// Inset by 2 so the 2-pixel stroke stays inside the view bounds.
		rectF.set(2, 2, width - 2, height - 2);
		// The arrow is scaled to 70% of the height and centered. For a 100-pixel-high view and a
		// 50-pixel-high image, the scale is 1.4 and the top offset is 15.
		float scale = height * 0.7f / bitmap.getHeight();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - height * 0.7f) / 2f);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
