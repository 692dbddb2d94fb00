/*
 * Reads an Android system property by calling the hidden android.os.SystemProperties.get through
 * reflection, with no compile-time dependency on that class.
 */
package com.dralero.mid.imp.socketimp;

import java.lang.reflect.Method;

class PropertiesUtil {
	/**
	 * 读取Android系统属性，未设置时返回null
	 */
	public static String getSystemProperties(String key) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			String value = (String) get.invoke(null, key);
			// get returns an empty string for an unset key; that case, null and any reflection
			// failure all come back as null.
			return value == null || value.isEmpty() ? null : value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
