/*
 * Hosts the app's screens as fragments in one activity: onCreate loads either the multi-property
 * or the single-property configuration, and the single-property callback builds the layout, opens
 * Welcome or Home under the START back-stack name, replays any pending link and caches property
 * data in shared preferences. toScreen turns intent extras, saved linkToLoad values and view URIs
 * into link targets, and navigate maps a MenuItem's target to a fragment after gating, SSO and
 * custom-content checks. The title bar and tab menu are adjusted per fragment, and permission
 * results are routed by the request-code constants. The static mainActivityInstance and the
 * linkToLoad entries are state shared across these callbacks.
 */
package com.seltetor.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.book.CustomPageContentFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyAddFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyEmailLookupFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyRequestAccessFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.fragments.explore.ExploreAttractionsFragment;
import com.seltetor.fragments.explore.ExploreDiningFragment;
import com.seltetor.fragments.explore.ExploreDiscountsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragmentV2;
import com.seltetor.fragments.explore.ExploreLocalInfoFragment;
import com.seltetor.fragments.explore.ExploreRssFeedFragment;
import com.seltetor.fragments.explore.ExploreShoppingFragment;
import com.seltetor.fragments.explore.ExploreTransportFragment;
import com.seltetor.fragments.member.MemberCardFragment;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.multi.MultiWebViewFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFirstTimeFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.fragments.plan.PackingListFragment;
import com.seltetor.fragments.plan.PlanFragment;
import com.seltetor.fragments.property.ContactPropertyFragment;
import com.seltetor.fragments.property.PropertyAccomodationFragment;
import com.seltetor.fragments.property.PropertyAmenitiesFragment;
import com.seltetor.fragments.property.PropertyDetailFragment;
import com.seltetor.fragments.property.PropertyFragment;
import com.seltetor.fragments.property.PropertyOfferFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.fragments.welcome.MessageFragment;
import com.seltetor.fragments.welcome.WelcomeFragment;
import com.seltetor.google.gcm.GcmManager;
import com.seltetor.google.map.MapManager;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaDigitalKeysManager;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.managers.MessageManager;
import com.seltetor.managers.NetworkManager;
import com.seltetor.models.CallResult;
import com.seltetor.models.DeviceToken;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.Geofence.GeofenceAnalyticsEvent;
import com.seltetor.models.Geofence.GeofenceLocationPermissionLevel;
import com.seltetor.models.MarkerInfo;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.MessageResult;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.ShareData;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DeviceTokenAPI;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.sdk.ShareAPI;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.GlobalUtils;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.SettingsScreenView;
import com.seltetor.widgets.SlidingView;
import com.seltetor.widgets.TabMenu;
import com.seltetor.widgets.TitleBar;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Play services connection callbacks, so connecting googleApiClient in onResume
 * leads to onConnected, which refreshes the cached location.
 */
public class MainActivity extends FragmentActivity implements  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

//region Static Properties

    public static final String START_FRAGMENT_NAME = "START";
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them, so
     * each value must stay distinct. Codes 0 and 1 both ask for fine location but differ in what
     * follows: 0 refreshes the cached location, 1 draws the pending map markers.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION = 0;
    private static final int MAP_PERMISSION_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSION_POST_NOTIFICATIONS = 2;
    private static final int PERMISSION_BLUETOOTH = 3;
    /**
     * Keys of boolean flags in the activity's private preferences. showRequestLocationDialog reads
     * LOCATION_PERMISSIONS_DENIED and requestNotificationsPermission reads
     * NOTIFICATION_PERMISSIONS_DENIED, so that a recorded denial stops repeated requests.
     */
    public static final String LOCATION_PERMISSIONS_DENIED = "LOCATION_PERMISSIONS_DENIED";
    public static final String BACKGROUND_LOCATION_PERMISSIONS_DENIED = "BACKGROUND_LOCATION_PERMISSIONS_DENIED";
    /**
     * Public, so other classes can use them as request codes; the results for them are handled in
     * the GEOFENCE cases of onRequestPermissionsResult.
     */
    public static final int GEOFENCE_PERMISSION_FINE_LOCATION = 4;
    public static final int GEOFENCE_PERMISSION_BACKGROUND_LOCATION = 5;
    public static final String NOTIFICATION_PERMISSIONS_DENIED = "NOTIFICATION_PERMISSIONS_DENIED";

//endregion


//region Public Properties

    public static MainActivity mainActivityInstance;
    /**
     * Set by showRequestLocationDialog and consumed by saveLocation: when a last-known location
     * arrives and fine location is granted, requestLocation is called and the field is cleared, so
     * the listener runs at most once per dialog.
     */
    public LocationRequestFragment.LocationRequestListener mLocationRequestListener;
    /**
     * Created in onCreate; toScreen logs a deep_link event with it when a /home link arrives.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

//endregion


//region Private Properties

    private PropertyBasicInfo property;
    /**
     * Filled by a getProperty callback; the /go-to-website menu route reads the website link from
     * it and does nothing while it is still null.
     */
    private PropertyData propertyData;
    /**
     * Created only when the single-property layout is built, which is why onDestroy checks it for
     * null.
     */
    private NetworkManager network;
    /**
     * Markers waiting to be drawn, kept so that a map permission grant arriving later in
     * onRequestPermissionsResult can still draw them.
     */
    private List<MarkerInfo> markers;
    private MapManager mapManager;
    private GoogleApiClient googleApiClient;
    /**
     * Starts as an empty Location with zero coordinates and is replaced only when saveLocation
     * receives a non-null last-known location; getCurrentLocation returns whatever is held at that
     * moment.
     */
    private Location location;
    private GcmManager gcmManager;
    private boolean onLoadPromptDisplayed;
    /**
     * Reset to false by every startFragment call and set true only when a menu item label of 1 to
     * 20 characters has set the title.
     */
    private boolean titleBarWasSet;

    private TitleBar titleBar;
    private FrameLayout mainFrameLayout;
    private TabMenu tabMenu;
    private LinearLayout tabMenuSeparator;
    private RelativeLayout palmTrees;

    private TextView menu;
    private ExternalPageLink externalPageLink;
    private SlidingMenu slidingMenu;
    private SlidingView slidingView;
    private SlidingMenu slidingSettingsScreenMenu;
    private SettingsScreenView settingsScreenView;
    private HorizontalScrollView animatedBackgroundScrollView;
    /**
     * False while a single-property configuration is loading; handleDynamicLink uses it to choose
     * between navigating at once and saving the link for toScreen to pick up after loading.
     */
    private boolean singleAppLoaded = false;
    /**
     * A new instance is created and registered on every onResume and unregistered in onPause.
     */
    private DigitalKeysConfigBroadcastReceiver receiver;

    /**
     * State for the delayed web-view transition: navigate sets webViewContentFragment and an
     * observer on WebViewModel, startFragment adds that fragment hidden, and the observer swaps it
     * into the container once the model reports the page loaded.
     */
    FragmentTransaction webViewFragmentTransaction = null;
    public CustomPageContentFragment webViewContentFragment = null;
    WebViewModel webViewModel = null;
    Observer<ShouldPerformDelayedTransition> webViewLoadedObserver = null;



//endregion


//region Properties Methods

    public String getTitleBarText() { return this.titleBar.getTitleBelow(); }

    public boolean getTitleBarWasSet() { return this.titleBarWasSet; }

    public void setTitleBarWasSet(boolean titleBarWasSetValue ) { this.titleBarWasSet = titleBarWasSetValue; }

    public TitleBar getTitleBar() { return this.titleBar; }

    public HorizontalScrollView getAnimatedBackgroundScrollView() { return this.animatedBackgroundScrollView; }

    public LinearLayout getTabMenuSeparator() { return this.tabMenuSeparator; }

    /**
     * Returns the basic property info fetched by getProperty; null until that request's callback
     * has run.
     */
    public PropertyBasicInfo getPropery() {
        return this.property;
    }

    public boolean getOnLoadPromptDisplayed() {
        return this.onLoadPromptDisplayed;
    }
    public void setOnLoadPromptDisplayed(boolean value) {
        this.onLoadPromptDisplayed = value;
    }

//endregion


//region Public Methods


    public void initToken(final boolean loadKeys, final boolean fromMulti) {
        // A token saved under DEVICE_TOKEN means registration already happened; only when it is
        // empty is one requested from the server before the rest of the setup runs.
        String deviceToken = Utils.getSharePersistent(this, "DEVICE_TOKEN");
        if (StringUtils.isEmpty(deviceToken)) {
            DeviceTokenAPI deviceTokenAPI = new DeviceTokenAPI(this);
            deviceTokenAPI.deviceToken(new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    // A null token object ends the callback without creating GcmManager,
                    // scheduling key setup or offering the survey.
                    DeviceToken dt = (DeviceToken) result.getObj();
                    if (dt != null){
                        Utils.saveSharePersistent(MainActivity.mainActivityInstance, "DEVICE_TOKEN", dt.getDeviceToken());
                        gcmManager = new GcmManager();
                        if (loadKeys) {
                            // Digital key setup runs once, 1000 ms later, on the Timer's own
                            // background thread rather than on the main thread.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask(){
                                public void run(){
                                    // The Timer thread has no Looper of its own; one is prepared
                                    // so code in ConfigureDigitalKeys that needs a Looper on the
                                    // current thread can run, and it is quit after the call
                                    // returns.
                                    if (Looper.myLooper() == null) {
                                        Looper.prepare();
                                    }

                                    ConfigureDigitalKeys();

                                    if(Looper.myLooper() != null){
                                        Looper.myLooper().quit();
                                    }
                                }
                            }, 1000);
                        }
                        // Only the multi-property start-up passes fromMulti as true, so the survey
                        // is offered only on that path.
                        if (fromMulti)
                            Utils.showSurvey(0, "");
                    }
                }
            }, null, null);

        } else {
            // Same follow-up as the success path above, run at once because the token is already
            // stored.
            gcmManager = new GcmManager();
            if (loadKeys) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask(){
                    public void run(){
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }

                        ConfigureDigitalKeys();

                        if(Looper.myLooper() != null){
                            Looper.myLooper().quit();
                        }
                    }
                }, 1000);
            }
            if (fromMulti)
                Utils.showSurvey(0, "");
        }
    }

//endregion


