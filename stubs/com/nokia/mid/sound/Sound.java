// Stand-in for the phone's Nokia UI tone player com.nokia.mid.sound.Sound, a device that no
// registry serves. play() makes no sound: it writes one line to standard output instead.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    /**
     * The type is ignored and the data left unchecked, unlike Nokia's Sound, which rejects data it
     * cannot read.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        System.out.println("Sound: " + data.length + " byte tone, " + loops + " loop(s)");
    }
}
