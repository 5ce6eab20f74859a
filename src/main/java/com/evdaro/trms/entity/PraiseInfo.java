/*
 * Names something to praise by a type code and an id, both strings.
 */
package com.evdaro.trms.entity;

public class PraiseInfo {

	/**
	 * 1.代表资讯2.代表提问3.代表壁纸4.回答5.评论
	 */
	public String resoucetype;
	public String resouceid;
}
