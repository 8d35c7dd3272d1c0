/*
 * Builds the server URLs and API paths the app uses from the host set in ConfigureContants.
 * HTTP_SERVER_ROOT joins the host, the application name and "/webapi", and TEST_ADDR and ADD_CARD
 * extend it into full URLs.
 */
package com.privovia.workersign.global;

public class GlobalContants {

	public static final String APPLICATION = "gomeetsign";

	public static final String APPLICATION_PARAM = "gomeetsign/webapi";// 参数

	public static final String HTTP_SERVER =
			ConfigureContants.HTTP_SERVER_HOST;// 用户工程地址

	public static final String HTTP_SERVER_PRO = HTTP_SERVER + "/" + APPLICATION;// 工程根地址
	public static final String HTTP_SERVER_ROOT = HTTP_SERVER_PRO + "/webapi";// 工程根地址
	/**
	 * These endpoint constants are relative paths with no host. Callers such as SignFra pass them
	 * to WebUtil rather than joining them with HTTP_SERVER_ROOT here.
	 */
	public static final String QUERY_SCOPE_PROJECT = "subproject/project/queryScopeProjectV2";// 查工程接口
	public static final String QUERY_FACEID = "facesign/employees/insertEmployeesFaceSign/v3";// 人脸签到信息存入接口
	public static final String VERSION_CHECK = "versionCheck/versionCheckFace";   // 版本检查

	public static final String TEST_ADDR = HTTP_SERVER_ROOT + "/testApi";// 测试地址
	public static final String ALIPY_IMAGE_URL = "http://pic-bucket.example";        // 图片地址


	//添加卡的地址
	public static final String ADD_CARD = HTTP_SERVER_ROOT + "/ac/acard";    //添加卡的地址

	// 身份证签到接口
	public static final String QUERY_WORKER_BYIDNUMBER =  "facesign/employees/insertEmployeesFaceSignByIdCard/v3";

}
