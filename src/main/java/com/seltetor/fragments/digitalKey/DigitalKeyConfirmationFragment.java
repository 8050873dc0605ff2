/*
 * Takes the validation code the guest received and submits it, together with the saved reservation
 * lookup, to finish linking a digital key to this device. onCreateView loads the lookup before
 * findViews, because findViews reads its email and phone to decide which secondary buttons appear
 * and what the instructions say. Continue posts the code through DigitalKeysAPI, and on success it
 * marks the lookup as admin, saves it and moves to the help or success screen. Send again requests
 * a new code by the stored method. The two change buttons either pop back or reset the lookup and
 * restart the digital key flow. Each request shows a progress dialog that its callback closes.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * Enter guests validation code to complete process
 */
public class DigitalKeyConfirmationFragment extends BaseFragment {
    /**
     * Returned by getScreenName as this screen's name.
     */
    public final static String Tag = "Confirmation";

    protected MainActivity mActivity;

    /**
     * Loaded in onCreateView and read by every action here; goToSuccess changes it and saves it
     * back on success, while changeEmailAddress replaces the stored copy with an empty one.
     */
    ReservationLookupData reservationLookup;

    private RelativeLayout mainLayout;
    private TextView confirmationHeading;
    private TextView confirmationInstructions;

    private TextView confirmationCodeFieldIcon;
    private EditText confirmationCodeField;

    private LinearLayout continueButton;
    private TextView continueButtonLabel;

    private LinearLayout sendAgainButton;
    private TextView sendAgainButtonLabel;

    private LinearLayout changeMethodButton;
    private TextView changeMethodButtonLabel;

    private LinearLayout changeEmailButton;
    private TextView changeEmailButtonLabel;

    private LinearLayout confirmationCodeFieldHolder;

    private ScreenConfig screenConfig;


    public DigitalKeyConfirmationFragment() {
    }

