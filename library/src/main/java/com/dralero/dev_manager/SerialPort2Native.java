/*
 * An empty public class with no fields or methods.
 */
package com.dralero.dev_manager;

public class SerialPort2Native {
}
