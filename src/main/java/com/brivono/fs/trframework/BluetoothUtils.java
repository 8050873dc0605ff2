/*
 * Reads Bluetooth support and adapter state through the system BluetoothManager, and treats a
 * missing manager or adapter as having no Bluetooth.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

final class BluetoothUtils {
    static boolean isBleSupported(Context context) {
        // BLE counts as supported only when the package manager reports the feature and an adapter
        // is actually present.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter(context) != null;
    }

    /** A BluetoothAdapter.STATE_* value, or null without an adapter. */
    static Integer getBluetoothState(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter == null ? null : adapter.getState();
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Both a missing BLUETOOTH_SERVICE and a manager without an adapter give null.
        return manager == null ? null : manager.getAdapter();
    }
}
