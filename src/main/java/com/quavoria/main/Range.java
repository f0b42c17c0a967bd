package com.quavoria.main;

/**
 * A (location, length) span, e.g. of a tag within a comment or of rows within a feed list.
 */
public class Range {
	/**
	 * Public and mutable: holders may move or resize a range in place.
	 */
	public int location;
	public int length;

	public Range(int location, int length) {
		this.location = location;
		this.length = length;
	}
}
