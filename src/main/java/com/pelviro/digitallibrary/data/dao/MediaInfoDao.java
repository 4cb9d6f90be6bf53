/*
 * Stores and queries rows of the t_book_mediainfo table through the inherited dao. A top-level
 * media item has parentId -1, and each of its files is a row whose parentId is that item's
 * mediaId. Writers update download size, file size, play progress and last-play time for one
 * (parentId, mediaId) pair, and the overloads without a parentId pass "-1" to target the top-level
 * row. Readers return rows as column-name maps. getMediaState combines the stored sizes with a
 * check of the file at path into state codes 0 (file absent), 1 (partly downloaded) or 2
 * (complete).
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import com.pelviro.digitallibrary.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多媒体资源管理
 *
 */
public class MediaInfoDao extends BaseResourceDao {

    /**
     * The dao and tableName fields come from BaseResourceDao. tableName is set after super
     * returns, so every query here runs against t_book_mediainfo.
     */
    public MediaInfoDao(Context context) {
        super(context);
        this.tableName = "t_book_mediainfo";
    }

    /**
     * 更新资源当前下载大小
     *
     * @param mediaId
     * @param downloadSize
     */
    public void updateDownloadsize(String parentId, String mediaId, long downloadSize) {
        ContentValues values = new ContentValues();
        values.put("downloadSize", downloadSize);
        // Both mediaId and parentId must match, so one call touches a single (mediaId, parentId)
        // pair; for a top-level item pass "-1" as parentId.
        dao.update(tableName, values, "mediaId = ? and parentId = ?", mediaId, parentId);
    }

    /**
     * 更新文件大小
     *
     * @param mediaId
     */
    public void updateFileSize(String parentId, String mediaId, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("fileSize", fileSize);
        dao.update(tableName, values, "mediaId = ? and parentId = ?", mediaId, parentId);
    }


    /**
     * 更新资源播放进度
     *
     * @param mediaId
     * @param lastReadTime
     * @param progress
     */
    public void updateReadRecord(String mediaId, long lastReadTime, long progress) {
        // Passing "-1" as parentId aims the update at the top-level item row rather than one of
        // its file rows.
        updateReadRecord("-1", mediaId, lastReadTime, progress);
    }

    public void updateReadRecord(String parentId, String mediaId, long lastReadTime, long progress) {
        ContentValues values = new ContentValues();
        values.put("lastReadTime", lastReadTime);
        values.put("progress", progress);
        dao.update(tableName, values, "mediaId = ? and parentId = ?", mediaId, parentId);
    }

    /**
     * 更新资源播放时间
     *
     * @param mediaId
     * @param lastReadTime
     */
    public void updateReadTime(String mediaId, long lastReadTime) {
        updateReadTime("-1", mediaId, lastReadTime);
    }

    public void updateReadTime(String parentId, String mediaId, long lastReadTime) {
        ContentValues values = new ContentValues();
        values.put("lastReadTime", lastReadTime);
        dao.update(tableName, values, "mediaId = ? and parentId = ?", mediaId, parentId);
    }

    /**
     * 从后台同步数据，更新文件播放进度
     * @param mediaId
     * @param progress
     */
    public void syncReadRecord(String mediaId,long progress) {
        syncReadRecord("-1",mediaId,progress);
    }

    public void syncReadRecord(String parentId,String mediaId,long progress){
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        dao.update(tableName,values,"mediaId = ? and parentId = ?",mediaId, parentId);
    }
    public void delete(String mediaId) {
        // Removes the top-level row for mediaId together with every file row whose parentId is
        // that mediaId. mediaId is bound twice, once for each placeholder.
        dao.detele(tableName, "(mediaId = ? and parentId = -1) or parentId = ?", mediaId,mediaId);
    }

    /**
     * 根据多媒体mediaId组删除多媒体记录
     * @param ids
     */
    public void deleteByIds(String ids){
        // ids is spliced into both IN lists as written, so it must already be SQL list text such
        // as 'a','b'. Any row matching either list is removed, whether it is a top-level item or
        // one of its files.
        dao.detele(tableName, "parentId in ("+ids+") or mediaId in ("+ids+")");
    }

