/*
 * A TextView whose typeface is looked up in FontManager by the fontTypeface name and fontStyle
 * value from its XML attributes. The lookup runs only when custom fonts are enabled and the view
 * is not shown in the layout editor, and never in the context-only constructor.
 */
package android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.quavoria.main.R;
import com.quavoria.main.font.FontManager;
import com.quavoria.utils.Tweakables;

public class FontTextView extends TextView {

	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Tweakables.useCustomFont() && !isInEditMode()) {
			final TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts);
			try {
				// The style is -1 when unset.
				setTypeface(FontManager.getInstance().get(attribArray.getString(R.styleable.Fonts_fontTypeface),
						attribArray.getInt(R.styleable.Fonts_fontStyle, -1)));
			} finally {
				// Recycled in finally, so the array goes back even if the typeface lookup fails.
				attribArray.recycle();
			}
		}
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		if (Tweakables.useCustomFont() && !isInEditMode()) {
			// Values missing from the layout are taken from the style resource given as defStyle.
			final TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts, 0, defStyle);
			try {
				setTypeface(FontManager.getInstance().get(attribArray.getString(R.styleable.Fonts_fontTypeface),
						attribArray.getInt(R.styleable.Fonts_fontStyle, -1)));
			} finally {
				attribArray.recycle();
			}
		}
	}
}
