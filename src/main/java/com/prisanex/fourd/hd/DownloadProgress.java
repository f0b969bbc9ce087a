/*
 * A Parcelable holder for one download's total and downloaded size in megabytes, its percent and
 * its state, so it can travel inside an Intent extra. writeToParcel and the private Parcel
 * constructor form a pair: both must handle the four fields in the same order, float, float, int,
 * int.
 */
package com.prisanex.fourd.hd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a running download, sent with the message_progress broadcasts under "download".
 */
public class DownloadProgress implements Parcelable {

    /**
     * Android looks up this static CREATOR field by name to rebuild instances when unparcelling.
     */
    public static final Creator<DownloadProgress> CREATOR = new Creator<DownloadProgress>() {
        @Override
        public DownloadProgress createFromParcel(Parcel in) {
            return new DownloadProgress(in);
        }

        @Override
        public DownloadProgress[] newArray(int size) {
            return new DownloadProgress[size];
        }
    };

    private float totalMb;
    private float downloadedMb;
    private int percent;
    private int state;

    public DownloadProgress() {
    }

    private DownloadProgress(Parcel in) {
        totalMb = in.readFloat();
        downloadedMb = in.readFloat();
        percent = in.readInt();
        state = in.readInt();
    }

    public void setTotalMb(float totalMb) {
        this.totalMb = totalMb;
    }

    public void setDownloadedMb(float downloadedMb) {
        this.downloadedMb = downloadedMb;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The percentage done, 0 to 100.
     */
    public int getProgress() {
        return percent;
    }

    @Override
    public int describeContents() {
        // 0 signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(totalMb);
        dest.writeFloat(downloadedMb);
        dest.writeInt(percent);
        dest.writeInt(state);
    }
}
