/*
 * The TextView counterpart of GDButton: it uses the same seven font choices, the same default and
 * the same attribute index to pick a file under fonts/ through TypefaceUtils.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

/**
 * class TextView with custom font
 */
public class GDTextView extends TextView {
	/**
	 * Values of the font attribute; each one selects one font file in the switch below.
	 */
	public static final int PROXIMA_NOVA_BOLD = 0;
	public static final int PROXIMA_NOVA_SBOLD = 1;
	public static final int PROXIMA_NOVA_REGULAR = 2;
	public static final int PROXIMA_NOVA_LIGHT = 3;
	public static final int PROXIMA_NOVA_CONDENSED_SBOLD = 4;
	public static final int PROXIMA_NOVA_CONDENSED_REGULAR = 5;
	public static final int STREAM_LINE = 6;

	/**
	 * The only constructor takes an AttributeSet, so the font is applied once, after the
	 * TextView's own attributes are set.
	 */
	public GDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleParameters(context, attrs);
	}

	private void readStyleParameters(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GDTextView);
		try {
			// Index 0 is the first attribute of the GDTextView styleable. A missing attribute
			// means the regular weight (2), and an unknown value changes nothing.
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
					// Only this font also drops the extra top and bottom font padding.
					setIncludeFontPadding(false);
					break;
			}
		} finally {
			// Recycled in finally, so the styled attributes are released even when loading a font
			// fails.
			a.recycle();
		}
	}

}
