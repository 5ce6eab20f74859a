package com.evdaro.trms.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * @title 密码输入框
 * @describe 在密码输入框完成输入后，显示明文，到时间后，再显示密文密码
 */
public class PasswordTextView extends TextView {

	private String content = "";
	private Handler handler;
	private final String sing = "●";
	private OnTextChangedListener onTextChangedListener;

	public PasswordTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Created without a Looper argument, so it binds to the thread that builds the view (the
		// UI thread), where setText is allowed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The real text stays in content; the screen shows one mask sign whatever the
				// length, and the listener is told only after masking. Text cleared meanwhile
				// stays empty.
				if (TextUtils.isEmpty(content)) {
					return;
				}
				setText(sing);
				if (onTextChangedListener != null) {
					onTextChangedListener.textChanged(content);
				}
			}
		};
	}

	public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
		this.onTextChangedListener = onTextChangedListener;
	}

	public void setTextContent(String text) {
		this.content = text;
		if (!TextUtils.isEmpty(text)) {
			setText(text);
			// Each non-empty call starts its own thread, which masks the text about 150 ms later.
			new Thread(new UpdateRunnable()).start();
		} else {
			// Empty or null input clears the text and never notifies the listener.
			setText("");
		}
	}

	public String getTextContent() {
		return this.content;
	}

	/**
	 * @name UpdateRunnable
	 * @description 更新密码输入框文本内容线程
	 */
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	}

	public interface OnTextChangedListener {
		public void textChanged(String content);
	}

}
