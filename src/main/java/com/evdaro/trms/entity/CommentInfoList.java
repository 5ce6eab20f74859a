/*
 * Pairs a resource string with a list kept as one raw string.
 */
package com.evdaro.trms.entity;

public class CommentInfoList {

	public String resource;
	public String list;
}
