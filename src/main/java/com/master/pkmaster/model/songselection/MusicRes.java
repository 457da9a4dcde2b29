/*
 * Carries one song through the picker and back as a Parcelable. Fields are written to the Parcel
 * in a fixed order (id, title, artist, url, duration, startTime, endTime), and the Parcel
 * constructor reads them back in that same order. A field added to one side must go in at the same
 * place on the other, or every later value is read into the wrong field.
 */
package com.master.pkmaster.model.songselection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One local song: its MediaStore id, title, artist, file path, length in ms, and the range the
 * user picked (start and end in ms). Parcelable so the pick can be returned in an Intent.
 */
public class MusicRes implements Parcelable {

    private int id;
    private String title;
    private String artist;
    private String url;
    private long duration;
    private long startTime;
    private long endTime;

    /**
     * No-argument constructor; fields start at 0 and null until the setters run.
     */
    public MusicRes() {
    }

    protected MusicRes(Parcel in) {
        id = in.readInt();
        title = in.readString();
        artist = in.readString();
        url = in.readString();
        duration = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns a typed array of
     * nulls of the requested size.
     */
    public static final Creator<MusicRes> CREATOR = new Creator<MusicRes>() {
        @Override
        public MusicRes createFromParcel(Parcel in) {
            return new MusicRes(in);
        }

        @Override
        public MusicRes[] newArray(int size) {
            return new MusicRes[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeLong(duration);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special content flags.
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same field as getTitle; getFilePath likewise returns url.
     */
    public String getName() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return url;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Start and end are stored as given; nothing here checks that start comes before end or lies
     * within duration.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
