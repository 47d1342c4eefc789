// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
    final BufferedImage pixels;

    Image(BufferedImage pixels) {
        this.pixels = pixels;
    }
}
