/*
 * Renders one comment as a spannable line, with the commenter's name in bold dark gray followed by
 * the text and each tag coloured orange, next to the commenter's avatar. Views are looked up in
 * onFinishInflate, so setComment works only on a view inflated from a layout that contains those
 * ids. Taps on the name, the avatar or a tag go to the CommentListener; the avatar's view tag
 * carries the commenter to its click handler.
 */
package com.quavoria.main.feedreader;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Comment;
import com.quavoria.utils.CineLocations;

public class FeedCommentView extends RelativeLayout {

	private TextView commentTextView = null;
	private ImageView imageView = null;
	private CommentListener mCommentListener;
	private Drawable overlay;

	public FeedCommentView(Context context) {
		super(context);
	}

	public FeedCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedCommentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		commentTextView = (TextView )findViewById(R.id.textView_comment);
		// LinkMovementMethod is what makes the ClickableSpans in the text respond to touches.
		commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
		imageView = (ImageView ) findViewById( R.id.imageView_comment );
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOnClickListener(onUserClickListener);
		// The thumbnail cache draws this overlay over the avatar.
		overlay = getContext().getResources().getDrawable(R.drawable.overlay_shadow);
	}

	public void setComment(Comment comment, FragmentActivity factivity) {
		commentTextView.setText(getCommentText(comment));

		// Without a commenter or picture the cache shows its loading image, not the recycled avatar.
		if (null != comment.commenter && null != comment.commenter.getProfilePictureUrl() && CineLocations.getThumbnailCache() != null) {
			CineLocations.getThumbnailCache().loadImage(comment.commenter.getProfilePictureUrl(), imageView, overlay);
			// The view tag carries the commenter to onUserClickListener; without a commenter it is
			// set to null, so avatar taps do nothing.
			imageView.setTag(comment.commenter);
		} else {
			imageView.setTag(null);
			if (CineLocations.getThumbnailCache() != null) {
				CineLocations.getThumbnailCache().loadImage(null, imageView, overlay);
			}
		}
		// The avatar follows the enabled state of the whole view, and the click handler checks
		// isEnabled() as well.
		imageView.setEnabled(isEnabled());
	}

	public void setCommentListener(CommentListener commentListener) {
		mCommentListener = commentListener;
	}

	private OnClickListener onUserClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignores taps while the view is disabled or when no commenter is attached.
			if(isEnabled() && null != view.getTag() ) {
				mCommentListener.onClickUser((AppUser) view.getTag());
			}
		}
	};

	private CharSequence getCommentText(final Comment comment) {
		final AppUser commenter = comment.commenter;
		SpannableStringBuilder builtTags;
		if (comment.commenter != null) {
			builtTags = new SpannableStringBuilder(comment.commenter.getName() + " " + comment.text);
		} else {
			// As in CommentRow: a single space keeps the tag offsets' "+1" in line.
			builtTags = new SpannableStringBuilder(" " + comment.text);
		}
		// The name length marks the end of the name spans and shifts every tag offset.
		final int commenterNameLength = commenter != null ? commenter.getName().length() : 0;
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
			@Override
			public void onClick(View widget) { 
				if (mCommentListener != null){
					mCommentListener.onClickUser(commenter);
				}
			}
		};
		// The name spans cover [0, name length): for "Ann" that is indices 0 to 2.
		builtTags.setSpan(clickableSpan, 0, commenterNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builtTags.setSpan(new StyleSpan(Typeface.BOLD), 0, commenterNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builtTags.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_gray)), 0, commenterNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// tag ranges are relative to the comment text, which follows "name "
		try {
			final int cineOrange = getResources().getColor(R.color.quavoria_orange);
			for (final Comment.Tag tag : comment.allTags()) {
				// Tag ranges count from the start of comment.text, so the name length and one
				// space are added. With commenter "Ann", text "hi @bob" and a tag at location 3
				// with length 4, start = 3+3+1 = 7 and end = 3+4+3+1 = 11, which selects "@bob" in
				// "Ann hi @bob".
				final int start = tag.range.location + commenterNameLength + 1;
				final int end = tag.range.location + tag.range.length + commenterNameLength + 1;
				clickableSpan = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View widget) {
						if (mCommentListener != null){
							mCommentListener.onClickTag(tag);
						}
					}
				};
				builtTags.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builtTags.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builtTags.setSpan(new ForegroundColorSpan(cineOrange), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (IndexOutOfBoundsException e) {
			// An out-of-range tag ends the loop. Spans already set for earlier tags stay, and
			// later tags are left plain.
			AppUtils.log("string OB");
		}
		return builtTags;
	}

	/**
	 * Receives clicks on the commenter and on tags within a comment
	 */
	public interface CommentListener {
		public void onClickUser(AppUser user);
		public void onClickTag(Comment.Tag tag);
	}
}
