package com.seltetor.fragments.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.seltetor.R;

/**
 * Explains why the app asks for the location, then lets the listener request it.
 */
public class LocationRequestFragment extends DialogFragment {
	/**
	 * Not saved with the arguments, so it has to be set again on a dialog that is recreated.
	 */
	private LocationRequestListener listener;

	public interface LocationRequestListener {
		void requestLocation();
	}

	/**
	 * @param message the explanation to show, or null for the standard one
	 */
	public static LocationRequestFragment newInstance(String message) {
		LocationRequestFragment fragment = new LocationRequestFragment();
		Bundle args = new Bundle();
		// A null message is stored as it is and replaced by the standard text when the dialog is
		// built.
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(LocationRequestListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		// The negative button only dismisses the dialog; only the positive button calls the
		// listener.
		return new AlertDialog.Builder(requireActivity(), android.R.style.Theme_Material_Dialog_Alert)
				.setTitle(R.string.location_request_title)
				.setMessage(message != null ? message : getString(R.string.location_request_text))
				.setPositiveButton(R.string.location_allow, (dialog, which) -> listener.requestLocation())
				.setNegativeButton(R.string.location_not_now, null)
				.create();
	}
}
