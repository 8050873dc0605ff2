package com.seltetor.fragments;

/**
 * Base of the property screens.
 */
public abstract class PropertyBaseFragment extends BaseFragment {
}
