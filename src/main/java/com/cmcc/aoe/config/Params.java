/*
 * Holds the constants the push client shares: integer result and event codes, string keys for
 * bundles, JSON and intents, intent action names, DNS hosts and ports named after each
 * EnvConfig.Environment value, and timing limits. Everything is static and final, so nothing here
 * changes at run time. The only logic is ServiceType, which maps its four services to the integers
 * 1 to 4 and back. Several constants share one string value, so code using either name reads and
 * writes the same entry.
 */
package com.cmcc.aoe.config;

import android.os.Build;

public class Params {

    /**
     * Outcome codes in the hundreds. The group below is a second set with small values, and no two
     * codes in either group are equal, so one int names one outcome.
     */
    public final static int RESULT_POST_RESULT_SUCC = 200;
    public final static int RESULT_POST_RESULT_FAILD = 400;
    public final static int RESULT_PSTA_RESULT_SUCC = 210;
    public final static int RESULT_PSTA_RESULT_FAILD = 410;
    public final static int RESULT_MSG_UP_FULL = 500;
    public final static int RESULT_NO_NETWORK = 100;
    public final static int RESULT_NETWORK_CONN_UNAVAILABLE=110;

    /**
     * Second code set, spaced by ten from 10 to 90, with each tens value used exactly once.
     */
    public final static int POST_RESULT_FAILED = 60;
    public final static int POST_RESULT_SUCC = 40;
    public final static int PSTA_RESULT_SUCC = 30;
    public final static int PSTA_RESULT_FAILED = 50;
    public final static int TOKEN_RESULT_SUCC = 80;
    public final static int MSG_UP_FULL = 70;
    public final static int DATA_RESULT_SUCC = 90;
    public final static int NETWORK_CONN_UNAVAILABLE=10;
    public final static int NO_NETWORK = 20;

    public final static String REASON_MESSENGER_NULL = "reason_messenger_null";


    public final static String REBIND_AOE_VERSION = "rebind_aoe_version";
    public final static String UNREBIND_AOE_VERSION = "unrebind_aoe_version";


    /**
     * Gives each service a fixed integer. fromCode is a hand-written switch, not a search over
     * values(), so a new constant also needs a new case there or it can never be looked up.
     */
    public static enum ServiceType {
        DNS(1), PASS(2), LONG(3), SENDER(4);
        private ServiceType(int code) {
            this.code = code;
        }
        final int code;

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code outside 1 to 4, so callers must check the result before using
         * it; for example fromCode(3) gives LONG and fromCode(0) gives null.
         */
        public static ServiceType fromCode(int code) {
            switch (code) {
                case 1:
                    return DNS;
                case 2:
                    return PASS;
                case 3:
                    return LONG;
                case 4:
                    return SENDER;
                default:
                    return null;
            }
        }
    }

    public final static String TASK_ID_KEY = "taskId";
    public final static String MSG_ID_KEY = "msgId";
    public final static String APP_ID_KEY = "appId";
    public final static String MSG_SEQ_KEY = "msgSeq";
    public final static String MSG_TYPE_KEY = "msgType";
    public final static String MSG_DATA_KEY = "msgData";
    public final static String PASS_KEY_REG = "passkeyreg";
    public final static String NEED_ACK_KEY = "needAck";
    /**
     * 10 * 1000 * 60 = 600,000, which is ten minutes when read as milliseconds and fits easily in
     * an int.
     */
    public final static int DEFAULT_REG_INTERVAL = 10 * 1000 * 60;
    public final static String HEART_KEY = "heart";
    public final static String REG_KEY = "reg";
    public final static String PSTA_KEY = "psta";
    public final static String REPORT = "report";
    public final static String LOG_KEY = "log";
    public final static String POST_KEY = "post";
    public final static String NOTI_ACK_KEY = "notiAck";
    public final static String LOG_RESPONSE_KEY = "logRsp";
    public final static String REG_RESPONSE_KEY = "regRsp";
    public final static String PSTA_RESPONSE_KEY = "pstaRsp";
    public final static String NOTI_RESPONSE_KEY = "notiResp";
    public final static String POST_RESPONSE_KEY = "postRsp";
    public final static String DNS_REG = "dnsreg";

