/*
 * Lists the devices holding digital keys for the current reservation so each can be revoked, with
 * a button that moves to adding another key. onCreateView loads the reservation lookup, attaches a
 * RevokeKeysListAdapter built with the activity and this fragment, and styles the views. getData
 * fetches the device list for the lookup's confirmation number and fills the adapter; a null or
 * empty list shows an alert whose OK button opens the success screen. revokeKey deletes one device
 * by its confirmation number and device token, then calls getData again so the list is rebuilt
 * from the server.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.RevokeKeysListAdapter;
import com.seltetor.adapters.RevokeKeysListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyReservation;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.List;

public class DigitalKeyRevokeFragment extends BaseFragment
{
    /**
     * Returned by getScreenName.
     */
    public static final String Tag = "Revoke Key";

    protected MainActivity mActivity;
    private RelativeLayout mainLayout;
    private ReservationLookupData reservationLookup;

    private TextView revokeHeading;
    private TextView revokeInstructions;
    private ListView revokeKeysList;
    private LinearLayout addKeyButton;
    private TextView addKeyButtonIcon;
    private TextView addKeyButtonLabel;
    /**
     * Last list received from getData; null when the server returned none.
     */
    private List<DigitalKeyReservation> reservations;
    private RevokeKeysListAdapter adapter;
    private ScreenConfig screenConfig;


    public static DigitalKeyRevokeFragment newInstance()
    {
        DigitalKeyRevokeFragment fragment = new DigitalKeyRevokeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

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
        View ret = inflater.inflate(R.layout.digital_key_revoke, null);

        // getData reads its confirmation number, so this must be loaded before getData runs.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        revokeKeysList = ret.findViewById(R.id.digital_key_revoke_keys_list);
        // Created before findViews; its item list is replaced on each successful fetch.
        adapter = new RevokeKeysListAdapter(mActivity, this);

        revokeKeysList.setAdapter(adapter);

        findViews(ret);

        //apply the screenConfig
        screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "DigitalKeyRevokeFragment");

        return ret;
    }

    private void findViews(View view)
    {
        // The activity's layout rather than the inflated view; it is the layout passed to
        // applyScreenSettings.
        mainLayout = mActivity.getMainLayout();

        revokeHeading = view.findViewById(R.id.digital_key_revoke_heading);
        revokeHeading.setText(R.string.digital_key_revoke);
        revokeHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        revokeInstructions = view.findViewById(R.id.digital_key_revoke_instructions);
        revokeInstructions.setText(R.string.digital_key_revoke_text);
        revokeInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        addKeyButton = view.findViewById(R.id.digital_key_revoke_add_another_button);
        addKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        addKeyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Navigates through the activity to the add-key screen.
                mActivity.startFragment(DigitalKeyAddFragment.newInstance(), "Add Key", null, null, null);
            }
        });

        addKeyButtonIcon = addKeyButton.findViewById(R.id.digital_key_revoke_add_another_icon);

        addKeyButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // Html.fromHtml turns the entity into a single icon character.
        addKeyButtonIcon.setText(Html.fromHtml("&#xfa4c;"));

        addKeyButtonLabel = addKeyButton.findViewById(R.id.digital_key_revoke_add_another_label);
        addKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        addKeyButtonLabel.setText(R.string.digital_key_add_another);


    }



    /**
     * Fetches the devices for the stored reservation with a progress dialog shown, then hands the
     * list to updateDigitalKeyReservations.
     */
    @Override
    public void getData()
    {
        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

        DefaultHttpCallback callback = new DefaultHttpCallback()
        {
            @Override
            public void onSuccess(ModelResult result)
            {
                // Unchecked cast; the list's elements are assumed to be DigitalKeyReservation.
                reservations = (List<DigitalKeyReservation>) result.getList();

                // True for any non-null list, even an empty one. For example, an empty list sets
                // it true while the no-keys alert is still shown.
                dataGetted = (reservations != null);

                updateDigitalKeyReservations(reservations);

                Progresser.close();

            }

            @Override
            public void onFailure(int statusCode, String e)
            {
                super.onFailure(statusCode, e);
            }
        };

        api.getDevicesForReservation(reservationLookup.getConfirmationNumber(), callback);

    }

    /**
     * A non-empty list rebuilds the adapter items one per reservation and refreshes the view. A
     * null or empty list shows the no-keys alert instead.
     */
    private void updateDigitalKeyReservations(List<DigitalKeyReservation> reservations)
    {
        if (reservations != null && reservations.size() > 0)
        {
            // A new list replaces the old one rather than appending. For example, with 3 devices,
            // revoking one makes the server return 2, and the adapter then shows 2.
            adapter.revokeKeyAdapterItems = new ArrayList<>();

            for(DigitalKeyReservation reservation: reservations)
            {
                adapter.revokeKeyAdapterItems.add(new RevokeKeysListAdapterItem(reservation));
            }

            adapter.notifyDataSetChanged();

        } else {

            // Reached for both a null and an empty list.
            new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("No additional keys available")
                    .setMessage(Html.fromHtml("No keys available to revoke"))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Passes false to DigitalKeySuccessFragment.newInstance, whereas a
                        // successful code load passes true.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //Nothing to revoke, go to the success page
                            mActivity.startFragment(DigitalKeySuccessFragment.newInstance(false), "Success", null, null, null);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }


    /**
     * Deletes one device's key and, on success, reloads the list through getData, which shows its
     * own progress dialog.
     */
    public void revokeKey(final DigitalKeyReservation reservation)
    {

        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

        Progresser.show(mActivity, getString(R.string.prompt_getting_data));

        DefaultHttpCallback callback = new DefaultHttpCallback()
        {
            @Override
            public void onSuccess(ModelResult response)
            {
                Progresser.close();

                // Refreshing from the server lets the revoked device drop out of the rebuilt
                // adapter list.
                getData();
            }

            @Override
            public void onFailure(int statusCode, String e)
            {
                Progresser.close();
                // The progress dialog closes before the default failure handling runs.
                super.onFailure(statusCode, e);

            }
        };

        // Uses the confirmation number carried by the reservation row itself, not the one in the
        // stored lookup.
        api.deleteDeviceForReservation(reservation.getConfirmationNumber(), reservation.getDeviceToken(), callback);

    }

    @Override
    public String getScreenName() { return Tag; }
}
