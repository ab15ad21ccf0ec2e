/*
 * Integer codes that tag push messages and events exchanged between the SDK and the push service.
 * Codes run from 1 to 72 with gaps, and callers such as AoeHelperInternal put them in a bundle's
 * "eventType" field.
 */
package com.cmcc.aoe.sdk;

public class AOEMessageType {
    /**
     * Request and reply codes sit next to each other (1/2, 7/8, 24/25, 68/69); the event reply 63
     * is the one that does not follow its request 60.
     */
    public final static int AOE_MESSAGE_REG = 1;
    public final static int AOE_MESSAGE_REG_RSP = 2;

    public final static int AOE_MESSAGE_NOTIFY = 5;

    public final static int AOE_MESSAGE_POST = 7;
    public final static int AOE_MESSAGE_POST_RSP = 8;

    public final static int AOE_MESSAGE_UNREG = 24;
    public final static int AOE_MESSAGE_UNREG_RSP = 25;

    public final static int AOE_MESSAGE_BIND_SERVICE = 21;
    public final static int AOE_MESSAGE_UNBIND_SERVICE = 22;

    public final static int AOE_MESSAGE_APP_REREG = 30;

    public final static int AOE_MESSAGE_EVENT_FORSDKINNER_CHECK = 22;

    public final static int AOE_MESSAGE_EVENT = 60;
    // 事件回应消息
    public final static int AOE_MESSAGE_EVENT_RSP = 63;
    // 事件状态消息
    public final static int AOE_MESSAGE_EVENT_STATE = 64;
    // 事件Tick消息，原样返回
    public final static int AOE_MESSAGE_EVENT_TICK = 65;
    // 第三方消息同步请求消息
    public final static int AOE_MESSAGE_EVENT_FIND_MYTOKEN = 66;

    public final static int AOE_MESSAGE_EVENT_TP_PUSH = 67;
    // 第三方保活TP消息
    public final static int AOE_MESSAGE_EVENT_HEARTBEAT = 68;
    public final static int AOE_MESSAGE_EVENT_HEARTBEAT_RSP = 69;
    // 手机网络检查
    public final static int AOE_MESSAGE_EVENT_CHECK_NETWORK = 71;
    // 第三方手机信息上报
    public final static int AOE_MESSAGE_EVENT_PHONE_INFO = 72;
}
