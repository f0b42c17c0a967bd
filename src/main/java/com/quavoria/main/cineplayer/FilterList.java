/*
 * Shows a row of toggle buttons, one per filter type, that apply the chosen filter to the attached
 * PlayerView. On construction it inflates its layout, collects every button into one set, checks
 * the button that matches the filter currently held by the CinemagraphGenerator singleton, and
 * gives all buttons one shared click listener. A click maps the button id to a FilterType and
 * passes it to PlayerView.filterBitmapList. It then resets the set so that only the clicked button
 * stays checked. setPlayerView must be called before clicks have any effect, because the listener
 * does nothing while playerView is null.
 */
package com.quavoria.main.cineplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.quavoria.main.R;
import com.quavoria.main.filters.FilterType;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter list with user selectable filters that will apply to the current view
 * 
 */
public class FilterList extends LinearLayout {
	/**
	 * Target of filterBitmapList calls; stays null until setPlayerView, and the click listener
	 * checks for null before using it.
	 */
	private PlayerView 				playerView 			= null;
	
	/**
	 * Holds every filter button so resetFilterToggles can uncheck them all; left null when the
	 * view is built in the layout editor, since setupButtons is skipped there.
	 */
	private Set<ToggleButton>		filterToggles 		= null;
	
	public FilterList(Context ctx) {
	      super(ctx);
	      init(ctx);
	}

	public FilterList(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	    init(ctx);
	}
	
	public void setPlayerView(PlayerView playerView) {
		this.playerView = playerView;
	}
	
	/**
	 * Inflates the layout into this LinearLayout first, so that setupButtons can find the buttons
	 * by id; in edit mode the wiring is skipped so the generator singleton is never reached.
	 */
	private void init(Context ctx) {
		LayoutInflater.from(ctx).inflate(R.layout.filter_list, this);
		if (!isInEditMode()) {
			setupButtons();
		}
	}
	
