/*
 * Checks the user's stored gesture before the gesture lock is removed. The saved comma-separated
 * pattern is loaded into the lock view, and a matching drawing turns the lock off and moves on to
 * ScreenPwdActivity. A mismatch resets the view and shows an error in red, with no limit on
 * attempts in this code.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.GestureLockViewGroup;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class GestureLockConfirmActivity extends Activity {
	@ViewInject(R.id.id_gestureLockViewGroup)
	private GestureLockViewGroup mGestureLockViewGroup;
	@ViewInject(R.id.tv_description)
	private TextView mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesturelockconfirm);
		PushAgent.getInstance(this).onAppStart();	
		// Fills the @ViewInject fields, so it must follow setContentView and precede any use of
		// mGestureLockViewGroup or mTitle.
		ViewUtils.inject(this);
		
		// 得到密码
		String answer = (String)SharedPreferencesUtils.get(this, "answer", "");
		// The pattern is stored as comma-separated values, so "1,2,5" becomes {"1","2","5"}. When
		// it is empty, no answer is set on the view.
		if(!TextUtils.isEmpty(answer)){
			// 将密码写入容器中
			mGestureLockViewGroup.setAnswer(answer.split(","));
		}
			
		mGestureLockViewGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener()
		{
			@Override
			public void onBlockSelected(int cId)
			{
			}

			@Override
			public void onGestureEvent(boolean matched)
			{
				// 如果密码正确,则清除手势密码并转到 ScreenPwdActivity 界面,如果密码不正确,提示错误并重置.
				if(matched){
					//将此模式存入文件中
					SharedPreferencesUtils.put(
							GestureLockConfirmActivity.this, "lockType",
							0);
					// 将答案设置为空
					SharedPreferencesUtils.put(
							GestureLockConfirmActivity.this, "answer", "");
					// Lock type 0 and an empty answer are written before leaving, so the gesture
					// check is already off when ScreenPwdActivity opens.
					startActivity(new Intent(GestureLockConfirmActivity.this, ScreenPwdActivity.class));
					GestureLockConfirmActivity.this.finish();
				}else{
					mGestureLockViewGroup.reset();
					mTitle.setText("密码错误，请重新输入");
					mTitle.setTextColor(GestureLockConfirmActivity.this.getResources().getColor(R.color.text_wrong));
				}
			}

			@Override
			public void onUnmatchedExceedBoundary()
			{
			}

		});
		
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
}
