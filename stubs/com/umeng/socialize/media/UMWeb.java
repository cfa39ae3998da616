// Stand-in for Umeng's shared web link (com.umeng.socialize.media.UMWeb): link, title and thumbnail
// as handed to the share (the description is taken and not kept: nothing reads it).
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;
    private final String title;
    private final UMImage thumb;

    public UMWeb(String url, String title, String description, UMImage thumb) {
        this.url = url;
        this.title = title;
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public UMImage getThumbImage() {
        return thumb;
    }
}
