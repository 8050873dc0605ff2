package com.seltetor.fragments.reservations;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.ReservationAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Reservation;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationResult;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

/***
 * The ReservationListFragment is widget to list a GuestExpress customers reservation
 * @discussion This fragment requests the logged-in guest's reservations for the selected date range.
 */
public class ReservationListFragment extends ReservationBaseFragment {

	private ListView list;
	private TextView title;
	public static final String Tag = "Reservation-List";
	public static final String RESERVATION_TARGET_PARAMETER = "reservationTargetParameter";
	private ReservationAdapter adapter;
	private TextView noReservations;
	private String target;
	private boolean isDigitalKey = false;

	public void setTarget(String target) {
		this.target = target;
	}

	private List<ReservationDetail> reservations;

	private GDButton startDateBtn;
	private GDButton endDateBtn;
	private GDButton refreshBtn;
	private GDTextView dateDivider;
	private GDButton reservationLookupButton;
	private RelativeLayout reservationLookupButtonContainer;

	private Date startDate;
	private Date endDate;

	private DateFormat dateFormatter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/***
	 * This method inflates the view of ReservationListFragment (Reservation List widget).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Target-based reservation list view - if requested
		if (getArguments() != null) {
			target = getArguments().getString(RESERVATION_TARGET_PARAMETER);
			if(getArguments().getBoolean("isDigitalKey")) {
				isDigitalKey = true;
			}
		}

		View v = inflater.inflate(R.layout.f_reservation_list, null);
		
		v.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

		list = v.findViewById(R.id.list);
		adapter = new ReservationAdapter(getLifecycleActivity());

		View header = inflater.inflate(R.layout.explore_discounts_header, null);
		title = v.findViewById(R.id.reservation_list_title);
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		noReservations = header.findViewById(R.id.no_reservations);
		noReservations.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		startDateBtn = v.findViewById(R.id.reservation_list_start_date);
		startDateBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		startDateBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		endDateBtn = v.findViewById(R.id.reservation_list_end_date);
		endDateBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		endDateBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		refreshBtn = v.findViewById(R.id.reservation_list_refresh);
		refreshBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
		refreshBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_icon_color"));
		dateDivider = v.findViewById(R.id.reservation_list_dates_divider);
		dateDivider.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		// The default range runs from now to one month later. For example, a start of 01/15/2024
		// gives an end of 02/15/2024.
		startDate = new Date();
		endDate = DateUtils.addMonths(startDate, 1);

		// The same pattern formats both the button text and the date strings sent to the
		// reservation list request.
		dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		startDateBtn.setText(dateFormatter.format(startDate));
		endDateBtn.setText(dateFormatter.format(endDate));

		reservationLookupButton = v.findViewById(R.id.reservation_list_lookup_btn);
		reservationLookupButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		reservationLookupButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		reservationLookupButton.setText(getString(R.string.lookup_missing_reservation));

		reservationLookupButtonContainer = v.findViewById(R.id.reservation_list_lookup_btn_container);

		View footerView = inflater.inflate(R.layout.layout_bottom_logo, null);

		list.addHeaderView(header);
		list.addFooterView(footerView);

		list.setAdapter(adapter);

		startDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(true);
			}
		});
		endDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(false);
			}
		});

		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noReservations.setVisibility(View.GONE);
				getData();
			}
		});

		reservationLookupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainAct = (MainActivity) getLifecycleActivity();
				mainAct.startFragment(new ReservationFragment(), "Reservations", null, null, null);
			}
		});

		return v;
	}

	private void showDatePicker(boolean isStartDate) {
		Calendar cal = Calendar.getInstance();
		if (isStartDate) {
			cal.setTime(startDate);
		} else {
			cal.setTime(endDate);
		}
		
		// Both pickers are capped two years from the current date, measured from now and not from
		// the selected date; no minimum is set, so the end date can fall before the start date.
		Date maxDate = DateUtils.addYears(new Date(), 2);
		
		if (isStartDate) {
			DatePickerDialog startDatePickerDialog = new DatePickerDialog(getLifecycleActivity(), startDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			DatePicker startDatePicker = startDatePickerDialog.getDatePicker();
			startDatePicker.setMaxDate(maxDate.getTime());
			startDatePickerDialog.show();
		} else {
			DatePickerDialog endDatePickerDialog = new DatePickerDialog(getLifecycleActivity(), endDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			DatePicker endDatePicker = endDatePickerDialog.getDatePicker();
			endDatePicker.setMaxDate(maxDate.getTime());
			endDatePickerDialog.show();
		}
	}

	DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// Time is set to midnight on the chosen day, but seconds and milliseconds keep their
			// current values.
			c.set(year, month, day, 0, 0);
			startDate = c.getTime();
			startDateBtn.setText(dateFormatter.format(startDate));
		}
	};

	DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, 0, 0);
			endDate = c.getTime();
			endDateBtn.setText(dateFormatter.format(endDate));
		}
	};

	/***
	 * This method requests the guest's reservations for the selected date range and updates the UI.
	 * If the guest is not logged in, the login screen is opened instead.
	 */
	@Override
	protected void getData() {
		// Clears the previous results before a new request so the adapter does not append to the
		// old list; this is skipped on the first load, when reservations is still null.
		if (reservations != null) {
			list.setAdapter(null);
			if(adapter.getItems() != null) {
				adapter.removeAll();
			}

		}
		
		if (Utils.isLogin(getLifecycleActivity())) {
			ReservationsAPI api = new ReservationsAPI(getLifecycleActivity());
			DefaultHttpCallback callback = new DefaultHttpCallback() {
				@Override
				public void onSuccess(ModelResult result) {

					ReservationResult reservationResult = (ReservationResult) result.getObj();
					if (reservationResult != null) {
						reservations = reservationResult.getReservations();
						// dataGetted is set only when the response carried a list; a null result
						// object leaves both it and the list unchanged.
						dataGetted = reservations != null;
						// With exactly one reservation in the raw response, it is selected through
						// the adapter, before any target filtering runs in updateUi.
						if(reservations != null && reservations.size() == 1) {
							adapter.itemClicked(reservations.get(0));
						}
						updateUi();
					}
					// The progress dialog and controls are restored whether or not the result
					// object was null, so the screen never stays locked after a successful
					// callback.
					Progresser.close();
					startDateBtn.setVisibility(View.VISIBLE);
					endDateBtn.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.VISIBLE);
					dateDivider.setVisibility(View.VISIBLE);
					reservationLookupButtonContainer.setVisibility(View.VISIBLE);
					list.setAdapter(adapter);

					// In the digital key flow, an empty or missing result sends the guest straight
					// to the "/digitalKey" page instead of leaving them on an empty list.
					if((reservations == null || reservations.size() == 0) && isDigitalKey) {
						MenuItem item = new MenuItem();
						item.setLinkTarget("/digitalKey");
						MainActivity.mainActivityInstance.navigate(item);
					}
				}

				@Override
				public void onFailure(int statusCode, String message) {
					// The controls come back so that the guest can try again.
					super.onFailure(statusCode, message);
					startDateBtn.setVisibility(View.VISIBLE);
					endDateBtn.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.VISIBLE);
					dateDivider.setVisibility(View.VISIBLE);
					reservationLookupButtonContainer.setVisibility(View.VISIBLE);
				}
			};

