/*
 * A Button that picks its typeface from an integer font attribute in its XML attributes and loads
 * the matching file under fonts/ through TypefaceUtils.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

public class GDButton extends Button {
	/**
	 * Font choices, compared against the integer read in readStyleParameters; each one selects one
	 * font file.
	 */
	public static final int PROXIMA_NOVA_BOLD = 0;
	public static final int PROXIMA_NOVA_SBOLD = 1;
	public static final int PROXIMA_NOVA_REGULAR = 2;
	public static final int PROXIMA_NOVA_LIGHT = 3;
	public static final int PROXIMA_NOVA_CONDENSED_SBOLD = 4;
	public static final int PROXIMA_NOVA_CONDENSED_REGULAR = 5;
	public static final int STREAM_LINE = 6;

	/**
	 * The only constructor takes an AttributeSet, and the font is applied once, right after the
	 * superclass setup.
	 */
	public GDButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleParameters(context, attrs);
	}

	private void readStyleParameters(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GDButton);
		try {
			// Reads the first attribute of the GDButton styleable. When it is absent, the default
			// 2 selects the regular weight; a value outside 0 to 6 matches no case and leaves the
			// button's own typeface.
			switch (a.getInt(0, PROXIMA_NOVA_REGULAR)) {
			case PROXIMA_NOVA_BOLD:
				TypefaceUtils.setTypeface(getContext(), this,
						"fonts/ProximaNova-Bold.otf");
				break;
			case PROXIMA_NOVA_SBOLD:
				TypefaceUtils.setTypeface(getContext(), this,
						"fonts/ProximaNova-Sbold.otf");
				break;
			case PROXIMA_NOVA_REGULAR:
				TypefaceUtils.setTypeface(getContext(), this,
						"fonts/ProximaNova-Reg.otf");
				break;
			case PROXIMA_NOVA_LIGHT:
				TypefaceUtils.setTypeface(getContext(), this,
						"fonts/ProximaNova-Light.otf");
				break;
			case PROXIMA_NOVA_CONDENSED_SBOLD:
				TypefaceUtils.setTypeface(getContext(), this,
						"fonts/ProximaNovaCondensed-Semibold.otf");
				break;
			case PROXIMA_NOVA_CONDENSED_REGULAR:
				TypefaceUtils.setTypeface(getContext(), this,
						"fonts/ProximaNovaCondensed-Regular.ttf");
				break;
			case STREAM_LINE:
				TypefaceUtils.setTypeface(getContext(), this, "fonts/Streamline.ttf");
				// Only this font also turns off the extra top and bottom font padding.
				setIncludeFontPadding(false);
				break;
			}
		} finally {
			// Recycled in finally, so the TypedArray is released even if setting the typeface
			// throws.
			a.recycle();
		}
	}

}
