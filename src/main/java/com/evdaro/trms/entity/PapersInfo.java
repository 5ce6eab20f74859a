package com.evdaro.trms.entity;

public class PapersInfo {

	//壁纸的id
	public String id;
	//壁纸名字
	public String name;
	//壁纸图片
	public String thumb;
	//图片数量
	public String pic_num;
}
