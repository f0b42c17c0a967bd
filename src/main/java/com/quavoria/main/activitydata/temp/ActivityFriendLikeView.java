/*
 * Renders one friend-like activity row: the friend's picture and name, a strip of liked
 * cinemagraph thumbnails sized to the screen width, and a count of the liked items that did not
 * fit. init inflates the layout, loads the overlays and the placeholder bitmap, and attaches one
 * click handler for the whole row. setData stores the LikeActivity in mData and rebinds every
 * widget. The handler reads mData at tap time and passes the full cinemagraph list to the
 * callback. All images go through the ImageFetcher supplied by setImageFetcher.
 */
package com.quavoria.main.activitydata.temp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.LikeActivity;

public class ActivityFriendLikeView extends LinearLayout
{
	private int imageCount;
	/**
	 * Separate overlays are used for the friend's avatar and for the cinemagraph thumbnails.
	 */
	private Drawable userOverlay;
	private Drawable cineOverlay;
	private String otherFormat;
	/**
	 * Placeholder passed to the fetcher for cinemagraph thumbnails only; the friend's avatar is
	 * loaded with null instead.
	 */
	private Bitmap loadingBitmap;

	private ImageFetcher mImageFetcher;

	private TextView txtTime;
	private ImageView imgFriend;
	private TextView txtFriend;
	private LinearLayout llCines;
	private TextView txtOthers;

	private ActivityItem.CineListCallback cineListCallback;

	private LikeActivity mData = null;

	public ActivityFriendLikeView(Context context)
	{
		super(context);

		init(context);
	}

	public ActivityFriendLikeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.activity_item_friend_like, this);

		this.setBackgroundResource(R.drawable.activity_item_background);

		otherFormat = this.getContext().getString(R.string.activity_other_cines);
		userOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
		cineOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow_grid);
		loadingBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_cine_loading)).getBitmap();

		int imageSize = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_size));
		int imageMargin = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_margin));
		// Same fit rule as the follow row: width 720, size 100 and margin 4 give (720 - 8) / 108 =
		// 6 thumbnails.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		// number of thumbnails that fit across the screen
		imageCount = (screenSize.x - 2 * imageMargin) / (imageSize + 2 * imageMargin);

		txtTime = (TextView) findViewById(R.id.activity_item_time);
		imgFriend = (ImageView) findViewById(R.id.activity_item_friend_image);
		txtFriend = (TextView) findViewById(R.id.activity_item_friend);
		llCines = (LinearLayout) findViewById(R.id.activity_item_cines);
		txtOthers = (TextView) findViewById(R.id.activity_item_others);

		// Only the row itself is clickable, and any tap reports every liked cinemagraph, not just
		// the ones shown.
		OnClickListener cineListListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mData != null && cineListCallback != null)
				{
					cineListCallback.onCineListClicked(mData.getCines());
				}
			}
		};
		this.setOnClickListener(cineListListener);
	}

	public void setCineListCallback(ActivityItem.CineListCallback cineListCallback)
	{
		this.cineListCallback = cineListCallback;
	}

	public void setImageFetcher(ImageFetcher imageFetcher)
	{
		mImageFetcher = imageFetcher;
	}

	public void setData(LikeActivity data)
	{
		// Stored before binding so that the row click handler sees the current activity.
		mData = data;

		txtTime.setText(data.getTimePassedAsString());

		loadImage(data.getActor().getProfilePictureUrl(), imgFriend, userOverlay, null);
		txtFriend.setText(data.getActor().getName());

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Removes the thumbnails left by a previous binding of a recycled row.
		llCines.removeAllViews();
		for (int i = 0; i < Math.min(data.getCines().size(), imageCount); i++)
		{
			ImageView imgCine = (ImageView) inflater.inflate(R.layout.activity_image_cine, llCines, false);
			loadImage(data.getCines().get(i).getThumbUrl(), imgCine, cineOverlay, loadingBitmap);
			llCines.addView(imgCine);
		}

		// Counts only the cinemagraphs without a thumbnail: 9 liked with imageCount 6 shows 3.
		// Visibility is set on the parent of txtOthers, so the container holding it appears or
		// disappears with it.
		if (data.getCines().size() > imageCount)
		{
			((View) txtOthers.getParent()).setVisibility(View.VISIBLE);
			txtOthers.setText(String.format(otherFormat, data.getCines().size() - imageCount));
		}
		else
		{
			((View) txtOthers.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Only a NullPointerException is caught, for example when setImageFetcher was never called.
	 * Any other exception from the fetcher propagates to setData.
	 */
	public void loadImage(Object picUrl, ImageView imageView, Drawable overlay, Bitmap loadingBitmap)
	{
		try
		{
			mImageFetcher.loadImage(picUrl, imageView, overlay, loadingBitmap);
		}
		catch (NullPointerException e)
		{
			if(e != null)
				AppUtils.log(e.getMessage());
		}
	}

}
