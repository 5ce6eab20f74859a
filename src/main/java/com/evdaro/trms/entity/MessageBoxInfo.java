package com.evdaro.trms.entity;

public class MessageBoxInfo {

	//资源id
	public String resource_id;
	//资源类型
	public String resource_type;
	//资源名字
	public String name;
	//缩略图
	public String thumb;
	//添加时间
	public String datetime;
	//资源来源
	public String article_source;
	//壁纸文件大小
	public String file_size;
	//壁纸下载数量
	public String download_num;
}
