// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// A phone shows a modal message; here the text goes to standard output.
package com.nttdocomo.ui;

public class Dialog {
    private final String title;
    private String text = "";

    public Dialog(int type, String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show() {
        System.out.println(title.isEmpty() ? text : title + ": " + text);
    }
}
