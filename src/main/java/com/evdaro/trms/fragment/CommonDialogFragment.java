/*
 * A two-button dialog whose texts come from a DialogParams set before it is shown. show(activity)
 * uses params.tag as the fragment tag, and onCreateView fills the content and the button labels
 * from params. A tap on either button only dismisses the dialog, so the caller gets no result
 * back.
 */
package com.evdaro.trms.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdaro.trms.R;

/**
 * A prompt with two buttons, shown under params.tag; either button closes it.
 */
public class CommonDialogFragment extends DialogFragment implements View.OnClickListener {
	private DialogParams params;

	public static class DialogParams {
		public String tag;
		public String btnLeftText;
		public String btnRightText;
		public String contentText;
	}

	/**
	 * Must be called before show() and before the view is created, because both read params
	 * without a null check.
	 */
	public void setParams(DialogParams params) {
		this.params = params;
	}

	public void show(FragmentActivity activity) {
		show(activity.getSupportFragmentManager(), params.tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_dialog, container, false);
		((TextView) view.findViewById(R.id.tv_content)).setText(params.contentText);
		Button left = (Button) view.findViewById(R.id.btn_left);
		Button right = (Button) view.findViewById(R.id.btn_right);
		left.setText(params.btnLeftText);
		right.setText(params.btnRightText);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
