/*
 * Receives broadcasts and hands each intent, with its context, to Notification.DoNotify; a
 * ClassNotFoundException is only printed, not rethrown.
 */
package com.mivazo.screw.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Notification.DoNotify(context, intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
