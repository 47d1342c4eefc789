// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// There is no backlight (device 0) or vibrator (device 1) here: their state is kept.
package com.nttdocomo.ui;

public class PhoneSystem {
    private static final int[] deviceStates = new int[2];

    public static void setAttribute(int device, int value) {
        deviceStates[device] = value;
    }
}
