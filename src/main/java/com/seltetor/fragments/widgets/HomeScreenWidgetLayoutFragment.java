/*
 * Hosts the home-screen widgets over the activity's shared background. onAttach tints the title
 * bar and computes the bottom sheet's collapsed and expanded heights. It also starts either a
 * looping, panning background image or a static background image, taken from the screen config.
 * getData walks the home-screen widgets and shows or fetches each one. The carousel and quick
 * links load asynchronously and record whether they have content, and the bottom sheet's expand
 * and retract callbacks use that to hide and restore them. onPause and onResume hide and restore
 * the shared animated background, and onDestroy stops the carousel rotation and the background
 * animation.
 */
package com.seltetor.fragments.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.ImageCarouselConfig;
import com.seltetor.models.Widgets.ImageCarouselItem;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.models.Widgets.Widget;
import com.seltetor.models.Widgets.WidgetDisplayLocation;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.WidgetsAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.BottomSheetWidget;
import com.seltetor.widgets.BottomSheetWidgetListener;
import com.seltetor.widgets.FlipperView;
import com.seltetor.widgets.HelloMemberWidget;
import com.seltetor.widgets.QuickLinksWidget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Acts as the bottom sheet's listener, so the sheet's expand, retract and refresh requests land in
 * this fragment.
 */
public class HomeScreenWidgetLayoutFragment extends BaseFragment implements BottomSheetWidgetListener {

    public static final String Tag = "Home Screen Widget Layout";
    //****************** Static Members ********************************************/
    public static float backgroundTransparency = .6f;
    //****************** Protected Members ********************************************/
    protected MainActivity mActivity;
    //****************** Private Members ********************************************/
    private RelativeLayout mainLayout;
    ConstraintLayout parentView;
    HelloMemberWidget helloMemberWidget;
    FlipperView imageCarouselWidget;
    QuickLinksWidget quickLinksWidget;
    BottomSheetWidget bottomSheetWidget;
    /**
     * Pixel heights computed in onAttach from screen percentages 22 and 74. They are the collapsed
     * and expanded sheet heights used by setUpBottomSheet and both animators.
     */
    int bottomSheetWidgetStartHeightPx;
    int bottomSheetWidgetEndHeightPx;
    /**
     * Created once in onAttach and started again on every expand or retract.
     */
    ValueAnimator bottomWidgetExpandAnimator;
    ValueAnimator bottomWidgetRetractAnimator;
    /**
     * Set only when the carousel or quick links actually loaded content; expand and retract touch
     * only widgets whose flag is true.
     */
    private boolean hasImageCarousel = false;
    private boolean hasQuickLinks = false;
    private ObjectAnimator animatedBackgroundAnimator;
    /**
     * Captured in onPause so that onResume shows the shared background again only if it was
     * visible before.
     */
    private boolean animatedBackgroundShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be MainActivity; the cast fails for any other host.
        mActivity = (MainActivity) context;
        mainLayout = mActivity.getMainLayout();

        mActivity.getTabMenuSeparator().setVisibility(View.VISIBLE);

        HorizontalScrollView mainAnimatedBackgroundScrollView = mActivity.getAnimatedBackgroundScrollView();

        // With the default 0.6, this yields ARGB (153, 0, 0, 0), a 60% black tint behind the title
        // bar.
        int colorWithAlpha = backgroundTransparency != 0
                ? Color.argb((int) (backgroundTransparency * 255), 0, 0, 0) : Color.TRANSPARENT;
        mActivity.getTitleBar().getTitleBarContainer().setBackgroundColor(colorWithAlpha);

