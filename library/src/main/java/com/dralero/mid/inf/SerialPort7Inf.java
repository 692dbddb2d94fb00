/*
 * Serial port contract; it declares no methods for implementers.
 */
package com.dralero.mid.inf;

public interface SerialPort7Inf {
}
