/*
 * Routes third-party push work for the app. createCallback builds a platform-specific TPCallback
 * by reflection from a platform name. handleIntent reads the extras on an incoming Intent and then
 * initialises push, re-reports stored platform info, saves and reports a newly received token, or
 * retries a token that was not reported. State is shared through AoiPushSetting preferences and
 * through ThirdpartyOsDao rows keyed by the manifest app id, and every report goes out through
 * AoiSDK.postTPInfo. The extra keys it reads are the ones TPUtil.handleToken and
 * startService2InitTpPush put on their service intents.
 */
package com.cmcc.aoe.tp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.db.ThirdpartyOsDao;
import com.cmcc.aoe.db.OsInfo;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.util.Log;

public class TPManager {
    private static TPManager instance = new TPManager();
    private final String tag = "TPManage";

    public TPManager() {

    }

    public static TPManager getInstance() {
        return instance;
    }

    /**
     * Maps a platform name, matched case-sensitively by the switch, to a class name and
     * instantiates that class through its no-argument constructor. It returns null for an empty or
     * unknown name, for a class that cannot be loaded or built, or for an object that is not a
     * TPCallback.
     */
    public TPCallback createCallback(String tpName) {

        if (TextUtils.isEmpty(tpName)) {
            return null;
        }

        String callbackName = "";
        switch (tpName) {
            case "Color":
                callbackName = "com.cmcc.aoe.tp.oppo.OPPOCallback";
                break;
            case "EMUI":
                callbackName = "com.cmcc.aoe.tp.huawei.HuaweiCallback";
                break;
            case "FLYME":
                callbackName = "com.cmcc.aoe.tp.flyme.FlymeCallback";
                break;
            case "MIUI":
                callbackName = "com.cmcc.aoe.tp.xiaomi.XiaomiCallback";
                break;
            case "Funtouch":
                callbackName = "com.cmcc.aoe.tp.vivo.VIVOCallback";
                break;
        }

        if (TextUtils.isEmpty(callbackName)) {
            return null;
        }

        try {
            Log.showTestInfo(tag, "tp classname=" + callbackName);
            Object object = Class.forName(callbackName).newInstance();
            if (object != null && object instanceof TPCallback) {
                return (TPCallback) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.showTestInfo(tag, "bind tp error=" + e);
        }
        return null;
    }

    /**
     * Proceeds only when the intent carries the init extra, whatever its value, or push is enabled
     * in preferences. Example: the intent from TPUtil.handleToken has init set to false, so it
     * gets in even with push disabled. It then skips initialisation and, because it carries the
     * token extra, goes to postTokenInfo instead of checkTokenFlag.
     */
    public void handleIntent(Context context, Intent intent) {
        boolean pushFlag = AoiPushSetting.PstSharedPreferences.isTpPushEnabled(context);
        if (intent.hasExtra("key_init_tp_push") || pushFlag) {//判断是否开启三方推送
            String osTypeStr = AoiPushSetting.PstSharedPreferences.getTpPushType(context);//本地的三方平台名称
            String localTPToken = AoiPushSetting.PstSharedPreferences.getTPToken(context);//本地的tpToken
            boolean isInit = intent.getBooleanExtra("key_init_tp_push", false);

            // An empty error flag means no error was recorded by the previous initialisation, so
            // initialisation may run again.
            boolean lastInitOk = TextUtils.isEmpty(AoiPushSetting.PstSharedPreferences.getTPPushErrorFlag(context));//为true时，表示上一次初始化成功
            String myAppId = TPUtil.getMyAppidFromManifest(context);

            if (isInit && lastInitOk) {//需要初始化且没有错误标记时，初始化三方推送
                AoiSDK.getInstance().initThirdpartyPush(context);
            }

            //本地发生了更新，需要重新上报
            boolean isUpdate = intent.hasExtra("key_update_tp_flag");
            // When isUpdate is true, checkTokenFlag skips its retry, so the re-post here is not
            // followed by a second post of the same row.
            if (isUpdate) {
                postOsInfo(context, myAppId, osTypeStr);
            }

            //收到三方推送返回的token，需要上报
            if (intent.hasExtra("key_pose_tp_token")) {
                Log.d(tag, "post tp token");
                postTokenInfo(context, osTypeStr, myAppId, localTPToken, intent.getStringExtra("tptoken"));
            } else {
                //判断tp token是否上报成功
                checkTokenFlag(context, isUpdate, isInit, osTypeStr, myAppId);
            }
        }
    }

    /**
     * Sets the stored row's flag to 0 and, unless the update returns -1, sets the post flag to
     * "1". The stored platform app id and token are posted with flag 0 even if the update fails,
     * and nothing happens when no row exists for the app id.
     */
    private void postOsInfo(Context context, String myAppId, String osTypeStr) {
        ThirdpartyOsDao dao = ThirdpartyOsDao.getInstance(context);
        OsInfo osInfo = dao.getOsByAppid(myAppId);
        if (osInfo != null) {
            int rowId = dao.updateFlag(myAppId, 0);
            if (rowId != -1) {//数据更新成功
                AoiPushSetting.PstSharedPreferences.setTPPostFlag(context, "1");
            }
            AoiSDK.getInstance().postTPInfo(osTypeStr, myAppId, osInfo.getTpAppId(), osInfo.getTpToken(), 0);
            Log.showTestInfo("TPManage", "post os SUCCEED ,updateFlag");
        }
    }

    /**
     * 保存并上报tptoken
     */
    private void postTokenInfo(Context context, String osType, String appId,
                               String localTPToken, String token) {

        // Without a platform type there is no branch to choose, so nothing is saved.
        if (TextUtils.isEmpty(osType))
            return;

        ThirdpartyOsDao dao = ThirdpartyOsDao.getInstance(context);
        //需要重新提交渠道商信息
        if (!TextUtils.isEmpty(token) && !token.equals(localTPToken)) {
            // Only a non-empty token that differs from the saved one gets this far. The token is
            // saved, the post flag is cleared, and the token is inserted and posted with flag -1,
            // which is the value checkTokenFlag looks for when it retries.
            AoiPushSetting.PstSharedPreferences.setTPToken(context, token);
            AoiPushSetting.PstSharedPreferences.setTPPostFlag(context, "");

            // An osType outside these three branches still has its token saved and its post flag
            // cleared, but nothing is inserted or posted.
            if ("MIUI".equals(osType)) {
                String[] xiaomiAppid2Key = TPUtil.getInstance().getXiaomiAppid2keyFromManifest(context);
                dao.insert(osType, appId, null,
                        xiaomiAppid2Key[0], xiaomiAppid2Key[1], token);

                AoiSDK.getInstance().postTPInfo(osType, appId,
                        xiaomiAppid2Key[0], token, -1);
            } else if ("EMUI".equals(osType)) {
                String huaweiAppId = TPUtil.getHuaweiAppidFromManifest(context);
                dao.insert(osType, appId, null, huaweiAppId, null, token);

                AoiSDK.getInstance().postTPInfo(osType, appId,
                        huaweiAppId, token, -1);
            } else if ("FLYME".equals(osType)) {
                String[] flymeAppid2Key = TPUtil.getFlymeAppidAndkeyFromManifest(context);
                dao.insert(osType, appId, null,
                        flymeAppid2Key[0], flymeAppid2Key[1], token);

                AoiSDK.getInstance().postTPInfo(osType, appId,
                        flymeAppid2Key[0], token, -1);
            }
        }
    }

    /**
     * Retries only for a plain intent, meaning neither update nor init, while the token flag
     * preference is empty. It re-posts the stored row when its flag is still -1 and its token is
     * non-empty.
     */
    private void checkTokenFlag(Context context, boolean isUpdate, boolean isInit, String osTypeStr,
                                String myAppId) {
        boolean tpTokenFlag = TextUtils.isEmpty(AoiPushSetting.PstSharedPreferences.getTPTokenFlag(context));//为true时，表示上一次上报成功
        if (!isUpdate && tpTokenFlag && !isInit) {
            ThirdpartyOsDao tpDao = ThirdpartyOsDao.getInstance(context);
            //存在未上报成功的记录且token不为空时，重新上报
            OsInfo osInfo = tpDao.getOsByAppid(myAppId);
            if (osInfo != null && osInfo.getFlag() == -1) {
                String token = osInfo.getTpToken();
                if (!TextUtils.isEmpty(token))
                    AoiSDK.getInstance().postTPInfo(osTypeStr, myAppId,
                            osInfo.getTpAppId(), token, -1);
            }
            Log.showTestInfo(tag, "check tpTokenFlag");
        }
    }
}
