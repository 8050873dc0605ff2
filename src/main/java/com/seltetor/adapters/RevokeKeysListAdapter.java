/*
 * Lists devices holding keys, from a public list that callers fill directly. Each row's title
 * shows the device token. Its button passes that item's reservation to the owning fragment's
 * revokeKey.
 */
package com.seltetor.adapters;

import android.view.View;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.digitalKey.DigitalKeyRevokeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The other devices holding a key of the reservation, each with a button that revokes its key.
 */
public class RevokeKeysListAdapter extends RowAdapter<RevokeKeysListAdapterItem> {
	public List<RevokeKeysListAdapterItem> revokeKeyAdapterItems = new ArrayList<>();
	private final DigitalKeyRevokeFragment fragment;

	public RevokeKeysListAdapter(MainActivity activity, DigitalKeyRevokeFragment fragment) {
		super(activity, R.layout.row_revoke_key);
		this.fragment = fragment;
	}

	@Override
	protected List<RevokeKeysListAdapterItem> items() {
		return revokeKeyAdapterItems;
	}

	@Override
	protected void bind(View row, RevokeKeysListAdapterItem item) {
		((TextView) row.findViewById(R.id.row_title)).setText(context.getString(R.string.digital_key_device, item.reservation.getDeviceToken()));
		row.findViewById(R.id.revoke_key).setOnClickListener(v -> fragment.revokeKey(item.reservation));
	}
}
