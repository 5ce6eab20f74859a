/*
 * Draws nine circles in a centred square grid and turns a touch drag into an ordered list of
 * circle ids. Touch events add ids to the shared selection and report each one to the listener. On
 * release, a copy of the selection goes to onGestureFinished, which compares it with the answer
 * strings and counts failures. onDraw reads the same selection and the last touch point to draw
 * the filled circles and lines. Subclasses can override onGestureFinished and read the protected
 * listener.
 */
package com.evdaro.trms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. Blocks are numbered 1 to 9, row by row; touching and dragging selects them.
 * On release the selected ids are compared with the answer and the listener hears the result;
 * more unmatched tries than the boundary also call onUnmatchedExceedBoundary.
 */
public class GestureLockViewGroup extends View {
	protected OnGestureLockViewListener mListener;
	private List<Integer> mSelected = new ArrayList<Integer>();
	private String[] mAnswer;
	/**
	 * A failure is reported once the count goes above this value. With 5, that is the sixth
	 * unmatched try since the last reset; a match does not reset the count.
	 */
	private int mUnMatchBoundary = 5;
	private int mUnMatchCount;
	/**
	 * A value of -1 means no finger is on the view; onDraw draws the trailing line only for a
	 * non-negative x.
	 */
	private float mTouchX = -1, mTouchY = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnGestureLockViewListener {
		void onBlockSelected(int cId);

		void onGestureEvent(boolean matched);

		void onUnmatchedExceedBoundary();
	}

	public GestureLockViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(6);
	}

	public void setOnGestureLockViewListener(OnGestureLockViewListener listener) {
		mListener = listener;
	}

	public void setAnswer(String[] answer) {
		mAnswer = answer;
	}

	/**
	 * Changing the boundary also restarts the failure count.
	 */
	public void setUnMatchExceedBoundary(int boundary) {
		mUnMatchBoundary = boundary;
		mUnMatchCount = 0;
	}

	/**
	 * Clears only the drawing; the unmatched count is kept.
	 */
	public void reset() {
		mSelected.clear();
		mTouchX = mTouchY = -1;
		invalidate();
	}

	private float cell() {
		// One cell is a third of the shorter side, so the grid stays square. A 300x450 view gives
		// cells of 100.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int id) {
		// The leftover width is split on both sides, and the column is (id-1)%3. For id 5 in a
		// 300x450 view, x = 0 + 100·1.5 = 150.
		return (getWidth() - 3 * cell()) / 2 + cell() * ((id - 1) % 3 + 0.5f);
	}

	private float centerY(int id) {
		// The row is (id-1)/3 with integer division. For id 5 in a 300x450 view, y = 75 + 100·1.5
		// = 225.
		return (getHeight() - 3 * cell()) / 2 + cell() * ((id - 1) / 3 + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch clears any earlier drawing before its own block is checked.
			reset();
			// fall through: the touched block is selected too
		case MotionEvent.ACTION_MOVE:
			mTouchX = event.getX();
			mTouchY = event.getY();
			for (int id = 1; id <= 9; id++) {
				// A block counts as hit within 0.35 of a cell from its centre, slightly more than
				// the drawn radius of 0.3. Ids already chosen are skipped, so each id appears at
				// most once, in the order touched.
				if (!mSelected.contains(id) && Math.hypot(mTouchX - centerX(id), mTouchY - centerY(id)) < cell() * 0.35f) {
					mSelected.add(id);
					if (mListener != null) {
						mListener.onBlockSelected(id);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mTouchX = mTouchY = -1;
			// A touch that hit no block reports nothing.
			if (!mSelected.isEmpty()) {
				// A copy is passed so the receiver keeps its list after the next touch clears
				// mSelected.
				onGestureFinished(new ArrayList<Integer>(mSelected));
			}
			break;
		}
		invalidate();
		// Returning true keeps the move and up events of this gesture coming to this view.
		return true;
	}

	/**
	 * Compares the finished drawing with the answer and tells the listener.
	 */
	protected void onGestureFinished(List<Integer> selected) {
		// A match needs the same length and each answer string equal to the decimal id at that
		// position. For example, {"1","5","9"} matches a drawing 1→5→9 but not 9→5→1.
		boolean matched = mAnswer != null && mAnswer.length == selected.size();
		for (int i = 0; matched && i < selected.size(); i++) {
			matched = mAnswer[i].equals(String.valueOf(selected.get(i)));
		}
		// With no listener, nothing is reported and failures are not counted.
		if (mListener == null) {
			return;
		}
		mListener.onGestureEvent(matched);
		// The pre-increment counts this failure before the comparison. Once the count passes the
		// boundary, it restarts from zero.
		if (!matched && ++mUnMatchCount > mUnMatchBoundary) {
			mUnMatchCount = 0;
			mListener.onUnmatchedExceedBoundary();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int id = 1; id <= 9; id++) {
			// Selected blocks are filled cyan; the others are outlined in white.
			mPaint.setStyle(mSelected.contains(id) ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setColor(mSelected.contains(id) ? Color.CYAN : Color.WHITE);
			canvas.drawCircle(centerX(id), centerY(id), cell() * 0.3f, mPaint);
		}
		mPaint.setColor(Color.CYAN);
		for (int i = 1; i < mSelected.size(); i++) {
			canvas.drawLine(centerX(mSelected.get(i - 1)), centerY(mSelected.get(i - 1)),
					centerX(mSelected.get(i)), centerY(mSelected.get(i)), mPaint);
		}
		// The line from the last block to the finger shows only while a finger is down.
		if (!mSelected.isEmpty() && mTouchX >= 0) {
			int last = mSelected.get(mSelected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
		}
	}
}
