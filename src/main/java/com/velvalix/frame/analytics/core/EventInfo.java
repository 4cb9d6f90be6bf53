/*
 * Seven text fields of an event, each starting as an empty string, that EventRecord copies one by
 * one.
 */
package com.velvalix.frame.analytics.core;

/**
 * The fields of one analytics event; EventRecord adds the app and device details.
 */
public class EventInfo {
    /**
     * The empty-string defaults make unset fields appear in the JSON as ""; a field set to null is
     * left out instead, because JSONObject.put drops a key whose value is null.
     */
    protected String eventId = "";
    protected String eventName = "";
    protected String pageName = "";
    protected String userId = "";
    protected String sessionId = "";
    protected String extraOne = "";
    protected String extraTwo = "";

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }
}
