package dlna.preload;

import dlna.discovery.TaskScheduler;

public class SchedulerPreloader {
    // Reading the executor forces TaskScheduler's static initialization.
    static {
        Object preLoader = TaskScheduler.executor;
    }
}
