/*
 * Wraps a ResData value with an int state that stays 0 unless the two-argument constructor or
 * setState sets it. NO_FILE (1) and NO_NET (2) name two of the state values.
 */
package com.velvalix.frame.diandu.event;

import com.velvalix.frame.diandu.bean.ResData;

public class AnnotEvent {

    public static int NO_FILE = 1;
    public static int NO_NET = 2;
    private ResData annot;
    private boolean display = true;
    private int state = 0;

    public AnnotEvent(ResData annot) {
        this.annot = annot;

    }
    public AnnotEvent(ResData annot,int  state) {
        this.annot = annot;
        this.state=state;

    }

    public ResData getResAnnot() {
        return annot;
    }
    public int getState() {
        return state;
    }
    public void setResAnnot(ResData annot) {
        this.annot = annot;
    }

    public void setState(int state) {
        this.state = state;
    }
}
