package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Stores player → entity kill/rank progression, plus observation flags.
 *
 * Also handles packet dispatch, threshold checks and ES point accumulation.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {

    // playerUUID -> (entityTypeKey -> total Rank-X points)
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();
    // playerUUID -> (entityTypeKey -> (challengeId -> points))
    private final Map<UUID, Map<String, Map<String, Integer>>> playerRankXChallengePoints = new HashMap<>();
    // Per-entity day when S was reached
    private final Map<UUID, Map<String, Long>> playerSReachedDay = new HashMap<>();
    // Per-entity session counter since S was reached
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();

    // player → entityKey → accumulated ES points towards next step
    private final Map<UUID, Map<String, Integer>> playerESPoints = new HashMap<>();
    // player → entityKey → kill count
    private final Map<UUID, Map<String, Integer>> playerKillCounts = new HashMap<>();
    // player → entityKey → rank
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();
    // player → entityKey → newly discovered flag
    private final Map<UUID, Map<String, Boolean>> playerNewEntities = new HashMap<>();
    // player → entityKey → spyglass observed flag
    private final Map<UUID, Map<String, Boolean>> playerSpyglassObservedEntities = new HashMap<>();
    // player → entityKey → fully discovered flag
    private final Map<UUID, Map<String, Boolean>> playerFullyDiscoveredEntities = new HashMap<>();
    // player → indices of disabled global benefits
    private final Map<UUID, Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    /**
     * Add ES points for the player if ES is enabled for this entity.
     * - Auto-assigns a rank on first interaction if needed
     * - Applies boss multiplier
     * - On reaching threshold, increments rank and resets ES to 0
     */
    public void addESPoints(ServerPlayer player, EntityType<?> entityType, int basePoints, Entity contextEntity, String source) {
        if (player == null || entityType == null) return;
        if (!Config.enableProgressionSystem) return;
        if (!"ranks".equals(Config.progressionSystemType)) return; // ES is ranks-only
    if (!"points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType))) return;
    if (!EntityDataProvider.shouldTrackProgression(entityType)) return;

        UUID playerUUID = player.m_20148_();

        // Only accumulate while currently below S
        String currentRank = getRank(playerUUID, entityType);
        // Accumulation stops at S and above, so ES never counts towards ranks past S.
        if (RankUtils.compareRanks(currentRank, "S") >= 0) return; // already S

        // Auto-assign E at first interaction if empty and chance rolls are disabled for this source
        boolean fromObservation = "observe".equalsIgnoreCase(source);
        if (currentRank.equals("")) {
            // Chance rolls apply to every source except "observe". Observation uses them only when
            // the config allows it, so a fixed E is assigned only for observation with chance
            // rolls disabled.
            boolean allowChanceForThisSource = !fromObservation || Config.allowObservationChanceRolls;
            if (!allowChanceForThisSource) {
                String assigned = "E";
                setRank(playerUUID, entityType, assigned);
                // The new flag and discovery toast are applied only when no kill has been recorded
                // for this entity.
                if (getKillCount(playerUUID, entityType) == 0) {
                    markAsNewlyDiscovered(playerUUID, entityType);
                    sendDiscoveryToastNotification(player, entityType);
                }
                currentRank = assigned;
            } else {
                // Chance-based assignment (kill path or when enabled for observation)
                String assigned = tryIncreaseRank(playerUUID, entityType, Config.rankKillChance, contextEntity, false);
                // If the chance roll yields an empty string, the rank stays empty and the
                // threshold below is looked up for the empty rank.
                if (!assigned.equals("")) {
                    setRank(playerUUID, entityType, assigned);
                    if (getKillCount(playerUUID, entityType) == 0) {
                        markAsNewlyDiscovered(playerUUID, entityType);
                        sendDiscoveryToastNotification(player, entityType);
                    }
                    currentRank = assigned;
                }
            }
        }

        // Determine the threshold for the current step
        int threshold = getESThresholdForCurrentStep(entityType, currentRank);
        // This return comes before the update packet, so a rank auto-assigned above is not pushed
        // to the client from this call.
        if (threshold <= 0) return; // no requirement at this step

        // Negative base points are clamped to 0, so this method never lowers ES.
        int toAdd = Math.max(0, basePoints);
        if (contextEntity != null && RankUtils.isBossEntity(contextEntity)) {
            double mult = BestiaryAttributeManager.getEffectiveESBossMultiplier(entityType);
            // The boss multiplier is rounded half up and floored at 0. For example, base 3 × 1.5 =
            // 4.5 gives 5, and a negative multiplier gives 0.
            double scaled = (double) toAdd * mult;
            toAdd = (int) Math.max(0, Math.round(scaled));
        }
        int before = getESPoints(playerUUID, entityType);

        if (Config.debugMode) {
            LOGGER.debug("[ES] addESPoints: player={}, entity={}, rank={}, base={}, toAdd={}, before={}, threshold={}",
                player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType), currentRank, basePoints, toAdd, before, threshold);
        }
        // Points above the threshold are discarded, not carried over. With threshold 100, before
        // 90 and toAdd 25, the stored value becomes 100, the rank is promoted, and the value is
        // reset to 0, so the extra 15 are lost. A single call can therefore promote by only one
        // step.
        int after = Math.min(threshold, before + toAdd); // cap to threshold; reset follows on promotion
        // The capped value is stored before the promotion check. On promotion it is overwritten
        // with 0 below, and the debug log reports the capped value.
        setESPoints(playerUUID, entityType, after);

        if (after >= threshold) {
            // Promote rank and reset ES to 0
            String newRank = RankUtils.getNextRank(currentRank);
            setRank(playerUUID, entityType, newRank);

            if (Config.debugMode) {
                LOGGER.debug("[ES] threshold reached: player={}, entity={}, fromRank={} -> newRank={}, pointsAfter={}/{} (reset)",
                    player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType), currentRank, newRank, after, threshold);
            }

            setESPoints(playerUUID, entityType, 0);

            // Send rank increase notification
            sendRankIncreaseToastNotification(player, entityType, currentRank, newRank);

            // Let the helper track when S is reached
            if (player.m_9236_() instanceof ServerLevel sl) {
                // The old and new ranks are both passed so the helper can tell when this promotion
                // moved the rank into S.
                markSReachedIfNewAll(sl, playerUUID, entityType, currentRank, newRank);
            }
        }

        // Always push an update to the client
        sendProgressionUpdatePacket(player, entityType, getKillCount(playerUUID, entityType), getRank(playerUUID, entityType));
    }

    /**
     * Sends a progression update packet to the client.
     */
    public void sendProgressionUpdatePacket(ServerPlayer player, EntityType<?> entityType, int killCount, String rank) {
        // Evaluate Rank-X retroactive unlocks if applicable
        try {
            // Rank-X evaluation can change the rank, so the caller's rank argument is replaced
            // with the stored one. Exceptions are swallowed so that a failed evaluation still lets
            // the packet go out.
            if (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                // evaluation may change the rank; refresh it after
                this.evaluateRankXUnlock(player, entityType);
                rank = this.getRank(player.m_20148_(), entityType);
            }
        } catch (Exception ignored) {}
        // The client reads this packet in write order: entity id, kill count, system type, rank
        // (ranks mode only), new flag, spyglass flag, then the Rank-X block (only when progression
        // is enabled), then the ES block (ranks mode with points ES only). Any change to the order
        // or the conditions here must be matched on the reading side.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        data.writeInt(killCount);
        // Send the progression system type so client knows what to display
        data.m_130070_(Config.progressionSystemType);

        // Only write rank ID for ranks mode since kills mode doesn't use ranks
        if ("ranks".equals(Config.progressionSystemType)) {
            data.m_130070_(rank != null ? rank : "");
        }

        // Always include the new discovery status
        boolean isNew = isNewlyDiscovered(player.m_20148_(), entityType);
        data.writeBoolean(isNew);

        // Always include spyglass observation status
        boolean isSpyglassObserved = isSpyglassObserved(player.m_20148_(), entityType);
        data.writeBoolean(isSpyglassObserved);

        // Append Rank-X data if the progression system is enabled
        if (Config.enableProgressionSystem) {
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
            RankXConfig rxConfig = attrs != null ? attrs.rankX() : null;
            boolean hasRankXDef = (rxConfig != null);
            data.writeBoolean(hasRankXDef);
            if (hasRankXDef) {
                int total = getRankXPoints(player.m_20148_(), entityType);
                data.writeInt(total);
                // Per-entity maps are keyed by the string form of the entity's registry id.
                Long day = playerSReachedDay.getOrDefault(player.m_20148_(), new HashMap<>()).get(ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString());
                // -1 means S has not been reached for this entity, or the player is not in a
                // ServerLevel.
                int daysSince = -1;
                if (day != null && player.m_9236_() instanceof ServerLevel sl) {
                    // The day difference is narrowed to int for the packet.
                    daysSince = (int) (getCurrentDay(sl) - day);
                }
                data.writeInt(daysSince);
                // session counter since S
                int sessions = playerSessionsSinceS.getOrDefault(player.m_20148_(), new HashMap<>()).getOrDefault(ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString(), 0);
                data.writeInt(sessions);
                // Write per-challenge breakdown for client UI: map of challengeId -> points
                Map<String, Map<String, Integer>> perEntityMap = playerRankXChallengePoints.getOrDefault(player.m_20148_(), new HashMap<>());
                String entityKey = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
                Map<String, Integer> challenges = perEntityMap.getOrDefault(entityKey, Collections.emptyMap());
                // Write number of challenges
                data.writeInt(challenges.size());
                for (Map.Entry<String, Integer> ch : challenges.entrySet()) {
                    data.m_130070_(ch.getKey());
                    data.writeInt(ch.getValue());
                }
            }
        }

        // Append ES data when the entity uses points mode
        boolean esActive = "ranks".equals(Config.progressionSystemType)
                && "points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType));
        if (esActive) {
            String cur = getRank(player.m_20148_(), entityType);
            // An empty rank is treated as E for ES visibility and threshold lookup, matching the
            // sync packet.
            if (cur != null && cur.equals("")) cur = "E";
            // ES is sent only below S. At S and above, only the false flag is written, with no
            // points or threshold.
            boolean esVisible = RankUtils.compareRanks(cur, "S") < 0; // hide at S and above
            data.writeBoolean(esVisible);
            if (esVisible) {
                int pts = getESPoints(player.m_20148_(), entityType);
                int thr = getESThresholdForCurrentStep(entityType, cur);
                data.writeInt(pts);
                data.writeInt(thr);
            }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_UPDATE_CHANNEL, data);
        if ("kills".equals(Config.progressionSystemType)) {
            LOGGER.debug("Sent progression update packet to player {} for entity {} with kill count {}, new status {}, spyglass observed {}",
                player.m_7755_().getString(), entityType.m_20675_(), killCount, isNew, isSpyglassObserved);
        } else {
            LOGGER.debug("Sent progression update packet to player {} for entity {} with rank {}, new status {}, spyglass observed {}",
                player.m_7755_().getString(), entityType.m_20675_(), rank, isNew, isSpyglassObserved);
        }
    }

    /**
     * Overload that looks up the player's current rank.
     */
    public void sendProgressionUpdatePacket(ServerPlayer player, EntityType<?> entityType, int killCount) {
        String rank = this.getRank(player.m_20148_(), entityType);
        sendProgressionUpdatePacket(player, entityType, killCount, rank);
    }
    /**
     * Sends a scanning progress packet to the client to show scanning progress UI.
     */
    public void sendScanningProgressPacket(ServerPlayer player,
                                           EntityType<?> entityType,
                                           int currentTicks,
                                           int totalTicks) {
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        data.writeInt(currentTicks);
        data.writeInt(totalTicks);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.SCANNING_PROGRESS_CHANNEL, data);

        // Logs on tick 1 and on every multiple of 10, including 0.
        if (currentTicks % 10 == 0 || currentTicks == 1) { // Log every 10 ticks to avoid spam
            LOGGER.debug("Sent scanning progress packet to player {} for entity {}: {}/{} ticks",
                player.m_7755_().getString(), entityType.m_20675_(), currentTicks, totalTicks);
        }
    }

    /**
     * Sends a scanning progress packet with a completion ping flag.
     */
    public void sendScanningProgressPacket(ServerPlayer player, EntityType<?> entityType, int currentTicks, int totalTicks, boolean forceSend) {
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        data.writeInt(currentTicks);
        data.writeInt(totalTicks);
        // This overload appends a trailing boolean that the four-argument overload does not, on
        // the same channel.
        data.writeBoolean(forceSend); // Completion ping flag

        ForgeNetwork.sendToClient(player, CommonPacketHandler.SCANNING_PROGRESS_CHANNEL, data);

        LOGGER.debug("Sent scanning progress packet{} to player {} for entity {}: {}/{} ticks",
            forceSend ? " (completion)" : "", player.m_7755_().getString(), entityType.m_20675_(), currentTicks, totalTicks);
    }

    public void sendProgressionSyncPacket(ServerPlayer player) {
        UUID playerUUID = player.m_20148_();
        Map<String, Integer> killCounts = playerKillCounts.getOrDefault(playerUUID, new HashMap<>());
        Map<String, String> entityRanks = playerEntityRanks.getOrDefault(playerUUID, new HashMap<>());
        Map<String, Boolean> newEntities = playerNewEntities.getOrDefault(playerUUID, new HashMap<>());
        Map<String, Boolean> spyglassObservedEntities = playerSpyglassObservedEntities.getOrDefault(playerUUID, new HashMap<>());

        // If Rank-X is enabled in Rank mode, ensure retroactive unlocks are evaluated
        // Only for entities the player has Rank-X points for
        try {
            // Only entities that already have Rank-X points are re-evaluated. A failure for one
            // entity is ignored and does not stop the rest.
            if (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                Map<String, Integer> pointsMap = playerRankXPoints.getOrDefault(playerUUID, new HashMap<>());
                if (!pointsMap.isEmpty()) {
                    for (Map.Entry<String, Integer> e : pointsMap.entrySet()) {
                        String entityKey = e.getKey();
                        ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                        if (id == null) continue;
                        EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                        if (et == null) continue;
                        try {
                            evaluateRankXUnlock(player, et);
                        } catch (Exception ignored) {}
                    }
                    // Refresh ranks map after retroactive unlocks
                    entityRanks = playerEntityRanks.getOrDefault(playerUUID, new HashMap<>());
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("Rank-X retroactive unlock during sync failed: {}", ex.getMessage());
        }

        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());

        // Always write the configuration type
        data.m_130070_(Config.progressionSystemType);

        // Write kill count data
        data.writeInt(killCounts.size());
        for (Map.Entry<String, Integer> entry : killCounts.entrySet()) {
            String entityKey = entry.getKey();
            int count = entry.getValue();

            ResourceLocation entityId = ResourceLocation.m_135820_(entityKey);
            if (entityId == null) continue;
            data.m_130085_(entityId);
            data.writeInt(count);
            // Include newly discovered status for every entity being synced
            boolean isNew = newEntities.getOrDefault(entityKey, false);
            data.writeBoolean(isNew);
        }
        // Only write rank data for ranks mode since kills mode doesn't use ranks
        if ("ranks".equals(Config.progressionSystemType)) {
            data.writeInt(entityRanks.size());
            for (Map.Entry<String, String> entry : entityRanks.entrySet()) {
                String entityKey = entry.getKey();
                String rankId = entry.getValue();

                ResourceLocation entityId = ResourceLocation.m_135820_(entityKey);
                if (entityId == null) continue;
                data.m_130085_(entityId);
                data.m_130070_(rankId);
            }
        }
        // Include spyglass observed entity set
        // Count only true entries
        int cnt = 0;
        // Only true entries are counted, so the written count matches the loop below, which skips
        // false entries.
        for (Map.Entry<String, Boolean> e : spyglassObservedEntities.entrySet()) if (e.getValue()) cnt++;
        data.writeInt(cnt);
        for (Map.Entry<String, Boolean> e : spyglassObservedEntities.entrySet()) {
            String entityKey = e.getKey();
            boolean isObs = e.getValue();
            if (!isObs) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entityKey);
            if (id == null) continue;
            data.m_130085_(id);
        }

        // Include fully discovered tag set (true only)
        Map<String, Boolean> fully = playerFullyDiscoveredEntities.getOrDefault(playerUUID, new HashMap<>());
        // Same rule as the spyglass set: the count covers only the true entries that are written.
        int cntFull = 0; for (boolean b : fully.values()) if (b) cntFull++;
        data.writeInt(cntFull);
        for (Map.Entry<String, Boolean> e : fully.entrySet()) {
            String entityKey = e.getKey();
            boolean has = e.getValue();
            if (!has) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entityKey);
            if (id == null) continue;
            data.m_130085_(id);
        }

        // Include Rank-X total points per entity
        if (Config.enableProgressionSystem) {
            Map<String, Integer> pointsMap = playerRankXPoints.getOrDefault(playerUUID, new HashMap<>());
            data.writeInt(pointsMap.size());
            for (Map.Entry<String, Integer> e : pointsMap.entrySet()) {
                String entityKey = e.getKey();
                ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                if (id == null) continue;
                data.m_130085_(id);
                data.writeInt(e.getValue());
                // include days since S and session counter
                Long day = playerSReachedDay.getOrDefault(playerUUID, new HashMap<>()).get(entityKey);
                int daysSince = -1;
                if (day != null && player.m_9236_() instanceof ServerLevel sl) {
                    daysSince = (int) (getCurrentDay(sl) - day);
                }
                data.writeInt(daysSince);
                int sessions = playerSessionsSinceS.getOrDefault(playerUUID, new HashMap<>()).getOrDefault(entityKey, 0);
                data.writeInt(sessions);
                // Per-challenge breakdown for UI
                Map<String, Map<String, Integer>> perEntityMap = playerRankXChallengePoints.getOrDefault(playerUUID, new HashMap<>());
                Map<String, Integer> challenges = perEntityMap.getOrDefault(entityKey, Collections.emptyMap());
                data.writeInt(challenges.size());
                for (Map.Entry<String, Integer> ch : challenges.entrySet()) {
                    data.m_130070_(ch.getKey());
                    data.writeInt(ch.getValue());
                }
            }
        }

        // Include disabled global benefit indices
        Set<Integer> disabledMasks = playerDisabledGlobalBenefits.getOrDefault(playerUUID, Collections.emptySet());
        data.writeInt(disabledMasks.size());
        for (Integer mask : disabledMasks) {
            if (mask != null) data.writeInt(mask);
        }

        // Include ES points snapshot for ranks mode when enabled on entity
        if ("ranks".equals(Config.progressionSystemType)) {
            // Build union of entities that have either rank or ES data; filter to those with ES enabled and rank below S
            Set<String> idSet = new LinkedHashSet<>();
            idSet.addAll(entityRanks.keySet());
            Map<String, Integer> esPtsMap = playerESPoints.getOrDefault(playerUUID, new HashMap<>());
            idSet.addAll(esPtsMap.keySet());
            List<String> esEntities = new ArrayList<>();
            for (String entityKey : idSet) {
                ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                if (id == null) continue;
                EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                if (et == null) continue;
                // ES eligibility by entity: points mode only
                String esMode = BestiaryAttributeManager.getEffectiveESMode(et);
                // Only entities whose effective ES mode is "points" get an ES entry.
                if (!"points".equalsIgnoreCase(esMode)) continue;
                String cur = entityRanks.getOrDefault(entityKey, "");
                // An empty rank is treated as E, as in the single-entity update.
                if (cur != null && cur.equals("")) cur = "E";
                // Only send if current rank is below S (visibility gate for ES)
                if (RankUtils.compareRanks(cur, "S") >= 0) continue;
                esEntities.add(entityKey);
            }
            // The list is filtered before its size is written, so the count matches the entries
            // that follow.
            data.writeInt(esEntities.size());
            for (String entityKey : esEntities) {
                ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                if (id == null) continue;
                data.m_130085_(id);
                // Entities with a rank but no stored ES points are sent with 0 points.
                int pts = esPtsMap.getOrDefault(entityKey, 0);
                String cur = entityRanks.getOrDefault(entityKey, "");
                if (cur != null && cur.equals("")) cur = "E";
                int thr = getESThresholdForCurrentStep(ForgeRegistries.ENTITY_TYPES.getValue(id), cur);
                data.writeInt(pts);
                data.writeInt(thr);
            }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_SYNC_CHANNEL, data);

        if ("kills".equals(Config.progressionSystemType)) {
            LOGGER.debug("Sent progression sync packet to player {} with {} kill count entries",
                player.m_7755_().getString(), killCounts.size());
        } else {
            LOGGER.debug("Sent progression sync packet to player {} with {} kill count entries and {} rank entries",
                player.m_7755_().getString(), killCounts.size(), entityRanks.size());
        }
        LOGGER.debug("Sent progression sync packet with {} newly discovered entities",
            newEntities.values().stream().filter(Boolean::booleanValue).count());
    }

    /**
     * Checks if a value crossed a threshold during an update.
     */
    private static boolean isThresholdCrossed(int previousValue, int newValue, int threshold) {
        // True only on the update that moves from below the threshold to at or above it. With
        // threshold 10, 9→10 is true and 10→11 is false.
        return previousValue < threshold && newValue >= threshold;
    }

    public boolean hasReachedThreshold(UUID playerUUID, EntityType<?> entityType, int threshold) {
        // A threshold of 0 or less is always met, even with no kills.
        return getKillCount(playerUUID, entityType) >= threshold;
    }

    public boolean shouldShowSpawnLocations(UUID playerUUID, EntityType<?> entityType) {
        // Any system type other than "kills" uses the rank comparison.
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.spawnLocationThreshold);
        } else {
            // For rank mode, check if player's rank is at or above the required rank
            return meetsRankThreshold(playerUUID, entityType, Config.spawnLocationRank);
        }
    }

    public boolean shouldShowLootIcons(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.lootIconThreshold);
        } else {
            // For rank mode, check if player's rank is at or above the required rank
            return meetsRankThreshold(playerUUID, entityType, Config.lootIconRank);
        }
    }
}
