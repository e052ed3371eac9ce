package com.sk89q.worldedit.session;

import com.sk89q.worldedit.LocalSession;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.entity.Player;

/** Stand-in for WorldEdit's SessionManager: one session per player. */
public class SessionManager {
    private final Map<Player, LocalSession> sessions = new HashMap<>();

    public synchronized LocalSession get(Player player) {
        // Sessions are keyed by the Player object and never dropped, unlike WorldEdit.
        return sessions.computeIfAbsent(player, p -> new LocalSession());
    }
}
