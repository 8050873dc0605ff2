/*
 * Lets a guest find a hotel reservation by last name and confirmation number, or by a digital key
 * access code when the digital key target is used and key sharing is enabled. onCreate reads the
 * target from the arguments, and onCreateView styles the views through findViews. On the first
 * view creation, getExistingLookup refills the fields from the stored lookup and may submit them
 * by clicking the continue button. A successful retrieval in reservationDetail saves the lookup
 * locally and on the server, then routes to a screen chosen by the target. Previous lookups are
 * fetched once, cached in mReservationLookups and shown in an overlay list; picking a row fills
 * the two fields.
 */
package com.seltetor.fragments.reservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.adapters.multi.PreviousReservationLookupsAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyDisclaimerFragment;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyUnlockHelpFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.GetReservationLookupsResult;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Reservation;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen where the user enters reservation credentials; it also handles its own button clicks
 * through onClick, keyed on the view id.
 */
public class ReservationFragment extends ReservationBaseFragment implements View.OnClickListener {

    /**
     * Returned by getScreenName as the name this screen reports.
     */
    public static final String Tag = "Reservations";

    /**
     * Values for the RESERVATION_TARGET_PARAMETER argument. reservationDetail compares the stored
     * target against them to choose where a found reservation leads, and onCreateView checks the
     * concierge and digital key values to show extra controls.
     */
    public static final String TARGET_RESERVATION_DETAILS = "reservationDetails";
    public static final String TARGET_EXPRESS_CHECK_IN = "expressCheckIn";
    public static final String TARGET_TRACKNCARE = "trackNCare";
    public static final String TARGET_CONCIERGE = "concierge";
    public static final String TARGET_ITINERARY_CONCIERGE = "itineraryConcierge";
    public static final String TARGET_BOOK_SERVICES = "book-services";
    public static final String TARGET_WELCOME_PACKET = "welcomePacket";
    public static final String TARGET_DIGITAL_KEY = "digitalKey";

    /**
     * Argument key read once in onCreate; when the argument is absent, target stays null and a
     * found reservation opens the reservation details screen.
     */
    public static final String RESERVATION_TARGET_PARAMETER = "reservationTargetParameter";
    public static final String RESERVATION_EMAIL = "email";
    public static final String RESERVATION_LAST_NAME = "lastName";
    public static final String RESERVATION_CONFIRMATION_NUMBER = "confirmationNumber";
    public static final String RESERVATION_DEPARTURE_DATE = "departureDate";
    public static final String RESERVATION_ROOM_NUMBER = "roomNumber";
	public static final String RESERVATION_ROOM_ID = "roomId";
    public static final String RESERVATION_PHONE = "phone";
    public static final String RESERVATION_IS_DIGITAL_KEY_ADMIN = "isDigitalKeyAdmin";
    public static final String RESERVATION_DIGITAL_KEY_VALIDATION_TYPE = "digitalKeyValidationType";
    public static final String RESERVATION_DIGITAL_KEY_LIVE_CALL = "digitalKeyLiveCall";
    public static final String RESERVATION_DISPLAYED_ROOM_NUMBER = "displayedRoomNumber";
    public static final String CHANGE_RESERVATION_BUTTON_LABEL = "changeButtonLabel";

    private MainActivity mainActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;

    /**
     * Null or TARGET_RESERVATION_DETAILS leads to ReservationDetailFragment. Any other value must
     * match one of the TARGET_ constants to be routed at all.
     */
    private String target;

    /**
     * Set true in onCreate and cleared on the first onCreateView. A view rebuilt later for the
     * same fragment instance therefore does not reload and auto-submit the stored lookup again.
     */
    private boolean loadExistingReservation;

    private GDTextView accessReservation;
    private TextView reservationDetailLabel, loginUsernameView, loginUserNameCode, loginPasswordCode, digitalKeyOr, digitalKeyCodeInstructions;
    private EditText lastName, confirmNumber, digitalKeyCode;
    private Button continueButton, signUp, login, noReservationLink, digitalKeyLoadCodeBtn;
    private GDTextView signUpLogo;
    private View signUpDivider;
    private TextView previousLookupsLink, previousLookupsClose, previousLookupsHeaderLabel;
    private LinearLayout previousLookupsHolder, previousLookupsTable, previousLookupsHeader;
    private ListView previousLookupsList;

    private PreviousReservationLookupsAdapter mPreviousReservationLookupsAdapter;
    /**
     * Cache of previous lookups from the server, indexed by list row position. While it is empty,
     * getPreviousLookups asks the server again; once filled, it is reused for the life of the
     * fragment.
     */
    private List<Reservation> mReservationLookups = new ArrayList<>();

