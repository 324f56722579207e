// Stand-in for the Bukkit API: the console or a player.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    // The console holds every permission; Player holds none.
    default boolean hasPermission(String permission) {
        return true;
    }
}