    public final static String SUBMIT = "submit";
    public final static String APP_DATA_SUBMIT = "appDataSubmit";
    public final static String CLIENT_NEDD_ACK_KEY = "clientNeedACK";
    public final static String DETAIL_MSGTYPE_KEY = "detailMsgType";
    public final static String CLIENT_POST_SYNC_KEY = "clientPostSync";
    public final static String APP_REG_SUCC = "appRegSucc";
    public final static String MSG_PROCESS_RESULT = "msgProcessResult";
    public final static String APP = "app";
    /**
     * Same string as APP_ID_KEY, so both names address one entry.
     */
    public final static String PACKAGE_ADDID = "appId";
    public final static String PACKAGE_ADD = "packageAdd";
    public final static String PACKAGE_NAME = "packageName";
    /**
     * Same value as PACKAGE_NAME on the line above.
     */
    public final static String PACKAGE_NAME_KEY = "packageName";
    public final static String PACKAGE_FLAG = "flag";
    public final static String APP_UNINSTALL = "uninstallApp";
    public final static String INFO_ONLINE = "onLine";
    public final static String INFO_OFFLINE = "offLine";
    public final static String NOTREG = "notReg";
    public final static String VERSIONS_INFO_ACTION = "AOI_VERSIONS_INFO_ACTION";
    public final static String VER_URL_KEY = "verUrl";


    public final static String ACKTIMEOUT = "ACKTIMEOUT";
    public final static String ACKRESPONSE = "ACKRESPONSE";

    // bundle key
    public static final String AOE_BUNDLE_KEY = "AOE";
    /**
     * Same string as AOE_ACTION_HEART_BREAT, so this bundle key and that action name cannot be
     * told apart by value.
     */
    public static final String BUNDLE_KEY_APPID = "com.synolor.aoe.prod.wakeupsys";
    public static final String BUNDLE_KEY_PACKAGENAME = "com.synolor.aoe.bundlekey.packname";
    public final static String DEVICE_TOKEN_KEY = "deviceToken";
    public final static String DATA_SMS_RECEIVED_AOE = "com.synolor.aoe.sms.reconnection";

    public final static String UNINSTALL_KEY = "uninstall";
    public final static String INSTALL_KEY = "install";

    public final static int MAX_SENDQUEUE_SIZE = 20;

    // app start or stop type
    public static final String AOE_AOI_START = "start";
    public static final String AOE_AOI_STOP = "stop";
    public static final String AOE_AOI_RESTART = "restart";

    /**
     * A compile-time true, so every branch guarded by it is kept in the build; a false value would
     * let the compiler drop those branches.
     */
    public static final boolean DBG = true;

    // sms
    public static final String CMCC_AOI_SMS_SERVICE_NUMBER_UP = "10600000";
    /**
     * Same number as CMCC_AOI_SMS_SERVICE_NUMBER_UP, so either name yields one service number.
     */
    public static final String SYNOLOR_AOI_SMS_SERVICE_NUMBER_UP = "10600000";

    /**
     * Ends with a period, as does GET_PID, which starts with this same text.
     */
    public static final String AOE_SERVICE_ACTION = "com.aoe.AOESERVICE.";
    public static final String GET_PID = "com.aoe.AOESERVICE.GET_PID.";

    public static final String AOE_EVENT = "com.cmcc.aoe.event";

    public static final String AOE_EVENT_TYPE = "com.cmcc.aoe.event.type";

    public static final String AOI_SERVER_IP_KEY = "IP";
    public static final String AOI_SERVER_PORT_KEY = "PORT";
    public static final String AOI_SERVER_SSLPORT_KEY = "SSLPORT";

    public static final String AOI_DES_KEY = "DES_KEY";

    public static final String AOI_SERVER_PASS = "AOI_SERVER_PASS";

