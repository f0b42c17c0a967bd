/*
 * Draws one comment: the commenter's avatar, a text built as the name followed by the comment with
 * clickable spans, and the comment's age. setComment rebuilds all of this on each bind, so a
 * recycled row carries nothing from its last comment. Clicks on the name span, on tag spans and on
 * the avatar go to the listener set with setListener.
 */
package com.quavoria.main.feedreader;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Comment;
import com.quavoria.utils.CineLocations;

public class CommentRow extends LinearLayout {
    private TextView commentTextView = null;
    private TextView ageTextView = null;
    private ImageView imageView = null;
    private Drawable overlay;
    private CommentRowListener commentRowListener = null;
	
	public CommentRow(Context context) {
		super(context);
		init(context);
	}
	
	public CommentRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);	
	}
	
	@Override
	public void  onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * The layout is inflated without attaching and then added, so it becomes this row's only
	 * child; the overlay is loaded once per row and passed to each thumbnail load.
	 */
	private void init(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.comment_row, this,false);
        this.overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
        commentTextView = (TextView)content.findViewById(R.id.textView_comment);
        ageTextView = (TextView)content.findViewById(R.id.textView_time);
        imageView = (ImageView)content.findViewById(R.id.imageView_comment);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // An avatar click forwards the AppUser that setComment stored in the image's tag; it is
        // ignored when that tag or the listener is null.
        imageView.setOnClickListener(onUserClickListener);
        addView(content);
	}
		

	public void setListener(CommentRowListener l) {
        commentRowListener = l;
    }

    public void setComment(Comment comment) {
    	// Always update tags, because they are used to construct string. It is not very cost.
        comment.updateAllTags();

        commentTextView.setText(getCommentText(comment));
        
        // Do link clickable.
        commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        ageTextView.setText(AppUtils.timeDelta2String(comment.getCreatedAt()));

        // Without a picture the cache shows its loading image, not the recycled row's avatar.
        if(comment.commenter!=null) {
            if(CineLocations.getThumbnailCache()!=null) {
                CineLocations.getThumbnailCache().loadImage(comment.commenter.getProfilePictureUrl(), imageView, overlay);
            }
            imageView.setTag(comment.commenter);
        }
        else {
        	imageView.setTag(null);
        	if(CineLocations.getThumbnailCache()!=null) {
        		CineLocations.getThumbnailCache().loadImage(null, imageView, overlay);
        	}
        }
	}

	/**
	 * Tag ranges index into comment.text, so each is shifted by the name length plus one for the
	 * space. Example: name "Ann" and text "hey #cat" with a tag at 4 of length 4 give span 8 to 12
	 * in "Ann hey #cat", covering "#cat".
	 */
	private CharSequence getCommentText(Comment comment) {
		
		// Without a commenter, the prefix is a single space and commenterNameLength is 0. The "+1"
		// offset used for tags then still lines up with the text.
		SpannableStringBuilder builtTags = new SpannableStringBuilder(
				(comment.commenter != null ?
				comment.commenter.getName()+" "+comment.text : " "+comment.text));
		int commenterNameLength = comment.commenter!=null ? comment.commenter.getName().length() : 0;
		final AppUser commenter = comment.commenter;
		
		// Clicking the name span reports the commenter, which is null when the comment has none.
		builtTags.setSpan(new ClickableSpan() {
			
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getResources().getColor(R.color.quavoria_orange));
				ds.setUnderlineText(false);
			}
			
			@Override
			public void onClick(View widget) {
				if (commentRowListener!=null) {
					commentRowListener.onClickUser(commenter);
				}
			}
		},0,commenterNameLength,0);
		builtTags.setSpan(new StyleSpan(Typeface.BOLD), 0, // Set start and end of the string part you would like to make bold
				commenterNameLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Set in which index the String should end to be bold

		// A tag range that runs past the text makes setSpan throw IndexOutOfBoundsException; the
		// loop then stops, spans already set stay, and the text is still shown.
		try {
			
			//Iterate trough the tags and building ClickableSpans (add all)
			for (final Comment.Tag tag : comment.allTags()) {
				
				int start = tag.range.location+commenterNameLength+1;
				int end =  start + tag.range.length;
				
				builtTags.setSpan(new ClickableSpan() {
		
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(getResources().getColor(R.color.quavoria_orange));
						ds.setUnderlineText(false);
					}
		
					@Override
					public void onClick(View v) {
						if (commentRowListener!=null) {
							commentRowListener.onClickTag(tag);
						}
					}
				},start,end,0);
				
				
				builtTags.setSpan(new StyleSpan(Typeface.NORMAL),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Tag text keeps the normal style
			}
			
		} catch (IndexOutOfBoundsException e) {
			AppUtils.log("string OB");
			
		
		}
		return builtTags;
		
	}
	
	public interface CommentRowListener {
        public void onClickReply(String commenter);
        public void onClickTag(com.quavoria.main.coredata.Comment.Tag tag);
        public void onClickUser(AppUser user);
    }
	
	private OnClickListener onUserClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getTag()!=null && commentRowListener!=null) {
				commentRowListener.onClickUser((AppUser)v.getTag());
			}
		}
	};
	

	
}
