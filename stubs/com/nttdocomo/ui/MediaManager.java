// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;

public class MediaManager {

    public static MediaImage getImage(InputStream in) throws IOException {
        return new MediaImage(in.readAllBytes());
    }

    public static MediaSound getSound(InputStream in) throws IOException {
        return new MediaSound(in.readAllBytes());
    }
}
