package stubs;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the game server: it does the server's part for plug-ins and no more. It loads the
 * WorldEdit stand-in and each plug-in jar it is given, with data folders under plugins/, then reads
 * standard input: a line that starts with "/" is a chat command of the one player online, any other
 * line a console command ("stop" stops the server); a line that ends in a Tab prints the completions.
 * Tasks handed to runTask run on the main thread, between lines. It prints what the player is sent,
 * the log, and each block set, as "x y z MATERIAL". Usage: java -jar genesisx-stubs-1.0.jar PLUGIN.jar...
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Set<Plugin> enabled = new LinkedHashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CommandSender console;
    private final Player player;
    private boolean running = true;

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        console = message -> out.println(message.replaceAll("§.", ""));
        player = new Player(new World(out), console);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        server.loadWorldEdit();
        for (String jar : args) {
            server.load(new File(jar));
        }
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    server.tasks.add(() -> server.dispatch(typed));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.tasks.add(server::stop);
        });
        input.setDaemon(true);
        input.start();
        while (server.running) {
            server.runNextTask(1);
        }
        System.exit(0);
    }

    public void loadWorldEdit() {
        enable(new WorldEditPlugin(), "WorldEdit", List.of("/pos1", "/pos2"));
    }

    /** Loads a plug-in from a jar (or a classes folder) that holds its plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        enable(plugin, (String) description.get("name"), declared.keySet());
    }

    private void enable(JavaPlugin plugin, String name, Collection<String> commandNames) {
        plugin.init(this, name, new File(pluginsFolder, name));
        plugins.put(name, plugin);
        for (String command : commandNames) {
            commands.put(command, new PluginCommand(plugin));
        }
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Runs one line as typed at the server's input. */
    public void dispatch(String line) {
        CommandSender sender = line.startsWith("/") ? player : console;
        boolean complete = line.endsWith("\t");
        String[] words = line.substring(sender == player ? 1 : 0, line.length() - (complete ? 1 : 0)).split(" ", -1);
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (label.equals("stop")) {
            stop();
        } else if (command == null || !enabled.contains(command.getPlugin())) {
            console.sendMessage("Unknown command, or its plug-in is disabled: " + label);
        } else if (complete) {
            console.sendMessage(command.tabComplete(sender, label, args).toString());
        } else {
            command.execute(sender, label, args);
        }
    }

    /** Runs the next queued task, waiting for it up to the given seconds; false if none came. */
    public boolean runNextTask(long seconds) throws InterruptedException {
        Runnable task = tasks.poll(seconds, TimeUnit.SECONDS);
        if (task == null) {
            return false;
        }
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void stop() {
        for (Plugin plugin : List.copyOf(enabled)) {
            disablePlugin(plugin);
        }
        running = false;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
