/*
 * Shows the user's packing list as a drag-and-drop list backed by the shared PackingItemManager.
 * Header buttons email or delete the list, and a footer button adds an item by name. The adapter
 * is kept in step with the manager by hand: a new item is saved to the manager and then appended
 * to the adapter, and deletion clears both. getData reloads the manager and updateUi copies its
 * items into the adapter. The email action reads the manager's list at send time, not the
 * adapter's rows.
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
import com.seltetor.adapters.PackingListAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.listeners.AddItemListener;
import com.seltetor.listeners.SwipeToDeleteListener;
import com.seltetor.managers.PackingItemManager;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.PackingItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

public class PackingListFragment extends PlanBaseFragment implements OnClickListener {
	public static final String Tag = "Plan-Packing List";

	private DragNDropListView list;
	private PackingListAdapter adapter;
	private View emailList, deleteList;
	private TextView dragItems;

	private ScreenConfig screenConfig;
	private MainActivity mainActivity;
	private RelativeLayout mainLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_plan_packing_list, null);
		mainActivity = (MainActivity) getLifecycleActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "PackingListFragment");
		mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PackingListFragment");
		// Loaded here as well as in getData, so the manager's list is ready as soon as the views
		// exist.
		PackingItemManager.getManager().loadData(getLifecycleActivity());
		list = view.findViewById(R.id.list);
		adapter = new PackingListAdapter(getLifecycleActivity());
		list.setOnTouchListener(new SwipeToDeleteListener(list));
		// Reuses the itinerary header layout, but only the email and delete buttons are wired
		// here; the concierge button is only coloured, and the title and date views keep their
		// layout defaults.
		View header = inflater.inflate(R.layout.plan_packing_list_header, null);
		emailList = header.findViewById(R.id.email_list);
		emailList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		emailList.setOnClickListener(this);

		header.findViewById(R.id.view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));

		deleteList = header.findViewById(R.id.delete_list);
		deleteList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		deleteList.setOnClickListener(this);
		// Alpha must follow setBackgroundColor because it acts on the drawable those calls
		// installed; the concierge button does not get it.
		if (screenConfig.getHasTransparentTiles()) {
			int transparenceOpacity = mainActivity.getTransparentTilesOpacity();
			emailList.getBackground().setAlpha(transparenceOpacity);
			deleteList.getBackground().setAlpha(transparenceOpacity);
		}
		View footer = inflater.inflate(R.layout.plan_packing_list_footer, null);
		ImageView addItemImg = footer.findViewById(R.id.image_view_1);
		addItemImg.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add"));
		TextView addItemText = footer.findViewById(R.id.text_view_1);
		addItemText.setTextColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add_color"));
		View addItem = footer.findViewById(R.id.add_item);
		header.findViewById(R.id.email_list_concierge)
				.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		// Unlike the itinerary screen, the add button goes to this fragment's onClick, where the
		// add_item case opens the name dialog.
		addItem.setOnClickListener(this);
		list.addHeaderView(header);
		list.addFooterView(footer);
		list.setDragNDropAdapter(adapter);
		dragItems = header.findViewById(R.id.drag_items);
		dragItems.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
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
		case R.id.add_item:
			addItem();
			break;
		}
	}

	/**
	 * Same validation and send flow as the itinerary screen, but with email type "PackingList" and
	 * no dates.
	 */
	private void emailList() {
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
						// Items are read from the manager once the address passes validation. A
						// null or empty list still sends a request with an empty content list, and
						// each item adds its pack name with a null date.
						List<PackingItem> items = PackingItemManager.getManager().getPackingItems();
						List<EmailContent> emailContents = new ArrayList<EmailContent>();
						if (items != null && !items.isEmpty()) {
							for (PackingItem item : items) {
								EmailContent emailContent = new EmailContent(item.getPackName(), null);
								emailContents.add(emailContent);
							}
						}
						EmailParameters parameters = new EmailParameters();
						parameters.setEmailType("PackingList");
						parameters.setEmailAddress(email);
						parameters.setEmailContents(emailContents);
						emailApi.sendEmail(parameters, callback);
						Progresser.show(getLifecycleActivity(), getString(R.string.prompt_sending_email));
					}
				});
	}

	private void deleteList() {
		// Only on confirmation are the adapter rows and the manager's stored items both cleared;
		// unlike the itinerary screen, the user stays on this screen.
		Prompt.showOkCancelDialog(getLifecycleActivity(), getString(R.string.prompt_delete_list),
				getString(R.string.prompt_delete_list_question), new OnClickListener() {

					@Override
					public void onClick(View v) {
						adapter.removeAll();
						PackingItemManager.getManager().removeAllItems(getLifecycleActivity());
					}
				});
	}

	private void addItem() {
		// Each entered name becomes a new PackingItem with false as its first argument. It is
		// saved through the manager before it is appended to the adapter, so the stored list and
		// the visible rows grow together.
		Prompt.showEditTextDialog(getLifecycleActivity(), getLifecycleActivity().getString(R.string.add_item),
				new AddItemListener() {

					@Override
					public void onAddItem(String itemName) {

						PackingItem item = new PackingItem(false, itemName);
						PackingItemManager.getManager().saveListingItem(getLifecycleActivity(), item);
						adapter.addItem(item);
						adapter.notifyDataSetChanged();
						// Hides the keyboard opened for the dialog once the item is added.
						Utils.hideSoftInput(getLifecycleActivity());
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		// The title is set from the packing list string on every resume, with no caching.
		activity.setTitleBar(true, true, getString(R.string.title_packing_list),
				SingleAppConfig.getInstance().getHotelName(), "PackingListFragment");
	}

	@Override
	protected void getData() {
		PackingItemManager.getManager().loadData(getLifecycleActivity());
		// dataGetted is set before updateUi here, the reverse of the itinerary screen; either way
		// it records only whether the manager returned a list.
		dataGetted = PackingItemManager.getManager().getPackingItems() != null;
		updateUi();
	}

	@Override
	protected void updateUi() {
		// Copies the whole manager list into the adapter in one call and refreshes it; a null list
		// leaves the adapter as it is.
		List<PackingItem> items = PackingItemManager.getManager().getPackingItems();
		if (items != null) {
			adapter.addItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Joins pack names with commas: items "socks" and "hat" build "socks,hat,", and the trailing
	 * comma is cut to give "socks,hat". The cut runs only for a non-empty list, so there is always
	 * a comma to remove; a null or empty list yields the empty string.
	 */
	private String getEmailListString() {
		List<PackingItem> items = PackingItemManager.getManager().getPackingItems();
		String emailList = StringUtils.EMPTY;
		if (items != null && !items.isEmpty()) {
			for (PackingItem item : items) {
				emailList += item.getPackName() + ",";
			}

			emailList = emailList.substring(0, emailList.length() - 1);
		}
		return emailList;
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
