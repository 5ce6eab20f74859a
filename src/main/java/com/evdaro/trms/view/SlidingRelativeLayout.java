package com.evdaro.trms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * While mIsSliding, an upward drag moves the layout with the finger. A release past a third of
 * its height calls SlidingFinish; a shorter one puts it back and calls SlidingFaild.
 */
public class SlidingRelativeLayout extends RelativeLayout {
	public static boolean mIsSliding;
	private OnTouchActivitySlidingListener mListener;
	private float mDownY;

	public interface OnTouchActivitySlidingListener {
		void SlidingFinish();

		void SlidingFaild();
	}

	public SlidingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnTouchActivitySlidingListener(OnTouchActivitySlidingListener listener) {
		mListener = listener;
	}

	/**
	 * Watches every touch before the children see it, since the pager consumes them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mIsSliding) {
			float dy = Math.min(0, ev.getRawY() - mDownY);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				setTranslationY(dy);
				break;
			case MotionEvent.ACTION_UP:
				setTranslationY(0);
				if (mListener != null && -dy > getHeight() / 3f) {
					mListener.SlidingFinish();
				} else if (mListener != null) {
					mListener.SlidingFaild();
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
