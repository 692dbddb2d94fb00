/*
 * Empty contract that declares no methods for implementers to provide.
 */
package com.dralero.mid.inf;

public interface HsM1CardInf {
}
