// Stand-in for com.googlecode.javacv.cpp.opencv_video of JavaCV 0.5 (the OpenCV 2.4 C API; not served by any
// registry under this package, and it needs native libraries): optical flow that reports no motion.
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.CvArr;
import com.googlecode.javacv.cpp.opencv_core.CvPoint2D32f;
import com.googlecode.javacv.cpp.opencv_core.CvSize;
import com.googlecode.javacv.cpp.opencv_core.CvTermCriteria;

public class opencv_video {

	/**
	 * Pyramidal Lucas-Kanade tracking without the tracking: each of the count features (from the arrays'
	 * positions) is found where it was in prev, with status 1 and error 0, so the frames read as not moved.
	 */
	public static void cvCalcOpticalFlowPyrLK(CvArr prev, CvArr curr, CvArr prevPyr, CvArr currPyr,
			CvPoint2D32f prevFeatures, CvPoint2D32f currFeatures, int count, CvSize winSize, int level, byte[] status,
			float[] trackError, CvTermCriteria criteria, int flags) {
		if (prev.arrWidth() != curr.arrWidth() || prev.arrHeight() != curr.arrHeight()
				|| prev.arrChannels() != 1 || curr.arrChannels() != 1) {
			throw new IllegalArgumentException("cvCalcOpticalFlowPyrLK: prev and curr must be 1-channel images of one size");
		}
		if (count < 0 || winSize.width() < 3 || winSize.height() < 3 || level < 0) {
			throw new IllegalArgumentException("cvCalcOpticalFlowPyrLK: bad count, window or level");
		}
		criteria.check();
		int from = prevFeatures.position();
		int to = currFeatures.position();
		// Flags are ignored; with CV_LKFLOW_INITIAL_GUESSES OpenCV starts from currFeatures
		// instead.
		for (int i = 0; i < count; i++) {
			currFeatures.put(to + i, prevFeatures.x(from + i), prevFeatures.y(from + i));
			if (status != null) {
				status[i] = 1;
			}
			if (trackError != null) {
				trackError[i] = 0;
			}
		}
	}
}