    public void delete(String parentId, String mediaId) {
        // Removes only the row for this one pair and leaves the other rows under the same parent.
        dao.detele(tableName, "mediaId = ? and parentId = ?", mediaId, parentId);
    }

    public Map<String, Object> findOne(String mediaId) {
        // Only top-level rows qualify; getMediaState relies on this to confirm that the parent
        // item exists.
        String sql = "select * from " + this.tableName + " where mediaId = ? and parentId = -1";
        return dao.findOne(sql, mediaId);
    }

    /**
     * 根据 parentId 获取多媒体文件的最小序号
     * @param parentId
     * @return
     */
    public int getStartIndex(String parentId) {
        String sql = "select min(mediaIndex) from " + this.tableName + " where parentId = ?";
        List<Map<String, Object>> list = dao.findList(sql,parentId);
        // An aggregate without GROUP BY always yields exactly one row, so get(0) is present even
        // when there are no children. The map key is the unaliased expression text. The value is
        // null when no row has this parentId, and the method then returns 0.
        Object min = ((Map)list.get(0)).get("min(mediaIndex)");
        if (min == null)
            return 0;
        String index = min.toString();
        return Integer.parseInt(index);
    }

    public Map<String, Object> findMediaFile(String parentId, String mediaId) {
        String sql = "select * from " + this.tableName + " where mediaId = ? and parentId = ?";
        return dao.findOne(sql,mediaId,parentId);
    }

    /**
     * 查找最后一次时间播放的记录
     * @return
     */
    public List<Map<String, Object>> findLastRead() {
        // Yields at most one row: the top-level item with the greatest lastReadTime. Items never
        // played, with lastReadTime 0, are skipped.
        String sql = "select * from " + tableName + " where lastReadTime > 0 and parentId = -1 order by lastReadTime desc limit 1";
        return dao.findList(sql);
    }

    /**
     * 根据ID列表获取多媒体信息列表
     * @param ids
     * @return
     */
    public List<Map<String, Object>> findListByIds(List<String> ids) {
        // An empty list still becomes one empty-string argument, so the IN list always has at
        // least one placeholder and the number of ? equals args.length. For [a, b] the SQL reads
        // mediaId in (?,?).
        String[] args = ids.isEmpty() ? new String[]{""} : ids.toArray(new String[0]);
        String sql = "select * from " + tableName + " where mediaId in (" + placeholders(args.length) + ") and parentId = -1";
        return dao.findList(sql, args);
    }

    /**
     * Builds count question marks separated by commas; for example, 3 gives ?,?,? and 0 gives an
     * empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * 根据ID列表获取多媒体信息列表
     * @param ids
     * @return
     */
    public List<Map<String, Object>> findListByIds(String ids) {
        // Unlike the List overload, ids is spliced in verbatim and must already be SQL list text.
        String sql = "select * from " + tableName + " where parentId = -1 and mediaId in (" + ids + ") ";
        return dao.findList(sql);
    }

    /**
     * 获取多媒体信息列表
     * @return
     */
    public List<Map<String,Object>> findList() {
        String sql = "select * from " + tableName + " where parentId = -1 order by id desc";
        return dao.findList(sql);
    }


    /**
     * 获取多媒体信息列表
     * @return
     */
    public List<Map<String,Object>> findListWithOrder(String orderBy) {
        // A value that StringUtils.isNoneBlank rejects falls back to findList's order by id desc.
        // Any other value is appended as the whole ORDER BY clause, so it must name real columns.
        if(!StringUtils.isNoneBlank(orderBy)){
            return findList();
        }
        String sql = "select * from " + tableName + " where parentId = -1 order by "+orderBy;
        return dao.findList(sql);
    }

    /**
     * 根据多媒体mediaId获取多媒体授权信息
     * @param mediaId
     * @return
     */
    public Map<String, Object> findLicense(String mediaId) {
        // Reads only the mediaId, expiredDate and key columns of the top-level row.
        String sql = "select mediaId, expiredDate, key from " + this.tableName + " where mediaId = ? and parentId = -1";
        return (Map)this.dao.findOne(sql, mediaId);
    }

