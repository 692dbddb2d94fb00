package com.dralero.dev.error;

/**
 * Stand-in for the V8 terminal SDK's device error: carries the SDK's error id.
 */
public class DeviceBaseException extends Exception {
    private final int errorId;

    public DeviceBaseException(int errorId) {
        super("device error " + errorId);
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }
}
