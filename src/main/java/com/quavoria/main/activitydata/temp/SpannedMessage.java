/*
 * Wraps comment text in a SpannableString and marks tagged ranges with clickable spans that draw
 * without underline and do nothing on click. The ranges come either from the tags of a Comment or
 * from a list passed in. Both setSpans variants return this, so a call can chain straight into
 * getMessage.
 */
package com.quavoria.main.activitydata.temp;

import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quavoria.main.coredata.Comment;

import java.util.List;

public class SpannedMessage {
	
	private SpannableString text;
	private List<Comment.Tag> tags;
	
	public SpannedMessage(Comment comment) {
		// A null comment leaves text and tags null, so both setSpans variants do nothing.
		if (comment != null) {
			text = new SpannableString(comment.text);
			tags = comment.allTags();
		}
	}
	
	/**
	 * This constructor sets no tags, so only setSpans(List) can add spans here.
	 */
	public SpannedMessage(String comment) {
		text = new SpannableString(comment);
	}
	
	/**
	 * Copies the current text and its spans into an immutable SpannedString.
	 */
	public SpannedString getMessage() {
		return SpannedString.valueOf(text);
	}
	
	public SpannedMessage setSpans(List<Comment.Tag> tags) {
		if ((text != null) && (tags != null)) {
			// Any exception, such as a range past the text's end, is swallowed. Spans set before
			// it stay, and later tags are skipped.
			try {
				for (Comment.Tag t : tags) {
					// The end is exclusive, so a tag at location 4 with length 6 covers characters
					// 4 to 9.
					text.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setUnderlineText(false);
						}
						
						@Override
						public void onClick(View widget) {
						}
					}, t.range.location, t.range.location + t.range.length, 0);
				}
			} catch (Exception e) {}
		}
		
		return this;
	}
	
	public SpannedMessage setSpans() {
		if ((text != null) && (tags != null)) {
			try {
				for (Comment.Tag t : tags) {
					text.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setUnderlineText(false);
						}
						
						@Override
						public void onClick(View widget) {
						}
					}, t.range.location, t.range.location + t.range.length, 0);
				}
			} catch (Exception e) {}
		}
		
		return this;
	}

}
