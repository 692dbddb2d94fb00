/*
 * Empty Felica device class whose no-argument constructor does nothing.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.FelicaDevInf;

class FelicaDevSocketImp implements FelicaDevInf {
	public FelicaDevSocketImp() {
	}
}
