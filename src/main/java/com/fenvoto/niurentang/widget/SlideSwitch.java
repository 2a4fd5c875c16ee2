/*
 * Draws a green or grey pill with a white knob at the right or left end. performClick flips the
 * state, redraws and then notifies the listener, while setState only redraws.
 */
package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track with a round knob. A tap toggles it and tells the SlideListener,
 * passing the switch itself; setState changes it silently.
 */
public class SlideSwitch extends View {

	public interface SlideListener {
		void open(View v);

		void close(View v);
	}

	private boolean state;
	private SlideListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setState(boolean open) {
		state = open;
		invalidate();
	}

	public void setSlideListener(SlideListener l) {
		listener = l;
	}

	@Override
	public boolean performClick() {
		// The state flips before the listener runs, so open or close matches the new state.
		setState(!state);
		if (listener != null) {
			if (state) {
				listener.open(this);
			} else {
				listener.close(this);
			}
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		// The default size is 50 by 30 dp, which an exact layout size, or a smaller at-most size,
		// overrides through resolveSize.
		setMeasuredDimension(resolveSize((int) (50 * dp), widthMeasureSpec), resolveSize((int) (30 * dp), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float r = h / 2;
		rect.set(0, 0, getWidth(), h);
		paint.setColor(state ? 0xff4cd964 : 0xffcccccc);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xffffffff);
		// The knob's radius is half the height less 2 px, leaving a thin rim of track around it.
		canvas.drawCircle(state ? getWidth() - r : r, r, r - 2, paint);
	}
}
