package com.cydara.model.bean.epg;

/**
 * One programme of a day's EPG ({@link Epg#getPrograms()}): start time "HH:mm" and title.
 */
public class Program {
    private String time;
    private String title;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
