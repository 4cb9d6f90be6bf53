/*
 * Collects PDF annotations as ResData keyed by resource id, and picks a first and an end resource
 * plus the chain index used to follow successors. addResData parses each annotation's JSON content
 * and stores the result. From the second distinct id onward, it compares both resources' chain
 * indices to order them and to set chainIndex. getNextResInfo asks a ResData for the successor
 * that matches chainIndex. getNext then finds that successor's annotation on its PDF page through
 * HttpClientHolder's reader.
 */
package com.velvalix.frame.diandu.bean;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.annots.Annot;
import com.google.gson.Gson;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.ShowBuyDialog;
import com.velvalix.frame.pepbook.HttpClientHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PlayData implements Serializable {

    private final String TAG = "PlayData";
    private Map<String, ResData> annots;



    private int index = 0;

    private ResData fristResData;
    private ResData endResData;
    private int pageIndex = 0;
    /**
     * Starts at -1, so until something sets it, ResData lookups seek chain number 0 and fall back
     * to a resource's first entry.
     */
    private int chainIndex = -1;

    private PlayMode mode;


    public PlayData(PlayMode mode) {
        annots = new HashMap<>();
        this.mode = mode;
    }

    /**
     * Errors such as bad JSON or a non-numeric page are printed and swallowed. Because put runs
     * first, such an annotation can stay in the map without being ordered.
     */
    public void addResData(Annot annot) {
        try {
            String content = annot.getContent().toString();
            AnnotInfo info = new Gson().fromJson(content, AnnotInfo.class);
            ResData data = new ResData(info.getResid(), annot, info);
            this.annots.put(data.getId(), data);
            // Size is checked after put, so re-adding the first id keeps size 1 and replaces
            // fristResData; any other id starts out as endResData.
            if (annots.size() == 1) {
                fristResData = data;
            } else {
                endResData = data;

                if (fristResData.getId().equals(endResData.getId())) {
                    return;
                }

                // page numbers are only parsed; an invalid value aborts through the catch below
                Integer.parseInt(fristResData.getAnnotInfo().getPage());
                Integer.parseInt(info.getPage());

                List<Integer> tmp1 = new ArrayList<>();
                List<Integer> tmp2 = new ArrayList<>();
                if (fristResData.getNextResInfos() != null && fristResData.getNextResInfos().size() != 0) {
                    for (int i = 0; i < fristResData.getNextResInfos().size(); i++) {
                        tmp1.add(fristResData.getNextResInfos().get(i).getChainIndex() - 1);
                    }
                }
                if (endResData.getNextResInfos() != null && endResData.getNextResInfos().size() != 0) {
                    for (int i = 0; i < endResData.getNextResInfos().size(); i++) {
                        tmp2.add(endResData.getNextResInfos().get(i).getChainIndex() - 1);
                    }
                }

                // Finds the pair with the smallest gap, skipping pairs that contain a 0 except the
                // starting pair, and ties keep the earlier pair. Example: tmp1 [0, 2] and tmp2 [4,
                // 3] start at 0 and 4, then move to 2 and 4, then to 2 and 3.
                if (tmp2.size() != 0 && tmp1.size() != 0) {
                    int differ = Math.abs(tmp1.get(0) - tmp2.get(0));
                    int temp1 = tmp1.get(0);
                    int temp2 = tmp2.get(0);

                    for (int i = 0; i < tmp1.size(); i++) {
                        for (int j = 0; j < tmp2.size(); j++) {
                            if (!(tmp1.get(i) == 0 || tmp2.get(j) == 0)) {
                                if (differ > Math.abs(tmp1.get(i) - tmp2.get(j))) {
                                    differ = Math.abs(tmp1.get(i) - tmp2.get(j));
                                    temp1 = tmp1.get(i);
                                    temp2 = tmp2.get(j);
                                }
                            }
                        }
                    }

                    // In the example, temp2 3 exceeds temp1 2, so the new data stays the end and
                    // chainIndex becomes 2. On a tie or otherwise, the new data moves first, the
                    // old first becomes the end, and the new data's temp2 is stored.
                    if (temp2 > temp1) {
                        endResData = data;
                        setChainIndex(temp1);
                    } else {
                        endResData = fristResData;
                        fristResData = data;
                        setChainIndex(temp2);
                    }
                } else if (tmp1.size() == 0 && tmp2.size() != 0) {

                    // Reached when only the new data has successor entries. If only fristResData
                    // has them, or neither does, the new data stays the end and chainIndex is
                    // unchanged.
                    endResData = fristResData;
                    fristResData = data;
                    // Like the branch above, this stores the zero-based chain index, not the
                    // one-based one.
                    setChainIndex(data.getNextResInfos().get(0).getChainIndex() - 1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Empties only the map; fristResData, endResData and chainIndex keep their values.
     */
    public void clear() {
        this.annots.clear();
    }

    public ResData getEndResData() {
        return endResData;
    }

    public ResData getFristResData() {
        return fristResData;
    }


    public int getIndex() {
        return index;
    }

    public PlayMode getMode() {
        return mode;
    }

    /**
     * Returns null in four cases: there is no successor; its page exceeds AppConfig.columnCount
     * while AppConfig.isBuy is false, after ShowBuyDialog is posted; no reader exists; or no
     * annotation on that page has a resid matching nextResId. When flag is set and a match sits on
     * another page, gotoPage is posted to the holder's handler.
     */
    public ResData getNext(final ResData data, boolean flag) {
        final NextResInfo next = getNextResInfo(data);
        if (null == next) return null;
        if (!AppConfig.isBuy && next.getPage() > AppConfig.columnCount) {
            EventBus.getDefault().post(new ShowBuyDialog());
            return null;
        }
        if (HttpClientHolder.getInstance().getReader() == null)
            return null;
        PDFPage page = HttpClientHolder.getInstance().getReader().getPage(next.getPage());
        ResData resData = null;
        if (null != page) {
            try {
                int count = page.getAnnotCount();
                for (int i = 0; i < count; i++) {
                    Annot annot = page.getAnnot(i);
                    String content = annot.getContent().toString();
                    AnnotInfo info = new Gson().fromJson(content, AnnotInfo.class);
                    if (info.getResid().equalsIgnoreCase(next.getNextResId())) {
                        resData = new ResData(info.getResid(), page.getAnnot(i), info);
                        break;
                    }
                }
                if (HttpClientHolder.getInstance().getReader().getCurrentPage() != next.getPage() && flag && resData != null)
                    HttpClientHolder.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            HttpClientHolder.getInstance().getReader().gotoPage(next.getPage());
                        }
                    });
                return resData;
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
        return resData;
    }

    /**
     * resData must be non-null. An entry with page 0 and next id "0" counts as no successor.
     */
    public NextResInfo getNextResInfo(ResData resData) {
        NextResInfo info = resData.getNextResInfo(chainIndex);
        if (info != null && info.getPage() == 0 && info.getNextResId().equalsIgnoreCase("0")) {
            info = null;
        }
        return info;
    }


    public int getSize() {
        return annots.size();
    }


    /**
     * Stores the entry's chain index as read, without the minus one used in addResData, so an
     * entry numbered 3 makes the next lookup seek 4. Null data or no successor leaves chainIndex
     * unchanged.
     */
    public void initChianIndex(ResData data) {
        if (null == data) return;
        if (getNextResInfo(data) == null) return;
        this.chainIndex = getNextResInfo(data).getChainIndex();
        LogManager.info(TAG, "当前播放资源角标：" + chainIndex);
    }

    /**
     * With no endResData, every resource counts as the end, as after adding only one annotation;
     * otherwise ids are compared ignoring case.
     */
    public boolean isEnd(ResData data) {
        if (null == endResData) return true;
        return data.getId().equalsIgnoreCase(endResData.getId());
    }

    public void setChainIndex(int chainIndex) {
        LogManager.info(TAG, "当前播放资源角标：" + chainIndex);
        this.chainIndex = chainIndex;
    }

    public void setEndResData(ResData endResData) {
        this.endResData = endResData;
    }

    public void setFristResData(ResData fristResData) {
        this.fristResData = fristResData;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMode(PlayMode mode) {
        this.mode = mode;
    }
}
