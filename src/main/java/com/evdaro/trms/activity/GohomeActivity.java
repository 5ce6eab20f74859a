package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

/**
 * The app's Home activity. While the lock screen is up, Home shows it again; otherwise it opens
 * the user's other home app.
 */
public class GohomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LockScreenActivity2.isStarted) {
			Intent intent = new Intent(this, LockScreenActivity2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			LockScreenActivity2.isUnlock = false;
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			for (ResolveInfo info : getPackageManager().queryIntentActivities(home, 0)) {
				if (!getPackageName().equals(info.activityInfo.packageName)) {
					home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(home);
					break;
				}
			}
		}
		finish();
	}
}
