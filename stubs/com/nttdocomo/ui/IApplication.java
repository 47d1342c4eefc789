// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

import host.Launcher;

public abstract class IApplication {

    public static IApplication getCurrentApp() {
        return Launcher.application;
    }

    public abstract void start();

    public void resume() {
    }

    // ends the application: unwinds its own thread, past the game's catch (Exception)
    public final void terminate() {
        throw new ThreadDeath();
    }

    public String getSourceURL() {
        return Launcher.sourceURL;
    }
}
