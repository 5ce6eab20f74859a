/*
 * Draws a vertical strip of 27 labels (A to Z, then "?") over a translucent dark fill and turns
 * touches into label picks. dispatchTouchEvent maps the touch height to an index, stores it in
 * choose so onDraw bolds that label, reports the label to the listener on down and move, and shows
 * the attached TextView; up or cancel clears the pick and hides it. setTextView is expected before
 * the first touch, as down, move and other actions use that TextView directly.
 */
package com.evdaro.trms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evdaro.trms.utils.Tools;

public class SlideBar extends View {
    /**
     * Kept for the dip-to-pixel conversion of the label size in onDraw.
     */
    private Context mContext;
    /**
     * 可以显示的字母
     */
    public static String[] slide = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "?"};
    /**
     * 设置触摸的字符位
     */
    int choose = -1;
    /**
     * One Paint serves every label; onDraw resets it after each one.
     */
    private Paint paint = new Paint();
    /**
     * 设置是否要显得背景颜色
     */
    boolean showBkg = false;
    private TextView mTextGround;

    public SlideBar(Context context) {
        super(context);
        mContext = context;
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setTextView(TextView mTextGround) {
        this.mTextGround = mTextGround;
    }

    /**
     * 3.重绘画板，
     * <p/>
     * 根据slideBar的高度/字母的个数 = 每个字母占用的高度
     * <p/>
     * 获取每个字母的宽度。
     * <p/>
     * 文本的居中效果：
     * <p/>
     * 每个字母的宽度
     * <p/>
     * 用画笔打印出字母的宽度之后，被坐标轴0的点开始绘画文字，所以需要重新制定坐标轴。
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha 0x55 over black gives a see-through dark strip behind the labels.
        canvas.drawColor(Color.parseColor("#55000000"));
        // 获取slideBar的宽度和高度。
        int width = getWidth();
        int height = getHeight();
        // 获取到每个字母占用的高度 。
        int singleHeight = height / slide.length;

        // Each label gets a band of height / 27 pixels, rounded down, so a 550 px view gives 20 px
        // bands and leaves 10 px unused at the bottom.
        for (int i = 0; i < slide.length; i++) {
            // 画笔参数，画笔颜色 白色
            int mTextSize = Tools.dip2px(mContext, 16f);
            // These settings are applied again for each label because reset() at the end of the
            // pass clears them.
            paint.setTextSize(mTextSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            // 假如滑动到当前字母 (choose == i)
            if (i == choose) {
                paint.setFakeBoldText(true);
            }

            // 计算每个字母的位置 ， 计算他的中心点位置， 开始绘制 字母。
            float xPos = width / 2 - paint.measureText(slide[i]) / 2;
            // The baseline sits at the bottom of band i, e.g. 20 px bands and i = 2 give y = 60.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(slide[i], xPos, yPos, paint);
            paint.reset();
        }

        super.onDraw(canvas);
    }

    // 处理触摸事件，回调当前触摸的字母
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        // 记录上次的点击位置
        final int oldChoose = choose;
        final OnTouchLetterChangeListenner listener = changedListener;
        // 获取当前y坐标 / slideBar的高度 * 字母的个数 = 索引。
        int c = (int) (y / getHeight() * slide.length);

        // c is y / height * 27, cut toward zero, so y = 300 on a 540 px strip gives 15, "P";
        // touches past the bottom give 27 or more, and touches far enough above the top give
        // negative values.
        switch (action) {
            // Every unlisted action falls into default, which shows the overlay after 100 ms.
            default:
                // Shows the letter overlay 100 ms after any action not handled below.
                mTextGround.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTextGround.setVisibility(View.VISIBLE);
                    }
                }, 100);
                break;
            case MotionEvent.ACTION_DOWN:
                showBkg = true;
                // 假如当前触摸位置 != 上次触摸位置。 并且回调函数不为空
                if (oldChoose != c && listener != null) {
                    // Out-of-range values are clamped to "A" or "?" only for the callback; choose
                    // keeps its old value, so no label is bolded for them.
                    if (c >= 0 && c < slide.length) {
                        // 设置当前触摸点的索引。
                        choose = c;
                        // 重绘画板
                        invalidate();
                    }
                    // 假如在-1位置
                    else if (c < 0) {
                        // 表示 利用 A 字母索引  回调给Activity
                        c = 0;
                    }
                    // 假如在27的位置。
                    else if (c >= slide.length) {
                        // 利用 最后一个 ‘?’ 字母索引回调函数。
                        c = slide.length - 1;
                    }
                }
                // Fires on every down, even when the letter is unchanged.
                if (listener != null && c >= 0 && c < slide.length) {
                    listener.onTouchLetterChange(slide[c]);
                }

                mTextGround.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_MOVE:

                if (oldChoose != c && listener != null) {
                    if (c >= 0 && c < slide.length) {
                        // 设置当前触摸点的索引。
                        choose = c;
                        // 重绘画板
                        invalidate();
                    }
                    // 假如在-1位置
                    else if (c < 0) {
                        // 表示 利用 A 字母索引  回调给Activity
                        c = 0;
                    }
                    // 假如在27的位置。
                    else if (c >= slide.length) {
                        // 利用 最后一个 ‘?’ 字母索引回调函数。
                        c = slide.length - 1;
                    }
                }
                // Fires on every move event, so a finger held inside one band reports the same
                // letter many times.
                if (listener != null && c >= 0 && c < slide.length) {
                    listener.onTouchLetterChange(slide[c]);
                }

                mTextGround.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resetting choose to -1 unbolds every label and makes the next touch count as a
                // change.
                showBkg = false;
                choose = -1;
                invalidate();
                if (mTextGround != null) {
                    mTextGround.setVisibility(View.GONE);
                }
                break;
        }

        // Consumes every event; since super.dispatchTouchEvent is never called, this view's
        // onTouchEvent is not reached from here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    // 为滑动条设置监听接口。
    private OnTouchLetterChangeListenner changedListener;

    /**
     * 设置监听接口。
     *
     * @param listenner
     */
    public void setOnTouchLetterChangeListenner(
            OnTouchLetterChangeListenner listenner) {
        // With no listener, touches still show the overlay, but choose is never updated and no
        // label is bolded.
        this.changedListener = listenner;
    }

    /**
     * 定义了一个事件监听接口。
     */
    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(String s);
    }

}
