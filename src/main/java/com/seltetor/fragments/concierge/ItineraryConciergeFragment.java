/*
 * Sends a concierge request that bundles the guest's saved itinerary with optional free-text
 * comments. onCreateView places a ManagingReservationFragment panel and wires the continue button.
 * getData retrieves the reservation detail from the stored lookup and, on success, stores it and
 * calls updateUi. onClick and sendEmail do nothing until that detail is set. sendEmail flattens
 * the itinerary into dated entries, sends a "ConciergeRequest" email and, on success, opens
 * ItineraryBuilderFragment.
 */
package com.seltetor.fragments.concierge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.fragments.reservations.ManagingReservationFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ItineraryConciergeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Same value as ConciergeFragment.Tag, so getScreenName reports both screens alike.
     */
    public static final String Tag = "Concierge";

    /**
     * Set only by the retrieval callback in getData; while it is null, sending is blocked.
     */
    private ReservationDetail reservationDetail;

    private EditText conciergeRequestContent;

    public static ItineraryConciergeFragment newInstance() {
        ItineraryConciergeFragment fragment = new ItineraryConciergeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ItineraryConciergeFragment() {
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
        View rootView = inflater.inflate(R.layout.f_itinerary_concierge, container, false);

        ((TextView)rootView.findViewById(R.id.itin_concierge_additional_comments)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        ((TextView)rootView.findViewById(R.id.itin_concierge_phone_email)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        ManagingReservationFragment fragment = new ManagingReservationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("reservationTargetParameter", "concierge");
        fragment.setArguments(bundle);
        // Unlike ConciergeFragment, the reservation panel is placed here at view creation and
        // carries no change-button label.
        getChildFragmentManager().beginTransaction().replace(R.id.managing_reservation_container, fragment, fragment.getTag()).commit();

        rootView.findViewById(R.id.continue_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        rootView.findViewById(R.id.continue_button).setOnClickListener(this);

        conciergeRequestContent = rootView.findViewById(R.id.concierge_request_content);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getLifecycleActivity()).setTitleBar(true, true, "", SingleAppConfig.getInstance().getHotelName(), "ItineraryConciergeFragment");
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
        ReservationLookupData lookupData = Utils.GetExistingReservationLookup(getLifecycleActivity());
        Utils.getSharePersistent(getLifecycleActivity(), "registration_id");

        String lastName = lookupData.getLastName();
        String confirmationNumber = lookupData.getConfirmationNumber();
        ReservationsAPI reservationsAPI = new ReservationsAPI(getLifecycleActivity());
        reservationsAPI.reservationRetrieval(lastName, confirmationNumber, "", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                reservationDetail = (ReservationDetail) modelResult.getObj();

                // dataGetted is false when the response object is null.
                dataGetted = reservationDetail != null;

                // updateUi is not overridden in this class, so the inherited version runs.
                updateUi();

                Progresser.close();
            }
        });

        // The progress dialog stays up until onSuccess closes it.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    public void onClick(View view) {
        // The button does nothing before the reservation has loaded.
        if (reservationDetail == null)
            return;

        sendEmail();
    }

    private void sendEmail() {
        // There is no empty-text check here, so a request can be sent with an empty comment and
        // carry only the itinerary.
        if (reservationDetail == null)
            return;

        ItineraryListManager manager = ItineraryListManager.getManager();
        // Loads the stored itinerary into the shared manager before reading it, so the email
        // reflects the current saved list.
        manager.loadData(getLifecycleActivity());

        // Keys are day labels and values are the items planned for that day.
        Map<String, List<ItineraryItem>> itinerary = manager.getItineraryItems();
        List<EmailContent> contents = new ArrayList<EmailContent>();
        for (Map.Entry<String, List<ItineraryItem>> entry : itinerary.entrySet()) {
            // Each key is parsed with the pattern "EEE / MMM dd, yyyy" (weekday, slash, month,
            // day, year), and every item under that key gets the same Date. A day with three items
            // yields three EmailContent entries that share one date, and the list follows the
            // map's iteration order.
            Date date = DateUtils.getDateFromString(entry.getKey(), "EEE / MMM dd, yyyy");
            for (ItineraryItem item : entry.getValue()) {
                contents.add(new EmailContent(item.getName(), date));
            }
        }

        // Unlike ConciergeFragment, no first name is set, and the itinerary entries are attached
        // as email contents.
        EmailParameters param = new EmailParameters();
        param.setEmailType("ConciergeRequest");
        param.setDataToSend(conciergeRequestContent.getText().toString());
        param.setConfirmationNumber(reservationDetail.getConfirmationNumber());
        param.setLastName(reservationDetail.getLastName());
        param.setEmailContents(contents);

        EmailApi emailApi = new EmailApi(getLifecycleActivity());
        emailApi.sendEmail(param, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                // On success the progress dialog closes and the user goes straight to the
                // itinerary builder, with no confirmation dialog.
                Progresser.close();

                (((MainActivity)getLifecycleActivity())).startFragment(new ItineraryBuilderFragment(), "Plan-Itinerary Builder", null, null, null);
            }
        });

        // Shown while the email request is pending.
        Progresser.show(getLifecycleActivity(), getString(R.string.sending_request));
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
