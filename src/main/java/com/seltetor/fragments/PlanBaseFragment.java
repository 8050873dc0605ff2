package com.seltetor.fragments;

/**
 * Base of the plan screens.
 */
public abstract class PlanBaseFragment extends BaseFragment {
}
