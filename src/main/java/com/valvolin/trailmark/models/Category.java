/*
 * Holds a group name, its channel list and a live flag; the two-argument constructor makes a group
 * that is not live. getChannelCount reads the list's size on every call, so it follows changes to
 * the shared list and needs the list to be non-null.
 */
package com.valvolin.trailmark.models;

import java.util.List;

/**
 * A named group of channels. LiveFragment marks its sport groups as live, so that a tap opens the
 * live event list instead of the channel grid.
 */
public class Category {
    private String name;
    private List<Channel> channels;
    private boolean live;

    public Category(String name, List<Channel> channels) {
        this(name, channels, false);
    }

    public Category(String name, List<Channel> channels, boolean live) {
        this.name = name;
        this.channels = channels;
        this.live = live;
    }

    public String getName() {
        return name;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public int getChannelCount() {
        return channels.size();
    }

    public boolean isLive() {
        return live;
    }
}
