package com.dralero.stubs;

/**
 * The simulated smart card of the stand-ins: a SELECT by name (00 A4 04 00 Lc AID) answers an
 * FCI built from the AID sent (6F L 84 Lc AID 90 00); any other instruction answers 6D 00.
 */
public final class SimulatedCard {
    private SimulatedCard() {
    }

    public static byte[] answer(byte[] apdu) {
        if (apdu.length < 5 || apdu[1] != (byte) 0xA4) {
            return new byte[] {0x6D, 0x00};
        }
        int lc = Math.min(apdu[4] & 0xff, apdu.length - 5);
        byte[] fci = new byte[lc + 6];
        fci[0] = 0x6F;
        fci[1] = (byte) (lc + 2);
        fci[2] = (byte) 0x84;
        fci[3] = (byte) lc;
        System.arraycopy(apdu, 5, fci, 4, lc);
        fci[lc + 4] = (byte) 0x90;
        return fci;
    }
}