    // dns
    public static final String CMCC_ENV_AOI_DNS_SERVER_IP = "dns.push.example";
    /**
     * A boxed Integer. The three other DNS ports below are each defined by chaining back to this
     * one, so changing it changes all four.
     */
    public static final Integer CMCC_ENV_AOI_DNS_SERVER_PORT = 6503;

    // dns
    public static final String SYNOLOR_TEST_ENV_AOI_DNS_SERVER_IP = "test.push.example";
    public static final Integer SYNOLOR_TEST_ENV_AOI_DNS_SERVER_PORT = CMCC_ENV_AOI_DNS_SERVER_PORT;

    // dns
    public static final String SYNOLOR_DEV_ENV_AOI_DNS_SERVER_IP = "dev.push.example";
    public static final Integer SYNOLOR_DEV_ENV_AOI_DNS_SERVER_PORT = SYNOLOR_TEST_ENV_AOI_DNS_SERVER_PORT;

    // dns
    public static final String SYNOLOR_ONLINE_ENV_AOI_DNS_SERVER_IP = "203.0.113.10";
    /**
     * Resolves to 6503 through the DEV and TEST ports; only the host string differs between the
     * four environments.
     */
    public static final Integer SYNOLOR_ONLINE_ENV_AOI_DNS_SERVER_PORT = SYNOLOR_DEV_ENV_AOI_DNS_SERVER_PORT;

    // actions
    public static final String AOE_ACTION_COLOSE_AOE = "com.aoe.action.TO_CLOSE_AOE";
    public static final String AOE_ACTION_STOP_AOE = "com.aoe.action.TO_STOP_AOESERVICE";
    public static final String AOE_ACTION_AOI_INFO = "com.cmcc.aoe.aoi_info";
    public static final String AOE_ACTION_AOI_KEY = "com.cmcc.aoe.aoi.key";
    public static final String AOE_ACTION_WAKEUP_APP_REBING = "com.aoe.action.WAKEUP_APP_REBIND";
    public static final String AOE_ACTION_HEART_BREAT = "com.synolor.aoe.prod.wakeupsys";
    public static final String AOE_ACTION_USER_PRESENT_CONNECT = "com.synolor.aoe.user.present.connect";
    public static final String AOE_ACTION_PACKAGE_ADD_CONNECT = "com.synolor.aoe.package.connect";
    public static final String AOE_ACTION_UNBIND_SERVICE = "com.cmcc.aoe.service.ServiceUnbind";
    public static final String AOE_ACTION_REBIND_SERVICE = "com.cmcc.aoe.service.ServiceRestartDone";
    public static final String AOE_ACTION_SEND_MSG_TIMEOUT = "com.synolor.aoe.prod.send.msg.timeout";

    public static final String AOE_ACTION_HEART_TIMEOUT = "com.synolor.aoe.prod.wakeupsys.timeout";
    public static final String AOE_ACTION_NOCARD_SLEEP = "com.synolor.aoe.nocard.sleep";
    public static final String AOE_ACTION_NOCARD_SLEEP_CLOSED = "com.synolor.aoe.nocard.sleep.closed";
    public static final String AOE_ACTION_ALLREG_TIMEOUT = "com.synolor.aoe.prod.wakeupsys.allregtimeout";
    public static final String AOE_ACTION_PASS_SLEEP = "com.synolor.aoe.pass.sleep";
    public static final String AOE_ACTION_DNS_SLEEP = "com.synolor.aoe.dns.sleep";
    public static final String AOE_ACTION_REG_SUCCESS = "com.aoe.action.REG_SUCCESS";
    public static final String AOE_ACTION_OPERATION_KEY = "com.cmcc.aoe.aoi.key.operation";
    public final static String AOE_ACTION_CANCEL_COMM_NOTI = "com.aoe.action.CANCEL_COMM_NOTI";

    /**
     * Same string as AOE_ACTION_HEART_TIMEOUT.
     */
    public static final String AOE_ACTION_HEART_TIMEOUT_KEY = "com.synolor.aoe.prod.wakeupsys.timeout";
    /**
     * Same string as AOE_ACTION_ALLREG_TIMEOUT.
     */
    public static final String AOE_ACTION_ALLREG_TIMEOUT_KEY_TYPE = "com.synolor.aoe.prod.wakeupsys.allregtimeout";
    public static final String AOE_SENDMESSAGE = "com.synolor.aoe.sendMessage";