    /**
     * 根据多媒体名称模糊搜索多媒体
     * @param title
     * @return
     *
     */
    public List<Map<String,Object>> findList(String title){
        String sql = "select * from " + tableName + " where title like ? and parentId = -1 order by id desc";
        // title is wrapped in % on both sides, so it matches anywhere in the title. Any % or _
        // inside title also acts as a LIKE wildcard.
        return dao.findList(sql,"%"+title+"%");
    }

    public List<Map<String, Object>> findMediaFiles(String parentId, String indexs) {
        // indexs is matched against mediaId. Both null checks must stay in step so that the number
        // of bound arguments equals the number of placeholders.
        String sql = "select * from "+tableName+" where parentId = ?";
        if(indexs!=null)
            sql+=" and mediaId = ?";
        sql+=" order by id";
        if(indexs!=null)
            return dao.findList(sql,parentId,indexs);
        return dao.findList(sql,parentId);
    }

    /**
     * 根据 parent Id 获取多媒体文件的下载状态、下载百分比、播放进度
     * @param parentId
     * @return
     */
    public Map<String, List<Object>> getMediaState(String parentId) {
        // Returns null unless a top-level row exists whose mediaId equals parentId; it also
        // returns null when that item has no file rows.
        if (findOne(parentId)==null)
            return null;
        String sql = "select * from "+tableName+" where parentId = ?";
        List<Map<String, Object>> list = dao.findList(sql,parentId);
        if(list==null)
            return null;
        Map<String,List<Object>> map = new HashMap<>();
        for (int i = 0;i<list.size();i++){
            Map<String, Object> item = list.get(i);
            String mediaId = item.get("mediaId").toString();
            List<Object> mediaState = new ArrayList<Object>();
            // State 0 depends only on whether the file at path exists, whatever the stored sizes
            // say.
            boolean isExist = new File(item.get("path").toString()).exists();
            int state = 0;
            long progress = 0,percent = 0,downloadsize,fileSize;
            if (!isExist)
                state = 0;
            else {
                downloadsize =  Long.valueOf(item.get("downloadSize").toString());
                fileSize = Long.valueOf(item.get("fileSize").toString());
                // A complete file (state 2) reports its saved play progress with percent 0, and a
                // partial one (state 1) reports percent with progress 0. Example: downloadSize 300
                // and fileSize 1200 give state 1 and percent 300*100/1200 = 25.
                if (downloadsize>=fileSize){
                    progress = Long.valueOf(item.get("progress").toString());
                    state = 2;
                }
                else{
                    state = 1;
                    percent = downloadsize*100/fileSize;
                }
            }

            if (percent>100)
                percent = 100;
            // Each list holds three values in this order: state as an Integer, then percent and
            // progress as Longs; callers read them by position.
            mediaState.add(state);
            mediaState.add(percent);
            mediaState.add(progress);
            map.put(mediaId,mediaState);
        }
        return map.size()==0?null:map;
    }

    public int getMediaState(String parentId,String mediaId){
        Map<String,Object> mediainfo = findMediaFile(parentId,mediaId);
        if (mediainfo==null)
            return 0;
        boolean isExist = new File(mediainfo.get("path").toString()).exists();
        if (!isExist)
            return 0;
        long downloadsize =  Long.valueOf(mediainfo.get("downloadSize").toString());
        long fileSize = Long.valueOf(mediainfo.get("fileSize").toString());
        // Here only equal sizes give 2, so a downloadSize above fileSize yields 1, while the
        // per-parent map reports 2 for the same row.
        if (downloadsize==fileSize)
            return 2;
        else
            return 1;
    }


    /**
     * 修改多媒体播放进度
     * @param mediaId
     * @param progress
     */
    public void updateProgress(String mediaId,int progress){
        ContentValues values = new ContentValues();
        values.put("progress",progress);
        // Always targets the top-level row; updateMediaFileProgress below is the per-file variant,
        // taking a long progress.
        dao.update(tableName,values,"mediaId = ? and parentId = -1",mediaId);
    }

    public void updateMediaFileProgress(String parentId, String mediaId, long progress) {
        ContentValues values = new ContentValues();
        values.put("progress",progress);
        dao.update(tableName,values,"mediaId = ? and parentId = ?",mediaId, parentId);
    }
}
