/*
 * Eager singleton. getVersion re-reads Build.MODEL on each call and matches it case-insensitively;
 * a null model yields 1.
 */
package com.dralero.mid.util;

import android.os.Build;

/**
 * 终端版本：V8终端为2，其他为1
 */
public class VersionHelper {
	private static final VersionHelper instance = new VersionHelper();

	public static VersionHelper getInstance() {
		return instance;
	}

	public int getVersion() {
		return Build.MODEL != null && Build.MODEL.toUpperCase().contains("V8") ? 2 : 1;
	}
}
