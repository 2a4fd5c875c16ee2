// Stand-in for the Yixia recorder SDK's native UtilityAdapter: writes the raw frames and
// samples it is fed to the two output files; its settings calls change nothing.
package com.yixia.camera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The renderer: YUV frames to the video file, PCM samples to the audio file.
 */
public class UtilityAdapter {
	private static OutputStream video;
	private static OutputStream audio;

	public static void RenderSetFilter(int type, String name) {
	}

	public static void RenderOutputSettings(int width, int height, int fps) {
	}

	public static void RenderInputSettings(int width, int height, int rotation, int flip) {
	}

	public static synchronized void RenderOpenOutputFile(String videoPath, String audioPath) {
		try {
			video = new FileOutputStream(videoPath);
			audio = new FileOutputStream(audioPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Frames outside a recording are dropped. */
	public static synchronized void RenderDataYuv(byte[] data) {
		write(video, data);
	}

	public static synchronized void RenderDataPcm(byte[] data) {
		write(audio, data);
	}

	public static synchronized void RenderCloseOutputFile() {
		try {
			if (video != null) {
				video.close();
			}
			if (audio != null) {
				audio.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		video = null;
		audio = null;
	}

	private static void write(OutputStream out, byte[] data) {
		if (out != null) {
			try {
				out.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
