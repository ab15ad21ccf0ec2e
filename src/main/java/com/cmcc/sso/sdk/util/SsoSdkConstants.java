/*
 * Gathers the SDK's shared constants in one interface: message codes, authentication modes, SIM
 * slot choices and numeric service ids. It also holds string codes for SMS purpose, business type,
 * security-code scenario and login type, handset labels, and the keys for named values and
 * response headers. Interface fields are implicitly public static final, and such primitive and
 * string constants are inlined into the code that uses them. A changed value therefore takes
 * effect only after that code is recompiled.
 */
package com.cmcc.sso.sdk.util;

/**
 * 常量定义类
 */
public interface SsoSdkConstants {
    /**
     * Message codes 1 to 3 cover showing progress, cancelling it and showing a dialog.
     */
    int MESSAGE_PROGRESS_SHOW = 1;

    int MESSAGE_PROGRESS_CANCEL = 2;

    int MESSAGE_DIALOG_SHOW = 3;

    /**
     * Authentication modes are typed short, unlike the int constants around them.
     */
    short AUTHN_ACCOUNT_SELECTED = 1;// 认证时使用选中号码

    short AUTHN_ACCOUNT_PASSWORD = 2;// 认证时使用用户所录号码和密码

    short AUTHN_ACCOUNT_SMSCODE = 3;// 认证时使用用户所录号码和短信验证码

    /**
     * Sets the SIM slot selector: 0 means default, and 1 or 2 picks a slot.
     */
    int SELECT_SIM_DEFAULT = 0;// 默认

    int SELECT_SIM_1 = 1;// 使用sim1

    int SELECT_SIM_2 = 2;// 使用sim2

    /**
     * Service ids run from 1 to 19 without gaps, then jump to 33 and 34 and to the security-code
     * ids 48, 40 and 41. Check the whole list before choosing a new id.
     */
    int SERVICE_AUTOLOGIN = 1;// 自动登录

    int SERVICE_CHECKAPPSIGN = 2;// 校验应用签名

    int SERVICE_GETTOKEN = 3;// 获取token

    int SERVICE_GETTOKENBYSELECTED = 4;// 使用选定的帐号获取token

    int SERVICE_GETTOKENBYPWD = 5;// 使用密码获取token

    int SERVICE_GETTOKENBYSMSCODE = 6;// 使用短信验证码获取token

    int SERVICE_GETACCOUNTLIST = 7;// 获取账号列表

    int SERVICE_CHANGEACCOUNT = 8;// 切换帐号

    int SERVICE_CLEANSSO = 9;// 清除sso框架

    int SERVICE_REGISTERUSER = 10;//用户注册

    int SERVICE_RESETPASSWORD = 11;//重设密码

    int SERVICE_CHANGEPASSWORD = 12;//修改密码

    int SERVICE_GETSMSCODE = 13;//获取验证码

    int SERVICE_CANCELLOGIN = 14; //取消登录

    int SERVICE_VALIDATECODE = 15;//校验动态验证码

    int SERVICE_DATASMSFORSELECT = 16; // 获取选号验证码 datasms

    int SERVICE_CHECKSMSCODE = 17; // 强身份验证-校验验证码

    int SERVICE_REGISTERFORRANDOM = 18; // 随机码方式注册

    int SERVICE_RESETPWDFORRANDOM = 19; // 随机码方式重置密码短信

    int SERVICE_SETCONNECTURL = 33; // 设置SSO服务器地址

    int SERVICE_CHECKCOMPATIBILITY = 34; // 校验系统兼容性

    // 密保扣服务
    int SERVICE_SET_SECCODE = 48; // 设置密保扣

    int SERVICE_QUERY_SECCODE_STATUS = 40; // 查询密保扣状态

    int SERVICE_VERIFY_SECCODE = 41; // 校验密保扣

    /**
     * SMS code purposes are strings rather than numbers: "0" to "2", plus "99" for other purposes.
     */
    String GET_SMSCODE_REGISTER = "0";// 取验证码（注册）

    String GET_SMSCODE_RESETPASSWORD = "1";// 取验证码（重置密码）

    String GET_SMSCODE_LOGIN = "2";// 取验证码（登录）

    String GET_SMSCODE_OTHER = "99";// 取验证码（其它）
    /**
     * Business types reuse the texts "1" and "2", which also appear among the SMS code purposes
     * with different meanings. A value's meaning depends on which set it is read against.
     */
    String BUSI_TYPE_REGISTER = "1"; // 1注册

    String BUSI_TYPE_RESETPWD = "2"; // 2重置密码

    String BUSI_TYPE_SMSLOGIN = "3"; // 3短信登录

    /**
     * Sets the security-code scenarios: "0" sets the code and "1" verifies it.
     */
    String TYPE_SECURITY_CODE_SET = "0"; // 密保扣应用场景：设置密保扣

    String TYPE_SECURITY_CODE_VERIFY = "1"; // 密保扣应用场景：校验密保扣

    /**
     * Login type codes are lower-case words rather than numbers.
     */
    String LOGIN_TYPE_DEFAULT = "default"; // 一键登录

    String LOGIN_TYPE_WAP = "wap"; // 一般登录

    String LOGIN_TYPE_MANNAL = "mannal"; // 非本机号码登录

    String LOGIN_TYPE_DATASMS = "datasms"; // 透传短信验证

    String LOGIN_TYPE_GBA = "gba"; // 密保扣登录

    String PHONE_HUAWEI = "huawei"; // 华为

    String PHONE_YULONG = ""; // 酷派

