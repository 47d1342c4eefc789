// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import host.Launcher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
    public static final int FLIP_NONE = 0;
    public static final int FLIP_HORIZONTAL = 1;

    private final Canvas owner;
    private final Graphics2D g;
    private int flipMode = FLIP_NONE;

    Graphics(Canvas owner) {
        this.owner = owner;
        g = owner.frame.createGraphics();
    }

    public static int getColorOfRGB(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public void setFlipMode(int mode) {
        flipMode = mode;
    }

    public void drawImage(Image image, int x, int y) {
        drawImage(image, x, y, 0, 0, image.pixels.getWidth(), image.pixels.getHeight());
    }

    // a flip mirrors the part inside its own rectangle on the screen
    public void drawImage(Image image, int dx, int dy, int sx, int sy, int width, int height) {
        BufferedImage source = image.pixels;
        int left = Math.max(sx, 0);
        int top = Math.max(sy, 0);
        int right = Math.min(sx + width, source.getWidth());
        int bottom = Math.min(sy + height, source.getHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int x1 = dx + left - sx;
        int x2 = dx + right - sx;
        // Any other mode draws unflipped in this stub, though DoJa also defines vertical flips.
        if (flipMode == FLIP_HORIZONTAL) {
            x1 = dx + width - (left - sx);
            x2 = dx + width - (right - sx);
        }
        g.drawImage(source, x1, dy + top - sy, x2, dy + bottom - sy, left, top, right, bottom, null);
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb));
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void drawString(String text, int x, int baseline) {
        g.drawString(text, x, baseline);
    }

    public void setFont(Font font) {
        g.setFont(font.face);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // the phone's power key ends the application at its next frame
    public void lock() {
        // Unlike DoJa, where lock begins a batch of drawing that unlock then shows, lock here
        // locks nothing and only ends the thread once the launcher is closing.
        synchronized (owner) {
            if (Launcher.closing) {
                throw new ThreadDeath();
            }
        }
    }

    public void unlock(boolean show) {
        if (show && Launcher.current == owner) {
            synchronized (Launcher.screen) {
                Launcher.screen.getGraphics().drawImage(owner.frame, 0, 0, null);
            }
            Launcher.refresh();
        }
    }
}
