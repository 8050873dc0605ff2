/*
 * Shows a web page in a WebView, picked either by an integer type or by an explicit link, and
 * connects that page to the app's own navigation, camera and file handling. onCreate gives each
 * type a default title. getData fetches the external link set through a cached API call, and its
 * callback runs updateUi, which picks and loads the URL; a constructor link takes priority over
 * it. The WebViewClient turns some URL schemes and suffixes into app screens or intents and
 * reloads all other URLs in the same view. The WebChromeClient runs photo upload on the express
 * check-in page (permission request, camera intent, then onActivityResult answering the stored
 * uploadMessage) and reads two JavaScript alerts to log a member in.
 */
package com.seltetor.fragments.book;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.FileUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomPageLinkFragment extends BaseFragment {

    public static final String Tag = "Custom-From Link";

    /**
     * Values for type. onCreate maps most of them to a title, updateUi looks up a URL only for
     * book, golf, register and weather, and getScreenName groups them when building the screen
     * name.
     */
    public static final int TYPE_BOOK = 0;
    public static final int TYPE_GOLF = 1;
    public static final int TYPE_REGISTER = 2;
    public static final int TYPE_EXPRESS_CHECK_IN = 3;
    public static final int TYPE_MODIFY_RESERVATION_LINK = 4;
    public static final int TYPE_CANCEL_RESERVATION_LINK = 5;
    public static final int TYPE_CHECK_OUT_RESERVATION_LINK = 6;
    public static final int TYPE_BOOK_SERVICE_RESERVATION_LINK = 7;
    public static final int TYPE_CHECK_RATES = 8;
    public static final int TYPE_WEATHER = 9;
    public static final int TYPE_NOTIFICATION = 10;
    /**
     * These two start with an empty title, which onReceivedTitle may later replace with the page's
     * own title.
     */
    public static final int NO_RESERVATION_LINK = 11;
    public static final int WELCOME_PACKET = 12;
    /**
     * NO_TITLE has no case in onCreate, so title stays null, and onReceivedTitle never overwrites
     * it with the page title.
     */
    public static final int NO_TITLE = 13;

    /**
     * Stays 0, which is TYPE_BOOK, when the no-argument constructor is used.
     */
    private int type;
    private WebView content;
    private String title, link;
    private ProgressBar progress;
    /**
     * Filled by the getData callback and null until then; updateUi reads a URL from it by type.
     */
    private ExternalPageLink links;
    /**
     * Read from the arguments in getData and run after every finished page, not only the first.
     */
    private String scriptToExecute;
    private ValueCallback<Uri> mUploadMessage;
    WebChromeClient.FileChooserParams mFileChooserParams = null;

    private boolean isDigitalKey = false;
    /**
     * Cleared once a check-in result page is reached. After that, onResume clears the back stack
     * and goes home instead of returning to this page.
     */
    private boolean allowViewReloadOnResume = true;
    // 0 and 1 while the login link's user name and password alerts are awaited
    private int memberJsCounter = 2;
    private String memberUserName = "";
    private String memberPassword = "";
    /**
     * Makes sure the shared view model is told about a finished load only once for this fragment
     * instance.
     */
    boolean initialLoad = true;

    public CustomPageLinkFragment() {
    }

    /**
     * With no link, the page URL comes from links according to type.
     */
    public CustomPageLinkFragment(int type) {
        this.type = type;
    }

    /**
     * The link wins over the type's URL in updateUi, but type still decides the title, the screen
     * name and whether uploads are allowed.
     */
    public CustomPageLinkFragment(int type, String link) {
        this.type = type;
        this.link = link;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no default case, so NO_TITLE and any unknown value leave title null.
        switch (type) {
            case TYPE_BOOK:
                title = getString(R.string.book);
                break;
            case TYPE_GOLF:
                title = getString(R.string.golf);
                break;
            case TYPE_REGISTER:
                title = getString(R.string.registration);
                break;
            case TYPE_EXPRESS_CHECK_IN:
                title = getString(R.string.express_check_in);
                break;
            case TYPE_MODIFY_RESERVATION_LINK:
                title = getString(R.string.modify);
                break;
            case TYPE_CANCEL_RESERVATION_LINK:
                title = getString(R.string.cancel_button);
                break;
            case TYPE_CHECK_OUT_RESERVATION_LINK:
                title = getString(R.string.reservations_check_out);
                break;
            case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                title = getString(R.string.reservations_book_service);
                break;
            case TYPE_CHECK_RATES:
                title = getString(R.string.check_rates);
                break;
            case TYPE_WEATHER:
                title = getString(R.string.title_weather);
                break;
            case TYPE_NOTIFICATION:
                title = getString(R.string.title_notification);
                break;
            case NO_RESERVATION_LINK:
                title = "";
                break;
            case WELCOME_PACKET:
                title = "";
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_custom_page, null);

        // Scoped to the main activity so other screens can observe when the first page has loaded;
        // onPageFinished sets the value.
        WebViewModel viewModel = new ViewModelProvider(MainActivity.mainActivityInstance).get(WebViewModel.class);

        content = view.findViewById(R.id.webview);
        progress = view.findViewById(R.id.progress_bar);

        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request without a URL falls back to the default handling.
                if (request == null || request.getUrl() == null)
                    return super.shouldOverrideUrlLoading(view, request);

                // The dialog opened here is closed by onPageFinished, or directly by most of the
                // branches below that cancel the load.
                if (!Progresser.isProgressDialogShowing())
                    Progresser.show(MainActivity.mainActivityInstance);

                String url = request.getUrl().toString();
                // Only when the view already has history does a check-in result URL (confirmation,
                // room not ready or error) reset the title bar and block the reload on resume.
                if (view.canGoBack()) {
                    if (StringUtils.containsIgnoreCase(url, "/Checkin/CheckInConfirmation") ||
                            StringUtils.containsIgnoreCase(url, "/Checkin/CheckInRoomNotReady") ||
                            StringUtils.containsIgnoreCase(url, "/Checkin/Error")) {
                        MainActivity.mainActivityInstance.setTitleBar(false, true, title, SingleAppConfig.getInstance().getHotelName(), "CustomPageLinkFragment");
                        allowViewReloadOnResume = false;
                    }
                }

                // URLs with this scheme prefix go to another app through ACTION_VIEW. If no app
                // handles them the exception is ignored, and returning true still cancels the
                // load.
                if (url.startsWith("metropolitan")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    if (Progresser.isProgressDialogShowing())
                        Progresser.close();

                    return true;
                } else if (url.startsWith("tel:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                    if (Progresser.isProgressDialogShowing())
                        Progresser.close();

                    return true;
                } else if (url.endsWith("/digitalKey")) {
                    if (Progresser.isProgressDialogShowing())
                        Progresser.close();
                    
                    MenuItem menuItem = new MenuItem();
                    menuItem.setLinkTarget("/digitalKey");
                    MainActivity.mainActivityInstance.navigate(menuItem);

                    return false;
                } else if (url.endsWith("/folioCharges")) {
                    Progresser.close();
                    MainActivity.mainActivityInstance.startFragment(new FolioChargesListFragment(), "Folio Charges List", null, null, null);

                    return false;
                } else if (url.endsWith("mobileAppLogin") || url.endsWith("mobileAppLoginDigitalKey")) {
                    // The digital key variant resets memberJsCounter to 0 and makes the page raise
                    // two alerts with the text of its email and password elements. onJsAlert reads
                    // them in that order. The plain variant opens the login screen.
                    if (url.endsWith("mobileAppLoginDigitalKey")) {
                        memberJsCounter = 0;
                        content.loadUrl("javascript:alert(document.getElementById('emailLogin').innerHTML)");
                        content.loadUrl("javascript:alert(document.getElementById('passLogin').innerHTML)");
                    } else {
                        navigateToLogin();
                    }

                    return false;
                } else if (url.endsWith("/save-check-in-to-camera-roll")) {
                    // Captures the activity's screen and cancels the navigation.
                    Utils.takeScreenshot(MainActivity.mainActivityInstance);
                    Progresser.close();
                    return true;
                } else if (url.endsWith("link=/home")) {
                    MainActivity.mainActivityInstance.startFragment(new HomeFragment(), "Home", null, null, "START");

                    return false;
                } else if (url.endsWith("link=/appBack")) {
                    MainActivity.mainActivityInstance.popBackStack();

                    return false;
                }

                // All other URLs are loaded explicitly and the default load is cancelled, which
                // keeps them in this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                // Resize mode keeps form fields above the keyboard while a page loads; onPause
                // switches back to pan mode.
                MainActivity.mainActivityInstance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Progresser.close();
                progress.setVisibility(View.GONE);
                // The stored script is wrapped in a named function and called, so it runs as one
                // block in the loaded page.
                if (scriptToExecute != null && scriptToExecute.length() > 0)
                    content.loadUrl("javascript:function androidAppJs() { " + scriptToExecute + "}; androidAppJs();");

                if (initialLoad) {
                    viewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.YES);
                    initialLoad = false;
                }
            }
        });

        content.setWebChromeClient(new WebChromeClient() {
            // Has no @Override. It keeps the single-Uri callback and follows the same
            // permission-then-camera path as onShowFileChooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Photo uploads are only handled on the express check-in page
                if (type != TYPE_EXPRESS_CHECK_IN)
                    return;

                mUploadMessage = uploadMsg;
                // Only the camera permission is checked. If it is missing, the full set is
                // requested and the flow continues in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(MainActivity.mainActivityInstance, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    String[] PERMISSIONS_PHOTOS = {
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };

                    // From API 33 (TIRAMISU) on, image reading uses READ_MEDIA_IMAGES in place of
                    // the storage read and write permissions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PERMISSIONS_PHOTOS = new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_MEDIA_IMAGES
                        };
                    }

                    requestPermissions(PERMISSIONS_PHOTOS, REQUEST_PHOTO_PERMISSIONS);
                } else {
                    dispatchTakePictureIntent();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // On other pages no chooser is shown: true is returned and the callback is not
                // stored.
                if (type != TYPE_EXPRESS_CHECK_IN)
                    return true;

                // Only one callback is held at a time, so an earlier pending one is answered with
                // null before it is replaced.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                mFileChooserParams = fileChooserParams;

                try {
                    if (ContextCompat.checkSelfPermission(MainActivity.mainActivityInstance, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        String[] PERMISSIONS_PHOTOS = {
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            PERMISSIONS_PHOTOS = new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_MEDIA_IMAGES
                            };
                        }

                        requestPermissions(PERMISSIONS_PHOTOS, REQUEST_PHOTO_PERMISSIONS);
                    } else {
                        dispatchTakePictureIntent();
                    }
                    // Returning true tells the WebView that the callback will be answered later,
                    // from onActivityResult or onRequestPermissionsResult.
                    return true;
                } catch (ActivityNotFoundException e) {
                    // If no activity can be started, the callback is dropped and false tells the
                    // WebView the chooser was not shown.
                    uploadMessage = null;
                    return false;
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100 percent, which may happen before onPageFinished runs.
                if (newProgress == 100) {
                    progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String webTitle) {
                super.onReceivedTitle(view, webTitle);
                // A non-empty page title replaces title, except for NO_TITLE. onResume, the
                // check-in branch and getScreenName read it later.
                if (!StringUtils.isEmpty(webTitle)) {
                    if (type != NO_TITLE)
                        title = webTitle;
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts other than the two the login link asks for are shown as they are
                if (memberJsCounter > 1)
                    return super.onJsAlert(view, url, message, result);
                // The first alert carries the member's user name, the second the password
                if (memberJsCounter == 0)
                    memberUserName = message;
                else if (memberJsCounter == 1) {
                    // Both values must be non-empty for memberLogin to run. If, for example, the
                    // password element is empty, the digital key screen opens instead.
                    memberPassword = message;
                    if (memberUserName != null && memberPassword != null
                            && memberUserName.length() > 0 && memberPassword.length() > 0)
                        new LoginFragment().memberLogin(memberUserName, memberPassword);
                    else navigateToDigitalKey();
                }

                // After the second alert the counter reaches 2, so later alerts get default
                // handling. confirm ends each caught alert without a dialog, so the page's script
                // continues.
                memberJsCounter++;
                result.confirm();
                return true;
            }
        });

        // Only data: URLs are handled. The base64 content is saved to a file, exposed through the
        // FileProvider authority and offered in an app chooser; other downloads are ignored.
        content.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url.startsWith("data:")) {
                String filePath = FileUtils.createAndSaveFileFromBase64Url(MainActivity.mainActivityInstance, url);
                File file = new File(filePath);
                Uri uri = FileProvider.getUriForFile(
                        MainActivity.mainActivityInstance,
                        IMAGE_SAVE_AUTHORITY,
                        file);

                // Open file with user selected app
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, FileUtils.getMimeType(MainActivity.mainActivityInstance, uri));
                // The read grant lets the chosen app open the content URI, and NO_HISTORY keeps
                // the viewer out of the history stack once the user leaves it.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                Intent chooserIntent = Intent.createChooser(intent, "Open File");
                try {
                    MainActivity.mainActivityInstance.startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        // JavaScript is required both for the alert-based login read and for scriptToExecute.
        content.getSettings().setJavaScriptEnabled(true);
        // Adds a fixed marker to the WebView's default user agent string.
        content.getSettings().setUserAgentString(
                content.getSettings().getUserAgentString() + " [FuelApp]"
        );
        content.getSettings().setDomStorageEnabled(true);
        content.getSettings().setSupportMultipleWindows(true);
        content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        content.getSettings().setAllowContentAccess(true);
        content.getSettings().setAllowFileAccess(true);

        // Only the digital key flag is read here; getData reads the script argument.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getBoolean("isDigitalKey"))
                isDigitalKey = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a check-in result page, returning to this fragment leads straight home.
        if (!allowViewReloadOnResume)
            MainActivity.mainActivityInstance.clearBackStackAndGoHomeSingle();

        MainActivity activity = (MainActivity) getLifecycleActivity();
        // The title bar is set only if nothing else has set it already, for example the check-in
        // branch in shouldOverrideUrlLoading.
        if (!activity.getTitleBarWasSet())
            activity.setTitleBar(true, true, title, SingleAppConfig.getInstance().getHotelName(), "CustomPageLinkFragment");
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void getData() {
        if (getArguments() != null)
            scriptToExecute = getArguments().getString("scriptToExecute");

        // updateUi runs inside the callback, so links is set before the URL is chosen. dataGetted
        // records whether any links arrived.
        new AppComponentsAPI(getLifecycleActivity()).externalPageLinksWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                links = (ExternalPageLink) modelResult.getObj();
                dataGetted = links != null;
                updateUi();
            }
        });
    }

    @Override
    protected void updateUi() {
        // Types without a case keep the empty URL unless link is set, and an empty URL loads
        // nothing.
        String url = StringUtils.EMPTY;

        if (links != null) {
            switch (type) {
                case TYPE_BOOK:
                    url = links.getRoomEngine();
                    // A stored member booking link replaces the room engine link, but only if it
                    // starts with "http".
                    String memberBookingLink = Utils.getSharePersistent(getLifecycleActivity(), "MEMBER_BOOKING_LINK");
                    if (!StringUtils.isEmpty(memberBookingLink) && memberBookingLink.startsWith("http"))
                        url = memberBookingLink;
                    break;
                case TYPE_GOLF:
                    url = links.getGolfEngine();
                    break;
                case TYPE_REGISTER:
                    // The appended parameters begin with "&", so they extend the query string of
                    // the configured URL as they are. For example, with digital key, confirmation
                    // ABC and last name Lee, the URL gets
                    // "&signUpType=DigitalKey&lookupConfirmationNumber=ABC&lookupLastName=Lee".
                    url = SingleAppConfig.getInstance().getRegisterUrl();
                    if (isDigitalKey)
                        url += "&signUpType=DigitalKey";

                    ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                    if (reservationLookupData != null && reservationLookupData.getConfirmationNumber() != null
                            && reservationLookupData.getLastName() != null
                            && reservationLookupData.getConfirmationNumber().length() > 0
                            && reservationLookupData.getLastName().length() > 0) {
                        url += "&lookupConfirmationNumber=" + reservationLookupData.getConfirmationNumber()
                                + "&lookupLastName=" + reservationLookupData.getLastName();
                    }

                    break;
                case TYPE_WEATHER:
                    url = links.getWeather();
                    break;
            }
        }

        // The constructor link wins even when links is null.
        if (link != null)
            url = link;

        if (!StringUtils.isEmpty(url)) {
            // Device ID cookies are set before each load.
            Utils.setDeviceIdCookies(content);
            content.loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        // Leaving the page restores pan mode and hides the keyboard, undoing the resize mode set
        // on resume and on page start.
        super.onPause();
        ((MainActivity) getLifecycleActivity()).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
    }

    @Override
    public String getScreenName() {
        // Builds the screen name from the group of the type. For example, golf with title "Golf"
        // gives "Explore Area-Golf". NO_RESERVATION_LINK, WELCOME_PACKET and NO_TITLE fall through
        // to the plain title.
        switch (type) {
            case TYPE_WEATHER:
            case TYPE_GOLF:
                return "Explore Area-" + title;
            case TYPE_BOOK:
            case TYPE_REGISTER:
            case TYPE_NOTIFICATION:
                return title;
            case TYPE_EXPRESS_CHECK_IN:
            case TYPE_MODIFY_RESERVATION_LINK:
            case TYPE_CANCEL_RESERVATION_LINK:
            case TYPE_CHECK_OUT_RESERVATION_LINK:
            case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                return "Reservations-" + title;
            case TYPE_CHECK_RATES:
                return "Property-" + title;
        }
        return title;
    }

    /**
     * Uses the same target as the /digitalKey branch in shouldOverrideUrlLoading.
     */
    private void navigateToDigitalKey() {
        MenuItem menuItem = new MenuItem();
        menuItem.setLinkTarget("/digitalKey");
        MainActivity.mainActivityInstance.navigate(menuItem);
    }

    private void navigateToLogin() {
        MenuItem menuItem = new MenuItem();
        menuItem.setLinkTarget("/login");
        MainActivity.mainActivityInstance.navigate(menuItem);
    }

    /**
     * onActivityResult and onRequestPermissionsResult match on these codes. The authority must
     * match a FileProvider declared in the app manifest.
     */
    final static int REQUEST_TAKE_PHOTO = 1111;
    final static int REQUEST_PHOTO_PERMISSIONS = 2222;
    final static String IMAGE_SAVE_AUTHORITY = "com.seltetor.images.fileprovider";
    /**
     * The one pending file-chooser callback. Each path that answers it sets it to null afterwards.
     */
    public ValueCallback<Uri[]> uploadMessage;

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app resolves the intent, nothing is launched and the callback is left as it
        // is.
        if (takePictureIntent.resolveActivity(MainActivity.mainActivityInstance.getPackageManager()) != null) {
            File photoFile = null;
            try {
                // createImageFile also records currentPhotoPath, which onActivityResult reads
                // later.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File: the page's upload gets no file
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }

            if (photoFile != null) {
                try {
                    Uri photoURI = FileProvider.getUriForFile(MainActivity.mainActivityInstance,
                            IMAGE_SAVE_AUTHORITY, photoFile);
                    // With EXTRA_OUTPUT the camera writes the full image to this URI, and the
                    // result intent may carry no data, so onActivityResult builds its own intent
                    // from the saved path.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Set by createImageFile and read by onActivityResult and galleryAddPic.
     */
    String currentPhotoPath = "";

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Stored in the shared Pictures directory, which galleryAddPic then announces to the media
        // scanner.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo file is scanned even when the capture was cancelled.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            galleryAddPic();
            File file = new File(currentPhotoPath);
            Uri photoUri = FileProvider.getUriForFile(MainActivity.mainActivityInstance,
                    IMAGE_SAVE_AUTHORITY, file);
            // parseResult returns the intent's data URI only when resultCode is RESULT_OK and null
            // otherwise, so a cancel passes null to the page.
            Intent photoIntent = new Intent(Intent.ACTION_VIEW, photoUri);
            // With no pending callback, the photo is kept and scanned but nothing is delivered.
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, photoIntent));
            uploadMessage = null;
        }
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the file through its file: URI so it appears in the
        // gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        MainActivity.mainActivityInstance.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode == REQUEST_PHOTO_PERMISSIONS) {
            // granted starts true, so an empty grantResults array counts as granted and the camera
            // is launched.
            boolean granted = true;
            for (int result : grantResults) {
                // The first denied permission stops the loop and leaves granted false.
                granted = result == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    break;
                }
            }

            if (granted) {
                dispatchTakePictureIntent();
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
        }
    }
}
