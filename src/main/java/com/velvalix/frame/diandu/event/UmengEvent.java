/*
 * Pairs an event id string with an optional string-to-string map. The constructor or setEventId
 * sets the id, and the map stays null until setMap is called.
 */
package com.velvalix.frame.diandu.event;

import java.util.Map;

public class UmengEvent {

    private String eventId;
    private Map<String,String> map;

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public UmengEvent(String eventId) {
        this.eventId = eventId;
    }
    public String getEventId() {
        return eventId;
    }
}
