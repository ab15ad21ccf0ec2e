/*
 * Builds a list of user-installed apps from the PackageManager, each as an AppInfo holding label,
 * package name and icon. Packages flagged as system apps are left out, and the result keeps the
 * order the package list came in.
 */
package com.cmcc.aoe.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class AppListInfoUtil {
    private static String tag = "AppListInfoUtil";


    /**
     * Any exception ends the scan and returns the apps collected so far, which may be an empty
     * list. The method never returns null.
     */
    public static List<AppInfo> getInstalledAppList(PackageManager pm) {
        List<AppInfo> appinfos = new ArrayList<AppInfo>();
        try {
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                //过滤掉系统app
                if ((ApplicationInfo.FLAG_SYSTEM & packageInfo.applicationInfo.flags) != 0) {
                    continue;
                }
                AppInfo myAppInfo = new AppInfo();
                myAppInfo.setLabel(packageInfo.applicationInfo.loadLabel(pm).toString());
                myAppInfo.setPackageName(packageInfo.packageName);
                // An app whose icon loads as null is skipped. For the others, loadIcon runs a
                // second time to get the stored icon.
                if (packageInfo.applicationInfo.loadIcon(pm) == null) {
                    continue;
                } else {
                    myAppInfo.setIcon(packageInfo.applicationInfo.loadIcon(pm));
                    appinfos.add(myAppInfo);
                }
            }
        } catch (Exception e) {
        }
        return appinfos;
    }


    /**
     * Plain holder filled by getInstalledAppList. Its icon can be set but has no getter here.
     */
    public static class AppInfo {
        private Drawable icon;
        private String label;
        private String packageName;

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }


    }

}
