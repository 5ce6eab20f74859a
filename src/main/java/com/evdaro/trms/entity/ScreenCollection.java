/*
 * One wallpaper record: id, config, name, cover, zip path, plus integer date, downloads, enable,
 * size, picture count.
 */
package com.evdaro.trms.entity;

public class ScreenCollection {
	//壁纸的id，联网请求会返回该参数
	public String id;
	//请求壁纸的完整输出结构
	public String config;
	//壁纸名称
	public String name;
	// 壁纸封面地址
    public String cover;
	//壁纸zip包路径，有多幅图片时使用
	public String zipfile;
	public Integer date;
	// 壁纸id
	public String screenId;
	public Integer download_num;
	public Integer enable;
	public Integer filesize;
	public Integer pic_num;
}
