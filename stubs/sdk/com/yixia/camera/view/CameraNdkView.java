// Stand-in for the Yixia recorder SDK's CameraNdkView: a SurfaceView showing the camera preview.
package com.yixia.camera.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the recorder's camera preview.
 */
public class CameraNdkView extends SurfaceView {
	public CameraNdkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCamera(Camera camera) {
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
