// Stand-in for the Bukkit API: a player, who holds no permissions.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Server server;
    private final String name;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Made from the name as an offline-mode server does, so it is the same at every start.
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(name) == this;
    }

    public void kickPlayer(String message) {
        Bukkit.getOnlinePlayers().remove(this);
        server.print(name + " kicked: " + message);
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return false;
    }
}
