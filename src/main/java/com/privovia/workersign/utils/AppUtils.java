/*
 * Reads the installed app's versionName, falling back to ConfigureContants.VERSION_NAME when the
 * package manager cannot find the package.
 */
package com.privovia.workersign.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.privovia.workersign.global.ConfigureContants;

public class AppUtils {

	/**
	 * @return 清单里的 versionName
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return ConfigureContants.VERSION_NAME;
		}
	}
}
