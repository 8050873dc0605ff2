/*
 * Gives the guest three buttons, and each opens a CustomPageLinkFragment for one of the three
 * links in the retrieved reservation's TracNcare links. onCreateView applies screen settings, sets
 * the title bar, places a ManagingReservationFragment panel with target "trackNCare" and colours
 * the buttons. getData fetches the reservation from the stored lookup. Until its onSuccess stores
 * a non-null detail, onClick ignores every button.
 */
package com.seltetor.fragments.concierge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.reservations.ManagingReservationFragment;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

public class TracNCareFragment extends BaseFragment implements View.OnClickListener {

    /**
     * getScreenName does not use this value; it returns the class-name string instead.
     */
    public static final String Tag = "TrackNCare";

    /**
     * Source of the three links; null until retrieval succeeds.
     */
    private ReservationDetail reservationDetail;

    public static TracNCareFragment newInstance() {
        TracNCareFragment fragment = new TracNCareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TracNCareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MainActivity mainActivity = (MainActivity) getLifecycleActivity();
        RelativeLayout mainLayout = mainActivity.getMainLayout();

        // The returned config decides below whether the buttons take the tile opacity.
        final ScreenConfig screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "TracNCareFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "TracNCareFragment");

        View rootView = inflater.inflate(R.layout.f_trac_n_care, container, false);

        // The panel is placed at view creation, before the reservation arrives, with target
        // "trackNCare" and no change-button label.
        ManagingReservationFragment fragment = new ManagingReservationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("reservationTargetParameter", "trackNCare");
        fragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction().replace(R.id.managing_reservation_container, fragment, fragment.getTag()).commit();

        rootView.findViewById(R.id.fix_it_button).setOnClickListener(this);
        rootView.findViewById(R.id.fix_it_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        rootView.findViewById(R.id.request_it_button).setOnClickListener(this);
        rootView.findViewById(R.id.request_it_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        rootView.findViewById(R.id.say_it_button).setOnClickListener(this);
        rootView.findViewById(R.id.say_it_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        // All three buttons get the same activity opacity when transparent tiles are enabled.
        if (screenConfig.getHasTransparentTiles()) {
            int opacity = mainActivity.getTransparentTilesOpacity();
            rootView.findViewById(R.id.fix_it_button).getBackground().setAlpha(opacity);
            rootView.findViewById(R.id.request_it_button).getBackground().setAlpha(opacity);
            rootView.findViewById(R.id.say_it_button).getBackground().setAlpha(opacity);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getLifecycleActivity()).setTitleBar(true, true, "", SingleAppConfig.getInstance().getHotelName(), "TracNCareFragment");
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

                // A null response leaves dataGetted false and reservationDetail null.
                dataGetted = reservationDetail != null;

                // updateUi is the inherited version, since this class does not override it.
                updateUi();

                Progresser.close();
            }
        });

        // The progress dialog is closed in onSuccess after updateUi.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    public void onClick(View view) {
        // Before the reservation loads, all three buttons do nothing.
        if (reservationDetail == null)
            return;

        // Each button maps to one link: fix-it opens the guest-corrective link, request-it the
        // guest-service link and say-it the guest-remark link. Each opens in a
        // CustomPageLinkFragment built with -1 as its first argument and the name "Custom-From
        // Link". A view id that matches none of the three does nothing.
        if (view.getId() == R.id.fix_it_button) {
            MainActivity host = (MainActivity) getLifecycleActivity();
            host.startFragment(new CustomPageLinkFragment(-1, reservationDetail.getTracNcareLinks().getGuestCorrective()), "Custom-From Link", null, null, null);
        } else if (view.getId() == R.id.request_it_button) {
            MainActivity host = (MainActivity) getLifecycleActivity();
            host.startFragment(new CustomPageLinkFragment(-1, reservationDetail.getTracNcareLinks().getGuestService()), "Custom-From Link", null, null, null);
        } else if (view.getId() == R.id.say_it_button) {
            MainActivity host = (MainActivity) getLifecycleActivity();
            host.startFragment(new CustomPageLinkFragment(-1, reservationDetail.getTracNcareLinks().getGuestRemark()), "Custom-From Link", null, null, null);
        }
    }

    @Override
    public String getScreenName() {
        // Returns a literal that differs from Tag ("TrackNCare").
        return "TracNCareFragment";
    }
}
