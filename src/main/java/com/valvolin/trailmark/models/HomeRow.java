/*
 * Carries a row's int type, its title and its MediaItem cards, all set once in the constructor
 * with no setters. getItems returns the list that was passed in, so later changes to that list
 * show through.
 */
package com.valvolin.trailmark.models;

import java.util.List;

/**
 * One titled row of media cards on the Home tab.
 */
public class HomeRow {
    private int type;
    private String title;
    private List<MediaItem> items;

    public HomeRow(int type, String title, List<MediaItem> items) {
        this.type = type;
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<MediaItem> getItems() {
        return items;
    }
}
