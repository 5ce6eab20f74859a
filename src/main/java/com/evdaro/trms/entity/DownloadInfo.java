/*
 * Record of a downloaded wallpaper: ids, name, image paths, enable flag and timestamp.
 */
package com.evdaro.trms.entity;

public class DownloadInfo {
	
	public String screen_id;
	public String name;
	public String pic;
	public String thumb;
	public String path;
	public Integer id;
	//壁纸是否被禁用
	public Integer enable;
	//时间戳
	public Integer time;
}
