/*
 * Holds one comment's id, author, text, time and avatar as public strings.
 */
package com.evdaro.trms.entity;

public class CommentBoxInfo {

	public String comment_id;
	public String uid;
	public String uname;
	public String content;
	public String datetime;
	public String avatar;
}
