/*
 * Update contract; it declares no methods for implementers to provide.
 */
package com.dralero.mid.inf;

public interface UpdateM3Inf {
}
