// Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x (not served by any registry).
package com.facebook.model;

public interface GraphUser extends GraphObject {
	public String getId();
	public String getName();
	public String getUsername();
}
