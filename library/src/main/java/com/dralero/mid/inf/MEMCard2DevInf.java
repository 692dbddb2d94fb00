/*
 * Second memory card contract; it declares no methods for implementers.
 */
package com.dralero.mid.inf;

public interface MEMCard2DevInf {
}
