/*
 * Draws a keypad of ten outlined circles labeled 1 to 9 and 0, plus a × label with no circle, and
 * turns touches into a four-digit entry. onDraw recomputes the layout from the canvas size on
 * every frame. handleDown maps a press to a digit and a highlight position. On release, the digit
 * is reported with its 1-based position and added to a list. After the fourth digit, the list is
 * handed out when mIsFirst is true, or else checked against the array set through setAnswer.
 * Pressing × reports a clear and restarts at position 1.
 */
package com.evdaro.trms.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evdaro.trms.R;

import java.util.ArrayList;

public class NumericKeyboard extends View {

	private int mNumberX = 0;

	private int mNumberY = 0;
	/**
	 * Column and row centers come from initData, so touches before the first draw are tested
	 * against all-zero centers and radius.
	 */
	private float[] mCenterXs = new float[3];
	private float[] mCenterYs = new float[4];
	private Paint paint;
	/**
	 * Holds the digit picked on the last press, or -1 when the press missed every key or hit ×.
	 * The release handler ignores -1.
	 */
	private int number = -1;
	private int screen_width = 0;
	private float circle_x;
	private float circle_y;
	/**
	 * The 1-based position that the next digit will take in the entry.
	 */
	private int index = 1;
	private ArrayList<Integer> mChooseList = new ArrayList<Integer>();
	private boolean mIsFirst;
	private String[] mAnswer;
	private OnNumberClick onNumberClick;

	private int type = -1;
	private int mTextColorDefault;
	private int mCircleColorDefault;
	private Context mContext;
	private int mCanvasWidth;
	private int mCanvasHeight;
	private int mRadius;
	private int mSpace;
	private int mTextSize;

	public boolean ismIsFirst() {
		return mIsFirst;
	}

	public void setmIsFirst(boolean mIsFirst) {
		this.mIsFirst = mIsFirst;
	}

	public void setOnNumberClick(OnNumberClick onNumberClick) {
		this.onNumberClick = onNumberClick;
	}

	public NumericKeyboard(Context context) {
		this(context, null);
	}

