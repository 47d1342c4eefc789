// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import host.Launcher;

public class Display {

    public static void setCurrent(Canvas canvas) {
        Launcher.current = canvas;
    }

    public static int getWidth() {
        return Launcher.SCREEN_SIZE;
    }

    public static int getHeight() {
        return Launcher.SCREEN_SIZE;
    }
}
