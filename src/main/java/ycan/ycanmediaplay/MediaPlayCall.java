/*
 * Receives the service's control events and playback progress as key-value maps.
 */
package ycan.ycanmediaplay;

import java.util.Map;

public interface MediaPlayCall {

    void MediaControl(Map<String,Object> mediaParams);

    void SynchMediaPlaySchedule(Map<String,Object> synchParams);
}
