// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Font {
    private static final Font DEFAULT = new Font(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12));

    final java.awt.Font face;

    private Font(java.awt.Font face) {
        this.face = face;
    }

    public static Font getFont(int type) {
        return DEFAULT;
    }

    public static Font getDefaultFont() {
        return DEFAULT;
    }

    public int getAscent() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(face).getAscent();
    }
}
