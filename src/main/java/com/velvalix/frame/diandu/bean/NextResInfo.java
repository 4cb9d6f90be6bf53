/*
 * Holds one successor entry of a resource: a group, a target page, a target resource id, a time
 * value, a jump flag and a chain index. ResData parses these values from comma-separated text.
 * Lookups pick the entry whose chainIndex equals a zero-based current index plus one.
 */
package com.velvalix.frame.diandu.bean;

public class NextResInfo {
    private String group;
    private int page;
    private String nextResId;
    /**
     * Stays 0 unless setNextTime is called.
     */
    private int nextTime = 0;
    private int isJump;
    /**
     * One-based as stored; callers subtract or add one to compare it with zero-based indices.
     */
    private int chainIndex;

    public int getChainIndex() {
        return chainIndex;
    }

    public String getGroup() {
        return group;
    }

    public int getIsJump() {
        return isJump;
    }

    public String getNextResId() {
        return nextResId;
    }

    public int getNextTime() {
        return nextTime;
    }

    public int getPage() {
        return page;
    }

    public void setChainIndex(int chainIndex) {
        this.chainIndex = chainIndex;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setIsJump(int isJump) {
        this.isJump = isJump;
    }

    public void setNextResId(String nextResId) {
        this.nextResId = nextResId;
    }

    public void setNextTime(int nextTime) {
        this.nextTime = nextTime;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
