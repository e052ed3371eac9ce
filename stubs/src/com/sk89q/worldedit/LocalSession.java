package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import org.bukkit.World;

/** Stand-in for WorldEdit's LocalSession: one player's pos1 and pos2, in the server's one world. */
public class LocalSession {
    private final BlockVector3[] positions = new BlockVector3[2];

    public void setPos(int number, BlockVector3 position) {
        positions[number - 1] = position;
    }

    public Region getSelection(World world) throws IncompleteRegionException {
        if (positions[0] == null || positions[1] == null) {
            throw new IncompleteRegionException();
        }
        return new Region(positions[0], positions[1]);
    }
}
