/*
 * Binds AppUser objects to recycled people_item rows that show a thumbnail, a name and a follow
 * button. Each row is tagged with its position, so the one shared row listener can map a click
 * back to its user. Row clicks go to UserProfileCallback, and follow changes are matched to a list
 * index by object id and then passed to OnFollowChangeCallback. While either callback is unset,
 * its events are ignored.
 */
package com.quavoria.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FollowButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.utils.CineLocations;

import java.util.Collection;
import java.util.List;

public class PeopleAdapter extends ArrayAdapter<AppUser> {
	
	public static interface UserProfileCallback {
		public void onUserClicked(AppUser user);
	}
	
	public static interface OnFollowChangeCallback {
		public void onFollowStateChanged(int index, AppUser.UserFollowState newState);
		public void onUpdated();
	}

	private LayoutInflater inflater;
	private final Drawable overlay;
	private UserProfileCallback userProfileCallback;
	private OnFollowChangeCallback followChangeCallback;


	public PeopleAdapter(Context context, List<AppUser> users) {
		super(context, R.layout.people_item, users);
		inflater = LayoutInflater.from(context);
		overlay = context.getResources().getDrawable( R.drawable.overlay_shadow );
	}
	
	public void setUserProfileCallback(UserProfileCallback userProfileCallback) {
		this.userProfileCallback = userProfileCallback;
	}
	
	public void setOnFollowChangeCallback(OnFollowChangeCallback followChangeCallback) {
		this.followChangeCallback = followChangeCallback;
	}
	
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position comes from the tag written in getView, so it follows the row's current
			// binding even after the row is recycled.
			if (PeopleAdapter.this.userProfileCallback != null)
				userProfileCallback.onUserClicked(getItem((Integer) v.getTag(R.id.people_item_user)));
		}
	};
	
	FollowButton.OnFollowChangeListener followClickListener = new FollowButton.OnFollowChangeListener() {
		
		@Override
		public void onFollowInitialized() {
			if (followChangeCallback != null) {
				followChangeCallback.onUpdated();
			}
		}
		
		@Override
		public void onFollowChange(String objectId, AppUser.UserFollowState state) {
			// A linear scan reports only the first user whose object id matches; when no user
			// matches, no callback fires.
			for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getObjectId().equals(objectId)) {
					if (followChangeCallback != null) {
						followChangeCallback.onFollowStateChanged(i, state);
						followChangeCallback.onUpdated();
					}
					break;
				}
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;
		
		// A new row gets a holder stored as its default tag, and recycled rows reuse that holder,
		// so each child view is looked up only once.
		if (row == null) {
			row = inflater.inflate(R.layout.people_item, parent, false);
			holder = new ItemHolder(row);
			row.setTag(holder);
		}
		else
			holder = (ItemHolder) row.getTag();
		
		AppUser item = getItem(position);
		
		try
		{
			// A NullPointerException during the image load is only logged, and binding continues
			// with the name and the follow button.
			CineLocations.getThumbnailCache().loadImage( item.getProfilePictureUrl(), holder.getImage(), overlay );
		}
		catch (NullPointerException e)
		{
			if (e != null)
			{
				AppUtils.log(e.getMessage());
			}
		}
		
		holder.getUser().setText( item.getName() );
		
		holder.getFollow().setUsers(AppUtils.FactAppUser(), item);
		
		try
		{
			// The signed-in user's own row hides the follow button's parent. If this chain throws,
			// the visibility left from the row's previous binding stays in place.
			if(AppUtils.FactAppUser().getObjectId().equals(item.getObjectId()))
			{
				((View)holder.getFollow().getParent()).setVisibility( View.GONE );	
			}
			else
			{
				((View)holder.getFollow().getParent()).setVisibility( View.VISIBLE );
			}
		}
		catch (NullPointerException e)
		{
			if (e != null)
				AppUtils.log(e.getMessage());
		}
		
		holder.getFollow().setTag(R.id.people_item_follow, position);
		holder.getFollow().setOnFollowChangeListener(followClickListener);
		
		row.setOnClickListener(rowClickListener);
		// This is a keyed tag, kept separate from the holder stored as the row's default tag, so
		// both can be set on the same row.
		row.setTag(R.id.people_item_user, position);
		row.setFocusable(false);
		// Alternates the background level: position 0 gets level 1 and position 1 gets level 0.
		row.getBackground().setLevel((position+1)%2);
		
		return row;
	}
	
	@Override
	public void addAll(Collection<? extends AppUser> collection) {
		for (AppUser object : collection) {
			add(object);
		}
		notifyDataSetChanged();		
	}
	
	@Override
	public void clear() {
		super.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Each child view is found on first access and then cached for later binds of the same row.
	 */
	private class ItemHolder {
		private ImageView image;
		private TextView user;
		private FollowButton follow;
		private View base;
		
		public ItemHolder(View base) {
			this.base = base;
		}
		
		public ImageView getImage() {
			if (image == null)
				image = (ImageView) base.findViewById(R.id.people_item_user_image);
			return image;
		}
		
		public TextView getUser() {
			if (user == null)
				user = (TextView) base.findViewById(R.id.people_item_user);
			return user;
		}
		
		public FollowButton getFollow() {
			if (follow == null)
				follow = (FollowButton) base.findViewById(R.id.people_item_follow);
			return follow;
		}
	}

}
