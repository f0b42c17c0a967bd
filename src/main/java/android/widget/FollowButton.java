/*
 * Shows a follow/unfollow toggle for one pair of users and keeps its checked state in step with
 * the server through ServerBridge. setUsers must be called first: it stores both users, wires the
 * click handler and either shows the known state at once or asks the server, whose answer arrives
 * in mIsFollowingCallback. A click sends follow or unfollow according to the new checked state and
 * hides the button until the matching callback shows it again; on failure the callback puts back
 * the earlier state. Changes are reported through OnFollowChangeListener, because the usual
 * checked-change listener is refused.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.AppUser.UserFollowState;
import com.quavoria.main.coredata.ServerBridge;

import java.util.Map;

public class FollowButton extends FontToggleButton
{

	private OnFollowChangeListener mOnFollowChangeListener;

	private AppUser currentUser;
	private AppUser followedUser;

	/**
	 * By the time onClick runs the toggle has already flipped, so isChecked() is the state the
	 * user asks for. Hiding the button first means a second click while a request is pending does
	 * nothing, because only a visible button acts.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.INVISIBLE);
				if (isChecked()) {
					ServerBridge.bridge().followUser(currentUser, followedUser, mFollowCallback);
				} else {
					ServerBridge.bridge().unfollowUser(currentUser, followedUser, mUnFollowCallback);
				}
			}
		}
	};

	/**
	 * Answers the status query sent from setUsers. The reply updates the cached state of its
	 * otherUser, but it changes this button only when that user has the same object id as the
	 * current followedUser, so a late reply for an earlier user is ignored.
	 */
	private ServerBridge.Callback mIsFollowingCallback = new ServerBridge.Callback()
	{

		@Override
		public void onSuccess(Map<String, Object> userData)
		{
			AppUser otherUser = (AppUser) AppUtils.FactSafeObjectForKey(userData, "otherUser");
			if (otherUser != null) {
				// Any responseData other than "true" (in any letter case), including null, counts
				// as not following.
				boolean isFollowing = Boolean.valueOf((String) userData.get("responseData"));
				otherUser.setIsFollowed(isFollowing ? UserFollowState.IS_FOLLOWED
				: UserFollowState.IS_NOT_FOLLOWED);

				if (followedUser != null
				&& otherUser.getObjectId() != null
				&& otherUser.getObjectId().equals(followedUser.getObjectId())) {
					setVisibility(View.VISIBLE);
					setChecked(isFollowing);

					if (mOnFollowChangeListener != null) {
						mOnFollowChangeListener.onFollowInitialized();
					}
				}
			}
		}

		@Override
		public void onFailure(Map<String, Object> userData)
		{
			setVisibility(View.VISIBLE);
		}
	};

	private ServerBridge.Callback mFollowCallback = new ServerBridge.Callback()
	{

		@Override
		public void onSuccess(Map<String, Object> userData)
		{
			setVisibility(View.VISIBLE);
			setChecked(true);

			if (mOnFollowChangeListener != null) {
				mOnFollowChangeListener.onFollowChange(followedUser.getObjectId(), UserFollowState.IS_FOLLOWED);
			}
		}

		// On failure the checked state goes back to unfollowed, undoing the toggle made by the
		// click.
		@Override
		public void onFailure(Map<String, Object> userData)
		{
			setVisibility(View.VISIBLE);
			setChecked(false);
		}
	};

	private ServerBridge.Callback mUnFollowCallback = new ServerBridge.Callback()
	{

		@Override
		public void onSuccess(Map<String, Object> userData)
		{
			setVisibility(View.VISIBLE);
			setChecked(false);

			if (mOnFollowChangeListener != null) {
				mOnFollowChangeListener.onFollowChange(followedUser.getObjectId(), UserFollowState.IS_NOT_FOLLOWED);
			}
		}

		@Override
		public void onFailure(Map<String, Object> userData)
		{
			setVisibility(View.VISIBLE);
			setChecked(true);
		}
	};

	public FollowButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FollowButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FollowButton(Context context)
	{
		super(context);
	}

	public void setUsers(AppUser current, AppUser followed)
	{
		currentUser = current;
		followedUser = followed;
		
		setOnClickListener(mClickListener);
		setVisibility(View.INVISIBLE);
		
		// Nothing is shown when both users have the same id. A null user, or a null id on current,
		// throws here and also leaves the button hidden.
		try {
			if (current.getObjectId().equals(followed.getObjectId())) {
				return;
			}
		} catch (NullPointerException e) {
			if (e != null) {
				AppUtils.log(e.getMessage());
			}
			return;
		}

		// Only an unknown state goes to the server; a known state is shown at once with no
		// request, and any other value keeps the button hidden.
		if (followedUser.getIsFollowed() == UserFollowState.IS_FOLLOWED_UNKNOWN) {
			ServerBridge.bridge().isFollowingUser(currentUser, followedUser, mIsFollowingCallback);
		} else if (followedUser.getIsFollowed() == UserFollowState.IS_FOLLOWED) {
			setVisibility(View.VISIBLE);
			setChecked(true);
		} else if (followedUser.getIsFollowed() == UserFollowState.IS_NOT_FOLLOWED) {
			setVisibility(View.VISIBLE);
			setChecked(false);
		}
	}

	public OnFollowChangeListener getOnFollowChangeListener()
	{
		return mOnFollowChangeListener;
	}

	public void setOnFollowChangeListener(OnFollowChangeListener onFollowChangeListener)
	{
		this.mOnFollowChangeListener = onFollowChangeListener;
	}

	/**
	 * Always throws, so callers must observe changes through setOnFollowChangeListener.
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		throw new UnsupportedOperationException();
	}

	public interface OnFollowChangeListener
	{
		public void onFollowInitialized();

		public void onFollowChange(String objectId, UserFollowState followState);
	}
}
