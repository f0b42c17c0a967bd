/*
 * Callback pair through which GeneratedCinemagraphController relays AppData sync success or
 * failure.
 */
package com.quavoria.utils;

import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.Cinemagraph;

public interface GeneratedCinemagraphControllerDelegate
{
	public void didSyncCinemagraph (Cinemagraph cinemagraph, AppData appData);
	public void failedToSyncCinemagraph (Cinemagraph cinemagraph, AppData appData);
}
