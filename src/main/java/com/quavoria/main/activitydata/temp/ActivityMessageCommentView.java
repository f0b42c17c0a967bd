/*
 * Renders one activity row for a comment that was left on a cine, showing the time, the cine's
 * first comment, the new comment and the author's avatar and name. Callers supply an ImageFetcher
 * and callbacks through the setters and then call setData. The click listeners read mData and the
 * callbacks only when a tap happens, so a tap does nothing until setData has stored non-null data
 * and the matching callback is set. Tapping the row opens a reply; tapping the avatar or name
 * opens the author's profile.
 */
package com.quavoria.main.activitydata.temp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.CommentActivity;

public class ActivityMessageCommentView extends LinearLayout {

	private TextView txtTime;
	private ImageView imgUser;
	private TextView txtUser;
	private TextView txtMessage;
	private TextView txtCine;

	/**
	 * Stays null until the first setData call with non-null data, and the click listeners test it
	 * so taps before binding are ignored.
	 */
	private CommentActivity mData = null;
	private ImageFetcher mImageFetcher;
	private Drawable overlay;

	private ActivityItem.UserProfileCallback userProfileCallback;
	private ActivityItem.MessageReplyCallback messageReplyCallback;

	public ActivityMessageCommentView(Context context) {
		super(context);
		init(context);
	}

	public ActivityMessageCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_item_message_comment, this);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.activity_item_background);

		// Loaded once per view and reused on every setData call as the overlay drawn over the
		// avatar.
		overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);

		txtTime = (TextView) findViewById(R.id.activity_item_time);
		txtCine = (TextView) findViewById(R.id.activity_item_cine);
		txtMessage = (TextView) findViewById(R.id.activity_item_message);
		imgUser = (ImageView) findViewById(R.id.activity_item_user_image);
		txtUser = (TextView) findViewById(R.id.activity_item_user);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && messageReplyCallback != null) {
					// Only the first cine in the list is passed on, together with the comment
					// text.
					messageReplyCallback.onMessageReplyClicked(mData.getCines().get(0), mData.getComment());
				}
			}
		});

		OnClickListener userListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && userProfileCallback != null) {
					userProfileCallback.onUserProfileClicked(mData.getActor());
				}
			}
		};

		imgUser.setOnClickListener(userListener);
		txtUser.setOnClickListener(userListener);
	}

	public void setMessageReplyCallback(ActivityItem.MessageReplyCallback messageReplyCallback) {
		this.messageReplyCallback = messageReplyCallback;
	}

	public void setUserProfileCallback(ActivityItem.UserProfileCallback userProfileCallback) {
		this.userProfileCallback = userProfileCallback;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
	}

	public void setData(CommentActivity data) {
		// Rows with no data are left untouched; a missing comment shows the placeholders below.
		if (data == null) return;

		try {
			// Stored before any getter runs, so even when the binding below fails, later taps
			// still act on this new data.
			mData = data;
			txtTime.setText(data.getTimePassedAsString());
			// The cine line shows the first comment of the first cine, run through SpannedMessage
			// before display.
			txtCine.setText(new SpannedMessage(data.getCines().get(0).comments.get(0)).setSpans().getMessage());
			txtMessage.setText(new SpannedMessage(data.getComment()).setSpans().getMessage());
			// setImageFetcher must have been called first; with no fetcher this call throws a
			// NullPointerException and the catch block shows the placeholders.
			mImageFetcher.loadImage(data.getActor().getProfilePictureUrl(), imgUser, overlay);
			txtUser.setText(data.getActor().getName());
		} catch (NullPointerException e) {
			txtTime.setText("???");
			txtCine.setText("null");
			txtMessage.setText("null");
			// The author's name is still shown when an actor exists, even though the other texts
			// fall back to placeholders.
			txtUser.setText(data.getActor() != null ? data.getActor().getName() : "null");
		}
	}

}
