package com.fenvoto.niurentang;

/**
 * Server address, server error codes, preference keys and other fixed names.
 */
public class Const {
	/**
	 * API base, ending where the first query parameter follows. It carries an explicit port
	 * (HttpUtil.uploadFileByte opens a Socket on it). Set with the system property niurentang.host.
	 */
	public static String HOST = System.getProperty("niurentang.host",
			"http://127.0.0.1:8765/api_v3/index.php?");

	/**
	 * Reverse geocoder base (FinishPersonalInfoActivity).
	 * Set with the system property niurentang.geocoder.
	 */
	public static String GEOCODER = System.getProperty("niurentang.geocoder",
			"https://api.map.baidu.com/geocoder");

	public static final String ACCOUNT_NOT_BOUND = "ACCOUNT_NOT_BOUND";
	public static final String USER_EXIST = "USER_EXIST";
	public static final String INVENT_CODE_MISSING = "INVENT_CODE_MISSING";
	public static final String INVENT_BY_SELF = "INVENT_BY_SELF";
	public static final String INVENTION_CODE_NOT_FOUND = "INVENTION_CODE_NOT_FOUND";

	public static final String EXCEPTION_JSON = "EXCEPTION_JSON";
	public static final String EXCEPTION_NET = "EXCEPTION_NET";
	public static final String EXCEPTION_UNKNOW = "EXCEPTION_UNKNOW";

	public static final String KEY_TAB_NAME = "tab_name";
	public static final String KEY_TAB_ID = "tab_id";
	public static final String KEY_LOGIN_TYPE = "login_type";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SINA_ID = "sina_id";
	public static final String KEY_WEIXIN_ID = "weixin_id";
	public static final String KEY_QQ_ID = "qq_id";
	public static final String KEY_LAST_SIGN_DATE = "last_sign_date";
	public static final String KEY_IS_FIRST_INPUT_INVITECODE = "is_first_input_invitecode";
	public static final String KEY_IS_FINISH_PERSONAL_INFO = "is_finish_personal_info";
	public static final String KEY_AUTO_PLAY_WIFI = "auto_play_wifi";
	public static final String KEY_HISTORY_INFO = "history_info";
	public static final String KEY_TOKEN_IDS = "token_ids";

	public static final String ACTION_DRAFT_UPDATE = "com.fenvoto.niurentang.ACTION_DRAFT_UPDATE";

	/** Folder under CommonUtils.getAppSaveDir() that holds the recordings. */
	public static final String PATH_VIDEO = "video";

	/** Screen name of the official account. */
	public static final String OFFICAL = "牛人堂官方";
	/** Role name of a verified niuren. */
	public static final String NIU_REN_TAG = "niuren";
}
