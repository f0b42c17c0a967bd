/*
 * Gives every AppDataDelegate callback an empty body, so a subclass overrides only the sync,
 * update or comment outcomes it needs and silently ignores the rest.
 */
package com.quavoria.main.coredata;

public abstract class AbstractAppDataDelegate implements AppDataDelegate {
	@Override
	public void failedToSyncCinemagraph(Cinemagraph cine, AppData data) {
		
	}

	
	// Cinemagraph
	@Override
	public void didSyncCinemagraph(Cinemagraph cine, AppData data) {
		
	}

	@Override
	public void didUpdateCinemagraph(Cinemagraph cine, AppData data) {
		
	}

	@Override
	public void didCommentOnCinemagraph(Cinemagraph cine, AppData data) {
		
	}

	@Override
	public void failedToUpdateCinemagraph(Cinemagraph cine, AppData data) {
		
	}


	@Override
	public void failedToCommentOnCinemagraph(Cinemagraph cine, AppData data) {
		
	}

}
