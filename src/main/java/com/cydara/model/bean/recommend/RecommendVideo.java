package com.cydara.model.bean.recommend;

/**
 * A recommended video (an item of the recommend replies' "data" array) and the app that plays it.
 */
public class RecommendVideo {
    private String name;
    private String score;
    private String picture;
    private String icon;
    private String type;
    private String downloadUrl;
    private Source source;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public String getPicture() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public Source getSource() { return source; }
    public void setSource(Source source) { this.source = source; }

    /** The app that plays the video. */
    public static class Source {
        private String packageName;

        public String getPackageName() { return packageName; }
        public void setPackageName(String packageName) { this.packageName = packageName; }
    }
}
