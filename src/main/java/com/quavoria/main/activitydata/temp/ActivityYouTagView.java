/*
 * Renders one tag activity entry: the acting user's picture and name, the elapsed time, and the
 * first tagged cinemagraph's name and thumbnail. init inflates the layout and loads the two
 * overlay drawables and the loading bitmap once. It also attaches one shared listener to both the
 * row and the cinemagraph image. setImageFetcher must be called before setData, which loads both
 * images through the fetcher.
 */
package com.quavoria.main.activitydata.temp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.TagActivity;
import com.quavoria.main.coredata.Cinemagraph;

public class ActivityYouTagView extends LinearLayout {
	
	private TagActivity mData = null;
	private ImageFetcher mImageFetcher;
	
	private ActivityItem.CineDetailsCallback cineDetailsCallback;

	private TextView txtTime, txtUser;
	private TextView txtCine1;
	private ImageView imgUser, imgCine1;
	
	private Drawable userOverlay, cineOverlay;
	private Bitmap loadingBitmap;
	
	public ActivityYouTagView(Context context) {
		super(context);
		init(context);
	}
	
	public ActivityYouTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_item_you_tag, this);
		
		setBackgroundResource(R.drawable.activity_item_background);
		
		userOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
		cineOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow_grid);
		// The cast requires the resource to be a BitmapDrawable; the bitmap goes to loadImage as
		// an extra argument for cinemagraph thumbnails only.
		loadingBitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon_cine_loading)).getBitmap();
		
		txtTime = (TextView)findViewById(R.id.activity_item_time);
		imgUser = (ImageView)findViewById(R.id.activity_item_user_image);
		txtUser = (TextView)findViewById(R.id.activity_item_user);
		txtCine1 = (TextView)findViewById(R.id.activity_item_cine1);
		imgCine1 = (ImageView)findViewById(R.id.activity_item_cine1_image);

		OnClickListener cineListListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The size check keeps a tap on an entry with no cinemagraphs from reaching
				// get(0).
				if ((mData != null) && (cineDetailsCallback != null) && (mData.getCines().size() > 0))
					cineDetailsCallback.onCineDetailsClicked(mData.getCines().get(0));
			}
		};

		
		setOnClickListener(cineListListener);
		imgCine1.setOnClickListener(cineListListener);

	}
	
	public void setCineDetailsCallback(ActivityItem.CineDetailsCallback callback) {
		cineDetailsCallback = callback;
	}

	public void setImageFetcher(ImageFetcher fetcher) {
		mImageFetcher = fetcher;
	}
	
	public void setData(TagActivity newData) {	
		mData = newData;
		
		txtTime.setText(newData.getTimePassedAsString());
		mImageFetcher.loadImage(newData.getActor().getProfilePictureUrl(), imgUser, userOverlay);
		txtUser.setText(newData.getActor().getName());
		// With no cinemagraphs the image is set INVISIBLE rather than GONE, so it keeps its layout
		// space. txtCine1 keeps whatever text an earlier setData call left.
		if (newData.getCines().size() > 0) {
			txtCine1.setText(newData.getCines().get(0).name);
			mImageFetcher.loadImage(newData.getCines().get(0).getThumbUrl(), imgCine1, cineOverlay, loadingBitmap);
			imgCine1.setVisibility(View.VISIBLE);
		} else
			imgCine1.setVisibility(View.INVISIBLE);
	}
}
