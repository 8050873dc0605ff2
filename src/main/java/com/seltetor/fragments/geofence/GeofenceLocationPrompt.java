/*
 * Shows an alert whose allow button asks GeofenceManager for fine location permission and whose
 * not-now button only closes it. Each dismissal records the day in MainActivity's private
 * preferences.
 */
package com.seltetor.fragments.geofence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.Geofence.GeofenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Explains the club-area features that need the location and asks for it; the day it is closed
 * keeps it away for a while.
 */
public class GeofenceLocationPrompt extends DialogFragment {
	public static GeofenceLocationPrompt newInstance() {
		return new GeofenceLocationPrompt();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog uses the platform Material alert theme rather than the app's theme.
		return new AlertDialog.Builder(requireActivity(), android.R.style.Theme_Material_Dialog_Alert)
				.setTitle(R.string.location_request_title)
				.setMessage(R.string.geofence_location_text)
				.setPositiveButton(R.string.location_allow,
						(dialog, which) -> GeofenceManager.getInstance(MainActivity.mainActivityInstance).askForFineLocationPermission())
				.setNegativeButton(R.string.location_not_now, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// onDismiss runs for either button and for back or outside taps, so the date is stored
		// even after allowing; it is written as MM/dd/yyyy in the US locale.
		MainActivity.mainActivityInstance.getPreferences(Context.MODE_PRIVATE).edit().putString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE",
				new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())).apply();
	}
}
