package com.jalnevex.araxers_bestiary.api;

import net.minecraft.world.entity.EntityType;

/**
 * Per-player view of bestiary progress, reached from a server player through the BESTIARY
 * capability.
 */
public interface IBestiaryProgress {
    /**
     * Get rank letter for a mob (e.g. "A", "E", "").
     */
    String getRank(EntityType<?> entityType);

    /**
     * Numeric rank code for a mob (0 when there is no rank).
     */
    int getRankCode(EntityType<?> entityType);

    /**
     * Quick check: does the provider's rank meet the required rank string?
     */
    boolean meets(EntityType<?> entityType, String requiredRank);

    boolean isObserved(EntityType<?> entityType);
    boolean isDiscovered(EntityType<?> entityType);
}
