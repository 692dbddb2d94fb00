/*
 * Memory card contract for this card type; it declares no methods.
 */
package com.dralero.mid.inf;

public interface MEMAT24C02CardDevInf {
}
