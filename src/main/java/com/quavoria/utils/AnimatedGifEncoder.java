/*
 * Frames pass from addFrame through cropping and scaling to the canvas, then to a per-frame
 * Quantizer that builds the palette and maps every pixel to an index, then to writePixels, which
 * LZW-encodes the indices through CodeWriter's sub-blocks. start must come first and finish last.
 * The first frame also writes the logical screen descriptor, its palette as the global table and
 * the loop extension, while each later frame carries its own palette as a local table. finish
 * clears started and firstFrame so another start can write a new file, but the canvas size is
 * kept.
 */
package com.quavoria.utils;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: one 256 colour palette per frame (median cut), LZW compressed pixels,
 * a frame delay from the frame rate and the NETSCAPE2.0 loop extension. Frames are drawn over the
 * previous one (disposal "do not dispose"), so a frame may cover only part of the canvas.
 */
public class AnimatedGifEncoder {

	private static final int PALETTE_BITS = 8;
	private static final int PALETTE_SIZE = 1 << PALETTE_BITS;

	/**
	 * Zero until setSize or the first frame sets it; writeLogicalScreenDescriptor falls back to 1
	 * by 1.
	 */
	private int width = 0;
	private int height = 0;
	/** -1 writes no loop extension, 0 loops forever. */
	private int repeat = -1;
	/** Frame delay in 1/100 s. */
	private int delay = 0;
	/** Every sample-th pixel feeds the palette; 1 is best. */
	private int sample = 10;

	private OutputStream out;
	private boolean started = false;
	private boolean firstFrame = true;

	/**
	 * For example 15 fps gives round(6.67) = 7, that is 70 ms per frame; a zero or negative rate
	 * leaves the delay unchanged.
	 */
	public void setFrameRate(float fps) {
		if (fps > 0f) {
			delay = Math.round(100f / fps);
		}
	}

	/**
	 * Negative counts are ignored, so once a count is set this method cannot remove the loop
	 * extension again.
	 */
	public void setRepeat(int iterations) {
		if (iterations >= 0) {
			repeat = iterations;
		}
	}

	/**
	 * Values below 1 become 1, which samples every pixel.
	 */
	public void setQuality(int quality) {
		sample = quality < 1 ? 1 : quality;
	}

	/**
	 * Canvas size of the GIF. Frames are scaled from their bitmap's size to this size. Without a
	 * call, the first frame's size is used. It can't change once the first frame is written.
	 */
	public void setSize(int w, int h) {
		// Before start, or before the first frame, the size can still change; after that the
		// screen descriptor already holds the old size.
		if (started && !firstFrame) {
			return;
		}
		width = w < 1 ? 1 : w;
		height = h < 1 ? 1 : h;
	}

	/**
	 * Only the signature is written here; the screen descriptor waits for the first frame so that
	 * setSize or the first bitmap can still decide the canvas.
	 */
	public boolean start(OutputStream os) {
		if (os == null) {
			return false;
		}
		out = new BufferedOutputStream(os);
		firstFrame = true;
		try {
			writeString("GIF89a");
			started = true;
		} catch (IOException e) {
			started = false;
		}
		return started;
	}

