/*
 * Lists trending tag strings as clickable rows stacked in this LinearLayout, or a placeholder row
 * when there is no list. setContent rebuilds every child: each row gets a background chosen by its
 * place in the list, its position and text as view tags, and this view as its click listener, with
 * a thin divider after every row but the last. onClick reads those tags back and hands them to the
 * OnItemSelectedListener. nItems_ and content_ mirror the rows built, and both are reset whenever
 * the placeholder is shown.
 */
package android.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavoria.main.R;

import java.util.ArrayList;
import java.util.List;

public class TrendingTagsView extends LinearLayout implements View.OnClickListener
{
	private OnItemSelectedListener callback_;
	/**
	 * Used to build dividers. inflater_ and displayMetrics_ stay null when the context is null, so
	 * setContent then adds no rows and getPixelsFromDp returns 1.
	 */
	private Context context_;
	private LayoutInflater inflater_;
	private DisplayMetrics displayMetrics_;
	private long nItems_;
	private List<String> content_;
	
	// Tag for item & position registration
	private static final int ROW_CONTENT_TAG_KEY = R.id.row_content_tag_key;
	private static final int ROW_POSITION_TAG_KEY = R.id.row_position_tag_key;
	
	public TrendingTagsView(Context context)
	{
		super(context);
		callback_ = null;
		context_ = context;
		inflater_ = null;
		displayMetrics_ = null;
		content_ = null;
		if (context != null) {
			inflater_ = LayoutInflater.from(context);
			displayMetrics_ = context.getResources().getDisplayMetrics();
		}
		setContentNoTags();
	}
	
	public TrendingTagsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		callback_ = null;
		context_ = context;
		inflater_ = null;
		displayMetrics_ = null;
		content_ = null;
		if (context != null) {
			inflater_ = LayoutInflater.from(context);
			displayMetrics_ = context.getResources().getDisplayMetrics();
		}
		setContentNoTags();
	}
	
	public TrendingTagsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);		
		callback_ = null;
		context_ = context;
		inflater_ = null;
		displayMetrics_ = null;
		content_ = null;
		if (context != null) {
			inflater_ = LayoutInflater.from(context);
			displayMetrics_ = context.getResources().getDisplayMetrics();
		}
		setContentNoTags();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
	}
	
	
	/**
	 * Position falls back to 0 when its tag is absent or not a Long, and the text falls back to
	 * the row's label when the content tag is absent.
	 */
	public void onClick(View v)
	{
		if (callback_ != null) {
			String item_tag = (String)v.getTag(ROW_CONTENT_TAG_KEY);
			long item_pos = 0;
			try {
				item_pos = (Long)v.getTag(ROW_POSITION_TAG_KEY);
			} catch (Exception e) {}
			
			if (item_tag == null) {
				item_tag = ((FontTextView)v.findViewById(R.id.search_trendingtags_item_text)).getText().toString();
			}
				
			callback_.onItemSelect(item_pos, item_tag);
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener callback)
	{
		callback_ = callback;
	}
	
	/**
	 * A null list shows the placeholder, but an empty list clears all rows without adding the
	 * placeholder, leaving nItems_ at 0.
	 */
	public void setContent(List<String> content)
	{
		if (content == null) {
			setContentNoTags();
		} else {
			View entry;
			boolean add_divider;
			int i, dlayout;
			
			removeAllViews();
			nItems_ = 0;
			content_ = null;
			
			if (inflater_ != null) {
				content_ = new ArrayList<String>();
				
				// A single row uses its own background and gets no divider.
				if (content.size() == 1) {
					entry = inflater_.inflate(R.layout.search_trendingtags_item, null);
					entry.setBackgroundResource(R.drawable.settings_item_single);
					((FontTextView)entry.findViewById(R.id.search_trendingtags_item_text)).setText(content.get(0));
					// The position tag is stored as a boxed Long, which onClick casts back.
					entry.setTag(ROW_POSITION_TAG_KEY, Long.valueOf(nItems_++));
					entry.setTag(ROW_CONTENT_TAG_KEY, content.get(0));
					content_.add(content.get(0));
					entry.setOnClickListener(this);
					addView(entry);
				} else {
					// With three tags the children become top, divider, middle, divider, bottom;
					// with two they become top, divider, bottom.
					for (i = 0; i < content.size(); ++i) {
						add_divider = true;
						if (i == 0) {
							dlayout = R.drawable.settings_item_top;
						} else if (i == (content.size() - 1)) {
							dlayout = R.drawable.settings_item_bottom;
							add_divider = false;
						} else {
							dlayout = R.drawable.settings_item_middle;
						}
						entry = inflater_.inflate(R.layout.search_trendingtags_item, null, false);
						entry.setBackgroundResource(dlayout);
						((FontTextView)entry.findViewById(R.id.search_trendingtags_item_text)).setText(content.get(i));
						entry.setTag(ROW_POSITION_TAG_KEY, Long.valueOf(nItems_++));
						entry.setTag(ROW_CONTENT_TAG_KEY, content.get(i));
						content_.add(content.get(i));
						entry.setOnClickListener(this);
						addView(entry);
						if (add_divider) {
							addView(createDivider());
						}
					}
				}
			}
		}
	}

	public long getNItems()
	{
		return nItems_;
	}
	
	/**
	 * Returns the list held by the view itself, or null when the placeholder is shown or no
	 * inflater was available.
	 */
	public List<String> getContent()
	{
		return content_;
	}
	
	private void setContentNoTags()
	{
		removeAllViews();
		nItems_ = 0;
		content_ = null;
		
		if (inflater_ != null) {
			addView(inflater_.inflate(R.layout.search_trendingtags_noitem, null));
		}
	}
	
	private View createDivider()
	{
		View res; 
		if (context_ == null) {
			res = null;
		} else {
			res = new View(context_);
			res.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, getPixelsFromDp(1)));
			res.setBackgroundResource(R.drawable.settings_item_divider);
		}
		return res;
	}
	
	private int getPixelsFromDp(int dp_size)
	{
		// Rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5 + 0.5 = 2.0, so 2 pixels; at
		// density 2.75 it gives 3.25, so 3.
		return (displayMetrics_ == null) ? 1 : ((int)((dp_size * displayMetrics_.density) + 0.5f));
	}


	public static interface OnItemSelectedListener
	{
		public void onItemSelect(long position, String tag);
	}
}
