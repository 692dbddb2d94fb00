/*
 * Adds the getPinCmd hook, which supplies the command for a PIN read.
 */
package com.dralero.device.pinpad;

import com.dralero.device.pinpad.dao.PinPadListener;

public interface PinPadCallback extends PinPadListener {
	GetPINCmd getPinCmd();
}
