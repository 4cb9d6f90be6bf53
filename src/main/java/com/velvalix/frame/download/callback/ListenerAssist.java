package com.velvalix.frame.download.callback;

/**
 * Exposes one flag that controls whether breakpoint state is always restored. The explicit setter
 * and the if-not-set setter give callers a default that an explicit choice can override.
 */
public interface ListenerAssist {

    /**
     * 获取是否总是恢复辅助模型值。
     * true：总是恢复断点；
     * false：不一定恢复断点；
     *
     * @return whether always recover assist mode value.
     * true: always recover breakpoint.
     * false: does not must recover breakpoint.
     */
    boolean isAlwaysRecoverAssistModel();

    /**
     * Set whether always recover assist mode value.
     * true: always recover breakpoint.
     * false: does not must recover breakpoint.
     *
     * @param alwaysRecoverAssistModel whether always recover assist mode value.
     * @see #setAlwaysRecoverAssistModelIfNotSet(boolean)
     */
    void setAlwaysRecoverAssistModel(boolean alwaysRecoverAssistModel);

    /**
     * 当尚未设置任何内容时设置总是恢复assistModel值。
     * 如果设置有#setAlwaysRecoverAssistModel，此方法将不起作用。
     * <p>
     * Set whether always recover assist mode value if not set anything.
     * Will work if only not set any by #setAlwaysRecoverAssistModel
     *
     * @param alwaysRecoverAssistModel whether always recover assist mode value.
     */
    void setAlwaysRecoverAssistModelIfNotSet(boolean alwaysRecoverAssistModel);
}
