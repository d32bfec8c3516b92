package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {
    /**
     * Inner maps are keyed by the entity type's registry id string.
     */
    private final Map<UUID, Map<String, Long>> playerSReachedDay = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    private final Map<UUID, Map<String, Long>> playerLastSessionDay = new HashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<UUID, Map<String, Integer>> playerESPoints = new HashMap<>();
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();
    /**
     * Game time at which S was reached, per player and entity id. It is compared against the
     * current tick to detect the same tick.
     */
    private final transient Map<UUID, Map<String, Long>> playerSJustReachedTick = new HashMap<>();
    // Track when we last observed the client actively scoping (gating) per player, in server game time
    private final transient Map<UUID, Long> playerLastClientScopingTick = new HashMap<>();
    
    // Selected global S-rank benefit index per player (highest threshold index reached)
    private final Map<UUID, Integer> playerGlobalBenefitIndex = new HashMap<>();
    /**
     * Benefit indices a player has switched off. They are skipped when applying, and their
     * attribute modifiers are removed.
     */
    private final Map<UUID, Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    /**
     * Apply currently eligible global (S-rank stages) benefits to the player and
     * emit threshold events for newly reached tiers. Already applied levels are
     * left as they are.
     */
    public void applyGlobalBenefitsIfEligible(ServerPlayer player) {
        // This entry point posts threshold events, while the one-argument reconcile does not.
        reconcileGlobalBenefitsForPlayer(player, /*emitEvents*/ true);
    }

    /**
     * Removes the benefit configured at the given index (an effect or an attribute modifier).
     * Used during downgrade/reset to avoid leaving orphan benefits.
     */
    private void removeBenefitByIndex(ServerPlayer player, int index) {
        if (player == null) return;
        var listDefs = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;
        if (listDefs == null || index < 0 || index >= listDefs.size()) return;
        String def = listDefs.get(index);
        if (def == null) return;
        String trimmed = def.trim();
        if (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed)) {
            return; // explicit skip
        }
        int lastColon = trimmed.lastIndexOf(':');
        // Needs text on both sides of the last colon. Everything before it is the id, so
        // "minecraft:speed:1" gives "minecraft:speed".
        if (lastColon <= 0 || lastColon >= trimmed.length()-1) return;
        String idStr = trimmed.substring(0, lastColon);
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(idStr);
        // An unparsable id stops here without removing anything.
        if (id == null) return;
        // Try effect first
        var effect = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(id);
        if (effect != null) {
            // An id that resolves to an effect is handled only as an effect and never checked as
            // an attribute.
            try { if (player.m_21023_(effect)) { player.m_21195_(effect); LOGGER.info("[GlobalBenefits] Removed effect {} from {} for threshold index {}", id, player.m_36316_().getName(), index);} else { LOGGER.debug("[GlobalBenefits] Effect {} not present on {} for index {} (no-op)", id, player.m_36316_().getName(), index);} } catch (Exception ignored) {}
            return;
        }
        var attr = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(id);
        if (attr != null) {
            var inst = player.m_21051_(attr);
            if (inst == null) return;
            // A name-based UUID is deterministic, so the same index always yields the same UUID.
            // That is what lets a modifier be found and removed by index alone.
            java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + index).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            boolean had = false;
            try { had = inst.m_22111_(uuid) != null; } catch (Throwable ignored) {}
            try { inst.m_22120_(uuid); } catch (Exception ignored) {}
            if (attr.equals(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                // After this attribute loses a modifier, the player's health is clamped so it does
                // not exceed the new maximum.
                try { player.m_21153_(Math.min(player.m_21223_(), player.m_21233_())); } catch (Exception ignored) {}
            }
            if (had) { LOGGER.info("[GlobalBenefits] Removed attribute modifier {} from {} for threshold index {}", id, player.m_36316_().getName(), index);} else { LOGGER.debug("[GlobalBenefits] Attribute modifier {} for index {} not present on {} (no-op)", id, index, player.m_36316_().getName()); }
        }
    }

    /** Removes the modifier derived from the given index from every attribute of the player. */
    private void removeAttributeModifierByIndexAnyAttr(ServerPlayer player, int index) {
        if (player == null || index < 0) return;
        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + index).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            // The attribute that owned this index is not known here, so every registered attribute
            // is checked for the derived UUID.
            for (var attr : net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES) {
                if (attr == null) continue;
                var inst = player.m_21051_(attr);
                if (inst == null) continue;
                try { inst.m_22120_(uuid); } catch (Exception ignored) {}
                if (attr.equals(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                    try { player.m_21153_(Math.min(player.m_21223_(), player.m_21233_())); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Public helper: reconcile (add/remove) global benefits for a player so that the
     * applied tiers match the player's current S-or-above (or X) count across their
     * known entities. If the count decreases, the higher tiers are removed.
     */
    public void reconcileGlobalBenefitsForPlayer(ServerPlayer player) { reconcileGlobalBenefitsForPlayer(player, false); }

    public void reconcileGlobalBenefitsForPlayer(ServerPlayer player, boolean emitEvents) {
        if (player == null) return;
        var thresholds = com.jalnevex.araxers_bestiary.config.Config.globalSRankThresholds;
        if (thresholds == null || thresholds.isEmpty()) return;

        // Respect global progression bar type: when set to "X", use X-Rank count instead of the S-or-above count
        boolean useX = "X".equalsIgnoreCase(com.jalnevex.araxers_bestiary.config.Config.globalRankProgressBarType);
        // The tier is driven by the X-rank count when the bar type is "X" (case-insensitive),
        // otherwise by the S-or-above count.
        int count = useX ? countX(player.m_20148_()) : countSOrAbove(player.m_20148_());
        int desiredIdx = computeCurrentGlobalBenefitIndex(count);        
        // Determine last applied index from storage
        int last = playerGlobalBenefitIndex.getOrDefault(player.m_20148_(), -1);
        
        // Determine the highest configured tier from both lists.
        int maxConfiguredIdx = -1;
        if (thresholds != null && !thresholds.isEmpty()) maxConfiguredIdx = thresholds.size() - 1;
        var defsEarly = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;
        if (defsEarly != null && !defsEarly.isEmpty()) {
            int bMax = defsEarly.size() - 1;
            // The usable top tier is the shorter of the two lists. With 5 thresholds and 3 benefit
            // definitions it is 2.
            maxConfiguredIdx = (maxConfiguredIdx < 0) ? bMax : Math.min(maxConfiguredIdx, bMax);
        }
        // Caps the stored index when the config has shrunk, so the downgrade loop does not walk
        // indices that no longer exist.
        if (maxConfiguredIdx >= 0 && last > maxConfiguredIdx) {
            // Cap historical 'last' if config shrank
            last = maxConfiguredIdx;
        }

        // If upgrading (desiredIdx > last) and hooks are requested, emit per-index events for each newly reached tier
        if (emitEvents && desiredIdx > last) {
            try {
                var thresholdsList = com.jalnevex.araxers_bestiary.config.Config.globalSRankThresholds;
                var defs = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;                
                String barType = useX ? "X" : "S";
                // Posts one event per newly reached tier. With last = 0 and desiredIdx = 2, events
                // go out for tiers 1 and 2. The index is bounded by the threshold list even when
                // desiredIdx is larger.
                for (int i = last + 1; i <= desiredIdx && i < thresholdsList.size(); i++) {
                    int value = thresholdsList.get(i);
                    String def = (defs != null && i < defs.size()) ? defs.get(i) : null;
                    String trimmed = (def == null) ? null : def.trim();
                    // Skip markers reach listeners as a null definition rather than as the marker
                    // text.
                    if (trimmed != null && (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed))) {
                        trimmed = null; // treat skip tiers as empty for hooks
                    }
                    try { MinecraftForge.EVENT_BUS.post(new com.jalnevex.araxers_bestiary.api.BestiaryGlobalThresholdReachedEvent(player, i, value, barType, trimmed)); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }

        // If downgrading: remove applied entries for indices > desiredIdx (highest-first)
        for (int i = Math.max(0, last); i > desiredIdx; i--) {
            // attempt removal by config lookup first
            boolean removedViaConfigId = false;
            try {
                List<String> defs = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;
                // The flag is set whenever the index is within the definition list, even if the
                // definition turns out to be a skip or unparsable. The attribute scan therefore
                // only runs for indices beyond the configured list.
                if (defs != null && i < defs.size()) { removeBenefitByIndex(player, i); removedViaConfigId = true; }
            } catch (Exception ignored) {}
            // Fallback: scan all attributes for a modifier with the derived UUID
            if (!removedViaConfigId) {
                removeAttributeModifierByIndexAnyAttr(player, i);
            }
        }

        
        var parsed = com.jalnevex.araxers_bestiary.config.Config.parsedGlobalBenefits;
        UUID puid = player.m_20148_();
        Set<Integer> disabledIdx = playerDisabledGlobalBenefits.getOrDefault(puid, java.util.Collections.emptySet());
                
        final var effectLevelSums = new java.util.HashMap<net.minecraft.world.effect.MobEffect, Integer>();
        final int upTo = desiredIdx; // apply only up to currently achieved tier; demotions remove higher tiers
        // Clear attribute modifiers left on tiers that are skipped or grant an effect
        for (int i = 0; parsed != null && i <= upTo && i < parsed.size(); i++) {
            var pb = parsed.get(i);
            if (pb == null || pb.skip || pb.effect != null) {
                removeAttributeModifierByIndexAnyAttr(player, i);
            }
        }
        for (int i = 0; parsed != null && i <= upTo && i < parsed.size(); i++) {
            // Disabled tiers are not applied. Their effects drop out of the sums and are swept
            // below, and their attribute modifiers are removed in the final pass.
            if (disabledIdx.contains(i)) continue;
            var pb = parsed.get(i); if (pb == null || pb.skip) continue;
            if (pb.effect != null) {
                // Sum the levels of tiers granting the same effect
                int add = Math.max(1, pb.effectLevel);
                effectLevelSums.merge(pb.effect, add, Integer::sum);
                continue;
            }
            if (pb.attribute != null) {
                net.minecraft.world.entity.ai.attributes.AttributeInstance instAttr = player.m_21051_(pb.attribute);
                if (instAttr == null) continue;

                net.minecraft.world.entity.ai.attributes.AttributeModifier existing = null;
                try { existing = instAttr.m_22111_(pb.uuid); } catch (Throwable ignored) {}
                double desiredAmount = pb.attributeAmount;
                // A small tolerance avoids removing and re-adding an unchanged modifier because of
                // floating-point noise.
                boolean needsUpdate = existing == null || Math.abs(existing.m_22218_() - desiredAmount) > 1e-9;

                if (needsUpdate) {
                    try { if (existing != null) instAttr.m_22120_(pb.uuid); } catch (Exception ignored) {}
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION;
                    net.minecraft.world.entity.ai.attributes.AttributeModifier mod =
                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(pb.uuid, "BestiaryGlobalBenefit[" + i + "]", desiredAmount, op);
                    try { instAttr.m_22125_(mod); }
                    catch (Throwable t) { instAttr.m_22118_(mod); } // fall back to a transient modifier

                    // HP hygiene
                    if (pb.attribute.equals(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                        try { player.m_21153_(Math.min(player.m_21223_(), player.m_21233_())); } catch (Exception ignored) {}
                    }
                }
            }
        }

        // Build desired effect presence set from the summed levels, then enforce: add/update as needed, and REMOVE extras left over from prior runs.
        java.util.Set<net.minecraft.world.effect.MobEffect> desiredEffects = new java.util.HashSet<>(effectLevelSums.keySet());
        // Remove any long-duration Bestiary effects that are no longer desired
        try {
            // Iterates over a copy because effects are removed from the player inside the loop.
            var active = new java.util.ArrayList<>(player.m_21220_());
            // heuristic: Bestiary effects are ambient, hidden and last at least one day (1728000 ticks)
            final int LONG_MIN_DURATION = (int)(20L * 60L * 60L * 24L);
            for (var inst : active) {
                if (inst == null) continue;
                var eff = inst.m_19544_();
                if (eff == null) continue;
                // Only effects matching the shape used when applying (ambient, hidden, long) are
                // removal candidates. Shorter or visible effects are left alone.
                boolean looksLikeBestiary = inst.m_19571_() && !inst.m_19572_() && inst.m_19557_() >= LONG_MIN_DURATION;
                if (looksLikeBestiary && !desiredEffects.contains(eff)) {
                    try { player.m_21195_(eff); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        // Ensure desired presence/levels
        for (var e : effectLevelSums.entrySet()) {
            var eff = e.getKey();
            int level = Math.max(1, e.getValue());
            int amp = level - 1; // 0-based
            var cur = player.m_21124_(eff);
            boolean same = false;
            if (cur != null) {
                final int LONG_MIN_DURATION2 = (int)(20L * 60L * 60L * 24L);
                // Reapplication is skipped only if the level matches and the instance still has
                // the shape the sweep above recognises.
                same = cur.m_19564_() == amp && cur.m_19571_() && !cur.m_19572_() && cur.m_19557_() >= LONG_MIN_DURATION2;
            }
            if (!same) {
                // Apply very long duration, no particles, no HUD
                int duration = 630_720_000; // ~1 year
                // The arguments are ambient true and visible false, matching the heuristic used to
                // detect these effects.
                var inst = new net.minecraft.world.effect.MobEffectInstance(eff, duration, amp, true, false);
                // The old instance is removed first so a lower summed level replaces a higher one
                // instead of being merged into it.
                try { player.m_21195_(eff); } catch (Exception ignored) {}
                player.m_7292_(inst);
            }
        }
        
        
        // Removal pass: attribute modifiers of disabled benefits must be removed explicitly
        Set<Integer> disabled = playerDisabledGlobalBenefits.get(player.m_20148_());
        if (disabled != null && !disabled.isEmpty()) {            
            for (Integer di : disabled) {
                if (di == null) continue;
                
                // Only do this for attribute modifiers
                if (parsed == null || di < 0 || di >= parsed.size()) continue;

                var pb = parsed.get(di);
                if (pb == null || pb.skip || pb.effect != null) continue;
                if (pb.attribute != null) {
                    removeBenefitByIndex(player, di);                
                }
            }
        }
        // The achieved tier, -1 when none, is stored as the baseline for the next upgrade or
        // downgrade comparison.
        playerGlobalBenefitIndex.put(player.m_20148_(), desiredIdx);
        m_77762_();
    }

    /**
     * Record a heartbeat indicating this player is presently scoping/gating in-world.
     */
    public void recordClientScopingHeartbeat(ServerPlayer player) {
        try {
            if (player == null) return;
            ServerLevel lvl = (ServerLevel) player.m_9236_();
            long now = lvl.m_46467_();
            playerLastClientScopingTick.put(player.m_20148_(), now);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true if this player's client has recently been scoping (gating) within ttlTicks.
     */
    public boolean isClientScopingActive(ServerPlayer player, int ttlTicks) {
        try {
            if (player == null) return false;
            Long last = playerLastClientScopingTick.get(player.m_20148_());
            if (last == null) return false;
            ServerLevel lvl = (ServerLevel) player.m_9236_();
            long now = lvl.m_46467_();
            int ttl = Math.max(1, ttlTicks);
            // Active while no more than ttl ticks have passed, with ttl at least 1. Recorded at
            // 100 and now 105 with ttl 5 counts as active.
            return (now - last) <= ttl;
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isSJustReachedThisTick(ServerLevel level, UUID playerUUID, EntityType<?> entityType) {
        try {
            if (level == null || playerUUID == null || entityType == null) return false;
            String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            Map<String, Long> perEntity = playerSJustReachedTick.get(playerUUID);
            if (perEntity == null) return false;
            Long tick = perEntity.get(eid);
            if (tick == null) return false;
            // True only during the exact game tick that was recorded.
            return tick == level.m_46467_();
        } catch (Exception e) { return false; }
    }

    /**
     * Backfill S-rank day stamps for a player. For any entity where the player already holds
     * S+ rank but we have no recorded S date, set the S date to today so X-rank gating can proceed
     * by the normal day count requirement. This only fills missing data.
     */
    private static void backfillSReachedDayIfMissing(ServerPlayer player) {
        try {
            if (player == null) return; var current = (ServerLevel) player.m_9236_(); var server = current.m_7654_(); if (server == null) return;
            UUID puid = player.m_20148_();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(current);
            // A missing player yields a throwaway map, so nothing is inserted when there are no
            // ranks.
            Map<String, String> ranks = data.playerEntityRanks.getOrDefault(puid, new java.util.HashMap<>());
            if (ranks.isEmpty()) return;
            Map<String, Long> sMap = data.playerSReachedDay.computeIfAbsent(puid, k -> new java.util.HashMap<>());
            long day = getCurrentDay(current);
            boolean changed = false;
            for (var e : ranks.entrySet()) {
                if (RankUtils.compareRanks(e.getValue(), "S") >= 0 && !sMap.containsKey(e.getKey())) {
                    sMap.put(e.getKey(), day);
                    // The session counter starts at 0 only if none exists, and any stale
                    // last-session day for the entity is cleared.
                    data.playerSessionsSinceS.computeIfAbsent(puid, k -> new java.util.HashMap<>()).putIfAbsent(e.getKey(), 0);
                    data.playerLastSessionDay.computeIfAbsent(puid, k -> new java.util.HashMap<>()).remove(e.getKey());
                    changed = true;
                    LOGGER.debug("Backfilled S-day {} for player {} entity {} (global)", day, puid, e.getKey());
                }
            }
            if (changed) data.m_77762_();
        } catch (Exception ex) {
            LOGGER.debug("S-day backfill failed: {}", ex.getMessage());
        }
    }

    /**
     * Evaluate X-rank unlock gates for a specific entity and, when satisfied, promote to X,
     * show a toast and send a progression update packet.
     */
    public void evaluateRankXUnlock(ServerPlayer player, EntityType<?> entityType) {
        if (player == null || entityType == null) return;
    // X promotion exists only when progression is enabled in "ranks" mode.
    if (!Config.enableProgressionSystem || !"ranks".equals(Config.progressionSystemType)) return;
        EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null) return;
        UUID playerUUID = player.m_20148_();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Gate 1: X points
        int total = getRankXPoints(playerUUID, entityType);
        // Gates run cheapest first, and any failed gate returns without changes.
        if (total < cfg.getTarget()) return;

        // Gate 2: S date recorded, and age >= minDaysSinceS
        java.util.Map<String, Long> sMap = playerSReachedDay.getOrDefault(playerUUID, new java.util.HashMap<>());
        Long sDay = sMap.get(entityId);
        // Backfill from current rank when missing (entity-level) so long-time S owners aren't blocked by missing field
        String curRankForGate = getRank(playerUUID, entityType);
        // A player already at S or above with no stored S day gets today stamped. That makes
        // daysSinceS 0, so a positive day requirement still waits.
        if (sDay == null && RankUtils.compareRanks(curRankForGate, "S") >= 0) {
            long today = getCurrentDay((ServerLevel) player.m_9236_());
            sMap.put(entityId, today);
            playerSReachedDay.put(playerUUID, sMap);
        this.m_77762_();
            sDay = today;
        }
        if (sDay == null) return;
        long today = getCurrentDay((ServerLevel) player.m_9236_());
        long daysSinceS = today - sDay;

        var gates = cfg.getGates();
    int needDays = gates != null ? gates.getMinDaysSinceS() : 0;
    // With an S day of 10, today 12 and needDays 3, the elapsed 2 days block promotion.
    if (daysSinceS < needDays) return;

        // Promote to X at Entity layer and emit events
        String oldRank = curRankForGate;
        // Players already at X or above are never re-promoted, so no duplicate toast or packet is
        // sent.
        if (RankUtils.compareRanks(oldRank, "X") >= 0) return;
        setRank(playerUUID, entityType, "X");
    sendRankIncreaseToastNotification(player, entityType, oldRank, "X");
        sendProgressionUpdatePacket(player, entityType, getKillCount(playerUUID, entityType), "X");
        // Global S-ladder updates: if progression bar is X, apply newly eligible thresholds
        try {
            boolean globalX = "X".equalsIgnoreCase(com.jalnevex.araxers_bestiary.config.Config.globalRankProgressBarType);
            if (globalX) {
                // Only the X count changed here, so the global tiers are re-evaluated only when
                // they are driven by X.
                applyGlobalBenefitsIfEligible(player);
            }
        } catch (Exception ignored) {}
        LOGGER.info("Rank-X unlocked for player {} on entity {} (points={}, daysSinceS={})", player.m_7755_().getString(), entityId, total, daysSinceS);
    }

    /**
     * Tries to increase the player's rank for the given entity by the specified chance.
     * Also handles the effect of partial spyglass discovery.
     *
     * @param playerUUID The player's UUID
     * @param entityType The entity type
     * @param chance The chance to increase rank (0.0 to 1.0)
     * @param entity The entity instance
     * @param rollAssignedRank Passed through to the rank roll
     * @return The new rank after attempting to increase
     */
    public String tryIncreaseRank(UUID playerUUID, EntityType<?> entityType, double chance, Entity entity, boolean rollAssignedRank) {
        String currentRank = getRank(playerUUID, entityType);
        // The rank roll is told the entity is partially discovered when it was spyglass-observed
        // but never killed.
        boolean isPartiallyDiscovered = isSpyglassObserved(playerUUID, entityType) &&
                getKillCount(playerUUID, entityType) == 0;
        String newRank = RankUtils.tryIncreaseRank(currentRank, chance, entity, isPartiallyDiscovered, rollAssignedRank);
        // The rank is written only when the roll changed it.
        if (!currentRank.equals(newRank)) {
            setRank(playerUUID, entityType, newRank);
            LOGGER.debug("Increased rank for player {} and entity {} from {} to {} (partially discovered: {})",
                    playerUUID, entityType.m_20675_(), currentRank, newRank, isPartiallyDiscovered);
        }
        return newRank;
    }

    public String tryIncreaseRank(UUID playerUUID, EntityType<?> entityType, double chance) {
        return tryIncreaseRank(playerUUID, entityType, chance, null);
    }

    /**
     * Checks if a player's rank for the specified entity meets the required threshold.
     * 
     * @param playerUUID The player's UUID
     * @param entityType The entity type
     * @param thresholdRank The required rank threshold
     * @return True if the player's rank meets or exceeds the threshold, false otherwise
     */
    public boolean meetsRankThreshold(UUID playerUUID, EntityType<?> entityType, String thresholdRank) {
        String rank = getRank(playerUUID, entityType);
        return RankUtils.meetsRankThreshold(rank, thresholdRank);
    }
    
    /**
     * Gets the ES points for a player and specific entity type.
     */
    public int getESPoints(UUID playerUUID, EntityType<?> entityType) {
        if (playerUUID == null || entityType == null) return 0;
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        return playerESPoints.getOrDefault(playerUUID, java.util.Collections.emptyMap())
                .getOrDefault(entityId, 0);
    }

    /**
     * Sets the ES points for a player and specific entity type and persists.
     */
    private void setESPoints(UUID playerUUID, EntityType<?> entityType, int value) {
        if (playerUUID == null || entityType == null) return;
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        java.util.Map<String,Integer> map = playerESPoints.computeIfAbsent(playerUUID, k -> new java.util.HashMap<>());
        // Negative values are stored as 0.
        map.put(entityId, Math.max(0, value));
        m_77762_();
    }

    /**
     * Returns the ES point threshold for the next step given the current rank.
     */
    private int getESThresholdForCurrentStep(EntityType<?> entityType, String currentRank) {
        return BestiaryAttributeManager.getEffectiveESThreshold(entityType, currentRank);
    }
}
