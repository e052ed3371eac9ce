package com.sk89q.worldedit.bukkit;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Stand-in for WorldEdit's BukkitAdapter: the stand-in sessions take the Bukkit objects as they are. */
public final class BukkitAdapter {
    public static Player adapt(Player player) {
        return player;
    }

    public static World adapt(World world) {
        return world;
    }
}
