package org.bukkit.command;

/** Stand-in for Bukkit's Command, which executors are handed. */
public abstract class Command {
}