    public final static String KEY_EVENT_TYPE = "eventType";
    public final static String IMSI = "IMSI";

    public final static String PUSH_ON = "pushOn";
    public final static String PUSH_OFF = "pushOff";


    // app
    public final static String KEY_APP_VERSION = "version";
    public final static String KEY_APP_ERROR_CODE = "errorCode";
    public final static String KEY_APP_STATE_DATA = "state";
    public final static String KEY_APP_NOTIFY = "notifyData";
    public final static String KEY_APP_ID = "appid";
    public final static String KEY_APP_TOKEN = "token";
    public final static String KEY_APP_POST_DATA = "postData";
    public final static String KEY_APP_PACKAGE = "package";
    public final static String KEY_APP_NOTI_PUSHTYPE = "PushType";
    public final static String KEY_APP_NOTI_PUSHPROPERTY = "PushProperty";
    public final static String KEY_APP_PROVIDER = "provider";
    public final static String KEY_INTENT = "intentKey";
    public final static String KEY_OPENID = "openid";
    public final static String KEY_POSE_TP_TOKEN = "key_pose_tp_token";
    public final static String KEY_UPDATE_TP_FLAG = "key_update_tp_flag";
    public final static String KEY_INIT_TP_PUSH = "key_init_tp_push";//初始化tp push

    public final static String PA_VERSION = "1.0";
    public final static String KEY_NETWORK_STATE = "key_network_state";
    public final static String KEY_NOTI_CLICk = "notiClick";
    public final static String NOTI_DATA_LEN_KEY = "notiDataLen";

    /**
     * Four-character tags; EMUI_PREFIX and MIUI_PREFIX differ only in their last digit.
     */
    public static final String EMUI_PREFIX = "TP01";

    public final static String MIUI_PREFIX = "TP00";

    public static final String AOE_PUSH_ACTIVITY_NAME = "com.cmcc.aoe.activity.AoePushActivity";


    // boot
    public final static int  BOOT_LOCK_SOCKET_PORT = 10658;
    /**
     * 30 * 1000 = 30,000, thirty seconds when read as milliseconds. It is declared long, unlike
     * the int TASK_TIMEOUT.
     */
    public final static long BOOT_WAIT_TIME = 30 * 1000;


    public static final String KEY_REBIND_REASON = "key_rebind_reason";
    public static final String KEY_WAKEUP_TYPE = "key_wakeup_type";


    // DNS REG interval
    public static final long DNS_REG_INTERVAL_TIME = 1 * 1000 * 8l;

    //connection status
    public static final int AOE_CMCC_DISCONNECT = 0;
    public static final int AOE_CMCC_CONNECT = 1;

    // os name
    public static final String OS_NAME = "android"+Build.VERSION.RELEASE;

    /**
     * 30 * 1000L = 30,000, thirty seconds as milliseconds, the same span as TASK_TIMEOUT.
     */
    public static final long ACT_RSP_TIMEOUT = 30*1000L;

    /**
     * A floor of 1,000, one second as milliseconds; DEFAULT_HEARTBEAT_INTERVAL below is 590 times
     * larger.
     */
    public static final long MIN_HEARTBEAT_INTERVAL = 1*1000L;

    /**
     * 590 * 1000L = 590,000, which is nine minutes and fifty seconds as milliseconds.
     */
    public static final long DEFAULT_HEARTBEAT_INTERVAL = 590*1000L;

    /**
     * Equal in value to ACT_RSP_TIMEOUT at 30,000 but typed int rather than long.
     */
    public static final int TASK_TIMEOUT = 30*1000;

    public static final String AOE_SERVICE_NAME = "com.cmcc.aoe.AoeService";


    /**
     * A twelve-digit identifier kept as a String, so comparisons must use equals rather than ==.
     */
    public static final String BUSINESS_APPID = "999999999998";
}