			// The date and lookup controls are hidden while the request is in flight and shown
			// again when it answers.
			startDateBtn.setVisibility(View.GONE);
			endDateBtn.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.GONE);
			dateDivider.setVisibility(View.GONE);
			reservationLookupButtonContainer.setVisibility(View.GONE);
			api.reservationList(Utils.getToken(getLifecycleActivity()), dateFormatter.format(startDate), dateFormatter.format(endDate), callback);

			// The progress dialog is shown after the request is issued; it is closed by the answer.
			Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
		} else {
			MainActivity mainAct = (MainActivity) getLifecycleActivity();
			mainAct.startFragmentWithoutAddToStack(new LoginFragment(), "Login", null);
		}
	}

	/***
	 * UpdateUi updates the UI of the ReservationListFragment with the guests reservation details
	 * This method will allow the guest to have multiple reservation visibility and display all reservations associated with their account
	 */
	@Override
	protected void updateUi() {
		List<ReservationDetail> filteredList = new ArrayList<ReservationDetail>();
		// For these targets only in-house or upcoming reservations are offered. When exactly one
		// matches, it is stored as the current lookup and the matching screen opens directly. The
		// list is still filled below as well.
		// A result without a list falls to the last branch, which shows it as empty.
		if (target != null && reservations != null && (target.equals("trackNCare") || target.equals("concierge") || target.equals("itineraryConcierge"))) {
			for (ReservationDetail detail: reservations) {
				// test for only the inhouse or upcoming reservations
				if (Reservation.ReservationStatus.InHouse.toString().equalsIgnoreCase(detail.getReservationStatus())
						|| Reservation.ReservationStatus.Reservation.toString().equalsIgnoreCase(detail.getReservationStatus())) {
					filteredList.add(detail);
				}
			}
			if (filteredList.size() == 1) {
				saveReservation(filteredList.get(0).getLastName(), filteredList.get(0).getConfirmationNumber());
				if (target.equals("trackNCare")) {
					MainActivity mainAct = (MainActivity) getLifecycleActivity();
					mainAct.startFragment(TracNCareFragment.newInstance(), "TrackNCare", null, null, null);
				} else if (target.equals("concierge")) {
					MainActivity mainAct = (MainActivity) getLifecycleActivity();
					mainAct.startFragment(ConciergeFragment.newInstance(), "Concierge", null, null, null);
				} else if (target.equals("itineraryConcierge")) {
					MainActivity mainAct = (MainActivity) getLifecycleActivity();
					mainAct.startFragment(ItineraryConciergeFragment.newInstance(), "Concierge", null, null, null);
				}

			}
		} else if (target != null && reservations != null && target.equals("book-services")) {
			for (ReservationDetail detail : reservations) {
				// Select only reservations that have the book-services field present
				if (!StringUtils.isEmpty(detail.getBookServicesLink())) {
					filteredList.add(detail);
				}
			}
			if (filteredList.size() == 1) {
				saveReservation(filteredList.get(0).getLastName(), filteredList.get(0).getConfirmationNumber());
				MainActivity mainAct = (MainActivity) getLifecycleActivity();
				mainAct.startFragment(new CustomPageLinkFragment(-1, filteredList.get(0).getBookServicesLink()), "Custom-From Link", null, null, null);
			}
		} else {
			// With no target, an unrecognized one or no list, the list is shown unfiltered and may
			// be null, which the check below treats as empty.
			filteredList = reservations;
		}

		// An empty result shows the "no reservations" message in the list header rather than
		// hiding the list.
		if(filteredList == null || filteredList.isEmpty()) {
			noReservations.setVisibility(View.VISIBLE);
			noReservations.setText(R.string.prompt_no_reservations);
		} else {
			adapter.addItems(filteredList);
			adapter.setTarget(target);
			adapter.notifyDataSetChanged();
		}
		
	}

	/***
	 * This method stores the selected reservation's lookup information in the activity preferences.
	 * @param lastName String value for the guest's last name on the reservation
	 * @param confirmationNumber String value for the reservation's confirmation number
	 */
	private void saveReservation(String lastName, String confirmationNumber) {
		// Writes the same preference keys that ManagingReservationFragment reads. commit() writes
		// synchronously, so the values are in place before the next fragment starts.
		SharedPreferences.Editor preferencesEditor = getLifecycleActivity().getPreferences(getLifecycleActivity().MODE_PRIVATE).edit();
		preferencesEditor.putString("lastName", lastName);
		preferencesEditor.putString("confirmationNumber", confirmationNumber);
		preferencesEditor.commit();
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
