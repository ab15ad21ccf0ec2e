/*
 * Copies a library bundled under /assets/ on the class path into a target folder and returns the
 * destination path. Assets are stored with altered extensions, .jar as .jaar and .so as .soo, and
 * each copy is written under its plain name. A destination file that already exists is returned as
 * it is, without being checked or copied again.
 */
package com.cmcc.sso.dynamic;

import android.content.Context;

import com.cmcc.sso.sdk.util.LogUtil;
import com.cmcc.sso.sdk.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 动态库相关工具方法
 *
 */
public class AssetUtils {

    /**
     * 此方法用于动态加载库，将 assets 中的文件释放到指定目录
     * @return 释放后的文件路径
     */
    public static String extractAsset(Context context, String nativeLibraryName,
                                      File applicationNativePath) {

        String assetName = null;

        // assets 中的文件以 .jaar / .soo 为扩展名保存
        if (nativeLibraryName.contains(".jar")) {
            assetName = nativeLibraryName.replace(".jar", ".jaar");
        }

        // Both checks run on the original name, so a name holding both extensions keeps only the
        // .so rewrite: lib.so.jar becomes lib.soo.jar.
        if (nativeLibraryName.contains(".so")) {
            assetName = nativeLibraryName.replace(".so", ".soo");
        }
        LogUtil.debug("input asset name: " +  assetName);
        LogUtil.debug("output asset name: " +  nativeLibraryName);

        File libDestPath = new File(applicationNativePath, nativeLibraryName);
        // There is no size or content check here, so replacing a library requires deleting the old
        // copy first.
        if (libDestPath.exists()) {
            return libDestPath.getPath();
        }

        InputStream iStream = null;
        FileOutputStream libOutput = null;

        try {
            // getResourceAsStream returns null for a missing asset, and copyStream then throws
            // into the catch below.
            iStream = AssetUtils.class.getResourceAsStream("/assets/" + assetName);
            libOutput = new FileOutputStream(libDestPath);
            copyStream(iStream, libOutput);
        } catch (Exception e) {
            LogUtil.error("copy " + nativeLibraryName + " failed");
            // Deleting the partial output keeps the exists shortcut above from reusing a truncated
            // file on the next call.
            libDestPath.delete();

            e.printStackTrace();
        } finally {
            StreamUtils.close(iStream);
            StreamUtils.close(libOutput);
        }

        // The path is returned even when the copy failed; its partial file is deleted, so callers
        // must check that the file exists.
        return libDestPath.getPath();
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It leaves both streams open for the caller's
     * finally block.
     */
    private static void copyStream(InputStream iStream, OutputStream libOutput) throws IOException {
        byte[] buf = new byte[1024];
        int count;
        while ((count = iStream.read(buf)) != -1) {
            libOutput.write(buf, 0, count);
        }
    }

}
