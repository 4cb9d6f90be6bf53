package com.velvalix.frame.diandu.bean;

import java.io.Serializable;

/**
 * The micro-lesson videos of a page, from the math video list (MathVideoBean.knowledges).
 */
public class Knowledges implements Serializable {
    /**
     * Serializable lets these be passed in an Intent or Bundle as is.
     */
    private String name;
    private String thumbnail;
    private String resource;

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getResource() {
        return resource;
    }
}
