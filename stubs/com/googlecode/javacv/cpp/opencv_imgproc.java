// Stand-in for com.googlecode.javacv.cpp.opencv_imgproc of JavaCV 0.5 (the OpenCV 2.4 C API; not served by any
// registry under this package, and it needs native libraries): gray conversion and corner detection in plain
// Java, with the members Unshake calls.
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.CvArr;
import com.googlecode.javacv.cpp.opencv_core.CvPoint2D32f;
import com.googlecode.javacv.cpp.opencv_core.CvSize;
import com.googlecode.javacv.cpp.opencv_core.CvTermCriteria;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class opencv_imgproc {

	public static final int CV_BGR2GRAY = 6;
	public static final int CV_BGR5652GRAY = 21;

	// OpenCV's fixed-point luma weights (shift 14)
	private static final int R2Y = 4899;
	private static final int G2Y = 9617;
	private static final int B2Y = 1868;

	/**
	 * Converts 3-channel BGR (CV_BGR2GRAY) or 2-channel 16-bit BGR565 (CV_BGR5652GRAY) into a 1-channel 8-bit
	 * image of the same size.
	 */
	public static void cvCvtColor(CvArr src, CvArr dst, int code) {
		int width = src.arrWidth();
		int height = src.arrHeight();
		if (dst.arrWidth() != width || dst.arrHeight() != height || dst.arrChannels() != 1
				|| dst.arrDepth() != opencv_core.CV_8U || src.arrDepth() != opencv_core.CV_8U) {
			throw new IllegalArgumentException("cvCvtColor: sizes or types of src and dst do not match");
		}
		ByteBuffer in = src.arrData();
		ByteBuffer out = dst.arrData();
		int pixels = width * height;
		if (code == CV_BGR5652GRAY && src.arrChannels() == 2) {
			for (int i = 0; i < pixels; i++) {
				int t = in.getShort(2 * i) & 0xffff;
				int b = (t << 3) & 0xf8;
				int g = (t >> 3) & 0xfc;
				int r = (t >> 8) & 0xf8;
				out.put(i, (byte) ((b * B2Y + g * G2Y + r * R2Y + (1 << 13)) >> 14));
			}
		}
		else if (code == CV_BGR2GRAY && src.arrChannels() == 3) {
			for (int i = 0; i < pixels; i++) {
				int b = in.get(3 * i) & 0xff;
				int g = in.get(3 * i + 1) & 0xff;
				int r = in.get(3 * i + 2) & 0xff;
				out.put(i, (byte) ((b * B2Y + g * G2Y + r * R2Y + (1 << 13)) >> 14));
			}
		}
		else {
			throw new IllegalArgumentException("cvCvtColor: unsupported code " + code + " for " + src.arrChannels()
					+ " channels");
		}
	}

	/**
	 * Shi-Tomasi corners (or Harris with useHarris != 0) of a 1-channel 8-bit image: local maxima whose
	 * response is at least qualityLevel times the strongest, strongest first, at least minDistance apart, at
	 * most cornerCount[0] of them; cornerCount[0] comes back as the number found. As in OpenCV 2.4, eigImage
	 * and tempImage are not used.
	 */
	public static void cvGoodFeaturesToTrack(CvArr image, CvArr eigImage, CvArr tempImage, CvPoint2D32f corners,
			int[] cornerCount, double qualityLevel, double minDistance, CvArr mask, int blockSize, int useHarris,
			double k) {
		if (image.arrChannels() != 1 || image.arrDepth() != opencv_core.CV_8U) {
			throw new IllegalArgumentException("cvGoodFeaturesToTrack: image must be 1-channel 8-bit");
		}
		final int w = image.arrWidth();
		final int h = image.arrHeight();
		ByteBuffer pixels = image.arrData();

		// Sobel derivatives with the border replicated, summed over blockSize x blockSize via integral images
		int stride = w + 1;
		double[] sxx = new double[stride * (h + 1)];
		double[] sxy = new double[stride * (h + 1)];
		double[] syy = new double[stride * (h + 1)];
		for (int y = 0; y < h; y++) {
			int ym = Math.max(y - 1, 0) * w, y0 = y * w, yp = Math.min(y + 1, h - 1) * w;
			for (int x = 0; x < w; x++) {
				int xm = Math.max(x - 1, 0), xp = Math.min(x + 1, w - 1);
				int dx = (pixels.get(ym + xp) & 0xff) + 2 * (pixels.get(y0 + xp) & 0xff) + (pixels.get(yp + xp) & 0xff)
						- (pixels.get(ym + xm) & 0xff) - 2 * (pixels.get(y0 + xm) & 0xff) - (pixels.get(yp + xm) & 0xff);
				int dy = (pixels.get(yp + xm) & 0xff) + 2 * (pixels.get(yp + x) & 0xff) + (pixels.get(yp + xp) & 0xff)
						- (pixels.get(ym + xm) & 0xff) - 2 * (pixels.get(ym + x) & 0xff) - (pixels.get(ym + xp) & 0xff);
				int at = (y + 1) * stride + x + 1;
				sxx[at] = dx * dx + sxx[at - 1] + sxx[at - stride] - sxx[at - stride - 1];
				sxy[at] = dx * dy + sxy[at - 1] + sxy[at - stride] - sxy[at - stride - 1];
				syy[at] = dy * dy + syy[at - 1] + syy[at - stride] - syy[at - stride - 1];
			}
		}
		final float[] response = new float[w * h];
		float maxResponse = 0;
		int before = blockSize / 2;
		for (int y = 0; y < h; y++) {
			// The block is cut at the image edge and the derivatives use replicated borders, where
			// OpenCV reflects for both (BORDER_REFLECT_101), so responses next to the border
			// differ slightly from OpenCV's.
			int y1 = Math.max(y - before, 0), y2 = Math.min(y - before + blockSize, h);
			for (int x = 0; x < w; x++) {
				int x1 = Math.max(x - before, 0), x2 = Math.min(x - before + blockSize, w);
				double a = box(sxx, stride, x1, y1, x2, y2);
				double b = box(sxy, stride, x1, y1, x2, y2);
				double c = box(syy, stride, x1, y1, x2, y2);
				float r = useHarris != 0 ? (float) (a * c - b * b - k * (a + c) * (a + c))
						: (float) ((a + c - Math.sqrt((a - c) * (a - c) + 4 * b * b)) / 2);
				response[y * w + x] = r;
				maxResponse = Math.max(maxResponse, r);
			}
		}

		List<Integer> candidates = new ArrayList<Integer>();
		float threshold = (float) (maxResponse * qualityLevel);
		for (int y = 1; y < h - 1 && maxResponse > 0; y++) {
			for (int x = 1; x < w - 1; x++) {
				float r = response[y * w + x];
				if (r <= 0 || r < threshold || (mask != null && mask.arrData().get(y * w + x) == 0)) {
					continue;
				}
				boolean isMax = true;
				for (int dy = -1; dy <= 1 && isMax; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						if (response[(y + dy) * w + x + dx] > r) {
							isMax = false;
							break;
						}
					}
				}
				if (isMax) {
					candidates.add(y * w + x);
				}
			}
		}
		Collections.sort(candidates, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return Float.compare(response[rhs], response[lhs]);
			}
		});

		int maxCorners = cornerCount[0] > 0 ? cornerCount[0] : Integer.MAX_VALUE;
		double minDistanceSquared = minDistance * minDistance;
		int found = 0;
		int first = corners.position();
		for (int candidate : candidates) {
			if (found >= maxCorners) {
				break;
			}
			float x = candidate % w;
			float y = candidate / w;
			boolean farEnough = true;
			for (int i = 0; i < found && farEnough; i++) {
				float ddx = corners.x(first + i) - x;
				float ddy = corners.y(first + i) - y;
				farEnough = ddx * ddx + ddy * ddy >= minDistanceSquared;
			}
			if (farEnough) {
				corners.put(first + found, x, y);
				found++;
			}
		}
		cornerCount[0] = found;
	}

	/**
	 * Sub-pixel refinement is left out: the count corners (from the array's position) keep their whole-pixel
	 * places, which lie within the search window as OpenCV requires. The arguments are checked as OpenCV does.
	 */
	public static void cvFindCornerSubPix(CvArr image, CvPoint2D32f corners, int count, CvSize win, CvSize zeroZone,
			CvTermCriteria criteria) {
		if (image.arrChannels() != 1 || image.arrDepth() != opencv_core.CV_8U) {
			throw new IllegalArgumentException("cvFindCornerSubPix: image must be 1-channel 8-bit");
		}
		if (count < 0 || win.width() <= 0 || win.height() <= 0) {
			throw new IllegalArgumentException("cvFindCornerSubPix: bad count or window");
		}
		criteria.check();
	}

	private static double box(double[] integral, int stride, int x1, int y1, int x2, int y2) {
		return integral[y2 * stride + x2] - integral[y1 * stride + x2] - integral[y2 * stride + x1]
				+ integral[y1 * stride + x1];
	}
}
