// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MediaImage {
    private final byte[] data;
    private Image image;

    MediaImage(byte[] data) {
        this.data = data;
    }

    public void use() throws IOException {
        BufferedImage pixels = ImageIO.read(new ByteArrayInputStream(data));
        if (pixels == null) {
            throw new IOException("not a GIF or JPEG image");
        }
        image = new Image(pixels);
    }

    public Image getImage() {
        return image;
    }
}
