/*
 * Lists the folio charges of the stored reservation, with running totals of the amounts charged
 * and paid. onCreateView builds the currency formatter and wires up the list adapter and the two
 * subtotal bars. getData looks up the saved reservation, fetches its charges through
 * FolioChargesAPI and hands them to updateFolioCharges, which fills the adapter and writes both
 * totals. An empty or missing result also raises a blocking dialog whose only button pops the back
 * stack. updateUi is left empty, so all drawing happens in updateFolioCharges.
 */
package com.seltetor.fragments.folio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.FolioChargesListAdapter;
import com.seltetor.adapters.FolioChargesListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.FolioCharge;
import com.seltetor.models.FolioChargesResult;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.FolioChargesAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolioChargesListFragment extends BaseFragment {
	public static final String Tag = "Folio Charges List";
	private ListView list;
	private FolioChargesListAdapter adapter;

	private RelativeLayout folioChargesSubtotals1;
	private RelativeLayout folioChargesSubtotals2;
	private TextView folioChargesSubtotalChargedLabel;
	private TextView folioChargesSubtotalChargedContent;
	private TextView folioChargesSubtotalPaidLabel;
	private TextView folioChargesSubtotalPaidContent;

	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the adapter and
	 * the API built from it receive the attached activity.
	 */
	protected Activity mActivity;
	private NumberFormat numberFormatter;
	/**
	 * Last fetched charges; null until getData succeeds, and also null when the response carries
	 * none.
	 */
	List<FolioCharge> folioCharges;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Defaults to the device locale's currency. Only a configured currency whose symbol is the
		// pound sign switches to UK formatting, so every other currency still prints with the
		// device locale's symbol.
		numberFormatter = NumberFormat.getCurrencyInstance();
		String singleAppCurrencykey = SingleAppConfig.getInstance().getCurrency();
		String currencySymbol = Utils.getCurrencySymbol(singleAppCurrencykey);
		if (currencySymbol.equalsIgnoreCase("£")) {
			numberFormatter = NumberFormat.getCurrencyInstance(Locale.UK);
		}
		View view = inflater.inflate(R.layout.folio_charges_list, container, false);
		list = view.findViewById(R.id.folioCharges_list);
		adapter = new FolioChargesListAdapter(mActivity);
		// Shares the same formatter with the adapter, so row amounts and subtotals are formatted
		// alike.
		adapter.numberFormat = numberFormatter;
		list.setAdapter(adapter);

		folioChargesSubtotals1 = view.findViewById(R.id.folio_charges_subtotals_1);
		folioChargesSubtotals1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		folioChargesSubtotals2 = view.findViewById(R.id.folio_charges_subtotals_2);
		folioChargesSubtotals2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

		folioChargesSubtotalChargedLabel = view.findViewById(R.id.folio_charges_subtotal_charged_label);
		folioChargesSubtotalChargedLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		folioChargesSubtotalChargedLabel.setText("Charges");

		folioChargesSubtotalChargedContent = view.findViewById(R.id.folio_charges_subtotal_charged_content);
		folioChargesSubtotalChargedContent.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));

		folioChargesSubtotalPaidLabel = view.findViewById(R.id.folio_charges_subtotal_paid_label);
		folioChargesSubtotalPaidLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		folioChargesSubtotalPaidLabel.setText("Payments");
		
		folioChargesSubtotalPaidContent = view.findViewById(R.id.folio_charges_subtotal_paid_content);
		folioChargesSubtotalPaidContent.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	protected void getData() {
		Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));
		ReservationLookupData lookupData = Utils.GetExistingReservationLookup(getLifecycleActivity());
		FolioChargesAPI api = new FolioChargesAPI(mActivity);
		// The confirmation number and last name of the saved lookup identify the reservation;
		// lookupData is dereferenced directly, so a saved lookup must exist before this runs.
		api.getFolioCharges(lookupData.getConfirmationNumber(), lookupData.getLastName(), new DefaultHttpCallback() {
			@Override
			public void onSuccess(final ModelResult modelResult) {
				// Closed first so the progress overlay does not stay over the list or over the
				// empty-charges dialog.
				Progresser.close();
				FolioChargesResult result = (FolioChargesResult) modelResult.getObj();
				folioCharges = result.getFolioCharges();
				// Totals are updated before the empty check, so zero amounts are already formatted
				// when the dialog appears.
				updateFolioCharges();

				if (folioCharges == null || folioCharges.size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
					// Not cancelable, so the only way out is BACK, which leaves this screen by
					// popping the back stack.
					builder.setCancelable(false);
					builder.setTitle("").setMessage("No charges for reservation").setPositiveButton("BACK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.mainActivityInstance.popBackStack();
						}
					});
					builder.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
			@Override
			public void onFailure(int status_code, String description) {
				super.onFailure(status_code, description);
			}
		});
	}

	private void updateFolioCharges() {
		double chargedTotal = 0;
		double paidTotal = 0;

		if (folioCharges != null) {
			// A fresh list replaces the adapter's items on every fetch, so repeated loads do not
			// stack rows.
			adapter.folioChargesListAdapterItems = new ArrayList<FolioChargesListAdapterItem>();

			for (FolioCharge charge : folioCharges) {
				adapter.folioChargesListAdapterItems.add(new FolioChargesListAdapterItem(charge));
				// Sums run in double. For example, charges of (charged 12.50, paid 0) and (charged
				// 7.25, paid 19.75) give chargedTotal 19.75 and paidTotal 19.75.
				chargedTotal = chargedTotal + charge.getAmountCharged();
				paidTotal = paidTotal + charge.getAmountPaid();
			}
			adapter.notifyDataSetChanged();

			// The subtotal bars are made visible only when a list came back, even an empty one.
			// With a null list they keep their layout visibility, while the totals below still
			// read a formatted zero.
			folioChargesSubtotals1.setVisibility(View.VISIBLE);
			folioChargesSubtotals2.setVisibility(View.VISIBLE);
		}

		// With the UK formatter, a total of 19.75 prints as £19.75.
		folioChargesSubtotalChargedContent.setText(numberFormatter.format(chargedTotal));
		folioChargesSubtotalPaidContent.setText(numberFormatter.format(paidTotal));
	}

	@Override
	protected void updateUi() {
	}

	@Override
    public String getScreenName() {
        return Tag;
    }
}
