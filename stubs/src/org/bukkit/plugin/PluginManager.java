package org.bukkit.plugin;

/** Stand-in for Bukkit's PluginManager. */
public interface PluginManager {
    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);

    /** Calls the plug-in's onDisable and marks it disabled. */
    void disablePlugin(Plugin plugin);
}
