/*
 * Keeps a view hopping in a loop with two animations, a 150 ms decelerating rise and a bouncing
 * fall whose length the caller sets. One shared listener chains them. When the rise ends, the fall
 * starts at once. When the fall ends, a one-shot Timer waits a second and then posts to a Handler
 * that starts the rise again. Passing null to attachToView stops the loop at the next animation
 * end or pending restart.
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
import java.util.TimerTask;

/**
 * 伴随至少一个View，不断上下跳动
 * 
 */

public class Jumper {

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
	public Jumper(int annimationDuration, int targetY) {
		// The fall runs from targetY pixels above down to the rest position, and the rise is the
		// reverse. For example, targetY 20 moves the rise from 0 to -20.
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
		this.mView = view;
		if (this.mView != null) {
			this.mView.startAnimation(mAniDown);
		}
	}

	private class SwitchAnimationListener implements Animation.AnimationListener {
		Timer timer;
		/**
		 * The handler is built without a Looper, so it binds to the thread that constructs this
		 * Jumper. The restart therefore runs there instead of on the Timer's thread.
		 */
		Handler mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// attachToView(null) during the wait ends the loop here too.
				if (msg.what == 0 && mView != null) {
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
					mView.startAnimation(mAniDown);
				}
				return;
			}
			if (animation == mAniDown) {
				if (mView != null) {
					// A fresh Timer is needed for each landing because the previous one cancels
					// itself after firing once.
					timer = new Timer();
				}
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(0);
						// Ends the Timer's thread; the next landing makes a new Timer.
						timer.cancel();
					}
				}, 1000);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
