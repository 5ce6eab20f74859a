/*
 * Logs a user in with a GET request that carries the trimmed e-mail and an MD5 of the password,
 * then acts on the reply's code. Code 4001 stores the session through SharedPreferencesUtils and
 * closes the screen, 4002 and 4003 show a toast, and a network failure shows another toast. The
 * token stored here is the one the article screen checks before it allows commenting or praising.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.LoginUserInfo;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Logs in by e-mail and password. A first login goes on to the profile screen, as after
 * registering.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText mEtEmail;
	private EditText mEtPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Registered with TrmsApplication so that exit() closes this screen along with the others.
		TrmsApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtPassword = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_register) {
			startActivity(new Intent(this, RegisterActivity.class));
			return;
		}
		// Only the e-mail is trimmed. The password is hashed exactly as typed, so leading or
		// trailing spaces change the hash that is sent.
		String url = Constant.loginByEmailHost + "?email=" + mEtEmail.getText().toString().trim()
				+ "&&md5password=" + Tools.md5(mEtPassword.getText().toString());
		new HttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// An empty body yields a fresh LoginUserInfo instead of a parsed one, so the
				// switch runs on that object's default fields.
				LoginUserInfo userInfo = TextUtils.isEmpty(responseInfo.result) ? new LoginUserInfo()
						: JSON.parseObject(responseInfo.result, LoginUserInfo.class);
				switch (userInfo.code) {
				case 4001:
					// The token, the login flag and the face are saved on every success. The name
					// is saved only when the reply carries one, so a name saved earlier is
					// otherwise kept.
					SharedPreferencesUtils.put(LoginActivity.this, "token", userInfo.token);
					SharedPreferencesUtils.put(LoginActivity.this, "isLogIn", true);
					SharedPreferencesUtils.put(LoginActivity.this, "face", userInfo.face);
					if (!TextUtils.isEmpty(userInfo.name)) {
						SharedPreferencesUtils.put(LoginActivity.this, "name", userInfo.name);
					}
					// 首次登录跳转到修改用户信息
					if (Integer.valueOf(userInfo.login_num) <= 1) {
						// For example, login_num 1 passes 1 <= 1 and opens the profile screen,
						// while login_num 3 skips it.
						startActivity(new Intent(LoginActivity.this, SettingUserInfoActivity.class));
					}
					// finish() runs after startActivity, so Back from the profile screen does not
					// return to the login form.
					finish();
					break;
				case 4002:
					Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
					break;
				case 4003:
					Toast.makeText(LoginActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
					break;
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(LoginActivity.this, "网络连接异常，请先设置网络", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
