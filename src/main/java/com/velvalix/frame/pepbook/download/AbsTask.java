/*
 * Base for download tasks that keeps the typed info object each subclass drives.
 */
package com.velvalix.frame.pepbook.download;

public abstract class AbsTask<T> implements ITask {

    protected T info;

    /**
     * 构造函数
     */
    public AbsTask(T info){
        this.info=info;
    }

}
