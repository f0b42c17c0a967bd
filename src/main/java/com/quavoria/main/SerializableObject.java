/*
 * Base class for objects with a server objectId; the constructor calls the overridable
 * setDefaultValues.
 */
package com.quavoria.main;

public class SerializableObject {
	public String objectId;

	public void setDefaultValues() {};

	public SerializableObject() {
		setDefaultValues();
	}
}
