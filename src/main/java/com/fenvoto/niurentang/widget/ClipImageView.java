package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Picture moved with one finger and zoomed with two. It starts covering the square of ClipView,
 * and clip() returns the part under that square.
 */
public class ClipImageView extends ImageView {
	private Matrix matrix = new Matrix();
	private float lastX, lastY;
	private float lastDist;
	private boolean fitted;

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable d = getDrawable();
		if (!fitted && d != null && getWidth() > 0) {
			fitted = true;
			float side = getWidth() - 2 * ClipView.BORDERDISTANCE;
			float scale = Math.max(side / d.getIntrinsicWidth(), side / d.getIntrinsicHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
			setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDist = distance(e);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on moving with the finger that stays down.
			int i = e.getActionIndex() == 0 ? 1 : 0;
			lastX = e.getX(i);
			lastY = e.getY(i);
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				float dist = distance(e);
				if (lastDist > 0 && dist > 0) {
					float scale = dist / lastDist;
					matrix.postScale(scale, scale, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
				}
				lastDist = dist;
			} else {
				matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
			}
			lastX = e.getX();
			lastY = e.getY();
			setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	/**
	 * The picture under the centred square of side width - 2*ClipView.BORDERDISTANCE, at view
	 * size. It draws only into a new bitmap, so it may run off the UI thread.
	 */
	public Bitmap clip() {
		int side = getWidth() - 2 * ClipView.BORDERDISTANCE;
		Drawable d = getDrawable();
		Bitmap src = ((BitmapDrawable) d).getBitmap();
		Matrix m = new Matrix();
		// Bitmap pixels to drawable units, then the view's matrix, then into the square.
		m.setScale((float) d.getIntrinsicWidth() / src.getWidth(), (float) d.getIntrinsicHeight() / src.getHeight());
		m.postConcat(matrix);
		m.postTranslate(-ClipView.BORDERDISTANCE, -(getHeight() - side) / 2);
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}
}
