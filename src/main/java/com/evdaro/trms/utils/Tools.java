/*
 * Stateless static helpers for screen units, MD5 hex hashing, finding the default home app and
 * opening a package's system settings screen. Each method stands alone.
 */
package com.evdaro.trms.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Tools {

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest whole number: 44px
		// at density 3.0 gives 14.67 + 0.5, which becomes 15.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// The same rounding applies here: 11dp at density 1.5 gives 16.5 + 0.5 = 17.0, which
		// becomes 17.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 32 lowercase hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 reads the digest as a non-negative number, and %032x pads leading zeros, so
			// a digest whose first byte is zero still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Any failure, including the NullPointerException from a null text, is rethrown as an
			// unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The package of the default home app, or null when none is set (the system would ask).
	 */
	public static String getLauncherPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// When several home apps exist and none is the default, the resolver returns the system
		// chooser, whose package is "android". That case and a missing match both give null.
		if (res == null || res.activityInfo == null || "android".equals(res.activityInfo.packageName)) {
			return null;
		}
		return res.activityInfo.packageName;
	}

	/**
	 * Opens the system's details screen of the given package.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null));
		// This flag is needed when the context is not an Activity, such as the application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
