package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Spawns enchantment-style particles around entities that the player is scanning with the spyglass.
 * These particles float around the entity surface, simulating a "scanning" effect.
 *
 * The particles are spawned only when the player is actively looking at a tracked entity through the spyglass
 * and a scan of that entity is active. Spawned every other tick.
 */
@Mod.EventBusSubscriber(modid = "araxers_bestiary", value = Dist.CLIENT)
public class SpyglassParticleHandler {
    /**
     * Both counters are static, so one count is shared across worlds. Each one only advances on
     * ticks that get past the guards above its own increment.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    // Throttling: particles are spawned every 2nd tick
    private static int particleTickCounter = 0;
    private static int heartbeatCounter = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the handler does its work once per client tick and not
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.m_91104_()) return;
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        if (!player.m_150108_()) return; // Only when using spyglass
        // Scoping-state heartbeat to the server
        try {
            // Send heartbeat every 5 ticks
            heartbeatCounter++;
            // This fires on every 5th tick that passes the guards above. At 20 ticks per second
            // that is 4 heartbeats a second while the guards hold. If int overflow ever happens,
            // the spacing is uneven once.
            if (heartbeatCounter % 5 == 0 && mc.m_91403_() != null) {
                // The payload is deliberately empty: receiving the channel alone is the signal.
                FriendlyByteBuf hb = new FriendlyByteBuf(Unpooled.buffer(0));
                mc.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(CommonPacketHandler.SCOPING_STATE_CHANNEL, hb));
            }
        } catch (Throwable ignored) {}

        // Determine the entity the player is aiming at within spyglass range
        double maxDistance = 100.0D; // Support long sights
        // Find block hit along view to give upper bound for entity hit
        Vec3 eye = player.m_146892_();
        Vec3 dir = player.m_20252_(1.0F);
        // A block raycast first limits how far the entity search may reach. Without it, an entity
        // behind a wall could be chosen.
        HitResult blockHit = mc.f_91073_.m_45547_(new ClipContext(
                eye,
                eye.m_82549_(dir.m_82490_(maxDistance)),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player
        ));
        // MAX_VALUE stands for "no block hit". Line 87 then falls back to the full 100-block
        // range.
        double blockDistance = Double.MAX_VALUE;
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            blockDistance = blockHit.m_82450_().m_82554_(eye);
        }
        // Get entity hit result along our view vector up to that block
        Vec3 eyePos = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        // For example, a block hit at 30 gives a maxDist of 30. With no block hit, maxDist is 100.
        double maxDist = Math.min(maxDistance, blockDistance == Double.MAX_VALUE ? maxDistance : blockDistance);
        Vec3 end = eyePos.m_82549_(look.m_82490_(maxDist));
        // The candidate region is the player's box stretched along the look vector by maxDist,
        // then grown by 1 on every side.
        AABB box = player.m_20191_().m_82369_(look.m_82490_(maxDist)).m_82400_(1.0D);
        // The distance limit is passed squared, so 30 blocks is passed as 900.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, eyePos, end, box,
                entity -> entity instanceof LivingEntity && entity != player && entity.m_6087_(),
                maxDist * maxDist);
        if (entityHit == null) return;

        Entity targetEntity = entityHit.m_82443_();
        // The filter above already requires LivingEntity. This check also keeps the cast in the
        // spawn call valid.
        if (!(targetEntity instanceof LivingEntity)) return; // Only living entities for particle aura
        if (!Config.enableProgressionSystem) return; // No particles when progression disabled
        // Track only progression entities
        EntityType<?> targetType = targetEntity.m_6095_();
        if (!EntityDataProvider.shouldTrackProgression(targetType)) return;

        // Check discovery state
        String mode = Config.progressionSystemType;
        boolean shouldSpawn;
        if ("sighting".equals(mode)) {
            // In sighting mode: entities not yet fully discovered
            shouldSpawn = !ClientProgressionData.isFullyDiscovered(targetType);
        } else {
            // Other modes: entities not yet spyglass-observed AND not fully discovered
            shouldSpawn = !ClientProgressionData.isSpyglassObserved(targetType) && !ClientProgressionData.isFullyDiscovered(targetType);
        }
        if (shouldSpawn) {
            // Undiscovered/unobserved entities
        } else {
            // Already discovered/observed: only while a scan is active
            if (!PacketHandler.isScanningActiveFor(targetType)) return;
        }
        if (!PacketHandler.isScanningActiveFor(targetType)) return; // Require an active scan in every case

        // Throttle particles: spawn only every 2 ticks (50% density)
        particleTickCounter++;
        // Only even counts spawn particles, which halves the density. Parity still alternates
        // across int overflow. The counter only advances on ticks that reach this point.
        if ((particleTickCounter & 0x1) != 0) return;

        // Spawn enchantment particles in a ring around the entity
        spawnEnchantParticles(mc.f_91073_, (LivingEntity) targetEntity);
    }

    /**
     * Spawns enchantment particles in a ring around an entity.
     */
    private static void spawnEnchantParticles(ClientLevel level, LivingEntity entity) {
        // Minimum sizes keep tiny entities from getting a collapsed ring.
        double w = Math.max(0.6D, entity.m_20205_());
        double h = Math.max(0.9D, entity.m_20206_());

        // Particle count scales with entity width
        int baseCount = 6 + Mth.m_14143_((float) (w * 2.0D));
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        double cx = entity.m_20185_();
        // With h = 1.8, the centre sits 1.08 above the entity position.
        double cy = entity.m_20186_() + h * 0.6D; // center slightly above feet
        double cz = entity.m_20189_();
        // The radius is at least 0.6. For w = 2.0 it is 1.4, and each particle lands between r and
        // r + 0.3.
        double radius = Math.max(0.6D, w * 0.7D);

        for (int i = 0; i < baseCount; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2.0D;
            double r = radius + rnd.nextDouble() * 0.3D;
            double px = cx + Math.cos(angle) * r;
            double pz = cz + Math.sin(angle) * r;
            // The height spread is ±0.15·h around cy, so ±0.27 for h = 1.8.
            double py = cy + (rnd.nextDouble() - 0.5D) * (h * 0.3D);

            // Velocity converging toward the center with slight random jitter
            double vx = (cx - px) * 0.05D + (rnd.nextDouble() - 0.5D) * 0.02D;
            // Upward jitter is 0 to 0.02 and never negative.
            double vy = (cy - py) * 0.05D + rnd.nextDouble() * 0.02D; // slight upward float
            double vz = (cz - pz) * 0.05D + (rnd.nextDouble() - 0.5D) * 0.02D;

            level.m_6493_(ParticleTypes.f_123809_, true,
                    px, py, pz,
                    vx, vy, vz);
        }
    }
}
