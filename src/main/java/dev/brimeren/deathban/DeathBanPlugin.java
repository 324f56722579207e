/*
 * Bans players for 24 hours after they die, as a Bukkit plugin. A death of a player not on the
 * whitelist records the current time under the player's name, writes it to the config, and kicks
 * the player one second later. The pre-login handler rejects that name until the time plus
 * BAN_DURATION_MS has passed, and drops the entry once it has expired. An admin command toggles
 * the system, edits the UUID whitelist and lifts bans. The three state fields are mirrored into
 * the config by saveConfigValues after every change, and the handlers are synchronized because
 * pre-login runs off the main thread.
 */
package dev.brimeren.deathban;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One instance serves as event listener, command executor and tab completer, so all handlers share
 * the fields below.
 */
public class DeathBanPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Gates only the death and pre-login handlers; commands keep working while this is false.
     */
    private boolean enabled = true;
    /**
     * Holds UUID strings, compared against the string built in onPlayerDeath; loadConfig replaces
     * the whole list.
     */
    private List<String> whitelistedUUIDs = new ArrayList<>();
    /**
     * Keys are player names as given by the server, matched case-sensitively; values are epoch
     * milliseconds of death.
     */
    private Map<String, Long> bans = new HashMap<>(); // username -> ban timestamp

    private static final String KICK_MESSAGE =
            ChatColor.RED + "You died and got banned";

    private static final String BAN_SCREEN_MESSAGE =
            ChatColor.RED + "§lYou died and got banned!\n" +
            ChatColor.RED + "You will be unbanned after the event.";

    // 24 hours in milliseconds
    private static final long BAN_DURATION_MS = 24L * 60 * 60 * 1000;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so getConfig below has
        // something to read.
        saveDefaultConfig();
        // Loads state before listeners are registered, so no event sees the field defaults instead
        // of saved values.
        loadConfig();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand yields null when the command is not declared in plugin.yml; the guard skips
        // wiring instead of throwing.
        PluginCommand cmd = getCommand("deathban");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        // Clean expired bans on startup
        cleanExpiredBans();
    }

    private void loadConfig() {
        FileConfiguration config = getConfig();

        // A missing key falls back to true, so a fresh config starts enabled.
        enabled = config.getBoolean("enabled", true);

        whitelistedUUIDs = config.getStringList("whitelisted");

        bans.clear();

        ConfigurationSection bansSection = config.getConfigurationSection("bans");
        if (bansSection != null) {
            // getKeys(false) returns only direct children, so each key is one player name.
            for (String playerName : bansSection.getKeys(false)) {
                long timestamp = bansSection.getLong(playerName);
                bans.put(playerName, timestamp);
            }
        }
    }

    private void saveConfigValues() {
        FileConfiguration config = getConfig();

        config.set("enabled", enabled);

        config.set("whitelisted", whitelistedUUIDs);

        // Removing the whole section first keeps names deleted from the map from lingering in the
        // file.
        config.set("bans", null); // Clear old bans
        for (Map.Entry<String, Long> entry : bans.entrySet()) {
            config.set("bans." + entry.getKey(), entry.getValue());
        }

        saveConfig();
    }

    /**
     * Example: a ban stamped at T expires at T + 86,400,000; at exactly that moment the >= test
     * removes it, matching the strict < test in onAsyncPreLogin, so both agree on the boundary.
     */
    private void cleanExpiredBans() {
        long now = System.currentTimeMillis();
        boolean changed = false;

        Iterator<Map.Entry<String, Long>> it = bans.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (now >= entry.getValue() + BAN_DURATION_MS) {
                it.remove();
                changed = true;
            }
        }

        // Writes to disk only when at least one entry was dropped.
        if (changed) {
            saveConfigValues();
        }
    }

    // ────────────────────────────────────────
    // Death Ban Logic
    // ────────────────────────────────────────

    @EventHandler
    public synchronized void onPlayerDeath(PlayerDeathEvent event) {
        if (!enabled) return;

        Player player = event.getEntity();
        String uuid = player.getUniqueId().toString();

        // Exemption is by UUID while the ban itself is keyed by name.
        if (whitelistedUUIDs.contains(uuid)) return;

        String name = player.getName();
        // put overwrites any earlier timestamp, so dying again restarts the 24-hour window.
        long now = System.currentTimeMillis();

        // Store ban timestamp and kick player
        bans.put(name, now);
        // Persisting at once keeps the ban across a restart that happens before the kick.
        saveConfigValues();

        // Kick one second (20 ticks) after death
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task runs on the main thread 20 ticks later; the player may have left by
                // then, hence the online check.
                if (player.isOnline()) {
                    player.kickPlayer(KICK_MESSAGE);
                }
            }
        }.runTaskLater(this, 20L);
    }

    // Runs off the main thread, so it locks with the other handlers.
    @EventHandler
    public synchronized void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        // While disabled, stored bans are not enforced but stay in the map.
        if (!enabled) return;

        String name = event.getName();
        Long banStart = bans.get(name);

        if (banStart == null) return;

        long now = System.currentTimeMillis();

        // Example: death at 1,000,000 ms blocks logins until now reaches 87,400,000.
        if (now < banStart + BAN_DURATION_MS) {
            // Still banned → kick with message
            event.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                    BAN_SCREEN_MESSAGE
            );
        } else {
            // Ban expired → remove from bans list
            bans.remove(name);
            // Besides this lazy removal, entries leave the map only through startup cleanup or the
            // unban subcommands.
            saveConfigValues(); // Persist removal
        }
    }

    // ────────────────────────────────────────
    // Commands
    // ────────────────────────────────────────

    @Override
    public synchronized boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // The permission check comes first, so no subcommand is reachable without it.
        if (!sender.hasPermission("deathban.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        // Returning true here and below stops Bukkit from also printing the plugin.yml usage text.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "/deathban <toggle | whitelist | unban | unbanall>");
            sender.sendMessage(ChatColor.GRAY + "→ toggle → Enable/disable the system");
            sender.sendMessage(ChatColor.GRAY + "→ whitelist add/remove <player> → Manage whitelist");
            sender.sendMessage(ChatColor.GRAY + "→ unban <player> → Unban a player");
            sender.sendMessage(ChatColor.GRAY + "→ unbanall → Unban all players at once");
            return true;
        }

        // Subcommand and action words are case-insensitive; player names in later arguments are
        // not lowercased.
        String sub = args[0].toLowerCase();

        if (sub.equals("toggle")) {
            enabled = !enabled;
            saveConfigValues();
            sender.sendMessage(ChatColor.GREEN + "DeathBan is now " +
                    (enabled ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            return true;
        }

        if (sub.equals("whitelist")) {

            if (args.length < 3) {
                sender.sendMessage(ChatColor.YELLOW + "/deathban whitelist <add|remove> <player>");
                return true;
            }

            String action = args[1].toLowerCase();
            String playerName = args[2];

            // Only online players resolve, so offline players cannot be added to or removed from
            // the whitelist.
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found or not online.");
                return true;
            }

            String uuid = target.getUniqueId().toString();

            if (action.equals("add")) {
                if (whitelistedUUIDs.contains(uuid)) {
                    sender.sendMessage(ChatColor.YELLOW + playerName + " is already whitelisted.");
                } else {
                    whitelistedUUIDs.add(uuid);
                    saveConfigValues();
                    sender.sendMessage(ChatColor.GREEN + playerName + " added to whitelist.");
                }
            } else if (action.equals("remove")) {
                // remove reports whether the UUID was present, doubling as the membership check.
                if (whitelistedUUIDs.remove(uuid)) {
                    saveConfigValues();
                    sender.sendMessage(ChatColor.GREEN + playerName + " removed from whitelist.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + playerName + " was not whitelisted.");
                }
            } else {
                sender.sendMessage(ChatColor.RED + "Use add or remove.");
            }

            return true;
        }

        if (sub.equals("unban")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "/deathban unban <player>");
                return true;
            }

            String playerName = args[1];

            // Matches the typed name exactly against stored keys and works for offline players.
            if (bans.remove(playerName) != null) {
                saveConfigValues();
                sender.sendMessage(ChatColor.GREEN + playerName + " has been unbanned.");
            } else {
                sender.sendMessage(ChatColor.YELLOW + playerName + " is not banned.");
            }

            return true;
        }

        if (sub.equals("unbanall")) {
            if (bans.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "There are no banned players.");
            } else {
                // The count is taken before clear empties the map.
                int count = bans.size();
                bans.clear();
                saveConfigValues();
                sender.sendMessage(ChatColor.GREEN + "Successfully unbanned all " + count + " players.");
            }
            return true;
        }

        // Every path returns true, so unknown input never triggers the default usage message.
        sender.sendMessage(ChatColor.RED + "Unknown subcommand.");
        return true;
    }

    @Override
    public synchronized List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        // Without permission nothing is suggested, mirroring the command's own gate.
        if (!sender.hasPermission("deathban.admin")) {
            return Collections.emptyList();
        }

        List<String> completions = new ArrayList<>();

        // args holds every word typed so far, including the partial one being completed.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            for (String s : Arrays.asList("toggle", "whitelist", "unban", "unbanall")) {
                if (s.startsWith(input)) completions.add(s);
            }
            return completions;
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase();

            if (sub.equals("whitelist")) {
                String input = args[1].toLowerCase();
                for (String s : Arrays.asList("add", "remove")) {
                    if (s.startsWith(input)) completions.add(s);
                }
                return completions;
            }

            if (sub.equals("unban")) {
                String input = args[1].toLowerCase();
                // Suggests banned names by case-insensitive prefix, including expired entries not
                // yet removed.
                for (String name : bans.keySet()) {
                    if (name.toLowerCase().startsWith(input)) {
                        completions.add(name);
                    }
                }
                return completions;
            }
        }

        // The third word of whitelist suggests online names whatever the second word is.
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            String input = args[2].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(input)) {
                    completions.add(p.getName());
                }
            }
        }

        // Positions not handled above get an empty list.
        return completions;
    }
}
