/*
 * Fastjson bean for one day of guide data: the JSON key "Day" fills date and "Data" fills the list
 * of programs.
 */
package com.cydara.model.bean.epg;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class Epg {
    @JSONField(name = "Day")
    private String date;

    @JSONField(name = "Data")
    private List<Program> programs;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }
}
