/*
 * Shows one user's cines under a header of picture, name and counts. newInstance stores the user
 * and uses its name as the title. onCreate asks the server for fresh user data, and the reply
 * retitles the screen and refills the header. onCreateView adds the header once and wires its
 * buttons to push people and message screens. bindHeader fills the header whenever the view or the
 * data changes.
 */
package com.quavoria.main.feedreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FollowButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.PeopleFragment;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.AppUserCallback;
import com.quavoria.main.coredata.UserDataSource;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.utils.CineLocations;

/**
 * A user's cines under a header with the user's picture, name and counts. The app user sees all
 * of their own creations, anyone else only the public ones.
 */
public class ProfileFeedFragment extends FeedFragment {
	/**
	 * Inflated once in onCreateView and kept for the fragment's life; while it is null, bindHeader
	 * fills nothing.
	 */
	private View mHeader;

	/**
	 * The user must not be null; its current name becomes the title, which the server reply in
	 * onCreate replaces with the refreshed name.
	 */
	public static ProfileFeedFragment newInstance(AppUser user) {
		ProfileFeedFragment f = new ProfileFeedFragment();
		f.mUser = user;

		Bundle args = new Bundle();
		args.putString("title", user.getName());
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names and counts are fetched again ("userInfo"); a user known only by id (a deep link)
		// gets them here first.
		mUser.updateWithServer(new AppUserCallback() {
			@Override
			public void didUpdateFromServerForAppUser(AppUser user) {
				// The menu is rebuilt only while attached to an activity, since the reply can
				// arrive after the fragment has left it.
				getArguments().putString("title", user.getName());
				bindHeader();
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}

			// On failure the header keeps the values the user already held.
			@Override
			public void failedToUpdateFromServerForAppUser(AppUser user) {
			}

			@Override
			public void didCreateQuavoriaAccountForUser(AppUser appUser) {
			}

			@Override
			public void failedToCreateQuavoriaAccountForUser(AppUser user, AppUser.AppUserAuthError error) {
			}
		});
	}

	@Override
	public CinemagraphDataSource getCinemagraphDataSource() {
		// Your own profile lists every creation, another user's profile only the public ones;
		// bindHeader counts the same way.
		if (mUser.isCurrentUser())
			return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCreation, mUser);
		return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemotePublicCreations, mUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = super.onCreateView(inflater, container, savedInstanceState);
		// The list keeps its header across view recreation, so it is added once.
		if (mHeader == null) {
			ListView list = (ListView) content.findViewById(android.R.id.list);
			mHeader = inflater.inflate(R.layout.main_profile_header, list, false);
			// The header carries no data object and is not selectable as a list item.
			list.addHeaderView(mHeader, null, false);

			mHeader.findViewById(R.id.main_profile_following).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPeople(UserDataSource.Kind.Friends);
				}
			});
			mHeader.findViewById(R.id.main_profile_followers).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPeople(UserDataSource.Kind.Followers);
				}
			});
			mHeader.findViewById(R.id.main_profile_message).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DirectMessageFragment fragment = DirectMessageFragment.newInstance(mUser, null);
					((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
				}
			});
			((FollowButton) mHeader.findViewById(R.id.main_profile_follow)).setUsers(AppUtils.FactAppUser(), mUser);
		}
		// Runs on every view creation, so a recreated view shows the counts from the latest server
		// reply.
		bindHeader();
		return content;
	}

	private void showPeople(UserDataSource.Kind kind) {
		PeopleFragment fragment = PeopleFragment.newInstance(mUser, kind, false);
		((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
	}

	private void bindHeader() {
		// Called both from onCreateView and from the server reply, which may come before the view
		// exists or after the fragment is detached.
		if (mHeader == null || !isAdded())
			return;
		// Each count is passed twice, once to choose the plural form and once as the format
		// argument; for example, a public count of 1 picks the singular form.
		boolean isMe = mUser.isCurrentUser();
		String name = mUser.getName();
		((TextView) mHeader.findViewById(R.id.main_profile_name)).setText(name != null ? name : "");
		((TextView) mHeader.findViewById(R.id.main_profile_cines)).setText(getResources().getQuantityString(R.plurals.main_profile_cines,
				isMe ? mUser.getAllCreationsCount() : mUser.getPublicCreationsCount(),
				isMe ? mUser.getAllCreationsCount() : mUser.getPublicCreationsCount()));
		((TextView) mHeader.findViewById(R.id.main_profile_following)).setText(getString(R.string.main_profile_following, mUser.getFriendsCount()));
		((TextView) mHeader.findViewById(R.id.main_profile_followers)).setText(getResources().getQuantityString(R.plurals.main_profile_followers,
				mUser.getFollowersCount(), mUser.getFollowersCount()));
		mHeader.findViewById(R.id.main_profile_message).setVisibility(isMe ? View.GONE : View.VISIBLE);

		ImageView image = (ImageView) mHeader.findViewById(R.id.main_profile_image);
		// Without a URL or a thumbnail cache the placeholder is set, which also replaces a picture
		// left from an earlier bind.
		if (mUser.getProfilePictureUrl() != null && CineLocations.getThumbnailCache() != null) {
			CineLocations.getThumbnailCache().loadImage(mUser.getProfilePictureUrl(), image, null);
		} else {
			image.setImageResource(R.drawable.icon_profile_nophoto);
		}
	}
}
