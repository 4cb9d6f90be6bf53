/*
 * Immutable event carrying a flag string and an untyped payload; both are set once by the
 * constructor and only read back through the getters.
 */
package ycan.ycanmediaplay;

/**
 * EventBus事件：播放服务通知界面更新
 * flag: "reday"(data=总时长ms), "undatetime"(data=当前时间ms), "pauseui", "playui", "stopui", "ended"(data="")
 */
public class UpdateUI {
    private Object data;
    private String flag;

    public UpdateUI(Object data, String flag) {
        this.data = data;
        this.flag = flag;
    }

    public Object getData() {
        return data;
    }

    public String getFlag() {
        return flag;
    }
}
