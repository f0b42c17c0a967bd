/*
 * A vertical bar, inflated from social_bar_layout, whose container holds share buttons separated
 * by divider views. Each click toggles the button's activated state and passes the new state to
 * one listener; the save button passes only the button. Each visibility setter re-runs the divider
 * logic so that exactly one divider sits between neighbouring visible buttons and none at the
 * edges. Every constructor calls init, which the setters rely on for non-null button fields.
 */
package com.quavoria.main.cineplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quavoria.main.R;

import java.util.ArrayList;
import java.util.List;

public class SocialBar extends LinearLayout {

	
	/**
	 * isActive is the button's activated state after the click has toggled it.
	 */
	public interface OnSocialClickListener {

		void onFacebookClick(ImageButton btnFB, boolean isActive);

		void onTwitterClick(ImageButton btnTwitter, boolean isActive);

		void onTumblrClick(ImageButton btnTumblr, boolean isActive);

		void onSaveClick(ImageButton btnSave);
	}
	private Context context;
	private OnSocialClickListener callback;
	private LinearLayout container;
	private ImageButton btnFacebook;
	private ImageButton btnTwitter;
	private ImageButton btnTumblr;

	private ImageButton btnSave;
	/**
	 * The state is toggled before the listener is called, so the listener sees the new value; with
	 * no listener set, clicks still toggle.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			v.setActivated(!v.isActivated());

			if (callback != null) {
				switch (v.getId()) {
				case R.id.social_btn_facebook:
					callback.onFacebookClick((ImageButton) v, v.isActivated());
					break;
				case R.id.social_btn_twitter:
					callback.onTwitterClick((ImageButton) v, v.isActivated());
					break;
				case R.id.social_btn_tumblr:
					callback.onTumblrClick((ImageButton) v, v.isActivated());
					break;
				case R.id.social_btn_save:
					callback.onSaveClick((ImageButton) v);
					break;
				default:
					break;
				}
			}
		}
	};

	public SocialBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SocialBar(final Context context) {
		super(context);
		this.context = context;
		init();
	}

	public void setOnSocialClickListener(final OnSocialClickListener callback) {

		this.callback = callback;
	}

	public void setFacebookVisibility(final int visibility) {
		btnFacebook.setVisibility(visibility);
		updateDividersVisibility();
	}

	public void setTwitterVisibility(final int visibility) {
		btnTwitter.setVisibility(visibility);
		updateDividersVisibility();
	}

	public void setTumblrVisibility(final int visibility) {
		btnTumblr.setVisibility(visibility);
		updateDividersVisibility();
	}

	public void setSaveVisibility(final int visibility) {
		btnSave.setVisibility(visibility);
		updateDividersVisibility();
	}

	public void setFacebookActivated(final boolean activated) {
		btnFacebook.setActivated(activated);
	}

	public boolean isFacebookActivated() {
		return btnFacebook.isActivated();
	}

	public void setTwitterActivated(final boolean activated) {
		btnTwitter.setActivated(activated);
	}

	public boolean isTwitterActivated() {
		return btnTwitter.isActivated();
	}

	public void setTumblrActivated(final boolean activated) {
		btnTumblr.setActivated(activated);
	}

	public boolean isTumblrActivated() {
		return btnTumblr.isActivated();
	}

	private void init() {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(
				R.layout.social_bar_layout, this);

		callback = null;

		container = (LinearLayout) findViewById(R.id.social_btn_container);

		btnFacebook = (ImageButton) findViewById(R.id.social_btn_facebook);
		btnFacebook.setOnClickListener(clickListener);

		btnTwitter = (ImageButton) findViewById(R.id.social_btn_twitter);
		btnTwitter.setOnClickListener(clickListener);

		btnTumblr = (ImageButton) findViewById(R.id.social_btn_tumblr);
		btnTumblr.setOnClickListener(clickListener);

		btnSave = (ImageButton) findViewById(R.id.social_btn_save);
		btnSave.setOnClickListener(clickListener);
	}

	/**
	 * Updates the visibility of each divider to only display between each
	 * socialButton that is visible and prevent them from displaying on the edges of
	 * the SocialBar.
	 */
	private void updateDividersVisibility() {

		final List<View> views = new ArrayList<View>();
		int i = 0;
		int size = 0;
		int startPos = 0;
		int endPos = 0;
		boolean isNotImageButton = false;

		for (i = 0; i < container.getChildCount(); i++) {
			final View v = container.getChildAt(i);

			// Every non-button child is kept regardless of its visibility, while hidden buttons
			// drop out, so dividers on either side of a hidden button end up adjacent.
			if (v.getVisibility() == VISIBLE || !(v instanceof ImageButton)) {
				views.add(v);
			}
		}

		isNotImageButton = false;
		size = views.size();

		for (i = 0; i < size; i++) {
			final View v = views.get(i);

			if (v instanceof ImageButton) {

				// A button closes a run of dividers: the first divider in the run is shown and the
				// rest are hidden. For children [FB, d1, TW(gone), d2, TB], the list is [FB, d1,
				// d2, TB], so d1 is shown and d2 is hidden.
				if (isNotImageButton) {
					endPos = i;
					isNotImageButton = false;
					views.get(startPos).setVisibility(VISIBLE);
					for (int j = startPos + 1; j < endPos; j++) {
						views.get(j).setVisibility(GONE);
					}
				}

			} else {

				// Records where a run of consecutive dividers begins; later dividers in the same
				// run do not move startPos.
				if (!isNotImageButton) {
					startPos = i;
					isNotImageButton = true;
				}
			}
		}
		// Dividers at either end are hidden: the first one, and the whole run after the last visible
		// button. The first check assumes the container has at least one child; an empty list would
		// fail here.
		if (!(views.get(0) instanceof ImageButton)) {
			views.get(0).setVisibility(GONE);
		}
		if (isNotImageButton) {
			for (i = startPos; i < size; i++) {
				views.get(i).setVisibility(GONE);
			}
		}
	}
}
