/*
 * A search box built from an inflated layout of icon, text field and clear button, reporting edits
 * and submissions to one OnQueryTextListener. A text change is passed on only when it differs from
 * the last text seen, and the clear button shows only while there is text. A submit, from the
 * keyboard action or from setQuery, is sent only for text that is not blank.
 */
package android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.quavoria.main.R;

public class SimpleSearchView extends LinearLayout
{

	private ImageView iconSearch;
	private ImageButton btnClear;
	private EditText txtSearch;
	
	private OnQueryTextListener mOnQueryTextListener;	
	/**
	 * Last text seen by the watcher, used to drop change events that leave the text the same.
	 */
	private CharSequence mOldUserQuery;

	public SimpleSearchView(Context context)
	{
		super(context);
		init(context);
	}

	public SimpleSearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
		
		// The hint is null, and so cleared, when the layout sets none.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleSearchView);
		try {
			txtSearch.setHint(a.getString(R.styleable.SimpleSearchView_android_hint));
			// With no inputType in the layout this falls back to plain text without suggestions.
			txtSearch.setInputType(a.getInt(R.styleable.SimpleSearchView_android_inputType, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
		} finally {
			a.recycle();
		}
	}
	
	public void setOnQueryTextListener(OnQueryTextListener l) {
		this.mOnQueryTextListener = l;
	}

	/**
	 * setText runs the text watcher, so the listener also gets onQueryTextChange for the new text;
	 * the cursor is then moved to the end of it.
	 */
	public void setQuery(CharSequence query, boolean submit) {
		txtSearch.setText(query);
		if (query != null) {
			txtSearch.setSelection(txtSearch.length());
		}
		if (submit && !TextUtils.isEmpty(query)) {
			onSubmitQuery();
		}
	}
	
	private void init(Context context)
	{
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.simple_search_view, this);

		iconSearch = (ImageView) findViewById(R.id.search_view_icon);

		btnClear = (ImageButton) findViewById(R.id.search_view_clear);
		btnClear.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Clearing goes through setText, so the listener hears the change to empty text.
				txtSearch.setText("");
				btnClear.setVisibility(GONE);
			}
		});

		txtSearch = (EditText) findViewById(R.id.search_view_text);
		txtSearch.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				if (mOnQueryTextListener != null
						&& !TextUtils.equals(mOldUserQuery, s)) {
					mOnQueryTextListener.onQueryTextChange(s.toString());
				}

				mOldUserQuery = s.toString();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (!TextUtils.isEmpty(txtSearch.getText())) {
					btnClear.setVisibility(VISIBLE);
				} else {
					btnClear.setVisibility(GONE);
				}
			}
		});
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			// Every editor action, whatever its id, submits and is consumed by returning true.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				onSubmitQuery();
				return true;
			}
		});
		btnClear.setVisibility(GONE);

		mOldUserQuery = txtSearch.getText().toString();
	}

	private void onSubmitQuery()
	{
		CharSequence query = txtSearch.getText();
		// Whitespace-only text, e.g. "   " with trimmed length 0, is never submitted.
		if (mOnQueryTextListener == null || query == null
				|| TextUtils.getTrimmedLength(query) <= 0) {
			return;
		}

		mOnQueryTextListener.onQueryTextSubmit(query.toString());
	}

	public interface OnQueryTextListener {

		/**
		 * Called when the user submits a query that is not blank.
		 * 
		 * @param query
		 *            the query text that is submitted
		 */
		boolean onQueryTextSubmit(String query);

		/**
		 * Called when the query text changes.
		 * 
		 * @param newText
		 *            the new content of the query text field.
		 */
		boolean onQueryTextChange(String newText);
	}
}