    /**
     * Set by getExistingLookup just before it clicks continue programmatically. reservationDetail
     * reads it and clears it, so only that one submission counts as automatic.
     */
    private boolean isAutoSubmit = false;

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            target = getArguments().getString(RESERVATION_TARGET_PARAMETER);
        }

        // Arms the one-time stored-lookup check that onCreateView performs.
        loadExistingReservation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be MainActivity; its main layout and title bar are configured before this
        // view is inflated.
        mainActivity = (MainActivity) getLifecycleActivity();
        mainLayout = mainActivity.getMainLayout();
        // screenConfig must be assigned before findViews runs, because findViews reads its
        // transparent-tiles setting.
        screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "ReservationFragment");
        ((MainActivity)getLifecycleActivity()).setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ReservationFragment");

        // Inflated with no parent, so any layout parameters on the root of f_reservation are not
        // applied.
        View v = inflater.inflate(R.layout.f_reservation, null);

        // Views must be bound first, because getExistingLookup writes into the text fields and
        // clicks continueButton.
        findViews(v);

        // The flag is cleared before the call, so a view rebuilt later for this fragment will not
        // run the stored-lookup check again.
        if (loadExistingReservation) {
            loadExistingReservation = false;
            getExistingLookup();
        }

        // hide soft keyboard when clicking anywhere on the page
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInput(getLifecycleActivity());
            }
        });

        if (SingleAppConfig.getInstance().getUseMemberFeatures()) {

            // show section
            v.findViewById(R.id.reservation_member_links_section).setVisibility(View.VISIBLE);

            boolean displaySignUp;
            // Registration links show only when the stored MEMBER_DISPLAY_REGISTRATION flag is
            // true.
            displaySignUp = Utils.getSharePersistentBoolean(getLifecycleActivity(), "MEMBER_DISPLAY_REGISTRATION");
            if (displaySignUp == false) {

                signUp.setVisibility(View.GONE);
                signUpLogo.setVisibility(View.GONE);
                signUpDivider.setVisibility(View.GONE);
            }

            // A logged-in member sees neither the sign-up nor the login controls, whatever the
            // registration flag says.
            if (Utils.isLogin(mainActivity)) {
                signUpLogo.setVisibility(View.GONE);
                signUp.setVisibility(View.GONE);
                signUpDivider.setVisibility(View.GONE);
                loginUsernameView.setVisibility(View.GONE);
                login.setVisibility(View.GONE);
            }
        }

        // no reservation link for Concierge option only
        String noReservationLinkUrl = Utils.getSharePersistent(getLifecycleActivity(), "CONCIERGE_NO_RESERVATION_LINK");
        // Hidden by default. It is shown only for the concierge target, and only when a
        // no-reservation URL is stored.
        noReservationLink.setVisibility(View.GONE);
        if (target != null && target.equals(TARGET_CONCIERGE) == true) {
            if (!noReservationLinkUrl.isEmpty()) {
                noReservationLink.setVisibility(View.VISIBLE);
                Spannable spannable = new SpannableString(getString(R.string.access_reservation_tap_here));
                // Start and length come from string resources, so the colored part can follow each
                // translation. For example, start 4 and length 8 color characters 4 through 11 of
                // the text.
                int tapHereStart = Integer.parseInt(getString(R.string.access_reservation_tap_here_start));
                int tapHereLength = Integer.parseInt(getString(R.string.access_reservation_tap_here_length));
                spannable.setSpan(new ForegroundColorSpan(SingleAppConfig.getInstance().colorForKey("body_links")), tapHereStart, tapHereStart + tapHereLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                noReservationLink.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }

        // Show/hide digital key code controls
        LinearLayout digitalKeyLayout = v.findViewById(R.id.digitalKeyHolder);
        // The access code controls appear only for the digital key target, with a digital key
        // config present and key sharing enabled.
        digitalKeyLayout.setVisibility(View.GONE);
        if (target != null && target.equals(TARGET_DIGITAL_KEY) == true
                && SingleAppConfig.getInstance().getDigitalKeyConfig() != null
                && SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing() == true) {
            digitalKeyLayout.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Closes the soft keyboard so it does not stay open over the next screen.
        Utils.hideSoftInput(getLifecycleActivity());
    }

    /**
     * Binds every view and applies configured colors and click handlers. The previous lookups list
     * handler fills the fields from the cached lookups.
     */
    private void findViews(View v) {

        lastName = v.findViewById(R.id.last_name);
        // A 5 pixel stroke in the secondary button color. The cast requires the field background
        // in the layout to be a GradientDrawable, or a ClassCastException is thrown.
        float borderWidth = 5;
        GradientDrawable drawable = (GradientDrawable) lastName.getBackground();
        drawable.setStroke((int) borderWidth, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        confirmNumber = v.findViewById(R.id.confirmation_number);
        // The value is reset to 5 and reused for the digital key code border further down.
        borderWidth = 5;
        drawable = (GradientDrawable) confirmNumber.getBackground();
        drawable.setStroke((int) borderWidth, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        // allow alphanumeric entry when configured
        if (SingleAppConfig.getInstance().getUseAlphanumericConfirmationNumber()) {
            // Replaces the input type from the layout with plain text, so the keyboard allows
            // letters in the confirmation number.
            confirmNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        continueButton = v.findViewById(R.id.continue_button);
        continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        continueButton.setOnClickListener(this);

        signUp = v.findViewById(R.id.sign_up);
        signUp.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        signUp.setOnClickListener(this);

        signUpLogo = v.findViewById(R.id.sign_up_logo);
        signUpLogo.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

        signUpDivider = v.findViewById(R.id.sign_up_divider);
        signUpDivider.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_block_background"));

        login = v.findViewById(R.id.login_button);
        login.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        login.setOnClickListener(this);

        noReservationLink = v.findViewById(R.id.no_reservation_link);
        noReservationLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        noReservationLink.setOnClickListener(this);

        accessReservation = v.findViewById(R.id.access_reservation);
        accessReservation.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        // set reservation detail label
        reservationDetailLabel = v.findViewById(R.id.reservation_detail_label);
        reservationDetailLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        if (SingleAppConfig.getInstance().getAccessReservationText() != null
                && SingleAppConfig.getInstance().getAccessReservationText().length() > 0) {
            reservationDetailLabel.setText(SingleAppConfig.getInstance().getAccessReservationText());
        } else {
            reservationDetailLabel.setText(R.string.reservations_content);
        }

        loginUsernameView = v.findViewById(R.id.login_username_view);
        loginUsernameView.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

        loginUserNameCode = v.findViewById(R.id.login_user_name_code_view);
        loginUserNameCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        loginUserNameCode.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));

        loginPasswordCode = v.findViewById(R.id.login_password_code_view);
        loginPasswordCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        loginPasswordCode.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));

        digitalKeyOr = v.findViewById(R.id.digital_key_or_text);
        digitalKeyOr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        digitalKeyCodeInstructions = v.findViewById(R.id.digital_key_code_description_text);
        digitalKeyCodeInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        digitalKeyCode = v.findViewById(R.id.digital_key_code);
        digitalKeyCode.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        drawable = (GradientDrawable)digitalKeyCode.getBackground();
        drawable.setStroke((int)borderWidth, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        digitalKeyLoadCodeBtn = v.findViewById(R.id.digital_key_load_code);
        digitalKeyLoadCodeBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        digitalKeyLoadCodeBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        digitalKeyLoadCodeBtn.setOnClickListener(this);

        previousLookupsLink = v.findViewById(R.id.previous_lookups_link);
        previousLookupsLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        // The underline flag is ORed in, so paint flags already set on the text are kept.
        previousLookupsLink.setPaintFlags(previousLookupsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Shows the cached lookups, or fetches them from the server first when the cache is empty.
        previousLookupsLink.setOnClickListener(v1 -> {getPreviousLookups();});

        previousLookupsHolder = v.findViewById(R.id.previous_lookups_holder);
        // Alpha 128 out of 255 gives the overlay backdrop about half opacity.
        previousLookupsHolder.getBackground().setAlpha(128);
        // An empty click handler makes the backdrop consume taps, so they do not reach the form
        // beneath or the root handler that hides the keyboard.
        previousLookupsHolder.setOnClickListener(v1 -> {});

        previousLookupsTable = v.findViewById(R.id.previous_lookups_table);
        previousLookupsTable.setBackgroundColor(Color.TRANSPARENT);

        previousLookupsHeader = v.findViewById(R.id.previous_lookups_header);
        previousLookupsHeader.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));

        previousLookupsHeaderLabel = v.findViewById(R.id.previous_lookups_header_label);
        previousLookupsHeaderLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));

        previousLookupsClose = v.findViewById(R.id.previous_lookups_close);
        previousLookupsClose.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));
        previousLookupsClose.setOnClickListener(v1 -> {closePreviousLookups();});

        previousLookupsList = v.findViewById(R.id.previous_lookups_list);
        previousLookupsList.setBackgroundColor(Color.parseColor("#DBDBDB"));
        // The row position indexes mReservationLookups, the same list the adapter is built from in
        // showPreviousLookups. Picking a row only fills the fields; the user still has to press
        // continue.
        previousLookupsList.setOnItemClickListener((parent, view, position, id) -> {
            Reservation lookup = mReservationLookups.get(position);
            confirmNumber.setText(lookup.getConfirmationNumber());
            lastName.setText(lookup.getLastName());
            closePreviousLookups();
        });

        // check for transparent tiles
        if (screenConfig.getHasTransparentTiles()) {
            int transparency = mainActivity.getTransparentTilesOpacity();
            continueButton.getBackground().setAlpha(transparency);
            digitalKeyLoadCodeBtn.getBackground().setAlpha(transparency);
        }
    }

    @Override
    public void onClick(View v) {

        // The continue button reaches here both from a user tap and from performClick in
        // getExistingLookup.
        switch (v.getId()) {

            case R.id.continue_button:
                reservationDetail();
                return;

            case R.id.sign_up:
                ((MainActivity) getLifecycleActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_REGISTER), "Custom-From Link", null,
                        null, null);
                return;

            case R.id.login_button:
                ((MainActivity) getLifecycleActivity()).startFragment(new LoginFragment(), "Login", null,
                        null, null);
                return;

            case R.id.no_reservation_link:
                String link = Utils.getSharePersistent(getLifecycleActivity(), "CONCIERGE_NO_RESERVATION_LINK");
                ((MainActivity) getLifecycleActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.NO_RESERVATION_LINK, link), "Custom-From Link", null,
                        null, null);
                return;

            case R.id.digital_key_load_code:
                digitalKeySave();
                return;
        }
    }

    /**
     * Sends the typed access code together with the stored member reference. When the server
     * answers with a valid code, the reservation it returns is saved as the current lookup and the
     * success screen opens. Otherwise the server message is shown in an alert.
     */
    public void digitalKeySave() {

        // verify digital key constraints
        if (mainActivity.checkDigitalKeyConstraints() == false) {
            // Nothing is sent, and no progress dialog is shown, when MainActivity reports that the
            // device does not meet the digital key constraints.
            return;
        }

        // The code is sent exactly as typed, without trimming or case changes.
        String manuallyEntered = digitalKeyCode.getText().toString();
        SharePersistent sharePersistent = SharePersistent.getInstance();
        DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mainActivity);
        // The progress dialog opened here is closed in both callbacks.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

        DefaultHttpCallback defaultHttpCallback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {

                // The result object is cast to DigitalKeyConfirmAccessCodeResponse, so the request
                // must produce that type.
                DigitalKeyConfirmAccessCodeResponse response = (DigitalKeyConfirmAccessCodeResponse) result.getObj();

                Progresser.close();

                // if code and credentials were valid, we have a reservation object to save
                if (response.getIsValidCode() == true) {
                    ReservationDetail reservationDetail = response.getReservation();
                    ReservationLookupData reservationLookupData = new ReservationLookupData();
                    reservationLookupData.setLastName(reservationDetail.getLastName());
                    reservationLookupData.setConfirmationNumber(reservationDetail.getConfirmationNumber());
                    reservationLookupData.setDepartureDate(reservationDetail.getDeparture());
                    reservationLookupData.setEmail(reservationDetail.getEmail());
                    reservationLookupData.setPhone(reservationDetail.getPhone());
                    reservationLookupData.setRoomId(reservationDetail.getRoomId());
                    reservationLookupData.setRoomNumber(reservationDetail.getRoomNumber());
                    // A user who arrives through a shared access code is always stored as a
                    // non-admin.
                    reservationLookupData.setIsDigitalKeyAdmin(false);
                    reservationLookupData.setDigitalKeyLiveCall(reservationDetail.getDigitalKeyLiveCall());
                    reservationLookupData.setDisplayedRoomNumber(reservationDetail.getDisplayedRoomNumber());

                    saveLookup(reservationLookupData);

                    ((MainActivity) getLifecycleActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null,
                            null, null);
                } else {
                    // The server message is read as HTML. The OK button only closes the alert.
                    new AlertDialog.Builder(mainActivity,android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Validation Alert")
                            .setMessage(Html.fromHtml(response.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void onFailure(int errorCode, String response) {
                // Parses the body as a JSON UserMessage. If parsing throws, the raw body becomes
                // the message. Gson returns null for an empty body, so no dialog appears in that
                // case.
                UserMessage msg;
                Gson gson = new Gson();
                try {
                    msg = gson.fromJson(response, UserMessage.class);
                } catch (Exception e) {
                    msg = new UserMessage();
                    msg.setUserMessage(response);
                }
                if (msg != null) {
                    Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), msg.getUserMessage());
                }
                // Restores the continue button label, as the retrieval callbacks also do.
                continueButton.setText(getString(R.string.continue_button));
                Progresser.close();
            }
        };

        digitalKeysAPI.confirmAccessCode(manuallyEntered, sharePersistent.get(mainActivity, "MEMBER_REFERENCE"),defaultHttpCallback);
    }

    /**
     * Validates the two fields and sends them to the reservations API. The success callback
     * reports not-found and restricted reservations. For any other reservation it saves the lookup
     * locally and on the server, then opens the screen for the target or explains why the
     * reservation does not qualify.
     */
    private void reservationDetail() {

        /**
         * capture final state of autoSubmit boolean before resetting it
         * {@link #isAutoSubmit}
         * This flags the reservation retrieval with whether the user did or did not
         * manually type their credentials.
         */
        boolean autoSubmitted = isAutoSubmit;
        // Clearing the flag right away means a later tap by the user is recorded as typed
        // credentials.
        isAutoSubmit = false;

        if (confirmNumber.getText() != null &&
                confirmNumber.getText().toString().length() > 0) {

            // convert confirmation number to uppercase
            confirmNumber.setText(confirmNumber.getText().toString().toUpperCase());
        }

        // Last name is checked before the confirmation number; the first blank field stops the
        // submission with a dialog.
        if (StringUtils.isBlank(lastName.getText().toString())) {
            Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_info),
                    getString(R.string.prompt_require_confirmation_number));
            return;

        } else if (StringUtils.isBlank(confirmNumber.getText().toString())) {
            Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_info),
                    getString(R.string.prompt_require_confirmation_number));
            return;
        }

        // The saved lookup keeps the field text as it stands. The request further down sends
        // trimmed copies.
        final ReservationLookupData reservationLookupData = new ReservationLookupData();
        reservationLookupData.setLastName(lastName.getText().toString());
        reservationLookupData.setConfirmationNumber(confirmNumber.getText().toString());

        ReservationsAPI reservationsAPI = new ReservationsAPI(getLifecycleActivity());

        DefaultHttpCallback defaultHttpCallback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {

                // The answer may arrive after the fragment is detached; getString and the
                // navigation below would fail then, so it is dropped, and the progress dialog
                // is closed.
                if (!isAdded()) { Progresser.close(); return; }

                // The result object is cast to ReservationDetail. A null detail is treated as not
                // found below.
                ReservationDetail detail = (ReservationDetail) result.getObj();

                // record whether the credentials were typed by the user
                if (detail != null) {
                    // The flag saved in the detail is the inverse of the auto-submit state, so a
                    // stored-lookup submission is marked as not typed.
                    detail.setManuallyTypedCredentials(!autoSubmitted);
                }

                // A detail without a last name also counts as not found. The message falls back
                // from the detail's booking-not-found text, to the configured error text, to the
                // string resource.
                if (detail == null || detail.getLastName() == null) {
                    // return error message if reservation not found
                    String failureMessage = getString(R.string.prompt_reservation_detail_failed);
                    if (SingleAppConfig.getInstance().getAccessReservationErrorText() != null
                            && SingleAppConfig.getInstance().getAccessReservationErrorText().length() > 0) {
                        failureMessage = SingleAppConfig.getInstance().getAccessReservationErrorText();
                    }
                    String bookingMessage = failureMessage;
                    if (detail != null
                            && detail.getBookingNotFoundMessage() != null
                            && detail.getBookingNotFoundMessage().length() > 0) {
                        bookingMessage = detail.getBookingNotFoundMessage();
                    }
                    Prompt.showDialog(getLifecycleActivity(),
                            getString(R.string.prompt_error), bookingMessage);
                } else {
                    // A reservation flagged as restricted is neither saved nor opened. The
                    // configured restricted message replaces the default one when it is not empty.
                    if (detail.getRestrictLogin()) {
                        String restrictedMessage = getString(R.string.restricted_reservation_text);
                        if (SingleAppConfig.getInstance().getRestrictedReservationMessage() != null
                                && SingleAppConfig.getInstance().getRestrictedReservationMessage().length() > 0) {
                            restrictedMessage = SingleAppConfig.getInstance().getRestrictedReservationMessage();
                        }
                        Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), restrictedMessage);
                    } else {

                        // Completes the lookup data with the fields the server returned, on top of
                        // the name and number set before the request.
                        reservationLookupData.setDepartureDate(detail.getDeparture());
                        reservationLookupData.setEmail(detail.getEmail());
                        reservationLookupData.setPhone(detail.getPhone());
                        reservationLookupData.setRoomId(detail.getRoomId());
                        reservationLookupData.setRoomNumber(detail.getRoomNumber());
                        reservationLookupData.setIsDigitalKeyAdmin(false);
                        // Admin defaults to false and becomes true only when a digital key status
                        // is present and reports admin.
                        if (detail.getDigitalKeyStatus() != null &&
                                detail.getDigitalKeyStatus().getIsDigitalKeyAdmin() == true) {
                            reservationLookupData.setIsDigitalKeyAdmin(detail.getDigitalKeyStatus().getIsDigitalKeyAdmin());
                        }
                        reservationLookupData.setDigitalKeyLiveCall(detail.getDigitalKeyLiveCall());
                        reservationLookupData.setDisplayedRoomNumber(detail.getDisplayedRoomNumber());

                        // The lookup is saved locally first, then sent to the server without
                        // waiting for an answer.
                        saveLookup(reservationLookupData);

                        dbSaveLookup(detail);

                        Bundle bundle = new Bundle();
                        // Only the reservation details screen receives this bundle; the other
                        // targets open their screens with no arguments.
                        bundle.putSerializable("detail", detail);
                        /**
                         * Depending on the target parameter (target), point to a different
                         * screen or screen series.
                         */
                        if (target == null || target.equals(TARGET_RESERVATION_DETAILS) == true) {
                            ((MainActivity) getLifecycleActivity()).startFragment(new ReservationDetailFragment(),
                            "Reservation-Detail", null, bundle, null);
                        } else if (target.equals(TARGET_TRACKNCARE)){
                            // A response without a status matches no status here.
                            if ("InHouse".equalsIgnoreCase(detail.getReservationStatus())) {
                                ((MainActivity) getLifecycleActivity()).startFragment(TracNCareFragment.newInstance(),
                                        "TrackNCare", null, null, null);
                            } else {
                                // Track and care needs the InHouse status, compared without regard
                                // to case. Any other status, or none, shows the concierge-valid
                                // message.
                                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
                                        getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target.equals(TARGET_CONCIERGE)){
                            // Concierge accepts InHouse or Reservation, compared without regard to
                            // case. A null status fails both checks.
                            if ("InHouse".equalsIgnoreCase(detail.getReservationStatus())
                                    || "Reservation".equalsIgnoreCase(detail.getReservationStatus())) {
                                ((MainActivity) getLifecycleActivity()).startFragment(ConciergeFragment.newInstance(),
                                        "Concierge", null, null, null);
                            } else {
                                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
                                        getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target.equals(TARGET_ITINERARY_CONCIERGE)){
                            // Itinerary concierge uses the same two statuses as concierge.
                            if ("InHouse".equalsIgnoreCase(detail.getReservationStatus())
                                    || "Reservation".equalsIgnoreCase(detail.getReservationStatus())) {
                                ((MainActivity) getLifecycleActivity()).startFragment(ItineraryConciergeFragment.newInstance(),
                                        "Concierge", null, null, null);
                            } else {
                                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
                                        getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target.equals(TARGET_BOOK_SERVICES)){
                            // Book services opens the link the server sent with the reservation.
                            // If that link is empty, the user is told that no services are
                            // available.
                            if (!StringUtils.isEmpty(detail.getBookServicesLink())) {
                                ((MainActivity) getLifecycleActivity()).startFragment(new CustomPageLinkFragment(-1, detail.getBookServicesLink()), "Custom-From Link", null,
                                        null, null);
                            } else {
                                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
                                        getString(R.string.manage_reservation_services_added));
                            }
                        } else if (target.equals(TARGET_WELCOME_PACKET)){
                            if ("InHouse".equalsIgnoreCase(detail.getReservationStatus())
                                    || "Reservation".equalsIgnoreCase(detail.getReservationStatus())) {
                                // Welcome packet needs InHouse or Reservation status. The stored
                                // welcome packet URL is then extended with the guest's details and
                                // opened in the custom page screen.
                                String regId = Utils.getSharePersistent(getLifecycleActivity(),
                                        "registration_id");
                                String url = Utils.getSharePersistent(getLifecycleActivity(), "WELCOME_PACKET");
                                // The stored URL must already hold a query for the leading
                                // ampersand to join correctly; the values are encoded.
                                String query = String.format("&confirmationnumber=%s&lastname=%s&deviceType=android&deviceId=%s",
                                        Uri.encode(detail.getConfirmationNumber()),
                                        Uri.encode(detail.getLastName()),
                                        regId);
                                // For example, a stored URL ending in "?id=1" becomes
                                // "?id=1&confirmationnumber=AB12&lastname=Smith&deviceType=android&deviceId="
                                // followed by the registration id, which is not encoded.
                                url += query;
                                ((MainActivity) getLifecycleActivity()).startFragment(new CustomPageLinkFragment(-1, url), "Custom-From Link", null,
                                        null, null);
                            } else {
                                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
                                        getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target.equals(TARGET_DIGITAL_KEY)) {

                            // Becomes true only when every request-access condition listed below
                            // holds.
                            boolean showRequestAccess = false;

                            /**
                             * To show request access screen:
                             * 1) Target = digital key.
                             * 2) Allow key sharing on.
                             * 3) Digital key status --> Is digital key admin = false
                             * 4) Digital key status --> Device has validated = false
                             * 5) Device has digital key = true
                             * 6) Digital key status --> Has digital key admin = true
                             *
                             * The reservation status must be in the configured status list, if one is set.
                             */
                            boolean validStatus = true;
                            // The status check applies only when both the configured list and the
                            // reservation status are non-empty; otherwise validStatus stays true.
                            if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList() != null &&
                                    SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().length() > 0 &&
                                    detail.getReservationStatus() != null &&
                                    detail.getReservationStatus().length() > 0) {
                                validStatus = false;
                                // The list is split on commas, with surrounding spaces dropped.
                                // For example, "InHouse , Reservation" gives ["InHouse",
                                // "Reservation"], and a status of "inhouse" matches the first
                                // entry.
                                String[] allowedStatusList = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().split("\\s*,\\s*");
                                for (int index = 0; index < allowedStatusList.length; index++) {
                                    if (allowedStatusList[index].equalsIgnoreCase(detail.getReservationStatus()) == true) {
                                        validStatus = true;
                                        break;
                                    }
                                }
                            }

                            /**
                             * If valid status and no email and phone, display email and phone alert.
                             */
                            if (validStatus == true &&
                                    (detail.getEmail() == null || detail.getEmail().length() == 0) &&
                                    (detail.getPhone() == null || detail.getPhone().length() == 0)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity,android.R.style.Theme_Material_Dialog_Alert);
                                String message = getResources().getString(R.string.digital_key_no_email_and_phone);
                                // Each "%@" in the message text is replaced by the stored property
                                // phone number.
                                message = message.replaceAll("%@", Utils.getSharePersistent(mainActivity, "PROPERTY_PHONE"));
                                builder.setTitle(getString(R.string.digital_key_alert_title))
                                        .setMessage(Html.fromHtml(message))
                                        .setPositiveButton(R.string.call_now, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in; it does not place the call itself.
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                                        Uri.parse("tel:" + Utils.getSharePersistent(mainActivity, "PROPERTY_PHONE")));
                                                mainActivity.startActivity(callIntent);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert);
                                builder.create().show();

                                // This path returns early and skips the common cleanup at the end,
                                // so the progress dialog is closed here.
                                Progresser.close();

                                return;
                            }

                            /**
                             * With a valid status, go to request access, help/success or the disclaimer.
                             */
                            if (validStatus == true) {

                                // verify digital key constraints before continuing
                                if (mainActivity.checkDigitalKeyConstraints() == false) {
                                    return;
                                }

                                // Request access is offered to a non-admin guest whose device
                                // already has a key but has not validated it, when the reservation
                                // has an admin and key sharing is enabled.
                                if (detail.getDigitalKeyStatus() != null &&
                                        detail.getDigitalKeyStatus().getIsDigitalKeyAdmin() == false &&
                                        detail.getDigitalKeyStatus().getDeviceHasValidated() == false &&
                                        detail.getDigitalKeyStatus().getDeviceHasDigitalKey() == true &&
                                        detail.getDigitalKeyStatus().getHasDigitalKeyAdmin() == true &&
                                        SingleAppConfig.getInstance().getDigitalKeyConfig() != null &&
                                        SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing() == true) {
                                    showRequestAccess = true;
                                }

                                if (showRequestAccess == true) {
                                    MenuItem menuItem = new MenuItem();
                                    menuItem.setLinkTarget("/digitalKeyRequestAccess");
                                    // Navigation goes through a menu item with the request-access
                                    // link target, using the static MainActivity instance.
                                    MainActivity.mainActivityInstance.navigate(menuItem);
                                }
                                else if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getDeviceHasValidated() == true) {

                                    // For a validated device, the unlock help screen comes first
                                    // when the config asks for it and the user has not set the
                                    // skip-instructions flag; otherwise the success screen opens.
                                    if (SingleAppConfig.getInstance().getDigitalKeyConfig().getShowInstructionsScreenBeforeConfirmation() == true &&
                                            Utils.getSharePersistentBoolean((MainActivity) getLifecycleActivity(),
                                                    "DIGITAL_KEY_SKIP_INSTRUCTIONS") == false) {
                                        ((MainActivity) getLifecycleActivity()).startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null,
                                                null, null);
                                    } else {
                                        ((MainActivity) getLifecycleActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null,
                                                null, null);
                                    }
                                } else {
                                    // For any other state, an optional reissue message is shown,
                                    // then the disclaimer screen opens.
                                    if (detail.getDigitalKeyStatus() != null &&
                                            detail.getDigitalKeyStatus().getDigitalKeyReissueMessage() != null &&
                                            detail.getDigitalKeyStatus().getDigitalKeyReissueMessage().length() > 0) {
                                        Prompt.showDialog(getLifecycleActivity(), "Digital Key Alert", detail.getDigitalKeyStatus().getDigitalKeyReissueMessage());
                                    }
                                    ((MainActivity) getLifecycleActivity()).startFragment(DigitalKeyDisclaimerFragment.newInstance(), "Disclaimer", null,
                                            null, null);
                                }
                            }
                            else {

                                // A status outside the configured list leads to an alert. A
                                // non-empty configured failure message replaces the default one
                                // and removes the title; PreArrival reservations use their own
                                // configured message.
                                String alertTitle = getString(R.string.prompt_error);
                                String alertMessage = getString(R.string.digital_key_invalid_reservation);

                                if (detail.getReservationStatus() != null &&
                                        detail.getReservationStatus().equalsIgnoreCase("PreArrival") == false &&
                                        SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage() != null &&
                                        SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage().length() > 0) {
                                    alertMessage = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage();
                                    alertTitle = "";
                                } else if (detail.getReservationStatus() != null &&
                                        detail.getReservationStatus().equalsIgnoreCase("PreArrival") == true &&
                                        SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage() != null &&
                                        SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage().length() > 0) {
                                    alertMessage = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage();
                                    alertTitle = "";
                                }

                                // The button reads CHECK-IN only for a Reservation status with an
                                // express check-in link. The click handler checks the same
                                // conditions again, so an OK button just closes the alert.
                                String buttonTitle = "OK";
                                if (detail.getReservationStatus() != null && detail.getReservationStatus().equalsIgnoreCase("Reservation") == true &&
                                        detail.getExpressCheckInLink() != null && detail.getExpressCheckInLink().length() > 0) {
                                    buttonTitle = "CHECK-IN";
                                }

                                final ReservationDetail checkInDetail = detail;
                                new AlertDialog.Builder(getLifecycleActivity(),android.R.style.Theme_Material_Dialog_Alert)
                                        .setTitle(alertTitle)
                                        .setMessage(Html.fromHtml(alertMessage))
                                        .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (checkInDetail.getReservationStatus() != null &&
                                                        checkInDetail.getReservationStatus().equalsIgnoreCase("Reservation") == true &&
                                                        checkInDetail.getExpressCheckInLink() != null && checkInDetail.getExpressCheckInLink().length() > 0) {
                                                        ((MainActivity) getLifecycleActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_EXPRESS_CHECK_IN, checkInDetail.getExpressCheckInLink()), "Custom-From Link", null,
                                                                null, null);
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                            }
                        }
                    }
                }
                // Shared cleanup for every success path that does not return early: the button
                // label is restored and the progress dialog closed.
                continueButton.setText(getString(R.string.continue_button));
                Progresser.close();
            }

            @Override
            public void onFailure(int errorCode, String response) {
                // Same error handling as the access code request. A JSON UserMessage is shown, the
                // raw body is shown when parsing throws, and nothing is shown when Gson returns
                // null for an empty body.
                UserMessage msg;
                Gson gson = new Gson();
                try {
                    msg = gson.fromJson(response, UserMessage.class);
                } catch (Exception e) {
                    msg = new UserMessage();
                    msg.setUserMessage(response);
                }
                if (msg != null) {
                    Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), msg.getUserMessage());
                }
                continueButton.setText(getString(R.string.continue_button));
                Progresser.close();
            }
        };

        // Both values are trimmed before sending. For example, " Smith " is sent as "Smith".
        String lastNameText = lastName.getText().toString().trim();
        String confirmationText = confirmNumber.getText().toString().trim();
        Utils.getSharePersistent(getLifecycleActivity(), "registration_id");
        String member_reference = Utils.getSharePersistent(getLifecycleActivity(), "MEMBER_REFERENCE");

        // The request is started before the progress dialog is shown; each callback closes the
        // dialog.
        reservationsAPI.reservationRetrieval(lastNameText, confirmationText, member_reference, defaultHttpCallback);
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
    }

    /**
     * Refills the fields from the last saved lookup and, unless auto-proceed is disabled, submits
     * them at once. It returns early when a one-time skip is absent in a multi-property app with
     * no stored lookup for the property, when no last name is stored, or when the stored departure
     * date has passed.
     */
    private void getExistingLookup() {

        SharedPreferences settings;
        String pre_existingKey = "MultiSkipExistingLookupCheck";
        boolean skipCheck = false;

        // Activity preferences are a private file for the host activity alone; both the skip flag
        // and the name and number are read from it.
        settings = getLifecycleActivity().getPreferences(Context.MODE_PRIVATE);
        // The skip flag is one-shot. When it is found set, it is written back as false, so only
        // the next check is skipped.
        if (settings.contains(pre_existingKey) &&
                settings.getBoolean(pre_existingKey, false) == true) {
            skipCheck = true;
        }
        if (skipCheck) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(pre_existingKey, false);
            editor.commit();
        }

        // Boolean.parseBoolean yields true only for "true", ignoring case; any other property
        // value means a single-property app.
        boolean isMultiProperty = Boolean.parseBoolean(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase());
        // In a multi-property app, the lookup stored for the current property is copied into the
        // general store. When that property has no lookup, the method stops and the fields stay
        // empty.
        if (isMultiProperty && !skipCheck) {

            String propertyName = Utils.getSharePersistent(getLifecycleActivity(), "PROPERTY_NAME");
            ReservationLookupData reservationLookupData = Utils.getMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyName);

            if (reservationLookupData != null && reservationLookupData.getLastName() != null
                        && reservationLookupData.getConfirmationNumber() != null) {

                Utils.saveReservationLookup(MainActivity.mainActivityInstance, reservationLookupData);
            } else {
                return;
            }
        }

        ReservationLookupData reservationLookupData = new ReservationLookupData();
        // Absent entries default to empty strings. An empty last name then ends the method at the
        // next check, without auto-submitting.
        reservationLookupData.setLastName(settings.getString("lastName", ""));
        reservationLookupData.setConfirmationNumber(settings.getString("confirmationNumber", ""));

        if (reservationLookupData.getLastName().length() == 0) {
            return;
        }

        // check for old departure date & return if expired
        ReservationLookupData oldReservation = Utils.GetExistingReservationLookup(mainActivity);
        if (oldReservation != null && oldReservation.getDepartureDate() != null
                && oldReservation.getDepartureDate().length() > 0) {
            Date departure;
            try {
                // The departure date is read as MM/dd/yy, which gives midnight at the start of
                // that day. Any later moment on the departure day already compares as past, so the
                // lookup is cleared from that day on.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
                departure = dateFormat.parse(oldReservation.getDepartureDate());

                // check for previous departure date & clear it if expired
                Date currentDate = new Date();
                if (departure.compareTo(currentDate) < 0) {
                    Utils.clearReservationLookup((MainActivity)getLifecycleActivity());
                    return;
                }
            } catch (Exception ex) {
            }
        }

        lastName.setText(reservationLookupData.getLastName());
        confirmNumber.setText(reservationLookupData.getConfirmationNumber());

        // don't auto-proceed if configured to disable it
        if (SingleAppConfig.getInstance().getDontAutoProceed() == false) {
            // The flag must be set before performClick, which calls onClick and reservationDetail
            // at once, so the submission is marked as automatic.
            isAutoSubmit = true;
            continueButton.performClick();
        }
    }

    /**
     * Saves the lookup to the general local store. In a multi-property app it is also saved under
     * the current property name, which getExistingLookup reads back.
     */
    private void saveLookup(ReservationLookupData reservationLookupData) {

        // save the reservation lookup data locally
        Utils.saveReservationLookup((MainActivity)getLifecycleActivity(), reservationLookupData);

        // also save it per property if multi-property app
        boolean isMultiProperty = Boolean.parseBoolean(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase());
        if (isMultiProperty) {

            String propertyName = Utils.getSharePersistent(getLifecycleActivity(), "PROPERTY_NAME");

            Utils.saveMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyName, reservationLookupData);
        }
    }

    /**
     * Sends the retrieved reservation to the server's lookup store. Any exception is swallowed, so
     * a failed save does not stop the routing that follows.
     */
    private void dbSaveLookup(ReservationDetail reservationDetail) {

        try {
            ReservationsAPI reservationsApi = new ReservationsAPI(MainActivity.mainActivityInstance);
            reservationsApi.reservationLookupSave(reservationDetail);
        }
        catch (Exception e) {

        }
    }

    /**
     * Uses the cached list when it has entries; otherwise fetches the lookups from the server and
     * shows them when they arrive.
     */
    private void getPreviousLookups() {

        if (mReservationLookups != null && mReservationLookups.size() > 0) {
            showPreviousLookups();
        } else {

            Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

            DefaultHttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    GetReservationLookupsResult response = (GetReservationLookupsResult)result.getObj();
                    // The cache is replaced with the server list. An empty list is cached too, so
                    // the next tap will fetch again.
                    mReservationLookups = response.getReservationLookups();
                    Progresser.close();
                    showPreviousLookups();
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    // On failure only the progress dialog is closed, and the overlay stays hidden.
                    Progresser.close();
                }
            };

            ReservationsAPI reservationsApi = new ReservationsAPI(MainActivity.mainActivityInstance);
            reservationsApi.reservationLookupsRetrieval(callback);
        }
    }

    /**
     * An empty or null list hides the overlay and shows an info alert. Otherwise the overlay is
     * shown with a new adapter built over mReservationLookups, the list the row-click handler
     * indexes.
     */
    private void showPreviousLookups() {

        if (mReservationLookups == null || mReservationLookups.size() == 0) {
            closePreviousLookups();
            new AlertDialog.Builder(mainActivity,android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Info")
                    .setMessage("No previous reservations")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {

            previousLookupsHolder.setVisibility(View.VISIBLE);
            previousLookupsTable.setVisibility(View.VISIBLE);

            // create adapter with the lookups
            mPreviousReservationLookupsAdapter = new PreviousReservationLookupsAdapter(mReservationLookups, mainActivity);
            previousLookupsList.setAdapter(mPreviousReservationLookupsAdapter);
            mPreviousReservationLookupsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the backdrop and the table together. It is called after a row is picked, from the
     * close label, and when there is nothing to show.
     */
    public void closePreviousLookups() {

        previousLookupsHolder.setVisibility(View.GONE);
        previousLookupsTable.setVisibility(View.GONE);
    }

    /**
     * Left empty; this screen loads data through getExistingLookup and the request callbacks
     * instead.
     */
    @Override
    protected void getData() {}

    @Override
    protected void updateUi() {}

}
