/*
 * Registers an account by email. A button click checks the email format and that both password
 * fields hold 6 to 20 letters or digits and are equal, then sends a GET request carrying the email
 * and the Tools.md5 value of the password. A server code of 4001 triggers a second GET to the
 * email login address with the same values. A successful login stores the token, login flag and
 * face in shared preferences, then either closes the screen or, on a first login, opens
 * SettingUserInfoActivity. Other codes and network failures are shown as toasts.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private Button mBtnRegist;
	private EditText mEtEmail;
	private EditText mEtPassword;
	private EditText mEtPasswordRepeat;
	/**
	 * Accepts only 6 to 20 ASCII letters or digits: "abc123" passes, "abc12" is too short and
	 * "abc_123" fails on the underscore.
	 */
	private String regex = "[0-9a-zA-Z]{6,20}";
	private String regexEmail = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
	HttpUtils httputils = new HttpUtils();
	View.OnClickListener listener = new View.OnClickListener() {
		// Set on each click and read later by the nested request callbacks.
		private String email;
		private String password;

		@Override
		public void onClick(View v) {
			email = mEtEmail.getText().toString();
			password = mEtPassword.getText().toString();
			// 邮箱格式错误
			if(!email.matches(regexEmail)) {
				Toast.makeText(RegisterActivity.this, "邮箱格式错误", Toast.LENGTH_SHORT).show();

				return;
			}
			// 密码格式错误
			if(!password.matches(regex)
			|| !mEtPasswordRepeat.getText().toString().matches(regex)){
				Toast.makeText(RegisterActivity.this, "密码格式错误", Toast.LENGTH_SHORT).show();
				return;
			}
			// 两次密码不一致
			if(!TextUtils.equals(mEtPassword.getText().toString(), mEtPasswordRepeat.getText().toString())) {
				Toast.makeText(RegisterActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			String md5 = Tools.md5(password);
			String url = Constant.registHost + "?email=" + email + "&&md5password=" + md5;
			Log.d("url", Constant.registHost + "");
			httputils.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					int code = 0;
					String json = responseInfo.result;
					if(!TextUtils.isEmpty(json)) {
						try {
							code = (new JSONObject(json)).getInt("code");
						} catch (JSONException je) {
							je.printStackTrace();
						}
					}
					switch (code) {
						case 4001: {
							// 注册成功后直接登录
							String md5 = Tools.md5(password);
							// Reuses the email and hashed password just registered, so the user is
							// logged in without filling a second form.
							String url = Constant.loginByEmailHost + "?email=" + email + "&&md5password=" + md5;
							httputils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									int login_num = 0;
									int code = 0;
									String json = responseInfo.result;
									LoginUserInfo mUserInfo = null;
									if (!TextUtils.isEmpty(json)) {
										// fastjson maps the body onto LoginUserInfo; an empty body
										// leaves code 0, which matches no case below, so nothing
										// is shown.
										mUserInfo = JSON.parseObject(json,
												LoginUserInfo.class);
										code = mUserInfo.code;
									}
									Log.d("json", "code " + code);
									switch (code) {
										case 4001:
											// 登录成功
											SharedPreferencesUtils.put(RegisterActivity.this, "token", mUserInfo.token);
											SharedPreferencesUtils.put(RegisterActivity.this, "isLogIn", true);
											SharedPreferencesUtils.put(RegisterActivity.this, "face", mUserInfo.face);

											login_num = Integer.valueOf(mUserInfo.login_num);

											// Values above 1 only close this screen; 1 or less,
											// e.g. 1, opens SettingUserInfoActivity and then
											// closes this one.
											if (login_num > 1) {
												RegisterActivity.this.finish();
											} else {
												Intent intent = new Intent(RegisterActivity.this,
														SettingUserInfoActivity.class);
												// 首次登录跳转到修改用户信息
												RegisterActivity.this.startActivity(intent);
												RegisterActivity.this.finish();
											}
											break;

										case 4002:
											// 登陆失败 密码错误
											Toast.makeText(RegisterActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
											break;


										case 4003:
											// 登陆失败 系统错误
											Toast.makeText(RegisterActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
											break;

									}
								}

								@Override
								public void onFailure(HttpException e, String s) {
									Toast.makeText(RegisterActivity.this, "网络连接异常，请先设置网络", Toast.LENGTH_SHORT).show();
								}
							});
							break;
						}
						case 4004:
							// 邮箱格式错误
							Toast.makeText(RegisterActivity.this, "邮箱格式错误", Toast.LENGTH_SHORT).show();
							break;

						case 4005:
							// 邮箱被注册
							Toast.makeText(RegisterActivity.this, "邮箱已被注册", Toast.LENGTH_SHORT).show();
							break;

						default:
							// Also a reply that is not JSON, which leaves code 0.
							Toast.makeText(RegisterActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
							break;
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
					Toast.makeText(RegisterActivity.this, "网络连接异常，请先设置网络", Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_register);
		TrmsApplication.getInstance().addActivity(this);
		mBtnRegist = (Button) findViewById(R.id.btn_regist);
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtEmail.setInputType(32);
		mEtPassword = (EditText) findViewById(R.id.set_password);
		mEtPasswordRepeat = (EditText) findViewById(R.id.et_passwordrepeat);
		// The listener is a field initialised before onCreate runs, so it is ready to attach here.
		mBtnRegist.setOnClickListener(listener);
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics session covers only the time this screen is in
		// front.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Defers to the default back behaviour, which finishes the activity.
		super.onBackPressed();
	}

}
