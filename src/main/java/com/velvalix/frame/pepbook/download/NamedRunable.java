/*
 * Runnable that renames its running thread to name while excute runs. It restores the old name in
 * a finally block, so the rename holds even if excute throws.
 */
package com.velvalix.frame.pepbook.download;

/**
 * 描述: 可命名的执行体
 */
public abstract class NamedRunable implements Runnable {
    protected String name;

    public NamedRunable(String name) {
        this.name = name;
    }

    public NamedRunable(String name, Object... args) {
        // The name is built by String.format, so a pattern that does not match args throws here.
        this.name = String.format(name, args);
    }

    /**
     * Do the execution.
     */
    protected abstract void excute();

    public String getName() {
        return name;
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            excute();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }
}
