package android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.quavoria.main.R;
import com.quavoria.main.font.FontManager;
import com.quavoria.utils.Tweakables;

/**
 * EditText that takes its typeface from the Fonts styleable when custom fonts are on, and not in
 * edit mode.
 */
public class FontEditText extends EditText {

	public FontEditText(Context context) {
		super(context);
	}

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Tweakables.useCustomFont() && !isInEditMode()) {
			final TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts);
			try {
				// Index 1 holds the font name and index 0 the style; the style is -1 when unset.
				setTypeface(FontManager.getInstance().get(attribArray.getString(1),
						attribArray.getInt(0, -1)));
			} finally {
				attribArray.recycle();
			}
		}
	}

	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		// defStyle reaches only obtainStyledAttributes, never the superclass constructor.
		super(context, attrs);
		if (Tweakables.useCustomFont() && !isInEditMode()) {
			final TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts, 0, defStyle);
			try {
				setTypeface(FontManager.getInstance().get(attribArray.getString(1),
						attribArray.getInt(0, -1)));
			} finally {
				attribArray.recycle();
			}
		}
	}
}
