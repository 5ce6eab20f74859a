/*
 * Shows two settings lists, one for the lock screen and one for notifications, and stores each
 * choice in shared preferences. Both lists are built from parallel string and drawable arrays into
 * maps, which the two adapters render. Row clicks read the row's view holder from the clicked
 * view's tag, flip the stored boolean and update the toggle to match. The lock-type row opens a
 * password setup or confirm screen. The adapters are attached in onResume, so each return to this
 * screen redraws the rows from the current preferences.
 */
package com.evdaro.trms.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.adapter.SetInfoAdapter;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation") public class SettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Renders the three lock-screen rows from mList; created in onCreate and attached to
	 * lv_settings in onResume.
	 */
	private SettingAdapter mAdapter;
	private TextView screen, info;
	/**
	 * Shared by the row-click handler and SettingAdapter.getView, and reread from the "lockType"
	 * preference before each use: 0 means no password, 1 gesture, 2 number.
	 */
	private int lockType;
	private ListView lv_settings, lv_info;
	private SetInfoAdapter minfoAdapter;
	/**
	 * One map per lock-screen row, filled by initData with keys "titles", "description" and
	 * "check".
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	/**
	 * One map per notification row, filled by infoData with keys "title", "ptions" and "incheck"
	 * for SetInfoAdapter.
	 */
	private List<Map<String, Object>> mInfo = new ArrayList<Map<String, Object>>();
	private String mTitles[] = { "锁屏开关", "关闭系统锁屏", "解锁密码" };
	private String mDescriptions[] = { "开启后锁屏生效", "避免出现双锁屏", "设置锁屏解锁方式" };
	/**
	 * Only row 0 gets the toggle drawable here; getView gives row 1 its own background and hides
	 * the toggle on row 2.
	 */
	private Integer mChecks[] = { R.drawable.bg_toggle_selector, null, null };
	private String minTitle[] = { "评论提醒", "资讯提醒", "振动提醒", "声音提醒" };
	private String inPtions[] = { "收到新评论时进行通知提醒", "有推荐资讯时进行提醒", "收到提醒时手机振动", "收到提醒时进行声音提示" };
	/**
	 * All four notification rows carry the same toggle drawable.
	 */
	private Integer inCheck[] = { R.drawable.bg_toggle_selector, R.drawable.bg_toggle_selector, R.drawable.bg_toggle_selector, R.drawable.bg_toggle_selector };

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setActionBarLayout(R.layout.send_title);
		// Registers this screen with the application object.
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		initView();
		// Both lists must be filled before the adapters below are built around them.
		initData();
		infoData();
		mAdapter = new SettingAdapter(this, mList);
		minfoAdapter = new SetInfoAdapter(this, mInfo);
		lv_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Set by SettingAdapter.getView, so the toggle can be changed without searching
				// the row's children.
				ListItemView item = (ListItemView) arg1.getTag();
				switch (arg2) {
				case 0:
					// 开启关闭提醒锁屏开关
					boolean enableScreen = (Boolean) SharedPreferencesUtils.get(SettingActivity.this, "EnableScreen", true);
					if (enableScreen) {
						item.check.setChecked(false);
						SharedPreferencesUtils.put(SettingActivity.this, "EnableScreen", false);
					} else {
						item.check.setChecked(true);
						SharedPreferencesUtils.put(SettingActivity.this, "EnableScreen", true);
					}
					break;
				case 1:

					// 屏蔽系统锁屏
					item.check.setEnabled(false);
					goChooseLockScreen();
					break;
				case 2:
					// 选择锁屏方式
					lockType = (Integer) SharedPreferencesUtils.get(SettingActivity.this, "lockType", 0);
					// For example, a stored value of 1 opens the gesture confirm screen. Values
					// other than 0, 1 and 2 start nothing.
					switch (lockType) {
					case 0:// 暂无密码
						SettingActivity.this.startActivity(new Intent(SettingActivity.this, ScreenPwdActivity.class));
						break;
					case 1:// 图形解锁
						SettingActivity.this.startActivity(new Intent(SettingActivity.this, GestureLockConfirmActivity.class));
						break;
					case 2:// 数字密码
						SettingActivity.this.startActivity(new Intent(SettingActivity.this, NumberLockConfirmActivity.class));
						break;
					}
					break;
				}
			}
		});
		lv_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tag is set by SetInfoAdapter, so this cast depends on that adapter storing a
				// ListItem with a check field.
				SetInfoAdapter.ListItem info = (SetInfoAdapter.ListItem) arg1.getTag();
				switch (arg2) {
				case 0:
					// 评论通知开关
					boolean commenthint = (Boolean) SharedPreferencesUtils.get(SettingActivity.this, "comment", true);
					if (commenthint) {
						info.check.setChecked(false);
						SharedPreferencesUtils.put(SettingActivity.this, "comment", false);
					} else {
						info.check.setChecked(true);
						SharedPreferencesUtils.put(SettingActivity.this, "comment", true);
					}
					break;
				case 1:
					// 接收资讯通知
					boolean receiveMessage = (Boolean) SharedPreferencesUtils.get(SettingActivity.this, "Information", true);
					Log.e("receiveMessage", receiveMessage + "");
					if (receiveMessage) {
						info.check.setChecked(false);
						Log.e("false", "false");
						SharedPreferencesUtils.put(SettingActivity.this, "Information", false);
					} else {
						info.check.setChecked(true);
						Log.e("true", "true");
						SharedPreferencesUtils.put(SettingActivity.this, "Information", true);
					}
					break;
				case 2:
					// 设置振动提醒
					boolean messageShake = (Boolean) SharedPreferencesUtils.get(SettingActivity.this, "messageShake", true);
					if (messageShake) {
						info.check.setChecked(false);
						SharedPreferencesUtils.put(SettingActivity.this, "messageShake", false);
					} else {
						info.check.setChecked(true);
						SharedPreferencesUtils.put(SettingActivity.this, "messageShake", true);
					}
					break;
				case 3:
					// 接收声音提醒
					boolean messageRinging = (Boolean) SharedPreferencesUtils.get(SettingActivity.this, "messageRinging", false);
					if (messageRinging) {
						info.check.setChecked(false);
						SharedPreferencesUtils.put(SettingActivity.this, "messageRinging", false);
					} else {
						info.check.setChecked(true);
						SharedPreferencesUtils.put(SettingActivity.this, "messageRinging", true);
					}
					break;
				}
			}
		});
	}

	/**
	 * Looks up the two section headers and both list views; onCreate needs lv_settings and lv_info
	 * before it attaches the click listeners.
	 */
	private void initView() {
		screen = (TextView) findViewById(R.id.screen);
		info = (TextView) findViewById(R.id.info);
		screen.setText("锁屏设置");
		screen.setBackgroundColor(getResources().getColor(R.color.comment_w_gray));
		info.setText("消息设置");
		info.setBackgroundColor(getResources().getColor(R.color.comment_w_gray));
		lv_settings = (ListView) findViewById(R.id.lv_screen);
		lv_info = (ListView) findViewById(R.id.lv_info);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Setting the adapters again here rebuilds every row, so a lock type chosen in a child
		// screen shows on return.
		lv_settings.setAdapter(mAdapter);
		lv_info.setAdapter(minfoAdapter);
	}

	private void initData() {
		// Walks the three parallel arrays by index, so they must have the same length. Null
		// entries leave their key out of the map.
		for (int i = 0; i < mTitles.length; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (mTitles[i] != null) {
				map.put("titles", mTitles[i]);
			}
			if (mDescriptions[i] != null) {
				map.put("description", mDescriptions[i]);
			}
			if (mChecks[i] != null) {
				map.put("check", mChecks[i]);
			}
			mList.add(map);
		}
	}

	private void infoData() {
		// Same scheme as initData over the four notification arrays.
		for (int i = 0; i < minTitle.length; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (minTitle[i] != null) {
				map.put("title", minTitle[i]);
			}
			if (inPtions[i] != null) {
				map.put("ptions", inPtions[i]);
			}
			if (inCheck[i] != null) {
				map.put("incheck", inCheck[i]);
			}
			mInfo.add(map);
		}
	}

	/**
	 * View holder for one lock-settings row, stored as the row view's tag.
	 */
	private class ListItemView {
		public TextView title;
		public TextView set_lock;
		public TextView description;
		public ToggleButton check;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stores the result code of any returned activity, whatever the request code, including
		// the lock chooser started with request code 0.
		SharedPreferencesUtils.put(SettingActivity.this, "settingcode", resultCode);
	}

	/**
	 * Binds each map in its list to an item_settings row and then applies per-position changes
	 * that depend on stored preferences.
	 */
	class SettingAdapter extends BaseAdapter {
		private List<Map<String, Object>> mList;
		private LayoutInflater mInflater = null;

		public SettingAdapter(Context context, List<Map<String, Object>> list) {
			this.mList = list;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override public int getCount() {
			return mList.size();
		}

		@Override public Object getItem(int position) {
			return mList.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override public View getView(final int position, View convertView, ViewGroup parent) {
			Map<String, Object> map = mList.get(position);
			// A new holder is built on each call, but it is only kept when a new row is inflated.
			// Recycled rows reuse the tagged holder.
			ListItemView listItemView = new ListItemView();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_settings, null);
				listItemView.title = (TextView) convertView.findViewById(R.id.titles);
				listItemView.set_lock = (TextView) convertView.findViewById(R.id.set_pwd);
				listItemView.description = (TextView) convertView.findViewById(R.id.description);
				listItemView.check = (ToggleButton) convertView.findViewById(R.id.tb_setting);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			// A disabled toggle takes no taps of its own, so the row click listener is the only
			// path that changes a setting.
			listItemView.check.setEnabled(false);
			if (map.get("titles") != null) {
				listItemView.title.setText((String) map.get("titles"));
			}
			if (map.get("description") != null) {
				listItemView.description.setText((String) map.get("description"));
			}
			if (map.get("check") != null) {
				listItemView.check.setVisibility(View.VISIBLE);
				listItemView.check.setBackgroundDrawable(getResources().getDrawable(((Integer) map.get("check"))));
			}
			// Position-specific changes run after the map values, so they override what the map
			// set.
			switch (position) {
			case 0:
				boolean enableScreen = (Boolean) SharedPreferencesUtils.get(SettingActivity.this, "EnableScreen", true);
				listItemView.check.setChecked(enableScreen);
				listItemView.set_lock.setVisibility(View.GONE);
				break;
			case 1:
				listItemView.check.setVisibility(View.VISIBLE);
				listItemView.check.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_back));
				break;
			case 2:
				listItemView.check.setVisibility(View.GONE);
				listItemView.set_lock.setVisibility(View.VISIBLE);
				// Maps 0, 1 and 2 to the label texts. Any other value leaves the label text
				// unchanged.
				lockType = (Integer) SharedPreferencesUtils.get(SettingActivity.this, "lockType", 0);
				if (lockType == 0) {
					listItemView.set_lock.setText("无");
				}
				if (lockType == 1) {
					listItemView.set_lock.setText("图形解锁");
				}
				if (lockType == 2) {
					listItemView.set_lock.setText("密码解锁");
				}
				break;
			}
			return convertView;
		}
	}

	/**
	 * Swaps the action bar content for an inflated custom view with an empty system title and
	 * hides the home icon. Nothing happens when the window has no action bar.
	 */
	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			((TextView) v.findViewById(R.id.title)).setText("设置");
			// Looked up through the activity window, which contains the custom action bar view set
			// just above.
			findViewById(R.id.send_back).setOnClickListener(this);
		}
	}

	/**
	 * Starts the system settings' lock-type chooser for a result with request code 0, and
	 * onActivityResult then stores the result code. Both branches build the same intent.
	 */
	private void goChooseLockScreen() {
		Build bd = new Build();
		if (bd.MANUFACTURER.equals("Xiaomi")) {
			Intent intent = new Intent("/");
			ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric");
			intent.setComponent(cm);
			startActivityForResult(intent, 0);
		} else {
			Intent intent = new Intent("/");
			ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric");
			intent.setComponent(cm);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Only the back button in the custom action bar is handled; it closes this screen.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_back:
			this.finish();
			break;
		}
	}
}
