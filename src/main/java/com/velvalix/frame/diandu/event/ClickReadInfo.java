/*
 * Holds a book id and a list of TracksBean entries. Each entry carries a word id, a page index,
 * track text, a unit name and a list of float durations. Two TracksBean values count as equal when
 * their word ids match ignoring case, so hash-based collections such as sets keep only one entry
 * for ids that differ only in case.
 */
package com.velvalix.frame.diandu.event;

import java.util.List;
import java.util.Locale;

public class ClickReadInfo {
    private String book_id;

    public List<TracksBean> getTracks() {
        return tracks;
    }

    public void setTracks(List<TracksBean> tracks) {
        this.tracks = tracks;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    /**
     * Stays null until setTracks is called.
     */
    private List<TracksBean> tracks;

    public static class TracksBean {

        /**
         * The only field that equals and hashCode read; the other fields never affect equality.
         */
        private String wordId;
        @Override
        public boolean equals(Object obj) {
            // Comparing getClass instead of using instanceof means a subclass instance never
            // equals a plain TracksBean.
            if(obj == null || obj.getClass() != this.getClass()) {
                return false;
            }

            TracksBean currentTag = (TracksBean)obj;
            // A null id on either side gives false, so two beans without ids are never equal.
            if (currentTag.getWord_id() == null || wordId == null) {
                return false;
            }

            // For example, ids "W12" and "w12" are equal.
            return wordId.equalsIgnoreCase(currentTag.getWord_id());
        }

        @Override
        public int hashCode() {
            // Hashes the lower-cased word id, so ids that differ only in case still share a hash.
            return wordId == null ? 0 : wordId.toLowerCase(Locale.ROOT).hashCode();
        }

        private int pageIndex;
        private String track_txt;
        private String unit_name;
        private List<Float> durations;

        public List<Float> getDurations() {
            return durations;
        }

        public void setDurations(List<Float> durations) {
            this.durations = durations;
        }

        public String getWord_id() {
            return wordId;
        }

        public void setWord_id(String wordId) {
            this.wordId = wordId;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageindex) {
            this.pageIndex = pageindex;
        }

        public String getTrack_txt() {
            return track_txt;
        }

        public void setTrack_txt(String track_txt) {
            this.track_txt = track_txt;
        }

        public String getUnit_name() {
            return unit_name;
        }

        public void setUnit_name(String unit_name) {
            this.unit_name = unit_name;
        }
    }
}
