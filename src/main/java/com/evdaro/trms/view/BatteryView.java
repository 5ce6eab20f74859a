/*
 * Draws a white battery icon: a stroked body, a filled cap on the right tenth of the width, and an
 * inner bar whose length follows the power level. setPower clamps and stores the level, then asks
 * for a redraw.
 */
package com.evdaro.trms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline with a cap, filled to the level given by setPower.
 */
public class BatteryView extends View {
	private int mPower = 100;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.WHITE);
	}

	public void setPower(int power) {
		// Clamping to 0–100 keeps the bar inside the body. For example, 150 draws as 100 and -5
		// draws as 0.
		mPower = Math.max(0, Math.min(100, power));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = 2;
		float cap = getWidth() / 10f;
		float body = getWidth() - cap;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		canvas.drawRect(stroke, stroke, body - stroke, getHeight() - stroke, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(body, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, mPaint);
		// The bar spans the inner width, body − 4·stroke, scaled by the power level. In a 100px
		// wide view the body is 90, so at 50 the bar runs from 4 to 4 + 82·0.5 = 45.
		canvas.drawRect(stroke * 2, stroke * 2, stroke * 2 + (body - stroke * 4) * mPower / 100f,
				getHeight() - stroke * 2, mPaint);
	}
}
