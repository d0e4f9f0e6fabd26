/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves. A phone
 * supplies the real class and drives its motor; the emulator has none, so nothing vibrates. It is
 * left out of the MIDlet JAR.
 */
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
    }
}
