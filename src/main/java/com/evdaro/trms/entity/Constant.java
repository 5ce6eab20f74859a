/*
 * Builds each server endpoint string once, when the class is first initialized, by appending a
 * fixed path to BASE_HOST. Callers append their own query strings, such as the page parameter the
 * list fragments add.
 */
package com.evdaro.trms.entity;

public class Constant {

	/**
	 * Read from the trms.host system property, with a built-in fallback. The property must be set
	 * before Constant is first used, because the strings below are joined only at class
	 * initialization and are never recomputed.
	 */
	public static final String BASE_HOST = System.getProperty("trms.host", "http://api.host.example/v2.0");
	
	/**
	 * The endpoints are non-final statics, so code can reassign one at run time and every later
	 * caller sees the new value.
	 */
	public static String messageHost = BASE_HOST
			+ "/api.php/information/information_list";
	
	public static String papersHost = BASE_HOST
			+ "/api.php/screen/screen_list";
	
	public static String messageDetailsHost = BASE_HOST
			+ "/api.php/information/information_detail";
	
	public static String registHost = BASE_HOST 
			+ "/api.php/user/register";
	
	public static String loginByEmailHost = BASE_HOST
			+ "/api.php/user/login_by_email";
	
	public static String loginBySocialHost = BASE_HOST
			+ "/api.php/user/login_by_social";
	
	public static String feedBackHost = BASE_HOST
			+ "/api.php/setting/feedback";
	
	public static String setUserInfoHost = BASE_HOST
			+ "/api.php/user/set_user_information";
	
	public static String searchPapersHost = BASE_HOST
			+ "/api.php/screen/search";
	
	public static String commentListByResourceHost = BASE_HOST
			+ "/api.php/comment/comment_list_by_resource";
	
	public static String commentAddHost = BASE_HOST
			+ "/api.php/comment/comment_add";
	
	public static String praiseAddHost = BASE_HOST
			+ "/api.php/praise/praise_add";
	
	public static String commentListHost = BASE_HOST
			+ "/api.php/comment/comment_list_by_user";
	
	public static String screenDetailsHost = BASE_HOST
			+ "/api.php/screen/screen_detail";

	public static String checkVersionHost = BASE_HOST
			+ "/api.php/setting/get_new_version";
	
	//删除点评
	public static String deleteCommentHost = BASE_HOST 
			+ "/api.php/comment/comment_delete";
	
	//设置、获取正在使用的壁纸
	public static String setUseScreenHost = BASE_HOST
			+ "/api.php/screen/set_use_screen";
	
	/**
	 * APPKEY
	 */
	public static String flurryAppKey = "YOUR_FLURRY_APP_KEY";
	
	//上传用户头像
	public static String uploadAvatarHost = BASE_HOST + "/api.php/user/upload_avatar";

    public static String downloadNumHost = BASE_HOST + "/api.php/screen/download_num";


}
