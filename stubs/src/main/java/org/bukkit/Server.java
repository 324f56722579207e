// Stand-in for a Minecraft server: loads plugins/*.jar, ticks 20 times a second and handles the
// README's console lines between ticks. Tests drive one through load, handle and tick.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final File folder;
    private long ticks;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) server.load(jar);
        var lines = new LinkedBlockingQueue<String>();
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        }).start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) System.exit(0);
                try {
                    server.handle(line);
                } catch (Exception e) {
                    e.printStackTrace(); // a bad line or a failing plug-in does not stop the server
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    // A plug-in jar, or a folder of classes, gets a class loader of its own.
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name, new PluginCommand()));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public void runTaskLater(Runnable task, long delay) {
        tasks.add(Map.entry(ticks + delay, task));
    }

    public void tick() {
        ticks++;
        List<Runnable> due = new ArrayList<>();
        tasks.removeIf(task -> task.getKey() <= ticks && due.add(task.getValue()));
        due.forEach(Runnable::run);
    }

    public void handle(String line) throws Exception {
        handle(line, this::print);
    }

    private void handle(String line, CommandSender sender) throws Exception {
        String[] words = line.split(" ", 3);
        String name = words.length > 1 ? words[1] : "";
        Player player = Bukkit.getPlayer(name);
        if (words[0].equals("join")) {
            AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name);
            // The event is fired on the calling thread, while Bukkit fires it off the main thread.
            pluginManager.callEvent(login);
            if (login.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                players.put(name, new Player(this, name));
                print(name + " joined");
            } else {
                print(name + " refused (" + login.getLoginResult() + "): " + login.getKickMessage());
            }
        } else if (words[0].equals("die")) {
            pluginManager.callEvent(new PlayerDeathEvent(player));
        } else if (words[0].equals("as")) {
            handle(words[2], player);
        } else {
            // A tab line keeps an empty last word when it ends in a space.
            boolean tab = words[0].equals("tab");
            words = tab ? line.substring(4).split(" ", -1) : line.split(" ");
            // Commands are looked up case-sensitively, while Bukkit matches command names in any
            // case.
            PluginCommand command = commands.get(words[0]);
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (command == null) sender.sendMessage("Unknown command.");
            else if (tab) print(command.tabComplete(sender, words[0], args).toString());
            else command.execute(sender, words[0], args);
        }
    }

    // What senders are sent, and every kick, is printed with its colour codes taken out.
    public void print(String text) {
        System.out.println(text.replaceAll("\u00a7.", ""));
    }
}