    public static DigitalKeyConfirmationFragment newInstance() {
        DigitalKeyConfirmationFragment fragment = new DigitalKeyConfirmationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    private void _onAttach(Context context) {
        // Throws ClassCastException unless the host is a MainActivity; both onAttach overloads
        // route here.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.digital_key_confirmation, null);

        // Must run before findViews, which dereferences this lookup's email and phone.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(view);

        // Runs after findViews because mainLayout, the activity's layout, is only assigned there.
        screenConfig = Utils.applyScreenSettings((MainActivity) this.getLifecycleActivity(), mainLayout, "DigitalKeyConfirmationFragment");

        return view;
    }

    private void findViews(View view) {
        // Layout
        mainLayout = mActivity.getMainLayout();

        // Confirmation
        confirmationHeading = view.findViewById(R.id.digital_key_confirmation_heading);
        confirmationHeading.setText(R.string.confirm_your_identity);
        confirmationHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        confirmationInstructions = view.findViewById(R.id.digital_key_confirmation_instructions);
        // By default the helper placeholder is filled with an empty string; email-only mode below
        // rebuilds the text with the masked address.
        String instructions = String.format(mActivity.getString(R.string.digital_key_confirmation_text), "");
        confirmationInstructions.setText(instructions);
        confirmationInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        confirmationCodeFieldHolder = view.findViewById(R.id.enter_confirmation_code_holder);
        confirmationCodeFieldIcon = confirmationCodeFieldHolder.findViewById(R.id.enter_confirmation_code_icon);
        confirmationCodeFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        confirmationCodeFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        confirmationCodeFieldIcon.setText(Html.fromHtml("&#xfd5e;"));
        confirmationCodeField = confirmationCodeFieldHolder.findViewById(R.id.enter_confirmation_code);

        continueButton = view.findViewById(R.id.digital_key_confirm_continue_button);
        continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // Continue submits the typed code through goToSuccess.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSuccess();
            }
        });
        continueButtonLabel = view.findViewById(R.id.digital_key_confirm_continue_button_label);
        continueButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        continueButtonLabel.setText(R.string.finalize_and_continue);

        sendAgainButton = view.findViewById(R.id.digital_key_confirm_sendAgain_button);
        sendAgainButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        // Send again asks for a new code using the validation type already stored in the lookup.
        sendAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAgain();
            }
        });
        sendAgainButtonLabel = view.findViewById(R.id.digital_key_confirm_sendAgain_button_label);
        sendAgainButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));
        sendAgainButtonLabel.setText(R.string.digital_key_send_again);

        changeMethodButton = view.findViewById(R.id.digital_key_confirm_changeMethod_button);
        changeMethodButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        // Change method goes back to the previous screen on the back stack.
        changeMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValidationMethod();
            }
        });
        changeMethodButtonLabel = view.findViewById(R.id.digital_key_confirm_changeMethod_button_label);
        changeMethodButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));
        changeMethodButtonLabel.setText(R.string.digital_key_change_validation_method);

        changeEmailButton = view.findViewById(R.id.digital_key_confirm_changeEmail_button);
        changeEmailButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        // Change email clears the stored lookup and restarts the digital key flow.
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmailAddress();
            }
        });
        changeEmailButtonLabel = view.findViewById(R.id.digital_key_confirm_changeEmail_button_label);
        changeEmailButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));

        // hide "change method" button if we are only looking up by email
        if (SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail()) {
            changeMethodButton.setVisibility(View.GONE);
            changeEmailButton.setVisibility(View.VISIBLE);

            String obscuredEmail = reservationLookup.getEmail().replaceAll("(?<=.{1}).(?=.*@)", "*");
            String helper = " " + String.format(mActivity.getString(R.string.digital_key_confirmation_helper_text), obscuredEmail);

            instructions = String.format(mActivity.getString(R.string.digital_key_confirmation_text), helper);
            confirmationInstructions.setText(instructions);
        }
        else {
            // otherwise hide it if phone or email are null or empty (only one validation method available)
            if (reservationLookup.getPhone() == null || reservationLookup.getPhone().length() == 0 ||
                reservationLookup.getEmail() == null || reservationLookup.getEmail().length() == 0) {
                changeMethodButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Submits the typed code and, when the code is accepted, decides among an error dialog, a
     * no-room dialog, the help screen and the success screen.
     */
    private void goToSuccess() {
        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

        // The progress dialog opens before the request and is closed first thing in onSuccess,
        // before any dialog or navigation.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {

                // The result object may be null; the branches below handle that case.
                DigitalKeyDeviceValidation response = (DigitalKeyDeviceValidation) modelResult.getObj();

                Progresser.close();

                // Runs before the success test so that a listed confirmation number turns a failed
                // response into a success.
                checkDemoConfirmation(response);

                // A null response shows a generic "Error"; otherwise the server's message is shown
                // as it stands.
                if (response == null || !response.getSuccess()) {
                    // error
                    if (response != null) {
                        Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_failed), response.getMessage());
                    }
                    else {
                        Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_failed), "Error");
                    }
                }
                else if (!SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail() && reservationLookup.getRoomId() <= 0) {
                    // no room assignment
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
                    String message = "This reservation does not yet have a room assigned to it. Please check with the front-desk or call the property at " +
                            Utils.getSharePersistent(mActivity, "PROPERTY_PHONE");
                    builder.setTitle(getString(R.string.digital_key_alert_title))
                            .setMessage(Html.fromHtml(message))
                            .setPositiveButton(R.string.call_now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_DIAL opens the dialer with the stored property number
                                    // filled in; the user still has to place the call.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getSharePersistent(mActivity, "PROPERTY_PHONE")));
                                    mActivity.startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    // mark reservation as digital key admin
                    reservationLookup.setIsDigitalKeyAdmin(true);
                    // The admin flag is saved before navigating, so the stored lookup already
                    // carries it when the next fragment starts.
                    Utils.saveReservationLookup(mActivity, reservationLookup);

                    // go to unlock help first or success
                    boolean showHelp = SingleAppConfig.getInstance().getDigitalKeyConfig().getShowInstructionsScreenBeforeConfirmation();
                    // Help is shown only when the config flag is on and the persisted skip
                    // preference is not set; for example, flag on with
                    // DIGITAL_KEY_SKIP_INSTRUCTIONS true goes straight to success.
                    if (showHelp && !Utils.getSharePersistentBoolean(mActivity, "DIGITAL_KEY_SKIP_INSTRUCTIONS")) {
                        mActivity.startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null, null, null);
                    }
                    else {
                        mActivity.startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                    }
                }
            }
        };

        // Sends the confirmation number, the code exactly as typed, the member reference from
        // persistent storage and the lookup email; the callback above handles the reply.
        api.confirmDeviceValidation(reservationLookup.getConfirmationNumber(), confirmationCodeField.getText().toString(),
                Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), reservationLookup.getEmail(), callback);

    }

    /* check for demo confirmation codes/numbers */
    private void checkDemoConfirmation(DigitalKeyDeviceValidation response) {
        try {
            // accept certain demo confirmation numbers
            if (reservationLookup.getConfirmationNumber().equals("0000000000") ||
                    reservationLookup.getConfirmationNumber().equals("123456789") ||
                    reservationLookup.getConfirmationNumber().equals("1111122222")) {
                response.setSuccess(true);
                response.setMessage("");
            }

        } catch (Exception e) {
        }
    }

    private void sendAgain() {
        // we already have the user selected type
        String validationTypeString = reservationLookup.getDigitalKeyValidationType() == 0 ? "Email" : "Sms";

        if (validationTypeString.length() > 0) {
            DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

            Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

            DefaultHttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult modelResult) {

                    DigitalKeyDeviceValidation response = (DigitalKeyDeviceValidation) modelResult.getObj();

                    Progresser.close();


                    // On failure the server message is shown only when it is non-empty; otherwise
                    // the localized validation error string is used.
                    if (response != null && response.getSuccess()) {
                        // success
                        Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_success), getResources().getString(R.string.digital_key_validation_success));
                    } else {
                        // error
                        if (response != null && response.getMessage() != null && response.getMessage().length() > 0) {
                            Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_failed), response.getMessage());
                        } else {
                            Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_failed), getResources().getString(R.string.digital_key_validation_error));
                        }
                    }
                }
            };

            // Passes the type both as the mapped string and as the raw stored number, together
            // with the last name, member reference and email.
            api.sendDeviceValidation(reservationLookup.getConfirmationNumber(), reservationLookup.getLastName(), validationTypeString,
                    reservationLookup.getDigitalKeyValidationType(), Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"),
                    reservationLookup.getEmail(), callback);
        }
    }

    private void changeValidationMethod() {
        mActivity.popBackStack();

    }

    private void changeEmailAddress() {
        // reset lookup
        ReservationLookupData data = new ReservationLookupData();
        Utils.saveReservationLookup(mActivity, data);

        MenuItem item =new MenuItem();
        // Navigation goes through a menu item whose link target is "/digitalKey" rather than
        // through startFragment.
        item.setLinkTarget("/digitalKey");

        mActivity.navigate(item);

    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
