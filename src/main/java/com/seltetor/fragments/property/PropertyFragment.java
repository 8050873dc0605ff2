/*
 * Shows a property's HTML description in a WebView, its images in a swipeable ViewFlipper, and a
 * grid or table of menu buttons that navigate through MainActivity. getData chains three cached
 * requests, each started from the previous one's success callback: basic property info, then the
 * menu items for the component type id taken from the arguments, then the full property data.
 * updateProperty and updateAppComponents rebuild the views from the fields those callbacks fill,
 * and updateUi runs both. screenConfig, set in onCreateView, picks the button layout and tile
 * transparency, so the views and screen settings must exist before any callback renders.
 */
package com.seltetor.fragments.property;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.models.Image;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.RectButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PropertyFragment extends PropertyBaseFragment {

    public final static String Tag = "Property";
    /**
     * These are the argument keys read in onCreate, so a caller building this fragment's Bundle
     * must use these exact keys.
     */
    public static final String MOBILE_APP_COMPONENT_TYPE_ID = "mobileAppComponentTypeId";
    public static final String MOBILE_APP_COMPONENT_DESCRIPTION = "mobileAppComponentDescription";
    /**
     * Holds the basic info from the first request and is null until that request succeeds. While
     * it is null, updateProperty adds only one placeholder image and leaves the description alone.
     */
    private PropertyBasicInfo property;
    /**
     * Holds the full property data stored by the last request of the getData chain.
     */
    private PropertyData propertyData;
    private LinearLayout buttons;
    private ViewFlipper flipper;
    private WebView content;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    /**
     * Holds the menu items for mobileAppComponentTypeId. The first item decides whether the
     * flipper is shown, and each item becomes one tile or one table row.
     */
    private List<MenuItem> menuItems;
    /**
     * Stays 0 when no arguments are given. A positive value hides the image flipper until a menu
     * item asks for images.
     */
    private int mobileAppComponentTypeId;
    private String componentDescription;
    private boolean displayPropertyImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the type id stays 0 and componentDescription stays null, so the
        // flipper starts visible and there is no fallback description.
        if (getArguments() != null) {
            mobileAppComponentTypeId = getArguments().getInt(MOBILE_APP_COMPONENT_TYPE_ID);
            componentDescription = getArguments().getString(MOBILE_APP_COMPONENT_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_property, null);

        findViews(view);

        // screenConfig must be set here, before any data callback reaches updateAppComponents or
        // getRectButton, because both read it without a null check.
        screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "PropertyFragment");

        return view;
    }

    private void findViews(View view) {
        content = view.findViewById(R.id.property_content);
        // JavaScript is enabled so that scripts inside the HTML descriptions loaded by
        // updateProperty can run.
        content.getSettings().setJavaScriptEnabled(true);
        buttons = view.findViewById(R.id.buttons);
        // This is the activity's layout, not this fragment's view, and it is the one passed to
        // applyScreenSettings.
        mainLayout = ((MainActivity) getLifecycleActivity()).getMainLayout();
        flipper = view.findViewById(R.id.flipper);
        // A component type id hides the image flipper here, and updateAppComponents makes it
        // visible again when the first menu item asks for images.
        if (mobileAppComponentTypeId > 0)
            flipper.setVisibility(View.GONE);
        // Turns horizontal swipes into image changes, using the press position recorded on
        // ACTION_DOWN and the release position on ACTION_UP.
        flipper.setOnTouchListener(new View.OnTouchListener() {
            float firstMotionX = 0;
            float lastMotionX = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float curX;

                curX = motionEvent.getX();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        firstMotionX = 0;
                        lastMotionX = 0;
                        firstMotionX = motionEvent.getX();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        lastMotionX = curX;
                        // The horizontal travel in pixels is truncated to int. For example, a
                        // press at x=50 released at x=200 gives 150 and shows the previous image.
                        // The reverse swipe gives -150 and shows the next one. Moves of 100 pixels
                        // or less either way do nothing.
                        int xChange = (int) (lastMotionX - firstMotionX);

                        if (xChange > 100) {//go backwards
                            // Flipping is skipped when the flipper has no pages yet.
                            if (flipper.getChildCount() > 0) {
                                flipper.setInAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.anim_push_right_in));
                                flipper.setOutAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.anim_push_right_out));
                                flipper.showPrevious();
                            }
                        } else if (xChange < -100) {//go forward
                            if (flipper.getChildCount() > 0) {
                                flipper.setInAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.anim_push_left_in));
                                flipper.setOutAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.anim_push_left_out));
                                flipper.showNext();
                            }
                        }
                        break;
                    }
                }
                // Returning true for every event, ACTION_DOWN included, is what makes the flipper
                // receive the matching ACTION_UP. It also means the flipper consumes every touch.
                return (true);
            }
        });
    }

    @Override
    protected void getData() {
        // Only the first request is started here; the other two are started from the success
        // callbacks below.
        PropertyAPI propertyAPI = new PropertyAPI(getLifecycleActivity());

        DefaultHttpCallback defaultHttpCallback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                property = (PropertyBasicInfo) modelResult.getObj();

                // The description and images are rendered before the menu item request starts, so
                // the content can appear before the buttons do.
                updateProperty();//updating content
                getAppComponent();//getting menu items
            }
        };

        propertyAPI.dataBasicWithCache(defaultHttpCallback);
    }

    /**
     * after getting property cache data, retrieve components items
     */
    private void getAppComponent() {
        AppComponentsAPI appComponentsAPI = new AppComponentsAPI(getLifecycleActivity());
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                menuItems = modelResult.getList();

                // dataGetted becomes true once both the basic info and the menu items are present.
                // propertyData is not part of this check.
                dataGetted = property != null && menuItems != null;
                updateAppComponents();

                // The full property data is requested only after the menu items have arrived.
                getProperty();//getting property data
            }
        };

        // The menu items are fetched for the component type id from the arguments, which is 0 when
        // none were given.
        appComponentsAPI.hotelInfoItemsWithCache(mobileAppComponentTypeId, callback);
    }

    /**
     * retrieve property data
     */
    private void getProperty() {
        PropertyAPI propertyAPI = new PropertyAPI(getLifecycleActivity());

        DefaultHttpCallback defaultHttpCallback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                propertyData = (PropertyData) modelResult.getObj();

            }
        };

        propertyAPI.dataWithCache(defaultHttpCallback);
    }

    @Override
    protected void updateUi() {
        updateProperty();
        updateAppComponents();
    }

    private void updateProperty() {
        if (property != null) {
            // The button container is cleared here as well. updateAppComponents fills it again
            // when menu items exist.
            if (buttons.getChildCount() > 0) {
                buttons.removeAllViews();
            }

            // The short description wins if it is non-empty. Otherwise the component description
            // from the arguments is shown, and if both are empty the WebView is hidden.
            if (property.getShortDescription() != null && property.getShortDescription().length() > 0) {
                content.loadDataWithBaseURL("", property.getShortDescription(), "text/html", "UTF-8", "");
            } else if (componentDescription != null && componentDescription.length() > 0) {
                content.loadDataWithBaseURL("", componentDescription, "text/html", "UTF-8", "");
            } else {
                content.setVisibility(View.GONE);
            }

            // addImage appends to the flipper, so pages from earlier calls of this method stay in
            // it.
            List<Image> images = property.getPropertyImages();
            if (images == null || images.isEmpty()) {
                // A missing or empty image list still gets one page, using an Image with no URL so
                // that addImage falls back to the app-wide image path.
                addImage(new Image());
            } else {
                for (Image image : images) {
                    addImage(image);
                }
            }
        } else {
            // Without property info, only a single placeholder page is added.
            addImage(new Image());
        }
    }

    private void updateAppComponents() {
        //adding buttons
        if (menuItems != null && menuItems.size() > 0) {
            // Only the first item's flag is checked, and it can only make the flipper visible,
            // never hide it.
            if (menuItems.get(0).getDisplayImage())//display image according to first menu item configuration
                flipper.setVisibility(View.VISIBLE);
            //add buttons
            if (screenConfig.getTilePresentation() == 0) {//tile
                // Tile mode builds rows of three equal-width buttons. Presentation values other
                // than 0 and 1 leave the container as it is.
                List<LinearLayout> rows = new ArrayList<LinearLayout>();
                for (int i = 0; i < menuItems.size(); i++) {
                    // Tiles with an image background are forced to full size before their button
                    // is built.
                    if (menuItems.get(i).getUseImageBackground())
                        menuItems.get(i).setStackHalfSize(false);

                    // A new row starts at each index that is a multiple of three, so item i always
                    // lands in row i / 3. For example, 7 items give rows 0, 1 and 2.
                    if (i % 3 == 0) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 10, 0, 0);
                        LinearLayout linearLayout = new LinearLayout(getLifecycleActivity());
                        linearLayout.setLayoutParams(layoutParams);
                        rows.add(linearLayout);
                    }
                    rows.get(i / 3).addView(getRectButton(menuItems.get(i), i));
                }

                // The last row is padded with empty views of the same weight and height so its
                // tiles keep the same width as full rows. With 7 items, the last row holds 1
                // button and gets 2 spacers.
                int itemCountInLastRow = rows.get(rows.size() - 1).getChildCount();
                if (itemCountInLastRow < 3) {
                    for (int i = 0; i < (3 - itemCountInLastRow); i++) {
                        View view = new View(getLifecycleActivity());
                        view.setLayoutParams(new LinearLayout.LayoutParams(
                                0,
                                getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height),
                                1));
                        rows.get(rows.size() - 1).addView(view);
                    }
                }

                // The old rows are removed only after the new ones are built, so a repeated update
                // replaces the buttons instead of adding duplicates.
                if (buttons.getChildCount() > 0) {
                    buttons.removeAllViews();
                }
                for (LinearLayout row: rows) {
                    buttons.addView(row);
                }
            }
            //add buttons
            else if (screenConfig.getTilePresentation() == 1) {//table layout
                // Table mode also clears the container before createPropertyTableLayout appends a
                // fresh table.
                if (buttons.getChildCount() > 0) {
                    buttons.removeAllViews();
                }

                createPropertyTableLayout();
            }
        }
    }

    private View getRectButton(MenuItem menuItem, int index) {

        // A width of 0 with weight 1 splits the row into three equal columns.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height), 1);

        // The column position sets the margins. Outer edges get 0 and inner edges get 5 px, so
        // neighbouring tiles are 10 px apart and the row stays flush with its edges.
        switch (index % 3) {
            case 0:
                layoutParams.setMargins(0, 0, 5, 0);
                break;
            case 1:
                layoutParams.setMargins(5, 0, 5, 0);
                break;
            case 2:
                layoutParams.setMargins(5, 0, 0, 0);
                break;
        }

        RectButton rb = new RectButton(getLifecycleActivity());
        rb.setLayoutParams(layoutParams);
        rb.setIconTextSize(getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.text_size_40));
        if (menuItem.getDisplayTileLabel()) {
            rb.setButtonText(menuItem.getLabel());
            rb.setButtonTextSize(getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_text_size));
        }

        if (!menuItem.getUseImageBackground()) {
            // A missing icon becomes an empty string before it is parsed as HTML.
            String icon = StringUtils.isEmpty(menuItem.getIcon()) ? StringUtils.EMPTY : menuItem.getIcon();
            rb.setIcon(Html.fromHtml(icon));
            // Color.parseColor throws IllegalArgumentException if the background colour string
            // cannot be parsed.
            rb.setBgColor(Color.parseColor(menuItem.getBackgroundColor()));
            if (screenConfig.getHasTransparentTiles())
                rb.setButtonOpacity(0.7);
        } else {//use image background
            // The image URL is passed to TileBackgroundUtils, which sets the tile's background
            // when it finishes.
            String[] params = new String[1];
            params[0] = menuItem.getImageBackgroundUrl();
            TileBackgroundUtils tileBackgroundUtils = new TileBackgroundUtils(rb, menuItem, false);
            tileBackgroundUtils.execute(params);
        }
        // Each tile keeps its own menu item, so a click navigates to that item.
        rb.setOnClickListener(new PropertyOnClickListener(menuItem));
        return rb;
    }

    /**
     * The page loads the passed image's path; a page without one loads the app-wide property info
     * image path. The built-in drawable is shown while loading, for an empty path and on failure.
     */
    private void addImage(Image image) {
        // The view is created with MainActivity's static instance rather than
        // getLifecycleActivity().
        ImageView imageView = new ImageView(MainActivity.mainActivityInstance);
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        flipper.addView(imageView);

        // Decoded bitmaps are cached on disk and use RGB_565, which takes 2 bytes per pixel and
        // has no alpha channel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.test_image)
                .showImageForEmptyUri(R.drawable.test_image)
                .showImageOnFail(R.drawable.test_image)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        String imagePath = StringUtils.isEmpty(image.getUrl()) ? SingleAppConfig.getInstance().getAppPropertyInfoImagePath() : image.getUrl();
        ImageLoader.getInstance().displayImage(imagePath, imageView, options);
    }

    private void createPropertyTableLayout() {
        TableLayout tableLayout = new TableLayout(getLifecycleActivity());

        // A divider is added before the first row and after every row, so n items give n+1
        // dividers and 2n+1 children.
        tableLayout.addView(getTableDivider());

        for (int i = 0; i < menuItems.size(); i++) {
            TableRow tableRow = new TableRow(getLifecycleActivity());
            // The label gets weight 1 so it takes the row's free width, which pushes the arrow to
            // the right edge.
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tableRow.setOnClickListener(new PropertyOnClickListener(menuItems.get(i)));
            tableRow.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            // 255 * 0.7 is 178.5, which rounds to an alpha of 179. This is the same 70% opacity
            // that tile mode uses.
            if(screenConfig.getHasTransparentTiles())
                tableRow.getBackground().setAlpha((int) Math.round(255 * 0.7));
            tableLayout.addView(tableRow);

            tableLayout.addView(getTableDivider());

            TextView textView = new TextView(getLifecycleActivity());
            textView.setText(menuItems.get(i).getLabel());
            // The dimension is already in pixels, so the unit is PX to avoid scaling it a second
            // time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
            textView.setPadding(30, 45, 0, 45);
            textView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            textView.setLayoutParams(params);

            TextView arrow = new TextView(getLifecycleActivity());
            arrow.setText(">");
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
            arrow.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            arrow.setGravity(Gravity.RIGHT);
            arrow.setPadding(0, 0, 45, 0);

            tableRow.addView(textView);
            tableRow.addView(arrow);
        }
        // The finished table is appended; the caller has already cleared the container.
        buttons.addView(tableLayout);
    }

    private View getTableDivider() {
        View divider = new View(getLifecycleActivity());
        // Dividers are 6 px high and full width, and they use the button text colour.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
        divider.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));

        return divider;
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * Holds one menu item and passes it to MainActivity.navigate when its tile or row is clicked.
     */
    class PropertyOnClickListener implements View.OnClickListener {

        private MenuItem menuItem;

        public PropertyOnClickListener(MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void onClick(View view) {
            ((MainActivity) getLifecycleActivity()).navigate(menuItem);
        }
    }
}
