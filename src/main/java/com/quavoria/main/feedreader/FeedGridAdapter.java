/*
 * Lays out cinemagraph thumbnails as a grid by turning the flat list into list rows of COLUMNS
 * images each. The constructor derives the column count and square image size from the screen
 * width and a thumbnail dimension. getCount reports rows, and getView fills row position with the
 * items starting at position*COLUMNS. Each image's tag holds its cinemagraph, which the shared
 * click listener passes to the OnCineClickCallback.
 */
package com.quavoria.main.feedreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.utils.CineLocations;

import java.util.ArrayList;

public class FeedGridAdapter extends ArrayAdapter<Cinemagraph> {
	
	/**
	 * This is the same list handed to the superclass, so add() writes straight into the adapter's
	 * backing data and a notify is enough to show it.
	 */
	private final ArrayList<Cinemagraph> data;
	private final int COLUMNS;
	private final int MARGIN = 5;
	private final int IMAGE_SIZE;
	private Drawable mOverlay;
	private final OnCineClickCallback mCallback;
	private Bitmap mLoader;
	
	public FeedGridAdapter(Context context, int textViewResourceId,
			ArrayList<Cinemagraph> cinemagraphs, OnCineClickCallback callback) {
		super(context, textViewResourceId, cinemagraphs);
		data = cinemagraphs;
		mCallback = callback;
		
		final int base_size = Math.round(context.getResources().getDimension(R.dimen.image_cache_thumbnail_size));
		//Figure out how many columns we can put on screen
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Example: on a 1080-px-wide screen with a 200-px base size, the usable width is 1080-10 =
		// 1070, columns = 1070/(200+10) = 5, and the image size = 1070/5 - 10 = 204.
		size.x -= MARGIN*2;
		COLUMNS = size.x / (base_size+MARGIN*2);
		IMAGE_SIZE = (size.x / COLUMNS) - (MARGIN*2);
		mOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow_grid);
		mLoader = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon_cine_loading)).getBitmap();
	}
	
	@Override
	public int getCount() {
		// Rows needed, rounded up: 11 items in 3 columns give 11/3 + 1 = 4 rows.
		return ((data.size()/COLUMNS) + (data.size() % COLUMNS == 0 ? 0 : 1));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// rows are not recycled; a new one is built on every call
		LinearLayout row = null;
		if (convertView == null || !(row instanceof LinearLayout)) {
			row = new LinearLayout(getContext());
			row.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
			params.leftMargin = MARGIN;
			params.rightMargin = MARGIN;
			params.topMargin = MARGIN;
			params.bottomMargin = MARGIN;
			for (int i=0; i<COLUMNS; i++) {
				ImageView image = new ImageView(getContext());
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setAdjustViewBounds(true);
				image.setLayoutParams(params);
				image.setOnClickListener(onClickListener);
				row.addView(image);
			}
		}
		for (int i=0; i < COLUMNS; i++) {
			
			// Cells past the end of data are left untouched, so the surplus images in the last row
			// stay empty.
			if ((i+(COLUMNS*position)) <= data.size()-1)
			{
				ImageView image = (ImageView) row.getChildAt(i);
				// Cleared before loading so that a failed load leaves the cell blank.
				image.setImageDrawable(null);
				image.setTag(null);
				
				if (i < data.size() - (COLUMNS*position)) {
					Cinemagraph cine = data.get(i + (COLUMNS*position));
					try {
						// Local cinemagraphs get a video-frame thumbnail decoded from the movie
						// file. Remote ones load through the shared cache, with the loading bitmap
						// as a placeholder.
						if (cine.isLocal()) {
							final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(cine.finalMovieFilePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
							image.setImageBitmap(thumb);
						} else {
							CineLocations.getThumbnailCache().loadImage(cine.getThumbUrl(), image, mOverlay, mLoader);
						}
					} catch (Exception e) {
						// Any exception here is only logged. The tag is still set afterwards, so
						// the cell stays clickable.
						AppUtils.log("Error setting thumbnail in grid view");
					}
					image.setTag(cine);
				}
			}
		}
		return row;
	}
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Empty cells have a null tag and ignore taps.
			if (v.getTag() != null && mCallback != null) {
				mCallback.onCineClicked((Cinemagraph)v.getTag());
			}
		}
	};
	
	@Override
	public void add(Cinemagraph object) {
		data.add(object);
		notifyDataSetChanged();
	}
	
	public interface OnCineClickCallback {
		public void onCineClicked(Cinemagraph cine);
	}
}
