/*
 * Plain holder for one channel's guide: its code, the list of daily Epg entries, and current and
 * next program names with a change time, all set through setters.
 */
package com.cydara.model.bean.epg;

import java.util.List;

public class EpgInfo {
    private String code;
    /**
     * AllEpg sets only code and epgs, so for entries built there this stays 0 and both names stay
     * null unless some caller sets them.
     */
    private long programChangeTime;
    private String currentProgramName;
    private String nextProgramName;
    private List<Epg> epgs;

    public String getCode() {
        return code;
    }

    public String getCurrentProgramName() {
        return currentProgramName;
    }

    public List<Epg> getEpgs() {
        return epgs;
    }

    public String getNextProgramName() {
        return nextProgramName;
    }

    public long getProgramChangeTime() {
        return programChangeTime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrentProgramName(String currentProgramName) {
        this.currentProgramName = currentProgramName;
    }

    public void setEpgs(List<Epg> epgs) {
        this.epgs = epgs;
    }

    public void setNextProgramName(String nextProgramName) {
        this.nextProgramName = nextProgramName;
    }

    public void setProgramChangeTime(long programChangeTime) {
        this.programChangeTime = programChangeTime;
    }


}
