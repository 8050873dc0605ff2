package com.seltetor.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens: loads the screen's data when it resumes for the first time and
 * refreshes the views on later resumes.
 */
public abstract class BaseFragment extends Fragment {
	protected Fragment that = this;
	protected boolean dataGetted;

	public FragmentActivity getLifecycleActivity() {
		return getActivity();
	}

	protected void getData() {
	}

	protected void updateUi() {
	}

	public String getScreenName() {
		return getClass().getSimpleName();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dataGetted) {
			updateUi();
		} else {
			getData();
		}
	}
}
