/*
 * Adds a pressed-state effect to views by changing their alpha while they are touched.
 */
package com.fenvoto.niurentang.utils;

import android.view.MotionEvent;
import android.view.View;

public class AnimationUtil {
	/**
	 * 给一个view添加触摸变色的监听器
	 * @param view
	 */
	public static void chageAlphaOnTouch(View view) {
		// setOnTouchListener replaces any touch listener already on the view, so calling this
		// drops an earlier one.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1f);
					break;
				case MotionEvent.ACTION_MOVE:
					// Coordinates are relative to the view, so a finger dragged outside restores
					// full alpha. On a 100-pixel-wide view, x = 120 gives alpha 1 and x = 50 gives
					// 0.5; an exact 0 counts as outside.
					if(event.getX()<=0||event.getY()<=0||event.getX()>=v.getWidth()||event.getY()>=v.getHeight())
						v.setAlpha(1f);
					else
						v.setAlpha(0.5f);
					break;
				// Covers ACTION_CANCEL and other actions, so the view is never left half
				// transparent.
				default:
					v.setAlpha(1f);
					break;
				}
				
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs.
				return false;
			}
		});
	}

}
