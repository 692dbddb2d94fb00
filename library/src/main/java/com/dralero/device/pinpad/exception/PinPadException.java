/*
 * Checked exception for pin pad operations; the four string constants name failure kinds that
 * callers can pass as the message, and each constructor forwards to Exception.
 */
package com.dralero.device.pinpad.exception;

public class PinPadException extends Exception {

	public static final String OPEN_FAILS = "openFails";
	public static final String CLOSE_FAILS = "closeFails";
	public static final String CANCEL_FAILS = "cancelFails";
	public static final String PINPAD_CLOSED = "pinpadClosed";

	public PinPadException() {
		super();
	}

	public PinPadException(String message) {
		super(message);
	}

	public PinPadException(String message, Throwable cause) {
		super(message, cause);
	}

	public PinPadException(Throwable cause) {
		super(cause);
	}
}
