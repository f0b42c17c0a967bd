package com.quavoria.main.filters;

/**
 * Integer width and height of a cinemagraph.
 */
public class Sizei {
	public int width;
	public int height;

	public Sizei(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
