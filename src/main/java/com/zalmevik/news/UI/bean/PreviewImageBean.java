/*
 * Carries one preview item for the image preview library: an image URL, the on-screen Rect it is
 * shown in, and a video URL. It implements IThumbViewInfo so the library can read these through
 * the getters. It can also be written to and rebuilt from an Android Parcel, so it can travel
 * inside an Intent or Bundle.
 */
package com.zalmevik.news.UI.bean;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.previewlibrary.enitity.IThumbViewInfo;

public class PreviewImageBean implements IThumbViewInfo {

    private String url;

    private Rect bounds;

    private String videoUrl;


    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }


    public PreviewImageBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly (url,
        // bounds, videoUrl), because a Parcel is read back in sequence; swapping two writes would
        // put values in the wrong fields.
        dest.writeString(this.url);
        dest.writeParcelable(this.bounds, flags);
        dest.writeString(this.videoUrl);
    }

    protected PreviewImageBean(Parcel in) {
        this.url = in.readString();
        // Rect's class loader is passed so the nested Parcelable can be rebuilt. writeParcelable
        // also records a null bounds, so a null Rect comes back as null.
        this.bounds = in.readParcelable(Rect.class.getClassLoader());
        this.videoUrl = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<PreviewImageBean> CREATOR = new Parcelable.Creator<PreviewImageBean>() {
        @Override
        public PreviewImageBean createFromParcel(Parcel source) {
            return new PreviewImageBean(source);
        }

        @Override
        public PreviewImageBean[] newArray(int size) {
            return new PreviewImageBean[size];
        }
    };
}
