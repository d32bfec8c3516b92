// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's copy of the server player (same profile; position, look and spyglass use mirrored).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Player server;

    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.m_36316_());
        this.server = serverPlayer;
        sync();
    }

    /** The server player this one mirrors. */
    public Player serverPlayer() { return server; }

    /** Copies the server player's position and look (done on every client tick). */
    public void sync() {
        m_6027_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
    }

    /** isScoping: whether the server player looks through a spyglass. */
    @Override
    public boolean m_150108_() { return server.m_150108_(); }
}
