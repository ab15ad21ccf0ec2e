/*
 * Turns package broadcasts into a request to AoeService naming the package, its app id and whether
 * it was added. An added package's app id is read from its manifest meta-data, while any other
 * action counts as a removal and takes the app id from the stored AoeVersion record for that
 * package.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;

/**
 * An app with the SDK added registers its app id with AoeService; one removed unregisters it.
 */
public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null) {
			return;
		}
		String pkg = intent.getData().getSchemeSpecificPart();
		boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
		String appId = null;
		if (added) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
				String meta = info.metaData == null ? null : info.metaData.getString("appid_with_aoe");
				// Keeps what lies between the first "(" and the last character, so "x(42)" gives
				// "42". Without a "(" only the last character is dropped.
				appId = meta == null ? null : meta.substring(meta.indexOf("(") + 1, meta.length() - 1);
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
		} else {
			AoeVersion version = AoeVersionDao.getInstance(context).getByPkgName(pkg);
			appId = version == null ? null : version.getAppId();
		}
		// A package with no app id, or no stored record, never reaches AoeService.
		if (appId == null) {
			return;
		}
		Intent service = new Intent("com.synolor.aoe.package.connect");
		service.setClassName(context.getPackageName(), "com.cmcc.aoe.AoeService");
		service.putExtra("flag", added ? "packageAdd" : "packageRemove");
		service.putExtra("appId", appId);
		service.putExtra("packageName", pkg);
		context.startService(service);
	}
}