//region Override Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else because callbacks and helpers below reach the activity
        // through this static field, for example handleDynamicLink and initToken's token save.
        mainActivityInstance = this;
        // The image loader must be initialised before setTitleBar calls displayImage for the
        // toolbar logo.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        MessageManager.getManager().loadData(this);
        mapManager = new MapManager(this);
        location = new Location("");
        // Built here but connected in onResume and disconnected in onPause; each successful
        // connection triggers onConnected and so saveLocation.
        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Without an active network no configuration is loaded and no layout is set; the dialog's
        // only button sends the user to the home screen.
        if(isInternetAvailable(mainActivityInstance) == false)
        {
            new android.app.AlertDialog.Builder(mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("No Internet connection")
                    .setMessage(Html.fromHtml("To use this app, you must have a network connection"))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainActivity.this.startActivity(i);
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        else {
            // The IsMultiPropertyMobileApp property chooses the start-up path: it must equal true
            // ignoring case, and any other value starts the single-property app with the client
            // name AppConfig already holds.
            boolean isMultiProperty = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
            if (isMultiProperty) {
                PopulateMultiApp();
            } else
                ConfigureSingleApp(null, false);
        }

        // Checks the launch intent for a pending dynamic link whether or not the network check
        // passed; a null result, meaning no link, is ignored, and so are failures.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            handleDynamicLink(getIntent());
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
    }

    /**
     * Turns a reservation or digital-key dynamic link into a saved reservation lookup and a link
     * target that is either opened now or left for toScreen. Links lacking lastName or
     * confirmationNumber are ignored, as are URIs containing neither dynamic-reservation-lookup
     * nor dynamic-digital-key.
     */
    public void handleDynamicLink(Intent intent) {

        boolean isMultiProperty = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");

        Uri uri = intent.getData();
        if (uri == null){
            return;
        }
        String uriString = uri.toString();

        String lastName = uri.getQueryParameter("lastName");
        String confirmationNumber = uri.getQueryParameter("confirmationNumber");
        String propertyName = uri.getQueryParameter("singlePropertyName");
        if ((uriString.indexOf("dynamic-reservation-lookup") > -1 || uriString.indexOf("dynamic-digital-key") > -1)
                && !StringUtils.isEmpty(lastName) && !StringUtils.isEmpty(confirmationNumber)) {

            Intent screenIntent = new Intent();
            String link = "";
            if (uriString.indexOf("dynamic-reservation-lookup") > -1) {
                link = "/reservations";
            } else {
                link = "/digitalKey";
            }
            screenIntent.putExtra("link", link);

            ReservationLookupData lookupData = new ReservationLookupData();
            lookupData.setLastName(lastName);
            lookupData.setConfirmationNumber(confirmationNumber);
            // Stored first in every branch below, so the lookup exists by the time the target
            // screen opens, whether that happens now or after a configuration reload.
            Utils.saveReservationLookup(mainActivityInstance, lookupData);

            // Three cases: a multi-property app with a property name reloads that property's
            // single-app configuration and lets toScreen open the link afterwards; a
            // single-property app still loading saves the link for the same reason; otherwise the
            // configuration is in place and the link opens now. A multi-property link without a
            // property name falls into the last case.
            if (isMultiProperty && !StringUtils.isEmpty(propertyName)) {
                // The link is written to both stores that toScreen reads; toScreen checks this
                // Utils entry first.
                Utils.saveSharePersistent(mainActivityInstance, "linkToLoad", link);
                //multi- need to reload
                SharedPreferences preferences = mainActivityInstance.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean("MultiSkipExistingLookupCheck", true);
                prefsEditor.putString("linkToLoad", link);
                // commit writes synchronously, so the values are stored before ConfigureSingleApp
                // starts loading.
                prefsEditor.commit();
                ConfigureSingleApp(propertyName, false);
                return;
            } else if (!isMultiProperty && !singleAppLoaded) {
                SharedPreferences preferences = mainActivityInstance.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString("linkToLoad", link);
                prefsEditor.commit();
            } else {
                toScreen(screenIntent);
            }
        }
    }

    /**
     * Same check as the one in onCreate but for an intent delivered later through onNewIntent; the
     * passed intent, not getIntent, is handed to handleDynamicLink.
     */
    public void processDynamicLink(Intent intent) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            handleDynamicLink(intent);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
    }

    private void PopulateMultiApp() {
        setContentView(R.layout.main_multi);
        // Marking the user as welcomed here means a later single-property load opens Home instead
        // of Welcome.
        Utils.saveSharePersistentBoolean(this, "welcomed", true);
        MultiAppConfig.getInstance().populateMultiAppConfig(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs once the multi configuration is loaded: registers the device token without
                // digital key setup, runs the forced-update check in multi mode, then opens the
                // multi home screen. The back-stack name multi makes startFragment hide the title
                // bar and tab menu.
                initToken(false, true);

                Utils.shouldForceUpdate(true);

                startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");

                return true;
            }
        });
    }

    public void ConfigureSingleApp(String targetAppName, boolean goEngine) {
        // Cleared at the start of every load so handleDynamicLink saves incoming links instead of
        // navigating until the callback sets it again.
        singleAppLoaded = false;
        MainActivity mainThis = this;
        final boolean goToBookingEngine = goEngine;
        final String targetPropertyName = targetAppName;
        // A null name keeps the client name AppConfig already holds; a name switches the
        // configuration to that property, as the multi-property deep-link paths do.
        if (targetPropertyName != null) {
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.setClientName(targetPropertyName);
        }
        SingleAppConfig.getInstance().populateSingleAppConfig(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mainThis.singleAppLoaded = true;

                // Unlike the multi path, digital key setup is requested here, and the
                // forced-update check runs in single-property mode.
                initToken(true, false);

                Utils.shouldForceUpdate(false);

                // The booking-engine branch opens the room engine link in a web view without
                // setting the main layout, so the title bar, tab menu and sliding menus are not
                // created on this path.
                if(goToBookingEngine) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("title", "Booking");
                    mBundle.putString("link", SingleAppConfig.getInstance().getRoomEngineLink());
                    mBundle.putInt("type", 0);
                    startFragment(new MultiWebViewFragment(), "Multi Home", null, mBundle, null);
                }
                else {

                    // Order matters: the layout must be set before initSlidingMenu attaches menus
                    // to the activity and before initView looks up views, and setTitleBar returns
                    // early until initView has assigned titleBar.
                    setContentView(R.layout.main);
                    initSlidingMenu();
                    initView();

                    // Network monitoring starts only here and stops in onDestroy.
                    network = new NetworkManager(mainThis);
                    network.startMonitor();

                    // The first run shows Welcome and sets the welcomed flag; later runs open
                    // Home. Both are pushed under START_FRAGMENT_NAME, which clearTop uses as the
                    // entry to pop back to.
                    if (!Utils.getSharePersistentBoolean(mainThis, "welcomed")) {
                        startFragment(new WelcomeFragment(), "Welcome", null, null, START_FRAGMENT_NAME);
                        Utils.saveSharePersistentBoolean(mainThis, "welcomed", true);
                    } else {
                        startFragment(new HomeFragment(), "Home", null, null, START_FRAGMENT_NAME);
                    }

                    // Replays the launch intent and any saved linkToLoad now that the start screen
                    // is on the stack, so a deep-linked screen opens above it; property data is
                    // fetched last, and property and propertyData stay null until its callbacks
                    // run.
                    toScreen(getIntent());
                    getProperty();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With one entry left, back goes to exitBy2Click; otherwise popBackStack steps back in
            // a web view or pops a fragment. false is returned for every key, back included.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                GlobalUtils.exitBy2Click(this);
            } else {
                popBackStack();
            }
        }
        return false;
    }

    //region "Application Lifecyle"

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // network exists only after a single-property layout was built.
        if (network != null) {
            network.stopMonitor();
        }
        super.onDestroy();

    }

    //endregion


    @Override
    protected void onPause() {
        super.onPause();
        if (googleApiClient.isConnected())
            googleApiClient.disconnect();
        // Paired with the registration in onResume, which creates a new receiver each time.
        unregisterReceiver(receiver);
        // Records the visible fragment's class name so redirectToLastVisitedFragment can return to
        // it later.
        saveLastVisitedFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connection is asynchronous; onConnected later calls saveLocation.
        googleApiClient.connect();

        // register receiver that handles digital keys config calls
        IntentFilter filter = new IntentFilter();
        filter.addAction("configureKeys");

        receiver = new DigitalKeysConfigBroadcastReceiver();
        // Registered as exported, so the configureKeys action can also be delivered from outside
        // the app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);

        // Runs on every resume, so a member whose token expired while the app was in the
        // background is logged out on return.
        checkMemberLoginExpiration();
    }

    /**
     * Refreshes the screen configuration after a logout and then rebuilds the logged-out UI;
     * processMemberLogout runs on success and on failure alike, and a null config leaves the
     * stored one unchanged.
     */
    public void getScreenConfig(){
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                ScreenConfig screenConfig = (ScreenConfig)result.getObj();
                if (screenConfig != null){
                    // save settings
                    SingleAppConfig.getInstance().setScreenConfig(screenConfig);
                }

                processMemberLogout();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage){
                processMemberLogout();
            }
        };
        new AppConfigAPI(mainActivityInstance).screenConfig(callback);
    }

    private void checkMemberLoginExpiration() {

        // Any exception, such as a parse failure or missing member data, ends the check silently
        // and leaves the member logged in.
        try {
            if (Utils.isLogin(this)) {
                MemberInfo memberInfo = Utils.getMember(this);
                // A missing or empty expiration skips the check, so such a token never expires
                // here.
                if (memberInfo.getMemberAuthTokenExpiration() != null && memberInfo.getMemberAuthTokenExpiration().length() > 0) {
                    Date dtNow = new Date();
                    // The current time is written as UTC wall-clock text with the same pattern as
                    // the stored expiration and parsed back through DateUtils, so both dates go
                    // through one parser. For example, 14:00 in a zone two hours ahead of UTC
                    // becomes the text 12:00 and is compared as 12:00.
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dtNow = DateUtils.getDateFromString(sdf.format(dtNow), "yyyy-MM-dd'T'HH:mm:ss");

                    Date tokenExpiration = DateUtils.getDateFromString(memberInfo.getMemberAuthTokenExpiration(), "yyyy-MM-dd'T'HH:mm:ss");

                    // An expiration equal to now counts as expired. A logout call is made first,
                    // and local member data is cleared only once the server reports success.
                    if (tokenExpiration.compareTo(dtNow) <= 0) {
                        MembersAPI api = new MembersAPI(this);

                        MainActivity mainThis = this;
                        DefaultHttpCallback callback = new DefaultHttpCallback() {
                            @Override
                            public void onSuccess(ModelResult result) {
                                CallResult callResult = (CallResult) result.getObj();
                                if (callResult != null && callResult.isSuccess()) {

                                    Utils.clearMember(mainThis);
                                    getScreenConfig();
                                } else {
                                    // A null call result shows the failure prompt with an empty
                                    // message.
                                    Prompt.showDialog(mainThis, getString(R.string.prompt_failed), callResult != null ? callResult.getMessage() : "");
                                }
                            }
                        };
                        api.logout(Utils.getToken(this), callback);
                    }
                }
            }
        }
        catch (Exception ex){

        }
    }

    private void processMemberLogout(){
        clearMessages();
        GeofenceManager.getInstance(this).setUpGeofence();

        // Both menus switch to their logged-out layout; when there is no settings screen, Home is
        // pushed without a back-stack name instead. The tab menu items are then reloaded with
        // isLogout true.
        logoutLayout(true);

        if (Utils.hasSettingsScreen()) {
            settingsScreenView.logoutLayout(true);
        } else {
            startFragment(new HomeFragment(), "Home", null, null, null);
        }
        setTabMenu(true);
    }

    /**
     * Reads and clears the saved name, so a redirect happens at most once per saved value; only
     * DigitalKeySuccessFragment has a redirect, to the digital key screen through navigate.
     */
    public void redirectToLastVisitedFragment() {
        String fragmentName = Utils.getSharePersistent(this, "LAST_VISITED_FRAGMENT");
        if(fragmentName != null && fragmentName.length() > 0) {
            Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", "");
            //TODO: add any required redirection here
            if(fragmentName.equals("DigitalKeySuccessFragment")) {
                MenuItem item = new MenuItem();

                item.setLinkTarget("/digitalKey");
                navigate(item);
            }
        }
    }

    /**
     * Replaces the container without a back-stack entry, so back skips this screen; the title bar
     * is not updated here.
     */
    public void startFragmentWithoutAddToStack(Fragment fragment, String name, MenuItem item) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, fragment, name)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    public void startFragment(Fragment fragment, String name, MenuItem item, Bundle arguments, String addToBackStackName) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        // Cleared on every call and set again only when a menu item supplies a label of 1 to 20
        // characters; a 25-character label, for example, leaves the title bar untouched here.
        setTitleBarWasSet(false);
        if(item != null) {
            if (item.getLabel() != null && item.getLabel().length() > 0 && item.getLabel().length() <= 20) {
                // The fragment's simple class name is passed so setTitleBar can match it against
                // the configured screens.
                setTitleBar(true, true, item.getLabel(), SingleAppConfig.getInstance().getHotelName(), fragment.getClass().getSimpleName());
                setTitleBarWasSet(true);
            }
        }

        // Pushing under the name multi hides the title bar and tab menu; popBackStack repeats this
        // check for the entry it returns to.
        if(titleBar != null && addToBackStackName != null && addToBackStackName.equals("multi")) {
            titleBar.setVisibility(View.GONE);
        }
        if(tabMenu != null && addToBackStackName != null && addToBackStackName.equals("multi")) {
            tabMenu.setVisibility(View.GONE);
        }

        // Commit failures are swallowed, for example the IllegalStateException a commit throws
        // after the activity state has been saved, so the screen simply does not change.
        try {

            // Identity check: only the fragment navigate stored for a delayed web-view transition
            // takes this branch. It is added hidden behind a loading prompt and not put on the
            // back stack; the WebViewModel observer later replaces the container with it and adds
            // the back-stack entry.
            if (this.webViewContentFragment != null && this.webViewContentFragment == fragment) {
                Progresser.show(this, getString(R.string.prompt_loading_page));
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.main_container, fragment, name)
                        .hide(this.webViewContentFragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
            else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_container, fragment, name)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .addToBackStack(addToBackStackName)
                        .commit();
            }
        } catch (Exception e) {

        }
    }

    public void popBackStack() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // A web view in the current layout with history takes precedence over the fragment stack.
        // Its back step is skipped on the check-in confirmation, room-not-ready and error pages,
        // and in every web-view case the method returns without popping a fragment.
        WebView webView = findViewById(R.id.webview);
        if (webView != null && webView.canGoBack()) {
            String originalURL = webView.getOriginalUrl();
            if (!(StringUtils.containsIgnoreCase(originalURL, "/Checkin/CheckInConfirmation") ||
                StringUtils.containsIgnoreCase(originalURL, "/Checkin/CheckInRoomNotReady") ||
                StringUtils.containsIgnoreCase(originalURL, "/Checkin/Error")) ) {
                webView.goBack();
            }
            return;
        }

        // The immediate pop makes the count and top entry read below already reflect it.
        getSupportFragmentManager().popBackStackImmediate();

        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return;
        }

        // The new top entry's name decides whether the multi-property bars stay hidden; returning
        // to any other entry leaves their visibility as it was.
        FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().
                getBackStackEntryAt(getSupportFragmentManager().
                        getBackStackEntryCount() - 1);
        if(backStackEntry == null) {
            return;
        }

        if(titleBar != null && backStackEntry.getName() != null && backStackEntry.getName().equals("multi")) {
            titleBar.setVisibility(View.GONE);
        }
        if(tabMenu != null && backStackEntry.getName() != null && backStackEntry.getName().equals("multi")) {
            tabMenu.setVisibility(View.GONE);
        }
    }

    /**
     * popBackStack is asynchronous, so the count stays the same during the loop and one pop is
     * queued per entry; they run later on the main thread.
     */
    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Clears the stack and pushes a fresh Home under START through the /home-single route.
     */
    public void clearBackStackAndGoHomeSingle()
    {
        clearBackStack();

        com.seltetor.models.MenuItem menuItem = new MenuItem();

        menuItem.setLinkTarget("/home-single");
        navigate(menuItem);
    }

    public void clearTop() {
        clearTop(START_FRAGMENT_NAME);
    }

    /**
     * Pops every entry above the most recent one named name and keeps that entry, because the flag
     * is 0; when no entry has that name, nothing is popped.
     */
    public void clearTop(String name) {
        getSupportFragmentManager().popBackStack(name, 0);
    }

    public void startPropertyMapFragment() {
        if (property != null) {
            // UseInAppMaps picks the built-in map fragment; otherwise a geo URI goes to any
            // external map app. With address A, city C, state S and name N the URI is
            // geo:0,0?q=A,C,S(N).
            if (SingleAppConfig.getInstance().getUseInAppMaps()) {
                startMapFragment(property.getLatitude(), property.getLongitude(), property.getName(), property.getAddress());
            } else {
                String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s,%s(%s)", property.getAddress(), property.getCity(), property.getState(), property.getName());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(this, "No App found to open Map", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Without property info a fetch starts and the user is told; the map does not open on
            // this call, but a later call can use the fetched data.
            getProperty();
            Prompt.showDialog(this, getString(R.string.prompt_info), getString(R.string.prompt_no_property_info));
        }
    }

    public void startMapFragment(final double lat, final double lon, final String title, final String description) {
        startFragment(mapManager.getMapFragment(), "Map", null, null, null);
        setTitleBar(true, true, getString(R.string.title_map), SingleAppConfig.getInstance().getHotelName(), "");
        // The marker is drawn 10 ms later through the main looper, after the map fragment's
        // transaction has been queued.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MarkerInfo markerInfo = new MarkerInfo(new LatLng(lat, lon), title, description);
                List<MarkerInfo> markers = Arrays.asList(markerInfo);
                showMap(markers);
            }
        }, 10);
    }

    /**
     * Same as the overload above, with a marker list already built by the caller.
     */
    public void startMapFragment(final List<MarkerInfo> markers) {
        startFragment(mapManager.getMapFragment(), "Map", null, null, null);
        setTitleBar(true, true, getString(R.string.title_map), SingleAppConfig.getInstance().getHotelName(), "");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMap(markers);
            }
        }, 10);
    }

    /**
     * Markers are stored before a possible permission request, because the grant arrives later in
     * onRequestPermissionsResult under MAP_PERMISSION_ACCESS_FINE_LOCATION; on denial the map is
     * not set up.
     */
    private void showMap(List<MarkerInfo> markers) {
        this.markers = markers;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, MAP_PERMISSION_ACCESS_FINE_LOCATION);
        } else {
            mapManager.setUpMapIfNeeded(this.markers);
        }
    }

    public void requestNotificationsPermission() {

        // Notifications only requested dynamically in SDK 33 and above
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        // Asks only when the permission is missing and no earlier denial was recorded under
        // NOTIFICATION_PERMISSIONS_DENIED, so a user who refused once is not asked again from
        // here.
        int permission =
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean notificationsPermissionsDenied = preferences.getBoolean(NOTIFICATION_PERMISSIONS_DENIED, false);

        if (permission != PackageManager.PERMISSION_GRANTED &&
                !notificationsPermissionsDenied) {

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A general location request: the cached location is refreshed whatever the answer,
            // and a denial is recorded by checking the permission itself rather than grantResults.
            case PERMISSION_ACCESS_FINE_LOCATION: {
                saveLocation();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Utils.saveLocationPermissionsDenied(this, true);
                }
                break;}
            case MAP_PERMISSION_ACCESS_FINE_LOCATION: {
                // An empty grantResults array, as for a cancelled request, is treated as not
                // granted here and in the following cases.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mapManager.setUpMapIfNeeded(this.markers);
                }
                break;}
            case PERMISSION_POST_NOTIFICATIONS: {
                // Only an explicit denial is saved, which then stops
                // requestNotificationsPermission from asking again.
                if (grantResults.length > 0
                        // for denied permission
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // save in preferences that notification permissions were denied
                    Utils.saveNotificationPermissionsDenied(this);
                }
                break;}
            case GEOFENCE_PERMISSION_FINE_LOCATION: {
                // Each answer is reported to geofence analytics. A foreground grant is followed by
                // askPermissionForBackgroundUsage; a denial sets the same flag the general
                // location request uses.
                if (grantResults.length > 0) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel.AuthorizedWhenInUse);
                        // Let OS ask user again for background usage of location
                        GeofenceManager.getInstance(this).askPermissionForBackgroundUsage();

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel.Denied);
                        // save in preferences that location permissions were denied
                        Utils.saveLocationPermissionsDenied(this, true);
                    }
                }
                break;}
            case GEOFENCE_PERMISSION_BACKGROUND_LOCATION: {
                // A background grant is reported, then regions are set up and a one-time area
                // check runs; a background denial is saved but not reported to analytics.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel.AuthorizedAlways);
                        GeofenceManager.getInstance(this).setUpRegions();
                        GeofenceManager.getInstance(this).oneTimeClubAreaCheck();

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // save in preferences that background location permissions were denied
                        Utils.saveBackgroundLocationPermissionsDenied(this, true);
                    }
                }
                break;}
            default:
                break;
        }
    }

    /**
     * Configures the title bar for the screen named by fragmentName: background colour or
     * transparency, titles, home and message-center buttons, and the toolbar logo. It returns
     * early while titleBar is null, which holds before initView and on the booking-engine start-up
     * path.
     */
    public void setTitleBar(boolean showBackButton, boolean showDoubleTitle, String titleText, String titleAboveText, String fragmentName) {
        if (titleBar == null) {
            return;
        }

        // Check if screenConfig has homescreen background image
        ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
        List<Screen> screens = SingleAppConfig.getInstance().getScreens();
        String homeScreenBackgroundImageUrl = "";
        if(screenConfig != null && screenConfig.getHasHomescreenBackgroundImage()) {
            if(screenConfig.getHomeScreenBackgroundImageUrl().length() > 0 &&
                    screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")) {
                homeScreenBackgroundImageUrl = screenConfig.getHomeScreenBackgroundImageUrl();
            }
        }
        String screenBackgroundImageUrl = homeScreenBackgroundImageUrl;
        boolean shouldHaveTransparentTitleBar = screenConfig != null && screenConfig.getHasTransparentTitleBar();

        // Per-screen settings come from the first screen whose androidFragment equals
        // fragmentName; an active match overrides both transparency and the background URL,
        // resetting the URL to empty unless its own https image qualifies. Without a configured
        // screens list the title bar colour is not touched at all.
        if(screens != null && screens.size() > 0) {

            Screen selectedScreen = null;
            for(int i = 0; i < screens.size(); i++) {
                if(screens.get(i).getAndroidFragment().equals(fragmentName)) {
                    selectedScreen = screens.get(i);
                    break;
                }
            }

            if(selectedScreen != null && selectedScreen.getScreenConfigDetails() != null && selectedScreen.getScreenConfigDetails().getIsActive()) {
                shouldHaveTransparentTitleBar = selectedScreen.getScreenConfigDetails().getHasTransparentTitleBar();

                screenBackgroundImageUrl = "";
                if(selectedScreen.getScreenConfigDetails().getHasImageBackground()) {
                    if(selectedScreen.getScreenConfigDetails().getImageBackgroundUrl().length() > 0 &&
                            selectedScreen.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
                        screenBackgroundImageUrl = selectedScreen.getScreenConfigDetails().getImageBackgroundUrl();
                    }
                }

            }

            if(shouldHaveTransparentTitleBar) {
                View titleBarContainerView = titleBar.findViewById(R.id.widget_title_bar_container);
                titleBarContainerView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // A widget-layout Home keeps its background as is; other screens get the
                // configured title_bar_background colour.
                if(!isHomeFragmentWithWidgetLayout(fragmentName)) {
                    View titleBarContainerView = titleBar.findViewById(R.id.widget_title_bar_container);
                    titleBarContainerView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));
                }
            }
        }

        // Messages are fetched only for Home and only when notifications are enabled; getMessages
        // checks both.
        getMessages(fragmentName);

        titleBar.setShowBack(showBackButton);
        titleBar.setDoubleTitle(showDoubleTitle);
        if (showDoubleTitle) {
            titleBar.setTitleBelow(titleText);
            titleBar.setTitleAbove(titleAboveText);

            // Home with a background image hides the text titles, and the hotel name still reaches
            // screen readers through the content description.
            if(fragmentName.equals("HomeFragment") && screenBackgroundImageUrl.length() > 0) {
                titleBar.findViewById(R.id.title_below).setVisibility(View.GONE);
                titleBar.findViewById(R.id.title_above).setVisibility(View.GONE);

                titleBar.findViewById(R.id.title).setContentDescription("Hotel Name: " + titleAboveText);
            } else {
                titleBar.findViewById(R.id.title_below).setVisibility(View.VISIBLE);
                titleBar.findViewById(R.id.title_above).setVisibility(View.VISIBLE);

            }

        } else {
            titleBar.setTitle(titleText);
            if(fragmentName.equals("HomeFragment") && screenBackgroundImageUrl.length() > 0) {
                titleBar.findViewById(R.id.title).setVisibility(View.GONE);
            } else {
                titleBar.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
        }

        // check if we need to show the home button
        if(fragmentName.equals("HomeFragment") && screenBackgroundImageUrl.length() > 0) {
            // On a single-property Home with a background image the home button is hidden; every
            // other screen shows it.
            if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("false")) {
                titleBar.findViewById(R.id.title_home_button).setVisibility(View.GONE);
            }
        } else {
            titleBar.findViewById(R.id.title_home_button).setVisibility(View.VISIBLE);
        }

        // check if we need to show the message center button
        if (fragmentName.equals("HomeFragment")) {
            // Single-property Home makes the home button invisible rather than gone, so it keeps
            // its layout space; the message center button is then placed left of the menu button,
            // with extra right padding on the centre icon.
            if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("false")) {
                titleBar.findViewById(R.id.title_home_button).setVisibility(View.INVISIBLE);
            }

            if(SingleAppConfig.getInstance().isShowMessageCenterButton()) {
                TextView messageCenterTextView = titleBar.findViewById(R.id.title_message_center_button);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageCenterTextView.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.menu_button);

                messageCenterTextView.setLayoutParams(params);

                messageCenterTextView.setVisibility(View.VISIBLE);

                ImageButton toolbarCenterIcon = titleBar.findViewById(R.id.toolbar_center_icon);
                int leftPadding = 0;
                int topPadding = 0;
                int rightPadding = (int) getResources().getDimension(R.dimen.spacing_20);
                int bottomPadding = toolbarCenterIcon.getPaddingBottom();
                toolbarCenterIcon.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            }
        } else {
            // On other screens the message center button and its dot are hidden, and the button is
            // anchored left of the home button again, undoing the Home placement.
            TextView messageCenterTextView = titleBar.findViewById(R.id.title_message_center_button);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageCenterTextView.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.title_home_button);

            messageCenterTextView.setLayoutParams(params);

            messageCenterTextView.setVisibility(View.GONE);
            titleBar.findViewById(R.id.title_message_center_dot).setVisibility(View.GONE);
        }

        // Multi-property builds always show the home button, overriding the choices above.
        if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
            titleBar.findViewById(R.id.title_home_button).setVisibility(View.VISIBLE);
        }

        // check if we need to show the hotel logo
        titleBar.findViewById(R.id.title_below).setVisibility(View.VISIBLE);
        // title_below is made visible and the logo hidden on every call, so earlier Home settings
        // do not carry over; Home then shows the hotel name in that view.
        titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.GONE);
        if (fragmentName.equals("HomeFragment")) {
            TextView hotelNameTextView = titleBar.findViewById(R.id.title_below);
            hotelNameTextView.setText(titleAboveText);
        }
        // With a toolbar logo configured, Home hides the other titles and loads the logo with disk
        // caching; the placeholder drawable stands in for empty, loading or failed images. The
        // hotel name is hidden only once the image has loaded, and a failure hides the logo view
        // instead, leaving the name.
        if(fragmentName.equals("HomeFragment") && SingleAppConfig.getInstance().getAppToolbarLogoImagePath() != null &&
                SingleAppConfig.getInstance().getAppToolbarLogoImagePath().length() > 0) {
            titleBar.findViewById(R.id.title_above).setVisibility(View.GONE);
            titleBar.findViewById(R.id.title).setVisibility(View.GONE);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .showImageForEmptyUri(R.drawable.toolbar_logo)
                    .showImageOnFail(R.drawable.toolbar_logo)
                    .showImageOnLoading(R.drawable.toolbar_logo)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            String logoURL = SingleAppConfig.getInstance().getAppToolbarLogoImagePath();
            ImageLoader.getInstance().displayImage(logoURL, (ImageView)titleBar.findViewById(R.id.toolbar_center_icon),
                    options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            titleBar.findViewById(R.id.title_below).setVisibility(View.GONE);
                            titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

        }

        // The container, made invisible in initView, becomes visible for every screen except a
        // widget-layout Home, and the tab menu separator is hidden.
        if(!isHomeFragmentWithWidgetLayout(fragmentName)) {
            titleBar.getTitleBarContainer().setVisibility(View.VISIBLE);
            tabMenuSeparator.setVisibility(View.GONE);
        }
    }

    public void showTabMenu() {
        if(tabMenu != null)
        {
            tabMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * slidingMenu exists only after initSlidingMenu, so this must not run before the
     * single-property layout is built.
     */
    public void hideSlidingMenu() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }
    }

    /**
     * slidingSettingsScreenMenu exists only when hasSettingsScreen was true when initSlidingMenu
     * ran.
     */
    public void hideSettingsScreenMenu() {
        if (slidingSettingsScreenMenu.isMenuShowing()) {
            slidingSettingsScreenMenu.showContent();
        }
    }

    /**
     * Attaches a right-hand menu whose touch opening is disabled, so it opens only through code
     * such as the menu button set up in initView; the settings-screen menu is a second menu
     * attached the same way.
     */
    public void initSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingView = new SlidingView(this);
        slidingMenu.setMenu(slidingView);

        if (Utils.hasSettingsScreen()) {
            initSlidingSettingsScreenMenu();
        }
    }

    public void initSlidingSettingsScreenMenu() {
        slidingSettingsScreenMenu = new SlidingMenu(this);
        slidingSettingsScreenMenu.setMode(SlidingMenu.RIGHT);
        slidingSettingsScreenMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingSettingsScreenMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingSettingsScreenMenu.setFadeDegree(0.35f);
        slidingSettingsScreenMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        settingsScreenView = new SettingsScreenView(this);
        slidingSettingsScreenMenu.setMenu(settingsScreenView);
    }

    /**
     * Toggles the settings menu: closes it when shown, opens it otherwise.
     */
    public void openSettingsScreenMenu() {
        if (slidingSettingsScreenMenu.isMenuShowing()) {
            slidingSettingsScreenMenu.showContent();
        }
        else {
            slidingSettingsScreenMenu.showMenu();
        }
    }

    public void logoutLayout(boolean isLogout) {
        slidingView.logoutLayout(isLogout);
    }

    /**
     * Fetches notifications for Home only, when the NOTIFICATION flag is on, and stores them
     * through setMessages. Unread messages light the dot on the message center button when that
     * button is configured, otherwise the dot on the menu button; this method never hides a dot.
     */
    public void getMessages(String fragmentName) {

        if (!Utils.getSharePersistentBoolean(this, "NOTIFICATION")) {
            return;
        }

        if(!fragmentName.equals("HomeFragment")) {
            return;
        }

        NotificationAPI api = new NotificationAPI(this);
        DefaultHttpCallback callBack = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MessageResult messageResult = (MessageResult) result.getObj();
                if (messageResult != null) {
                    setMessages(messageResult.getMessages());

                    if(messageResult.getMessages() == null || messageResult.getMessages().size() <= 0) {
                        return;
                    }

                    // Example: three messages with one unread give unreadMessages 1, enough to
                    // show the dot.
                    int unreadMessages = 0;
                    for(int i = 0; i < messageResult.getMessages().size(); i++) {
                        if(!messageResult.getMessages().get(i).getIsRead()) {
                            unreadMessages++;
                        }
                    }

                    if(unreadMessages > 0) {
                        if(SingleAppConfig.getInstance().isShowMessageCenterButton()) {
                            View menuDotImageView = titleBar.findViewById(R.id.title_message_center_dot);
                            menuDotImageView.setVisibility(View.VISIBLE);
                        } else {
                            View menuDotImageView = titleBar.findViewById(R.id.title_menu_dot);
                            menuDotImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {

            }
        };
        api.getNotificationsList(callBack);
    }

    /**
     * Starts three cached requests whose callbacks run independently and in no set order; the
     * values copied into shared preferences are read elsewhere, for example PROPERTY_PHONE by
     * /call-now and WELCOME_PACKET by the /welcomepacket deep link.
     */
    public void getProperty() {

        PropertyAPI api = new PropertyAPI(this);
        api.dataBasicWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                property = (PropertyBasicInfo) result.getObj();
            }
        });

        api.dataWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                propertyData = (PropertyData)result.getObj();
                if (propertyData != null) {
                    // Registration visibility is both saved and pushed straight to the sliding
                    // menu view.
                    boolean displayRegistration = propertyData.getConfigData().isDisplayRegistration();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "MEMBER_DISPLAY_REGISTRATION", displayRegistration);
                    slidingView.setRegistrationDisplay(displayRegistration);

                    String listingsDisclaimer = propertyData.getConfigData().getListingsDisclaimer();
                    Utils.saveSharePersistent(MainActivity.this, "LISTINGS_DISCLAIMER", listingsDisclaimer);

                    boolean displayEmailConcierge = propertyData.getConfigData().getDisplayEmailConcierge();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "DISPLAY_EMAIL_CONCIERGE", displayEmailConcierge);

                    String propertyPhone = propertyData.getInformation().getPhone();
                    Utils.saveSharePersistent(MainActivity.this, "PROPERTY_PHONE", propertyPhone);

                    String propertyName = propertyData.getInformation().getName();
                    Utils.saveSharePersistent(MainActivity.this, "PROPERTY_NAME", propertyName);

                    boolean showListingsFilter = propertyData.getConfigData().getShowListingsFilter();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "SHOW_LISTINGS_FILTER", showListingsFilter);

                    String conciergeNoReservationLink = propertyData.getConfigData().getConciergeNoReservationLink();
                    Utils.saveSharePersistent(MainActivity.this, "CONCIERGE_NO_RESERVATION_LINK", conciergeNoReservationLink);

                    boolean showAccommodationsShareButton = propertyData.getConfigData().getShowAccommodationsShareButton();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "SHOW_ACCOMMODATIONS_SHARE_BUTTON", showAccommodationsShareButton);

                    String homeScreenBannerImage = propertyData.getConfigData().getHomeScreenBannerImage();
                    Utils.saveSharePersistent(MainActivity.this, "HOME_SCREEN_BANNER_IMAGE", homeScreenBannerImage);

                    String homeScreenBannerLink = propertyData.getConfigData().getHomeScreenBannerLink();
                    Utils.saveSharePersistent(MainActivity.this, "HOME_SCREEN_BANNER_LINK", homeScreenBannerLink);
                }
            }
        });

        AppComponentsAPI apiComps = new AppComponentsAPI(this);
        apiComps.externalPageLinksWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                externalPageLink = (ExternalPageLink)result.getObj();
                if (externalPageLink != null) {
                    Utils.saveSharePersistent(MainActivity.this, "WELCOME_PACKET", externalPageLink.getWelcomePacket());
                }
            }
        });
    }

    private void initView() {
        this.titleBar = findViewById(R.id.title_bar);
        this.tabMenu = findViewById(R.id.tab_menu);
        this.tabMenuSeparator = findViewById(R.id.tab_menu_separator);
        this.menu = findViewById(R.id.menu_button);
        this.mainFrameLayout = findViewById(R.id.main_frame_layout);
        this.mainFrameLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

        this.palmTrees = findViewById(R.id.bg_palm_trees);

        this.animatedBackgroundScrollView = findViewById(R.id.main_horizontal_scroll_view);
        // The listener consumes every touch, so the user cannot scroll the animated background;
        // only code can move it.
        this.animatedBackgroundScrollView.setOnTouchListener((v, event) -> {
            return true;
        });

        tabMenuSeparator.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        // Invisible rather than gone, so it keeps its space until setTitleBar makes it visible.
        this.titleBar.getTitleBarContainer().setVisibility(View.INVISIBLE);

        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSlidingMenu();
                }
            });
        }
    }

    /**
     * Toggles the menu; items are re-rendered on each opening, so the menu reflects the state at
     * that moment.
     */
    public void showSlidingMenu() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }
        else {
            slidingView.renderSettingItems();
            slidingMenu.showMenu();
        }
    }

    /**
     * Both menus switch their login view; the settings view exists only when a settings screen is
     * configured.
     */
    public void switchLogin() {
        slidingView.switchLogin();
        if (Utils.hasSettingsScreen()) {
            settingsScreenView.switchLogin();
        }
    }

    /**
     * A null list is ignored, keeping the previously saved messages.
     */
    public void setMessages(List<com.seltetor.models.Message> messages) {
        if (messages != null) {
            MessageManager.getManager().saveListingItem(this, messages);
        }
    }

    public void clearMessages() {

    }

    /**
     * Rebuilds the toolbar items; tabMenu is set by initView, so this needs the single-property
     * layout.
     */
    public void setTabMenu(boolean isLogout) {
        tabMenu.getToolbarItems(this, isLogout);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        saveLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Reads the last known location, which can be null when none is cached, and only a non-null
     * result replaces the stored one. A waiting location listener is called once and then cleared,
     * provided fine location is granted. Exceptions, such as a SecurityException without
     * permission, are ignored.
     */
    private void saveLocation() {

        try{
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        if (location != null) {
                            this.location = location;
                            if (mLocationRequestListener != null &&
                                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                                mLocationRequestListener.requestLocation();
                                mLocationRequestListener = null;
                            }
                        }
                    });
        } catch (Exception ignored){

        }

    }

    /**
     * Shows the explanatory dialog unless a denial was recorded and the system would no longer
     * show a rationale: not denied shows it, denied with rationale shows it, denied without
     * rationale does nothing and leaves the listener unset.
     */
    public void showRequestLocationDialog(LocationRequestFragment.LocationRequestListener listener) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean locationPermissionsDenied = preferences.getBoolean(LOCATION_PERMISSIONS_DENIED, false);
        boolean systemRequestAvailable = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!locationPermissionsDenied || (locationPermissionsDenied && systemRequestAvailable)) {
            mLocationRequestListener = listener;

            FragmentManager fm = getSupportFragmentManager();
            LocationRequestFragment locationRequestFragment = LocationRequestFragment.newInstance(null);
            locationRequestFragment.setListener(listener);
            locationRequestFragment.show(fm, "location_request_alert");
        }
    }

    /**
     * Returns the cached location at once, possibly still the empty starting Location; a missing
     * permission starts a request whose grant refreshes the cache later, not this return value.
     */
    public Location getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
        }

        return this.location;
    }

    /**
     * A link counts as dynamic when the URI host equals com.seltetor. followed by the
     * MainClientName property, ignoring case; URIs without data or host are not dynamic.
     */
    public boolean isDynamicLink(Intent intent){
        return intent.getData() != null && intent.getData().getHost() != null
                && intent.getData().getHost().equalsIgnoreCase("com.seltetor."
                + Utils.getProperties().getProperty("MainClientName"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Dynamic links go through the Firebase lookup first; other intents are routed by build
        // type, and multi-property ones may reload a configuration.
        if (isDynamicLink(intent)) {
            processDynamicLink(intent);
        }
        else {
            boolean isMultiProperty = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
            if (isMultiProperty)
                toScreenMulti(intent);
            else
                toScreen(intent);
        }
    }

    /**
     * Handles a multi-property intent URI by its link or customId query value; a URI with neither,
     * or no URI at all, does nothing.
     */
    private void toScreenMulti(Intent intent) {

        Uri data = intent.getData();
        if (data != null) {
            String link = data.getQueryParameter("link");

            String customIdString = data.getQueryParameter("customId");
            if (link != null && link.length() > 0) {
                // A link carrying ?property= names the property to load. For
                // /reservations?property=alpha the split gives /reservations? and alpha; the
                // trailing ? is cut off, /reservations is saved as linkToLoad, and the
                // single-property configuration for alpha is loaded.
                if (link.indexOf("?property=") > -1) {
                    String propertyName = link.split("property=")[1].trim();

                    if (propertyName != null && propertyName.length() > 0) {
                        String trimmedLink = link.split("property=")[0].trim();

                        // A part of one character or less is not saved; ?property=alpha gives the
                        // part ?, so only the property is loaded.
                        if (trimmedLink != null && trimmedLink.length() > 1) {
                            Utils.saveSharePersistent(this, "linkToLoad", trimmedLink.substring(0, trimmedLink.length() - 1));
                        }

                        ConfigureSingleApp(propertyName, false);
                    }
                } else {
                    // Without a property the whole link is saved and the multi configuration is
                    // reloaded.
                    Utils.saveSharePersistent(this, "linkToLoad", link);
                    PopulateMultiApp();
                }
            }
            else if (customIdString != null && customIdString.length() > 0) {
                // customId must be an integer string, since a non-numeric value makes parseInt
                // throw; it is saved before the multi configuration reloads.
                Utils.saveSharePersistentInt(this, "customIdToLoad", Integer.parseInt(customIdString));
                PopulateMultiApp();
            }
        }
    }

    /**
     * Resolves a link target from, in order: a linkToLoad saved through Utils, a linkToLoad in the
     * activity's preferences, the link extra, and for VIEW intents the link query value of the
     * URI. Whichever saved entry is used is cleared, so a pending link opens once, and an empty
     * result returns without navigating.
     */
    private void toScreen(Intent intent) {

        String linkData = intent.getStringExtra("link");
        String url = intent.getStringExtra("url");

        // for checking gated status
        boolean gatedRoute = intent.getBooleanExtra("gatedLink", false);
        boolean gatedDelayedTransition = intent.getBooleanExtra("delayedTransition", false);

        String customId = null;

        if ((Utils.getSharePersistent(this, "linkToLoad") != null) &&
                (Utils.getSharePersistent(this, "linkToLoad").length() > 0)) {
            linkData = Utils.getSharePersistent(this, "linkToLoad");
            Utils.saveSharePersistent(this, "linkToLoad", null);
        } else {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ((preferences.contains("linkToLoad") != false) && preferences.getString("linkToLoad", "").length() > 0) {
                linkData = preferences.getString("linkToLoad", "");
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString("linkToLoad", "");
                prefsEditor.commit();
            }
        }

        int index = 0;
        if (StringUtils.isEmpty(linkData)) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {

                    linkData = data.getQueryParameter("link");

                    if (data.getQueryParameterNames().contains("customId")) {
                        customId = data.getQueryParameter("customId");
                    } else if (linkData != null) {
                        index = linkData.indexOf("?");
                        if (index != -1) {
                            url = linkData.substring(index + 5);
                            linkData = linkData.substring(0, index);
                        }
                    }
                }
            }
        }
        if (StringUtils.isEmpty(linkData)) {
            return;
        }

        Bundle bundle = new Bundle();
        // Passed to most fragments started below to mark a deep-link start.
        bundle.putBoolean("deeplink", true);

        // /home logs a deep_link analytics event and pops back to the START entry instead of
        // pushing a new Home.
        if ("/home".equals(linkData)) {
            Bundle mBundle = new Bundle();
            mBundle.putString("label", linkData);
            mBundle.putString("value", "");
            MainActivity.this.mFirebaseAnalytics.logEvent("deep_link", mBundle);
            this.clearTop();
        }
        else if ("/book".equals(linkData)) {
            startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK), "Custom-From Link", null, bundle, null);
        } else if ("/login".equals(linkData)) {
            startFragment(new LoginFragment(), "Login", null, bundle,  null);
        } else if ("/express-check-in".equals(linkData)) {
            // Logged-in members go to their reservation list; others get the lookup screen with
            // reservationTargetParameter set to reservationDetails.
            if (Utils.isLogin(this)) {
                startFragment(new ReservationListFragment(), "Reservation-List", null, bundle,  null);
            } else {
                bundle.putString("reservationTargetParameter", "reservationDetails");
                startFragment(new ReservationFragment(), "Reservations", null, bundle,  null);
            }
        } else if ("/weather".equals(linkData)) {
            startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_WEATHER), "Custom-From Link", null, bundle,  null);
        } else if ("/explore-area".equals(linkData)) {
            startFragment(new ExploreAreaFragment(), "Explore Area", null, bundle, null);
        } else if ("/plan".equals(linkData)) {
            startFragment(new PlanFragment(), "Plan", null, bundle, null);
        } else if ("/packing-list".equals(linkData)) {
            startFragment(new PackingListFragment(), "Plan-Packing List", null, bundle, null);
        } else if ("/location-info".equals(linkData)) {
            startFragment(new PropertyFragment(), "Property", null, bundle, null);
        } else if (linkData.startsWith("http")) { // deeplink to a web page
            // Web links open in the browser unless the gatedLink extra is set; a gated link
            // becomes a custom-content menu item with delayed transition and goes through
            // navigate, which applies the gating check.
            if (gatedRoute) {
                MenuItem customURLMenuItemSource = new MenuItem();
                customURLMenuItemSource.setIsCustomContent(true);
                customURLMenuItemSource.setLinkTarget(""); // should not be used
                customURLMenuItemSource.setIsGated(true);
                customURLMenuItemSource.setDelayedTransition(true);
                customURLMenuItemSource.setCustomContentTargetUrl(linkData);
                navigate(customURLMenuItemSource);
            }
            else {
                Utils.goToWebsite(this, linkData);
            }

        } else if ("/custom".equals(linkData)) {
            // Plain /custom needs the customId query value; without it nothing opens.
            if (!StringUtils.isEmpty(customId)) {
                startFragment(new CustomPageContentFragment(Integer.parseInt(customId) ,"Custom Page", null, null, false, null), "Custom Content", null, bundle, null);
            }
        }
        else if (linkData.startsWith("/custom")) { // ex: /custom&customid=3 the & after custom makes it hard for the system to interpret as a regular query parameter.
            // Handles /custom&customid=N after lower-casing, so /Custom&CustomId=3 yields 3, and a
            // non-numeric remainder makes parseInt throw. Gated or delayed links go through
            // navigate; others open the custom page directly.
            String customContentId = linkData.toLowerCase().replace("/custom&customid=","");
            if (!StringUtils.isEmpty(customContentId)) {

                if (gatedRoute || gatedDelayedTransition) {
                    MenuItem customContentItem = new MenuItem();

                    customContentItem.setIsCustomContent(true);
                    customContentItem.setCustomContentId(Integer.parseInt(customContentId));
                    customContentItem.setIsGated(gatedRoute);
                    customContentItem.setDelayedTransition(gatedDelayedTransition);
                    customContentItem.setLinkTarget(linkData);

                    navigate(customContentItem);
                }
                else {
                    startFragment(new CustomPageContentFragment(Integer.parseInt(customContentId), "Custom Page", null, null, false, null), "Custom Content", null, bundle, null);
                }

            }
        }
        else if ("/go-to-website".equals(linkData)) {
            if (!StringUtils.isEmpty(url)) {
                Utils.getSharePersistent(this.getBaseContext(),
                        "registration_id");
                // the device token goes only to the hotel platform's own pages
                Uri site = Uri.parse(Utils.getProperties().getProperty("ApiBaseUrl"));
                String deviceToken = site.getAuthority().equals(Uri.parse(url).getAuthority()) ? Utils.getSharePersistent(this.getBaseContext(),
                        "DEVICE_TOKEN") : "";
                if (url.indexOf("?") == -1) {
                    url += "?";
                } else {
                    url += "&";
                }
                String urlParameters = String.format("appAppendedDeviceType=android&appAppendedDeviceId=%s&appAppendedDeviceToken=%s", "", deviceToken);
                url += urlParameters;

                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_NOTIFICATION, url), "Custom-From Link", null, bundle,  null);
            }
        } else if ("/tracncare".equals(linkData)) {
            if (Utils.isLogin(this)) {
                startFragment(new ReservationListFragment(), "Reservation-List", null, bundle,  null);
            } else {
                // Without login, a saved reservation lookup skips the lookup form and opens the
                // target screen directly; with none, the form opens with the target parameter.
                ReservationLookupData existingLookup = Utils.GetExistingReservationLookup(this);
                if (existingLookup == null) {
                    bundle.putString("reservationTargetParameter", "trackNCare");
                    startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
                } else {

                    startFragment(TracNCareFragment.newInstance(), "TrackNCare", null, bundle, null);
                }
            }
        } else if ("/concierge".equals(linkData)) {
            if (Utils.isLogin(this)) {
                startFragment(new ReservationListFragment(), "Reservation-List", null, bundle,  null);
            } else {
                ReservationLookupData existingLookup = Utils.GetExistingReservationLookup(this);
                if (existingLookup == null) {
                    bundle.putString("reservationTargetParameter", "concierge");
                    startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
                } else {

                    startFragment(ConciergeFragment.newInstance(), "TrackNCare", null, null, null);
                }
            }
        } else if ("/book-services".equals(linkData)) {

            ReservationLookupData existingLookup = Utils.GetExistingReservationLookup(this);
            if (Utils.isLogin(this)) {
                startFragment(new ReservationListFragment(), "Reservation-List", null, bundle,  null);
            } else {

            if(existingLookup == null) {
                bundle.putString("reservationTargetParameter", "book-services");
                startFragment(new ReservationFragment(), "Reservations", null, bundle,  null);

            } else {

                // A saved lookup fetches the reservation first: the progress prompt opens after
                // the request starts and closes in onSuccess, which then opens the reservation's
                // book-services link.
                ReservationsAPI reservationsAPI = new ReservationsAPI(this);
                DefaultHttpCallback callBack = new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        ReservationDetail data = (ReservationDetail) result.getObj();
                        Progresser.close();
                        startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK_SERVICE_RESERVATION_LINK, data.getBookServicesLink()), "Custom-From Link", null, null, null);
                    }
                };
                reservationsAPI.reservationRetrieval(existingLookup.getLastName(), existingLookup.getConfirmationNumber(), "", callBack);
                Progresser.show(this, getString(R.string.prompt_getting_data));
            }
            }
        } else if ("/welcomepacket".equals(linkData)) {
            Uri welcomePacketData = intent.getData();
            // Without a URI, as for a saved link or an extra, navigate handles it like the menu
            // route.
            if (welcomePacketData == null) { // a saved link or an extra: the look-up finds the reservation
                MenuItem welcomePacketItem = new MenuItem();
                welcomePacketItem.setLinkTarget(linkData);
                navigate(welcomePacketItem);
                return;
            }

            // Example: the query link=/welcomepacket?confirmationnumber=123&lastname=X becomes
            // ?link=/welcomepacket&confirmationnumber=123&lastname=X, from which the sanitizer
            // reads 123 and X.
            String query = welcomePacketData.getQuery();
            // the values follow the link, after its "?" or "&"
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer("?" + query.replace('?', '&'));
            String confirmationnumber = sanitizer.getValue("confirmationnumber");
            String lastname = sanitizer.getValue("lastname");
            String deviceId = Utils.getSharePersistent(this.getBaseContext(),
                    "registration_id");
            String welcomePacketUrlFormat = "%s&confirmationnumber=%s&lastname=%s&deviceType=android&deviceId=%s";
            String welcomePacketBaseUrl = Utils.getSharePersistent(this.getBaseContext(),
                    "WELCOME_PACKET");
            // The values are joined with & directly after the saved WELCOME_PACKET base, and
            // deviceId comes from the saved registration_id.
            String welcomePacketUrl = String.format(welcomePacketUrlFormat, welcomePacketBaseUrl, confirmationnumber, lastname, deviceId);

            startFragment(new CustomPageLinkFragment(-1, welcomePacketUrl), "Custom-From Link", null, null,  null);
        } else if("/digitalKey".equals(linkData)) {
            // These three targets are handed to navigate unchanged, which applies gating and picks
            // the screen.
            MenuItem digitalKeysItem = new MenuItem();

            digitalKeysItem.setLinkTarget(linkData);
            navigate(digitalKeysItem);
        } else if("/digitalKeyAdd".equals(linkData)) {
            MenuItem digitalKeysItem = new MenuItem();

            digitalKeysItem.setLinkTarget(linkData);
            navigate(digitalKeysItem);
        } else if("/reservations".equals(linkData)) {

            MenuItem digitalKeysItem = new MenuItem();

            digitalKeysItem.setLinkTarget(linkData);
            navigate(digitalKeysItem);
        } else if("/message-center".equals(linkData)) {

            String link = linkData;

            // Messages are refreshed before opening the message center, and the screen opens on
            // failure too; nothing happens when the NOTIFICATION flag is off.
            if (Utils.getSharePersistentBoolean(this, "NOTIFICATION")) {
                NotificationAPI api = new NotificationAPI(this);
                DefaultHttpCallback callBack = new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        MessageResult messageResult = (MessageResult) result.getObj();
                        if (messageResult != null) {
                            setMessages(messageResult.getMessages());
                        }
                        MenuItem messageItem = new MenuItem();
                        messageItem.setLinkTarget(link);
                        navigate(messageItem);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        MenuItem messageItem = new MenuItem();
                        messageItem.setLinkTarget(link);
                        navigate(messageItem);
                    }
                };
                api.getNotificationsList(callBack);
            }
        }
    }

    /**
     * Fetches share texts of all types for the given sharing type and ids, then opens the chooser
     * from the success callback.
     */
    public void ShareData(String sharingType, int reservationId , int memberProfileId){

        ShareAPI api = new ShareAPI(this);
        DefaultHttpCallback callBack = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                ShareData shareData = new ShareData();
                shareData.setShareData(result.getMap());

                ShowSharingChooser(shareData);

            }
        };


        api.getShareData("All", sharingType, reservationId, memberProfileId, callBack);

    }

    // launch sharing options screen
    private void ShowSharingChooser(ShareData shareData) {

        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_TEXT,shareData.getShareDataForType("Email").getBody());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.getShareDataForType("Email").getSubject());
        emailIntent.setType("message/rfc822");

        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The chooser wraps the email intent; apps that accept text/plain and whose package name
        // matches one of the substrings below are added as extra entries carrying the text for
        // their type.
        Intent openInChooser = Intent.createChooser(emailIntent, "");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            // Package names are matched by substring; a match on android.gm falls to the last
            // branch and gets the email subject and body as message/rfc822.
            if (packageName.contains("android.email")){
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.getShareDataForType("Twitter").getBody());
                } else if(packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.getShareDataForType("Facebook").getBody());
                } else if(packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.getShareDataForType("Message").getBody());
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.getShareDataForType("Email").getBody());
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareData.getShareDataForType("Email").getSubject());
                    intent.setType("message/rfc822");
                }

                // The LabeledIntent keeps the app's own label and icon, so the extra entry appears
                // under that app's name in the chooser.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivity(openInChooser);
    }

    public void navigate(MenuItem customMenuItem) {

        String link = customMenuItem.getLinkTarget();
        // With hotel-specific gating on, reservations, express check-in and digital key are gated,
        // and SSO content is always gated; navigation stops when checkGatedTile returns true.
        boolean isGatedForSigninRequired = SingleAppConfig.getInstance().getGatedHotelSpecificContent();
        if (isGatedForSigninRequired && link != null &&
                ( link.equals("/express-check-in") || link.equals("/reservations") || link.equals("/digitalKey") ))
        {
            customMenuItem.setIsGated(true);
        }

        if(customMenuItem.isSsoContent()) {
            customMenuItem.setIsGated(true);
        }

        // check for global gated state
        if (Utils.checkGatedTile(mainActivityInstance, customMenuItem)) {
            return;
        }
        // The SSO rewrite changes the item's link target, but link was read earlier, so the checks
        // below still use the earlier target.
        checkSsoRedirect(customMenuItem);

        if (link != null && link.startsWith("/custom")) {
            customMenuItem.setIsCustomContent(true);

            // Example: /custom&customid=12 is lower-cased and split on customid= to give 12,
            // stored as the content id; the content type defaults to URL when unset.
            String customContentId = link.toLowerCase().split("customid=")[1];
            customMenuItem.setCustomContentId(Integer.parseInt(customContentId));

            if (customMenuItem.getCustomContentType() == null) {
                customMenuItem.setCustomContentType("URL");
            }
        }
        else if (customMenuItem.getCustomContentTargetUrl() != null && customMenuItem.getCustomContentTargetUrl().length() > 0) {
            customMenuItem.setIsCustomContent(true);
            if (customMenuItem.getCustomContentType() == null) {
                customMenuItem.setCustomContentType("URL");
            }
        }

        boolean openInBrowser = customMenuItem.isOpenInSystemBrowser();
        boolean isCustomContent = customMenuItem.isIsCustomContent();
        int customContentId = customMenuItem.getCustomContentId();
        String title = customMenuItem.getLabel();

        Bundle bundle = new Bundle();
        Bundle arg = new Bundle();
        arg.putSerializable("MenuItem", customMenuItem);

        // The checks below run in order and each one returns: system browser, http link in an
        // in-app page, RSS feed content, links ending in insideMobileApp=true, /listings, other
        // custom content, and finally the switch on link.
        if (openInBrowser) {
            Utils.goToWebsite(MainActivity.this, link);
            if (Progresser.isProgressDialogShowing()) {
                Progresser.close();
            }
            return;
        }

        // external links open in an in-app web page
        if (!StringUtils.isEmpty(link) && link.startsWith("http")) {
            startFragment(
                    new CustomPageLinkFragment(CustomPageLinkFragment.NO_TITLE, link),
                    "Custom-From Link",
                    customMenuItem,
                    null,
                    null
            );
            return;
        }

        if (isCustomContent && customMenuItem.getCustomContentType().equals("Feed")) {
            ExploreRssFeedFragment fragment = new ExploreRssFeedFragment();
            // assign arguments
            Bundle bundleRss = new Bundle();
            bundleRss.putSerializable("MenuItem", customMenuItem);

            fragment.setArguments(bundleRss);

            startFragment(fragment, customMenuItem.getLabel(), customMenuItem, null, null);
            return;
        }

        if (!StringUtils.isEmpty(link) && link.endsWith("insideMobileApp=true")) {
            startFragment(
                    new CustomPageLinkFragment(-1, link),
                    "Custom-From Link",
                    customMenuItem,
                    null,
                    null
            );
            return;
        }

        if ("/listings".equals(link)) {
            startFragment(new ExploreLocalInfoFragment(), "Explore Area-Shopping", customMenuItem, arg, null);
            return;
        }

        // handle webview fragment transition once the page is loaded
        if (isCustomContent) {

            // instantiate callback
            webViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(WebViewModel.class);
            // The observer reacts to the next load state posted to the shared WebViewModel. YES
            // swaps the hidden fragment into the container on the back stack and shows it; in
            // every case with a stored fragment it then clears that fragment, removes itself and
            // sets NO, and removing it first keeps that write from re-entering it.
            webViewLoadedObserver = transition -> {
                if (webViewContentFragment != null) {
                    if (webViewModel.getWebViewLoaded().getValue() == ShouldPerformDelayedTransition.YES) {
                        webViewFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        webViewFragmentTransaction.replace(R.id.main_container, webViewContentFragment, webViewContentFragment.getTag());
                        webViewFragmentTransaction.addToBackStack(null);
                        webViewFragmentTransaction.show(webViewContentFragment);
                        webViewFragmentTransaction.commit();
                    }
                    webViewContentFragment = null;
                    webViewModel.getWebViewLoaded().removeObserver(webViewLoadedObserver);
                    webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.NO);
                }
            };
            // Observing with this activity as lifecycle owner delivers values only while the
            // activity is at least started.
            webViewModel.getWebViewLoaded().observe(this, webViewLoadedObserver);

            CustomPageContentFragment fragment = new CustomPageContentFragment(customContentId, title, customMenuItem.getAppComponentButtons(), customMenuItem.getCustomContentScript(), customMenuItem.getDelayedTransition(), customMenuItem.getCustomContentTargetUrl());
            // Stored before startFragment so its identity check adds the fragment hidden instead
            // of replacing the container.
            webViewContentFragment = fragment;
            startFragment(fragment, "Property-Detail", customMenuItem, null, null);

            return;
        }

        // Each route below is reached only by items that are neither custom content nor http
        // links.
        switch (link) {
            case "/reservations":
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, null, null);
                } else {
                    startFragment(new ReservationFragment(), "Reservations", customMenuItem, null, null);
                }
                break;
            case "/golf":
                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_GOLF), "Custom-From Link", customMenuItem, null,  null);
                break;
            case "/memberCard":
                startFragment(new MemberCardFragment(), "Member Card", customMenuItem, null, null);
                break;
            case "/home-single":
                startFragment(new HomeFragment(), "Home", null, null, START_FRAGMENT_NAME);
                break;
            case "/plan":
                startFragment(new PlanFragment(), "Plan", null, null, null);
                break;
            case "/packing-list":
                startFragment(new PackingListFragment(), "Plan-Packing List", null, null, null);
                break;
            case "/my-itinerary":
                // The saved itinerary is loaded first; an empty one opens the first-time builder.
                ItineraryListManager.getManager().loadData(this);
                if (!ItineraryListManager.getManager().isEmpty()) {
                    startFragment(new ItineraryBuilderFragment(), "Plan-Itinerary Builder", customMenuItem, null, null);
                } else {
                    startFragment(new ItineraryBuilderFirstTimeFragment(), "Plan-Itinerary Welcome", customMenuItem, null, null);
                }
                break;
            case "/explore-area":
                startFragment(new ExploreAreaFragment(), "Explore Area", customMenuItem, null, null);
                break;
            case "/dining":
                startFragment(new ExploreDiningFragment(), "Explore Area-Dining", customMenuItem, arg, null);
                break;
            case "/local-attractions":
                startFragment(new ExploreAttractionsFragment(), "Explore Area-Attractions", customMenuItem, arg, null);
                break;
            case "/shopping":
                startFragment(new ExploreShoppingFragment(), "Explore Area-Shopping", customMenuItem, arg, null);
                break;
            case "/transport":
                startFragment(new ExploreTransportFragment(), "Explore Area-Transport", customMenuItem, arg, null);
                break;
            case "/events":
                // A live tile type above 0 opens the newer events screen with the tile payload
                // JSON; 0 or less opens the standard one.
                if (customMenuItem.getLiveTileType() > 0) {
                    Bundle bundleEvent = new Bundle();
                    bundleEvent.putBoolean("EventsLiveTile",  customMenuItem.getLiveTileType() > 0);
                    bundleEvent.putString("EventsPayload",  customMenuItem.getTilePayloadJson());
                    startFragment(new ExploreEventsFragmentV2(), "Explore Area-Events-V2", customMenuItem, bundleEvent, null);
                } else {
                    startFragment(new ExploreEventsFragment(), "Explore Area-Events", customMenuItem, null, null);
                }
                break;
            case "/area-events":
                startFragment(new ExploreEventsFragment(), "Explore Area-Events", customMenuItem, null, null);
                break;
            case "/discounts":
                startFragment(new ExploreDiscountsFragment(), "Explore Area-Discounts", customMenuItem, arg, null);
                break;
            case "/amenities":
                startFragment(new PropertyAmenitiesFragment(), "Property-Amenities", customMenuItem, null, null);
                break;
            case "/accommodations":
                startFragment(new PropertyAccomodationFragment(), "Property-Accomodation", customMenuItem, null, null);
                break;
            case "/special-offers":
                startFragment(new PropertyOfferFragment(), "Property-Offers", customMenuItem, null, null);
                break;
            case "/contact-hotel":
                startFragment(new ContactPropertyFragment(), "Contact Property", customMenuItem, null, null);
                break;
            case "/details":
                startFragment(new PropertyDetailFragment(), "Property-Detail", customMenuItem, null, null);
                break;
            case "/book":
                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK), "Custom-From Link", customMenuItem, null, null);
                break;
            case "/register-now":
                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_REGISTER), "Custom-From Link", customMenuItem, null, null);
                break;
            case "/book-services":
                Bundle bundleSrv = new Bundle();
                bundleSrv.putString("reservationTargetParameter", "book-services");
                // Same flow as the /book-services deep link, but the menu item is passed with each
                // screen for its title.
                ReservationLookupData existingLookup = Utils.GetExistingReservationLookup(this);
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, bundleSrv,  null);
                } else {
                    if (existingLookup == null) {
                        startFragment(new ReservationFragment(), "Reservations", customMenuItem, bundleSrv,  null);
                    } else {
                        ReservationsAPI reservationsAPI = new ReservationsAPI(this);
                        DefaultHttpCallback callBack = new DefaultHttpCallback() {
                            @Override
                            public void onSuccess(ModelResult result) {
                                ReservationDetail data = (ReservationDetail) result.getObj();
                                Progresser.close();
                                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK_SERVICE_RESERVATION_LINK, data.getBookServicesLink()), "Custom-From Link", customMenuItem, null, null);
                            }
                        };
                        reservationsAPI.reservationRetrieval(existingLookup.getLastName(), existingLookup.getConfirmationNumber(), "", callBack);
                        Progresser.show(this, getString(R.string.prompt_getting_data));
                    }
                }
                break;
            case "/weather":
                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_WEATHER), "Custom-From Link", customMenuItem, null, null);
                break;
            case "/go-to-website":
                if (propertyData != null) {
                    Utils.goToWebsite(MainActivity.this, propertyData.getLinks().getWebsite());
                }
                break;
            case "/login":
                startFragment(new LoginFragment(), "Login", null, null, null);
                break;
            case "/hotel-info":
                Bundle propertyBundle = new Bundle();
                propertyBundle.putInt("mobileAppComponentTypeId", customMenuItem.getTargetMobileAppComponentTypeId());

                startFragment(new PropertyFragment(), "Property", customMenuItem, propertyBundle, null);
                break;
            case "/location-info":
                Bundle locationBundle = new Bundle();
                locationBundle.putInt("mobileAppComponentTypeId", customMenuItem.getTargetMobileAppComponentTypeId());
                locationBundle.putString("mobileAppComponentDescription", customMenuItem.getDescription());
                startFragment(new PropertyFragment(), "Property", customMenuItem, locationBundle, null);
                break;
            case "/local-map":
                startPropertyMapFragment();
                break;
            case "/map":
                    startPropertyMapFragment();
                break;
            case "/share": // this corresponds to share link <share>App</share>
                ShareData("App",0,0);
                break;

            case "/express-check-in":
                bundle.putString("reservationTargetParameter", "expressCheckIn");
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, bundle,  null);
                } else {
                    startFragment(new ReservationFragment(), "Reservations", customMenuItem, null, null);
                }
                break;
            case "/concierge":
                bundle.putString("reservationTargetParameter", "concierge");
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, bundle, null);
                } else {
                    ReservationLookupData existingReservationLookup = Utils.GetExistingReservationLookup(this);
                    if (existingReservationLookup == null) {
                        startFragment(new ReservationFragment(), "Reservations", customMenuItem, bundle, null);
                    } else {
                        startFragment(ConciergeFragment.newInstance(), "TrackNCare", customMenuItem, null, null);
                    }
                }
                break;
            case "/tracncare":
                bundle.putString("reservationTargetParameter", "trackNCare");
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, bundle, null);
                } else {
                    ReservationLookupData existingReservationLookup = Utils.GetExistingReservationLookup(this);
                    if (existingReservationLookup == null) {
                        startFragment(new ReservationFragment(), "Reservations", customMenuItem, bundle, null);
                    } else {
                        startFragment(TracNCareFragment.newInstance(), "TrackNCare", customMenuItem, null, null);
                    }
                }
                break;
            case "/welcomepacket":
                bundle.putString("reservationTargetParameter", "welcomePacket");
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, bundle, null);
                } else {
                    startFragment(new ReservationFragment(), "Reservations", customMenuItem, bundle, null);
                }
                break;
            case "/call-now":
                final String phone = Utils.getSharePersistent(this.getBaseContext(), "PROPERTY_PHONE");
                String message = getString(R.string.prompt_confirmation);
                // The dialog shows the saved property phone number, and OnCallListener handles the
                // confirm action.
                Prompt.showOkCancelDialog(this, message, phone, new OnCallListener(this, phone));
                break;
            case "/message-center":
                // Opens messages only when MessageManager holds some; otherwise a dialog whose
                // single button only dismisses it.
                if (MessageManager.getManager().getMessages() != null && MessageManager.getManager().getMessages().size() > 0) {
                    startFragment(new MessageFragment(), "Message", null, null, null);
                } else {
                    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Message Center")
                            .setMessage("No messages to show")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
                break;
            case "/digitalKey":
                    // Order of checks: email lookup first, then forced login for guests, with
                    // isDigitalKey passed to the login screen; then an active key config sends
                    // members to their reservations and guests to the lookup, and an inactive one
                    // shows a not-enabled dialog.
                    if (SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail()) {
                        startFragment(new DigitalKeyEmailLookupFragment(), "Email Lookup", customMenuItem, null, null);
                    } else if (!Utils.isLogin(this) && SingleAppConfig.getInstance().getDigitalKeyConfig().getForceUserLogin()) {
                        bundle.putBoolean("isDigitalKey", true);
                        startFragment(new LoginFragment(), "Login", null, bundle, null);
                    } else {
                        if (SingleAppConfig.getInstance().getDigitalKeyConfig() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive()) {
                            bundle.putString("reservationTargetParameter", "digitalKey");

                            if (Utils.isLogin(this)) {
                                startFragment(new ReservationListFragment(), "Reservation-List", customMenuItem, bundle, null);
                            } else {
                                startFragment(new ReservationFragment(), "Reservations", customMenuItem, bundle, null);
                            }
                        } else {
                            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                                    .setMessage(R.string.digital_key_not_enabled)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
            break;
            case "/digitalKeyAdd":
                startFragment(new DigitalKeyAddFragment(), "Add Key", null, null, null);
                break;
            case "/digitalKeyRequestAccess":
                startFragment(new DigitalKeyRequestAccessFragment(), "Digital Key Request Access", null, bundle, null);
                break;
            default:
                break;
        }
    }

    /**
     * 255 * 0.70 = 178.5, which Math.round turns into 179 as an alpha value out of 255.
     */
    public int getTransparentTilesOpacity(){
        // opacity equivalent to 70%
        return (int) Math.round(255 * 0.70);
    }

    /**
     * Returns the background layout found as bg_palm_trees in initView; null before initView has
     * run.
     */
    public RelativeLayout getMainLayout() {
        return palmTrees;
    }

    /**
     * Called from initToken's timer thread. Starts the key service and preloads the help GIF only
     * when an active digital key config exists; any exception is logged at info level and
     * otherwise ignored.
     */
    public void ConfigureDigitalKeys() {
        try {
            // Ping SDK for initialization
            if (SingleAppConfig.getInstance().getDigitalKeyConfig() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive()){
                DigitalKeysService.getInstance().start();

                // preload image
                ImageUtils.PreloadGifFromUrl(this, SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyHelpImageUrl());
            }
        } catch(Exception ex) {
            Log.i("Digital Key setup error", ex.getMessage());
        }
    }

    /**
     * Treats any active network as available, whether or not it is connected; no active network
     * returns false.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returns true on emulators without checks. Otherwise Bluetooth must be on, and below API 31
     * fine location must be granted while from 31 on the scan, advertise and connect permissions
     * are needed. A failing rule shows a dialog, whose button starts the matching request for
     * permissions, closes any progress prompt and returns false; passing starts the key manager.
     */
    public boolean checkDigitalKeyConstraints() {
        // emulators skip the digital key checks
        boolean isEmulator = Utils.isEmulator();
        if(isEmulator) {
            return true;
        }

        boolean passedCheck = true;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean hasPermissions = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Bluetooth communication permission only checked for SDK 31 and above
        boolean hasBluetoothPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasBluetoothPermissions =
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            {
                // Location is required only below API 31; from 31 on the Bluetooth permissions
                // take its place, so a missing location permission there does not fail the check.
                if (hasPermissions == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    AlertDialog dialog = new android.app.AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("App does not have location permissions")
                            .setMessage(Html.fromHtml("You must allow location permissions before you can use Digital Keys"))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getCurrentLocation();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    passedCheck = false;
                }
                else if (hasBluetoothPermissions == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlertDialog dialog = new android.app.AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("App does not have Bluetooth communication permissions")
                            .setMessage(Html.fromHtml("You must allow Bluetooth communication before you can use Digital Keys"))
                            .setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                                requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH);
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    passedCheck = false;
                }
            }
        }
        else {
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Bluetooth must be turned on")
                    .setMessage(Html.fromHtml("Please turn on Bluetooth before you can use Digital Keys"))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

            passedCheck = false;
        }

        if (passedCheck == false) {
            if (Progresser.isProgressDialogShowing()) {
                // Hide the progress dialog
                Progresser.close();
            }
        }

        if (passedCheck) {
            startDigitalKeyManager();
        }

        return passedCheck;
    }

    /**
     * Starts the manager for the configured interface type only if it is not already started; only
     * one interface type has a manager here.
     */
    private void startDigitalKeyManager() {
        switch(SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case Dormakaba:
                if (!DormakabaDigitalKeysManager.getInstance().isSdkManagerStarted()) {
                    DormakabaDigitalKeysManager.getInstance().start();
                }
                break;
        }
    }

