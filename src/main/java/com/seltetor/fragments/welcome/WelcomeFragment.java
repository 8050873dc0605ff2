/*
 * Builds the welcome screen. onCreateView inflates the layout and colors the button, title and
 * body text from the app config. getData then fetches the welcome text through a cached API call.
 * When that text arrives, its callback fills the views, starts the branding fetch and picks a
 * background for the activity's main layout. The two fetches therefore run one after the other,
 * and dataGetted turns true only once both results are held. Tapping the button opens the home
 * fragment.
 */
package com.seltetor.fragments.welcome;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.BrandingItem;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.WelcomeContent;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WelcomeFragment extends WelcomeBaseFragment implements View.OnClickListener {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Welcome";

    // ****************** Private Members ********************************************

    @SuppressWarnings("unused")
    private TextView title, content;
    private Button letsgo;
    private ImageView logo;
    /**
     * Filled by the branding callback; updateHeaderLogo does nothing while it is null.
     */
    private BrandingItem branding;
    /**
     * Filled by the welcome-content callback and read again by updateComponent whenever updateUi
     * runs.
     */
    private List<WelcomeContent> welcomeContents;
    /**
     * The activity's shared main layout, used as the view whose background applyHomeScreenSettings
     * sets.
     */
    private RelativeLayout mainLayout;

    // ****************** Override Methods ********************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        mainLayout = ((MainActivity) getLifecycleActivity()).getMainLayout();
        View root = inflater.inflate(R.layout.f_welcome, null);

        logo = root.findViewById(R.id.logo_image);
        // The logo starts hidden, and no method in this class changes its visibility.
        logo.setVisibility(View.GONE);

        letsgo = root.findViewById(R.id.lets_go);
        letsgo.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        letsgo.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // Button taps reach onClick, which navigates to the home fragment.
        letsgo.setOnClickListener(this);

        title = root.findViewById(R.id.welcome_title);
        content = root.findViewById(R.id.welcome_content);

        // Text color
        title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        content.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        // Fonts
        TypefaceUtils.setTypeface(getLifecycleActivity(), letsgo, "fonts/ProximaNovaCondensed-Semibold.otf");
        TypefaceUtils.setTypeface(getLifecycleActivity(), title, "fonts/ProximaNova-Reg.otf");
        TypefaceUtils.setTypeface(getLifecycleActivity(), content, "fonts/ProximaNova-Light.otf");

        return root;
    }

    @Override
    public void getData() {

        AppComponentsAPI appComponentsAPI = new AppComponentsAPI(getLifecycleActivity());

        DefaultHttpCallback<ModelResult<WelcomeContent>> welcomeContentCallback = new DefaultHttpCallback<ModelResult<WelcomeContent>>() {
            @Override
            public void onSuccess(ModelResult<WelcomeContent> result) {
                // The steps run in this order: store the list, fill the text views, start the
                // branding request, then set the background.
                welcomeContents = result.getList();
                updateComponent();
                getBranding();
                applyHomeScreenSettings(mainLayout);
            }
        };

        appComponentsAPI.welcomeScreenContentWithCache(welcomeContentCallback);
    }

    private void getBranding() {
        AppComponentsAPI appComponentsAPI = new AppComponentsAPI(getLifecycleActivity());

        DefaultHttpCallback<ModelResult<BrandingItem>> brandingCallback = new DefaultHttpCallback<ModelResult<BrandingItem>>() {

            @Override
            public void onSuccess(ModelResult<BrandingItem> result) {
                branding = result.getObj();
                updateHeaderLogo();
                // True only when both fetches have produced a value; a null branding object leaves
                // it false.
                dataGetted = welcomeContents != null && branding != null;
            }
        };

        appComponentsAPI.brandingItemsWithCache(brandingCallback);
    }

    /**
     * Runs only when branding is set. It passes a null URI, so the loader shows the bundled logo
     * drawable set as the empty-URI image.
     */
    protected void updateHeaderLogo() {
        if (branding != null) {

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.home_screen_logo)
                    .showImageOnFail(R.drawable.home_screen_logo)
                    .showImageOnLoading(R.drawable.home_screen_logo)
                    .build();

            ImageLoader.getInstance().displayImage(null, logo, options);
        }
    }

    /**
     * Matches each entry by its location key and writes its text into the title, body or button.
     * Entries with any other key are ignored. If two entries share a key, the later one wins,
     * because its setText runs last.
     */
    private void updateComponent() {

        if (welcomeContents == null || welcomeContents.isEmpty()) return;

        for (WelcomeContent wc : welcomeContents) {
            if ("MainTitle".equals(wc.getContentLocation())) {
                title.setText(wc.getContent());
            } else if ("MainBody".equals(wc.getContentLocation())) {
                content.setText(wc.getContent());
            } else if ("MainCloseButton".equals(wc.getContentLocation())) {
                letsgo.setText(wc.getContent());
            }
        }
    }

    /**
     * Chooses the background URL in two steps: the global config image, then the active
     * home-screen entry, which replaces it. For example, a global https image plus an active home
     * entry without an image ends with an empty URL, so the palm-trees drawable is shown.
     */
    private void applyHomeScreenSettings(View backgroundView) {

        ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
        List<Screen> screenList = SingleAppConfig.getInstance().getScreens();

        String backgroundImageURL = "";
        if (screenConfig != null) {
            if (screenConfig.getHasHomescreenBackgroundImage()
                    && screenConfig.getHomeScreenBackgroundImageUrl().length() > 0
                    && screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")) {

                backgroundImageURL = screenConfig.getHomeScreenBackgroundImageUrl();
            }
        }

        Screen homeScreen = null;

        if (screenList != null && screenList.size() > 0) {
            for (int i = 0; i < screenList.size(); i++) {
                // Only the first screen entry whose fragment name is HomeFragment is considered.
                if (screenList.get(i).getAndroidFragment().equals("HomeFragment")) {
                    homeScreen = screenList.get(i);
                    break;
                }
            }
        }
        // A home entry with no config details, or with inactive details, is dropped, so the global
        // choice stands.
        if (homeScreen != null && (homeScreen.getScreenConfigDetails() == null
                || !homeScreen.getScreenConfigDetails().getIsActive())) {
            homeScreen = null;
        }

        if (homeScreen != null) {
            // An active home screen config replaces the global background, even without an image
            backgroundImageURL = "";
            if (homeScreen.getScreenConfigDetails().getHasImageBackground()
                    && homeScreen.getScreenConfigDetails().getImageBackgroundUrl().length() > 0
                    && homeScreen.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
                // Override
                backgroundImageURL = homeScreen.getScreenConfigDetails().getImageBackgroundUrl();
            }
        }

        // An empty URL falls back to the bundled drawable instead of loading from the network.
        if (backgroundImageURL.length() > 0) {
            BackgroundImageOptions options = new BackgroundImageOptions();
            options.setBackgroundImageUrl(backgroundImageURL);
            options.setBackgroundImageOpacity(1.0);

            ImageUtils.LoadBackgroundImageFromUrl((MainActivity) getLifecycleActivity(), backgroundView, options);
        } else {
            backgroundView.setBackgroundResource(R.drawable.bg_palm_trees);
        }
    }

    /**
     * Re-applies the stored text and logo without making any network request.
     */
    @Override
    protected void updateUi() {
        updateComponent();
        updateHeaderLogo();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getLifecycleActivity();
        // Opens HomeFragment under the tag "Home"; the three trailing arguments are passed as
        // null.
        activity.startFragment(new HomeFragment(), "Home", null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getLifecycleActivity();
        Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
        // Shows the hotel name as the title, with both leading flags false.
        activity.setTitleBar(false, false, SingleAppConfig.getInstance().getHotelName(), "", "WelcomeFragment");
    }


    //----------------------------------------------------------------

    @Override
    public String getScreenName() {
        return Tag;
    }
}
