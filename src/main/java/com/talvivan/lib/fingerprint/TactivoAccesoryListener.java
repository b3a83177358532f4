package com.talvivan.lib.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the attach and detach broadcasts of the Tactivo reader. One shared instance is
 * registered for both.
 */
public class TactivoAccesoryListener extends BroadcastReceiver {

	public static final String DEVICE_ATTACHED = "com.galnevan.android.mtk.DEVICE_ATTACHED";

	private static TactivoAccesoryListener instance;

	public static synchronized TactivoAccesoryListener getInstance() {
		if (instance == null) {
			instance = new TactivoAccesoryListener();
		}
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getName(), DEVICE_ATTACHED.equals(intent.getAction())
				? "Tactivo reader attached" : "Tactivo reader detached");
	}
}
