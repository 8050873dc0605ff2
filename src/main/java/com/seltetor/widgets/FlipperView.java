/*
 * Shows a row of child views in a ViewFlipper that the user pages through by swiping, by the
 * previous and next buttons, or on a timer started by rotateItems, with a row of dots marking the
 * current page. Two modes share the flipper: addFlipperView takes any view and shows the arrow
 * buttons, while addFlipperViewWidgetLayout builds rounded image pages, turns on widget mode and
 * keeps a parallel list of items so a tap can open the link of the page on screen. Every page
 * change calls showNext or showPrevious first and then nextCurDot or previousCurDot, which either
 * step currentIndex or read the flipper's new position. The selected dot is the one set disabled,
 * and all the others stay enabled.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Widgets.ImageCarouselItem;
import com.seltetor.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FlipperView extends FrameLayout implements View.OnClickListener {
    private ViewFlipper flipper;
    private TextView previous, next;
    private LinearLayout indicator;
    /**
     * Holds one dot per page in normal mode. Widget mode stops at three, so the number of dots and
     * the number of flipper children can differ.
     */
    private List<ImageView> dots = new ArrayList<>();
    /**
     * Index into dots of the selected dot. Only normal mode uses it; widget mode works out the dot
     * from the flipper's displayed child instead.
     */
    private int currentIndex = 0;
    /**
     * The handler and runnable both stay null until rotateItems runs.
     */
    private Handler handler;
    private Runnable runnable;
    private FrameLayout flipperWrapper;
    /**
     * Set by addFlipperViewWidgetLayout and never cleared. It switches dot handling to
     * widgetLayoutDot and lets a short tap open the current item's link.
     */
    private boolean isWidgetLayout = false;
    /**
     * Kept in the same order as the flipper children added in widget mode, because navigateToItem
     * indexes it with the displayed child position.
     */
    private List<ImageCarouselItem> imageCarouselItems = new ArrayList<>();
    /**
     * Assigned only in widget mode, from the first context passed in. navigateToItem casts it to
     * MainActivity.
     */
    private Context context;

    public FlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public FrameLayout getFlipperWrapper() {
        return flipperWrapper;
    }

    private void initialize(Context context) {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.widget_flipper_view, this, true);
            flipper = view.findViewById(R.id.view_flipper);
            flipperWrapper = view.findViewById(R.id.view_flipper_wrapper);

            previous = view.findViewById(R.id.previous_button);
            // Both arrow buttons take their colors from the app config by key and start hidden
            // until addFlipperView shows them.
            previous.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_left_bg"));
            previous.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_left_arrow"));
            previous.setVisibility(View.GONE);
            next = view.findViewById(R.id.next_button);
            next.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_right_bg"));
            next.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_right_arrow"));
            next.setVisibility(View.GONE);
            indicator = view.findViewById(R.id.indicator);

            previous.setOnClickListener(this);
            next.setOnClickListener(this);


            flipper.setOnTouchListener(new OnTouchListener() {

                // Declare variables to track finger position
                float firstMotionX = 0;
                float lastMotionX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    float currentMotionX = event.getX();

                    // Capture event type (touch, move, untouch)
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            // Reset the positions every time ACTION_DOWN is called
                            firstMotionX = lastMotionX = 0;

                            // Record the starting finger position
                            firstMotionX = event.getX();
                            Log.d("onTouch", "down");

                            break;
                        }

                        case MotionEvent.ACTION_UP: {

                            lastMotionX = currentMotionX;

                            // Horizontal travel in pixels from finger down to finger up; more than
                            // 100 either way counts as a swipe. For example, down at 300 and up at
                            // 150 gives -150, which shows the next page, while up at 450 gives 150
                            // and shows the previous one. Anything from -100 to 100 is a tap.
                            int direction = (int) (lastMotionX - firstMotionX);
                            if (direction > 100) {
                                // Skips both the page change and the dot update when the flipper
                                // has no children.
                                if (flipper.getChildCount() > 0) {
                                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_right_in));
                                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_right_out));
                                    flipper.showPrevious();
                                    previousCurDot();
                                }
                            } else if (direction < -100) {
                                if (flipper.getChildCount() > 0) {
                                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_left_in));
                                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_left_out));
                                    flipper.showNext();
                                    nextCurDot();
                                }
                            } else {
                                // Short movement counts as a tap on the current item
                                if (isWidgetLayout) {
                                    navigateToItem();
                                }
                            }
                            Log.d("onTouch", "up");
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Log while the finger is moving
                            Log.d("onTouch", "move");
                            break;
                        }
                    }

                    // Consumes every event. Returning true for ACTION_DOWN is what makes the
                    // flipper receive the rest of the gesture, including the ACTION_UP handled
                    // above.
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Normal-mode entry point: adds a page and its dot, then shows both arrow buttons, which stay
     * hidden in widget mode.
     */
    public void addFlipperView(View view) {
        setUpFlipperView(view);
        previous.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
    }

    public void addFlipperViewWidgetLayout(Context context, ImageCarouselItem imageCarouselItem) {
        // Widget mode is switched on before setUpFlipperView runs, so its three-dot cap already
        // applies to this page.
        isWidgetLayout = true;
        if (this.context == null)
            this.context = context;
        // The item is appended before its view is added, so its list index matches its flipper
        // child index.
        imageCarouselItems.add(imageCarouselItem);

        // The 20dp side margins inset the image from the flipper's edges. The 15dp corner radius
        // on the GradientDrawable background becomes the clip outline through setClipToOutline,
        // which rounds the image corners.
        int sideMargin = Utils.dpToPixels(context, 20);
        int cornerRadius = Utils.dpToPixels(context, 15);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(sideMargin, 0, sideMargin, 0);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(cornerRadius);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClipToOutline(true);
        imageView.setBackground(gd);
        setUpFlipperView(imageView);
        // Universal Image Loader loads the image into the view asynchronously and caches it on
        // disk. It shows the fallback drawable for an empty path or a failed load, and decodes
        // with RGB_565, which uses two bytes per pixel and has no alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.image_not_available)
                .showImageOnFail(R.drawable.image_not_available)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(imageCarouselItem.getImagePath(), imageView, options);
    }

    /**
     * Adds the page to the flipper and, unless widget mode already has three dots, adds a matching
     * dot to the indicator.
     */
    private void setUpFlipperView(View view) {
        flipper.addView(view);
        ImageView dotView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        dotView.setLayoutParams(params);
        dotView.setImageResource(R.drawable.s_dot);
        dotView.setPadding(5, 5, 5, 5);
        dotView.setClickable(true);
        dotView.setEnabled(true);
        // In widget mode the fourth and later pages get no dot; widgetLayoutDot maps those pages
        // onto the middle dot.
        if (isWidgetLayout && dots.size() >= 3) {
            return;
        }
        indicator.addView(dotView);
        dots.add(dotView);
        // Each added dot moves the selection back to the first dot.
        currentIndex = 0;
        dots.get(currentIndex).setEnabled(false);
    }

    /**
     * Runs after showNext and moves the selected dot forward, wrapping from the last dot back
     * to 0.
     */
    private void nextCurDot() {
        if (isWidgetLayout) {
            widgetLayoutDot();
        } else {
            dots.get(currentIndex).setEnabled(true);
            // Increments first, then takes the modulo so the index wraps past the end. With 4
            // dots, index 3 becomes 4 % 4 = 0.
            currentIndex = ++currentIndex % dots.size();
            dots.get(currentIndex).setEnabled(false);
        }
    }

    /**
     * Runs after showPrevious and moves the selected dot backwards. It wraps from 0 to the last
     * dot, for example from 0 to 3 when there are 4 dots.
     */
    private void previousCurDot() {
        if (isWidgetLayout) {
            widgetLayoutDot();
        } else {
            dots.get(currentIndex).setEnabled(true);
            int index = --currentIndex;
            if (index < 0) currentIndex = index + dots.size();
            else
                currentIndex = index % dots.size();
            dots.get(currentIndex).setEnabled(false);
        }
    }

    /**
     * Enables every dot first so that exactly one ends up disabled, then picks that dot from the
     * flipper's displayed child.
     */
    private void widgetLayoutDot() {
        for (ImageView dot : dots) {
            dot.setEnabled(true);
        }
        // At most three dots: first, middle (any inner item) and last
        int active = 1;
        int position = flipper.getDisplayedChild();
        // With 5 pages, position 0 selects dot 0, position 4 is the last child and selects dot 2,
        // and positions 1 to 3 select dot 1. With 2 pages and 2 dots, position 1 is the last child
        // and selects dot 1.
        if (position <= 0 || position >= flipper.getChildCount() - 1) {
            active = position == 0 ? 0 : dots.size() - 1;
        }
        dots.get(active).setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // The next button calls showNext and the previous button calls showPrevious. Each is
        // paired with the dot update that the swipe handler uses for the same flipper call.
        switch (v.getId()) {
            case R.id.next_button:
                // Uses the same empty-flipper guard as the swipe handler, so no dot index is used
                // when there are no pages.
                if (flipper.getChildCount() > 0) {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_left_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_left_out));
                    flipper.showNext();
                    nextCurDot();
                }
                break;
            case R.id.previous_button:
                if (flipper.getChildCount() > 0) {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_right_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_right_out));
                    flipper.showPrevious();
                    previousCurDot();
                }
                break;
        }
    }

    /**
     * Opens the link of the page now on screen. It runs only on a tap in widget mode.
     */
    private void navigateToItem() {
        int cur = flipper.getDisplayedChild();
        ImageCarouselItem imageCarouselItem = imageCarouselItems.get(cur);
        // A tap on an item whose link is null or empty does nothing.
        if (imageCarouselItem.getImageLinkUrl() != null && imageCarouselItem.getImageLinkUrl().length() > 0) {
            MenuItem menuItem = new MenuItem();
            menuItem.setIsGated(imageCarouselItem.isGated());
            menuItem.setDelayedTransition(false);
            // Gated items are always marked as custom content.
            menuItem.setIsCustomContent(imageCarouselItem.isGated());
            // For gated items, links starting with /custom become the link target and any other
            // link becomes the custom content target URL. Ungated links always become the link
            // target.
            if (imageCarouselItem.isGated()) {
                // check custom content
                if (imageCarouselItem.getImageLinkUrl().startsWith("/custom")) {
                    menuItem.setLinkTarget(imageCarouselItem.getImageLinkUrl());
                } else {
                    menuItem.setCustomContentTargetUrl(imageCarouselItem.getImageLinkUrl());
                }
            } else {
                menuItem.setLinkTarget(imageCarouselItem.getImageLinkUrl());
            }
            ((MainActivity) context).navigate(menuItem);
        }
    }

    /**
     * Starts an endless auto-advance: every `time` milliseconds the page moves forward with the
     * left-push animations and the dot follows. The Handler is bound to the calling thread's
     * looper, and the runnable reposts itself after each step. The loop keeps running until its
     * callbacks are removed from that handler, which getHandler and getRunnable expose.
     */
    public void rotateItems(final int time) {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_push_left_out));
                flipper.showNext();
                nextCurDot();
                handler.postDelayed(this, time);
            }
        };
        handler.postDelayed(runnable, time);
    }
}
