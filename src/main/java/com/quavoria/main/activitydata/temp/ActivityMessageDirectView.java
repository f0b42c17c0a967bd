/*
 * Renders one activity row for a direct message, showing the time, the message text and the
 * sender's avatar and name. Callers supply an ImageFetcher and callbacks through the setters and
 * then call setData. The listeners read mData and the callbacks only when a tap happens, so taps
 * before binding, or taps with no callback set, do nothing. Tapping the row opens a reply and
 * tapping the avatar or name opens the sender's profile.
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
import com.quavoria.main.activitydata.DirectMessageActivity;

public class ActivityMessageDirectView extends LinearLayout {

	private TextView txtTime;
	private ImageView imgUser;
	private TextView txtUser;
	private TextView txtMessage;

	/**
	 * Null until setData receives non-null data; each click listener checks it before calling
	 * back.
	 */
	private DirectMessageActivity mData = null;
	private ImageFetcher mImageFetcher;
	private Drawable overlay;

	private ActivityItem.UserProfileCallback userProfileCallback;
	private ActivityItem.MessageReplyCallback messageReplyCallback;

	public ActivityMessageDirectView(Context context) {
		super(context);
		init(context);
	}

	public ActivityMessageDirectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_item_message_direct, this);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.activity_item_background);

		overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);

		txtTime = (TextView) findViewById(R.id.activity_item_time);
		txtMessage = (TextView) findViewById(R.id.activity_item_message);
		imgUser = (ImageView) findViewById(R.id.activity_item_user_image);
		txtUser = (TextView) findViewById(R.id.activity_item_user);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && messageReplyCallback != null) {
					// A direct message has no cine, so the reply callback always receives null in
					// that position.
					messageReplyCallback.onMessageReplyClicked(null, mData.getComment());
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

	public void setData(DirectMessageActivity data) {
		// Rows with no data are left untouched; a missing comment shows the placeholders below.
		if (data == null) return;

		try {
			// Assigned before the getters run, so taps use this data even if the binding below
			// falls into the catch block.
			mData = data;
			txtTime.setText(data.getTimePassedAsString());
			txtMessage.setText(new SpannedMessage(data.getComment()).setSpans().getMessage());
			// Needs the fetcher from setImageFetcher; without it the call throws and the
			// placeholders are shown instead.
			mImageFetcher.loadImage(data.getActor().getProfilePictureUrl(), imgUser, overlay);
			txtUser.setText(data.getActor().getName());
		} catch (NullPointerException e) {
			txtTime.setText("???");
			txtMessage.setText("null");
			// Unlike the comment row, the name is replaced unconditionally here, even when an
			// actor exists.
			txtUser.setText("null");
		}
	}

}
