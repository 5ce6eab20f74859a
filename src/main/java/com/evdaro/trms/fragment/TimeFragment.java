/*
 * Drives a lock-screen clock. Hour and minute appear as four image-switcher digits, and month, day
 * and weekday as static images, next to a battery gauge and a message icon. onResume draws the
 * time, sets the fade animations and registers receivers for battery changes and the minute tick.
 * onPause unregisters those receivers, so the two calls stay paired. Each tick runs getDate, which
 * turns every digit character into a drawable through getImageId. On first launch, onViewCreated
 * shows a guide dialog until its button stores the flag.
 */
package com.evdaro.trms.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher.ViewFactory;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.activity.LockScreenActivity2;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.BatteryView;
import com.evdaro.trms.view.Jumper;
import com.evdaro.trms.view.Jumper2;

import java.util.Calendar;

/**
 * 时间页面 class:TimeFragment
 * 
 */
public class TimeFragment extends Fragment {
	/**
	 * time1 to time4 show the hour tens, hour ones, minute tens and minute ones.
	 */
	@ViewInject(R.id.t_time1)
	private ImageSwitcher time1;
	@ViewInject(R.id.t_time2)
	private ImageSwitcher time2;
	@ViewInject(R.id.t_time3)
	private ImageSwitcher time3;
	@ViewInject(R.id.t_time4)
	private ImageSwitcher time4;
	/**
	 * These hold the last drawn hour and minute digits. Each new view sets them back to '\0', so
	 * the first getDate after it draws every digit. After that, a switcher is fed a new image, and
	 * animates, only when its digit changes.
	 */
	private char chr0At;
	private char chr1At;
	private char chrmAt;
	/**
	 * Written on every getDate but never compared, so time4 gets a new image, and animates, on
	 * each call.
	 */
	private char chrnAt;
	/**
	 * Month digits go in d_time1 and d_time2, and day digits in d_time3 and d_time4; the second
	 * view of a pair is hidden for a one-digit value.
	 */
	@ViewInject(R.id.d_time1)
	private ImageView d_time1;
	@ViewInject(R.id.d_time2)
	private ImageView d_time2;
	@ViewInject(R.id.d_time3)
	private ImageView d_time3;
	@ViewInject(R.id.d_time4)
	private ImageView d_time4;
	/**
	 * Updated from batteryChangedReceiver.
	 */
	@ViewInject(R.id.view_battery)
	private BatteryView mBatteryView;
	@ViewInject(R.id.iv_message)
	private ImageView iv_message;
	@ViewInject(R.id.iv_home)
	private ImageView iv_home;
	@ViewInject(R.id.r_time)
	private ImageView r_time;

	/**
	 * Kept for SlidingFaild, which repositions this root view.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_timefragment, null);
		ViewUtils.inject(this, view);
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A switcher needs a factory before setImageResource; the factory supplies the two
		// ImageViews it alternates between.
		time4.setFactory(new ViewFactory() {

			@Override
			public View makeView() {
				return new ImageView(getActivity());
			}
		});
		time3.setFactory(new ViewFactory() {

			@Override
			public View makeView() {
				return new ImageView(getActivity());
			}
		});
		time2.setFactory(new ViewFactory() {

			@Override
			public View makeView() {
				return new ImageView(getActivity());
			}
		});
		time1.setFactory(new ViewFactory() {

			@Override
			public View makeView() {
				return new ImageView(getActivity());
			}
		});
		chr0At = chr1At = chrmAt = chrnAt = '\0';

		// The flag defaults to true when nothing is stored, so the guide shows until its button
		// saves false.
		boolean isFirstLauncher= (Boolean) SharedPreferencesUtils.get(getActivity(), "isFirstLauncher", true);
		if(isFirstLauncher){
			showGuidView();
		}
	}

	public void onResume() {
		super.onResume();
		// On a view's first resume no in or out animation is set yet, so the first digits appear
		// without fading.
		getDate();

		// The same two Animation objects are shared by all four switchers.
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.time_fadeout);
		Animation aniation2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.time_fadein);
		time4.setOutAnimation(animation);
		time4.setInAnimation(aniation2);
		time3.setOutAnimation(animation);
		time3.setInAnimation(aniation2);
		time2.setOutAnimation(animation);
		time2.setInAnimation(aniation2);
		time1.setOutAnimation(animation);
		time1.setInAnimation(aniation2);

		// ACTION_BATTERY_CHANGED is sticky, so the gauge updates as soon as the receiver
		// registers; ACTION_TIME_TICK then arrives once a minute while registered.
		register();
		
		Boolean receiveMessage = (Boolean) SharedPreferencesUtils.get(
				getActivity(), "hasNewMessage", false);
		// When the stored flag says a new message exists, the icon changes and a Jumper animation
		// is attached to it.
		if(receiveMessage){
			iv_message.setImageDrawable(getResources().getDrawable(R.drawable.icon));
	        Jumper jumper = new Jumper(1000, 30);   
	        jumper.attachToView(iv_message);  
		}
		
		iv_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferencesUtils.put(getActivity(), "hasNewMessage", false);
				((LockScreenActivity2)getActivity()).mHandler.sendEmptyMessage(1);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		unregister();
	}

	private void register() {
		getActivity().registerReceiver(batteryChangedReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		getActivity().registerReceiver(dateReceiver,
				new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered, so each call here relies on
	 * a matching register in onResume.
	 */
	private void unregister() {
		getActivity().unregisterReceiver(batteryChangedReceiver);
		getActivity().unregisterReceiver(dateReceiver);
	}

