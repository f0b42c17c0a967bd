/*
 * Keeps three Facebook sharing options as boolean fields and shows each one as a row with a
 * switch. The defaults are set once in onCreate, and each rebuilt view checks its switches from
 * these fields. Tapping a row flips its field and pushes the new value to the switch. Toggling a
 * switch directly writes its state back to the field, so both paths keep the field and the switch
 * equal.
 */
package com.quavoria.main.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quavoria.main.R;

public class SettingsFacebookFragment extends Fragment {

	/**
	 * Set in onCreate and changed only by the row and switch listeners below. They outlive the
	 * views, which are replaced on every onCreateView.
	 */
	private boolean addTimeline;
	private boolean sendLikes;
	private boolean sendFollows;

	private View vAddTimeline;
	private View vSendLikes; 
	private View vSendFollows;

	private Switch swtAddTimeline;
	private Switch swtSendLikes;
	private Switch swtSendFollows;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addTimeline = false;
		this.sendLikes = true;
		this.sendFollows = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		View view = null;
		// Without a container the fragment has no place in the layout, so no view is inflated and
		// null is returned.
		if(container == null) {
			return view;
		}
		
		view = inflater.inflate(R.layout.settings_facebook, container, false);
		vAddTimeline = view.findViewById(R.id.settings_add_timeline);
		swtAddTimeline = (Switch) view.findViewById(R.id.settings_switch_add_timeline);
	    
	    vSendLikes = view.findViewById(R.id.settings_send_likes);
		swtSendLikes = (Switch) view.findViewById(R.id.settings_switch_send_likes);
		vSendFollows = view.findViewById(R.id.settings_send_follows);
		swtSendFollows = (Switch) view.findViewById(R.id.settings_switch_send_follows);
		
		// Done before the listeners are set, so setting the switches from the fields does not fire
		// them.
		swtAddTimeline.setChecked(addTimeline);
    	swtSendLikes.setChecked(sendLikes);
    	swtSendFollows.setChecked(sendFollows);
		
		vAddTimeline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: with addTimeline false, a tap makes it true and checks the switch. The
				// check fires the listener below, which stores the same true value again.
				addTimeline = !addTimeline;
				swtAddTimeline.setChecked(addTimeline);
			}
		});
		swtAddTimeline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				addTimeline = isChecked;
			}
		});
		
		vSendLikes.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				sendLikes = !sendLikes;
				swtSendLikes.setChecked(sendLikes);
			}
		});
		swtSendLikes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				sendLikes = isChecked; 
			}
		});
		
		vSendFollows.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				sendFollows = !sendFollows;
				swtSendFollows.setChecked(sendFollows);
			}
		});
		swtSendFollows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				sendFollows = isChecked; 
			}
		});
		
		// Needed for onCreateOptionsMenu below to be called for this fragment.
		setHasOptionsMenu(true);
		
		return view;
	} 
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the menu items that belong to no group while this screen is shown.
		menu.removeGroup(Menu.NONE);
	}
	
}
