package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for Bukkit's Block: one position in a world. */
public record Block(World world, int x, int y, int z) {
    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }
}
