// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed player name or @s/@p/@r selector.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String playerName; // null for a selector
    private final char selector;     // 's', 'p' or 'r' when playerName is null

    public EntitySelector(String playerName, char selector) {
        this.playerName = playerName;
        this.selector = selector;
    }

    public boolean usesSelector() { return playerName == null; }

    /** findSinglePlayer: the one player this selects among the server's players */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.m_6761_(2)) throw new CommandSyntaxException(new LiteralMessage("Selector not allowed"));
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found = null;
        if (playerName != null) {
            found = source.m_81377_().m_6846_().m_11255_(playerName);
        } else if (selector == 's') {
            try {
                found = source.m_81375_();
            } catch (CommandSyntaxException ignored) {
            }
        } else if (selector == 'r') {
            if (!players.isEmpty()) found = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        } else {
            // @p: the player nearest to the source's player (in its level), or the first player for the console.
            ServerPlayer self = null;
            try {
                self = source.m_81375_();
            } catch (CommandSyntaxException ignored) {
            }
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : players) {
                if (self != null && p.m_9236_() != self.m_9236_()) continue;
                double d = self == null ? 0 : self.m_20280_(p);
                if (found == null || d < best) {
                    found = p;
                    best = d;
                }
            }
        }
        if (found == null) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        return found;
    }
}
