/*
 * Shows one switch per push-notification category and keeps them in step with the app's
 * PushSettings object. onCreate fetches that object, and onCreateView sets each switch from it
 * before attaching this fragment as the single listener. Each toggle writes the one matching flag,
 * asks PushSettings to update the server, and saves app data locally.
 */
package com.quavoria.main.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quavoria.main.AppUtils;
import com.quavoria.main.PushSettings;
import com.quavoria.main.R;

public class SettingsNotificationsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	
	private PushSettings pushSettings;

	private View vFriendCreates, vSomeoneLikes, vSomeoneReposts, vSomeoneComments, vSomeoneFollows;
	private Switch swtFriendCreates, swtSomeoneLikes, swtSomeoneReposts, swtSomeoneComments, swtSomeoneFollows;
	
	
	public SettingsNotificationsFragment() {
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched in onCreate so it is ready before onCreateView reads the flags from it.
		pushSettings = AppUtils.FactAppData().getPushSettings();
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;

		View v = inflater.inflate(R.layout.settings_notifications, container, false);
		
		vFriendCreates = v.findViewById(R.id.settings_friend_creates);
		swtFriendCreates = (Switch)v.findViewById(R.id.settings_switch_friend_creates);
		vSomeoneLikes = v.findViewById(R.id.settings_someone_likes);
		swtSomeoneLikes = (Switch)v.findViewById(R.id.settings_switch_someone_likes);
		vSomeoneReposts = v.findViewById(R.id.settings_someone_reposts);
		swtSomeoneReposts = (Switch)v.findViewById(R.id.settings_switch_someone_reposts);
		vSomeoneComments = v.findViewById(R.id.settings_someone_comments);
		swtSomeoneComments = (Switch)v.findViewById(R.id.settings_switch_someone_comments);
		vSomeoneFollows = v.findViewById(R.id.settings_someone_follows);
		swtSomeoneFollows = (Switch)v.findViewById(R.id.settings_switch_someone_follows);
		
		// Checked states are set before the listener is attached below, so filling them in sends
		// no server update and no save.
		swtFriendCreates.setChecked(pushSettings.isCreationsEnabled());
		swtSomeoneLikes.setChecked(pushSettings.isLikesEnabled());
		swtSomeoneReposts.setChecked(pushSettings.isRepostsEnabled());
		swtSomeoneComments.setChecked(pushSettings.isCommentsEnabled());
		swtSomeoneFollows.setChecked(pushSettings.isFollowsEnabled());
		
		swtFriendCreates.setOnCheckedChangeListener(this);
		swtSomeoneLikes.setOnCheckedChangeListener(this);
		swtSomeoneReposts.setOnCheckedChangeListener(this);
		swtSomeoneComments.setOnCheckedChangeListener(this);
		swtSomeoneFollows.setOnCheckedChangeListener(this);
		
		

		return v;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// One listener serves all five switches and picks the flag by view id; an id outside these
    	// cases changes no flag but still triggers the server update and save.
    	switch (buttonView.getId()) {
		case R.id.settings_switch_friend_creates:
			pushSettings.setCreationsEnabled(isChecked);
			break;
		case R.id.settings_switch_someone_likes:
			pushSettings.setLikesEnabled(isChecked);
			break;
		case R.id.settings_switch_someone_reposts:
			pushSettings.setRepostsEnabled(isChecked);
			break;
		case R.id.settings_switch_someone_comments:
			pushSettings.setCommentsEnabled(isChecked);
			break;
		case R.id.settings_switch_someone_follows:
			pushSettings.setFollowsEnabled(isChecked);
			break;
		}

    	// The server update runs after every toggle and its result is only logged, so a failed
    	// update leaves the local flag changed and the switch as tapped.
    	pushSettings.updateServer(new PushSettings.Callback() {
			@Override
			public void onSuccess() {
				AppUtils.log("Server updated");
			}
			@Override
			public void onFailure() {
				AppUtils.log("Server not updated");
			}
		});
    	
    	// The local save happens here rather than in the callbacks, so it does not depend on the
    	// server result.
    	AppUtils.FactAppData().save();
	}
	
}
