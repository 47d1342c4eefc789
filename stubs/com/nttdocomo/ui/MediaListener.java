// Stand-in for the DoJa phone's type of the same name: just enough of it for the game to run on a desktop JVM.
package com.nttdocomo.ui;

public interface MediaListener {
    void mediaAction(MediaPresenter source, int type, int param);
}
