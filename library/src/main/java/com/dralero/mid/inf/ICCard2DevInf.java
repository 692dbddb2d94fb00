/*
 * Second IC card contract; it has no methods of its own.
 */
package com.dralero.mid.inf;

public interface ICCard2DevInf {
}
