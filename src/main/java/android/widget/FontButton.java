/*
 * A Button that takes its typeface from FontManager when custom fonts are enabled and the view is
 * not in the layout editor. The font name and style come from the Fonts attributes in the view's
 * XML, and the one-argument constructor, having no attributes, keeps the default typeface.
 */
package android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.quavoria.main.R;
import com.quavoria.main.font.FontManager;
import com.quavoria.utils.Tweakables;

public class FontButton extends Button {

	public FontButton(Context context) {
		super(context);
	}

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Tweakables.useCustomFont() && !isInEditMode()) {
			final TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts);
			try {
				// The style is -1 when it is absent.
				setTypeface(FontManager.getInstance().get(attribArray.getString(R.styleable.Fonts_fontTypeface),
						attribArray.getInt(R.styleable.Fonts_fontStyle, -1)));
			} finally {
				// Recycling in finally returns the TypedArray even when the font lookup throws.
				attribArray.recycle();
			}
		}
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		if (Tweakables.useCustomFont() && !isInEditMode()) {
			// defStyle is passed as a style resource, so its Fonts values fill in whatever the
			// layout leaves unset.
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
