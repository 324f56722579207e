/*
 * Drives the plug-in with console lines and ticks and checks what it prints and saves. start
 * builds a new server over a temporary folder, loads the compiled classes and sends System.out to
 * a buffer, and run returns only what one call printed. saved rereads config.yml from disk, so a
 * check sees only what the plug-in wrote. Calling start again inside a test acts as a restart,
 * with the same folder and config but no players online.
 */
package dev.brimeren.deathban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the plug-in from the build's classes in the stand-in server.
class DeathBanPluginTest {

    /**
     * This is the end of a refused join as Server.handle prints it after the name: the result in
     * brackets, then the two-line kick message with its colour codes removed.
     */
    private static final String REFUSED = " refused (KICK_BANNED): You died and got banned!\nYou will be unbanned after the event.\n";

    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;
    private Path config;

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        // A new Server makes itself Bukkit.server, so after a second start the static player
        // lookups see only the new server.
        server = new Server(folder.toFile());
        server.load(new File("target/classes"));
        config = folder.resolve("plugins/DeathBan/config.yml");
    }

    // Handles the console lines, steps the ticks and returns what was printed.
    private String run(int ticks, String... lines) throws Exception {
        out.reset();
        for (String line : lines) server.handle(line);
        for (int i = 0; i < ticks; i++) server.tick();
        return out.toString();
    }

    private FileConfiguration saved() throws Exception {
        // The config is parsed from the file rather than from the plug-in's memory, so a change
        // counts only once saveConfig has written it.
        return new FileConfiguration(Files.readString(config));
    }

    @Test
    void enableWritesTheDefaultConfigOnlyWhenMissing() throws Exception {
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
        // The second start must leave this file alone and read enabled from it, so the toggle then
        // turns the plug-in on.
        Files.writeString(config, "enabled: false\n");
        start();
        assertEquals("enabled: false\n", Files.readString(config));
        assertEquals("DeathBan is now enabled\n", run(0, "deathban toggle"));
    }

    @Test
    void deathBansAtOnceAndKicksAfterTwentyTicksOnlyWhileOnline() throws Exception {
        long before = System.currentTimeMillis();
        // Steve dies twice while still online, yet exactly one kick line is expected.
        run(0, "join Steve", "die Steve", "die Steve");
        assertTrue(saved().getLong("bans.Steve") >= before);
        // The kick is scheduled at tick 0 with a delay of 20, so nineteen ticks print nothing and
        // the twentieth prints the kick.
        assertEquals("", run(19));
        assertEquals("Steve kicked: You died and got banned\n", run(1));
    }

    @Test
    void loginIsRefusedForTheExactNameUntilTwentyFourHoursHavePassed() throws Exception {
        long now = System.currentTimeMillis(), day = 24L * 60 * 60 * 1000;
        // Old is exactly 24 hours old, Bad is not a number (getLong reads it as 0), Fresh is new,
        // and Steve has 1.5 seconds of ban left.
        Files.writeString(config, "bans:\n  Old: " + (now - day) + "\n  Bad: x\n  Fresh: " + now
                + "\n  Steve: " + (now - day + 1500) + "\n");
        start();
        assertEquals(Set.of("Fresh", "Steve"), saved().getConfigurationSection("bans").getKeys(false));
        // The ban matches only the exact name, so steve gets in while Steve is refused.
        assertEquals("Steve" + REFUSED + "steve joined\n", run(0, "join Steve", "join steve"));
        // Waits until Steve's stored time plus 24 hours, which is now plus 1500 ms, has passed.
        Thread.sleep(now + 1500 - System.currentTimeMillis());
        assertEquals("Steve joined\n", run(0, "join Steve"));
        assertEquals(Set.of("Fresh"), saved().getConfigurationSection("bans").getKeys(false));
    }

    @Test
    void helpUnknownSubcommandAndPermission() throws Exception {
        assertEquals(5, run(0, "deathban").lines().count());
        assertEquals("Unknown subcommand.\n", run(0, "deathban foo"));
        run(0, "join Alex");
        // A Player holds no permission, so the bare command and even an unknown subcommand answer
        // with the permission message.
        for (String sub : new String[] {"", " toggle", " whitelist add Alex", " unban Alex", " unbanall", " foo"}) {
            assertEquals("[Alex] You do not have permission to use this command.\n", run(0, "as Alex deathban" + sub));
        }
        // The trailing space gives an empty last argument, and a sender without permission gets no
        // suggestions.
        assertEquals("[]\n", run(0, "as Alex tab deathban "));
    }

    @Test
    void toggleStopsBansAndLoginChecksButKeepsStoredBans() throws Exception {
        run(20, "join Steve", "die Steve");
        // While the plug-in is disabled, the stored ban lets Steve in, and the twenty ticks after
        // his death print no kick.
        assertEquals("DeathBan is now disabled\nSteve joined\n", run(20, "deathban toggle", "join Steve", "die Steve"));
        assertEquals("DeathBan is now enabled\nSteve" + REFUSED, run(0, "deathban toggle", "join Steve"));
    }

    @Test
    void whitelistKeepsPlayersFromBans() throws Exception {
        run(0, "join Steve");
        assertEquals("Steve added to whitelist.\nSteve is already whitelisted.\n",
                run(20, "deathban whitelist add Steve", "deathban whitelist add Steve", "die Steve"));
        // Adding needs an online player, and a command with no player name prints the usage line.
        assertEquals("Steve removed from whitelist.\nSteve was not whitelisted.\nPlayer not found or not online.\n"
                + "Use add or remove.\n/deathban whitelist <add|remove> <player>\n",
                run(0, "deathban whitelist remove Steve", "deathban whitelist remove Steve",
                        "deathban whitelist add Bob", "deathban whitelist foo Steve", "deathban whitelist add"));
        assertTrue(saved().getStringList("whitelisted").isEmpty());
    }

    @Test
    void unbanNeedsTheStoredName() throws Exception {
        run(0, "join Steve", "die Steve");
        assertEquals("steve is not banned.\nSteve has been unbanned.\n/deathban unban <player>\n",
                run(0, "deathban unban steve", "deathban unban Steve", "deathban unban"));
        // The last unban is expected to leave no bans section at all, not an empty one.
        assertNull(saved().getConfigurationSection("bans"));
    }

    @Test
    void unbanallRemovesEveryBan() throws Exception {
        assertEquals("There are no banned players.\n", run(0, "deathban unbanall"));
        run(0, "join Steve", "join Alex", "die Steve", "die Alex");
        assertEquals("Successfully unbanned all 2 players.\n", run(0, "deathban unbanall"));
        assertNull(saved().getConfigurationSection("bans"));
    }

    @Test
    void tabCompletion() throws Exception {
        run(0, "join Steve", "join Alex", "die Steve");
        // A lowercase s still suggests Steve, though the unban command itself needs the exact
        // stored name.
        assertEquals("[unban, unbanall]\n[remove]\n[Steve]\n[Steve]\n", run(0, "tab deathban un",
                "tab deathban whitelist r", "tab deathban unban s", "tab deathban whitelist add S"));
    }

    @Test
    void stateComesBackAfterARestart() throws Exception {
        run(0, "join Alex", "die Alex", "join Steve", "deathban whitelist add Steve", "deathban toggle");
        start();
        // The ban on Alex, Steve's whitelisting and the disabled state are all expected to come
        // back: the toggle turns the plug-in on, Steve's death brings no kick, and Alex is
        // refused.
        assertEquals("DeathBan is now enabled\nSteve joined\nAlex" + REFUSED,
                run(20, "deathban toggle", "join Steve", "die Steve", "join Alex"));
    }
}
