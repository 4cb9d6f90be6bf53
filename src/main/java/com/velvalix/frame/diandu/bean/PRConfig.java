/*
 * Collects the reader module's settings through a fluent Builder. Each Builder setter stores one
 * value and returns the same Builder, and build() copies every builder field into a new PRConfig.
 * The constructor is private, so build() is the only way to create one. Fields that were never set
 * keep Java defaults: false for flags and null for strings. The resulting fields are public and
 * non-final, so callers read them directly and can still change them after construction.
 */
package com.velvalix.frame.diandu.bean;

public class PRConfig {

    public boolean isShowCustomDialog;
    public boolean isShowPractice;
    public String appkey;
    public String cache_dir;
    public String book_dir;
    public String xunfeiId;
    public boolean needLoadSo;
    public boolean isPad;
    public boolean canRotate;

    private PRConfig(Builder builder) {
        isShowCustomDialog = builder.isShowCustomDialog;
        isShowPractice = builder.isShowPractice;
        this.appkey = builder.appkey;
        this.cache_dir = builder.cache_dir;
        this.book_dir = builder.book_dir;
        this.xunfeiId = builder.xunfeiId;
        this.needLoadSo = builder.needLoadSo;
        this.isPad = builder.isPad;
        this.canRotate = builder.canRotate;
    }

    public static class Builder {
        private boolean isShowCustomDialog;
        private boolean isShowPractice;
        private String appkey;
        private String cache_dir;
        private String book_dir;
        private String xunfeiId;
        private boolean needLoadSo;
        private boolean isPad;
        private boolean canRotate;

        /**
         * Each call makes a separate PRConfig from the builder's current values, so one builder
         * can produce several configs, and later setter calls do not change configs already built.
         */
        public PRConfig build() {
            return new PRConfig(this);
        }

        public Builder setAppKey(String appkey) {
            this.appkey = appkey;
            return this;
        }

        public Builder setBook_dir(String book_dir) {
            this.book_dir = book_dir;
            return this;
        }

        public Builder setCache_dir(String cache_dir) {
            this.cache_dir = cache_dir;
            return this;
        }

        public Builder setCanRotate(boolean canRotate) {
            this.canRotate = canRotate;
            return this;
        }

        public Builder setIsNeedLoadSo(boolean needLoadSo) {
            this.needLoadSo = needLoadSo;
            return this;
        }

        /**
         * This setter writes the isShowCustomDialog field.
         */
        public Builder setIsShowCustomBuyTip(boolean isShowCustomDialog) {
            this.isShowCustomDialog = isShowCustomDialog;
            return this;
        }

        public Builder setPad(boolean pad) {
            this.isPad = pad;
            return this;
        }

        public Builder setShowPractice(boolean isShowPractice) {
            this.isShowPractice = isShowPractice;
            return this;
        }

        public Builder setXunfeiId(String xunfeiId) {
            this.xunfeiId = xunfeiId;
            return this;
        }
    }
}
