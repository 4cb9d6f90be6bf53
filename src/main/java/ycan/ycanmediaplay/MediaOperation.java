/*
 * Declares the playback controls that the service's binder offers to a bound caller.
 */
package ycan.ycanmediaplay;

//通过activity(调用端)--->service(服务端绑定后通过对应服务就可以获取)
public interface MediaOperation {

    void play();

    void pause();

    void stop();

    boolean isplaying();

    int playstatus();//播放状态

    void replay();//重新开始播放

    void playPrev();//播放上一首

    void playNext();//播放下一首

    long getCurrentPosition();

    void seekToPosition(int msec);//更新跳转播放
}