    String PHONE_TIANYU = ""; // 天语

    String PHONE_SANXING = "samsung"; // 三星

    String PHONE_HTC = ""; // 宏达

    String PHONE_IMSI = "IMSI"; // 默认

    /**
     * Keys are case-sensitive strings in mixed styles, such as "simState" beside "simno". Match
     * the exact value, not the constant name.
     */
    String VALUES_KEY_COMMANDID = "commandid";// 当前命令id

    String VALUES_KEY_NEXTCOMMANDID = "nextcommandid";// 下一个需要执行的命令

    String VALUES_KEY_THIRDCOMMANDID = "thirdcommandid";// 第三方应用自定义命令标识

    String VALUES_KEY_LASTUSERNAME = "lastusername";// 上次登录用户名

    String VALUES_KEY_APPID = "appid";// 必填	当前应用id

    String VALUES_KEY_APPKEY = "appkey";// 必填	关联appid的appkey

    String VALUES_KEY_PACKAGENAME = "packagename";// 必填	当前应用的包名

    String VALUES_KEY_TOKEN = "token";

    String VALUES_KEY_VALIDATE = "validate";

    String VALUES_KEY_SESSIONID = "sessionid";

    String VALUES_KEY_ISTEST = "istest";

    String VALUES_KEY_ISSIPAPP = "issipapp";// 第三方应用的app是否是SIP协议的应用

    String VALUES_KEY_SOURCEID = "sourceid";

    String VALUES_KEY_CONTENT = "content";// 透传短信

    String VALUES_KEY_SIMSTATE = "simState";// 当前设备sim卡状态

    String VALUES_KEY_NETWORKTYPE = "networkType";// 当前设备网络状态

    String VALUES_KEY_PHONENUM = "phoneNum";// 自己录入手机号

    String VALUES_KEY_CONNECTSMSPORT = "connectSmsPort";// 返回给第三方的发送短信端口

    String VALUES_KEY_AUTHNTYPE = "authntype";// 登录类型

    String VALUES_KEY_PHONETYPE = "phoneType";// 手机类型

    String VALUES_KEY_SIMNO = "simno";

    String VALUES_KEY_PASSWORD = "password";// 密码

    String VALUES_KEY_SQN = "sqn";// 时间戳

    String VALUES_KEY_DUALSIM = "dualsim";// 是否双卡手机

    String VALUES_KEY_DUALSIM_DATA = "dualsimData";// 是否双卡手机的详细数据

    String VALUES_KEY_IFSETSECURITYCODE = "ifsetsecuritycode"; // 是否存在密保扣

    String VALUES_KEY_TIMESTAMP = "timestamp"; // 时间戳

    String VALUES_KEY_ESIGN = "esign"; // esign

    String VALUES_KEY_SECDESCURL = "secdescurl"; // 获取密保因子URL

    /**
     * The key text "reqestNumber" is spelled differently from the constant name, so code matching
     * it must use this exact value.
     */
    String VALUES_KEY_REQ_NUMBER = "reqestNumber"; // 密码计数器

    String VALUES_KEY_IMEI = "imei"; // IMEI

    String VALUES_KEY_IMSI = "imsi"; // IMSI

    String VALUES_KEY_MANUFACTURER = "manufacturer"; // SIM卡制造商

    String VALUES_KEY_PASSID = "passid";

    String VALUES_KEY_ISMASTERPHONE = "isMasterPhone";

    String VALUES_KEY_SECCODE = "seccode";/*密保因子*/

    String VALUES_KEY_SIMID = "simId";

    String VALUES_KEY_USERLIST = "userlist";

    String VALUES_KEY_ISDEFAULT = "isdefault";

    String VALUES_KEY_SHOW_UNAME = "showuname";

    String VALUES_KEY_VALIDCODE = "validcode";

    String VALUES_KEY_ISDOULSIM = "isDoubleSim";// 是否是双卡双待 1:双卡双待 0 : 双卡单待 -1 未知情况

    String VALUES_KEY_RANDOMSSO = "randomsso";

    String VALUES_KEY_NEWPASSWORD = "newpassword";

    String VALUES_KEY_FILEDIR = "filedir"; // apk下载路径

    /**
     * The constant name ends in URI, but the key is "apkUrl".
     */
    String VALUES_KEY_APKURI = "apkUrl";

    String VALUES_KEY_NEW_VERSION = "new_version";

    String VALUES_KEY_NEW_HASH = "new_hash";

    String VALUES_KEY_NEW_URL = "new_url";

    String VALUES_KEY_SDKVERSION = "sdkVersion";

    String VALUES_KEY_EPACKAGE = "epackage";

    String VALUES_KEY_CONNECTURL = "connectUrl"; //SSO服务器地址

    String VALUES_KEY_CALLSTATE = "callState"; // 当前是否在电话中

    String VALUES_KEY_RESULT_CODE = "resultCode";

    String VALUES_KEY_RESULT_STRING = "resultString";

    /**
     * These two are names of response headers, not value keys.
     */
    String RESP_HEADER_KEY_UPGRADE_INFO = "upgrade_info";

    String RESP_HEADER_KEY_UPGRADE_SIGNATURE = "upgrade_signature";

    /**
     * Keys for the current log file index and the last log and last check times.
     */
    String VALUES_KEY_CURRENT_LOG_FILE_INDEX = "currentLogFileIndex";

    String VALUES_KEY_LAST_LOG_TIME = "lastLogTime";

    String VALUES_KEY_LAST_CHECK_TIME = "lastCheckTime";
}
