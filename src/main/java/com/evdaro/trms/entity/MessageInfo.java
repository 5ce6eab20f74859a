/*
 * One news list item as public strings, filled by fastjson in HotMessage; Serializable with a
 * fixed version id.
 */
package com.evdaro.trms.entity;

import java.io.Serializable;

public class MessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	//资讯id
	public String information_id;
	//资讯标题
	public String name;
	//资讯摘要
	public String summary;
	//资讯图片路径
	public String thumb;
	//添加资讯时间
	public String datetime;
	//资讯来源
	public String article_source;
	//资讯点赞数目
	public String praise_num;
	//评论数
	public String comment_num;
}
