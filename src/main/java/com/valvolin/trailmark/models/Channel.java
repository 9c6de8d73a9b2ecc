/*
 * Holds a channel's basic fields plus a live event's details and stream options. It moves between
 * screens in a Parcel and is stored by Gson through its fields. writeToParcel and the Parcel
 * constructor handle the same nineteen values in the same order, with the boolean sent as an int
 * and the options as a typed list. A change on one side has to be mirrored on the other at the
 * same position. The four-argument constructor sets only name, url, icon and category, leaving the
 * event fields null, false or zero.
 */
package com.valvolin.trailmark.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * A channel or a live event. Senders put it as a Parcelable, readers use getSerializableExtra, and
 * the favourites and caches store lists of it with Gson.
 */
public class Channel implements Parcelable, Serializable {
    private String name;
    private String url;
    private String icon;
    private String category;
    private boolean liveStream;
    /**
     * Can stay null for plain channels: writeTypedList then writes a null marker, and
     * createTypedArrayList reads it back as null.
     */
    private List<CdnChannelOption> channelOptions;

    // Live event details (CDN sports API)
    private String status;
    private String league;
    private String country;
    private String countryImg;
    private String startDate;
    private String endDate;
    private String teamHomeName;
    private String teamAwayName;
    private String teamHomeImg;
    private String teamAwayImg;
    private String timeString;
    private long startsAt; // epoch seconds, 0 when unset
    /**
     * Like startsAt, this field has no setter, so it gets a value only from the Parcel constructor
     * or from Gson filling fields directly.
     */
    private int viewers;

    /**
     * Used by Gson when rebuilding stored lists; every field starts as null, false or zero.
     */
    public Channel() {
    }

    public Channel(String name, String url, String icon, String category) {
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.category = category;
    }

    protected Channel(Parcel in) {
        name = in.readString();
        url = in.readString();
        icon = in.readString();
        category = in.readString();
        // Any non-zero int reads as true, which matches the 1 or 0 written in writeToParcel.
        liveStream = in.readInt() != 0;
        // Rebuilds each option through CdnChannelOption.CREATOR, and gives null when a null list
        // was written.
        channelOptions = in.createTypedArrayList(CdnChannelOption.CREATOR);
        status = in.readString();
        league = in.readString();
        country = in.readString();
        countryImg = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        teamHomeName = in.readString();
        teamAwayName = in.readString();
        teamHomeImg = in.readString();
        teamAwayImg = in.readString();
        timeString = in.readString();
        // The long and the int come last here, matching the two final writes in writeToParcel.
        startsAt = in.readLong();
        viewers = in.readInt();
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(category);
        // The flag travels as 1 or 0, which the Parcel constructor reads back with readInt.
        dest.writeInt(liveStream ? 1 : 0);
        // Writes the list's size and then each option through its own writeToParcel, or a null
        // marker when the list is null.
        dest.writeTypedList(channelOptions);
        dest.writeString(status);
        dest.writeString(league);
        dest.writeString(country);
        dest.writeString(countryImg);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(teamHomeName);
        dest.writeString(teamAwayName);
        dest.writeString(teamHomeImg);
        dest.writeString(teamAwayImg);
        dest.writeString(timeString);
        dest.writeLong(startsAt);
        dest.writeInt(viewers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    public void setLiveStream(boolean liveStream) {
        this.liveStream = liveStream;
    }

    public List<CdnChannelOption> getChannelOptions() {
        return channelOptions;
    }

    public void setChannelOptions(List<CdnChannelOption> channelOptions) {
        this.channelOptions = channelOptions;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLeague() {
        return league;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryImg() {
        return countryImg;
    }

    public void setCountryImg(String countryImg) {
        this.countryImg = countryImg;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getTeamHomeName() {
        return teamHomeName;
    }

    public void setTeamHomeName(String teamHomeName) {
        this.teamHomeName = teamHomeName;
    }

    public String getTeamAwayName() {
        return teamAwayName;
    }

    public void setTeamAwayName(String teamAwayName) {
        this.teamAwayName = teamAwayName;
    }

    public String getTeamHomeImg() {
        return teamHomeImg;
    }

    public void setTeamHomeImg(String teamHomeImg) {
        this.teamHomeImg = teamHomeImg;
    }

    public String getTeamAwayImg() {
        return teamAwayImg;
    }

    public void setTeamAwayImg(String teamAwayImg) {
        this.teamAwayImg = teamAwayImg;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    /**
     * The value is in epoch seconds, so it has to be multiplied by 1000 before use with Date or
     * Calendar, which count milliseconds.
     */
    public long getStartsAt() {
        return startsAt;
    }

    public int getViewers() {
        return viewers;
    }
}
