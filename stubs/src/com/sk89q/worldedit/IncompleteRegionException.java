package com.sk89q.worldedit;

/** Stand-in for WorldEdit's IncompleteRegionException: pos1 or pos2 is not set yet. */
public class IncompleteRegionException extends Exception {
}
