package com.quavoria.main.find;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavoria.main.R;

/**
 * Four ways to find friends: Twitter, Facebook, contacts and search. The host decides what each
 * does through FindFriendsCallbacks; taps before setCallbacks are ignored.
 */
public class FindFriendsFragment extends Fragment implements View.OnClickListener {

	public interface FindFriendsCallbacks {
		void OnTwitterClick();
		void OnSearchClick();
		void OnFacebookClick();
		void OnContactClick();
	}

	private FindFriendsCallbacks mCallbacks;

	public static FindFriendsFragment newInstance() {
		return new FindFriendsFragment();
	}

	public void setCallbacks(FindFriendsCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_friends, container, false);
		view.findViewById(R.id.find_friends_twitter).setOnClickListener(this);
		view.findViewById(R.id.find_friends_facebook).setOnClickListener(this);
		view.findViewById(R.id.find_friends_contacts).setOnClickListener(this);
		view.findViewById(R.id.find_friends_search).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (mCallbacks == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.find_friends_twitter:
				mCallbacks.OnTwitterClick();
				break;
			case R.id.find_friends_facebook:
				mCallbacks.OnFacebookClick();
				break;
			case R.id.find_friends_contacts:
				mCallbacks.OnContactClick();
				break;
			case R.id.find_friends_search:
				mCallbacks.OnSearchClick();
				break;
		}
	}
}
