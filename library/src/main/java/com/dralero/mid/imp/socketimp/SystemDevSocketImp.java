/*
 * System device class whose constructor only runs the AbstractDev constructor.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.SystemDevInf;

/**
 * 系统设备实现类
 */
class SystemDevSocketImp extends AbstractDev implements SystemDevInf {
	public SystemDevSocketImp() throws Exception {
		super();
	}
}