	public NumericKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs);
	}

	public NumericKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.NumericKeyboard, 0, 0);
		// Both default to the same grey.
		mCircleColorDefault = a.getColor(R.styleable.NumericKeyboard_circleColor, 0xffe0dbdb);
		mTextColorDefault = a.getColor(R.styleable.NumericKeyboard_keyTextColor, 0xffe0dbdb);
		a.recycle();
		paint = new Paint();
		paint.setColor(mCircleColorDefault);
	}

	/**
	 * Example with width 400 and height 500: mNumberX is 100, mRadius 50 and mSpace 25. Column
	 * centers are then 75, 200 and 325. Row centers are 88, 200, 312 and 425, since integer
	 * division makes mSpace / 2 equal 12.
	 */
	private void initData(Context context, int width, int height) {
		mNumberX = width / 4;
		mRadius = width / 8;
		mSpace = mRadius / 2;
		mNumberY = height / 5;
		mTextSize = mRadius;
		Log.d("mRadius", "" + mRadius);
		mCenterXs[0] = mNumberX - mSpace;
		mCenterXs[1] = mNumberX * 2;
		mCenterXs[2] = mNumberX * 3 + mSpace;

		mCenterYs[0] = mNumberY - mSpace / 2;
		mCenterYs[1] = mNumberY * 2;
		mCenterYs[2] = mNumberY * 3 + mSpace / 2;
		mCenterYs[3] = mNumberY * 4 + mSpace;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mCanvasWidth = canvas.getWidth();
		mCanvasHeight = canvas.getHeight();
		initData(mContext, mCanvasWidth, mCanvasHeight);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mCenterXs[0], mCenterYs[0], mRadius, paint);
		canvas.drawCircle(mCenterXs[1], mCenterYs[0], mRadius, paint);
		canvas.drawCircle(mCenterXs[2], mCenterYs[0], mRadius, paint);
		canvas.drawCircle(mCenterXs[0], mCenterYs[1], mRadius, paint);
		canvas.drawCircle(mCenterXs[1], mCenterYs[1], mRadius, paint);
		canvas.drawCircle(mCenterXs[2], mCenterYs[1], mRadius, paint);
		canvas.drawCircle(mCenterXs[0], mCenterYs[2], mRadius, paint);
		canvas.drawCircle(mCenterXs[1], mCenterYs[2], mRadius, paint);
		canvas.drawCircle(mCenterXs[2], mCenterYs[2], mRadius, paint);
		canvas.drawCircle(mCenterXs[1], mCenterYs[3], mRadius, paint);
		paint.setAntiAlias(true);
		paint.setColor(mTextColorDefault);
		paint.setTextSize(mTextSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT);

		// drawText's y is the baseline, so adding a third of the text size roughly centers each
		// glyph on its circle.
		canvas.drawText("1", mCenterXs[0], mCenterYs[0] + mTextSize / 3, paint);
		canvas.drawText("2", mCenterXs[1], mCenterYs[0] + mTextSize / 3, paint);
		canvas.drawText("3", mCenterXs[2], mCenterYs[0] + mTextSize / 3, paint);
		canvas.drawText("4", mCenterXs[0], mCenterYs[1] + mTextSize / 3, paint);
		canvas.drawText("5", mCenterXs[1], mCenterYs[1] + mTextSize / 3, paint);
		canvas.drawText("6", mCenterXs[2], mCenterYs[1] + mTextSize / 3, paint);
		canvas.drawText("7", mCenterXs[0], mCenterYs[2] + mTextSize / 3, paint);
		canvas.drawText("8", mCenterXs[1], mCenterYs[2] + mTextSize / 3, paint);
		canvas.drawText("9", mCenterXs[2], mCenterYs[2] + mTextSize / 3, paint);
		canvas.drawText("0", mCenterXs[1], mCenterYs[3] + mTextSize / 3, paint);
		canvas.drawText("×", mCenterXs[2], mCenterYs[3] + mTextSize / 3, paint);
		type =1;
		// Because type was set to 1 just above, this redraws the pressed key's outline in the
		// default circle color. It then zeroes the position so the next frame does not repeat it.
		if (circle_x > 0 && circle_y > 0) {

			if (type == 0) {
				paint.setStyle(Paint.Style.STROKE);// 设置为空心
				paint.setColor(0xffffff00);
				canvas.drawCircle(circle_x, circle_y, mRadius, paint);
			} else if (type == 1) {
				paint.setColor(mCircleColorDefault);
				canvas.drawCircle(circle_x, circle_y, mRadius, paint);
				circle_x = 0;
				circle_y = 0;
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touch = true;
		switch (event.getAction()) {
		// A press only records the hit, and the digit is reported on release. A cancelled gesture
		// therefore reports nothing, and other actions return false as unused.
		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			float y = event.getY();
			handleDown(x, y);
			break;
		case MotionEvent.ACTION_UP:
			type = 1;
			invalidate();
			if (onNumberClick != null) {
				// For presses 1, 2, 3, 4, the calls are onNumberReturn(1,1) through (4,4). The
				// first press clears the list, and the fourth completes the list [1,2,3,4] and
				// resets index to 1.
				if (number != -1) {
					Log.d("number", "" + number);
					onNumberClick.onNumberReturn(index, number);
					if (index == 4) {
						mChooseList.add(number);
						// The list object itself is passed, and it is cleared when the next
						// entry's first digit arrives.
						if (mIsFirst) {
							onNumberClick.getAnswerList(mChooseList);
						} else {
							onNumberClick.onAnswerCheck(checkAnswer(mAnswer, mChooseList));
						}
						index = 1;
					} else {
						if (index == 1) {
							mChooseList.clear();
						}
						mChooseList.add(number);
						index++;
					}
				}

			}
			setDefault();
			break;
		case MotionEvent.ACTION_CANCEL:// 图标滑开
			setDefault();
			break;
		default:
			touch = false;
			break;
		}
		return touch;
	}

	/**
	 * 将参数变量全部恢复默认值。
	 */
	private void setDefault() {
		circle_x = 0;
		circle_y = 0;
		type = -1;
		number = -1;
	}

	/**
	 * Each key is hit-tested as a square of side 2 × mRadius, checking the column first and then
	 * the row. With radius 50, x 100 falls in the 25..125 box of the 75 column. A press in a gap
	 * can set circle_x but leaves circle_y 0, which onDraw skips.
	 */
	private void handleDown(float x, float y) {
		if (mCenterXs[0] - mRadius <= x && x <= mCenterXs[0] + mRadius) {
			circle_x = mCenterXs[0];
			if (mCenterYs[0] - mRadius <= y && mCenterYs[0] + mRadius >= y) {
				circle_y = mCenterYs[0];
				number = 1;
			} else if (mCenterYs[1] - mRadius <= y && mCenterYs[1] + mRadius >= y) {

				circle_y = mCenterYs[1];
				number = 4;
			} else if (mCenterYs[2] - mRadius <= y && mCenterYs[2] + mRadius >= y) {

				circle_y = mCenterYs[2];
				number = 7;

			}
		} else if (mCenterXs[1] - mRadius <= x && x <= mCenterXs[1] + mRadius) {
			circle_x = mCenterXs[1];
			if (mCenterYs[0] - mRadius <= y && mCenterYs[0] + mRadius >= y) {
				circle_y = mCenterYs[0];
				number = 2;
			} else if (mCenterYs[1] - mRadius <= y && mCenterYs[1] + mRadius >= y) {

				circle_y = mCenterYs[1];
				number = 5;
			} else if (mCenterYs[2] - mRadius <= y && mCenterYs[2] + mRadius >= y) {

				circle_y = mCenterYs[2];
				number = 8;

			} else if (mCenterYs[3] - mRadius <= y && mCenterYs[3] + mRadius >= y) {
				circle_y = mCenterYs[3];
				number = 0;
			}
		} else if (mCenterXs[2] - mRadius <= x && x <= mCenterXs[2] + mRadius) {
			circle_x = mCenterXs[2];
			if (mCenterYs[0] - mRadius <= y && mCenterYs[0] + mRadius >= y) {
				circle_y = mCenterYs[0];
				number = 3;
			} else if (mCenterYs[1] - mRadius <= y && mCenterYs[1] + mRadius >= y) {
				circle_y = mCenterYs[1];
				number = 6;
			} else if (mCenterYs[2] - mRadius <= y && mCenterYs[2] + mRadius >= y) {
				circle_y = mCenterYs[2];
				number = 9;
			} else if (mCenterYs[3] - mRadius <= y && mCenterYs[3] + mRadius >= y) {
				// × resets the position but not the list, and number stays -1, so the release
				// reports no digit.
				if (onNumberClick != null) {
					onNumberClick.onNumberClear();
				}
				index = 1;

			}
		}
		type = 0;
		invalidate();
	}

	public interface OnNumberClick {
		void onNumberReturn(int i, int number);

		void onNumberClear();

		void getAnswerList(ArrayList<Integer> chooseList);

		void onAnswerCheck(boolean isPass);

	}

	public void setAnswer(String[] answer) {
		mAnswer = answer;
	}

	/**
	 * Compares values position by position over the length of answer, parsing each string as an
	 * integer. A non-numeric entry throws NumberFormatException, and a list shorter than the
	 * answer throws IndexOutOfBoundsException. Extra list items are ignored.
	 */
	public boolean checkAnswer(String[] answer, ArrayList<Integer> chooseList) {
		for (int i = 0; i < answer.length; i++) {
			if (Integer.valueOf(answer[i]) != chooseList.get(i)){
				return false;
				}
		}
		return true;
	}

}
