/*
 * Declares one enum constant, facing, used as a camera type.
 */
package com.quavoria.main;

public enum FactCameraType 
{
	facing,
}
