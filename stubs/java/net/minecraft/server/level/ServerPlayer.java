// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: the server side of a connected player (no network connection here).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** changeDimension: leaves this level, joins the other and posts PlayerChangedDimensionEvent. */
    public ServerPlayer m_5489_(ServerLevel destination) {
        ServerLevel from = m_284548_();
        if (from == destination) return this;
        ResourceKey<Level> fromKey = from.m_46472_();
        from.removeEntity(this);
        setLevel(destination);
        destination.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, destination.m_46472_()));
        return this;
    }
}
