package com.seltetor.fragments;

/**
 * Base of the explore screens.
 */
public abstract class ExploreBaseFragment extends BaseFragment {
}
