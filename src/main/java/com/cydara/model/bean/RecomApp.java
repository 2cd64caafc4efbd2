package com.cydara.model.bean;

/**
 * An app that a distribution position recommends (parsed by AbsDistributionAppManager.parseApps),
 * with its show plan: {@code num} shows per {@code cycle}, and the progress of the current cycle.
 */
public class RecomApp {
    private String key;
    private String url;
    private String name;
    private String packageName;
    private String startParams;
    private String iconUrl;
    private String imgUrl;
    private int imgWidth;
    private int imgHeight;
    private int cycle;
    private int num;
    private int currentNum;
    private long nextTime;
    private long cycleStartTime;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getStartParams() { return startParams; }
    public void setStartParams(String startParams) { this.startParams = startParams; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
    public int getImgWidth() { return imgWidth; }
    public void setImgWidth(int imgWidth) { this.imgWidth = imgWidth; }
    public int getImgHeight() { return imgHeight; }
    public void setImgHeight(int imgHeight) { this.imgHeight = imgHeight; }
    public int getCycle() { return cycle; }
    public void setCycle(int cycle) { this.cycle = cycle; }
    public int getNum() { return num; }
    public void setNum(int num) { this.num = num; }
    public int getCurrentNum() { return currentNum; }
    public void setCurrentNum(int currentNum) { this.currentNum = currentNum; }
    public long getNextTime() { return nextTime; }
    public void setNextTime(long nextTime) { this.nextTime = nextTime; }
    public long getCycleStartTime() { return cycleStartTime; }
    public void setCycleStartTime(long cycleStartTime) { this.cycleStartTime = cycleStartTime; }

    /** The same material (key) of the same package is the same app. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecomApp)) {
            return false;
        }
        RecomApp other = (RecomApp) o;
        return java.util.Objects.equals(key, other.key) && java.util.Objects.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, packageName);
    }
}
