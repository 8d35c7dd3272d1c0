/*
 * Holds fixed app settings: the app name, server host, version-check source type, file provider
 * authority and the phone model prefixes listed for face focus checks.
 */
package com.privovia.workersign.global;

public class ConfigureContants {
	
	public static final String                APP_NAME   = "工友签到-G";					// APP名字

	// 服务器地址
	public static final String HTTP_SERVER_HOST = "http://labor-sign.example";

	
	public static final String VERSION_CHECK_SOURCE_TYPE = "82";

	public static final String AUTHORITIES_PROVIDER = "com.YYJZCloud." +
													  "workersign.fileProvider";// 头尾包名

	public static String VERSION_NAME = "0.0.0";

	//需要人脸对焦判断的机器
	public static final String[] needRoPhoneModelStrs = new String[]{
			"SM-",
			"GT-",
			"SCH-",
			"MIX 2"
	};


}
