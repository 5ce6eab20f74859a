/*
 * Wallpaper fields as strings plus int fileLength and finished; Serializable without a declared
 * id, so field changes alter its computed one.
 */
package com.evdaro.trms.entity;

import java.io.Serializable;

public class ScreenInfo implements Serializable {

	public int fileLength;
	public int finished;
	public String id;
	public String list;
	public String name;
	public String pic_num;
	public String zipfile;
	public String date;
	public String filesize;
	public String download_num;
}
