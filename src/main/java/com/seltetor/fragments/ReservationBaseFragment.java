package com.seltetor.fragments;

/**
 * Base of the reservation screens.
 */
public abstract class ReservationBaseFragment extends BaseFragment {
}
