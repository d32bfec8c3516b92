package com.jalnevex.araxers_bestiary.api;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fired when a player's per-mob rank for a specific EntityType changes.
 */
public class BestiaryRankChangedEvent extends Event {

    private final ServerPlayer player;
    private final EntityType<?> entityType;
    private final String oldRank;
    private final String newRank;

    /**
     * Ranks are stored as given; the code getters accept null or unknown letters.
     */
    public BestiaryRankChangedEvent(ServerPlayer player, EntityType<?> entityType, String oldRank, String newRank) {
        this.player = player;
        this.entityType = entityType;
        this.oldRank = oldRank;
        this.newRank = newRank;
    }

    /**
     * @return the player whose rank changed
     */
    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * @return the entity type the rank changed for
     */
    public EntityType<?> getEntityType() {
        return entityType;
    }

    /**
     * @return one-letter rank string before the change
     */
    public String getOldRank() {
        return oldRank;
    }

    /**
     * @return one-letter rank string after the change
     */
    public String getNewRank() {
        return newRank;
    }

    /**
     * @return the resource id string for the entity, e.g. "minecraft:zombie" (may be empty)
     */
    public String getEntityId() {
        // Unregistered types have no key, so the id falls back to an empty string rather than
        // null.
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        return rl == null ? "" : rl.toString();
    }

    /**
     * @return the player's name (profile name)
     */
    public String getPlayerName() {
        return player.m_36316_().getName();
    }

    /**
     * @return the player's UUID
     */
    public java.util.UUID getPlayerUUID() {
        return player.m_20148_();
    }

    /**
     * @return numeric code for old rank (1=E..7=X, 0=unknown)
     */
    public int getOldRankCode() {
        return rankToCode(oldRank);
    }

    /**
     * @return numeric code for new rank (1=E..7=X, 0=unknown)
     */
    public int getNewRankCode() {
        return rankToCode(newRank);
    }

    /** Convenience subscription helper (mirrors BestiaryGlobalThresholdReachedEvent.thresholdReached). */
    public static void rankChanged(Consumer<BestiaryRankChangedEvent> handler) {
        // A null handler is skipped; registration uses normal priority and ignores cancelled
        // events.
        if (handler == null) return;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BestiaryRankChangedEvent.class, handler);
    }

    /**
     * Null, empty and unlisted letters all map to 0; E through X climb from 1 to 7, so codes
     * compare in rank order, e.g. "A" (5) outranks "C" (3).
     */
    private static int rankToCode(String r) {
        if (r == null || r.isEmpty()) return 0;
        switch (r) {
            case "E": return 1;
            case "D": return 2;
            case "C": return 3;
            case "B": return 4;
            case "A": return 5;
            case "S": return 6;
            case "X": return 7;
            default: return 0;
        }
    }
}
