/*
 * Lets a guest with a stored reservation type a free-text concierge request and send it as a
 * "ConciergeRequest" email. getData reads the saved lookup (last name and confirmation number) and
 * fetches the reservation detail. On success it stores the detail in reservationDetail and calls
 * updateUi, which places a ManagingReservationFragment panel in the child container. The continue
 * button goes through onClick to sendEmail, and both return early until reservationDetail is set,
 * so a request can only go out after a successful retrieval. When the email API answers, the
 * server's message is shown, and dismissing it opens the home screen.
 */
package com.seltetor.fragments.concierge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.reservations.ManagingReservationFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class ConciergeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Returned by getScreenName; ItineraryConciergeFragment declares the same value.
     */
    public static final String Tag = "Concierge";

    private MainActivity mainActivity;
    /**
     * Null until the retrieval callback in getData assigns it, and still null if the response
     * object is null, which keeps the send path disabled.
     */
    private ReservationDetail reservationDetail;

    private RelativeLayout mainLayout;

    private ScreenConfig screenConfig;
    /**
     * Holds the guest's request text; it is bound in onCreateView and read in sendEmail.
     */
    private EditText conciergeRequestContent;

    public static ConciergeFragment newInstance() {
        ConciergeFragment fragment = new ConciergeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ConciergeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host is cast to MainActivity because this fragment uses its main layout, title bar,
        // tile opacity and startFragment.
        mainActivity = (MainActivity) getLifecycleActivity();
        mainLayout = mainActivity.getMainLayout();

        // Applies this screen's settings to the main layout; the returned config drives the
        // transparent-tile check below.
        screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "ConciergeFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ConciergeFragment");

        View rootView = inflater.inflate(R.layout.f_concierge, container, false);

        ((TextView)rootView.findViewById(R.id.concierge_text_1)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        ((TextView)rootView.findViewById(R.id.concierge_phone_email)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        rootView.findViewById(R.id.continue_button).setOnClickListener(this);
        rootView.findViewById(R.id.continue_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        // With transparent tiles on, the button background takes the activity's tile opacity
        // through Drawable.setAlpha, whose range is 0 to 255.
        if (screenConfig.getHasTransparentTiles()) {
            int opacity = mainActivity.getTransparentTilesOpacity();
            rootView.findViewById(R.id.continue_button).getBackground().setAlpha(opacity);
        }

        conciergeRequestContent = rootView.findViewById(R.id.concierge_request_content);
        return rootView;
    }

    @Override
    public void onResume() {
        // Sets the title bar again on every resume so it is restored when the screen comes back
        // into view; here the hotel name goes in the fourth argument and the third is empty, the
        // reverse of onCreateView.
        super.onResume();
        ((MainActivity)getLifecycleActivity()).setTitleBar(true, true, "", SingleAppConfig.getInstance().getHotelName(), "ConciergeFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void getData() {
        // The lookup saved earlier supplies the last name and confirmation number for the
        // retrieval; the third retrieval argument is an empty string.
        ReservationLookupData lookupData = Utils.GetExistingReservationLookup(getLifecycleActivity());
        Utils.getSharePersistent(getLifecycleActivity(), "registration_id");

        String lastName = lookupData.getLastName();
        String confirmationNumber = lookupData.getConfirmationNumber();
        ReservationsAPI reservationsAPI = new ReservationsAPI(getLifecycleActivity());
        // Only onSuccess is overridden here; any other outcome is left to DefaultHttpCallback.
        reservationsAPI.reservationRetrieval(lastName, confirmationNumber, "", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                reservationDetail = (ReservationDetail) modelResult.getObj();

                // The inherited dataGetted flag records whether a reservation actually came back,
                // so a null result counts as not loaded.
                dataGetted = reservationDetail != null;

                updateUi();

                Progresser.close();
            }
        });

        // The progress dialog is shown once the request is issued and closed in onSuccess after
        // updateUi has run.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until a reservation has been loaded.
        if (reservationDetail == null)
            return;

        sendEmail();
    }

    private void sendEmail() {
        if (reservationDetail == null)
            return;

        // A request that is empty or only whitespace stops here with an info prompt. The check
        // trims, but the text sent below does not, so "  towels " goes out with its spaces.
        if(conciergeRequestContent.getText().toString().trim().length() == 0) {
            Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_info), getString(R.string.concierge_please_enter_a_request));
            return;
        }

        // The email carries the typed text plus the confirmation number, last name and first name,
        // all taken from the retrieved reservation rather than from the stored lookup.
        EmailParameters param = new EmailParameters();
        param.setEmailType("ConciergeRequest");
        param.setDataToSend(conciergeRequestContent.getText().toString());
        param.setConfirmationNumber(reservationDetail.getConfirmationNumber());
        param.setLastName(reservationDetail.getLastName());
        param.setFirstName(reservationDetail.getFirstName());

        EmailApi emailApi = new EmailApi(getLifecycleActivity());
        emailApi.sendEmail(param, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                Progresser.close();
                EmailApi.EmailResponse response = (EmailApi.EmailResponse)modelResult.getObj();

                // The dialog shows the message from the email response, and only tapping it moves
                // on, by starting HomeFragment with "START" as its last argument.
                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_info), response.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity host = (MainActivity) getLifecycleActivity();
                        host.startFragment(new HomeFragment(), "Home", null, null, "START");
                    }
                });
            }
        });

        Progresser.show(getLifecycleActivity(), getString(R.string.sending_request));
    }

    @Override
    protected void updateUi() {
        ManagingReservationFragment fragment = new ManagingReservationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("reservationTargetParameter", "concierge");
        // The change-button label is put in the bundle only when it is non-null and non-empty;
        // otherwise the key is left out.
        if (reservationDetail != null && reservationDetail.getChangeReservationButtonLabel() != null && reservationDetail.getChangeReservationButtonLabel().length() > 0) {
            bundle.putString("changeButtonLabel", reservationDetail.getChangeReservationButtonLabel());
        }
        fragment.setArguments(bundle);
        // Replaces the panel on every call, so the container holds one; an answer that arrives
        // after the state was saved still places it.
        getChildFragmentManager().beginTransaction().replace(R.id.managing_reservation_container, fragment, fragment.getTag()).commitAllowingStateLoss();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
