package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitScheduler. */
public interface BukkitScheduler {
    /** Hands the task to the server's main thread, which runs it later; never on the caller's thread. */
    void runTask(Plugin plugin, Runnable task);
}
