package com.talrira.game;

/**
 * A row of the More dialog: a colour swatch, a title and a description.
 */
public class AboutListViewItem {

    final int colourRes;
    final String title;
    final String description;

    public AboutListViewItem(int colourRes, String title, String description) {
        this.colourRes = colourRes;
        this.title = title;
        this.description = description;
    }
}
