package com.evdaro.trms;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the open screens so exit() can close them all, and the pool that runs download threads.
 */
public class TrmsApplication extends Application {
	private static TrmsApplication instance;
	private List<Activity> mActivities = new ArrayList<Activity>();
	public ExecutorService mExecutorService = Executors.newCachedThreadPool();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static TrmsApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	/**
	 * Finishes every added screen that is still open. The process keeps running, because the lock
	 * screen is started right after this.
	 */
	public void exit() {
		for (Activity activity : mActivities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
