/*
 * Lookup helpers over loaded book data: they find chapters by position, pick evaluation groups by
 * page span, and gather per-page micro-lesson and practice entries from the static lists in
 * AppConfig, which must be filled before those lookups run. No state is kept here, and the
 * exception-guarded methods only log a failure and return what they had gathered.
 */
package com.velvalix.frame.diandu.utils;

import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.Catalog;
import com.velvalix.frame.diandu.bean.EvaluateBean;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.Knowledges;
import com.velvalix.frame.diandu.bean.MathPractice;
import com.velvalix.frame.diandu.bean.MathVideoBean;
import com.velvalix.frame.diandu.bean.PracticeInfo;
import com.velvalix.frame.diandu.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class CatalogDataUtils {
    /**
     * 获取对应position位置的章节
     */
    public static Catalog findCatalogByPosition(List<Catalog> cataList, int position) {
        if (cataList == null) {
            return null;
        }

        // Scans in list order and returns the first catalog whose begin and end both include
        // position, so with overlapping ranges 0–9 and 5–20, position 7 gives the first; no match
        // returns null.
        for (int i = 0; i < cataList.size(); i++) {
            Catalog tmpCata = cataList.get(i);
            if (position >= tmpCata.getBeginPosition() && position <= tmpCata.getEndPosition()) {
                return tmpCata;
            }
        }

        return null;
    }

    /**
     * 获取对应position位置的叶子章节，没有叶子章节时返回最后一个匹配的章节
     */
    public static Catalog findLeafCatalog(List<Catalog> cataList, int position) {
        if (cataList == null) {
            return null;
        }

        Catalog foundCata = null;
        Catalog tmpCata = null;
        for (int i = 0; i < cataList.size(); i++) {
            tmpCata = cataList.get(i);
            if (position >= tmpCata.getBeginPosition()
                    && position <= tmpCata.getEndPosition()) {
                foundCata = tmpCata;
                // A match whose children are null counts as a leaf and is returned at once;
                // otherwise the match is kept and the scan goes on, so with no leaf the last match
                // wins, and an empty but non-null children list is not a leaf.
                if (foundCata == null || foundCata.getChildren() == null) {
                    return foundCata;
                }
            }

        }
        return foundCata;
    }


    /**
     * 过滤与页码范围重叠的分组
     *
     * @param evaluateGroupList 分组列表
     * @param startPage         起始页
     * @param endPage           结束页
     */
    public static ArrayList<EvaluateGroup> filterGroupsByPage(List<EvaluateGroup> evaluateGroupList, int startPage, int endPage) {
        ArrayList<EvaluateGroup> s = new ArrayList<>();
        if (evaluateGroupList == null || evaluateGroupList.size() == 0) {
            return s;
        }
        for (int i = 0; i < evaluateGroupList.size(); i++) {
            EvaluateGroup evaluateGroup = evaluateGroupList.get(i);
            // Inclusive overlap test: a group on pages 3–5 is kept for range 5–8 (8 ≥ 3 and 5 ≤ 5)
            // but dropped for 6–8 (6 > 5); the result is a new list, empty rather than null.
            if (endPage >= evaluateGroup.getStr_page() && startPage <= evaluateGroup.getEnd_page()) {
                s.add(evaluateGroup);
            }
        }
        return s;
    }

    /**
     * 获取对应页数的微课信息
     *
     * @param index page
     */
    public static List<Knowledges> getKnowledgesByPage(int index) {
        List<Knowledges> data = new ArrayList<>();
        try {
            for (MathVideoBean fxKnowledges : AppConfig.videoList) {
                // Page is held as a string, so the index is compared as its plain decimal text;
                // every matching entry adds its knowledges in list order.
                if (fxKnowledges.getPage().equals(index + "")) {

                    List<Knowledges> knowledgesList = fxKnowledges.getKnowledges();
                    if (knowledgesList == null || knowledgesList.size() == 0) {
                        continue;
                    }
                    for (Knowledges knowledges : knowledgesList) {
                        data.add(knowledges);
                    }


                }
            }
        } catch (Exception e) {
            // Any failure, such as a null list or page, is only logged, and the items collected so
            // far are returned.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取对应页数的Practice信息
     */
    public static PracticeInfo getPracticeInfoByPage(int index) {
        try {
            for (MathPractice mathPractice : AppConfig.practiceList) {
                for (PracticeInfo practiceInfo : mathPractice.getInfo()) {
                    // Returns the first info on this page across all practices, or null when none
                    // matches or the scan fails.
                    if (practiceInfo.getPage().equals(index + "")) {
                        return practiceInfo;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取所有evaluate分组，并设置所属章节id
     */
    public static List<EvaluateGroup> flattenEvaluateGroups(EvaluateBean bean) {
        List<EvaluateGroup> retList = new ArrayList<EvaluateGroup>();
        try {
            List<EvaluateBean.EvaluateList> elList = bean.getList();
            for (EvaluateBean.EvaluateList el : elList) {
                List<EvaluateGroup> egList = el.getGroups();
                for (EvaluateGroup eg : egList) {
                    // The group objects themselves get their parent's chapter id and are added,
                    // not copied; a failure part way returns the groups gathered until then.
                    eg.setChapterId(el.getChapterId());
                    retList.add(eg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retList;
    }


    /**
     * 是否为数学 (subject_id 为 "21")
     */
    public static boolean isMathSubject(BookList.TextbooksBean book) {
        return book != null && book.subject_id != null && book.subject_id.equals("21");
    }


}
