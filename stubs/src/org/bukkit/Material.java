package org.bukkit;

/**
 * Stand-in for Bukkit's Material: the block materials that the plug-in's AI prompt names, which the
 * AI stand-in uses too. valueOf of any other name throws IllegalArgumentException.
 */
public enum Material {
    STONE, OAK_PLANKS, GLASS_PANE, LANTERN, STONE_BRICKS, CRACKED_STONE_BRICKS, MOSSY_STONE_BRICKS,
    DEEPSLATE, COBBLESTONE, DARK_OAK_LOG, TERRACOTTA, WHITE_CONCRETE, SEA_LANTERN, GLOWSTONE, IRON_BLOCK
}
