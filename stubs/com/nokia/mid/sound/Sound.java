/*
 * Stand-in for the Nokia sound API's tone player (a device), which no registry serves. It sounds
 * nothing; a played tune counts as playing for 10 ms per data byte, or until stop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int length;
    private long endTime;
    private boolean stopped = true;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        stopped = true;
        length = data == null ? 0 : data.length;
    }

    public void play(int loop) {
        stopped = false;
        endTime = System.currentTimeMillis() + 10L * length * Math.max(loop, 1);
    }

    public void stop() {
        stopped = true;
    }

    public int getState() {
        if (stopped || System.currentTimeMillis() >= endTime) return SOUND_STOPPED;
        return SOUND_PLAYING;
    }
}
