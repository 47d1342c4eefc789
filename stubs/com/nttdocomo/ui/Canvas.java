// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import host.Launcher;

import java.awt.image.BufferedImage;

public abstract class Canvas {
    final BufferedImage frame = new BufferedImage(Launcher.SCREEN_SIZE, Launcher.SCREEN_SIZE, BufferedImage.TYPE_INT_RGB);

    public Graphics getGraphics() {
        return new Graphics(this);
    }

    public abstract void paint(Graphics g);

    public void processEvent(int type, int param) {
    }

    public void setSoftLabel(int which, String label) {
        Launcher.softLabels[which] = label;
        Launcher.refresh();
    }
}
