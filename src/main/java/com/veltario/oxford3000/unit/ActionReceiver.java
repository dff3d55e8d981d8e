/*
 * Forwards every broadcast it receives to an optional callback, ignoring the intent's contents;
 * when the listener passed to the constructor is null, a broadcast does nothing.
 */
package com.veltario.oxford3000.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    private final ActionListener listener;

    @Override
    public void onReceive( Context context, Intent intent ) {

        if (listener != null) {
            listener.onAction();
        }
    }

    public ActionReceiver(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onAction();
    }

}
