/*
 * Carries one stream option as five strings, with setters for filling it from parsed data. The
 * Parcel constructor reads the fields in the same order writeToParcel writes them: name, code,
 * url, image, viewers. A field added on one side has to be added on the other at the same place,
 * or every later field lands in the wrong slot. CREATOR is what a parcel reader uses to rebuild
 * these options, as Channel does for its option list.
 */
package com.valvolin.trailmark.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One stream option of a live event from the CDN API. Travels inside Channel, both in its parcel
 * and in the Gson-stored lists.
 */
public class CdnChannelOption implements Parcelable, Serializable {
    private String name;
    private String code;
    private String url;
    private String image;
    private String viewers;

    /**
     * Gson uses this constructor when rebuilding stored lists and then fills the fields directly.
     */
    public CdnChannelOption() {
    }

    protected CdnChannelOption(Parcel in) {
        name = in.readString();
        code = in.readString();
        url = in.readString();
        image = in.readString();
        viewers = in.readString();
    }

    public static final Creator<CdnChannelOption> CREATOR = new Creator<CdnChannelOption>() {
        @Override
        public CdnChannelOption createFromParcel(Parcel in) {
            return new CdnChannelOption(in);
        }

        @Override
        public CdnChannelOption[] newArray(int size) {
            return new CdnChannelOption[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeString(viewers);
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

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setViewers(String viewers) {
        this.viewers = viewers;
    }
}
