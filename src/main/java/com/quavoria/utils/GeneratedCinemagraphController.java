/*
 * Lazily created singleton that holds the one cinemagraph being generated and relays its sync
 * results. On first getInstance it registers itself with AppData and forwards the sync callbacks
 * it receives to every listener added through addListener; the comment and update callbacks do
 * nothing. The expected order is createCinemagraphWithTmpMovieFilePath, then
 * updateWithFinalCinemagraph to finish and upload it, or cancelCinemagraphCreation to drop it.
 */
package com.quavoria.utils;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppDataDelegate;
import com.quavoria.main.coredata.Cinemagraph;

import java.io.File;
import java.util.ArrayList;

public class GeneratedCinemagraphController implements AppDataDelegate
{
	
	/**
	 * Plain list: a listener added twice is called twice, and each remove call drops one
	 * occurrence.
	 */
	private final ArrayList<GeneratedCinemagraphControllerDelegate> delegates = new ArrayList<GeneratedCinemagraphControllerDelegate>();
	
	private Cinemagraph cine;
	
	private static GeneratedCinemagraphController instance = null;
	
	public static GeneratedCinemagraphController getInstance()
	{
		if(instance == null)
		{
			instance = new GeneratedCinemagraphController();
			AppUtils.FactAppData().addDelegate(instance);
		}
		
		return instance;
	}
	
	public void addListener(GeneratedCinemagraphControllerDelegate delegate)
	{
		delegates.add(delegate);
	}
	
	public void removeListener(GeneratedCinemagraphControllerDelegate delegate)
	{
		delegates.remove(delegate);
	}
	
	
	public void createCinemagraphWithTmpMovieFilePath(File file)
	{
		try {
			// On failure cine is cleared, so an earlier cinemagraph is not finalized in its place.
			cine = AppUtils.FactAppData().createCinemagraphWithTmpMovieFilePath(file.getPath());
		} catch (ExternalMediaException e) {				
			cine = null;
			AppUtils.log("!ExternalMediaException in GeneratedCinemagraphController.createCinemagraphWithTmpMovieFilePath() - "+e.getMessage());
			e.printStackTrace();
		}
	}

	public void updateWithFinalCinemagraph(File file)
	{
		// Requires a successful createCinemagraphWithTmpMovieFilePath first, since cine is used
		// without a null check.
		cine.updateFinalMovieWithTmpMoviePath(file.getPath());
		AppUtils.FactAppData().uploadCinemagraph(cine);
	}
	
	public Cinemagraph getCine() {
		return cine;
	}

	@Override
	public void didSyncCinemagraph(Cinemagraph cinemagraph, AppData appData) {
		AppUtils.log("success!!");
		
		// The list is iterated directly, so listeners must not add or remove listeners from within
		// these callbacks.
		for(GeneratedCinemagraphControllerDelegate delegate : delegates)
			delegate.didSyncCinemagraph(cinemagraph, appData);
		
	}

	@Override
	public void failedToSyncCinemagraph(Cinemagraph cinemagraph, AppData appData) {
		
		for(GeneratedCinemagraphControllerDelegate delegate : delegates)
			delegate.failedToSyncCinemagraph(cinemagraph, appData);
	}

	@Override
	public void didCommentOnCinemagraph(Cinemagraph cinemagraph, AppData appData) {
	}

	@Override
	public void failedToCommentOnCinemagraph(Cinemagraph cinemagraph,
			AppData appData) {
	}

	@Override
	public void didUpdateCinemagraph(Cinemagraph cinemagraph, AppData appData) {
	}

	@Override
	public void failedToUpdateCinemagraph(Cinemagraph cinemagraph,
			AppData appData) {
	}

	public void cancelCinemagraphCreation() {
		// cine is kept after cancelling, so getCine still returns the cancelled cinemagraph.
		if(getCine() != null)
			AppUtils.FactAppData().cancelCinemagraphCreation(getCine());
			
	}
}