	/**
	 * Must run after inflation. Each button is looked up by its layout id and added to
	 * filterToggles, and the buttons are later wired to the same listener.
	 */
	private void setupButtons() {
		filterToggles = new HashSet<ToggleButton>();
		
		ToggleButton filterButtonRaw = (ToggleButton) this.findViewById(R.id.filter_btn_raw);
		filterButtonRaw.setSelected(true);
		filterToggles.add(filterButtonRaw);
		
		
		ToggleButton filterButtonBlackAndWhite = (ToggleButton) this.findViewById(R.id.filter_btn_blackandwhite);
		filterToggles.add(filterButtonBlackAndWhite);
		
		ToggleButton filterButtonSepia = (ToggleButton) this.findViewById(R.id.filter_btn_sepia);
		filterToggles.add(filterButtonSepia);
		
		ToggleButton filterButtonQuebec = (ToggleButton) this.findViewById(R.id.filter_btn_quebec);
		filterToggles.add(filterButtonQuebec);
		
		ToggleButton filterButtonMoscow = (ToggleButton) this.findViewById(R.id.filter_btn_moscow);
		filterToggles.add(filterButtonMoscow);
		
		ToggleButton filterButtonLondon = (ToggleButton) this.findViewById(R.id.filter_btn_london);
		filterToggles.add(filterButtonLondon);
		
		ToggleButton filterButtonRio = (ToggleButton) this.findViewById(R.id.filter_btn_rio);
		filterToggles.add(filterButtonRio);
		
		ToggleButton filterButtonParis = (ToggleButton) this.findViewById(R.id.filter_btn_paris);
		filterToggles.add(filterButtonParis);
		
		ToggleButton filterButtonBaltimore = (ToggleButton) this.findViewById(R.id.filter_btn_baltimore);
		filterToggles.add(filterButtonBaltimore);
		
		ToggleButton filterButtonChicago = (ToggleButton) this.findViewById(R.id.filter_btn_chicago);
		filterToggles.add(filterButtonChicago);
		
		ToggleButton filterButtonNewYork = (ToggleButton) this.findViewById(R.id.filter_btn_new_york);
		filterToggles.add(filterButtonNewYork);
		
		ToggleButton filterButtonVenice = (ToggleButton) this.findViewById(R.id.filter_btn_venice);
		filterToggles.add(filterButtonVenice);
		
		ToggleButton filterButtonCairo = (ToggleButton) this.findViewById(R.id.filter_btn_cairo);
		filterToggles.add(filterButtonCairo);
		
		ToggleButton filterButtonAtlanta = (ToggleButton) this.findViewById(R.id.filter_btn_atlanta);
		filterToggles.add(filterButtonAtlanta);
		
		ToggleButton filterButtonBangkok = (ToggleButton) this.findViewById(R.id.filter_btn_bangkok);
		filterToggles.add(filterButtonBangkok);
		
		ToggleButton filterButtonBrooklyn = (ToggleButton) this.findViewById(R.id.filter_btn_brooklyn);
		filterToggles.add(filterButtonBrooklyn);
		
		ToggleButton filterButtonSeoul = (ToggleButton) this.findViewById(R.id.filter_btn_seoul);
		filterToggles.add(filterButtonSeoul);
		
		// Restores the checked button from the generator's current filter, so a rebuilt view shows
		// the filter already in use; a type with no case here leaves every button unchecked.
		switch(CinemagraphGenerator.getInstance().getCurrentFilterType()) {
			case RAW:
				filterButtonRaw.setChecked(true);
				break;
			case BLACK_AND_WHITE:
				filterButtonBlackAndWhite.setChecked(true);
				break;
			case QUEBEC:
				filterButtonQuebec.setChecked(true);
				break;
			case SEPIA:
				filterButtonSepia.setChecked(true);
				break;
			case MOSCOW:
				filterButtonMoscow.setChecked(true);
				break;
			case LONDON:
				filterButtonLondon.setChecked(true);
				break;
			case RIO:
				filterButtonRio.setChecked(true);
				break;
			case PARIS:
				filterButtonParis.setChecked(true);
				break;
			case BALTIMORE:
				filterButtonBaltimore.setChecked(true);
				break;
			case CHICAGO:
				filterButtonChicago.setChecked(true);
				break;
			case NEW_YORK:
				filterButtonNewYork.setChecked(true);
				break;
			case VENICE:
				filterButtonVenice.setChecked(true);
				break;
			case ATLANTA:
				filterButtonAtlanta.setChecked(true);
				break;
			case BANGKOK:
				filterButtonBangkok.setChecked(true);
				break;
			case BROOKLYN:
				filterButtonBrooklyn.setChecked(true);
				break;
			case SEOUL:
				filterButtonSeoul.setChecked(true);
				break;
			case CAIRO:
				filterButtonCairo.setChecked(true);
				break;
				
		}
		
		// A single listener serves all buttons, and the clicked view's id picks the FilterType,
		// for example filter_btn_sepia gives FilterType.SEPIA; an id with no case applies no
		// filter, though the toggles are still reset.
		OnClickListener filterToggleListener = new OnClickListener() {
			@Override
			public synchronized void onClick(View v) {
				// Until a PlayerView is attached, the listener applies no filter and leaves the
				// other buttons as they are.
				if (playerView != null) {
					ToggleButton filterButton = (ToggleButton) v;
					switch(filterButton.getId()) {
						case R.id.filter_btn_raw:
							playerView.filterBitmapList(FilterType.RAW);
							break;
						case R.id.filter_btn_london:
							playerView.filterBitmapList(FilterType.LONDON);
							break;
						case R.id.filter_btn_rio:
							playerView.filterBitmapList(FilterType.RIO);
							break;
						case R.id.filter_btn_paris:
							playerView.filterBitmapList(FilterType.PARIS);
							break;
						case R.id.filter_btn_baltimore:
							playerView.filterBitmapList(FilterType.BALTIMORE);
							break;
						case R.id.filter_btn_chicago:
							playerView.filterBitmapList(FilterType.CHICAGO);
							break;
						case R.id.filter_btn_moscow:
							playerView.filterBitmapList(FilterType.MOSCOW);
							break;
						case R.id.filter_btn_new_york:
							playerView.filterBitmapList(FilterType.NEW_YORK);
							break;
						case R.id.filter_btn_venice:
							playerView.filterBitmapList(FilterType.VENICE);
							break;
						case R.id.filter_btn_cairo:
							playerView.filterBitmapList(FilterType.CAIRO);
							break;
						case R.id.filter_btn_atlanta:
							playerView.filterBitmapList(FilterType.ATLANTA);
							break;
						case R.id.filter_btn_bangkok:
							playerView.filterBitmapList(FilterType.BANGKOK);
							break;
						case R.id.filter_btn_brooklyn:
							playerView.filterBitmapList(FilterType.BROOKLYN);
							break;
						case R.id.filter_btn_seoul:
							playerView.filterBitmapList(FilterType.SEOUL);
							break;
						case R.id.filter_btn_blackandwhite:
							playerView.filterBitmapList(FilterType.BLACK_AND_WHITE);
							break;
						case R.id.filter_btn_quebec:
							playerView.filterBitmapList(FilterType.QUEBEC);
							break;
						case R.id.filter_btn_sepia:
							playerView.filterBitmapList(FilterType.SEPIA);
							break;
					}
					
					// Order matters: the reset unchecks every button, the clicked one included,
					// and only then is the clicked button checked again. Making it unclickable
					// stops a second click from toggling it off, because a ToggleButton flips its
					// own checked state on each click. So exactly one button in the set remains
					// checked.
					resetFilterToggles();
					filterButton.setChecked(true);
					filterButton.setClickable(false);
				}
			}
		};
		
		// Each button in the set gets the shared listener; a button added to filterToggles but not
		// registered here would never apply its filter.
		filterButtonBlackAndWhite.setOnClickListener(filterToggleListener);
		filterButtonRaw.setOnClickListener(filterToggleListener);
		filterButtonSepia.setOnClickListener(filterToggleListener);
		filterButtonQuebec.setOnClickListener(filterToggleListener);
		filterButtonMoscow.setOnClickListener(filterToggleListener);
		filterButtonLondon.setOnClickListener(filterToggleListener);
		filterButtonRio.setOnClickListener(filterToggleListener);
		filterButtonParis.setOnClickListener(filterToggleListener);
		filterButtonBaltimore.setOnClickListener(filterToggleListener);
		filterButtonChicago.setOnClickListener(filterToggleListener);
		filterButtonNewYork.setOnClickListener(filterToggleListener);
		filterButtonVenice.setOnClickListener(filterToggleListener);
		filterButtonCairo.setOnClickListener(filterToggleListener);
		filterButtonAtlanta.setOnClickListener(filterToggleListener);
		filterButtonBangkok.setOnClickListener(filterToggleListener);
		filterButtonBrooklyn.setOnClickListener(filterToggleListener);
		filterButtonSeoul.setOnClickListener(filterToggleListener);
	}
	
	/**
	 * Unchecks every button in filterToggles and makes each clickable again, undoing the lock left
	 * on the button that was chosen before.
	 */
	private void resetFilterToggles() {
		for (ToggleButton filterToggle : filterToggles) {
			filterToggle.setChecked(false);
			filterToggle.setClickable(true);
		}
	}
}
