package com.quavoria.utils;

import java.io.IOException;

/**
 * Thrown when a storage directory or file the app needs cannot be created or reached.
 */
public class ExternalMediaException extends IOException {

	/**
	 * Fixed at 1, since this class adds no fields of its own to serialize.
	 */
	private static final long serialVersionUID = 1L;

	public ExternalMediaException(String message) {
		super(message);
	}
}