	/**
	 * 电池状态广播接受者
	 */
	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Percentage from level over scale: level 45 of scale 50 gives 90. Missing extras
				// default to level 0 and scale 100, giving 0.
				int power = (level * 100 / scale);
				mBatteryView.setPower(power);
			}
		}
	};

	/**
	 * 时间广播接受者
	 */
	private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				// Repaints the date and clock once per minute tick.
				getDate();
			}
		}
	};

	public void showGuidView() {
		final Dialog guidDialog = new Dialog(getActivity(),
				R.style.dialog_guide_Style);
		guidDialog.setContentView(R.layout.activity_gui_lockscreen);
		// Returning true for the back key consumes it, so only the iv_iknow button closes the
		// guide.
		guidDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		guidDialog.findViewById(R.id.iv_iknow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferencesUtils.put(getActivity(),
								"isFirstLauncher", false);
						guidDialog.dismiss();
					}
				});
		guidDialog.show();
	}

	/**
	 * 更新时间
	 */
	private void getDate() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
		int month = c.get(Calendar.MONTH) + 1;// 当前月
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);// 时
		int minute = c.get(Calendar.MINUTE);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the cases below.
		int mWay = c.get(Calendar.DAY_OF_WEEK);
		switch (mWay) {
		case 1:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.sun));
			break;
		case 2:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.monday));
			break;
		case 3:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.tuesday));
			break;
		case 4:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.wednesday));
			break;
		case 5:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.thursday));
			break;
		case 6:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.friday));
			break;
		case 7:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.saturday));
			break;

		}
		String m = String.valueOf(month);
		// Month 11 fills both views; month 3 fills only d_time1 and hides d_time2.
		if (m.length() > 1) {
			char chr0 = m.charAt(0);
			char chr1 = m.charAt(1);
			char[] chr0Data = new char[] { chr0 };
			char[] chr1Data = new char[] { chr1 };
			// Type 1 picks the date digit drawables.
			int chr0Id = getImageId(1, String.valueOf(chr0Data));
			d_time1.setImageResource(chr0Id);
			int chr1Id = getImageId(1, String.valueOf(chr1Data));
			d_time2.setImageResource(chr1Id);
			d_time2.setVisibility(View.VISIBLE);
		} else {
			int imageId = getImageId(1, String.valueOf(month));
			d_time1.setImageResource(imageId);
			d_time2.setVisibility(View.GONE);
		}

		String d = String.valueOf(day);
		if (d.length() > 1) {
			char chr0 = d.charAt(0);
			char chr1 = d.charAt(1);
			char[] chr0Data = new char[] { chr0 };
			char[] chr1Data = new char[] { chr1 };
			int chr0Id = getImageId(1, String.valueOf(chr0Data));
			d_time3.setImageResource(chr0Id);
			int chr1Id = getImageId(1, String.valueOf(chr1Data));
			d_time4.setImageResource(chr1Id);
			d_time4.setVisibility(View.VISIBLE);
		} else {
			int imageId = getImageId(1, String.valueOf(day));
			d_time3.setImageResource(imageId);
			d_time4.setVisibility(View.GONE);
		}

		// HOUR_OF_DAY is 0 to 23. A one-digit hour is padded with "0", so 7 becomes "07", with
		// time1 showing 0 and time2 showing 7.
		String onechar = String.valueOf(hour);
		if (onechar.length() > 1) {
			if (chr0At != onechar.charAt(0)) {
				chr0At = onechar.charAt(0);
				char[] chr0Data = new char[] { chr0At };
				// Type 0 picks the clock digit drawables. Going from 09 to 10 changes both hour
				// switchers, while 10 to 11 changes only time2.
				int chr0Id = getImageId(0, String.valueOf(chr0Data));
				time1.setImageResource(chr0Id);
			}
			if (chr1At != onechar.charAt(1)) {
				chr1At = onechar.charAt(1);
				char[] chr1Data = new char[] { chr1At };
				int chr1Id = getImageId(0, String.valueOf(chr1Data));
				time2.setImageResource(chr1Id);
			}
		} else {
			onechar = "0" + onechar;
			if (chr0At != onechar.charAt(0)) {
				chr0At = onechar.charAt(0);
				char[] chr0Data = new char[] { chr0At };
				int chr0Id = getImageId(0, String.valueOf(chr0Data));
				time1.setImageResource(chr0Id);
			}
			if (chr1At != onechar.charAt(1)) {
				chr1At = onechar.charAt(1);
				char[] chr1Data = new char[] { chr1At };
				int chr1Id = getImageId(0, String.valueOf(chr1Data));
				time2.setImageResource(chr1Id);
			}
		}

		String minut = String.valueOf(minute);
		// Logs the raw minute value on each call.
		Log.e("minut", minut);
		if (minut.length() > 1) {
			if (chrmAt != minut.charAt(0)) {
				chrmAt = minut.charAt(0);
				char[] chr0minut = new char[] { chrmAt };
				int chr0Id = getImageId(0, String.valueOf(chr0minut));
				time3.setImageResource(chr0Id);
			}
			// Unlike the other clock digits, the minute ones digit is not compared with its cached
			// value before being set.
			chrnAt = minut.charAt(1);
			char[] chr1minut = new char[] { chrnAt };
			int chr1Id = getImageId(0, String.valueOf(chr1minut));
			time4.setImageResource(chr1Id);
		} else {
			// A one-digit minute is padded, so 5 becomes "05" and time3 shows 0.
			minut = "0" + minut;
			if (chrmAt != minut.charAt(0)) {
				chrmAt = minut.charAt(0);
				char[] chr0minut = new char[] { chrmAt };
				int chr0Id = getImageId(0, String.valueOf(chr0minut));
				time3.setImageResource(chr0Id);
			}
			chrnAt = minut.charAt(1);
			char[] chr1minut = new char[] { chrnAt };
			int chr1Id = getImageId(0, String.valueOf(chr1minut));
			time4.setImageResource(chr1Id);
		}

	}

	/**
	 * 获取时钟图片id
	 * 
	 * @param type 0 for the clock digits, otherwise the date digits
	 * @param chart single digit
	 * @return drawable id, or 0 for a non-digit
	 */
	private int getImageId(int type, String chart) {
		// Stays 0 for any string other than a single digit "0" to "9"; switching on a String
		// compares with equals.
		int id = 0;
		switch (chart) {
		case "0":
			id = type == 0 ? R.drawable.zero : R.drawable.zzero;
			break;
		case "1":
			id = type == 0 ? R.drawable.one : R.drawable.zone;
			break;
		case "2":
			id = type == 0 ? R.drawable.two : R.drawable.ztwo;
			break;
		case "3":
			id = type == 0 ? R.drawable.three : R.drawable.zthree;
			break;
		case "4":
			id = type == 0 ? R.drawable.four : R.drawable.zfour;
			break;
		case "5":
			id = type == 0 ? R.drawable.five : R.drawable.zfive;
			break;
		case "6":
			id = type == 0 ? R.drawable.six : R.drawable.zsix;
			break;
		case "7":
			id = type == 0 ? R.drawable.seven : R.drawable.zseven;
			break;
		case "8":
			id = type == 0 ? R.drawable.eight : R.drawable.zeight;
			break;
		case "9":
			id = type == 0 ? R.drawable.nine : R.drawable.znine;
			break;
		}
		return id;
	}
	
	/**
	 * Puts the root view back at 0,0 and then attaches a Jumper2 animation to it.
	 */
	public void SlidingFaild(){
		view.setX(0); 
		view.setY(0);  

	        Jumper2 jumper = new Jumper2(1000, 60);   
	        jumper.attachToView(view);  
	}
}
