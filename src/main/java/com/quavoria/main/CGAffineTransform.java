/*
 * Declares an enum with a single constant and no fields or methods.
 */
package com.quavoria.main;

public enum CGAffineTransform {
	
	whatever;
	

}
