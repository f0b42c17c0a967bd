/*
 * Adapts a list of cinemagraphs to FeedRow views for a feed list. getView reuses or creates a row,
 * records every row it hands out in a caller-supplied list, binds the cinemagraph and the
 * creator's thumbnail, and marks the first row ready for playback once per fill. clear() rearms
 * that first-row autoplay, and tryUpdateItem swaps in a fresher copy of a cinemagraph already in
 * the list.
 */
package com.quavoria.main.feedreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.utils.CineLocations;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FeedAdapter extends ArrayAdapter<Cinemagraph> {

	private LayoutInflater mInflater;
	private FeedRow.OnFeedRowCallbacks mCallbacks;
	private Drawable mOverlay;

	// keep track of the rows handed out by getView
	private ArrayList<FeedRow> mRowArray;
	/**
	 * When false, every row reports itself disabled so the list ignores clicks; the flag is also
	 * passed to FeedRow.getRow.
	 */
	private boolean mItemsClickable;
	/**
	 * Consumed by the first bind of position 0 while playback is enabled; reset by clear().
	 */
	private boolean shouldAutoPlayFirst = true;
	private boolean isPlaybackEnabled = true;

	public FeedAdapter(Context context, int textViewResourceId, ArrayList<Cinemagraph> cinemagraphs, ArrayList<FeedRow> rowArray,
			FeedRow.OnFeedRowCallbacks callbacks) {
		this(context, textViewResourceId, cinemagraphs, rowArray, callbacks, true, true);
	}

	public FeedAdapter(Context context, int textViewResourceId, ArrayList<Cinemagraph> cinemagraphs, ArrayList<FeedRow> rowArray,
			FeedRow.OnFeedRowCallbacks callbacks, boolean enabled, boolean playbackEnabled) {
		super(context, textViewResourceId, cinemagraphs);
		mInflater = LayoutInflater.from(context);
		mRowArray = rowArray;
		mCallbacks = callbacks;
		mOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
		mItemsClickable = enabled;
		isPlaybackEnabled = playbackEnabled;
	}
	
	/**
	 * Update the Cinemagraph if a matching one is found in the current feed
	 * @param cine
	 * @return true if update successful, false otherwise
	 */
	public boolean tryUpdateItem(Cinemagraph cine) {
		
		// Matching is by objectId. A different instance with the same id replaces the old one at
		// the same index: an updated copy matching index 3 is removed and reinserted at 3. Only
		// the first match is handled.
		if (cine != null && cine.objectId != null) {
			final int len = getCount();
			for (int i=0; i < len; i++) {
				Cinemagraph item = getItem(i);
				if (item.objectId.equals(cine.objectId)) {
					// The same instance may have changed in place, so a redraw is all that is
					// needed.
					if (item == cine) {
						notifyDataSetChanged();
						return true;
					}
					remove(item);
					insert(cine, i);
					notifyDataSetChanged();
					return true;
				}
			}
		}
		return false;
	}

	public void setPlaybackEnabled(boolean isPlaybackEnabled) {
		this.isPlaybackEnabled = isPlaybackEnabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		if (!mItemsClickable) return false;
		return super.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		if (!mItemsClickable) return false;
		return super.isEnabled(position);
	}

	/**
	 * Blocking download and decode; returns null on IOException or when the stream cannot be
	 * decoded as an image.
	 */
	public Bitmap getBitmapFromURL(String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);

		} catch (IOException e) {
			e.printStackTrace();

		}
		return myBitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cinemagraph cine = getItem(position);

		FeedRow row = (FeedRow) convertView;
		if (row == null || !(row instanceof FeedRow)) {
			row = FeedRow.getRow(mInflater, parent, mItemsClickable);
			row.setOnFeedRowCallbacks(mCallbacks);
		}
		// mRowArray is the caller's list, so the caller sees every distinct row; contains() keeps
		// a recycled row from being added twice.
		if (!mRowArray.contains(row)) {
			mRowArray.add(row);
		}

		if (cine != null) {
			row.setCinemagraph(cine, position);
			// Thumbnail and playback flags are set only when the creator has a profile picture
			// URL.
			if (cine.creator != null && cine.creator.getProfilePictureUrl() != null) {
				ImageView img = (ImageView) row.findViewById(R.id.Thumbnail);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				try {
				CineLocations.getThumbnailCache().loadImage(cine.creator.getSmallProfilePictureUrl(), img, mOverlay);
				} catch (NullPointerException e) {
					if (null != e) AppUtils.log(e.getLocalizedMessage());
				}
				// Only the first bind of position 0 after construction or clear() is made ready to
				// prepare. Later binds leave the row's flag unchanged unless playback is disabled,
				// which clears it.
				if (position == 0 && isPlaybackEnabled && shouldAutoPlayFirst) {
					row.setIsReadyForPrepare(true);
					shouldAutoPlayFirst = false;
				} else if (!isPlaybackEnabled) {
					row.setIsReadyForPrepare(false);
				}
			}
		}
		return row;
	}

	@Override
	public void clear() {
		super.clear();
		// Rearms autoplay so the next fill plays its first row.
		shouldAutoPlayFirst = true;
	}
}
