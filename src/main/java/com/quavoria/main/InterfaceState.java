/*
 * Holds save flags, a save file name and two delegate lists as serializable fields.
 */
package com.quavoria.main;

import java.util.ArrayList;

public class InterfaceState extends SerializableObject 
{
	boolean needsSaving;
	boolean isSaving;
	boolean observing;
	String saveFileName;
	ArrayList delegates;
	ArrayList unwrappedDelegates;
}
