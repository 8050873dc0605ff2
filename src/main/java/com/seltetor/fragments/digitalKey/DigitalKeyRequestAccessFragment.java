/*
 * Offers the guest two ways to get a digital key: request one by submitting a name against the
 * stored reservation, or load one by redeeming an access code. onAttach stores the host
 * MainActivity, and onCreateView reads the current reservation lookup and calls findViews.
 * findViews binds and colours each widget from the shared app config and wires the two buttons to
 * requestKey and loadKey. Both actions check their field, show a progress dialog and call
 * DigitalKeysAPI asynchronously, and the callback closes the dialog. A valid code replaces the
 * saved reservation lookup with one built from the server's reservation, then opens the success
 * screen.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class DigitalKeyRequestAccessFragment extends BaseFragment
{
    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Digital Key Request Access";
    
    /**
     * Set in _onAttach by casting the host; the cast throws ClassCastException if the host is not
     * a MainActivity. findViews and onCreateView both read it.
     */
    protected MainActivity mActivity;
    private RelativeLayout mainLayout;
    /**
     * Loaded once in onCreateView; requestKey needs it to be non-null because it sends its
     * confirmation number.
     */
    ReservationLookupData reservationLookup;

    private TextView requestHeading;
    private TextView requestInstructions;
    private LinearLayout enterNameFieldHolder;
    private TextView enterNameFieldIcon;
    private EditText enterNameField;
    private LinearLayout requestKeyButton;
    private TextView requestKeyButtonLabel;
    private TextView digitalKeyOr;
    private TextView enterCodeLabel;
    private LinearLayout enterCodeFieldHolder;
    private TextView enterCodeFieldIcon;
    private EditText enterCodeField;
    private LinearLayout loadKeyButton;
    private TextView loadKeyButtonLabel;
    private ScreenConfig screenConfig;

    /**
     * The argument bundle is empty; the screen reads no arguments.
     */
    public static DigitalKeyRequestAccessFragment newInstance()
    {
        DigitalKeyRequestAccessFragment fragment = new DigitalKeyRequestAccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both onAttach overloads route to _onAttach, so mActivity is set whichever variant the
     * framework calls.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        _onAttach(context);
    }

    private void _onAttach(Context context)
    {
        mActivity = (MainActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null root, so the view is not attached here; the framework adds the
        // returned view to the container.
        View ret = inflater.inflate(R.layout.digital_key_request_access, null);

        // Read when the view is created, so later button taps use the reservation as it stood at
        // that moment.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(ret);

        //apply the screenConfig
        screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "DigitalKeyRequestAccessFragment");

        return ret;
    }

    /**
     * Looks up each widget, applies colours from SingleAppConfig, sets fixed labels and attaches
     * the two click listeners that start the request and load flows.
     */
    private void findViews(View view)
    {
        // Taken from the activity rather than the inflated view; onCreateView passes this layout
        // to applyScreenSettings.
        mainLayout = mActivity.getMainLayout();
        
        requestHeading = view.findViewById(R.id.digital_key_request_heading);
        
        requestHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        
        requestInstructions = view.findViewById(R.id.digital_key_request_instructions);
        // The configured instructions are used as a format template with one empty-string
        // argument, so a single %s is filled with nothing; a template with no placeholder is shown
        // unchanged because extra format arguments are ignored.
        requestInstructions.setText(String.format(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyRequestInstructions(), ""));
        
        requestInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        enterNameFieldHolder = view.findViewById(R.id.enter_name_holder);
        
        enterNameFieldIcon = enterNameFieldHolder.findViewById(R.id.enter_name_icon);
        
        enterNameFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        enterNameFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        // Html.fromHtml turns the character entity into a single character for the icon TextView.
        enterNameFieldIcon.setText(Html.fromHtml("&#xfd5e;"));
        
        enterNameField = enterNameFieldHolder.findViewById(R.id.enter_name_text);
        
        requestKeyButton = view.findViewById(R.id.key_request_button);
        requestKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        requestKeyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestKey();
            }
        });
        requestKeyButtonLabel = view.findViewById(R.id.key_request_button_label);
        requestKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        requestKeyButtonLabel.setText("KEY REQUEST");
        
        digitalKeyOr = view.findViewById(R.id.request_key_or_text);
        digitalKeyOr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        enterCodeLabel = view.findViewById(R.id.enter_code_label);
        
        enterCodeLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        enterCodeFieldHolder = view.findViewById(R.id.enter_code_holder);
        
        enterCodeFieldIcon = enterCodeFieldHolder.findViewById(R.id.enter_code_icon);
        
        enterCodeFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        enterCodeFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        // Same entity as the name field's icon, so both input rows show the same glyph.
        enterCodeFieldIcon.setText(Html.fromHtml("&#xfd5e;"));

        enterCodeField = enterCodeFieldHolder.findViewById(R.id.enter_code_text);

        loadKeyButton = view.findViewById(R.id.key_load_button);
        loadKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        loadKeyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadKey();
            }
        });
        loadKeyButtonLabel = view.findViewById(R.id.key_load_button_label);
        loadKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        loadKeyButtonLabel.setText("LOAD KEY");

    }

    /**
     * Sends the typed name and the reservation's confirmation number, then shows the server's
     * message in a success dialog or the error text in an error dialog.
     */
    public void requestKey() {
        // Validate name entered
        if (enterNameField.getText() == null || enterNameField.getText().length() == 0) {
            // Only empty text is rejected; a name of a single space has length 1 and is sent.
            Prompt.showDialog(
                    getLifecycleActivity(),
                    getString(R.string.prompt_error),
                    "Please enter a value in the name field");
            return;
        }

        DigitalKeysAPI api = new DigitalKeysAPI(getLifecycleActivity());

        // Shown before the request starts; both callback paths close it.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                Progresser.close();
                // The result object is cast to the request-access response type, so the API must
                // return that type for this call.
                DigitalKeyRequestAccessResponse response = (DigitalKeyRequestAccessResponse) result.getObj();
                Prompt.showDialog(getLifecycleActivity(),
                        getString(R.string.prompt_success),
                        response.getMessage());
            }

            @Override
            public void onFailure(int statusCode, String e) {
                // Default failure handling runs first, then the raw error text e is shown
                // unchanged.
                super.onFailure(statusCode, e);
                Progresser.close();
                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), e);
            }
        };

        // The name is sent exactly as typed, without trimming.
        api.requestDigitalKeyAccess(enterNameField.getText().toString(), reservationLookup.getConfirmationNumber(), callback);
    }

    /**
     * Redeems the entered access code. On a valid code it stores the returned reservation as the
     * current lookup and navigates to the success screen. Otherwise it shows the server's message
     * in an alert.
     */
    public void loadKey() {
        // Validate code entered
        if (enterCodeField.getText() == null || enterCodeField.getText().length() == 0) {
            // Same check as the name field: only empty input is stopped.
            Prompt.showDialog(
                    getLifecycleActivity(),
                    getString(R.string.prompt_error),
                    "Please enter a value in the code field");
            return;
        }

        DigitalKeysAPI api = new DigitalKeysAPI(getLifecycleActivity());

        // Queried when the request is sent for the value stored under MEMBER_REFERENCE.
        SharePersistent persistent = SharePersistent.getInstance();

        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                DigitalKeyConfirmAccessCodeResponse response = (DigitalKeyConfirmAccessCodeResponse) result.getObj();
                Progresser.close();
                if (response.getIsValidCode()) {
                    // Valid code; store the returned reservation as the current lookup
                    ReservationDetail existingReservation = response.getReservation();
                    // Copies the server reservation field by field into a new lookup. The
                    // departure value goes into the departure-date slot.
                    ReservationLookupData reservationLookupData = new ReservationLookupData();
                    reservationLookupData.setLastName(existingReservation.getLastName());
                    reservationLookupData.setConfirmationNumber(existingReservation.getConfirmationNumber());
                    reservationLookupData.setDepartureDate(existingReservation.getDeparture());
                    reservationLookupData.setEmail(existingReservation.getEmail());
                    reservationLookupData.setPhone(existingReservation.getPhone());
                    reservationLookupData.setRoomId(existingReservation.getRoomId());
                    reservationLookupData.setRoomNumber(existingReservation.getRoomNumber());
                    // A lookup built from a redeemed code is never marked as a digital key admin,
                    // whatever the server reservation holds.
                    reservationLookupData.setIsDigitalKeyAdmin(false);
                    reservationLookupData.setDigitalKeyLiveCall(existingReservation.getDigitalKeyLiveCall());
                    reservationLookupData.setDisplayedRoomNumber(existingReservation.getDisplayedRoomNumber());

                    // Save the reservation
                    Utils.saveReservationLookup((MainActivity) getLifecycleActivity(), reservationLookupData);

                    // Go to the Success Page
                    ((MainActivity) getLifecycleActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                } else {
                    // Invalid code
                    new AlertDialog.Builder(getLifecycleActivity(), android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Validation Alert")
                            .setMessage(Html.fromHtml(response.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // Empty handler; the OK button only dismisses the alert.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            // Unlike requestKey, this skips super.onFailure and builds its own message. It first
            // tries to read e as a JSON UserMessage and falls back to wrapping the raw text.
            @Override
            public void onFailure(int statusCode, String e)
            {
                Gson gson = new Gson();
                UserMessage userMessage = null;
                try {
                    // Text that is not a JSON object makes Gson throw, and the catch block then
                    // wraps the raw text.
                    userMessage = gson.fromJson(e, UserMessage.class);
                } catch (Exception parserException) {
                    // Not a JSON message; show the raw text instead
                    userMessage = new UserMessage();
                    userMessage.setUserMessage(e);
                }
                // Gson returns null for null or empty input, so an empty error body shows no
                // dialog.
                if (userMessage != null) {
                    Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), userMessage.getUserMessage());
                }
                // Closed after any error dialog, on every failure path.
                Progresser.close();
            }
        };

        // The code is sent as typed, together with the stored member reference.
        api.confirmAccessCode(enterCodeField.getText().toString(), persistent.get(getLifecycleActivity(), "MEMBER_REFERENCE"), callback);
    }

    @Override
    public String getScreenName()
    {
        return Tag; 
    }

}
