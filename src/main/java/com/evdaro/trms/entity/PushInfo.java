package com.evdaro.trms.entity;

public class PushInfo {

	//通知id
	public String id;
	//类型
	public String type;
	//消息标题
	public String title;
	//消息简介
	public String description;
	//缩略图路径
	public String thumb;

}