        // After 200 ms, forces the title bar container visible if something else left it hidden.
        // The Handler posts to the looper of the thread running onAttach.
        new Handler().postDelayed(() -> {
            if (mActivity.getTitleBar().getTitleBarContainer().getVisibility() != View.VISIBLE) {
                mActivity.getTitleBar().getTitleBarContainer().setVisibility(View.VISIBLE);
            }
        }, 200);
        bottomSheetWidgetStartHeightPx = Utils.calculateHeightPercentageOfScreen(mActivity, 22);
        bottomSheetWidgetEndHeightPx = Utils.calculateHeightPercentageOfScreen(mActivity, 74);

        bottomWidgetExpandAnimator = ValueAnimator.ofInt(bottomSheetWidgetStartHeightPx, bottomSheetWidgetEndHeightPx);
        bottomWidgetExpandAnimator.setDuration(500);

        bottomWidgetRetractAnimator = ValueAnimator.ofInt(bottomSheetWidgetEndHeightPx, bottomSheetWidgetStartHeightPx);
        bottomWidgetRetractAnimator.setDuration(500);

        ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
        if (screenConfig != null) {
            if (screenConfig.getHasAnimatedHomeBackground() && screenConfig.getAnimatedHomeBackgroundImageUrl() != null
                    && screenConfig.getAnimatedHomeBackgroundImageUrl().length() > 0
                    && screenConfig.getAnimatedHomeBackgroundImageUrl().startsWith("https://")) {

                ImageView homeAnimatedBackgroundImage =
                        mainAnimatedBackgroundScrollView.findViewById(R.id.main_horizontal_image);

                // The scroll view is made visible only once the image loads; on error it keeps its
                // current visibility.
                Picasso.with(mActivity).load(screenConfig.getAnimatedHomeBackgroundImageUrl())
                        .into(homeAnimatedBackgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                mainAnimatedBackgroundScrollView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {

                            }
                        });

                // Scrolls horizontally to the view's right edge over 40 seconds, then reverses,
                // repeating forever at constant speed.
                ObjectAnimator anim = ObjectAnimator.ofInt(mainAnimatedBackgroundScrollView, "scrollX",
                        mainAnimatedBackgroundScrollView.getRight());
                anim.setDuration(40 * 1000);
                anim.setRepeatCount(ValueAnimator.INFINITE);
                anim.setRepeatMode(ValueAnimator.REVERSE);
                anim.setInterpolator(new LinearInterpolator());

                // To move the scroll view infinitely from left and right
                // Note: Cancelling this animation anywhere will stop the scroll view from
                // moving; onDestroy cancels it
                anim.start();
                // Kept so that onDestroy can cancel the endless animation.
                animatedBackgroundAnimator = anim;
            } else if (mainLayout != null && screenConfig.getHasHomescreenBackgroundImage()
                    && screenConfig.getHomeScreenBackgroundImageUrl().length() > 0
                    && screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")) {

                BackgroundImageOptions options = new BackgroundImageOptions();
                options.setBackgroundImageUrl(screenConfig.getHomeScreenBackgroundImageUrl());
                options.setBackgroundImageOpacity(1.0);

                ImageUtils.LoadBackgroundImageFromUrl(mActivity, mainLayout, options);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.home_screen_widget_layout, container,
                false);

