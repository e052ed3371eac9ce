/*
 * Handles /gx for players: reload is delegated, build sends the player's prompt and WorldEdit
 * selection size to the AI service, and anything else prints the help list. The build path reads
 * the selection, joins the prompt words and calls the service. When the returned future finishes,
 * it hops back to the server's main thread to parse the block array and place each block relative
 * to the selection's minimum corner. Tab completion suggests the three subcommands for the first
 * argument only.
 */
package x.genesisX;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GenesisXCommand implements CommandExecutor, TabCompleter {
    private final GenesisXreload reloadCommand;
    private final GenesisX plugin;
    /**
     * Set once at construction and used only for the null check in onCommand; the build call
     * itself goes through plugin.getAiService(), which reflects any service set by a later reload.
     */
    private final AiService aiService;
    private final Gson gson = new Gson();

    public GenesisXCommand(GenesisX plugin, AiService aiService) {
        this.plugin = plugin;
        this.aiService = aiService;
        this.reloadCommand = new GenesisXreload(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Console and command blocks are rejected because the build needs a player's WorldEdit
        // session and world.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("only player is allowed to use this command");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            reloadCommand.onCommand(sender, command, label, args);
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("build")) {

            if (aiService == null) {
                sender.sendMessage("§dGenesisX §8» §cAI service error make sure you configured it correctly");
                return true;
            }

            handleBuildCommand(player, args);

            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
            sender.sendMessage("§dGenesisX §8» §eforgot what subcommands can do?");
            sender.sendMessage("§dGenesisX §8» §ethere is list of commands");
            sender.sendMessage("§dGenesisX §8» §7----------");
            sender.sendMessage("§dGenesisX §8» §d/gx build <prompt>");
            sender.sendMessage("§dGenesisX §8» §7generate structures with AI");
            sender.sendMessage("§dGenesisX §8» §d/gx reload");
            sender.sendMessage("§dGenesisX §8» §7reload config");
            sender.sendMessage("§dGenesisX §8» §d/gx help");
            sender.sendMessage("§dGenesisX §8» §7show this help message");
            sender.sendMessage("§dGenesisX §8» §7----------");

        } else {
            // Unknown subcommands and a bare /gx print the same list as help.
            sender.sendMessage("§dGenesisX §8» §eforgot what subcommands can do?");
            sender.sendMessage("§dGenesisX §8» §ethere is list of commands");
            sender.sendMessage("§dGenesisX §8» §7----------");
            sender.sendMessage("§dGenesisX §8» §d/gx build <prompt>");
            sender.sendMessage("§dGenesisX §8» §7generate structures with AI");
            sender.sendMessage("§dGenesisX §8» §d/gx reload");
            sender.sendMessage("§dGenesisX §8» §7reload config");
            sender.sendMessage("§dGenesisX §8» §d/gx help");
            sender.sendMessage("§dGenesisX §8» §7show this help message");
            sender.sendMessage("§dGenesisX §8» §7----------");

        }


        return true;
    }



    private void handleBuildCommand(Player player, String[] args) {
        Region selection;
        // getSelection throws IncompleteRegionException when either position is unset, which ends
        // the command with a hint.
        try {
            LocalSession session = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player));
            selection = session.getSelection(BukkitAdapter.adapt(player.getWorld()));
        } catch (IncompleteRegionException e) {
            player.sendMessage("§dGenesisX §8» §efirst you need to select pos1 & pos2 with worldedit");
            return;
        }

        // Everything after the subcommand forms the prompt; /gx build alone yields an empty string
        // and is refused before any request is made.
        final String prompt = buildPrompt(args);
        if (prompt.isEmpty()) {
            player.sendMessage("§dGenesisX §8» §eyou can't put empty prompt please give something to let AI know what to build!");
            return;
        }

        player.sendMessage("§dGenesisX §8» §aprompt sent this may take a while");
        player.sendMessage("§dGenesisX §8» §7your prompt is: " + prompt);

        // The selection's width, height and length are its X, Y and Z block counts, e.g. a
        // selection from (0,64,0) to (9,68,9) sends 10, 5 and 10.
        plugin.getAiService().generateStructure(
                        prompt,
                        selection.getWidth(), selection.getHeight(), selection.getLength())
                .whenComplete((jsonResponse, error) -> {

                    // The future may complete on an HTTP thread, so the handler reschedules onto
                    // the main server thread before messaging the player or changing blocks.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {

                        if (error != null) {
                            player.sendMessage("§dGenesisX §8» §cPlugin encountered an AI communication Error: §e" + error.getMessage());
                            error.printStackTrace();
                            return;
                        }

                        try {

                            // jsonResponse is the serialized blocks array; malformed text raises
                            // JsonSyntaxException, which is reported to the player while the raw
                            // text is logged.
                            JsonArray blocksToPlace = gson.fromJson(jsonResponse, JsonArray.class);

                            player.sendMessage("§dGenesisX §8» §aAI sent §e" + blocksToPlace.size() + "§a blocks to build");
                            // The selection captured before the request is reused, so blocks land
                            // where it was then, even if the player has since reselected.
                            buildStructure(player, selection, blocksToPlace);

                            player.sendMessage("§dGenesisX §8» §aBuild finished!");
                        } catch (JsonSyntaxException e) {
                            player.sendMessage("§dGenesisX §8» §cAI sent an invalid JSON format check server console");
                            plugin.getLogger().severe("Invalid JSON from AI: " + jsonResponse);
                        } catch (Exception e) {
                            player.sendMessage("§dGenesisX §8» §can unexpected error occurred while building check server console");
                            e.printStackTrace();
                        }
                    });
                });
    }


    /**
     * Joins args from index 1 with single spaces, e.g. ["build","stone","tower"] gives "stone
     * tower"; trim drops the trailing space.
     */
    private String buildPrompt(String[] args) {
        StringBuilder promptBuilder = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            promptBuilder.append(args[i]).append(" ");
        }
        return promptBuilder.toString().trim();
    }

    /**
     * Places each entry at origin plus its offset, e.g. with minimum corner (100,64,200) the entry
     * {x:3,y:0,z:9} goes to (103,64,209).
     */
    private void buildStructure(Player player, Region selection, JsonArray blocks) {
        BlockVector3 origin = selection.getMinimumPoint();
        for (int i = 0; i < blocks.size(); i++) {
            // A missing key or a non-object entry throws here rather than being skipped, ending
            // placement; blocks already set stay, and the caller reports the error.
            JsonObject blockData = blocks.get(i).getAsJsonObject();
            int relX = blockData.get("x").getAsInt();
            int relY = blockData.get("y").getAsInt();
            int relZ = blockData.get("z").getAsInt();
            String materialName = blockData.get("material").getAsString();
            // Offsets must lie in 0..size-1 on each axis; in a 10-wide selection x=10 is skipped
            // with a warning while the rest of the array is still placed.
            if (relX < 0 || relY < 0 || relZ < 0 || relX >= selection.getWidth() || relY >= selection.getHeight() || relZ >= selection.getLength()) {
                plugin.getLogger().warning("AI sent a block outside the selection: " + relX + ", " + relY + ", " + relZ + ". Ignoring");
                continue;
            }

            try {
                // Material names are matched case-insensitively against the enum; unknown names
                // throw IllegalArgumentException and only that entry is skipped.
                Material material = Material.valueOf(materialName.toUpperCase());
                int absX = origin.x() + relX;
                int absY = origin.y() + relY;
                int absZ = origin.z() + relZ;

                // false skips physics updates, so placed blocks do not trigger neighbour updates
                // as they are set.
                player.getWorld().getBlockAt(absX, absY, absZ).setType(material, false);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("AI sent an unknown material: '" + materialName + "'. Ignoring");
            }
        }
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.add("build");
            completions.add("reload");
            completions.add("help");

            if (!args[0].isEmpty()) {
                // Filters by prefix of the lowercased input, e.g. "RE" keeps only reload; an empty
                // argument keeps all three.
                completions.removeIf(s -> !s.startsWith(args[0].toLowerCase()));
            }
        }

        return completions;
    }
}
