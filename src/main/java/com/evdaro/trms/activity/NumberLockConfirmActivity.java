/*
 * Checks the user's current number code. The saved "answer" string is split on commas and handed
 * to NumericKeyboard, which reports each digit so a box can be filled, then reports pass or fail.
 * A pass clears the stored lock type and answer and moves on to ScreenPwdActivity. A fail resets
 * the boxes so the user can try again.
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
import com.evdaro.trms.view.NumericKeyboard;
import com.evdaro.trms.view.PasswordTextView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

/**
 * Asks for the current number code before moving on to ScreenPwdActivity. A correct code removes
 * the stored number lock.
 */
public class NumberLockConfirmActivity extends Activity {
	@ViewInject(R.id.et_pwd1)
	private PasswordTextView mText1;
	@ViewInject(R.id.et_pwd2)
	private PasswordTextView mText2;
	@ViewInject(R.id.et_pwd3)
	private PasswordTextView mText3;
	@ViewInject(R.id.et_pwd4)
	private PasswordTextView mText4;
	@ViewInject(R.id.view_numberLock)
	private NumericKeyboard mNumericKeyboard;
	@ViewInject(R.id.tv_numbertitle)
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_numberlock);
		ViewUtils.inject(this);
		PushAgent.getInstance(this).onAppStart();

		// The box order matches the flag that NumericKeyboard reports: flag 1 fills mText1 and
		// flag 4 fills mText4.
		final PasswordTextView[] texts = { mText1, mText2, mText3, mText4 };
		mTitle.setText("请输入原密码");
		mNumericKeyboard.setmIsFirst(false);
		// An answer saved as "1,2,3,4" becomes the array {"1","2","3","4"}, and no saved value
		// gives an empty array.
		mNumericKeyboard.setAnswer(TextUtils.split((String) SharedPreferencesUtils.get(this, "answer", ""), ","));
		mNumericKeyboard.setOnNumberClick(new NumericKeyboard.OnNumberClick() {

			@Override
			public void onNumberReturn(int flag, int number) {
				// flag counts from 1, so flag - 1 indexes texts. For example, the third digit
				// arrives with flag 3 and is written into texts[2].
				texts[flag - 1].setTextContent(String.valueOf(number));
			}

			@Override
			public void onNumberClear() {
				for (PasswordTextView text : texts) {
					text.setText("●");
				}
			}

			@Override
			public void getAnswerList(ArrayList<Integer> chooseList) {
			}

			@Override
			public void onAnswerCheck(boolean isPass) {
				if (isPass) {
					// Both keys are reset before leaving, so no number lock is stored while the
					// user picks a new one in ScreenPwdActivity.
					SharedPreferencesUtils.put(NumberLockConfirmActivity.this, "lockType", 0);
					SharedPreferencesUtils.put(NumberLockConfirmActivity.this, "answer", "");
					startActivity(new Intent(NumberLockConfirmActivity.this, ScreenPwdActivity.class));
					// finish() removes this screen, so Back from ScreenPwdActivity does not return
					// to it.
					finish();
				} else {
					mTitle.setText("密码错误请重新输入");
					// Reuses the clear callback to blank all four boxes while the error title
					// stays shown.
					onNumberClear();
				}
			}
		});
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
}
