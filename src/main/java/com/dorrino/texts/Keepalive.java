/*
 * Passes a swiped-away notification to the shared Notifier, naming its conversation from the conv
 * extra.
 */
package com.dorrino.texts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears a notification being swiped away and tells the notifier. */
public final class Keepalive extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if ("com.dorrino.texts.DISMISSED".equals(intent.getAction())) {
            SyncService.notifier(context).dismissed(intent.getStringExtra("conv"));
        }
    }
}
