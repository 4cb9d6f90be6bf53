/*
 * Builds one analytics EventRecord and appends it to the DataCache, as a Runnable so the work can
 * run off the caller's thread. When the package-visible eventInfo field is set, the record is
 * built from it and the constructor's string fields are ignored. Otherwise those fields are copied
 * onto a new record. Nothing is sent here; UploadThread uploads the cached rows later.
 */
package com.velvalix.frame.upload;

import com.velvalix.frame.analytics.core.EventInfo;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.analytics.core.EventRecord;
import com.velvalix.frame.cache.DataCache;

import java.util.HashMap;
import java.util.Map;

public class UploadTask implements Runnable {
    boolean enabled = true;
    private String eventName;
    private String eventId;
    private String pageName;
    private String userId;
    private String sessionId;
    private String extraOne;
    private String extraTwo;

    EventInfo eventInfo;

    public UploadTask(String eventId, String eventName) {
        // The shorter constructors fill the omitted fields with empty strings, not null.
        this(eventId, eventName, "", "");
    }

    public UploadTask(String eventId, String eventName, String pageName, String userId) {
        this(eventId, eventName, pageName, userId, "", "", "");
    }

    public UploadTask(String eventId, String eventName, String pageName, String userId, String sessionId, String extraOne, String extraTwo) {
        this.eventId = eventId;
        this.eventName = eventName;
        this.pageName = pageName;
        this.userId = userId;
        this.sessionId = sessionId;
        this.extraOne = extraOne;
        this.extraTwo = extraTwo;
    }

    @Override
    public void run() {
        try {
            EventRecord record;
            if (eventInfo != null) {
                record = new EventRecord(EventLogger.getContext(), eventInfo);
            } else {
                record = new EventRecord(EventLogger.getContext());
                record.setEventId(eventId);
                record.setEventName(eventName);
                record.setPageName(pageName);
                record.setUserId(userId);
                record.setSessionId(sessionId);
                record.setExtraOne(extraOne);
                record.setExtraTwo(extraTwo);
            }
            Map dataInfo = new HashMap();
            dataInfo.put("message", record.toString());

            // Without a context from EventLogger the record is built but not stored.
            if (EventLogger.getContext() != null) {
                DataCache.getInstance(EventLogger.getContext()).saveRecord(record);
            }
        } catch (Exception e) {
            // Any failure while building or saving is printed, and the event is lost.
            e.printStackTrace();
        }
    }
}
