// Stand-in for com.googlecode.javacv.cpp.opencv_calib3d of JavaCV 0.5 (the OpenCV 2.4 C API; not served by any
// registry under this package, and it needs native libraries): the homography fit gives the identity, which
// is what points that did not move (see opencv_video) give.
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.CvMat;

public class opencv_calib3d {

	public static final int CV_RANSAC = 8;

	/**
	 * Needs at least 4 point pairs (rows of x, y) in src and dst, as OpenCV does; with fewer it returns 0 and
	 * leaves homography alone. Otherwise the 3x3 homography becomes the identity, every pair is marked an
	 * inlier in mask (when given) and 1 is returned.
	 */
	public static int cvFindHomography(CvMat srcPoints, CvMat dstPoints, CvMat homography, int method,
			double ransacReprojThreshold, CvMat mask) {
		int points = srcPoints.rows() * srcPoints.cols() * srcPoints.arrChannels() / 2;
		if (points != dstPoints.rows() * dstPoints.cols() * dstPoints.arrChannels() / 2) {
			throw new IllegalArgumentException("cvFindHomography: src and dst hold different numbers of points");
		}
		if (homography.rows() != 3 || homography.cols() != 3) {
			throw new IllegalArgumentException("cvFindHomography: the homography must be 3x3");
		}
		if (points < 4) {
			return 0;
		}
		// method and ransacReprojThreshold are ignored here; OpenCV uses them to fit and pick
		// inliers.
		opencv_core.cvSetIdentity(homography, 1.0);
		if (mask != null) {
			for (int i = 0; i < points; i++) {
				mask.put(i, 0, 1);
			}
		}
		return 1;
	}
}
