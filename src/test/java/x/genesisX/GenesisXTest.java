/*
 * Runs the plug-in end to end. Each test writes a config.yml into a temporary plugins folder,
 * starts a StandInServer with or without WorldEdit, loads the compiled plug-in from
 * target/classes, types chat and console lines, and then checks the captured output, the world's
 * blocks and the requests that reached the MockWebServer. The AI answer arrives off the main
 * thread, so build waits for the one task the plug-in queues. Replies must be queued before the
 * command that sends the request.
 */
package x.genesisX;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static x.genesisX.AiServicesTest.BLOCKS;
import static x.genesisX.AiServicesTest.gemini;
import static x.genesisX.AiServicesTest.groq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.StandInServer;

/** Each job of the plug-in, as the server stand-in loads it from plugin.yml and target/classes. */
class GenesisXTest {
    private static final String GEMINI = "apikey: k3y\nprovider: gemini\nmodel: gemini-test\n";
    private static final String GROQ = "apikey: k3y\nprovider: groq\nmodel: llama-test\n";

    /**
     * Each test gets a fresh empty folder as the server's plugins folder, so configs never carry
     * over between tests.
     */
    @TempDir
    File plugins;
    private final MockWebServer ai = AiServicesTest.startAi();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /** Writes the config (or leaves none), starts a server with or without WorldEdit, and loads the plug-in. */
    private void start(String config, boolean worldEdit) throws Exception {
        Path file = plugins.toPath().resolve("GenesisX/config.yml");
        Files.createDirectories(file.getParent());
        // Deleting the old file lets a later start in the same test run with no config, so that
        // the plug-in writes its default one.
        Files.deleteIfExists(file);
        if (config != null) {
            Files.writeString(file, config);
        }
        output.reset();
        server = new StandInServer(plugins, new PrintStream(output, true, UTF_8));
        if (worldEdit) {
            server.loadWorldEdit();
        }
        // Loading needs the compiled plug-in and its plugin.yml under target/classes, so these
        // tests can run only after compilation.
        server.load(new File("target/classes"));
    }

    private void type(String... lines) {
        for (String line : lines) {
            server.dispatch(line);
        }
    }

    /** Types the lines, then runs the task that the AI's answer hands to the main thread. */
    private void build(String... lines) throws InterruptedException {
        type(lines);
        // Fails unless a task is queued within ten seconds. The task then runs on this test
        // thread, which plays the main thread.
        assertTrue(server.runNextTask(10));
    }

    private void assertPrinted(String... texts) {
        String printed = output.toString(UTF_8);
        for (String text : texts) {
            assertTrue(printed.contains(text), "missing '" + text + "' in:\n" + printed);
        }
    }

    @AfterEach
    void stopAi() throws IOException {
        ai.shutdown();
    }

    @Test
    void enableStartsTheConfiguredProvider() throws Exception {
        start(GEMINI, true);
        assertPrinted("[GenesisX] GenesisX successfully enabled", "AI Service: GeminiService", "used model: gemini-test");
    }

    @Test
    void enableDisablesThePluginWithoutWorldEditKeyOrKnownProvider() throws Exception {
        start(GEMINI, false);
        type("/gx help");
        // Without WorldEdit, enabling disables the plug-in, so the server refuses its command.
        assertPrinted("Dependency WorldEdit not Found", "GenesisX disabled", "plug-in is disabled: gx");

        // With no config, the default is copied from the plug-in's resource with its placeholder
        // key, and enabling still fails.
        start(null, true);
        type("/gx help");
        assertPrinted("API KEY IS NULL", "plug-in is disabled: gx");
        assertTrue(Files.readString(plugins.toPath().resolve("GenesisX/config.yml")).contains("apikey: YOUR_API_KEY"));

        start("apikey: k3y\nprovider: openai\nmodel: m\n", true);
        type("/gx help");
        assertPrinted("Unknown AI provider", "plug-in is disabled: gx");
    }

