/*
 * Turns push messages into notifications. onMessage parses the body extra into a UMessage, reads
 * its custom json as a PushInfo, and builds a notification only when the type is search. Its sound
 * and vibration follow two saved settings, and tapping it opens ScreenDetailsActivity with the
 * pushed id and thumb. Any parse or number failure is caught and the message dropped.
 */
package com.evdaro.trms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.entity.PushInfo;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class PushService extends UmengBaseIntentService {

	private static final String TAG = PushService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);

		try {
			String message = intent.getStringExtra("body");
			UMessage msg = new UMessage(new JSONObject(message));
			// Only the custom payload is used, so a message without one shows nothing.
			String jsonData = msg.custom;
			if (!TextUtils.isEmpty(jsonData)) {
				PushInfo pushInfo = JSON.parseObject(jsonData, PushInfo.class);
				if (pushInfo.type.equals("search")) {

					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							context);

					// Sound is off unless turned on, and vibration is on unless turned off.
					boolean messageRinging = (boolean) SharedPreferencesUtils
							.get(context, "messageRinging", false);
					boolean messageShake = (boolean) SharedPreferencesUtils
							.get(context, "messageShake", true);

					mBuilder.setContentTitle(pushInfo.title)
							.setContentText(pushInfo.description)
							.setWhen(System.currentTimeMillis())
							.setPriority(Notification.PRIORITY_DEFAULT)
							.setAutoCancel(true).setOngoing(false)
							.setSmallIcon(R.drawable.ic_launcher);

					if (messageRinging) {
						mBuilder.setDefaults(Notification.DEFAULT_SOUND);
					}

					if (messageShake) {
						// No delay, 800 ms of vibration, then zero-length pause and buzz.
						mBuilder.setVibrate(new long[] { 0, 800, 0, 0 });
					}

					Intent intent1 = new Intent(context,
							ScreenDetailsActivity.class);
					intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent1.putExtra("id", pushInfo.id);
					intent1.putExtra("thumb", pushInfo.thumb);
					// The id serves as both the notification id and the request code, so pushes
					// with different ids stay separate while a repeated id replaces the earlier
					// notification.
					int notificationId = Integer.valueOf(pushInfo.id);
					PendingIntent pIntent = PendingIntent.getActivity(context,
							notificationId, intent1, PendingIntent.FLAG_ONE_SHOT);
					mBuilder.setContentIntent(pIntent);

					Notification notification = mBuilder.build();
					manager.notify(notificationId, notification);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
