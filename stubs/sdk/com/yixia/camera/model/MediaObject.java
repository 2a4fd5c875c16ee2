// Stand-in for the Yixia recorder SDK's MediaObject: only its MediaPart.
package com.yixia.camera.model;

/**
 * A recording made of parts.
 */
public class MediaObject {
	/** One recorded part: its video and audio files. */
	public static class MediaPart {
		public String mediaPath;
		public String audioPath;
	}
}
