package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.math.BlockVector3;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the WorldEdit plug-in, loaded by the server stand-in under the name WorldEdit: only
 * the commands //pos1 x,y,z and //pos2 x,y,z, which set the player's selection.
 */
public class WorldEditPlugin extends JavaPlugin implements CommandExecutor {
    @Override
    public void onEnable() {
        getCommand("/pos1").setExecutor(this);
        getCommand("/pos2").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String[] xyz = args[0].split(",");
        BlockVector3 position = new BlockVector3(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim()));
        int number = label.endsWith("1") ? 1 : 2;
        WorldEdit.getInstance().getSessionManager().get((Player) sender).setPos(number, position);
        sender.sendMessage("Position " + number + " set to " + position.x() + ", " + position.y() + ", " + position.z());
        return true;
    }
}
