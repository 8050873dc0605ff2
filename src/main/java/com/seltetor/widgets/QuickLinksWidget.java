/*
 * Shows up to three quick-link buttons filled from a QuickLinksConfig and opens a link through
 * MainActivity when one is tapped. The constructor inflates a layout with three item slots.
 * initData then fills the slots in order from the first three config items and rewrites the
 * constraints when there are only one or two, keeping the layout's own arrangement for three. Each
 * filled slot gets a label, an optional icon text and icon background color, and a click listener
 * on its icon that builds a MenuItem for MainActivity.navigate.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.utils.Utils;

import java.util.List;

public class QuickLinksWidget extends ConstraintLayout {
    private QuickLinkItem quickLinkItem1, quickLinkItem2, quickLinkItem3;
    /**
     * The constructor casts its context to MainActivity, so the widget must be created in that
     * activity.
     */
    private MainActivity mActivity;
    private ConstraintLayout parent;

    public QuickLinksWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mActivity = (MainActivity) context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.widget_quick_links, this, true);
        parent = view.findViewById(R.id.quick_links_parent);
        quickLinkItem1 = parent.findViewById(R.id.quick_link_item_1);
        quickLinkItem2 = parent.findViewById(R.id.quick_link_item_2);
        quickLinkItem3 = parent.findViewById(R.id.quick_link_item_3);
    }

    public void initData(QuickLinksConfig quickLinksConfig) {
        List<com.seltetor.models.Widgets.QuickLinkItem> allItems = quickLinksConfig.getQuickLinkItems();
        // subList gives a view of at most the first three items, so any extra items are ignored.
        // An empty list fills no slot and applies no constraint change.
        List<com.seltetor.models.Widgets.QuickLinkItem> quickLinkItems = allItems.subList(0, Math.min(3, allItems.size()));
        for (int i = 0; i < quickLinkItems.size(); i++) {
            setUpQuickLinkItem(quickLinkItems.get(i), i);
        }
        // The set starts as a copy of the current constraints, so only the sides named below
        // change.
        ConstraintSet set = new ConstraintSet();
        set.clone(parent);
        // One item: pinning all four sides to the parent centers the first slot.
        if (quickLinkItems.size() == 1) {
            set.connect(quickLinkItem1.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            set.connect(quickLinkItem1.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            set.connect(quickLinkItem1.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            set.connect(quickLinkItem1.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            set.applyTo(parent);
        } else if (quickLinkItems.size() == 2) {
            set.clear(quickLinkItem1.getId(), ConstraintSet.END);
            set.connect(quickLinkItem1.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Utils.dpToPixels(mActivity, 40));
            set.connect(quickLinkItem1.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            set.connect(quickLinkItem1.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);

            set.clear(quickLinkItem2.getId(), ConstraintSet.START);
            set.connect(quickLinkItem2.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, Utils.dpToPixels(mActivity, 40));
            set.connect(quickLinkItem2.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            set.connect(quickLinkItem2.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            set.applyTo(parent);
        }
    }

    /**
     * Positions 0 and 1 map to the first two slots; any other position goes to the third.
     */
    private void setUpQuickLinkItem(com.seltetor.models.Widgets.QuickLinkItem quickLinkItem, int position) {
        QuickLinkItem currentItem;
        if (position == 0) {
            currentItem = quickLinkItem1;
        } else if (position == 1) {
            currentItem = quickLinkItem2;
        } else {
            currentItem = quickLinkItem3;
        }
        currentItem.getItemTextView().setText(quickLinkItem.getQuickLinkLabel());
        if (quickLinkItem.getQuickLinkIcon() != null && !quickLinkItem.getQuickLinkIcon().isEmpty()) {
            // Html.fromHtml decodes HTML, such as character entities, in the icon string before it
            // is shown.
            currentItem.getItemIconView().setText(Html.fromHtml(quickLinkItem.getQuickLinkIcon()));
        }
        // Only the icon view gets a click listener; the label has none.
        currentItem.getItemIconView().setOnClickListener(v -> itemClicked(quickLinkItem));
        if (quickLinkItem.getQuickLinkBackgroundColor() != null && !quickLinkItem.getQuickLinkBackgroundColor().isEmpty()) {
            // This cast requires the icon background to be a GradientDrawable. Color.parseColor
            // throws IllegalArgumentException for a color string it cannot parse.
            GradientDrawable drawable = (GradientDrawable) currentItem.getItemIconView().getBackground();
            drawable.setColor(Color.parseColor(quickLinkItem.getQuickLinkBackgroundColor()));
        }
        // Slots become visible only once they are filled, so unused slots keep the visibility the
        // layout gives them.
        currentItem.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same link rules as the image carousel: a null or empty URL does nothing. A gated
     * link starting with /custom becomes the link target, any other gated link becomes the custom
     * content target URL, and an ungated link always becomes the link target.
     */
    private void itemClicked(com.seltetor.models.Widgets.QuickLinkItem quickLinkItem) {
        if (quickLinkItem.getQuickLinkUrl() != null && !quickLinkItem.getQuickLinkUrl().isEmpty()) {
            MenuItem menuItem = new MenuItem();
            menuItem.setIsGated(quickLinkItem.isGated());
            menuItem.setDelayedTransition(false);
            menuItem.setIsCustomContent(quickLinkItem.isGated());
            if(quickLinkItem.isGated()){
                // check custom content
                if(quickLinkItem.getQuickLinkUrl().startsWith("/custom")){
                    menuItem.setLinkTarget(quickLinkItem.getQuickLinkUrl());
                } else{
                    menuItem.setCustomContentTargetUrl(quickLinkItem.getQuickLinkUrl());
                }
            } else {
                menuItem.setLinkTarget(quickLinkItem.getQuickLinkUrl());
            }
            mActivity.navigate(menuItem);
        }
    }
}
