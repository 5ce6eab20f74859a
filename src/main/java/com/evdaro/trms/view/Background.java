package com.evdaro.trms.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * draw() scales the canvas from 0,0 so the bitmap fills the screen width and 15 pixels more than
 * the height. For example, a 480x800 bitmap on a 720x1280 screen gives factors 1.5 and 1.62.
 */
public class Background {

	/** 位图资源 */
	private Bitmap mBmpBackGround;
	/** 位图资源平移坐标 */
	private int mBgx, mBgy;
	/** 屏幕宽高 */
	public int mScreenW, mScreenH;
	
	
	/**
	 * 背景构造函数
	 * @param bmpBackGround 背景位图对象
	 * @param screenW 屏幕宽度
	 * @param screenH 屏幕高度
	 */
	public Background(Bitmap bmpBackGround ,int screenW, int screenH){
		mBmpBackGround = bmpBackGround;
		this.mScreenW = screenW;
		this.mScreenH = screenH ;
		// The offsets stay 0, because nothing in this class changes them.
		mBgx = 0 ;
		mBgy = 0 ;
	}
	
	/**
	 * 绘画函数
	 * @param canvas
	 * @param paint
	 */
	public void draw (Canvas canvas , Paint paint){
		/**
		 * 位图资源缩放（图片的缩放和位移）
		 * x,y轴缩放倍数 px,py 缩放中心
		 */
		canvas.scale((float)mScreenW/ mBmpBackGround.getWidth(), (float)(mScreenH + 15)/ mBmpBackGround.getHeight(),0,0);
		/**
		 * 绘画位图
		 * bitmap 位图对象
		 * left 位图左边坐标
		 * top   位图顶部坐标
		 * paint 画笔
		 */
		canvas.drawBitmap(mBmpBackGround, mBgx, mBgy, paint);
	}
	
	public void logic(){
		//无逻辑
	}
}
