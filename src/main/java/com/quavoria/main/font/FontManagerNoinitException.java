package com.quavoria.main.font;

/**
 * Thrown by FontManager.get when initialize() has not completed yet.
 */
public class FontManagerNoinitException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FontManagerNoinitException(String message) {
		super(message);
	}
}
