/*
 * Plays a bouncing drop on an attached view, falling from targetY pixels above down to rest. When
 * the fall ends, the view is moved to x 0, y 0 and no further animation starts. The shared
 * listener would only restart the fall if the 150 ms rise finished.
 */
package com.evdaro.trms.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.Timer;

public class Jumper2 {

	private Animation mAniDown;
	private Animation mAniUp;
	private View mView;
	private SwitchAnimationListener mSwitchListener;

	/**
	 * @param annimationDuration
	 *            动画时间
	 * @param targetY
	 *            跳高的高度
	 */
	public Jumper2(int annimationDuration, int targetY) {
		mAniDown = new TranslateAnimation(0, 0, -targetY, 0);
		mAniUp = new TranslateAnimation(0, 0, 0, -targetY);
		mAniDown.setInterpolator(new BounceInterpolator());
		mAniUp.setInterpolator(new DecelerateInterpolator());
		mAniDown.setDuration(annimationDuration);
		mAniUp.setDuration(150);

		mSwitchListener = new SwitchAnimationListener();
		mAniDown.setAnimationListener(mSwitchListener);
		mAniUp.setAnimationListener(mSwitchListener);
	}

	public void attachToView(View view) {
		// With a null view, each later animation end returns early and does nothing.
		this.mView = view;
		if (this.mView != null) {
			this.mView.startAnimation(mAniDown);
		}
	}

	private class SwitchAnimationListener implements Animation.AnimationListener {
		Timer timer;
		Handler mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					mView.startAnimation(mAniUp);
				}
				return false;
			}
		});

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (mView == null) {
				return;
			}

			if (animation == mAniUp) {
				if (mView != null) {
					// The fall is started again right after a rise ends, which gives the
					// rise-then-fall pair.
					mView.startAnimation(mAniDown);
				}
				return;
			}
			if (animation == mAniDown) {

				// setX and setY place the view's visual left and top at its parent's origin,
				// whatever position the layout gave it.
				mView.setX(0);
				mView.setY(0);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
