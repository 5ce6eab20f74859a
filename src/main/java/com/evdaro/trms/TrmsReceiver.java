/*
 * Shows the lock screen activity on boot and each time the screen turns off. Boot also starts
 * StarLockService. Screen off calls the application's exit, takes a bright wake lock and opens
 * LockScreenActivity2 unless EnableScreen is saved as false. Screen on releases that lock.
 */
package com.evdaro.trms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.evdaro.trms.activity.LockScreenActivity2;
import com.evdaro.trms.utils.SharedPreferencesUtils;

public class TrmsReceiver extends BroadcastReceiver {
	private String TAG = TrmsReceiver.class.getSimpleName();
	private Intent zdLockIntent = null;
	private WindowManager.LayoutParams windowManagerParams;
	/**
	 * Static, so a screen-on broadcast can release the lock taken on an earlier screen-off, even
	 * in another receiver instance.
	 */
	public static PowerManager.WakeLock mWakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent mIntent = new Intent(context, LockScreenActivity2.class); 
	        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(mIntent);
			context.startService(new Intent(context, StarLockService.class));

		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.i("action", "android.intent.action.SCREEN_OFF++++++++");
			TrmsApplication.getInstance().exit();
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			 // ON_AFTER_RELEASE keeps the screen lit a little after release.
			 mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					|PowerManager.ON_AFTER_RELEASE
							, TAG);
			mWakeLock.acquire();
			boolean mEnable = (boolean) SharedPreferencesUtils.get(context,
					"EnableScreen", true);
			zdLockIntent = new Intent(context, LockScreenActivity2.class);   
			zdLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (mEnable) {
					context.startActivity(zdLockIntent);
				}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// Null until the first screen-off, so a screen-on before that does nothing.
			if (mWakeLock != null) {
				mWakeLock.release();
			}
		}
	}

}
