/*
 * Describes one downloaded image: its id, picture, wallpaper id, page order and name.
 */
package com.evdaro.trms.entity;

public class DownloadChildInfo {
	public String id;
	public String pic;
	// 壁纸ID
	public String screen_id;
	// 多幅序
	public String pageid;
	// 图片地址
	public String name;
}
