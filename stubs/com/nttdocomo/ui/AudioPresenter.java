// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// No melody can be played here: the presenter keeps its state and, a fixed while after play(), reports
// "playback completed" to its listener from a thread of its own.
package com.nttdocomo.ui;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPresenter implements MediaPresenter {
    private static final int PLAYBACK_COMPLETED = 3;
    private static final int VOLUME = 4;
    private static final long MELODY_MILLIS = 1000;
    private static final Timer player = new Timer("melodies", true);

    private MediaListener listener;
    private MediaSound sound;
    private int volume = 100;
    private TimerTask playing;

    public static AudioPresenter getAudioPresenter(int port) {
        return new AudioPresenter();
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void setSound(MediaSound sound) {
        this.sound = sound;
    }

    public void setAttribute(int attribute, int value) {
        if (attribute == VOLUME) {
            volume = value;
        }
    }

    public synchronized void play() {
        stop();
        playing = new TimerTask() {
            public void run() {
                synchronized (AudioPresenter.this) {
                    if (playing != this) {
                        return;
                    }
                    playing = null;
                }
                if (listener != null) {
                    listener.mediaAction(AudioPresenter.this, PLAYBACK_COMPLETED, 0);
                }
            }
        };
        player.schedule(playing, MELODY_MILLIS);
    }

    public synchronized void stop() {
        if (playing != null) {
            playing.cancel();
            playing = null;
        }
    }
}
