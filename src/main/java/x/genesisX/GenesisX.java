/*
 * Plugin entry point that, on enable, checks for WorldEdit, validates the API key, picks an AI
 * service by the configured provider and registers the /gx command; the chosen service is held
 * here so that the reload command can replace it through the setter.
 */
package x.genesisX;

import org.bukkit.plugin.java.JavaPlugin;

public final class GenesisX extends JavaPlugin {

    private AiService aiService;

    public AiService getAiService() {
        return aiService;
    }

    public void setAiService(AiService aiService) {
        this.aiService = aiService;
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet, so existing settings
        // are kept.
        saveDefaultConfig();


        if (getServer().getPluginManager().getPlugin("WorldEdit") == null) {
            getLogger().severe("Dependency WorldEdit not Found");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        String apikey = getConfig().getString("apikey");
        String model = getConfig().getString("model");
        String provider = getConfig().getString("provider");

        // The placeholder value YOUR_API_KEY counts as unset, as do null and empty.
        if (apikey == null || apikey.equals("YOUR_API_KEY") || apikey.isEmpty()) {
            getLogger().severe("API KEY IS NULL");
            getLogger().severe("Please edit your config.yml");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }



        switch (provider.toLowerCase()) {
            case "gemini" -> this.aiService = new GeminiService(apikey, model);
            case "groq" -> this.aiService = new GroqService(apikey, model);
            // Any other provider disables the plugin before the command is registered.
            default -> {

                getLogger().severe("Unknown AI provider maybe a typo occurred ?");
                getLogger().severe("Please check your config.yml for provider");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }

        // Executor and tab completer are two separate command instances, each capturing the
        // service chosen above.
        getCommand("gx").setExecutor(new GenesisXCommand(this, aiService));
        getCommand("gx").setTabCompleter(new GenesisXCommand(this, aiService));

        getLogger().info("GenesisX successfully enabled");
        getLogger().info("AI Service: " + aiService.getClass().getSimpleName());
        getLogger().info("used model: " + model);

    }

    @Override
    public void onDisable() {
        getLogger().info("GenesisX disabled");
    }

}
