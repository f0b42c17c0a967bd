// Stand-in for com.googlecode.javacv.cpp.opencv_core of JavaCV 0.5 (the OpenCV 2.4 C API; not served by any
// registry under this package, and it needs native libraries): images and matrices hold real buffers of the
// sizes OpenCV gives them, in plain Java, with the members Unshake and CinemagraphStabilizer call.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;
	public static final int IPL_DEPTH_32F = 32;

	public static final int CV_TERMCRIT_ITER = 1;
	public static final int CV_TERMCRIT_EPS = 2;

	static final int CV_8U = 0;
	static final int CV_32F = 5;
	static final int CV_64F = 6;
	public static final int CV_32FC1 = CV_32F;
	public static final int CV_64FC1 = CV_64F;

	/**
	 * Anything OpenCV takes as an array: an image or a matrix, seen as rows of pixels with interleaved channels.
	 */
	public static abstract class CvArr {
		abstract int arrWidth();
		abstract int arrHeight();
		abstract int arrChannels();
		abstract int arrDepth();
		abstract ByteBuffer arrData();
	}

	public static class IplImage extends CvArr {
		private final int width;
		private final int height;
		private final int depth;
		private final int nChannels;
		private ByteBuffer imageData;

		private IplImage(int width, int height, int depth, int nChannels, ByteBuffer imageData) {
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.nChannels = nChannels;
			this.imageData = imageData;
		}

		public static IplImage create(CvSize size, int depth, int channels) {
			// Rows are packed with no padding, unlike OpenCV, which pads each image row to a
			// multiple of 4 bytes; a 3-pixel 8-bit gray row takes 3 bytes here, 4 there.
			int bytes = size.width() * size.height() * channels * elementSize(cvDepth(depth));
			return new IplImage(size.width(), size.height(), depth, channels, allocate(bytes));
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}

		public int nChannels() {
			return nChannels;
		}

		/**
		 * Like JavaCV, every call gives a new view of the pixels, starting at position 0.
		 */
		public ByteBuffer getByteBuffer() {
			return imageData.duplicate().order(ByteOrder.nativeOrder());
		}

		/**
		 * A matrix header over the same pixels.
		 */
		public CvMat asCvMat() {
			return new CvMat(height, width, cvDepth(depth) + ((nChannels - 1) << 3), imageData);
		}

		public void release() {
			imageData = null;
		}

		@Override
		int arrWidth() {
			return width;
		}

		@Override
		int arrHeight() {
			return height;
		}

		@Override
		int arrChannels() {
			return nChannels;
		}

		@Override
		int arrDepth() {
			return cvDepth(depth);
		}

		@Override
		ByteBuffer arrData() {
			return imageData;
		}
	}

	public static class CvMat extends CvArr {
		private final int rows;
		private final int cols;
		private final int type;
		private ByteBuffer data;

		private CvMat(int rows, int cols, int type, ByteBuffer data) {
			this.rows = rows;
			this.cols = cols;
			this.type = type;
			this.data = data;
		}

		public static CvMat create(int rows, int cols, int type) {
			return new CvMat(rows, cols, type, allocate(rows * cols * channels(type) * elementSize(depth(type))));
		}

		public int rows() {
			return rows;
		}

		public int cols() {
			return cols;
		}

		/**
		 * The number of elements, channels counted.
		 */
		public int capacity() {
			return rows * cols * channels(type);
		}

		/**
		 * A matrix is a single element, so 0 is the only position there is.
		 */
		public CvMat position(int position) {
			if (position != 0) {
				throw new IndexOutOfBoundsException("position " + position + " of a single matrix");
			}
			return this;
		}

		public CvMat put(int i, int j, double value) {
			setElement(data, depth(type), (i * cols + j) * channels(type), value);
			return this;
		}

		/**
		 * Every element in row order.
		 */
		public double[] get() {
			double[] values = new double[capacity()];
			for (int i = 0; i < values.length; i++) {
				values[i] = element(data, depth(type), i);
			}
			return values;
		}

		/**
		 * An image header over the same elements.
		 */
		public IplImage asIplImage() {
			return new IplImage(cols, rows, iplDepth(depth(type)), channels(type), data);
		}

		public void release() {
			data = null;
		}

		@Override
		int arrWidth() {
			return cols;
		}

		@Override
		int arrHeight() {
			return rows;
		}

		@Override
		int arrChannels() {
			return channels(type);
		}

		@Override
		int arrDepth() {
			return depth(type);
		}

		@Override
		ByteBuffer arrData() {
			return data;
		}
	}

	public static class CvSize {
		private final int width;
		private final int height;
		private boolean isNull = false;

		public CvSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int width() {
			checkNotNull();
			return width;
		}

		public int height() {
			checkNotNull();
			return height;
		}

		public CvSize setNull() {
			isNull = true;
			return this;
		}

		public void deallocate() {
			isNull = true;
		}

		private void checkNotNull() {
			if (isNull) {
				throw new NullPointerException("This CvSize has been set to null or deallocated");
			}
		}
	}

	/**
	 * An array of points with a JavaCV-style position (the point x() and y() read) and capacity (the number of
	 * points in use, at most the number allocated).
	 */
	public static class CvPoint2D32f {
		private final float[] xy;
		private int capacity;
		private int position = 0;

		public CvPoint2D32f(int size) {
			xy = new float[2 * size];
			capacity = size;
		}

		public int capacity() {
			return capacity;
		}

		public CvPoint2D32f capacity(int capacity) {
			this.capacity = capacity;
			return this;
		}

		public int position() {
			return position;
		}

		public CvPoint2D32f position(int position) {
			this.position = position;
			return this;
		}

		public float x() {
			return xy[2 * position];
		}

		public float y() {
			return xy[2 * position + 1];
		}

		float x(int index) {
			return xy[2 * index];
		}

		float y(int index) {
			return xy[2 * index + 1];
		}

		void put(int index, float x, float y) {
			xy[2 * index] = x;
			xy[2 * index + 1] = y;
		}
	}

	public static class CvTermCriteria {
		final int type;
		final int maxIter;
		final double epsilon;

		private CvTermCriteria(int type, int maxIter, double epsilon) {
			this.type = type;
			this.maxIter = maxIter;
			this.epsilon = epsilon;
		}

		/**
		 * OpenCV refuses criteria without a kind, or with a count or accuracy that cannot be reached.
		 */
		void check() {
			if ((type & (CV_TERMCRIT_ITER | CV_TERMCRIT_EPS)) == 0
					|| ((type & CV_TERMCRIT_ITER) != 0 && maxIter <= 0)
					|| ((type & CV_TERMCRIT_EPS) != 0 && epsilon < 0)) {
				throw new IllegalArgumentException("Invalid termination criteria");
			}
		}
	}

	public static CvSize cvGetSize(CvArr arr) {
		return new CvSize(arr.arrWidth(), arr.arrHeight());
	}

	public static CvTermCriteria cvTermCriteria(int type, int maxIter, double epsilon) {
		return new CvTermCriteria(type, maxIter, epsilon);
	}

	public static CvMat cvCreateMat(int rows, int cols, int type) {
		return CvMat.create(rows, cols, type);
	}

	/**
	 * Sets the diagonal to value and every other element to 0.
	 */
	public static void cvSetIdentity(CvArr mat, double value) {
		int cols = mat.arrWidth();
		int channels = mat.arrChannels();
		for (int i = 0; i < mat.arrHeight(); i++) {
			for (int j = 0; j < cols; j++) {
				// Only the first channel of each element is written; OpenCV also zeroes the other
				// channels.
				setElement(mat.arrData(), mat.arrDepth(), (i * cols + j) * channels, i == j ? value : 0);
			}
		}
	}

	private static ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	static int depth(int type) {
		return type & 7;
	}

	static int channels(int type) {
		return (type >> 3) + 1;
	}

	/**
	 * Only 8U and 32F images are handled; OpenCV also has 8S, 16U, 16S, 32S and 64F depths, which
	 * throw here.
	 */
	static int cvDepth(int iplDepth) {
		switch (iplDepth) {
		case IPL_DEPTH_8U:
			return CV_8U;
		case IPL_DEPTH_32F:
			return CV_32F;
		default:
			throw new IllegalArgumentException("Unsupported image depth " + iplDepth);
		}
	}

	static int iplDepth(int depth) {
		switch (depth) {
		case CV_8U:
			return IPL_DEPTH_8U;
		case CV_32F:
			return IPL_DEPTH_32F;
		default:
			throw new IllegalArgumentException("No image depth for matrix depth " + depth);
		}
	}

	static int elementSize(int depth) {
		switch (depth) {
		case CV_8U:
			return 1;
		case CV_32F:
			return 4;
		case CV_64F:
			return 8;
		default:
			throw new IllegalArgumentException("Unsupported depth " + depth);
		}
	}

	static double element(ByteBuffer data, int depth, int index) {
		switch (depth) {
		case CV_8U:
			return data.get(index) & 0xff;
		case CV_32F:
			return data.getFloat(4 * index);
		case CV_64F:
			return data.getDouble(8 * index);
		default:
			throw new IllegalArgumentException("Unsupported depth " + depth);
		}
	}

	static void setElement(ByteBuffer data, int depth, int index, double value) {
		switch (depth) {
		case CV_8U:
			data.put(index, (byte) Math.max(0, Math.min(255, Math.round(value))));
			break;
		case CV_32F:
			data.putFloat(4 * index, (float) value);
			break;
		case CV_64F:
			data.putDouble(8 * index, value);
			break;
		default:
			throw new IllegalArgumentException("Unsupported depth " + depth);
		}
	}
}
