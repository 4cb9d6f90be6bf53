package com.velvalix.frame.pepbook;

import com.velvalix.frame.pepbook.unzip.UnzipTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The unzip task manager: unzip tasks run one after another on a single background thread, keyed by id while
 * they are queued or running.
 */
public class TaskManager {

    private static final TaskManager instance = new TaskManager();

    private final Map<String, UnzipTask> tasks = new ConcurrentHashMap<>();
    /**
     * One thread, so unzips never overlap; daemon, so it does not keep the process from exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "unzip");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public void addTask(String id, UnzipTask task) {
        // Put in the map before it is queued, so it is found by id while it waits or runs.
        tasks.put(id, task);
        executor.execute(task);
    }

    public void removeTask(String id) {
        // Only forgets the task; a queued or running unzip still runs to the end.
        tasks.remove(id);
    }
}
