/*
 * PIN pad contract for this model; it declares no methods.
 */
package com.dralero.mid.inf;

public interface XZF10PINPadInf {
}
