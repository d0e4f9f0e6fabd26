/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves. A phone
 * supplies the real class; this one only keeps the notes it is given, for the build and the
 * emulator. It is left out of the MIDlet JAR.
 */
package com.siemens.mp.game;

import java.io.ByteArrayOutputStream;

public class MelodyComposer {
    private int bpm;
    private final ByteArrayOutputStream notes = new ByteArrayOutputStream();

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    // Each note is kept as its tone and its length, in the order given.
    public void appendNote(byte tone, byte length) {
        notes.write(tone);
        notes.write(length);
    }

    public Melody getMelody() {
        return new Melody(bpm, notes.toByteArray());
    }
}
