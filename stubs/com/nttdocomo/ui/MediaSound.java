// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// No melody (.mld) can be played here: the sound keeps its bytes.
package com.nttdocomo.ui;

public class MediaSound {
    final byte[] melody;

    MediaSound(byte[] melody) {
        this.melody = melody;
    }

    /**
     * Empty here, while a DoJa phone's use() gets the sound ready to play.
     */
    public void use() {
    }
}
