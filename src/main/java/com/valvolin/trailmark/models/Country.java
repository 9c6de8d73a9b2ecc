/*
 * Pairs a country name with its list of channels; both are fixed at construction, and getChannels
 * returns the very list that was passed in.
 */
package com.valvolin.trailmark.models;

import java.util.List;

/**
 * The channels of one country.
 */
public class Country {
    private String name;
    private List<Channel> channels;

    public Country(String name, List<Channel> channels) {
        this.name = name;
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    public List<Channel> getChannels() {
        return channels;
    }
}
