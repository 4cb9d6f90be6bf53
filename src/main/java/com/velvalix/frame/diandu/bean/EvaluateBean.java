/*
 * Holds a response with a String error code, a message and a list of chapters. Each nested
 * EvaluateList pairs a chapterId with its list of EvaluateGroup items. Both classes implement
 * Serializable. Java serialization succeeds only if the list objects and every element in them are
 * serializable too, and EvaluateGroup declares that it is.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 保存句子信息
 */

public class EvaluateBean implements Serializable {
    private String errcode;
    private String errmsg;
    private List<EvaluateList> list;


    public String getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public List<EvaluateList> getList() {
        return list;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setList(List<EvaluateList> list) {
        this.list = list;
    }

    public static class EvaluateList implements Serializable {
        private String chapterId;
        private List<EvaluateGroup> groups;

        public String getChapterId() {
            return chapterId;
        }

        public List<EvaluateGroup> getGroups() {
            return groups;
        }

        public void setChapterId(String chapterId) {
            this.chapterId = chapterId;
        }

        public void setGroups(List<EvaluateGroup> groups) {
            this.groups = groups;
        }
    }
}
