/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

public interface TaskManager {
    void scheduleTask(Task task, long delay);

    PeriodicTaskHandle schedulePeriodicTask(Task task, long delay, long period);
}