    @Test
    void buildWithGeminiPlacesBlocksFromTheSelectionsMinimumCornerAndSkipsUnknownMaterialsAndBlocksOutside() throws Exception {
        start(GEMINI, true);
        // The reply holds five blocks: a lowercase stone, an unknown BANANA, a GLOWSTONE, and two
        // STONE blocks just outside the selection, at x=3 and y=-1.
        ai.enqueue(gemini("{\"blocks\":[{\"x\":0,\"y\":0,\"z\":0,\"material\":\"stone\"},"
                + "{\"x\":1,\"y\":2,\"z\":3,\"material\":\"BANANA\"},{\"x\":2,\"y\":1,\"z\":0,\"material\":\"GLOWSTONE\"},"
                + "{\"x\":3,\"y\":0,\"z\":0,\"material\":\"STONE\"},{\"x\":0,\"y\":-1,\"z\":0,\"material\":\"STONE\"}]}"));
        // Corners (12,66,-3) and (10,64,0) give the minimum corner (10,64,-3) and a size of 3x3x4,
        // since each side is |a-b|+1.
        build("//pos1 12,66,-3", "//pos2 10,64,0", "/gx build a small stone hut");

        World world = server.getPlayer().getWorld();
        // Offsets are added to the minimum corner: (0,0,0) lands at (10,64,-3) and (2,1,0) at
        // (12,65,-3). The lowercase 'stone' is still accepted.
        assertEquals(Material.STONE, world.getType(10, 64, -3));
        assertEquals(Material.GLOWSTONE, world.getType(12, 65, -3));
        // BANANA would have gone to (11,66,0), and the two out-of-range blocks to (13,64,-3) and
        // (10,63,-3). Null means the block was never set.
        assertNull(world.getType(11, 66, 0));
        assertNull(world.getType(13, 64, -3));
        assertNull(world.getType(10, 63, -3));
        // The count covers every block received, before any are skipped.
        assertPrinted("AI sent 5 blocks to build", "unknown material: 'BANANA'", "Build finished!");
        assertTrue(ai.takeRequest().getBody().readUtf8().contains("Area: 3x3x4"));
    }

    @Test
    void buildWithGroqSendsTheKeyAndPlacesBlocks() throws Exception {
        start(GROQ, true);
        ai.enqueue(groq("{\"blocks\":" + BLOCKS + "}"));
        build("//pos1 0,64,0", "//pos2 2,64,2", "/gx build a hut");

        assertEquals(Material.STONE, server.getPlayer().getWorld().getType(1, 64, 2));
        assertEquals("Bearer k3y", ai.takeRequest().getHeader("Authorization"));
    }

    @Test
    void reloadSwapsTheProviderAndRejectsAnUnknownOne() throws Exception {
        start(GEMINI, true);
        Path config = plugins.toPath().resolve("GenesisX/config.yml");
        // The file is overwritten while the plug-in is enabled. Only /gx reload makes the plug-in
        // read it again.
        Files.writeString(config, GROQ);
        type("/gx reload");
        assertPrinted("Config reloaded", "AI Service: GroqService", "used model: llama-test");
        ai.enqueue(groq("{\"blocks\":" + BLOCKS + "}"));
        build("//pos1 0,0,0", "//pos2 1,1,1", "/gx build a hut");
        assertEquals("/openai/v1/chat/completions", ai.takeRequest().getPath());

        // This model name makes the plug-in log a long-thinking notice.
        Files.writeString(config, GEMINI.replace("gemini-test", "gemini-robotics-er-1.5-preview"));
        type("/gx reload");
        assertPrinted("AI Service: GeminiService", "Long Thinking model detected");

        Files.writeString(config, GROQ.replace("groq", "openai"));
        type("/gx reload");
        assertPrinted("Unknown AI provider maybe a typo occurred? Please check your config.yml for provider");
    }

    @Test
    void helpIsShownForHelpNoOrAnUnknownSubcommand() throws Exception {
        start(GEMINI, true);
        // The help text appears for help, for a bare /gx and for an unknown subcommand alike.
        // Output is reset each round, so text printed in an earlier round cannot pass the check.
        for (String line : List.of("/gx help", "/gx", "/gx dance")) {
            output.reset();
            type(line);
            assertPrinted("/gx build <prompt>", "/gx reload", "/gx help");
        }
    }

    @Test
    void tabCompletesSubcommandsByPrefix() throws Exception {
        start(GEMINI, true);
        // A trailing Tab makes the server print the completions: all three for an empty word, and
        // only build for the prefix b.
        type("/gx \t", "/gx b\t");
        assertPrinted("[build, reload, help]\n[build]\n");
    }

    @Test
    void stopDisablesThePlugin() throws Exception {
        start(GEMINI, true);
        // With no leading slash this is a console line, and 'stop' disables each enabled plug-in.
        type("stop");
        assertPrinted("[GenesisX] GenesisX disabled");
    }

    @Test
    void buildReportsConsoleSenderMissingSelectionEmptyPromptAndAiErrors() throws Exception {
        start(GEMINI, true);
        // 'gx build x' has no slash, so it comes from the console, which is refused. The player's
        // build then fails because nothing is selected yet.
        type("gx build x", "/gx build a hut");
        assertPrinted("only player is allowed to use this command", "first you need to select pos1 & pos2");
        type("//pos1 0,64,0", "//pos2 1,64,1", "/gx build ");
        assertPrinted("you can't put empty prompt");

        ai.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        // Even an HTTP 500 from the AI hands a task to the main thread, and that task reports the
        // error.
        build("/gx build a hut");
        assertPrinted("AI communication Error: API ERROR: 500 - boom");

        output.reset();
        ai.enqueue(gemini("I cannot build that."));
        build("/gx build a hut");
        assertPrinted("AI communication Error: ");
        assertFalse(output.toString(UTF_8).contains("Build finished!"));
    }
}
