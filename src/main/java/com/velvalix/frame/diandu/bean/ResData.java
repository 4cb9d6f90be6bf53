/*
 * Wraps one PDF annotation together with its resource id and parsed AnnotInfo. On construction, it
 * splits AnnotInfo's next-resource text into NextResInfo entries. PlayData then uses
 * getNextResInfo to pick which successor to follow by chain index.
 */
package com.velvalix.frame.diandu.bean;

import com.foxit.sdk.pdf.annots.Annot;
import com.velvalix.frame.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ResData {

    private final String TAG = "ResData";
    private int chainIndex;
    /**
     * Non-null after construction, unless replaced through setNextResInfos; empty when no
     * successor text is present.
     */
    private List<NextResInfo> nextResInfos;

    private String id;
    private Annot annot;
    private AnnotInfo annotInfo;

    public ResData(String id, Annot annot, AnnotInfo annotInfo) {
        this.id = id;
        this.annot = annot;
        this.annotInfo = annotInfo;
        nextResInfos = new ArrayList<>();
        initNextInfo(annotInfo);
    }

    /**
     * 解析下一页信息
     */
    private void initNextInfo(AnnotInfo annotInfo) {
        // Entries are separated by ';' and fields by ','. An entry needs at least five fields, and
        // shorter entries are skipped. Example: "A,3,r12,0,2" gives group A, page 3, next id r12,
        // time 0 and chain index 2.
        try {
            if (annotInfo != null) {
                if (annotInfo.getNextResInfo() != null) {
                    String[] nextResInfoSrc = annotInfo.getNextResInfo().split(";");
                    if (null != nextResInfoSrc) {
                        for (int i = 0; i < nextResInfoSrc.length; i++) {
                            String[] nextInfoArry = nextResInfoSrc[i].split(",");
                            if (null != nextInfoArry && nextInfoArry.length >= 5) {
                                NextResInfo nextInfo = new NextResInfo();
                                String group = nextInfoArry[0];
                                nextInfo.setGroup(group);
                                // A bad page number only leaves page at 0; the entry is still
                                // kept.
                                try {
                                    int page = Integer.valueOf(nextInfoArry[1]);
                                    nextInfo.setPage(page);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                String nextResId = nextInfoArry[2];
                                nextInfo.setNextResId(nextResId);
                                // A bad time or chain index jumps to the outer catch, which drops
                                // this entry and every later one; entries already added stay.
                                int time = Integer.valueOf(nextInfoArry[3]);
                                nextInfo.setNextTime(time);
                                int chainindex = Integer.valueOf(nextInfoArry[4]);
                                nextInfo.setChainIndex(chainindex);
                                nextResInfos.add(nextInfo);
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public Annot getAnnot() {
        return annot;
    }

    public AnnotInfo getAnnotInfo() {
        return annotInfo;
    }

    public String getId() {
        return id;
    }

    /**
     * 根据角标获取下个资源信息
     */
    public NextResInfo getNextResInfo(int index) {
        // Takes a zero-based index and looks for the entry numbered index plus one. With a single
        // entry or no match, it returns the first entry, and it returns null only when the list is
        // empty. Example: index 1 with entries numbered 1 and 2 returns the second.
        NextResInfo res = null;
        if (nextResInfos.size() > 0) {
            res = nextResInfos.get(0);
            if (nextResInfos.size() > 1) {
                for (int i = 0; i < nextResInfos.size(); i++) {
                    NextResInfo info = nextResInfos.get(i);
                    if (info.getChainIndex() == index + 1) {
                        LogManager.info(TAG, "获取下个资源index:" + index);
                        res = info;
                        break;
                    }
                }
            }
        }
        return res;
    }

    public List<NextResInfo> getNextResInfos() {
        return nextResInfos;
    }

    public void setAnnot(Annot annot) {
        this.annot = annot;
    }

    public void setAnnotInfo(AnnotInfo annotInfo) {
        this.annotInfo = annotInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Passing null makes later getNextResInfo calls throw.
     */
    public void setNextResInfos(List<NextResInfo> nextResInfos) {
        this.nextResInfos = nextResInfos;
    }
}
