// Stands in for the app's backend (part of the local server stand-in): the media it serves when
// nothing was uploaded that can be shown as a picture, a plain PNG written by hand.
package com.quavoria.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Images {

	static final byte[] PLACEHOLDER = png(64, 64, 0x9E9E9E);

	/** True when the bytes start like a GIF, PNG or JPEG file. */
	static boolean isImage(byte[] data) {
		if (data == null || data.length < 4) {
			return false;
		}
		boolean gif = data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
		boolean png = (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		boolean jpeg = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
		return gif || png || jpeg;
	}

	static String imageType(byte[] data) {
		if (data[0] == 'G') {
			return "image/gif";
		}
		return data[0] == 'P' || (data[0] & 0xFF) == 0x89 ? "image/png" : "image/jpeg";
	}

	/** A width x height PNG of one RGB colour. */
	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
			for (int y = 0; y < height; y++) {
				deflater.write(0);
				for (int x = 0; x < width; x++) {
					deflater.write((rgb >> 16) & 0xFF);
					deflater.write((rgb >> 8) & 0xFF);
					deflater.write(rgb & 0xFF);
				}
			}
			deflater.close();

			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.writeByte(8);
			h.writeByte(2);
			h.writeByte(0);
			h.writeByte(0);
			h.writeByte(0);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream png = new DataOutputStream(out);
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(png, "IHDR", header.toByteArray());
			chunk(png, "IDAT", pixels.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
