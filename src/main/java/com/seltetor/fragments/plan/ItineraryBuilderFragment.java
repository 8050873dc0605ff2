/*
 * Shows the saved itinerary as a drag-and-drop list grouped by date. The header has buttons to
 * email the list, delete it or reach the concierge, and the footer opens the area-exploration
 * screen. getData pulls the date-keyed map from the shared ItineraryListManager into items, and
 * updateUi flattens it into adapter rows: one date row, then that date's item rows. The email
 * action rebuilds its payload from the same items map, so it relies on getData having filled it.
 * Deleting clears both the adapter and the manager, then switches to the first-time welcome
 * screen.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.ItineraryAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.listeners.AddItemListener;
import com.seltetor.listeners.SwipeToDeleteListener;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.Itinerary;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ItineraryBuilderFragment extends PlanBaseFragment implements OnClickListener {
	public static final String Tag = "Plan-Itinerary Builder";

	private DragNDropListView list;
	private ItineraryAdapter adapter;
	private View emailList, deleteList;
	private TextView firstDate, dragItems;

	private ScreenConfig screenConfig;
	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	/**
	 * Date-keyed itinerary entries taken from ItineraryListManager; keys are date strings in the
	 * "EEE / MMM dd, yyyy" pattern, which both updateUi and the email payload parse back. Null
	 * until getData runs.
	 */
	private Map<String, List<ItineraryItem>> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_plan_itinerary_builder, null);
		mainActivity = (MainActivity) getLifecycleActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout,
				"ItineraryBuilderFragment");
		mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ItineraryBuilderFragment");
		list = view.findViewById(R.id.list);
		adapter = new ItineraryAdapter(getLifecycleActivity());
		list.setOnTouchListener(new SwipeToDeleteListener(list));
		// Header and footer reuse the packing-list layouts, and PackingListFragment looks up the
		// same view ids, so renaming an id in those layouts affects both screens.
		View header = inflater.inflate(R.layout.plan_packing_list_header, null);

		TextView headerTitle = header.findViewById(R.id.header_title);
		headerTitle.setText(getString(R.string.your_itinerary));
		headerTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		header.findViewById(R.id.view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));

		firstDate = header.findViewById(R.id.date);
		firstDate.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		emailList = header.findViewById(R.id.email_list);
		emailList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		emailList.setOnClickListener(this);

		deleteList = header.findViewById(R.id.delete_list);
		deleteList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		deleteList.setOnClickListener(this);

		dragItems = header.findViewById(R.id.drag_items);
		dragItems.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		View emailListConcierge = header.findViewById(R.id.email_list_concierge);
		emailListConcierge.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		// The concierge button shows only when the persisted DISPLAY_EMAIL_CONCIERGE flag is true;
		// its click listener is attached either way, but a GONE view gets no taps.
		boolean emailConciergeFlag = Utils.getSharePersistentBoolean(getLifecycleActivity(),
				"DISPLAY_EMAIL_CONCIERGE");
		if (emailConciergeFlag) {
			emailListConcierge.setVisibility(View.VISIBLE);
		} else {
			emailListConcierge.setVisibility(View.GONE);
		}
		emailListConcierge.setOnClickListener(this);

		View footer = inflater.inflate(R.layout.plan_packing_list_footer, null);
		ImageView addItemImg = footer.findViewById(R.id.image_view_1);
		addItemImg.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add"));
		TextView addItemText = footer.findViewById(R.id.text_view_1);
		addItemText.setTextColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add_color"));
		// Adding an item here opens no input dialog; it navigates to ExploreAreaFragment instead.
		View addItem = footer.findViewById(R.id.add_item);
		addItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getLifecycleActivity()).startFragment(new ExploreAreaFragment(), "Explore Area", null, null,
						null);
			}
		});

		header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the header dismisses an open soft keyboard.
				Utils.hideSoftInput(getLifecycleActivity());
			}
		});
		// Header and footer are attached before setDragNDropAdapter; on older Android versions a
		// plain ListView rejects header views added after its adapter.
		list.addHeaderView(header);
		list.addFooterView(footer);
		list.setDragNDropAdapter(adapter);
		// Alpha acts on the drawables installed by the setBackgroundColor calls above, so this
		// block must stay after them; all three header buttons get the same opacity.
		if (screenConfig.getHasTransparentTiles()) {
			int transparenceOpacity = mainActivity.getTransparentTilesOpacity();
			emailListConcierge.getBackground().setAlpha(transparenceOpacity);
			emailList.getBackground().setAlpha(transparenceOpacity);
			deleteList.getBackground().setAlpha(transparenceOpacity);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.email_list:
			emailList();
			break;
		case R.id.delete_list:
			deleteList();
			break;
		case R.id.email_list_concierge:
			MainActivity mainActivity = (MainActivity) getLifecycleActivity();
			// Only the two reservation screens receive this bundle, so they can tell that the flow
			// began at the itinerary concierge button; the direct concierge path below passes no
			// parameters.
			Bundle parameters = new Bundle();
			parameters.putString("reservationTargetParameter", "itineraryConcierge");
			if (Utils.isLogin(mainActivity)) { //If logged in, show the list of reservations
				((MainActivity) getLifecycleActivity()).startFragment(new ReservationListFragment(),
						"Reservation-List", null, parameters, null);
			} else {
				if (Utils.GetExistingReservationLookup(mainActivity) == null) { //If we don't have an existing reservation on record
					// user goes to the reservation lookup page
					((MainActivity) getLifecycleActivity()).startFragment(new ReservationFragment(),
							"Reservations", null, parameters, null);
				} else { //If we do have an existing reservation on record user goes straight to the concierge.
					mainActivity.startFragment(ItineraryConciergeFragment.newInstance(), "Concierge", null, null, null);
				}
			}
			break;
		}
	}

	private void emailList() {
		// Asks for an address and sends the whole itinerary through EmailApi; an empty address and
		// a malformed one each show their own error dialog and send nothing.
		Prompt.showEditTextDialog(getLifecycleActivity(), getString(R.string.prompt_email),
				getString(R.string.email_hint), new AddItemListener() {
					@Override
					public void onAddItem(String email) {
						if (StringUtils.isEmpty(email)) {
							Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
									getString(R.string.prompt_require_email));
							return;
						} else if (!Utils.validEmail(email)) {
							Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error),
									getString(R.string.prompt_invalid_email));
							return;
						}
						EmailApi emailApi = new EmailApi(getLifecycleActivity());
						DefaultHttpCallback callback = new DefaultHttpCallback() {

							// Closes the progress dialog opened after sendEmail. A null response
							// and a non-success flag both lead to the failure dialog, with an
							// empty message when the response is null.
							@Override
							public void onSuccess(ModelResult result) {
								Progresser.close();
								EmailApi.EmailResponse response = (EmailApi.EmailResponse) result.getObj();
								Progresser.close();
								if (response != null && response.isSuccess()) {
									Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_success),
											response.getMessage());
								} else {
									Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_failed),
											response != null ? response.getMessage() : "");
								}
							}
						};
						// Each item becomes one EmailContent holding its name and a date parsed
						// once per map key, so items under the same key share one Date value.
						List<EmailContent> emailContents = new ArrayList<EmailContent>();
						for (Map.Entry<String, List<ItineraryItem>> entry : items.entrySet()) {
							Date date = DateUtils.getDateFromString(entry.getKey(), "EEE / MMM dd, yyyy");
							for (ItineraryItem item : entry.getValue()) {
								EmailContent emailContent = new EmailContent(item.getName(), date);
								emailContents.add(emailContent);
							}
						}
						EmailParameters parameters = new EmailParameters();
						parameters.setEmailType("ItineraryList");
						parameters.setEmailAddress(email);
						parameters.setEmailContents(emailContents);
						emailApi.sendEmail(parameters, callback);
						// Shown after the request is queued; the onSuccess callback above closes
						// it.
						Progresser.show(getLifecycleActivity(), getString(R.string.prompt_sending_email));
					}
				});
	}

	private void deleteList() {
		// Nothing is removed unless the user confirms. Then the adapter rows and the manager's
		// stored items are both cleared, and the screen switches to the first-time itinerary
		// welcome fragment.
		Prompt.showOkCancelDialog(getLifecycleActivity(), getString(R.string.prompt_delete_list),
				getString(R.string.prompt_delete_list_question), new OnClickListener() {

					@Override
					public void onClick(View v) {
						adapter.removeAll();
						ItineraryListManager.getManager().removeAllItems(getLifecycleActivity());
						firstDate.setVisibility(View.GONE);
						((MainActivity) getLifecycleActivity()).startFragment(new ItineraryBuilderFirstTimeFragment(),
								"Plan-Itinerary Welcome", null, null, null);
					}
				});
	}

	/**
	 * Title text fixed on the first onResume and reused on later resumes, so the title does not
	 * change even if the title bar text changes in between.
	 */
	private String cachedTitleBarText;

	@Override
	public void onResume() {
		super.onResume();
		MainActivity mainActivity = (MainActivity) getLifecycleActivity();
		if (cachedTitleBarText == null) {
			final String title = getString(R.string.title_itinerary_builder);
			// Keeps the text MainActivity already shows when it reports a title was set; otherwise
			// uses the itinerary builder string.
			cachedTitleBarText = mainActivity.getTitleBarWasSet() ? mainActivity.getTitleBarText() : title;
		}
		mainActivity.setTitleBar(true, true, cachedTitleBarText, SingleAppConfig.getInstance().getHotelName(),
				"ItineraryBuilderFragment");
	}

	@Override
	protected void getData() {
		// The manager is refreshed before its map is read. dataGetted is set after the UI is
		// filled and records only whether a map came back.
		ItineraryListManager.getManager().loadData(getLifecycleActivity());
		items = ItineraryListManager.getManager().getItineraryItems();
		updateUi();
		dataGetted = items != null;
	}

	@Override
	protected void updateUi() {
		if (items != null) {
			// Each date key yields one type-1 row with the date reformatted in English, then one
			// type-0 row per item; a key holding items A and B gives the adapter: date row, A, B.
			for (String dateString : items.keySet()) {
				adapter.addItem(new Itinerary(1, DateUtils.getDateString(dateString, "EEE / MMM dd, yyyy", Locale.ENGLISH,
						"EEE / MMM dd, yyyy")));
				List<ItineraryItem> dateItems = items.get(dateString);
				for (ItineraryItem item : dateItems) {
					adapter.addItem(new Itinerary(0, item));
				}
			}
		}
	}

	@Override
	public String getScreenName() {
		return Tag;
	}

	/**
	 * Builds a comma-joined text of the itinerary: each date reformatted to "MMM d yyyy", then " -
	 * name" for each item. A date D holding A and B produces "D, - A, - B,", and the last comma is
	 * cut to give "D, - A, - B". A null or empty map yields the empty string.
	 */
	private String getEmailListString() {
		String string = StringUtils.EMPTY;

		if (items != null) {
			for (String dateString : items.keySet()) {
				string += DateUtils.getDateString(dateString, "EEE / MMM dd, yyyy", "MMM d yyyy") + ",";
				List<ItineraryItem> dateItems = items.get(dateString);
				for (ItineraryItem item : dateItems) {
					string += " - " + item.getName() + ",";
				}
			}
			if (!StringUtils.isEmpty(string)) {
				string = string.substring(0, string.length() - 1);
			}
		}
		return string;
	}
}
