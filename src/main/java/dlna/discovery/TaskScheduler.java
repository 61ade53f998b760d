/*
 * Holds one single-thread scheduled executor, created at class initialisation, plus a singleton
 * that getInstance creates lazily under the class lock.
 */
package dlna.discovery;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TaskScheduler {
    static public TaskScheduler instance;
    static public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    static public synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }
}
