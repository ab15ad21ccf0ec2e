/*
 * Prepares and loads code shipped in assets. extractAndLoad creates the download folder, extracts
 * the named dex and a version-specific jar into it through AssetUtils, runs each through
 * FileUtils.processExtractedFile, and then passes the dex path to injectDex. injectDex checks the
 * context and the file before handing the path and a private ssodex folder to DexInjector, and it
 * logs failures rather than throwing them.
 */
package com.cmcc.sso.dynamic;

import android.content.Context;

import com.cmcc.sso.sdk.common.Config;
import com.cmcc.sso.sdk.util.FileUtils;
import com.cmcc.sso.sdk.util.LogUtil;
import com.cmcc.sso.sdk.util.VersionUtils;

import java.io.File;

/**
 * 动态加载
 *
 */
public class DexLoader {

    /**
     * 释放并加载 dex
     */
    public static void extractAndLoad(Context ctx, String dex) {

        File dir = new File(Config.getContextDownloadDir(ctx));
        if (!dir.exists()) {
            // mkdir creates only the last level of the path, so the parent of the download folder
            // must already exist.
            dir.mkdir();
        }
        //将 dex 复制到下载目录下
        String dexPath = AssetUtils.extractAsset(ctx, dex, dir);
        FileUtils.processExtractedFile(ctx, new File(dexPath));

        String jarPath = AssetUtils.extractAsset(ctx,
                VersionUtils.getAssetName(ctx, Config.getVersionNum()), dir);
        FileUtils.processExtractedFile(ctx, new File(jarPath));

        //加载dex
        injectDex(ctx, dexPath);
    }

    /**
     * 动态加载 dex 对象
     */
    public static void injectDex(Context ctx, String assetDexPath) {

        if (ctx == null) {
            LogUtil.error("context is null");
            return;
        }

        File patchFile = new File(assetDexPath);
        // This catches a failed extraction, which deletes its partial file but still returns the
        // path.
        if (!patchFile.exists()) {
            LogUtil.error(assetDexPath + " is null");
            return;
        }

        try {
            DexInjector.inject(assetDexPath, ctx.getDir("ssodex", 0)
                    .getAbsolutePath());
        } catch (Exception exception) {
            LogUtil.error("inject " + assetDexPath + " failed");
            exception.printStackTrace();
        }
    }

}
