// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's view of the player's server level (same entities, blocks and time).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.server = serverLevel;
    }

    /** The server level this client level shows. */
    public Level serverLevel() { return server; }

    /** The server level's entities, with the local player standing in for its server player. */
    @Override
    protected List<Entity> entityList() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.getAllEntities()) {
            if (me != null && e.m_20148_().equals(me.m_20148_())) continue;
            out.add(e);
        }
        if (me != null && me.m_9236_() == this) out.add(me);
        return out;
    }

    @Override public long m_46467_() { return server.m_46467_(); }
    @Override public long m_46468_() { return server.m_46468_(); }
    @Override public BlockState m_8055_(BlockPos pos) { return server.m_8055_(pos); }
    @Override public BlockHitResult m_45547_(ClipContext ctx) { return server.m_45547_(ctx); }

    /** The server ticks the entities; the client level does not tick them again. */
    @Override public void tick() { }

    /** addAlwaysVisibleParticle: counted by the particle engine. */
    public void m_6493_(ParticleOptions type, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.add(type, x, y, z, dx, dy, dz);
    }
}
