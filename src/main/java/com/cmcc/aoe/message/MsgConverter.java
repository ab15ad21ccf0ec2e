/*
 * Turns a queued AoeTask into the protocol message for its type: reg and uninstallApp become a
 * REG, post a POST, pushOn and pushOff a PSTA, and log a LOG. Each builder copies the task's
 * sequence into the message's MSEQ, and all but the log builder read the client's lid through
 * AoiPushSetting to identify this client. The static helpers build the semicolon-separated user
 * agent text sent with registration and a text summary of an OsInfo.
 */
package com.cmcc.aoe.message;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.aoe.cache.CacheManager;
import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.db.OsInfo;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.DeviceUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;

import java.util.HashMap;

public class MsgConverter{

    final String tag = "MsgConverter";

    /**
     * Returns null for install, uninstall, any other type and a null type, so callers must handle
     * getting no message.
     */
    public IAoiMessage convert(AoeTask task , Context context){
        if ("reg".equals(task.getType()) || "uninstallApp".equals(task.getType())){
            Log.showTestInfo(tag, "conver=type:" + task.getType());
            return createRegistration(task , context);
        }else if ("post".equals(task.getType())){
            return createPost(task , context);
        }else if ("pushOn".equals(task.getType()) || "pushOff".equals(task.getType())){
            return createPushStatus(task , context);
        }else if ("install".equals(task.getType()) || "uninstall".equals(task.getType())){
          // no message is built for these types
        }else if ("log".equals(task.getType())){
            return createLogMessage(task, context);
        }
        return null;
    }

    private  IAoiMessage createLogMessage(AoeTask task , Context context){
        LOG log=new LOG();
        log.setContent(task.getData());
        // The length field is capped at 2048 while the whole data array is still set as content:
        // 3000 bytes give a length of 2048, 100 bytes give 100.
        int  length=task.getData().length;
        if(length>=2048){
            log.setContentLength(2048);
        }else{
            log.setContentLength(length);
        }
        log.setLogType(1);
        // Integer.parseInt throws NumberFormatException when the sequence is not a decimal int,
        // and the same holds in every builder below.
        log.setMSEQ(Integer.parseInt(task.getSequence()));
        return log;
    }
    private IAoiMessage createPushStatus(AoeTask task ,Context context){
        PSTA psta = new PSTA();
        Log.showTestInfo(tag, "handPushstatus");
        String lid = AoiPushSetting.readLidFace(context, AoeUtil.checkAoeServiceConfig(context), null);
        ClientNumber clientNumber = new ClientNumber(ClientNumber.ClientNumberType.LID, lid);
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        // A single entry maps the app id to true for pushOn and to false for pushOff.
        map.put(task.getAppId(), "pushOn".equals(task.getType()));
        psta.setDst(map);
        psta.setMSEQ(Integer.parseInt(task.getSequence()));
        psta.setId(clientNumber);
        return psta;
    }
    private IAoiMessage createPost(AoeTask task, Context context){
        POST post = new POST();
        ClientNumber dst = new ClientNumber(ClientNumber.ClientNumberType.APPID,task.getAppId());
        post.setDst(dst);
        Log.showTestInfo(tag , "handpost");
        String lid = AoiPushSetting.readLidFace(context, AoeUtil.checkAoeServiceConfig(context), null);
        ClientNumber src = new ClientNumber(ClientNumber.ClientNumberType.LID, lid);
        post.setSrc(src);
        post.setDstAppid(task.getAppId());
        post.setMSEQ(Integer.parseInt(task.getSequence()));
        post.setTransMod(NotiPostBase.ASYNC);
        byte[] content = task.getData();
        // Content and its length are set only for non-empty data, so a null or empty array leaves
        // both unset.
        if (content != null && content.length > 0){
            post.setContent(content);
            post.setContentLength(content.length);
        }
        return post;
    }

    private  IAoiMessage createRegistration(AoeTask task , Context context){

        // With no stored gateway info the address stays empty, which forces the NoneNumber branch
        // below.
        String gwAddr = "";
        if (AoiPushSetting.readAoiGwInfo(context) != null){
            gwAddr = AoiPushSetting.readAoiGwInfo(context).getGwAddress();
        }
        Log.showTestInfo(tag, "===handinstall==" + context.getPackageName() + "," + task.getType());
        REG reg = RegFactory.getClientToAoiGateway(AoiPushSetting.readLidFace(context, AoeUtil.checkAoeServiceConfig(context), null),
                gwAddr, UserAgent.getUAfromString(buildUserAgent(context)));

        // The mobile branch adds the IMSI and the stored mobile key; if no key exists for this
        // gateway, CacheManager's refresh is called and the registration goes out without one.
        if (TextUtils.isEmpty(gwAddr)  || !SimUtil.isChinaMobileSim(gwAddr , context)){
            reg.setUserType(UserType.NoneNumber);
        }else {
            reg.setIMSI("IMSI="+SimUtil.getSubscriberId(context));
            reg.setUserType(UserType.Mobile);
            String mobileKey = AoiPushSetting.getMobileKey(context, gwAddr);
            if (!TextUtils.isEmpty(mobileKey)){
                reg.setMobileKey(mobileKey);
            } else {
                CacheManager.getInstance(context).refresh();
            }
        }
        // Only reg and uninstallApp reach here, so the else branch is app removal: app id X is
        // sent as -X, registration as +X.
        if ("reg".equals(task.getType())) {
            Log.showTestInfo(tag,"======plusappid");
            reg.setACCEPTED("+" + task.getAppId());
        } else {
            reg.setACCEPTED("-" + task.getAppId());
        }
        reg.setMSEQ(Integer.parseInt(task.getSequence()));
        reg.setAPN(AoeUtil.getActiveNetworkName(context));
        return reg;
    }
    
    public static String buildUserAgent(Context context){
        int width = DeviceUtil.getScreenWidth(context);
        int height = DeviceUtil.getScreenHeight(context);
        StringBuffer sb = new StringBuffer();
        // With a 1080 by 1920 screen this gives SCREEN=1080*1920; IMEI is added only when a
        // non-empty device id comes back.
        sb.append("AOIP=1.4.5;OS=" + Params.OS_NAME
                + ";DEV=" + AoeUtil.getDeviceModel() + ";SCREEN=" + width + "*" + height);
        String imei = AoeUtil.getDeviceId(context);
        if (!TextUtils.isEmpty(imei)){
            sb.append(";IMEI=" + imei);
        }

        // The log is written before INFO is appended, so the device JSON is not logged.
        Log.showTestInfo("UserAgent","generalAgent" + sb.toString());
        sb.append(";INFO=" + DeviceUtil.buildDeviceJson(context));
        return sb.toString();
    }

    public static String buildThirdpartyInfo(OsInfo osInfo){
    	StringBuffer sb = new StringBuffer();
    	// Fields are joined as key=value pairs split by semicolons; tpappkey is left out, and null
    	// fields appear as the text null.
    	sb.append("osname=" + osInfo.getOsName()
    			+ ";appid=" + osInfo.getAppId()
    			+ ";token=" + osInfo.getToken()
    			+ ";tpappid=" + osInfo.getTpAppId()
    			+ ";tptoken=" + osInfo.getTpToken());
    	Log.showTestInfo("generalThirdparty", "Thirdparty info " + sb.toString());
    	return sb.toString();
    }
}
