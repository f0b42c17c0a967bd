/*
 * Callbacks for a CinemagraphTableController's owner: a removal, a done-button tap or a bubble
 * dismissal; the controller shown stores one but calls none.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.Cinemagraph;

public interface CinemagraphTableControllerDelegate {
	public void didRemoveCinemagraph(
			Cinemagraph cinemagraph,
			CinemagraphTableController quavoriaTableController);

	public void cinemagraphTableControllerDidTapDoneButton(
			CinemagraphTableController tableController);

	public void cinemagraphTableControllerDismissBubble(
			CinemagraphTableController tableController);
}
