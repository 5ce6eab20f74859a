package com.evdaro.trms;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * SCREEN_OFF and SCREEN_ON reach only receivers registered in code, so this service keeps a
 * TrmsReceiver registered for them while it runs.
 */
public class StarLockService extends Service {
	private TrmsReceiver mReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		mReceiver = new TrmsReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
