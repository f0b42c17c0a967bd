/*
 * Holds the colour grades as eight numbers each and turns one grade into a single Android
 * ColorMatrix by chaining three matrices, so the whole grade applies as one 4x5 matrix.
 */
package com.quavoria.main.filters;

import android.graphics.ColorMatrix;

/**
 * Colour grades offered by FilterList. Each grade is saturation, then contrast around mid grey,
 * then a per-channel gain and offset (offsets in 0..255 units).
 */
public enum FilterType {
	//               saturation contrast  red gain  green     blue      red off  green    blue
	RAW(             1.00f,     1.00f,    1.00f,    1.00f,    1.00f,     0f,      0f,      0f),
	BLACK_AND_WHITE( 0.00f,     1.10f,    1.00f,    1.00f,    1.00f,     0f,      0f,      0f),
	/**
	 * Saturation 0 turns every pixel grey first, and the unequal gains and offsets then tint that
	 * grey; for example, mid grey 128 becomes red 1.07*128+12 ≈ 149, green 0.87*128+4 ≈ 115 and
	 * blue 0.64*128-6 ≈ 76.
	 */
	SEPIA(           0.00f,     1.00f,    1.07f,    0.87f,    0.64f,    12f,      4f,     -6f),
	QUEBEC(          0.80f,     1.05f,    0.92f,    1.00f,    1.12f,     0f,      4f,     14f),
	MOSCOW(          0.45f,     1.30f,    0.95f,    1.00f,    1.08f,    -4f,      0f,      8f),
	LONDON(          0.65f,     0.90f,    0.96f,    1.02f,    0.98f,    10f,     14f,     10f),
	RIO(             1.35f,     1.10f,    1.10f,    1.02f,    0.90f,     8f,      2f,     -8f),
	PARIS(           0.85f,     0.92f,    1.06f,    0.97f,    1.00f,    22f,     12f,     18f),
	BALTIMORE(       0.70f,     0.85f,    1.04f,    1.00f,    0.82f,    28f,     22f,     10f),
	CHICAGO(         0.20f,     1.35f,    0.96f,    1.00f,    1.10f,     0f,      0f,      6f),
	NEW_YORK(        1.20f,     1.25f,    1.00f,    1.00f,    1.00f,    -6f,     -6f,     -6f),
	VENICE(          1.10f,     1.00f,    1.12f,    1.04f,    0.84f,    14f,      8f,     -4f),
	CAIRO(           0.60f,     1.05f,    1.10f,    1.00f,    0.78f,    18f,     10f,      0f),
	ATLANTA(         1.15f,     1.15f,    1.08f,    0.92f,    1.08f,     6f,     -4f,     10f),
	BANGKOK(         1.45f,     1.05f,    0.96f,    1.10f,    0.98f,     0f,      6f,      0f),
	BROOKLYN(        0.75f,     0.88f,    0.94f,    1.02f,    1.06f,    16f,     22f,     26f),
	SEOUL(           0.80f,     0.95f,    1.00f,    1.03f,    1.08f,    20f,     22f,     28f);

	private final float saturation;
	private final float contrast;
	private final float redGain, greenGain, blueGain;
	private final float redOffset, greenOffset, blueOffset;

	FilterType(float saturation, float contrast, float redGain, float greenGain, float blueGain,
			float redOffset, float greenOffset, float blueOffset) {
		this.saturation = saturation;
		this.contrast = contrast;
		this.redGain = redGain;
		this.greenGain = greenGain;
		this.blueGain = blueGain;
		this.redOffset = redOffset;
		this.greenOffset = greenOffset;
		this.blueOffset = blueOffset;
	}

	/**
	 * The grade as one matrix; RAW gives the identity.
	 */
	public ColorMatrix getColorMatrix() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);

		// The offset keeps mid grey fixed: with contrast 1.10 it is 128*(1-1.10) = -12.8, so
		// 128*1.10-12.8 = 128 stays put while 200 moves to 207.2.
		float translate = 128f * (1f - contrast);
		// postConcat applies the new matrix after the existing one, so the order is saturation,
		// then contrast, then gain; another order would give other results, for example gain
		// offsets would be scaled by contrast.
		matrix.postConcat(new ColorMatrix(new float[] {
				contrast, 0, 0, 0, translate,
				0, contrast, 0, 0, translate,
				0, 0, contrast, 0, translate,
				0, 0, 0, 1, 0 }));

		// Alpha passes through unchanged in both added matrices.
		matrix.postConcat(new ColorMatrix(new float[] {
				redGain, 0, 0, 0, redOffset,
				0, greenGain, 0, 0, greenOffset,
				0, 0, blueGain, 0, blueOffset,
				0, 0, 0, 1, 0 }));
		return matrix;
	}
}