	/**
	 * Adds the part (x, y, w, h) of the bitmap, in bitmap pixels, at the same place on the canvas.
	 */
	public boolean addFrame(Bitmap bitmap, int x, int y, int w, int h) {
		if (!started || bitmap == null) {
			return false;
		}
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// A bitmap sets the canvas only when no size was given, so in that case the first frame is
		// copied at 1:1.
		if (width == 0 || height == 0) {
			setSize(bitmapWidth, bitmapHeight);
		}
		// The region is clipped to the bitmap; a region lying wholly outside it adds nothing and
		// returns false.
		int left = Math.max(0, x);
		int top = Math.max(0, y);
		int right = Math.min(bitmapWidth, x + w);
		int bottom = Math.min(bitmapHeight, y + h);
		if (right <= left || bottom <= top) {
			return false;
		}

		// Example: a 400x300 bitmap on a 200x150 canvas with region (100, 50, 200, 100) gives
		// scale 0.5, frame origin (50, 25) and frame size 150-50 = 100 by 75-25 = 50.
		float scaleX = width / (float) bitmapWidth;
		float scaleY = height / (float) bitmapHeight;
		int frameX = Math.min(width - 1, Math.round(left * scaleX));
		int frameY = Math.min(height - 1, Math.round(top * scaleY));
		// At least one pixel in each direction, even when scaling rounds a thin region down to
		// nothing.
		int frameWidth = Math.max(1, Math.min(width, Math.round(right * scaleX)) - frameX);
		int frameHeight = Math.max(1, Math.min(height, Math.round(bottom * scaleY)) - frameY);

		Bitmap part = bitmap;
		if (left != 0 || top != 0 || right != bitmapWidth || bottom != bitmapHeight) {
			part = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
		}
		Bitmap scaled = part;
		if (part.getWidth() != frameWidth || part.getHeight() != frameHeight) {
			scaled = Bitmap.createScaledBitmap(part, frameWidth, frameHeight, true);
		}
		int[] pixels = new int[frameWidth * frameHeight];
		scaled.getPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
		// Only bitmaps made in this method are recycled; the caller's bitmap is left alone.
		if (scaled != bitmap && scaled != part) {
			scaled.recycle();
		}
		if (part != bitmap) {
			part.recycle();
		}

		// Each frame builds its palette from its own pixels, so colours do not carry over from one
		// frame to the next.
		Quantizer quantizer = new Quantizer(pixels, sample);
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			indexed[i] = (byte) quantizer.indexOf(pixels[i]);
		}

