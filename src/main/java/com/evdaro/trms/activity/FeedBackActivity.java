/*
 * Sends user feedback as a GET request to Constant.feedBackHost, carrying the stored token and the
 * URL-encoded contact and message fields. The JSON code in the reply picks a toast. The submit and
 * back controls live in the custom action bar, so setActionBarLayout both installs that bar and
 * wires its buttons to onClick. A network failure, an unknown code or unparseable JSON leaves the
 * screen open with its input kept.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedBackActivity extends Activity  implements OnClickListener{
	private EditText mContact;
	private EditText mContext;
	private Button mBtnSend;
	private Button mBtnCancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		PushAgent.getInstance(this).onAppStart();
		// 设置ActionBar自定义布局
		setActionBarLayout(R.layout.item_actionbar_feedback);
		// 添加Activity进TrmsApplication中
		TrmsApplication.getInstance().addActivity(this);
		mContact = (EditText)findViewById(R.id.et_feedcontact);
		mContext = (EditText)findViewById(R.id.et_feedbackcontext);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//统计
		MobclickAgent.onPause(this);
	}
	
	/**
	 * TODO: 自定义ActionBar布局.
	 * 
	 * @param layoutId
	 *            布局ID
	 * @return void
	 */
	public void setActionBarLayout(int layoutId) {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);

			// These ids belong to the custom bar just set, so they can only be found after
			// setCustomView. With no action bar, neither control gets a listener.
			findViewById(R.id.iv_list).setOnClickListener(this);
			findViewById(R.id.tv_commit).setOnClickListener(this);
		}
	}

	// 对参数值进行URL编码,编码失败时保持原值
	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback is not expected
			// to run. Spaces become plus signs, so "a b" is sent as "a+b".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_list:
			this.finish();
			break;
		case R.id.tv_commit:
			HttpUtils http = new HttpUtils();
			// The token defaults to an empty string when none is stored, and it goes into the URL
			// without encoding.
			String token = (String)SharedPreferencesUtils.get(this, "token", "");
			String contact = mContact.getText().toString();
			String context = mContext.getText().toString();
			String url = Constant.feedBackHost + "?token="+token+"&&content="+encode(context)+"&&contact="+encode(contact);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(FeedBackActivity.this, "网络连接异常，请先设置网络", Toast.LENGTH_SHORT).show();
				}
	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String json = responseInfo.result;
					 try {
						JSONObject object = new JSONObject(json);
						// A reply without an integer code throws JSONException, which is only
						// logged.
						int code = object.getInt("code");
						switch (code) {
						// Only 4001 closes the screen. Codes 4002 and 4003 show a message and keep
						// the input so the user can resend, and any other code does nothing.
						case 4001:
							Toast.makeText(FeedBackActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
							FeedBackActivity.this.finish();
							break;
						case 4002:
							Toast.makeText(FeedBackActivity.this, "请正确填写数据", Toast.LENGTH_SHORT).show();
							break;
						case 4003:
							Toast.makeText(FeedBackActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
						default:
							break;
						}
					 } catch (JSONException e) {
						e.printStackTrace();
					 }
				}
			});
			
			
			break;
		default:
			break;
		}
	}
}
