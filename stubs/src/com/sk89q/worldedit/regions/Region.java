/*
 * WorldEdit's Region is an interface; here it is one cuboid record.
 */
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** Stand-in for WorldEdit's Region: the cuboid between two corners, both included. */
public record Region(BlockVector3 pos1, BlockVector3 pos2) {
    public int getWidth() {
        return Math.abs(pos1.x() - pos2.x()) + 1;
    }

    public int getHeight() {
        return Math.abs(pos1.y() - pos2.y()) + 1;
    }

    public int getLength() {
        return Math.abs(pos1.z() - pos2.z()) + 1;
    }

    public BlockVector3 getMinimumPoint() {
        return new BlockVector3(Math.min(pos1.x(), pos2.x()), Math.min(pos1.y(), pos2.y()), Math.min(pos1.z(), pos2.z()));
    }
}
