/*
 * Models a book-list response with public fields: an int error code, a message, one book's details
 * in bookinfo, and a nested listing in which each grade holds terms and each term holds textbooks.
 * TextbooksBean is the per-book record used both for bookinfo and inside that listing. Its getters
 * and setters read and write the same public fields, so direct access and accessors change the
 * same value. Equality and hashing of a book rest on book_id alone.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

public class BookList {
    //0:错误码表示正常，其他错误
    public int errcode;
    //错误信息
    public String errmsg;
    //书的描述信息
    public BookList.TextbooksBean bookinfo;

    /**
     * Top of the listing hierarchy: booklist holds grades, GradeBean.grade holds terms, and
     * TermBean.textbooks holds the books. Reaching a book takes three nested loops, and any of
     * these lists may be null.
     */
    public List<GradeBean> booklist;


    /**
     * Groups terms under a grade name; note that its list field is named grade, not grades.
     */
    public static class GradeBean {
        public String gradename;
        public List<TermBean> grade;
    }

    public static class TermBean {
        public String term;
        public List<TextbooksBean> textbooks;
    }


    /**
     * Implements Serializable and holds only Strings and primitives, so Java serialization writes
     * every field of an instance without extra setup.
     */
    public static class TextbooksBean implements Serializable {
        //书ID
        public String book_id;
        //书名
        public String book_name;
        //后台返回原始书大小
        public double size;
        //加密后的书大小
        public String size_hd;
        //书预览地址
        public String preview_url;
        //书原始下载地址
        public String book_url;
        //书加密后下载地址
        public String book_url_hd;
        //最终的原始下载地址
        public String download_url;
        //书的加密后下载地址
        public String download_url_hd;

        //书封面下载地址
        public String icon_url;

        //阅读次数
        public int heard_num;

        //阅读时长
        public float heard_time;

        /**
         * powertime is a free-form String that the bean neither parses nor checks.
         */
        public String powertime;

        //书下载状态
        public int download_state;

        public int ex_pages;

        public String modify_time;


        /**
         * Returns the numeric size. size_hd is a separate String with its own accessors, and
         * neither value is derived from the other.
         */
        public double getSize() {
            return size;
        }

        public String getDownload_url_hd() {
            return download_url_hd;
        }

        //视听说是否有测试
        public boolean test_flag;
        //用户听读时间，用于统计有用听读成绩
        public int time_consume_sum;
        //用户听读轨迹数，用于统计有用听读成绩
        public int track_count;
        //是否视听量达标
        public boolean is_practise;

        //点读书的类型，点读量、视听量
        public String type;

        public String version;

        public int subState;

        public boolean hasTest;

        public String subject_id;
        //标题占一页的页数，如果小于1则算做一页
        public int titlePages;
        //标题起始位置
        public int titleOffset;
        //标题前缀，如"单元"、"UNIT"
        public String titlePrefix;
        public String grade;
        public String catalog_url;
        public String term;
        //总字数
        public int total_words;
        //表头 显示首字母,选课程显示表头，我的点读显示表头
        public boolean isHeader;

        /**
         * Two beans are equal only when their book_id values match; every other field is ignored.
         * Any argument that is not a TextbooksBean, including null, gives false; this.book_id must
         * not be null.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TextbooksBean)) {
                return false;
            }
            TextbooksBean bean = (TextbooksBean) o;
            return this.book_id.equals(bean.book_id);
        }

        /**
         * Hashes book_id only, matching equals. Two beans with book_id "b1" but different names or
         * sizes hash alike, so a HashSet keeps only the first one added. A null book_id hashes to
         * 0.
         */
        @Override
        public int hashCode() {
            return book_id == null ? 0 : book_id.hashCode();
        }


        public int getDownload_state() {
            return download_state;
        }

        public String getBook_id() {
            return book_id;
        }

        public String getBook_name() {
            return book_name;
        }

        public String getSize_hd() {
            return size_hd;
        }

        /**
         * Reads download_url through a getter named getDownload_urls, so it does not pair by name
         * with setDownload_url. Property-based tools treat the two as different properties.
         */
        public String getDownload_urls() {
            return download_url;
        }


        public String getIcon_url() {
            return icon_url;
        }

        public int getHeard_num() {
            return heard_num;
        }

        public float getHeard_time() {
            return heard_time;
        }

        public String getPowertime() {
            return powertime;
        }

        public String getModify_time() {
            return modify_time;
        }

        /**
         * The fields book_url, book_url_hd, download_url and download_url_hd are all independent,
         * so setting one never updates another.
         */
        public void setDownload_url(String download_url) {
            this.download_url = download_url;
        }


        public int getTime_consume_sum() {
            return time_consume_sum;
        }

        public void setTime_consume_sum(int time_consume_sum) {
            this.time_consume_sum = time_consume_sum;
        }

        public int getTrack_count() {
            return track_count;
        }

        public void setTrack_count(int track_count) {
            this.track_count = track_count;
        }

        public void setTest_flag(boolean test_flag) {
            this.test_flag = test_flag;
        }

        /**
         * The boolean test_flag is read with a get prefix instead of is, and setTest_flag writes
         * it.
         */
        public boolean getTest_flag() {
            return this.test_flag;
        }

        public String getVersion() {
            return version;
        }

        public String getGrade() {
            return grade;
        }

        /**
         * Reads evaluation_support, which is declared further down the class. Java lets a method
         * refer to a field declared later.
         */
        public boolean isEvaluation_support() {
            return evaluation_support;
        }

        public String getCatalog_url() {
            return catalog_url;
        }

        public String getTerm() {
            return term;
        }

        public void setIs_practise(boolean is_practise) {
            this.is_practise = is_practise;
        }

        public void setPowertime(String powertime) {
            this.powertime = powertime;
        }

        public String getBook_url() {
            return book_url;
        }

        public void setEx_pages(int ex_pages) {
            this.ex_pages = ex_pages;
        }

        public int getEx_pages() {
            return ex_pages;
        }

        public boolean isHasTest() {
            return hasTest;
        }

        public void setHasTest(boolean hasTest) {
            this.hasTest = hasTest;
        }

        //是否支持评测
        public boolean evaluation_support;

        public int getSubState() {
            return subState;
        }

        public void setDownload_url_hd(String download_url_hd) {
            this.download_url_hd = download_url_hd;
        }

        public void setSubState(int subState) {
            this.subState = subState;
        }

        public String getSubject_id() {
            return subject_id;
        }

        public void setSubject_id(String subject_id) {
            this.subject_id = subject_id;
        }

        public void setDownload_state(int download_state) {
            this.download_state = download_state;
        }

        public boolean isIs_practise() {
            return is_practise;
        }

        public void setSize_hd(String size_hd) {
            this.size_hd = size_hd;
        }

        public String getPreview_url() {
            return preview_url;
        }

        public String getBook_url_hd() {
            return book_url_hd;
        }

        public void setBook_url_hd(String book_url_hd) {
            this.book_url_hd = book_url_hd;
        }

        public void setHeard_num(int heard_num) {
            this.heard_num = heard_num;
        }

        public void setHeard_time(float heard_time) {
            this.heard_time = heard_time;
        }
    }
}
