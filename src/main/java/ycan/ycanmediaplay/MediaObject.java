/*
 * Carries one record of the media table. Each field is set only by the constructor and read
 * through getters, with no setters, so an instance does not change after creation.
 * Func.AddMediaToDao builds these with time and length 0 and empty strings for missing titles,
 * artists and file ids.
 */
package ycan.ycanmediaplay;

/**
 * media_table中的一条播放记录(按location区分)
 */
public class MediaObject {
    private String location;//路径
    private String title;//标题
    private String artist;//歌手
    private long time;//播放时间(ms)
    private long length;//时长(ms)
    private String type;//文件类型(音频或视频)
    /**
     * The media id passed unchanged to AddMediaToDao, shared by every record added in that call.
     */
    private String mediaid;
    private String mediafileId;

    public MediaObject(String location, String title, String artist, long time, long length, String type, String mediaid, String mediafileId) {
        this.location = location;
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.length = length;
        this.type = type;
        this.mediaid = mediaid;
        this.mediafileId = mediafileId;
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getTime() {
        return time;
    }

    public long getLength() {
        return length;
    }

    public String getType() {
        return type;
    }

    public String getmediaId() {
        return mediaid;
    }

    public String getmediafileId() {
        return mediafileId;
    }
}