//endregion


//region Other Methods

    private void saveLastVisitedFragment() {
        // Cleared first so that when no fragment is visible the saved name is empty rather than
        // stale.
        Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", "");

        Fragment visibleFragment = getVisibleFragment();
        if(visibleFragment != null) {
            Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", visibleFragment.getClass().getSimpleName());
        }
    }

    /**
     * Returns the first visible fragment in FragmentManager order, or null when none is visible.
     */
    private Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null) {
            for(Fragment fragment : fragments) {
                if(fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Reports a permission level change to the server as a LocationPermissionUpdate event.
     */
    private void saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel permissionLevel) {
        GeofenceAPI geofenceAPI = new GeofenceAPI(this);
        geofenceAPI.saveGeofenceAnalytics(
                permissionLevel,
                GeofenceAnalyticsEvent.LocationPermissionUpdate
        );
    }

    private void checkSsoRedirect(MenuItem menuItem) {

        // For SSO content the link target becomes a portal redirect URL built from the
        // MainClientName property, the content id and the saved MEMBER_REFERENCE, and a loading
        // prompt is shown; other items are left untouched.
        if (menuItem.isSsoContent()) {
            menuItem.setLinkTarget(String.format("https://v4.hotelportal.example/Portal/MobileApp/%s/SsoRedirect?CustomContentId=%s&MemberNumber=%s",
                    Utils.getProperties().getProperty("MainClientName"),
                    menuItem.getCustomContentId(),
                    Utils.getSharePersistent(MainActivity.this, "MEMBER_REFERENCE")));

            Progresser.show(this, "Loading");
        }
    }

//endregion


    private boolean isHomeFragmentWithWidgetLayout(String fragmentName) {
        // True only for Home when the widget layout is active; such a Home keeps its own title bar
        // background and container visibility.
        return (Utils.isWidgetLayout(MainActivity.this) && fragmentName.equals("HomeFragment"));
    }

    /**
     * Registered in onResume for the configureKeys action and unregistered in onPause.
     */
    private class DigitalKeysConfigBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11111: any result other than RESULT_OK runs the forced-update check again
        // for the current build type.
        switch(requestCode) {
            case 11111:
                boolean isMultiProperty = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
                if (resultCode != RESULT_OK) {
                    Utils.shouldForceUpdate(isMultiProperty);
                }
                break;
        }
    }
}
