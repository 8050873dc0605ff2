/*
 * Shows the reservation currently looked up, taking the last name and confirmation number from the
 * activity's preferences, in a header with a change control and a refresh control. Arguments read
 * in onCreate decide the change control's text and whether refresh is shown, so they must be set
 * before onCreateView runs. getExistingLookup writes into views found in onCreateView, and it runs
 * again in onResume so that a lookup saved by another screen appears on return.
 */
package com.seltetor.fragments.reservations;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.fragments.BaseFragment;
import androidx.fragment.app.FragmentManager;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;

/***
 * The ManagingReservationFragment is the Reservation Lookup widget
 * @discussion This class generates the view of Reservation Lookup and implements an onClick event.
 *             This fragment applies the following fonts:
 *             fa-edit--> <span class=\"icon-edit-standard\">&#xe00e;</span>
 *             fa-refresh--> <span class=\"icon-refresh\">&#xfa3e;</span>
 */
public class ManagingReservationFragment extends BaseFragment implements View.OnClickListener {
	private View managingReservationHeader;
	private View changeReservation;
	private TextView managingReservationText;
	private TextView changeReservationText;
	private String target;
	private String changeButtonLabel;
	private TextView refreshReservationText;

	/***
	 * This method reads the target and the change button label from the arguments
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			target = getArguments().getString("reservationTargetParameter");
			// The label is only taken when present; otherwise it stays null and the control keeps
			// its edit icon.
			if (getArguments().getString("changeButtonLabel") != null) {
				changeButtonLabel = getArguments().getString("changeButtonLabel");
			}
		}

		super.onCreate(savedInstanceState);
	}

	/***
	 * This method inflates the view of ManagingReservationFragment (Reservation Lookup widget)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_managing_reservation, container, false);
		managingReservationText = v.findViewById(R.id.managing_reservation_text);
		managingReservationHeader = v.findViewById(R.id.managing_reservation_header);

		changeReservation = v.findViewById(R.id.change_reservation);
		changeReservation.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

		changeReservationText = changeReservation.findViewById(R.id.change_reservation_text);
		changeReservationText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		changeReservationText.setText(Html.fromHtml("&#xe00e;")); //fa-edit
		changeReservation.setOnClickListener(this);

		if (changeButtonLabel != null && changeButtonLabel.length() > 0) {
			// The custom label replaces the icon only outside the reservation detail target; for
			// "reservationDetails" the icon stays.
			if (target == null || (!target.equalsIgnoreCase("reservationDetails"))) {
				changeReservationText.setText(changeButtonLabel);
			}
		}
		
		refreshReservationText = v.findViewById(R.id.refresh_reservation_text);
		refreshReservationText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		refreshReservationText.setText(Html.fromHtml("&#xfa3e;")); //fa-refresh
		refreshReservationText.setOnClickListener(this);
		// Refresh is made visible only for the detail target; otherwise it keeps the visibility
		// the layout gives it.
		if (target != null && (target.equalsIgnoreCase("reservationDetails"))) {
		refreshReservationText.setVisibility(View.VISIBLE);
		}

		
		managingReservationText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		getExistingLookup();

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/***
	 * This method refreshes the displayed reservation lookup
	 */
	@Override
	public void onResume() {
		super.onResume();
		getExistingLookup();
	}

	/***
	 * This method handles the change and refresh reservation clicks
	 */
	@Override
	public void onClick(View v) {
		// The stored lookup is cleared before the search screen opens, and the target is passed on
		// so the search keeps the same purpose.
		if (v.getId() == R.id.change_reservation) {
			clearReservationLookup();
			// change reservation
			Bundle b = new Bundle();
			b.putString(ReservationListFragment.RESERVATION_TARGET_PARAMETER, target);
			((MainActivity) getLifecycleActivity()).startFragment(new ReservationFragment(), "Reservations", null, b, null);
		}else if (v.getId() == R.id.refresh_reservation_text){
			// The detail screen is found by its tag and asked to reload with the stored lookup. If
			// no such fragment exists, the call on null throws, and the catch opens the search
			// screen with no arguments instead.
			try {
			    SharedPreferences sharedPref = getLifecycleActivity().getPreferences(getLifecycleActivity().MODE_PRIVATE);
			    FragmentManager fm = MainActivity.mainActivityInstance.getSupportFragmentManager();
			    ReservationDetailFragment rdf = (ReservationDetailFragment) fm.findFragmentByTag("Reservation-Detail");
			    rdf.getDataRefresh(sharedPref.getString("lastName", ""), sharedPref.getString("confirmationNumber", ""));
			}
			catch(Exception e){
				((MainActivity) getLifecycleActivity()).startFragment(new ReservationFragment(), "Reservations", null, null, null);
			}
		}
	}

	private void getExistingLookup() {
		ReservationLookupData reservationLookupData = new ReservationLookupData();

		// These keys are the same ones ReservationListFragment.saveReservation writes, so a
		// reservation chosen there appears here.
		SharedPreferences sharedPref = getLifecycleActivity().getPreferences(getLifecycleActivity().MODE_PRIVATE);
		reservationLookupData.setLastName(sharedPref.getString("lastName", ""));
		reservationLookupData.setConfirmationNumber(sharedPref.getString("confirmationNumber", ""));

		// The header is hidden first, so a missing last name, for example the default "", returns
		// with the header left hidden; the confirmation number alone does not decide it.
		managingReservationHeader.setVisibility(View.GONE);

		if (reservationLookupData.getLastName().length() == 0) {
			return;
		}

		// The confirmation number is shown upper-cased after the prompt text, so "abc123" is shown
		// as "ABC123".
		managingReservationText.setText(getString(R.string.managingReservation) + " " + reservationLookupData.getConfirmationNumber().toUpperCase());

		managingReservationHeader.setVisibility(View.VISIBLE);
	}

	private void clearReservationLookup() {
		Utils.clearReservationLookup((MainActivity) getLifecycleActivity());
		// For a multi-property app the lookup saved under the current property name is also
		// replaced with an empty one. The flag is compared in lower case, so "TRUE" and "true"
		// both match.
		if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
			String propertyName = Utils.getSharePersistent(getLifecycleActivity(), "PROPERTY_NAME");
			Utils.saveMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyName, new ReservationLookupData());
		}
	}
}
