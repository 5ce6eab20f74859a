package com.evdaro.trms.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

/**
 * The pattern lock used to set a pattern: in first mode a finished drawing is reported with
 * onAnswer; otherwise it is compared with the answer as GestureLockViewGroup does.
 */
public class GestureSettingGroup extends GestureLockViewGroup {
	private boolean mIsFirst;

	public interface OnGestureLockViewListener extends GestureLockViewGroup.OnGestureLockViewListener {
		void onAnswer(List<Integer> answer);
	}

	public GestureSettingGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmIsFirst(boolean isFirst) {
		mIsFirst = isFirst;
	}

	@Override
	protected void onGestureFinished(List<Integer> selected) {
		if (mIsFirst && mListener instanceof OnGestureLockViewListener) {
			((OnGestureLockViewListener) mListener).onAnswer(selected);
		} else {
			super.onGestureFinished(selected);
		}
	}
}
