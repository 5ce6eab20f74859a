package com.evdaro.trms.entity;

public class RecourseInfo {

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
}
