/*
 * Reports whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as not installed.
 */
package jp.co.weltalin.android.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppLaunchUtils {
	
	private static final String logTag = AppLaunchUtils.class.getSimpleName();
	
	/**
	 * 指定のパッケージがインストール済みかどうかを返します。
	 * 
	 * @param context
	 * @param packageName
	 * @return インストール済みの場合はtrue、それ以外はfalse
	 */
	public static final boolean isPackageInstalled(Context context, String packageName) {
		
		// Starts true and turns false only on NameNotFoundException; other exceptions propagate.
		boolean returnVal = true;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			returnVal = false;
		}
		return returnVal;
	}
}
