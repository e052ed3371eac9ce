/*
 * Rereads config.yml and replaces the plugin's AI service with one built for the configured
 * provider, model and key, then reports the result to the sender.
 */
package x.genesisX;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class GenesisXreload implements CommandExecutor {

    private final GenesisX plugin;

    public GenesisXreload(GenesisX plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        plugin.reloadConfig();

        String apikey = plugin.getConfig().getString("apikey");
        String model = plugin.getConfig().getString("model");
        String provider = plugin.getConfig().getString("provider");
        // An unknown provider leaves the previously set service in place and returns before the
        // success messages.
        switch (provider.toLowerCase()) {
            // Building a new service also recomputes its HTTP timeouts from the model name.
            case "gemini" -> plugin.setAiService(new GeminiService(apikey, model));
            case "groq" -> plugin.setAiService(new GroqService(apikey, model));
            default -> {

                plugin.getLogger().severe("Unknown AI provider maybe a typo occurred?");
                plugin.getLogger().severe("Please check your config.yml for provider");
                sender.sendMessage("§dGenesisX §8» §cUnknown AI provider maybe a typo occurred? Please check your §econfig.yml §cfor provider");
                return true;
            }
        }

        sender.sendMessage("§dGenesisX §8» §aConfig reloaded");
        sender.sendMessage("§dGenesisX §8» §7AI Service: §e" + plugin.getAiService().getClass().getSimpleName());
        sender.sendMessage("§dGenesisX §8» §7used model: §e" + model);

        // Only informs the sender; the 300-second timeout itself is chosen in the Gemini service
        // constructor from this same model name, and the message appears whichever provider is
        // configured.
        if (plugin.getConfig().getString("model").equals("gemini-robotics-er-1.5-preview")) {
            sender.sendMessage("§dGenesisX §8» §eLong Thinking model detected plugin");
            sender.sendMessage("§dGenesisX §8» §ewill automatically switch timeout to 300 seconds");

        }

        return true;
    }
}
