/*
 * Holds a list of per-date usage records. Each DataBean keeps a date string, three int durations
 * and a list of per-book entries, each a book_id paired with an int duration. Every level is a
 * plain bean with getters and setters and no derived values.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class UserData {


    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {


        private int app_duration;
        private int cn_exercise_duration;
        private int en_exercise_duration;
        private String date;
        /**
         * Public as well as exposed through its getter and setter, so code can read or replace the
         * list directly without going through them.
         */
        public List<BookDurationBean> book_duration;


        public int getApp_duration() {
            return app_duration;
        }

        public List<BookDurationBean> getBook_duration() {
            return book_duration;
        }

        public int getCn_exercise_duration() {
            return cn_exercise_duration;
        }

        public String getDate() {
            return date;
        }

        public int getEn_exercise_duration() {
            return en_exercise_duration;
        }

        public void setApp_duration(int app_duration) {
            this.app_duration = app_duration;
        }

        public void setBook_duration(List<BookDurationBean> book_duration) {
            this.book_duration = book_duration;
        }

        public void setCn_exercise_duration(int cn_exercise_duration) {
            this.cn_exercise_duration = cn_exercise_duration;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setEn_exercise_duration(int en_exercise_duration) {
            this.en_exercise_duration = en_exercise_duration;
        }


        /**
         * Static nested, so entries are built without an enclosing DataBean, and nothing here
         * merges entries that share a book_id.
         */
        public static class BookDurationBean {

            private String book_id;
            private int duration;

            public String getBook_id() {
                return book_id;
            }

            public int getDuration() {
                return duration;
            }

            public void setBook_id(String book_id) {
                this.book_id = book_id;
            }

            public void setDuration(int duration) {
                this.duration = duration;
            }
        }
    }
}