        findViews(root);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the shared animated background while another screen is in front; onResume shows it
        // again if it was shown.
        animatedBackgroundShown = mActivity.getAnimatedBackgroundScrollView().getVisibility() == View.VISIBLE;
        mActivity.getAnimatedBackgroundScrollView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (animatedBackgroundShown)
            mActivity.getAnimatedBackgroundScrollView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending rotation callback so that the carousel stops posting work after the
        // fragment is gone.
        if (imageCarouselWidget.getHandler() != null && imageCarouselWidget.getRunnable() != null) {
            imageCarouselWidget.getHandler().removeCallbacks(imageCarouselWidget.getRunnable());
        }
        if (animatedBackgroundAnimator != null)
            animatedBackgroundAnimator.cancel();
    }

    private void findViews(View root) {
        parentView = root.findViewById(R.id.home_widget_layout_parent);
        // Uses the same tint formula as the title bar, so both share one alpha.
        int colorWithAlpha = backgroundTransparency != 0
                ? Color.argb((int) (backgroundTransparency * 255), 0, 0, 0) : Color.TRANSPARENT;
        parentView.setBackgroundColor(colorWithAlpha);
        helloMemberWidget = parentView.findViewById(R.id.hello_member_widget_container);
        imageCarouselWidget = parentView.findViewById(R.id.image_carousel_widget_container);
        quickLinksWidget = parentView.findViewById(R.id.quick_links_widget_container);
        bottomSheetWidget = parentView.findViewById(R.id.bottom_sheet_widget_container);
    }

    //****************** BaseFragment Methods ********************************************

    @Override
    protected void getData() {
        super.getData();

        // Keeps only widgets placed on the home screen, in config order. A type listed twice is
        // set up twice.
        List<Widget> widgetList = SingleAppConfig.getInstance().getWidgets().stream()
                .filter(w -> w.DisplayLocation() == WidgetDisplayLocation.HomeScreen)
                .collect(Collectors.toList());

        for (Widget w : widgetList) {
            // Widget types without a case are skipped silently.
            switch (w.WidgetType()) {
                case HelloMember:
                    setUpHelloMemberWidget();
                    break;
                case ImageCarousel:
                    setUpImageCarousel(w);
                    break;
                case QuickLinks:
                    setUpQuickLinks(w);
                    break;
                case BottomSheet:
                    setUpBottomSheet();
                    break;
            }
        }

    }

    private void setUpHelloMemberWidget() {
        helloMemberWidget.setVisibility(View.VISIBLE);
    }

    private void setUpImageCarousel(Widget widget) {
        WidgetsAPI api = new WidgetsAPI(mActivity);

        DefaultHttpCallback<ModelResult<ImageCarouselConfig>> callback = new DefaultHttpCallback<ModelResult<ImageCarouselConfig>>() {

            @Override
            public void onSuccess(ModelResult<ImageCarouselConfig> model) {

                ImageCarouselConfig config = model.getObj();
                if (config != null &&
                        config.getCarouselItems() != null && config.getCarouselItems().size() > 0) {

                    hasImageCarousel = true;
                    // Picks 30 percent of the screen height, 27 on short screens, and 25 on narrow
                    // screens whatever the height, then converts it to pixels. For example, a
                    // narrow and short screen ends at 25.
                    int heightPercentagePx = Utils.isSmallHeightScreenPx(mActivity).booleanValue() ? 27 : 30;
                    heightPercentagePx = Utils.isSmallWidthScreen(mActivity).booleanValue() ? 25 : heightPercentagePx;
                    heightPercentagePx = Utils.calculateHeightPercentageOfScreen(mActivity, heightPercentagePx);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageCarouselWidget.getFlipperWrapper().getLayoutParams();
                    params.height = heightPercentagePx;
                    imageCarouselWidget.getFlipperWrapper().setLayoutParams(params);

                    for (ImageCarouselItem item : config.getCarouselItems()) {
                        imageCarouselWidget.addFlipperViewWidgetLayout(mActivity, item);
                    }
                    int bannerDisplayDuration = config.getSlideDisplayDuration();
                    // A duration of 0 falls back to 3 seconds. A configured 5 rotates every 5000
                    // ms.
                    bannerDisplayDuration = bannerDisplayDuration != 0 ? bannerDisplayDuration : 3;
                    imageCarouselWidget.rotateItems((bannerDisplayDuration) * 1000);
                    imageCarouselWidget.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the carousel's space in the layout, unlike quick links,
                    // which are set to GONE.
                    hideImageCarousel();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                hideImageCarousel();
            }
        };
        api.getImageCarouselConfig(widget.getId(), callback);
    }

    private void setUpQuickLinks(Widget widget) {
        WidgetsAPI api = new WidgetsAPI(mActivity);

        DefaultHttpCallback<ModelResult<QuickLinksConfig>> callback = new DefaultHttpCallback<ModelResult<QuickLinksConfig>>() {

            @Override
            public void onSuccess(ModelResult<QuickLinksConfig> model) {

                QuickLinksConfig config = model.getObj();
                if (config != null &&
                        config.getQuickLinkItems() != null && config.getQuickLinkItems().size() > 0) {
                    hasQuickLinks = true;
                    quickLinksWidget.initData(config);
                    quickLinksWidget.setVisibility(View.VISIBLE);
                } else {
                    hideQuickLinks();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                hideQuickLinks();
            }
        };
        api.getQuickLinksConfig(widget.getId(), callback);
    }

    private void hideImageCarousel() {
        imageCarouselWidget.setVisibility(View.INVISIBLE);
    }

    private void hideQuickLinks() {
        // GONE removes the quick links' space, so the views below move up.
        quickLinksWidget.setVisibility(View.GONE);
    }

    private void setUpBottomSheet() {
        ViewGroup.LayoutParams layoutParams = bottomSheetWidget.getLayoutParams();
        // The sheet is shown at its collapsed height before any data arrives.
        layoutParams.height = bottomSheetWidgetStartHeightPx;
        bottomSheetWidget.setLayoutParams(layoutParams);
        bottomSheetWidget.setVisibility(View.VISIBLE);

        getBottomSheetData(false);
    }

    private void getBottomSheetData(boolean forceRefresh) {
        WidgetsAPI api = new WidgetsAPI(mActivity);

        // Inside the anonymous callback, this would mean the callback, so the fragment is captured
        // here to serve as the listener.
        HomeScreenWidgetLayoutFragment fragment = this;

        DefaultHttpCallback<ModelResult<BottomSheetConfig>> callback = new DefaultHttpCallback<ModelResult<BottomSheetConfig>>() {

            @Override
            public void onSuccess(ModelResult<BottomSheetConfig> model) {

                BottomSheetConfig config = model.getObj();
                // With null or empty items, no data or listener is set, so the sheet stays at its
                // collapsed height and sends no expand or retract calls.
                if (config != null &&
                        config.getBottomSheetItems() != null && !config.getBottomSheetItems().isEmpty()) {
                    bottomSheetWidget.initData(config);
                    bottomSheetWidget.setListener(fragment);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
            }
        };

        // forceRefresh is true only when the call comes from refreshBottomSheet.
        api.getBottomSheetConfig(mActivity, callback, forceRefresh);

    }

    @Override
    public void expandBottomSheet() {
        // Hides only the widgets that loaded content, so the sheet can grow over their area.
        if (hasImageCarousel) {
            imageCarouselWidget.setVisibility(View.INVISIBLE);
        }
        if (hasQuickLinks) {
            quickLinksWidget.setVisibility(View.INVISIBLE);
        }
        // Each animation frame writes the current height into the sheet's layout params, moving it
        // from the collapsed to the expanded height over 500 ms.
        bottomWidgetExpandAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = bottomSheetWidget.getLayoutParams();
            layoutParams.height = animatedValue;
            bottomSheetWidget.setLayoutParams(layoutParams);
        });

        bottomWidgetExpandAnimator.start();
    }

    @Override
    public void retractBottomSheet() {
        bottomWidgetRetractAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = bottomSheetWidget.getLayoutParams();
            layoutParams.height = animatedValue;
            bottomSheetWidget.setLayoutParams(layoutParams);
        });

        bottomWidgetRetractAnimator.start();

        // The widgets are restored at once, while the retract animation is still running, not
        // after it ends.
        if (hasImageCarousel) {
            imageCarouselWidget.setVisibility(View.VISIBLE);
        }
        if (hasQuickLinks) {
            quickLinksWidget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshBottomSheet() {
        // Reloads the sheet data and asks the API to refresh rather than reuse earlier data.
        getBottomSheetData(true);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
