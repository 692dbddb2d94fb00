/*
 * Lazily created, process-wide LcdManager singleton. getInstance ignores its Context and is
 * synchronized, so concurrent first calls still create one instance.
 */
package com.dralero.mid.imp.socketimp;

import android.content.Context;

import com.dralero.mid.inf.LcdManager;

class LcdManagerImp implements LcdManager {
	private static LcdManagerImp instance;

	public static synchronized LcdManagerImp getInstance(Context context) {
		if (instance == null) {
			instance = new LcdManagerImp();
		}
		return instance;
	}
}
