/*
 * Manages user-added resources in t_book_selfresinfo, where each row is identified by selfResId
 * alone and there are no parent rows. Update methods write download size, file size, last-read
 * time and page position for one selfResId. Finders return column-name maps. getselfResState
 * combines a check of the file at path with the stored sizes into 0 (absent), 1 (partial) or 2
 * (complete).
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import com.pelviro.digitallibrary.utils.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 自定义资源管理
 *
 */

public class SelfResInfoDao extends BaseResourceDao {

    /**
     * tableName is assigned after super returns, so the inherited dao calls operate on
     * t_book_selfresinfo.
     */
    public SelfResInfoDao(Context context){
        super(context);
        this.tableName = "t_book_selfresinfo";
    }

    /**
     * 更新资源下载大小
     *
     * @param mediaId
     * @param downloadsize
     */
    public void updateDownloadsize(String mediaId, long downloadsize) {
        ContentValues values = new ContentValues();
        values.put("downloadSize", downloadsize);
        // The mediaId parameter is compared with the selfResId column, here and in the other
        // single-id methods.
        dao.update(tableName, values, "selfResId = ?", mediaId);
    }

    /**
     * 更新文件大小
     *
     * @param mediaId
     */
    public void updateFileSize(String mediaId, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("fileSize", fileSize);
        dao.update(tableName, values, "selfResId = ?", mediaId);
    }

    /**
     * 更新资源阅读进度
     * @param mediaId
     * @param lastReadTime
     */
    public void updateReadRecord(String mediaId, long lastReadTime, int pagenum,int totalpage) {
        // Stores the reading position as a page number plus the total page count, not as a
        // percentage. Both are written with lastReadTime in a single update.
        ContentValues values = new ContentValues();
        values.put("lastReadTime", lastReadTime);
        values.put("pageNum",pagenum);
        values.put("totalPage",totalpage);
        dao.update(tableName, values, "selfResId = ?", mediaId);
    }

    /**
     * 更新资源阅读时间
     * @param mediaId
     * @param lastReadTime
     */
    public void updateReadTime(String mediaId, long lastReadTime) {
        ContentValues values = new ContentValues();
        values.put("lastReadTime", lastReadTime);
        dao.update(tableName, values, "selfResId = ?", mediaId);
    }

    /**
     * 更新资源阅读进度
     * @param mediaId
     * @param pageNum
     */
    public void updateReadPage(String mediaId,int pageNum){
        ContentValues values = new ContentValues();
        values.put("pageNum",pageNum);
        dao.update(tableName,values,"selfResId = ?",mediaId);
    }

    public void delete(String mediaId) {
        dao.detele(tableName, "selfResId = ?", mediaId);
    }

    public void deleteByIds(String ids) {
        // ids is spliced in verbatim and must already be SQL list text such as 'a','b'.
        dao.detele(tableName, "selfResId in ("+ids+")");
    }


    public Map<String,Object> findOne(String mediaId){
        String sql = "select * from "+tableName+" where selfResId = ?";
        return dao.findOne(sql,mediaId);
    }

    /**
     * 查找最后一次阅读的资源
     * @return
     */
    public List<Map<String,Object>> findLastRead(){
        // Yields at most one row: the one with the greatest positive lastReadTime.
        String sql = "select * from "+tableName+" where lastReadTime > 0 order by lastReadTime desc limit 1";
        return dao.findList(sql);
    }

    /**
     * 根据ID获取自定义资源列表
     * @param ids
     * @return
     */
    public List<Map<String,Object>> findListByIds(List<String> ids){
        // An empty list becomes a single empty-string argument, so the placeholder count always
        // equals args.length; [a, b, c] gives selfResId in (?,?,?).
        String[] args = ids.isEmpty() ? new String[]{""} : ids.toArray(new String[0]);
        String sql = "select * from "+tableName+" where selfResId in ("+placeholders(args.length)+")";
        return dao.findList(sql, args);
    }

    private static String placeholders(int count){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * 根据ID获取自定义资源列表
     * @param ids
     * @return
     */
    public List<Map<String,Object>> findListByIds(String ids){
        String sql = "select * from "+tableName+" where selfResId in ("+ids+")";
        return dao.findList(sql);
    }

    /**
     * 获取自定义资源列表
     * @return
     */
    public List<Map<String,Object>> findList(){
        String sql = "select * from "+tableName+" order by id desc";
        return dao.findList(sql);
    }


    /**
     * 获取自定义资源列表
     * @return
     */
    public List<Map<String,Object>> findListWithOrder(String orderBy){

        // A value that StringUtils.isNoneBlank rejects falls back to order by id desc. Otherwise
        // orderBy becomes the entire ORDER BY clause.
        if(!StringUtils.isNoneBlank(orderBy)){
            return findList();
        }
        String sql = "select * from "+tableName+" order by "+orderBy;

        return dao.findList(sql);
    }

    /**
     * 根据自定义资源selfResId获取自定义资源授权信息
     * @param resID
     * @return
     */
    public Map<String, Object> findLicense(String resID) {
        String sql = "select selfResId, expiredDate, key from " + this.tableName + " where selfResId = ?";
        return (Map)this.dao.findOne(sql, resID);
    }


    /**
     * 根据自定义资源名称模糊搜索资源
     * @param title
     * @return
     */
    public List<Map<String,Object>> findList(String title){
        String sql = "select * from "+tableName+" where title like ? order by id desc";
        // The % on both sides makes this a substring match, and any % or _ in title acts as a
        // wildcard too.
        return dao.findList(sql,"%"+title+"%");
    }

    /**
     * 获取自定义资源状态
     * @param selfResId
     * @return
     */
    public int getselfResState(String selfResId){
        Map<String,Object> mediainfo = findOne(selfResId);
        if (mediainfo==null)
            return 0;
        boolean isExist = new File(mediainfo.get("path").toString()).exists();
        if (!isExist)
            return 0;
        long downloadsize =  Long.valueOf(mediainfo.get("downloadSize").toString());
        long fileSize = Long.valueOf(mediainfo.get("fileSize").toString());
        // Only exactly equal sizes count as complete, so a partial file, or one whose downloadSize
        // exceeds fileSize, returns 1. Example: 500 of 500 bytes gives 2, and 200 of 500 gives 1.
        if (downloadsize==fileSize)
            return 2;
        else
            return 1;
    }
}
