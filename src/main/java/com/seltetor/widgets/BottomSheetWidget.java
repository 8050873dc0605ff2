/*
 * Turns a BottomSheetConfig into a column of tappable links and passes handle and refresh taps to
 * the BottomSheetWidgetListener given through setListener. initData adds one QuickLinkItem per
 * configured link to the items container. Tapping a link builds a MenuItem and asks the hosting
 * MainActivity to navigate to it, so link taps need a MainActivity context or the cast fails. The
 * handle alternates between asking to expand and asking to retract.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Widgets.BottomSheetConfig;

/**
 * The home screen's bottom sheet: its links, a handle that expands or retracts it and a refresh
 * button, both passed on to the listener.
 */
public class BottomSheetWidget extends LinearLayout {
	private final ViewGroup items;
	private BottomSheetWidgetListener listener;
	/**
	 * Chooses what the next handle tap asks for. It starts false, so the first tap asks to expand.
	 * Only the handle click changes it, so it can drift from the real sheet if the listener moves
	 * the sheet some other way.
	 */
	private boolean expanded;

	public BottomSheetWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
		LayoutInflater.from(context).inflate(R.layout.widget_bottom_sheet, this, true);
		items = findViewById(R.id.bottom_sheet_items);
		findViewById(R.id.bottom_sheet_handle).setOnClickListener(v -> {
			if (listener != null) {
				if (expanded) {
					listener.retractBottomSheet();
				} else {
					listener.expandBottomSheet();
				}
				// The flag flips only after a call was made, so taps before setListener neither
				// move the sheet nor change the flag.
				expanded = !expanded;
			}
		});
		findViewById(R.id.bottom_sheet_refresh).setOnClickListener(v -> {
			if (listener != null) {
				listener.refreshBottomSheet();
			}
		});
	}

	public void setListener(BottomSheetWidgetListener listener) {
		this.listener = listener;
	}

	public void initData(BottomSheetConfig config) {
		// Clearing first lets initData run again with a new config; without it, the new links
		// would be added after the old ones.
		items.removeAllViews();
		for (com.seltetor.models.Widgets.QuickLinkItem link : config.getBottomSheetItems()) {
			QuickLinkItem item = new QuickLinkItem(getContext(), null);
			item.getItemTextView().setText(link.getQuickLinkLabel());
			item.getItemTextView().setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			if (link.getQuickLinkIcon() != null) {
				item.getItemIconView().setText(Html.fromHtml(link.getQuickLinkIcon()));
			}
			// A colour string is parsed only when present and non-empty. It is applied to the
			// icon's round background, which QuickLinkItem has mutated, so only this item takes
			// the colour.
			if (link.getQuickLinkBackgroundColor() != null && !link.getQuickLinkBackgroundColor().isEmpty()) {
				((GradientDrawable) item.getItemIconView().getBackground()).setColor(Color.parseColor(link.getQuickLinkBackgroundColor()));
			}
			item.setOnClickListener(v -> open(link));
			items.addView(item);
		}
	}

	private void open(com.seltetor.models.Widgets.QuickLinkItem link) {
		String url = link.getQuickLinkUrl();
		// A link with a null or empty URL does nothing when tapped.
		if (url != null && !url.isEmpty()) {
			MenuItem item = new MenuItem();
			item.setIsGated(link.isGated());
			item.setIsCustomContent(link.isGated());
			// Gated URLs outside /custom go in as the custom-content target. Every other URL
			// becomes the plain link target, including gated ones under /custom. For example,
			// gated "/spa" sets the custom-content target, while gated "/custom/spa" sets the link
			// target.
			if (link.isGated() && !url.startsWith("/custom")) {
				item.setCustomContentTargetUrl(url);
			} else {
				item.setLinkTarget(url);
			}
			((MainActivity) getContext()).navigate(item);
		}
	}
}