		try {
			// The first frame's palette becomes the global table, written right after the screen
			// descriptor whose flags announce it.
			if (firstFrame) {
				writeLogicalScreenDescriptor();
				out.write(quantizer.palette);
				if (repeat >= 0) {
					writeNetscapeExtension();
				}
			}
			writeGraphicControlExtension();
			// Later frames set the local table flag and write their palette directly after the
			// image descriptor.
			writeImageDescriptor(frameX, frameY, frameWidth, frameHeight, !firstFrame);
			if (!firstFrame) {
				out.write(quantizer.palette);
			}
			writePixels(indexed);
			firstFrame = false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the trailer and closes the stream handed to start().
	 */
	public boolean finish() {
		if (!started) {
			return false;
		}
		started = false;
		boolean ok = true;
		try {
			if (firstFrame) {
				// no frame was added: still write a valid one pixel image
				writeLogicalScreenDescriptor();
				out.write(new byte[PALETTE_SIZE * 3]);
				writeImageDescriptor(0, 0, 1, 1, false);
				writePixels(new byte[1]);
			}
			// 0x3b is the GIF trailer byte.
			out.write(0x3b);
			out.flush();
		} catch (IOException e) {
			ok = false;
		}
		// The stream is closed even when writing failed, and a failure in either step makes the
		// result false.
		try {
			out.close();
		} catch (IOException e) {
			ok = false;
		}
		out = null;
		firstFrame = true;
		return ok;
	}

	private void writeLogicalScreenDescriptor() throws IOException {
		if (width == 0 || height == 0) {
			setSize(1, 1);
		}
		writeShort(width);
		writeShort(height);
		// global colour table, 8 bits colour resolution, 256 entries
		out.write(0x80 | ((PALETTE_BITS - 1) << 4) | (PALETTE_BITS - 1));
		out.write(0); // background colour index
		out.write(0); // no pixel aspect ratio
	}

	/**
	 * Application extension 0x21 0xFF with an 11 byte identifier, then one 3 byte sub-block
	 * holding id 1 and the loop count in little-endian order, where 0 means endless.
	 */
	private void writeNetscapeExtension() throws IOException {
		out.write(0x21);
		out.write(0xff);
		out.write(11);
		writeString("NETSCAPE2.0");
		out.write(3);
		out.write(1);
		writeShort(repeat);
		out.write(0);
	}

	private void writeGraphicControlExtension() throws IOException {
		out.write(0x21);
		out.write(0xf9);
		out.write(4);
		out.write(1 << 2); // disposal 1: leave the frame in place, no transparency
		writeShort(delay);
		out.write(0);
		out.write(0);
	}

	private void writeImageDescriptor(int x, int y, int w, int h, boolean localPalette) throws IOException {
		out.write(0x2c);
		writeShort(x);
		writeShort(y);
		writeShort(w);
		writeShort(h);
		// 0x87 for a later frame: local table present, size field 7 for 256 entries; 0 makes the
		// first frame use the global table.
		out.write(localPalette ? 0x80 | (PALETTE_BITS - 1) : 0);
	}

	private static final int MAX_CODES = 4096;
	private static final int HASH_SIZE = 5003;

	/**
	 * GIF LZW: variable code size from 9 to 12 bits, clear code when the table is full.
	 */
	private void writePixels(byte[] indexed) throws IOException {
		// Minimum code size 8, so codes 0 to 255 are pixel indices, 256 clears, 257 ends, and new
		// strings start at 258.
		out.write(PALETTE_BITS);
		final int clearCode = 1 << PALETTE_BITS;
		final int endCode = clearCode + 1;
		int codeSize = PALETTE_BITS + 1;
		int nextCode = endCode + 1;

		// Open-addressed table from a (prefix code, next pixel) key to its assigned code; at most
		// 4096-258 = 3838 codes are added before a clear, so the 5003 slots stay under about 77%
		// full.
		int[] hashKeys = new int[HASH_SIZE];
		int[] hashCodes = new int[HASH_SIZE];
		Arrays.fill(hashKeys, -1);

		CodeWriter writer = new CodeWriter(out);
		writer.write(clearCode, codeSize);
		// The array always holds at least one pixel, because addFrame makes frames at least 1 by 1
		// and finish passes one byte.
		int prefix = indexed[0] & 0xff;
		for (int i = 1; i < indexed.length; i++) {
			int pixel = indexed[i] & 0xff;
			// prefix is below 4096, so the key fits in 20 bits; for example prefix 300 and pixel 5
			// give 300*256+5 = 76805.
			int key = (prefix << 8) | pixel;
			int slot = (key * 31 + (key >>> 12)) % HASH_SIZE;
			if (slot < 0) {
				slot += HASH_SIZE;
			}
			// Linear probing: an empty slot ends the search, and so does a slot holding the same
			// key.
			while (hashKeys[slot] != -1 && hashKeys[slot] != key) {
				slot = slot + 1 == HASH_SIZE ? 0 : slot + 1;
			}
			// A known string is extended and reading goes on without any output.
			if (hashKeys[slot] == key) {
				prefix = hashCodes[slot];
				continue;
			}
			// The longest known string is emitted, then prefix plus pixel gets the next free code.
			writer.write(prefix, codeSize);
			if (nextCode < MAX_CODES) {
				hashKeys[slot] = key;
				hashCodes[slot] = nextCode;
				// The width grows when the next code needs one more bit, for example when code 512
				// is reached at 9 bits the width becomes 10.
				if (nextCode == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
				nextCode++;
			} else {
				// The table is full at 4096 codes, so a clear code resets the dictionary and the
				// width goes back to 9 bits.
				writer.write(clearCode, codeSize);
				Arrays.fill(hashKeys, -1);
				codeSize = PALETTE_BITS + 1;
				nextCode = endCode + 1;
			}
			prefix = pixel;
		}
		// The string still pending is written, followed by the end code.
		writer.write(prefix, codeSize);
		writer.write(endCode, codeSize);
		writer.flush();
		out.write(0); // block terminator
	}

	/**
	 * Packs codes least significant bit first into data sub-blocks of up to 255 bytes.
	 */
	private static class CodeWriter {
		private final OutputStream out;
		private final byte[] block = new byte[255];
		private int blockLength = 0;
		private int bits = 0;
		private int bitCount = 0;

		CodeWriter(OutputStream out) {
			this.out = out;
		}

		void write(int code, int size) throws IOException {
			// Bits pile up from the low end; at most 7 leftover bits plus a 12 bit code makes 19
			// bits, well inside an int.
			bits |= code << bitCount;
			bitCount += size;
			while (bitCount >= 8) {
				writeByte(bits & 0xff);
				bits >>>= 8;
				bitCount -= 8;
			}
		}

		/**
		 * The last partial byte is padded with zeros and any short final sub-block is written;
		 * writePixels then adds the zero terminator.
		 */
		void flush() throws IOException {
			if (bitCount > 0) {
				writeByte(bits & 0xff);
				bits = 0;
				bitCount = 0;
			}
			if (blockLength > 0) {
				out.write(blockLength);
				out.write(block, 0, blockLength);
				blockLength = 0;
			}
		}

		/**
		 * Each full block of 255 bytes goes out with its length byte in front.
		 */
		private void writeByte(int b) throws IOException {
			block[blockLength++] = (byte) b;
			if (blockLength == 255) {
				out.write(255);
				out.write(block, 0, 255);
				blockLength = 0;
			}
		}
	}

	/**
	 * Median cut over a 15 bit (5 bits per channel) histogram of the sampled pixels. Each pixel
	 * maps to the nearest palette colour, found once per 15 bit colour.
	 */
	private static class Quantizer {
		final byte[] palette = new byte[PALETTE_SIZE * 3];
		private final int[] red = new int[PALETTE_SIZE];
		private final int[] green = new int[PALETTE_SIZE];
		private final int[] blue = new int[PALETTE_SIZE];
		private int size = 0;
		private final short[] lookup = new short[1 << 15];

		/**
		 * Only the sampled pixels shape the palette, but indexOf later maps every pixel.
		 */
		Quantizer(int[] pixels, int sample) {
			int[] histogram = new int[1 << 15];
			for (int i = 0; i < pixels.length; i += sample) {
				histogram[key(pixels[i])]++;
			}
			int occupied = 0;
			for (int count : histogram) {
				if (count > 0) {
					occupied++;
				}
			}
			int[] bins = new int[occupied];
			int n = 0;
			for (int k = 0; k < histogram.length; k++) {
				if (histogram[k] > 0) {
					bins[n++] = k;
				}
			}

			// With 256 or fewer distinct 15 bit colours each one gets its own entry, and unused
			// entries stay zero.
			if (occupied <= PALETTE_SIZE) {
				for (int bin : bins) {
					addColour(channel(bin, 0), channel(bin, 1), channel(bin, 2));
				}
			} else {
				medianCut(bins, histogram);
			}
			for (int i = 0; i < size; i++) {
				palette[i * 3] = (byte) red[i];
				palette[i * 3 + 1] = (byte) green[i];
				palette[i * 3 + 2] = (byte) blue[i];
			}
			// -1 marks a 15 bit colour whose nearest entry has not been looked up yet.
			Arrays.fill(lookup, (short) -1);
		}

		int indexOf(int argb) {
			int k = key(argb);
			short index = lookup[k];
			// The nearest-colour search runs once per distinct 15 bit colour over the size palette
			// entries, and its result is cached.
			if (index < 0) {
				int r = channel(k, 0), g = channel(k, 1), b = channel(k, 2);
				int best = 0;
				int bestDistance = Integer.MAX_VALUE;
				for (int i = 0; i < size; i++) {
					int dr = red[i] - r, dg = green[i] - g, db = blue[i] - b;
					int distance = dr * dr + dg * dg + db * db;
					if (distance < bestDistance) {
						bestDistance = distance;
						best = i;
					}
				}
				index = (short) best;
				lookup[k] = index;
			}
			return index;
		}

		private void medianCut(int[] bins, int[] histogram) {
			int[] boxStart = new int[PALETTE_SIZE];
			int[] boxEnd = new int[PALETTE_SIZE];
			long[] boxScore = new long[PALETTE_SIZE];
			int[] boxChannel = new int[PALETTE_SIZE];
			int boxes = 1;
			boxStart[0] = 0;
			boxEnd[0] = bins.length;
			measure(bins, histogram, 0, boxStart, boxEnd, boxScore, boxChannel);

			// The box with the highest score that still holds more than one bin is split each
			// time, until there are 256 boxes or no box can be split.
			while (boxes < PALETTE_SIZE) {
				int chosen = -1;
				for (int i = 0; i < boxes; i++) {
					if (boxEnd[i] - boxStart[i] > 1 && (chosen < 0 || boxScore[i] > boxScore[chosen])) {
						chosen = i;
					}
				}
				if (chosen < 0) {
					break;
				}
				int start = boxStart[chosen], end = boxEnd[chosen];
				int shift = channelShift(boxChannel[chosen]);
				for (int i = start; i < end; i++) {
					// The split channel's 5 bit value is placed above the 15 bit key, so a plain
					// sort orders the bins by that channel; the mask below strips it off again.
					bins[i] = (((bins[i] >> shift) & 31) << 15) | bins[i];
				}
				Arrays.sort(bins, start, end);
				long total = 0;
				for (int i = start; i < end; i++) {
					bins[i] &= 0x7fff;
					total += histogram[bins[i]];
				}
				long running = 0;
				int split = start + 1;
				// The split falls where the running pixel count first reaches half: counts 5, 1,
				// 1, 3 (total 10) reach 5 at the first bin, giving one box of one bin and one of
				// three. Both sides always keep at least one bin.
				for (int i = start; i < end - 1; i++) {
					running += histogram[bins[i]];
					split = i + 1;
					if (running * 2 >= total) {
						break;
					}
				}
				boxStart[boxes] = split;
				boxEnd[boxes] = end;
				boxEnd[chosen] = split;
				measure(bins, histogram, chosen, boxStart, boxEnd, boxScore, boxChannel);
				measure(bins, histogram, boxes, boxStart, boxEnd, boxScore, boxChannel);
				boxes++;
			}

			// Each palette colour is the count-weighted mean of its box; count is never zero,
			// because every bin has pixels and no box is empty.
			for (int i = 0; i < boxes; i++) {
				long r = 0, g = 0, b = 0, count = 0;
				for (int j = boxStart[i]; j < boxEnd[i]; j++) {
					int c = histogram[bins[j]];
					r += (long) channel(bins[j], 0) * c;
					g += (long) channel(bins[j], 1) * c;
					b += (long) channel(bins[j], 2) * c;
					count += c;
				}
				addColour((int) (r / count), (int) (g / count), (int) (b / count));
			}
		}

		private static void measure(int[] bins, int[] histogram, int box, int[] boxStart, int[] boxEnd,
				long[] boxScore, int[] boxChannel) {
			int[] min = { 31, 31, 31 };
			int[] max = { 0, 0, 0 };
			long count = 0;
			for (int i = boxStart[box]; i < boxEnd[box]; i++) {
				for (int c = 0; c < 3; c++) {
					int v = (bins[i] >> channelShift(c)) & 31;
					if (v < min[c]) {
						min[c] = v;
					}
					if (v > max[c]) {
						max[c] = v;
					}
				}
				count += histogram[bins[i]];
			}
			int widest = 0;
			for (int c = 1; c < 3; c++) {
				if (max[c] - min[c] > max[widest] - min[widest]) {
					widest = c;
				}
			}
			boxChannel[box] = widest;
			// The score is the range plus 1, times the pixel count; for example range 0 to 15 with
			// 200 pixels gives 3200. On equal ranges the earlier channel wins, red first.
			boxScore[box] = (max[widest] - min[widest] + 1) * count;
		}

		private void addColour(int r, int g, int b) {
			red[size] = r;
			green[size] = g;
			blue[size] = b;
			size++;
		}

		/**
		 * The top 5 bits of red, green and blue go to bits 10-14, 5-9 and 0-4; 0xFFFF8000 gives
		 * 31<<10 | 16<<5 = 32256.
		 */
		private static int key(int argb) {
			return ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x3e0) | ((argb >> 3) & 0x1f);
		}

		private static int channelShift(int channel) {
			return channel == 0 ? 10 : channel == 1 ? 5 : 0;
		}

		/** The 5 bit value of a channel widened back to 8 bits (31 becomes 255). */
		private static int channel(int key, int channel) {
			int v = (key >> channelShift(channel)) & 31;
			// For example 16 becomes 128|4 = 132.
			return (v << 3) | (v >> 2);
		}
	}

	/**
	 * Little-endian order: 300 is written as 0x2C then 0x01.
	 */
	private void writeShort(int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}

	/**
	 * Each char is cut to its low byte, which fits the ASCII signatures written here.
	 */
	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			out.write((byte) s.charAt(i));
		}
	}
}
