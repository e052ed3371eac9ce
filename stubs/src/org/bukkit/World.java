package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** Stand-in for Bukkit's World: records the material of each block set in it and prints it as "x y z MATERIAL". */
public class World {
    private final Map<String, Material> blocks = new HashMap<>();
    private final PrintStream out;

    public World(PrintStream out) {
        this.out = out;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.get(x + " " + y + " " + z);
    }

    public void setType(int x, int y, int z, Material material) {
        blocks.put(x + " " + y + " " + z, material);
        out.println(x + " " + y + " " + z + " " + material);
    }
}
