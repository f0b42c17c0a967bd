/*
 * Declares the fields and enum types for a table of cinemagraphs: a data source, an inline or grid
 * style, the selected cinemagraph and the one to remove, section and row kinds, a login state and
 * a delegate. The class has no methods, so nothing here sets or reads these fields; dataSource,
 * style, delegate, popAfterDelete and showDoneButton are package-visible and the rest are private.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;

import java.util.ArrayList;
import java.util.Set;

public class CinemagraphTableController
{
	CinemagraphDataSource							dataSource;
	private boolean									searchCancelled;
	private boolean									viewVisible;
	boolean											popAfterDelete;
	boolean											showDoneButton;
	private boolean									pushingController;
	private String									tagName;
	CinemagraphTableControllerStyle					style;	
	private Set										activeCells;
	private Set										expandedCines;
	private AppUser									user;
	private Cinemagraph								currentlySelectedCinemagraph;
	private Cinemagraph								cinemagraphToRemove;
	private String									currentTitle;
	private ArrayList								sections;
	private ArrayList								quavoriaViews;
	private CinemagraphTableControllerLoginState	loginState;
	CinemagraphTableControllerDelegate				delegate;
	
	public enum CinemagraphTableControllerStyle
	{
		CinemagraphTableControllerStyleInline,
		CinemagraphTableControllerStyleGrid
	};
	
	private enum CinemagraphTableControllerSection
	{
		CinemagraphTableControllerSectionUserCell,
		CinemagraphTableControllerSectionCinemagraphs
	};
	
	private enum CinemagraphTableControllerUserRow
	{
		CinemagraphTableControllerUserRowDefault,
		CinemagraphTableControllerUserRowUserCell
	};
	
	private enum CinemagraphTableControllerLoginState
	{
		CinemagraphTableControllerLoginStateIdle,
		CinemagraphTableControllerLoginStateFacebook,
		CinemagraphTableControllerLoginStateTwitter,
		CinemagraphTableControllerLoginStateSinaWeibo
	};
	
	private enum CinemagraphTableControllerViewTag
	{
		CinemagraphTableControllerViewTagInvalid,
		CinemagraphTableControllerViewTagReserved
	};
	
}
