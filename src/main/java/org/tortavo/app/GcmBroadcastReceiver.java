/*
 * Turns each incoming broadcast into a notification, passing MannageNotifications a message count
 * from the private "preferences" store and then raising that count by one.
 */
package org.tortavo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		int contador = settings.getInt("contador", 1);
		MannageNotifications.mostrarNotificacion(context, intent, contador);
		// Saved only after the call, so a first message is shown with 1 and the next with 2.
		settings.edit().putInt("contador", contador + 1).commit();
	}
}
