/*
 * Per-cinemagraph choice of platforms to share to, as Gson-exposed flags; isSharing reports
 * whether any of the four flags is set.
 */
package com.quavoria.main;

import com.google.gson.annotations.Expose;

public class SharingOptions extends SerializableObject {
	@Expose public boolean sharingOnFacebook;
	@Expose public boolean sharingOnTwitter;
	@Expose public boolean sharingOnTumblr;
	@Expose public boolean sharingOnSinaWeibo;

	public boolean isSharing() {
		return this.sharingOnTumblr || this.sharingOnFacebook || this.sharingOnTwitter || this.sharingOnSinaWeibo;
	}
}
