/*
 * Holds a download's name, file path and id and flattens them into an Android Parcel so they can
 * pass between components, with CREATOR rebuilding items from that Parcel.
 */
package com.daldelin.freedownloader.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
    private String name;
    private Long id;
    private String path;

    /**
     * Reads the fields in the order writeToParcel writes them (id, name, path); changing one order
     * without the other mixes up the fields.
     */
    public DownloadItem(Parcel parcel) {
        this.id = parcel.readLong();
        this.name = parcel.readString();
        this.path = parcel.readString();
    }

    public DownloadItem(String name, String path, Long id) {
        this.name = name;
        this.path = path;
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public Long getId() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return this.path;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id throws NullPointerException here, since writeLong unboxes it.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.path);
    }


}
