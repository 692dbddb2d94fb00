/*
 * Empty HSM device class whose no-argument constructor does nothing.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.HsmDevInf;

class HsmDevImp implements HsmDevInf {
	public HsmDevImp() {
	}
}
