package com.evdaro.trms.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.evdaro.trms.R;

/**
 * A question (textView1) with confirm and cancel buttons; callers set the text and the buttons'
 * actions after show().
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
	}
}
