package com.velvalix.frame.pepbook.bean;

import java.util.List;

/**
 * The JSON content of a resource annotation as far as drawing its outline needs it: the resource
 * type and, optionally, outline polygons as "x,y;x,y;..." strings in PDF coordinates.
 */
public class ContentBean {
    private int restype;
    /**
     * Null when the JSON has no outline; each string is one polygon, such as "10,20;30,20;30,40".
     */
    private List<String> resAnnotsPos;

    public int getRestype() {
        return restype;
    }

    public List<String> getResAnnotsPos() {
        return resAnnotsPos;
    }
}
