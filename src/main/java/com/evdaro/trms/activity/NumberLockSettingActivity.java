/*
 * Runs a two-step setup of a four-digit number lock. The NumericKeyboard reports each digit, and
 * this activity shows it in one of four password boxes; the keyboard then hands over the whole
 * first entry. That entry is joined into a comma-separated string, kept in mFirstAnswer, and given
 * back to the keyboard as the expected answer while the keyboard leaves first-entry mode. When the
 * keyboard reports a matching second entry, the answer and lock type 2 are saved to shared
 * preferences and SettingActivity is opened.
 */
package com.evdaro.trms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class NumberLockSettingActivity extends Activity {
	// password textview
	@ViewInject(R.id.et_pwd1)
	private PasswordTextView mText1;
	@ViewInject(R.id.et_pwd2)
	private PasswordTextView mText2;
	@ViewInject(R.id.et_pwd3)
	private PasswordTextView mText3;
	@ViewInject(R.id.et_pwd4)
	private PasswordTextView mText4;

	// keyboard
	@ViewInject(R.id.view_numberLock)
	private NumericKeyboard mNumericKeyboard;
	@ViewInject(R.id.tv_numbertitle)
	private TextView mTitle;
	// The first entry, stored as the answer only once the second entry matches it.
	private String mFirstAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_numberlock);
		ViewUtils.inject(this);
		PushAgent.getInstance(this).onAppStart();

		// Starts the keyboard in first-entry mode; getAnswerList switches it off once that entry
		// is complete.
		mNumericKeyboard.setmIsFirst(true);
		PushAgent.getInstance(this).onAppStart();
		mNumericKeyboard.setOnNumberClick(new NumericKeyboard.OnNumberClick() {

			@Override
			public void onNumberReturn(int flag, int number) {
				// flag is the 1-based position of the digit just typed, and values outside 1 to 4
				// are ignored.
				switch (flag) {
				case 1:
					mText1.setTextContent(String.valueOf(number));
					break;

				case 2:
					mText2.setTextContent(String.valueOf(number));
					break;

				case 3:
					mText3.setTextContent(String.valueOf(number));
					break;

				case 4:
					mText4.setTextContent(String.valueOf(number));
					break;

				default:
					break;
				}
			}

			@Override
			public void onNumberClear() {
				mText1.setText("●");
				mText2.setText("●");
				mText3.setText("●");
				mText4.setText("●");
			}

			@Override
			public void onAnswerCheck(boolean isAnswer) {
				if (isAnswer) {
					// mFirstAnswer is set only in getAnswerList, so this relies on that callback
					// having run before a successful check.
					SharedPreferencesUtils.put(NumberLockSettingActivity.this, "answer", mFirstAnswer);
					SharedPreferencesUtils.put(NumberLockSettingActivity.this, "lockType", 2);
					mTitle.setText("设置成功");
					startActivity(new Intent(NumberLockSettingActivity.this,
							SettingActivity.class));
					finish();
				} else {
					mTitle.setText("密码错误请重新输入");
				}

			}

			@Override
			public void getAnswerList(ArrayList<Integer> mAnswer) {
				// Joins the digits with commas, so [1, 2, 3, 4] gives "1,2,3,4", which split(",")
				// turns back into the array the keyboard compares against.
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < mAnswer.size(); j++) {
					if (j != mAnswer.size() - 1) {
						sb.append(mAnswer.get(j)).append(",");
					} else {
						sb.append(mAnswer.get(j));
					}
				}
				mFirstAnswer = sb.toString();
				mNumericKeyboard.setmIsFirst(false);
				mNumericKeyboard.setAnswer(sb.toString().split(","));
				mTitle.setText("再次输入密码进行确认");
				mText1.setText("●");
				mText2.setText("●");
				mText3.setText("●");
				mText4.setText("●");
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
