/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves. A phone
 * supplies the real class and plays the tune; this one holds the tempo and notes it was built
 * from and makes no sound. It is left out of the MIDlet JAR.
 */
package com.siemens.mp.game;

public class Melody {
    final int bpm;
    final byte[] notes;

    Melody(int bpm, byte[] notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
    }
}
