/*
 * Helpers over the app Context: the package name, recording a playlist in the media table through
 * MediaDao, and formatting play times. AddMediaToDao and itemAt work as a pair: paths drive the
 * loop and the other lists are read at the same index, with missing entries becoming empty
 * strings.
 */
package ycan.ycanmediaplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

//公共方法
public class Func {
    private Context mContext;

    public Func(Context context) {
        mContext = context;
    }

    /**
     * 包名：通知栏按钮广播的动作，也是通知渠道名
     */
    public String getPackageName() {
        return mContext.getPackageName();
    }

    /**
     * 把播放列表记入media_table：已有记录(按路径)保留，以免丢失播放记忆；新路径从0开始
     *
     * @param type 媒体类型(audio/video)
     */
    public void AddMediaToDao(String type, ArrayList<String> paths, ArrayList<String> titles, ArrayList<String> artists, String mediaId, ArrayList<String> fileIds) {
        // Null paths add nothing; null or short lists of titles, artists or file ids are padded
        // with "" by itemAt.
        if (paths == null) return;
        MediaDao mediaDao = new MediaDao(mContext);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            if (mediaDao.mediaItemExists(path)) continue;
            // New records start with play time and length 0.
            mediaDao.addMedia(new MediaObject(path, itemAt(titles, i), itemAt(artists, i), 0, 0, type, mediaId, itemAt(fileIds, i)));
        }
    }

    /**
     * Example: with titles of size 2, itemAt(titles, 3) returns "", as does a null element.
     */
    static String itemAt(ArrayList<String> list, int i) {
        return (list != null && i >= 0 && i < list.size() && list.get(i) != null) ? list.get(i) : "";
    }

    /**
     * 毫秒转为 mm:ss，超过一小时为 hh:mm:ss
     */
    public String millisToString(int millis) {
        // Negative input counts as 0. For example, 65000 gives 01:05, and 3725000 is 1 h 2 min 5
        // s, printed as 01:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0) return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
