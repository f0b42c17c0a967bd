/*
 * Declares the callbacks through which an asset manager reports on each cinemagraph (progress, a
 * loaded file, failure or cancellation) and reports when all its pending cinemagraphs are done.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.Cinemagraph;

import java.io.File;

/**
 * Callbacks from CinemagraphAssetManager, delivered on the main thread.
 */
public interface CinemagraphAssetManagerDelegate {
	public void didProgress(int progress, Cinemagraph cine, CinemagraphAssetManager assetManager);
	public void didLoadAsset(File cineFile, Cinemagraph cine, CinemagraphAssetManager assetManager);
	public void didFailCinemagraph(Cinemagraph cine, CinemagraphAssetManager assetManager);
	/**
	 * Unlike the other callbacks, this one takes no cinemagraph, because it is about the manager's
	 * whole pending set.
	 */
	public void didCompleteAllPendingCinemagraphsForManager(CinemagraphAssetManager assetManager);
	public void didCancelCinemagraph(Cinemagraph cine, CinemagraphAssetManager assetManager);
}
