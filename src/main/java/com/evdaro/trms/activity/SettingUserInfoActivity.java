/*
 * Collects a nickname and a gender and sends them with the stored token in a GET request to the
 * user-info endpoint, on a background task. The reply's "code" chooses the outcome. 4001 opens the
 * main screen and saves the trimmed name, and other codes show a message. The radio group keeps
 * mSixStr current, so the value sent is the last gender checked.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.utils.Httputils;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUserInfoActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private EditText mUserName;
	private RadioGroup mSix;
	private RadioButton mBoy, mGirl;
	/**
	 * Matches the boy option, so it is sent even if the radio group never fires a change.
	 */
	private String mSixStr = "男";
	private ImageView mBtnOk;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settinguserinfo);
		TrmsApplication.getInstance().addActivity(this);
		mUserName = (EditText) findViewById(R.id.ed_username);
		mSix = (RadioGroup) findViewById(R.id.rg_six);
		mSix.setOnCheckedChangeListener(this);
		mBoy = (RadioButton) findViewById(R.id.rb_boy);
		mGirl = (RadioButton) findViewById(R.id.rb_girl);
		mBtnOk = (ImageView) findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(this);
		PushAgent.getInstance(this).onAppStart();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override public void onClick(View v) {
		// Handles every registered click, which in the code shown is only the OK image. A name
		// that is blank after trimming stops here.
		if (TextUtils.isEmpty(mUserName.getText().toString().trim())) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<String, Integer, Integer>() {
				@Override protected Integer doInBackground(String... params) {
					String token = (String) SharedPreferencesUtils.get(SettingUserInfoActivity.this, "token", "");
					// A missing token returns null, and onPostExecute then does nothing, with no
					// message.
					if ((!TextUtils.isEmpty(token)) && (!TextUtils.isEmpty(params[0])) && (!TextUtils.isEmpty(params[1]))) {
						// Name and gender are URL-encoded, so "&" or "=" in a name stays in the name.
						String json = Httputils.doGet(Constant.setUserInfoHost, "?token=" + token + "&&name=" + Uri.encode(params[0]) + "&&gender=" + Uri.encode(params[1]));
						Log.e("json", json);
						// Stays 0 if the reply is not JSON or lacks "code". 0 and any other
						// unknown code show the system error.
						int result = 0;
						try {
							result = new JSONObject(json).getInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return result;
					}
					return null;
				}

				@Override protected void onPostExecute(Integer result) {
					Log.e("result", result + "");
					// Null means nothing was sent.
					if (result == null) {
						return;
					}
					switch (result) {
					case 4001:
						SettingUserInfoActivity.this.startActivity(new Intent(SettingUserInfoActivity.this, MainActivity.class));
						// The name is read again from the field, so an edit made while the request
						// was running is what gets saved.
						SharedPreferencesUtils.put(SettingUserInfoActivity.this, "name", mUserName.getText().toString().trim());
						break;
					case 4002:
						Toast.makeText(SettingUserInfoActivity.this, "请正确填写信息", Toast.LENGTH_SHORT).show();
						break;
					case 4003:
						Toast.makeText(SettingUserInfoActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
						break;
					case 4009:
						Toast.makeText(SettingUserInfoActivity.this, "昵称已被占用", Toast.LENGTH_SHORT).show();
						// Clears the taken nickname so the user types a new one.
						mUserName.setText("");
						break;
					default:
						Toast.makeText(SettingUserInfoActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}.execute(mUserName.getText().toString().trim(), mSixStr);
		}
	}

	@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the boy button, including -1 when the group is cleared,
		// selects the other gender.
		if (checkedId == mBoy.getId()) {
			mSixStr = "男";
		} else {
			mSixStr = "女";
		}
	}
}
