package com.cydara.model.bean.epg;

/**
 * One programme of a day's EPG ({@link Epg#getPrograms()}): start time "HH:mm", title and the id
 * that recommendations are looked up by.
 */
public class Program {
    private String id;
    private String time;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
