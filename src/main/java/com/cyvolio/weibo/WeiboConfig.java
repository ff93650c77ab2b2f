/*
 * Holds shared constants for the Weibo sharing code: string keys, the Message.what codes that
 * WeiboShare's handler switches on, the request code for the Tencent authorization screen,
 * platform ids for WeiboShare.isAuthored, and the preference keys under which WeiboShare keeps
 * Sina and Tencent credentials.
 */
package com.cyvolio.weibo;

public class WeiboConfig {
	public static final int WEIBO_MAX_LENGTH = 140 ;
	
	
	public static final String WEIBO_CONTENT = "content" ;
	public static final String FILE_PATH = "file_path"; // file path, to show used by weibo SDK

	public static final String SHARETOWHERE = "sharetowhere"; // tell the receiver to choose the share tool
	
	public static final String TENCENT_TOKEN = "tencent_token" ;
	public static final String TENCENT_SECRET = "tencent_secret" ;

    public static final String START_BY = "start_by";
    public static final String START_BY_TASK_STATISTIC = "start_by_statistic";
    public static final String START_BY_TASK_DETAIL_PAGE = "start_by_detail_page";
	
	
	// 腾讯微博授权的MSG
	public static final int OAUTHOR_COMPELETE = 0x00000008; // 授权完成
	/**
	 * These codes from 0 to 9 are distinct, so each maps to one case in WeiboShare.MyHandler.
	 */
	public static final int NET_NOT_AWAILABLE = 0x00000001; // 网络未连接
	public static final int SEND_FAILED_REPEAT_OR_NOT = 0x00000002;
	public static final int SEND_FAILED = 0x00000003; // 发送失败
	public static final int SEND_SUCCESS = 0x00000004; 
	public static final int SEND_FAILED_ACCESSTOKEN_OVERTIME = 0x00000005; // accesstoken 过期
	/**
	 * Used as the requestCode of startActivityForResult when WeiboShare opens the Tencent
	 * authorization web view.
	 */
	public static final int TENCENT_REQ_CODE = 0x00000006; // 请求腾讯微博认证时的请求码
	public static final int TIME_OUT = 0x00000007; // 请求超时
	public static final int OAUTH_FALED = 0x00000000; 
	/**
	 * With TENCENT_WEIBO, selects the platform in WeiboShare.isAuthored, where any id other than
	 * SINA_WEIBO is checked as Tencent.
	 */
	public static final int SINA_WEIBO = 0x00000009;
	
	public static final int SHOWPIC = 10; // 附图片
	
	public static final int TENCENT_WEIBO = 11;
	
	// 保存在 preference 中 key值
	public static final String PREF_ID_SINA_TOKEN = "sina_token";
	/**
	 * clearSinaConfig writes "" to both Sina keys, and isSinaAuthored counts the account as
	 * authorized only when neither reads back empty.
	 */
	public static final String PREF_ID_SINA_SECRET = "sina_secret";
	
	/**
	 * Key for the OAuthV2 object that saveTencentOAuthResult writes and isTencentAuthored reads
	 * back.
	 */
	public static final String PREF_ID_TENCENT_OAUTH = "oauth";
	
}
