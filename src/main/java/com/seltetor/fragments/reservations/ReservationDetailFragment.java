/*
 * Shows a reservation passed in the "detail" argument and hosts a managing-reservation panel, told
 * by argument that it targets reservation details. getDataRefresh looks the reservation up again;
 * when it is found, it replaces the stored detail and redraws, while a not-found answer leaves the
 * shown detail unchanged.
 */
package com.seltetor.fragments.reservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.models.ReservationDetail;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * The reservation found by a look-up, under the managing-reservation panel whose refresh reloads it.
 */
public class ReservationDetailFragment extends ReservationBaseFragment {
	public static final String Tag = "Reservation-Detail";

	private ReservationDetail detail;
	private TextView name, text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detail = (ReservationDetail) getArguments().getSerializable("detail");
		// The detail comes with the arguments rather than from a request, so it is flagged as
		// already in hand.
		dataGetted = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_reservation_detail, container, false);
		name = root.findViewById(R.id.reservation_detail_name);
		name.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		text = root.findViewById(R.id.reservation_detail_text);
		text.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		// After re-creation the child fragment manager may already hold the panel, so a new one is
		// added only when the container is empty, which keeps it to one panel.
		if (getChildFragmentManager().findFragmentById(R.id.managing_reservation_container) == null) {
			ManagingReservationFragment panel = new ManagingReservationFragment();
			Bundle bundle = new Bundle();
			bundle.putString(ReservationFragment.RESERVATION_TARGET_PARAMETER, ReservationFragment.TARGET_RESERVATION_DETAILS);
			panel.setArguments(bundle);
			getChildFragmentManager().beginTransaction().add(R.id.managing_reservation_container, panel).commit();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(true, true, getString(R.string.reservation_details),
				SingleAppConfig.getInstance().getHotelName(), "ReservationDetailFragment");
	}

	@Override
	protected void updateUi() {
		// Example: first name "Jane" and last name "Doe" give "Jane Doe"; the four detail fields
		// then fill the format string's placeholders in order.
		name.setText(detail.getFirstName() + " " + detail.getLastName());
		text.setText(getString(R.string.reservation_detail_text, detail.getConfirmationNumber(), detail.getReservationStatus(),
				detail.getDeparture(), detail.getDisplayedRoomNumber()));
	}

	/**
	 * last and conf go straight into the retrieval request together with the stored member
	 * reference; the progress dialog is closed in the success callback.
	 */
	public void getDataRefresh(String last, String conf) {
		Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
		new ReservationsAPI(getLifecycleActivity()).reservationRetrieval(last, conf,
				Utils.getSharePersistent(getLifecycleActivity(), "MEMBER_REFERENCE"), new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				Progresser.close();
				ReservationDetail found = (ReservationDetail) result.getObj();
				// A reply without a confirmation number counts as not found; its own not-found
				// message is shown and the current detail stays.
				if (found.getConfirmationNumber() == null) {
					Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), found.getBookingNotFoundMessage());
				} else {
					detail = found;
					updateUi();
				}
			}
		});
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
