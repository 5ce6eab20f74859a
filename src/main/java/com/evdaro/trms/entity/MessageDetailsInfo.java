package com.evdaro.trms.entity;

public class MessageDetailsInfo {

	//资讯的id
	public String information_id;
	//资讯的标题
	public String name;
	//内容
	public String content;
	//资讯缩略图路径
	public String thumb;
	//资讯图片路径
	public String pic;
	//添加时间
	public String datetime;
	//资讯来源
	public String article_source;
	//点赞数
	public String praise_num;
	//评论数
	public String comment_num;
}
