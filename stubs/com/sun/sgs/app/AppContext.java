/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

public final class AppContext {
    private static DataManager dataManager;
    private static ChannelManager channelManager;
    private static TaskManager taskManager;

    private AppContext() {
    }

    /** Called by the stand-in host as it starts. */
    public static void install(DataManager data, ChannelManager channels, TaskManager tasks) {
        dataManager = data;
        channelManager = channels;
        taskManager = tasks;
    }

    public static DataManager getDataManager() {
        return dataManager;
    }

    public static ChannelManager getChannelManager() {
        return channelManager;
    }

    public static TaskManager getTaskManager() {
        return taskManager;
    }
}
