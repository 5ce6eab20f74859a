/*
 * The first drawing arrives through onAnswer, which keeps it in mAnswerList and loads it back into
 * the view as the answer to match. The result of the second drawing then comes through
 * onGestureEvent. On success the pattern is saved under answer in the same comma format
 * GestureLockConfirmActivity splits, and the app returns to SettingActivity.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.GestureSettingGroup;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;

/**
 * Two-step gesture setup: the first drawing is captured, then a second drawing must match it.
 * Only then are the pattern and lock type 1 stored.
 */
public class GestureLockSettingActivity extends Activity {
	@ViewInject(R.id.id_gestureLockViewGroup)
	private GestureSettingGroup mGestureGroup;
	@ViewInject(R.id.tv_description)
	private TextView mTitle;
	@ViewInject(R.id.tv_retry)
	private TextView mRetry;
	/**
	 * Pattern from the latest first drawing. The matched branch stores it, so onAnswer must have
	 * set it before a match is reported.
	 */
	private List<Integer> mAnswerList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gesturelocksetting);
		PushAgent.getInstance(this).onAppStart();
		ViewUtils.inject(this);
		// Starts in first-draw mode, where a finished drawing is reported through onAnswer.
		mGestureGroup.setmIsFirst(true);
		mGestureGroup.setOnGestureLockViewListener(new GestureSettingGroup.OnGestureLockViewListener()
		{
			@Override
			public void onBlockSelected(int cId)
			{
			}

			@Override
			public void onGestureEvent(boolean matched)
			{// 判断两次密码是否一致
				// The confirmed pattern becomes the answer, and gesture the lock type.
				if(matched){
					// A pattern of 1, 2, 5 is saved as "1,2,5", the form the confirm screen splits
					// on commas.
					SharedPreferencesUtils.put(GestureLockSettingActivity.this, "answer", TextUtils.join(",", mAnswerList));
					SharedPreferencesUtils.put(GestureLockSettingActivity.this, "lockType", 1);
					mTitle.setText("设置成功");
					mTitle.setTextColor(GestureLockSettingActivity.this.getResources().getColor(R.color.text_wrong));
					startActivity(new Intent(GestureLockSettingActivity.this,SettingActivity.class));
					GestureLockSettingActivity.this.finish();
				}else{
					mTitle.setText("两次绘制图形不一致请重新绘制");
					mTitle.setTextColor(GestureLockSettingActivity.this.getResources().getColor(R.color.text_wrong));
				}
			}

			@Override
			public void onUnmatchedExceedBoundary()
			{
			}

			@Override
			public void onAnswer(List<Integer> answer) {
				mAnswerList = answer;
				// Builds the same comma string TextUtils.join would, so [1, 2, 5] gives "1,2,5".
				// It is then split back into strings for setAnswer.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < answer.size(); i++) {
					if(i!=answer.size()-1){
						sb.append(answer.get(i)+",");
					}else{
						sb.append(answer.get(i));
					}
				}
				mGestureGroup.setmIsFirst(false);
				mGestureGroup.setAnswer(sb.toString().split(","));
				
				mTitle.setText("再次绘制图形进行确认");
				
				// Clears the first drawing from the view so the confirm drawing starts empty.
				mGestureGroup.reset();
				//再次绘制
				mRetry.setVisibility(View.VISIBLE);
				mRetry.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retrying only returns to first-draw mode. The next onAnswer replaces the
						// pattern to confirm.
						mGestureGroup.setmIsFirst(true);
						mTitle.setText("请绘制解锁图形");
					}
				});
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
