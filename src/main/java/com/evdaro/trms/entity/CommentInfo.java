/*
 * Holds one comment's fields as public strings, with p_uid and p_uname as well.
 */
package com.evdaro.trms.entity;

public class CommentInfo {

	public String comment_id;
	public String uid;
	public String uname;
	public String content;
	public String datetime;
	public String avatar;
	public String p_uid;
	public String p_uname;
	
	
}
