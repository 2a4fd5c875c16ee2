/*
 * Image-loading listener that, once a bitmap arrives, swaps the target view's picture for a
 * centred circular crop of it.
 */
package com.fenvoto.niurentang.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows a loaded avatar cropped to a circle.
 */
public class CircleHeadListener extends SimpleImageLoadingListener {
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A failed load leaves the view unchanged, and the cast requires the view to be an
		// ImageView.
		if (loadedImage != null) {
			((ImageView) view).setImageBitmap(ImageUtil.createCircleImage(loadedImage));
		}
	}
}
