// Stand-in for the Bukkit API: a plug-in, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private File configFile;
    private FileConfiguration config;

    public void init(Server server, File dataFolder) {
        this.server = server;
        configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        if (!configFile.exists()) io(() -> Files.copy(getClass().getClassLoader().getResourceAsStream("config.yml"), configFile.toPath()));
    }

    // Read once, so changes stay in memory until saveConfig.
    public FileConfiguration getConfig() {
        // No defaults are set from the jar's config.yml, unlike Bukkit's getConfig.
        if (config == null) config = new FileConfiguration(configFile.exists() ? io(() -> Files.readString(configFile.toPath())) : "");
        return config;
    }

    public void saveConfig() {
        io(() -> Files.writeString(configFile.toPath(), getConfig().saveToString()));
    }

    // The API's file methods throw no checked exceptions.
    private static <T> T io(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // A failed read or write throws here, where Bukkit logs it.
            throw new IllegalStateException(e);
        }
    }
}
