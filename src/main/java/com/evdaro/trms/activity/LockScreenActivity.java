/*
 * A full-screen activity shown over the keyguard. It displays the time and date as digit images,
 * plus the weekday, the battery level, a message indicator and a random downloaded picture; an
 * upward fling on the picture opens MainActivity. onCreate sets the window flags, loads the
 * picture through DataHelper and gives the four clock ImageSwitchers their view factories.
 * onResume draws the date and time, attaches animations and registers the battery and minute-tick
 * receivers, which onPause unregisters. getDate runs on each resume and each tick and keeps the
 * last clock digits in fields so unchanged switchers are left alone.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.BatteryView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Calendar;
import java.util.List;

public class LockScreenActivity extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	private final static int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	private BatteryView mBatteryView;
	private DataHelper mHelper = null;

	private GestureDetector gesture;
	@ViewInject(R.id.r_time)
	private ImageView r_time;
	@ViewInject(R.id.t_time1)
	private ImageSwitcher time1;
	@ViewInject(R.id.t_time2)
	private ImageSwitcher time2;
	@ViewInject(R.id.t_time3)
	private ImageSwitcher time3;
	@ViewInject(R.id.t_time4)
	private ImageSwitcher time4;
	@ViewInject(R.id.d_time1)
	private ImageView d_time1;
	@ViewInject(R.id.d_time2)
	private ImageView d_time2;
	@ViewInject(R.id.d_time3)
	private ImageView d_time3;
	@ViewInject(R.id.d_time4)
	private ImageView d_time4;
	@ViewInject(R.id.iv_message)
	private ImageView iv_message;
	@ViewInject(R.id.iv_home)
	private ImageView iv_home;
	// Last shown clock digits, so unchanged digits are not re-animated
	private char hourFirstDigit, hourSecondDigit, minuteFirstDigit,
			minuteSecondDigit;

	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// The constant serves as both value and mask, so setFlags sets only that bit and leaves
		// the other window flags as they are.
		getWindow().setFlags(
				FLAG_HOMEKEY_DISPATCHED,
				FLAG_HOMEKEY_DISPATCHED);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The activity is its own listener, but the detector only sees events that onTouch
		// forwards from iv_home.
		gesture = new GestureDetector(this);
		bitmapUtils = new BitmapUtils(this);
		mHelper = DataHelper.getInstance(LockScreenActivity.this);
		setContentView(R.layout.activity_lockscreen);

		PushAgent.getInstance(this).onAppStart();

		// Injection looks views up in the content set just above, so it must follow
		// setContentView; every ViewInject field, iv_home included, is null before this call.
		ViewUtils.inject(this);
		TrmsApplication.getInstance().addActivity(this);
		mBatteryView = (BatteryView) findViewById(R.id.view_battery);

		// Two random picks: a collection, then one picture inside it. Math.random() is in [0,1),
		// so with 3 collections a draw of 0.7 gives 2.1, truncated to index 2. If either list is
		// empty, iv_home keeps its layout image.
		List<ScreenCollection> list = mHelper.GetDownloadInfoList(1);
		if (list.size() > 0) {
			int x = (int) (Math.random() * list.size());
			List<DownloadChildInfo> childList = mHelper
					.getDownloadChildInfoByscreenId(list.get(x).id);
			if (childList.size() > 0) {
				int y = (int) (Math.random() * childList.size());
				bitmapUtils.display(iv_home, childList.get(y).pic);
			}
		}
		iv_home.setOnTouchListener(this);

		// The cast unboxes whatever the helper returns, with false as the default when the key was
		// never stored.
		boolean hasNewMessage = (boolean) SharedPreferencesUtils.get(this,
				"hasNewMessage", false);

		// An ImageSwitcher needs a factory before setImageResource can work. Each factory builds a
		// plain ImageView, and the switcher creates two of them to swap between. onResume calls
		// getDate, which relies on these factories, and onResume always runs after onCreate.
		time4.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return new ImageView(LockScreenActivity.this);
			}
		});
		time3.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return new ImageView(LockScreenActivity.this);
			}
		});
		time2.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return new ImageView(LockScreenActivity.this);
			}
		});
		time1.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return new ImageView(LockScreenActivity.this);
			}
		});

		// The fade-in is only attached when the stored flag says a message arrived.
		if (hasNewMessage) {
			Animation messageAnimation = AnimationUtils.loadAnimation(this,
					R.anim.message_fadein);
			iv_message.setAnimation(messageAnimation);
		}

		// Defaults to true, so the guide overlay appears on every start until its button stores
		// false.
		boolean isFirstLauncher = (boolean) SharedPreferencesUtils.get(this,
				"isFirstLauncher", true);
		if (isFirstLauncher) {
			showGuidView();
		}
		TrmsApplication.getInstance().addActivity(this);

		mHelper.getInstance(LockScreenActivity.this);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Each time the window regains focus, the translucent navigation flag is added again.
		if (hasFocus) {
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

			final int widthPixels = mDisplayMetrics.widthPixels;
			final int heightPixels = mDisplayMetrics.heightPixels;

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		}

	}

	private void register() {
		// Battery-changed is a sticky broadcast, so registering here also delivers the last level
		// at once and the battery view fills in without waiting for a change.
		registerReceiver(batteryChangedReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// The minute tick arrives once a minute and only reaches receivers registered in code, as
		// this one is.
		registerReceiver(dateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	/**
	 * This must pair with register(): unregistering a receiver that is not registered throws. The
	 * onResume and onPause pairing keeps the two balanced.
	 */
	private void unregister() {
		unregisterReceiver(batteryChangedReceiver);
		unregisterReceiver(dateReceiver);
	}

	/*
	 * 防止退出键退出程序
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		getDate();

		// Both animations are loaded on every resume and shared by all four switchers. getDate has
		// already run above, so the first digits after the first resume appear without animation.
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.time_fadeout);
		Animation aniation2 = AnimationUtils.loadAnimation(this,
				R.anim.time_fadein);
		time4.setOutAnimation(animation);
		time4.setInAnimation(aniation2);
		time3.setOutAnimation(animation);
		time3.setInAnimation(aniation2);
		time2.setOutAnimation(animation);
		time2.setInAnimation(aniation2);
		time1.setOutAnimation(animation);
		time1.setInAnimation(aniation2);

		register();

		Boolean receiveMessage = (boolean) SharedPreferencesUtils.get(this,
				"hasNewMessage", false);
		// When a message is waiting, the indicator image is set to the icon drawable.
		if (receiveMessage) {
			iv_message.setImageDrawable(getResources().getDrawable(
					R.drawable.icon));
		}
		iv_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap clears the stored flag, opens the message list and finishes, so the lock
				// screen leaves the back stack.
				SharedPreferencesUtils.put(LockScreenActivity.this,
						"hasNewMessage", false);
				iv_message.setImageDrawable(getResources().getDrawable(
						R.drawable.icon));

				startActivity(new Intent(LockScreenActivity.this,
						MessageListActivity.class));
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregister();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {

		// The dismiss-keyguard flag is added again before the window goes away.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		super.onDestroy();

	}

	private void getDate() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int mWay = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the default branch leaves the
		// weekday image unchanged.
		switch (mWay) {
		case 1:
			r_time.setImageDrawable(getResources().getDrawable(R.drawable.sun));
			break;
		case 2:
			r_time.setImageDrawable(getResources()
					.getDrawable(R.drawable.monday));
			break;
		case 3:
			r_time.setImageDrawable(getResources().getDrawable(
					R.drawable.tuesday));
			break;
		case 4:
			r_time.setImageDrawable(getResources().getDrawable(
					R.drawable.wednesday));
			break;
		case 5:
			r_time.setImageDrawable(getResources().getDrawable(
					R.drawable.thursday));
			break;
		case 6:
			r_time.setImageDrawable(getResources().getDrawable(
					R.drawable.friday));
			break;
		case 7:
			r_time.setImageDrawable(getResources().getDrawable(
					R.drawable.saturday));
			break;

		default:
			break;
		}

		String monthStr = String.valueOf(month);
		// A two-digit month is split into one image per digit and shows d_time2 again. A single
		// digit uses d_time1 alone and hides d_time2.
		if (monthStr.length() > 1) {
			char chr0 = monthStr.charAt(0);
			char chr1 = monthStr.charAt(1);
			char[] chrData0 = { chr0 };
			char[] chrData1 = { chr1 };
			int chr0Id = getImageId(1, String.valueOf(chrData0));
			d_time1.setImageResource(chr0Id);
			int chr1Id = getImageId(1, String.valueOf(chrData1));
			d_time2.setImageResource(chr1Id);
			d_time2.setVisibility(View.VISIBLE);
		} else {
			int imageId = getImageId(1, String.valueOf(month));
			d_time1.setImageResource(imageId);
			d_time2.setVisibility(View.GONE);
		}

		Log.d("endTime", "" + System.currentTimeMillis());
		// The day uses the same scheme on d_time3 and d_time4. Day 7 shows only "7" and hides
		// d_time4; day 25 puts '2' on d_time3 and '5' on d_time4.
		String days = String.valueOf(day);
		if (days.length() > 1) {
			char chr0 = days.charAt(0);
			char chr1 = days.charAt(1);
			char[] chrData0 = { chr0 };
			char[] chrData1 = { chr1 };
			int chr0Id = getImageId(1, String.valueOf(chrData0));
			d_time3.setImageResource(chr0Id);
			int chr1Id = getImageId(1, String.valueOf(chrData1));
			d_time4.setImageResource(chr1Id);
			d_time4.setVisibility(View.VISIBLE);
		} else {
			int imageId = getImageId(1, String.valueOf(day));
			d_time3.setImageResource(imageId);
			d_time4.setVisibility(View.GONE);
		}

		String hourStr = String.valueOf(hour);
		if (hourStr.length() > 1) {
			if (hourFirstDigit != hourStr.charAt(0)) {
				hourFirstDigit = hourStr.charAt(0);
				char[] Data0 = { hourFirstDigit };
				int chr0Id = getImageId(0, String.valueOf(Data0));
				time1.setImageResource(chr0Id);
			}
			if (hourSecondDigit != hourStr.charAt(1)) {
				hourSecondDigit = hourStr.charAt(1);
				char[] Data1 = { hourSecondDigit };
				int chr1Id = getImageId(0, String.valueOf(Data1));
				time2.setImageResource(chr1Id);
			}

		} else {
			// Hours below 10 get a leading zero, so 9 becomes "09": time1 shows '0' and time2
			// shows '9'.
			hourStr = "0" + hourStr;
			if (hourFirstDigit != hourStr.charAt(0)) {
				hourFirstDigit = hourStr.charAt(0);
				char[] Data0 = { hourFirstDigit };
				int chr0Id = getImageId(0, String.valueOf(Data0));
				time1.setImageResource(chr0Id);
			}

			if (hourSecondDigit != hourStr.charAt(1)) {
				hourSecondDigit = hourStr.charAt(1);
				char[] Data1 = { hourSecondDigit };
				int chr1Id = getImageId(0, String.valueOf(Data1));
				time2.setImageResource(chr1Id);
			}

		}

		// Minutes are padded the same way: 5 becomes "05".
		String minut = String.valueOf(minute);
		Log.e("minut", minut);
		if (minut.length() > 1) {
			if (minuteFirstDigit != minut.charAt(0)) {
				minuteFirstDigit = minut.charAt(0);
				char[] chr0minut = { minuteFirstDigit };
				int chr0Id = getImageId(0, String.valueOf(chr0minut));
				time3.setImageResource(chr0Id);
			}
			// Unlike the other three digits, the last minute digit is set on every call, so time4
			// swaps and animates even when its digit is unchanged, for example on resume.
			minuteSecondDigit = minut.charAt(1);
			char[] chr1minut = { minuteSecondDigit };
			int chr1Id = getImageId(0, String.valueOf(chr1minut));
			time4.setImageResource(chr1Id);
		} else {
			minut = "0" + minut;
			if (minuteFirstDigit != minut.charAt(0)) {
				minuteFirstDigit = minut.charAt(0);
				char[] chr0minut = { minuteFirstDigit };
				int chr0Id = getImageId(0, String.valueOf(chr0minut));
				time3.setImageResource(chr0Id);
			}

			minuteSecondDigit = minut.charAt(1);
			char[] chr1minut = { minuteSecondDigit };
			int chr1Id = getImageId(0, String.valueOf(chr1minut));
			time4.setImageResource(chr1Id);
		}

	}

	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The ratio is scaled to a percentage with integer division. Level 45 of scale 50
			// gives 4500 / 50 = 90. Missing extras fall back to 0 and 100, which gives 0.
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int power = level * 100 / scale;
				mBatteryView.setPower(power);
			}
		}
	};

	private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each tick redraws the whole date and time through getDate.
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				getDate();
			}
		}
	};

	/**
	 * Returning true here makes the detector's onTouchEvent report the down event as handled.
	 * onTouch then consumes it, so iv_home keeps getting the move and up events that onFling
	 * needs.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Screen y grows downward, so a negative velocityY means an upward fling; any upward speed
	 * counts, with no minimum.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swipe up unlocks to the main screen
		if (velocityY < 0) {

			startActivity(new Intent(LockScreenActivity.this, MainActivity.class));
			finish();

		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		Log.d("onTouch", "onTouch");
		// The detector's result decides whether iv_home consumes the event.
		return gesture.onTouchEvent(event);
	}

	/**
	 * type 0 selects the clock digit set and any other type selects the date set. Callers pass
	 * only single digit characters; any other string leaves the result at 0.
	 */
	private int getImageId(int type, String chart) {

		int i = 0;

		switch (chart) {
		case "0":
			i = type == 0 ? R.drawable.zero : R.drawable.zzero;
			break;
		case "1":
			i = type == 0 ? R.drawable.one : R.drawable.zone;
			break;
		case "2":
			i = type == 0 ? R.drawable.two : R.drawable.ztwo;
			break;
		case "3":
			i = type == 0 ? R.drawable.three : R.drawable.zthree;
			break;
		case "4":
			i = type == 0 ? R.drawable.four : R.drawable.zfour;
			break;
		case "5":
			i = type == 0 ? R.drawable.five : R.drawable.zfive;
			break;
		case "6":
			i = type == 0 ? R.drawable.six : R.drawable.zsix;
			break;
		case "7":
			i = type == 0 ? R.drawable.seven : R.drawable.zseven;
			break;
		case "8":
			i = type == 0 ? R.drawable.eight : R.drawable.zeight;
			break;
		case "9":
			i = type == 0 ? R.drawable.nine : R.drawable.znine;
			break;

		}

		return i;

	}

	/**
	 * The guide layout is added over the existing content at full size. Its button stores false
	 * and hides the overlay, but the view stays in the hierarchy until the activity ends.
	 */
	public void showGuidView() {

		final RelativeLayout.LayoutParams xmlLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mFloatView = inflater.inflate(
				R.layout.activity_gui_lockscreen, null);
		addContentView(mFloatView, xmlLayout);

		View iv_iknow = mFloatView.findViewById(R.id.iv_iknow);
		iv_iknow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferencesUtils.put(LockScreenActivity.this,
						"isFirstLauncher", false);
				mFloatView.setVisibility(View.GONE);
			}
		});

	}
}
