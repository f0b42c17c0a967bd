/*
 * Serializable carrier for a single object id.
 */
package com.quavoria.main;

import java.io.Serializable;

public class SaveData implements Serializable {
	private static final long serialVersionUID = 1L;
	public String objectId;
}
