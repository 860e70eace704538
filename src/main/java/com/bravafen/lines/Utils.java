package com.bravafen.lines;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	/** Returns the manifest's android:versionCode, or 0 if the package can't be read. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException x) {
			Log.w(TAG, "Failed to read the version code. " + x.toString());
			return 0;
		}
	}
}
