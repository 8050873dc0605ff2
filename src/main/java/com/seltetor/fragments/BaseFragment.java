package com.seltetor.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens: loads the screen's data when it resumes for the first time and
 * fills views made since then (a screen rebuilt from the back stack) on later resumes.
 */
public abstract class BaseFragment extends Fragment {
	protected Fragment that = this;
	protected boolean dataGetted;
	/** The view that getData or updateUi last filled: a resume refreshes only a view made since. */
	private View filledView;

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
		// Until a subclass sets dataGetted, every resume calls getData again. After that, only a
		// view made since the last resume gets updateUi.
		if (!dataGetted) {
			getData();
		} else if (getView() != filledView) {
			updateUi();
		}
		filledView = getView();
	}
}
