/*
 * Tracks one held key as a bit in keyBits, mapping device key codes to bit indexes with keyToIndex
 * and stamping pressTime on each press.
 */
package com.fs.arpg;

public final class KeyState {
    int keyBits;
    private long pressTime;
    long holdTime;

    /**
     * Digit keys '0' to '9' (codes 48 to 57) map to 0 to 9, '*' to 15 and '#' to 16; the listed
     * negative codes map to 10 to 14, 17 and 18, and any other code to -1.
     */
    public static int keyToIndex(int keycode) {
        switch (keycode) {
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            case -3:
                return 10;
            case -1:
                return 11;
            case -4:
                return 12;
            case -2:
                return 13;
            case -5:
                return 14;
            case -6:
                return 17;
            case -7:
                return 18;
            case 35:
                return 16;
            case 42:
                return 15;
            default:
                return -1;
        }
    }

    public final void pressKey(int keyCode) {
        int index;
        if ((index = keyToIndex(keyCode)) < 0) {
            return;
        }

        // Clearing keyBits first means only the latest key's bit is set after a press, and
        // pressTime is refreshed on every recognised press.
        keyBits = 0;
        if ((keyBits & (1 << index)) != 0) {
            return;
        }
        keyBits |= 1 << index;
        pressTime = System.currentTimeMillis();
    }

    public final boolean isKeyDown(int index) {
        if (((keyBits & (1 << index)) != 0)) {
            return true;
        } else {
            return false;
        }
    }
}
