/*
 * Registers itself for Bluetooth adapter state broadcasts while a listener is set, and forwards
 * each new state to that listener. setStateListener swaps the listener under the object lock,
 * unregistering the old one before registering the new one. onReceive reads the field once, so a
 * concurrent swap cannot change it in the middle of a call.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/** Hands the Bluetooth adapter's state broadcasts to one listener; null stops listening. */
final class BluetoothStateMonitor extends BroadcastReceiver {
    interface StateListener {
        void onStateChanged(Integer state);
    }

    private final Context context;
    private StateListener listener;

    /**
     * The application context is kept, so registering and unregistering always use the same
     * context.
     */
    BluetoothStateMonitor(Context context) { this.context = context.getApplicationContext(); }

    synchronized void setStateListener(StateListener listener) {
        // Unregistering only when a listener was set pairs with the one registration made per
        // non-null listener: replacing listener A with B unregisters once and registers once.
        if (this.listener != null)
            context.unregisterReceiver(this);
        this.listener = listener;
        if (listener != null)
            ContextCompat.registerReceiver(context, this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        StateListener l = listener;
        if (l != null)
            l.onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
    }
}
