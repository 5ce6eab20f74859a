package com.evdaro.trms.entity;

public class LoginUserInfo {

	//用户的ID
	public String token;
	//修改次数
	public String login_num;
	//用户名
	public String name;
	//头像
	public String face;
	//对应功能号登录情况返回参数0是正确1是用户名或密码错误2是用户已存在3是验证码不对
	public int code;
}
