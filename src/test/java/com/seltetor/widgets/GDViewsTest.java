/*
 * Checks that GDTextView and GDButton take their typeface from the gdFont attribute and use the
 * regular face when no attributes are given. Each view's typeface is compared with the one
 * TypefaceUtils sets on a probe TextView for the expected asset path.
 */
package com.seltetor.widgets;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The tests compare with assertSame, so they expect TypefaceUtils to give the same Typeface
	 * instance for a given path on every call.
	 */
	private Typeface fontOf(String assetPath) {
		TextView probe = new TextView(activity);
		TypefaceUtils.setTypeface(activity, probe, assetPath);
		return probe.getTypeface();
	}

	private AttributeSet font(String value) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.gdFont, value).build();
	}

	@Test
	public void attributeChoosesTheFontAndRegularIsTheDefault() {
		GDTextView bold = new GDTextView(activity, font("bold"));
		GDButton icons = new GDButton(activity, font("streamline"));
		GDTextView plain = new GDTextView(activity, null);
		GDButton plainButton = new GDButton(activity, null);

		assertSame(fontOf("fonts/ProximaNova-Bold.otf"), bold.getTypeface());
		assertSame(fontOf("fonts/Streamline.ttf"), icons.getTypeface());
		assertSame(fontOf("fonts/ProximaNova-Reg.otf"), plain.getTypeface());
		assertSame(fontOf("fonts/ProximaNova-Reg.otf"), plainButton.getTypeface());
		// This fails if the bold and regular faces turn out to be one instance, a case the
		// assertSame checks above could not detect on their own.
		assertNotSame(bold.getTypeface(), plain.getTypeface());
	}
}
