/*
 * Callbacks reporting whether creating an account for an AppUser, or refreshing it from the
 * server, succeeded; account failures carry an AppUserAuthError.
 */
package com.quavoria.main.coredata;

public interface AppUserCallback {
	void didCreateQuavoriaAccountForUser(AppUser appUser);
	void failedToCreateQuavoriaAccountForUser(AppUser user, AppUser.AppUserAuthError error);
	
	void didUpdateFromServerForAppUser(AppUser user);
	void failedToUpdateFromServerForAppUser(AppUser user);
}
