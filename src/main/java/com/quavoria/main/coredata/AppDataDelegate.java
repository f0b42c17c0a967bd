/*
 * Callbacks that report, for one cinemagraph and the AppData handling it, whether a sync, an
 * update or a comment succeeded or failed, one pair per operation.
 */
package com.quavoria.main.coredata;

public interface AppDataDelegate {
	public void didSyncCinemagraph(Cinemagraph cine, AppData appData);
	public void failedToSyncCinemagraph(Cinemagraph cine, AppData appData);

	public void didUpdateCinemagraph(Cinemagraph cine, AppData appData);
	public void failedToUpdateCinemagraph(Cinemagraph cine, AppData appData);

	public void didCommentOnCinemagraph(Cinemagraph cine, AppData appData);
	public void failedToCommentOnCinemagraph(Cinemagraph cine, AppData appData);



}
