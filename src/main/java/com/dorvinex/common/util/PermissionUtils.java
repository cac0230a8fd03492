/*
 * Asks an activity to show the runtime dialog for external-storage write access and checks whether
 * that access is already granted. The answer to a request arrives in the activity's permission
 * callback under the requestCode the caller passed.
 */
package com.dorvinex.common.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {
	private static final String[] requiredPermissions = { 
		Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
	
	/**
	 * Activity.requestPermissions exists only from API 23, so callers on older versions must not
	 * reach this method.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void requestStoragePermission(AppCompatActivity context, int requestCode) {
		context.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	}

	public static boolean hasStoragePermission(Context context) {
		// ContextCompat performs the check on every API level, and the result is true only for
		// PERMISSION_GRANTED.
		return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}
}
