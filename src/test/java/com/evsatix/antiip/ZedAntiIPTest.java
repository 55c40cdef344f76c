/*
 * Feeds typed lines to StandInServer and compares what it prints with the plugin's expected
 * answers for blocked commands, links or IPs in player commands and chat, console commands and the
 * reload command. JUnit makes a new instance for each test, so each test gets its own temporary
 * plugins folder and its own server. The server's constructor enables the plugin, and the default
 * config.yml is expected on disk right after that. Settings change by rewriting that file and
 * reloading, and each run call returns only what was printed during that call.
 */
package com.evsatix.antiip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

// Drives the plugin through the stand-in server with console lines as a user types them.
public class ZedAntiIPTest {
    private static final String BLOCKED = "\u00a7cThat command is blocked to protect player IPs.\n";
    private static final String WARNING = "\u2694 WARNING \u2694 \u00a7cYou are NOT allowed to send links here\n";
    /**
     * The server prints this when a command reaches dispatch and is not one of the plugin's, so
     * seeing it means the plugin let the command through.
     */
    private static final String RAN = "Unknown command.\n";
    /**
     * Indented keys sit under links; WARN leaves mask unset, so links are only warned about.
     */
    private static final String MASK = "links:\n  block: false\n  mask: true\n";
    private static final String WARN = "links:\n  block: false\n";

    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();
    /**
     * Collects all server output: player messages prefixed "[to NAME] ", chat as "<NAME> text",
     * and console messages bare.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private Path config;

    @Before
    public void start() throws Exception {
        server = new StandInServer(getClass().getClassLoader(), plugins.getRoot(), out);
        config = plugins.getRoot().toPath().resolve("ZedAntiIP/config.yml");
    }

    // What the server prints for these lines
    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString(UTF_8);
    }

    private void configure(String yaml) throws Exception {
        // The reload runs from the console, which holds every permission; its output is dropped by
        // the next run's reset.
        Files.writeString(config, yaml);
        run("zedantiip reload");
    }

    @Test
    public void enableWritesDefaultConfig() throws Exception {
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(config));
    }

    @Test
    public void blockedPlayerCommands() throws Exception {
        assertEquals("[to Steve] " + BLOCKED, run("Steve: /SeEn Alex today"));
        // Bob is op yet explicitly lacks zedantiip.admin; his first blocked try also de-ops him,
        // so the second try shows only the block message.
        run("op Bob", "perm Bob zedantiip.admin false");
        assertTrue(run("Bob: /whois Alex").contains("[to Bob] \u00a7cYou have been de-opped"));
        assertEquals("[to Bob] " + BLOCKED, run("Bob: /whois Alex"));
        assertEquals("[to Ann] " + RAN, run("perm Ann zedantiip.admin true", "Ann: /seen Alex"));
        configure("blocked-commands: [seen]\nbypass-permissions: [vip.pass]\n");
        assertEquals("[to Dan] " + RAN, run("perm Dan vip.pass true", "Dan: /seen Alex"));
    }

    @Test
    public void linksInPlayerCommands() throws Exception {
        assertEquals("[to Steve] " + WARNING, run("Steve: /msg Alex play.example.net"));
        configure(MASK);
        // Under WARN the same /msg also prints RAN, so its absence here means a masked command is
        // cancelled and only shown back to the player.
        assertEquals("[to Steve] \u00a7eYour message contained links/IPs and was masked: \u00a7r/msg Alex [link removed]\n",
                run("Steve: /msg Alex http://example.net/x"));
        configure(WARN);
        assertEquals("[to Steve] " + WARNING + "[to Steve] " + RAN, run("Steve: /msg Alex 10.0.0.1"));
    }

    @Test
    public void linksInChat() throws Exception {
        assertEquals("[to Steve] " + WARNING, run("Steve: join 10.0.0.1"));
        assertEquals("<Ann> join 10.0.0.1\n", run("perm Ann zedantiip.bypasslinks true", "Ann: join 10.0.0.1"));
        // The two-space indent puts mask-text under links, beside mask.
        configure(MASK + "  mask-text: $\n");
        // An IP with a port is masked whole, and the mask text is taken as it is
        assertTrue(run("Steve: see www.example.net/a 10.0.0.1:25565 play.example.net now")
                .endsWith("<Steve> see $ $ $ now\n"));
        configure(WARN);
        assertEquals("[to Steve] " + WARNING + "<Steve> join play.example.net\n", run("Steve: join play.example.net"));
    }

    @Test
    public void consoleCommands() throws Exception {
        // The console holds every permission, yet these lines are blocked, so no permission lets
        // console commands past.
        assertEquals("Blocked command that would reveal IP: seen Steve\n", run("seen Steve"));
        assertEquals("[ZedAntiIP] Console command contained link/IP and was blocked.\n", run("kick Steve 10.0.0.1"));
        assertEquals(RAN, run("list"));
    }

    @Test
    public void reloadCommand() throws Exception {
        assertTrue(run("Steve: /zedantiip reload").contains("[to Steve] \u00a7cYou don't have permission"));
        assertEquals("\u00a7eUsage: /zedantiip reload\n\u00a7eUsage: /zedantiip reload\n", run("zedantiip", "zedantiip list"));
        // Written without configure so the reload message itself can be checked.
        Files.writeString(config, "blocked-commands: [list]\n");
        assertEquals("\u00a7aZedAntiIP configuration reloaded!\n", run("zedantiip reload"));
        assertTrue(run("list").startsWith("Blocked command"));
    }

    // Only the first word counts, a bare "/" names no command, and blank entries are skipped.
    @Test
    public void commandMatchingRules() throws Exception {
        configure("blocked-commands: ['  ', seen]\n");
        assertEquals("[to Steve] " + RAN, run("Steve: /tell seen"));
        // The bare slash leaves one empty word for dispatch, which answers RAN, so the line was
        // not blocked.
        assertEquals("[to Steve] " + RAN, run("Steve: /"));
    }
}
