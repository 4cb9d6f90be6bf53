/*
 * Describes one catalogue node: its level, ids, name, a page range given both by number and by
 * name, matching data indexes, and child nodes. Nodes can form a tree through children and pid.
 * The position getters choose between two sources. When a page name is empty they derive the
 * position from the page number minus AppConfig.viewMode; otherwise they return the index stored
 * by setBeginIndex or setEndIndex. Set each name together with its index so the two stay
 * consistent.
 */
package com.velvalix.frame.diandu.bean;

import com.velvalix.frame.common.utils.StringUtils;
import com.velvalix.frame.diandu.config.AppConfig;

import java.util.List;

/**
 * 目录类
 */
public class Catalog {
    //当前级别
    private int type;
    //目录ID
    private String nodeID;
    //目录名称
    private String nodeName;
    //目录起始页码
    private int beginPage;
    //目录结束页码
    private int endPage;
    //父目录ID
    private String pid;
    //目录起始页名称
    private String beginPageName;
    //目录结束页名称
    private String endPageName;
    //目录起始页数据下标
    private int beginIndex;
    //目录结束页数据下标
    private int endIndex;
    //是否有子目录
    private boolean hasChild;
    //子目录列表
    private List<Catalog> children;
    //是否超出
    private boolean isBefore;

    public void setBeginIndex(int beginIndex) {
        this.beginIndex = beginIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    // 没有页名称时按页码减去配置偏移计算位置
    public int getEndPosition() {
        return StringUtils.isEmpty(endPageName) ? endPage - AppConfig.viewMode : endIndex;
    }

    /**
     * Example: beginPage 5 with an empty beginPageName and AppConfig.viewMode 1 gives 4. Once
     * beginPageName is non-empty, the result is beginIndex, whatever beginPage holds.
     */
    public int getBeginPosition() {
        return StringUtils.isEmpty(beginPageName) ? beginPage - AppConfig.viewMode : beginIndex;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public List<Catalog> getChildren() {
        return children;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setChildren(List<Catalog> children) {
        this.children = children;
    }

    public void setBeginPageName(String beginPageName) {
        this.beginPageName = beginPageName;
    }

    public void setEndPageName(String endPageName) {
        this.endPageName = endPageName;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setBeginPage(int beginPage) {
        this.beginPage = beginPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public int getType() {
        return type;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * Falls back to the page number as text, so beginPage 7 with no name gives "7". Otherwise the
     * name is returned unchanged.
     */
    public String getBeginName() {
        return StringUtils.isEmpty(beginPageName) ? beginPage + "" : beginPageName;
    }
}
