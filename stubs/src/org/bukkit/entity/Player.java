package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: a player in a world, whose chat goes to the given output. */
public class Player implements CommandSender {
    private final World world;
    private final CommandSender chat;

    public Player(World world, CommandSender chat) {
        this.world = world;
        this.chat = chat;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public void sendMessage(String message) {
        chat.sendMessage(message);
    }
}
