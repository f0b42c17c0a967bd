package com.quavoria.main;

import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Answers what the device in hand can do, for the places where Android devices differ.
 */
public class FragmentationManager {

	public static class Feed {
		/**
		 * Null until first asked, then kept for the life of the process.
		 */
		private static Boolean supportsMultiplePlayers = null;

		/**
		 * True when the device can decode more than one feed video at a time; otherwise only the
		 * centred row of a feed may hold a player. Worked out once from the H.264 decoders.
		 */
		public static boolean SupportsMultiplePlayers() {
			if (supportsMultiplePlayers == null) {
				int instances = 0;
				// getMaxSupportedInstances needs API 23. Older devices keep a count of 0 and so
				// get one player.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
							if (info.isEncoder())
								continue;
							for (String type : info.getSupportedTypes()) {
								// Instances of all H.264 decoders add up, so two decoders that
								// each allow one instance also count as more than one.
								if (type.equalsIgnoreCase("video/avc"))
									instances += info.getCapabilitiesForType(type).getMaxSupportedInstances();
							}
						}
					} catch (Exception e) {
						AppUtils.logException(e);
						// A partial count is dropped, so any failure means one player.
						instances = 0;
					}
				}
				supportsMultiplePlayers = instances > 1;
			}
			return supportsMultiplePlayers;
		}
	}

	/**
	 * True when the camera has no flash that torch mode could switch on.
	 */
	public static boolean flashlightDoesNotWorkForDevice() {
		QuavoriaApplication app = QuavoriaApplication.getInstance();
		// Before the application object exists, no usable flash is assumed.
		if (app == null)
			return true;
		return !app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
}
