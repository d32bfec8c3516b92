package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Manager for player progression data related to bestiary entities.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {

    // RankX data
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();
    /**
     * Challenge points are kept per challenge id inside each entity type, not as one total per
     * entity.
     */
    private final Map<UUID, Map<String, Map<String, Integer>>> playerRankXChallengePoints = new HashMap<>();
    // S timeout tracking: session day and sessions since reaching S
    private final Map<UUID, Map<String, Long>> playerSReachedDay = new HashMap<>();
    /**
     * Counts sessions since S was reached, paired with the stored day values for the same entity
     * keys.
     */
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    private final Map<UUID, Map<String, Long>> playerLastSessionDay = new HashMap<>();

    // Biome tracking per entity type
    private final Map<UUID, Map<String, Set<String>>> playerBiomesSeenForEntity = new HashMap<>();
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Player ES points per entity type: playerUUID -> (entityTypeId -> points)
    private final Map<UUID, Map<String, Integer>> playerESPoints = new HashMap<>();
    
    // Player kill count data: playerUUID -> (entityTypeId -> kills)
    private final Map<UUID, Map<String, Integer>> playerKillCounts = new HashMap<>();
    
    // Player entity rank data: playerUUID -> (entityTypeId -> rank)
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();
    
    // Player new entities data: playerUUID -> (entityTypeId -> isNew)
    private final Map<UUID, Map<String, Boolean>> playerNewEntities = new HashMap<>();
    
    // Player spyglass observed entities: playerUUID -> (entityTypeId -> wasObservedWithSpyglass)
    private final Map<UUID, Map<String, Boolean>> playerSpyglassObservedEntities = new HashMap<>();
    
    // Player fully discovered entities: playerUUID -> (entityTypeId -> isFullyDiscovered)
    private final Map<UUID, Map<String, Boolean>> playerFullyDiscoveredEntities = new HashMap<>();

    // Elite streak counts, reset when the player dies
    private final Map<UUID, Map<String, Integer>> playerEliteStreakCounts = new HashMap<>();

    // RankX observed instances: playerUUID -> (entityTypeId -> set of instance ids)
    private final Map<UUID, Map<String, Set<String>>> playerRankXObservedInstances = new HashMap<>();

    // Global benefits system data
    private final Map<UUID, Integer> playerGlobalBenefitIndex = new HashMap<>();
    /**
     * Holds indices of global benefits the player has switched off. It is saved as a list of int
     * tags.
     */
    private final Map<UUID, java.util.Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    /**
     * Load from NBT
     */
    public static PlayerProgressionData load(CompoundTag tag) {
        // Starts from an empty instance, so any section missing from the tag leaves its map empty
        // rather than failing the load.
        PlayerProgressionData data = new PlayerProgressionData();
        
        // Load kill count data
        if (tag.m_128441_("KillCounts")) {
            CompoundTag killCountsTag = tag.m_128469_("KillCounts");
            for (String playerUUIDString : killCountsTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = killCountsTag.m_128469_(playerUUIDString);
                    Map<String, Integer> killCounts = new HashMap<>();

                    for (String entityId : playerTag.m_128431_()) {
                        killCounts.put(entityId, playerTag.m_128451_(entityId));
                    }

                    // Each player's inner map is built fresh and replaces any earlier entry, so a
                    // duplicate key cannot merge two players' counts.
                    data.playerKillCounts.put(playerUUID, killCounts);
                } catch (IllegalArgumentException e) {
                    // A malformed UUID key skips only that player's entry; the rest of this
                    // section and the later sections still load.
                    LOGGER.error("Invalid UUID in player kill counts data: {}", playerUUIDString);
                }
            }
        } else if (tag.m_128441_("Players")) {
            // Legacy data support
            CompoundTag playersTag = tag.m_128469_("Players");
            // Reached only when "KillCounts" is absent; if both keys exist, the old "Players"
            // section is ignored. The layout is the same, player UUID to entity id to kill count.
            for (String playerUUIDString : playersTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = playersTag.m_128469_(playerUUIDString);
                    Map<String, Integer> killCounts = new HashMap<>();

                    for (String entityId : playerTag.m_128431_()) {
                        killCounts.put(entityId, playerTag.m_128451_(entityId));
                    }

                    data.playerKillCounts.put(playerUUID, killCounts);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in legacy player progression data: {}", playerUUIDString);
                }
            }
        }
        
        // Load rank data
        if (tag.m_128441_("Ranks")) {
            CompoundTag ranksTag = tag.m_128469_("Ranks");
            for (String playerUUIDString : ranksTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = ranksTag.m_128469_(playerUUIDString);
                    Map<String, String> ranks = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        ranks.put(entityId, playerTag.m_128461_(entityId));
                    }
                    
                    data.playerEntityRanks.put(playerUUID, ranks);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player ranks data: {}", playerUUIDString);
                }
            }
        }
        
        // Load new entities data
        if (tag.m_128441_("NewEntities")) {
            CompoundTag newEntitiesTag = tag.m_128469_("NewEntities");
            for (String playerUUIDString : newEntitiesTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = newEntitiesTag.m_128469_(playerUUIDString);
                    Map<String, Boolean> newEntities = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        newEntities.put(entityId, playerTag.m_128471_(entityId));
                    }
                    
                    data.playerNewEntities.put(playerUUID, newEntities);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player new entities data: {}", playerUUIDString);
                }
            }
        }
        
        // Load spyglass observed entities
        if (tag.m_128441_("SpyglassObserved")) {
            CompoundTag spyglassObservedTag = tag.m_128469_("SpyglassObserved");
            for (String playerUUIDString : spyglassObservedTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = spyglassObservedTag.m_128469_(playerUUIDString);
                    Map<String, Boolean> spyglassObserved = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        spyglassObserved.put(entityId, playerTag.m_128471_(entityId));
                    }
                    
                    data.playerSpyglassObservedEntities.put(playerUUID, spyglassObserved);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player spyglass observed entities data: {}", playerUUIDString);
                }
            }
        }
        
        // Load fully discovered entities
        if (tag.m_128441_("FullyDiscovered")) {
            CompoundTag fullyDiscoveredTag = tag.m_128469_("FullyDiscovered");
            for (String playerUUIDString : fullyDiscoveredTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = fullyDiscoveredTag.m_128469_(playerUUIDString);
                    Map<String, Boolean> fullyDiscovered = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        fullyDiscovered.put(entityId, playerTag.m_128471_(entityId));
                    }
                    
                    data.playerFullyDiscoveredEntities.put(playerUUID, fullyDiscovered);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player fully discovered entities data: {}", playerUUIDString);
                }
            }
        }
        
        // Load RankX points data
        if (tag.m_128441_("RankXPoints")) {
            CompoundTag pointsTag = tag.m_128469_("RankXPoints");
            for (String playerUUIDString : pointsTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = pointsTag.m_128469_(playerUUIDString);
                    Map<String, Integer> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128451_(entityId));
                    }
                    data.playerRankXPoints.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in RankXPoints: {}", playerUUIDString);
                }
            }
        }

        // Load ES points data
        if (tag.m_128441_("ESPoints")) {
            CompoundTag root = tag.m_128469_("ESPoints");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Integer> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128451_(entityId));
                    }
                    data.playerESPoints.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in ESPoints: {}", playerUUIDString);
                }
            }
        }

        // Load RankX challenge points
        if (tag.m_128441_("RankXChallengePoints")) {
            CompoundTag root = tag.m_128469_("RankXChallengePoints");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag perPlayer = root.m_128469_(playerUUIDString);
                    Map<String, Map<String, Integer>> perEntityMap = new HashMap<>();
                    for (String entityId : perPlayer.m_128431_()) {
                        // This section nests one level deeper than the others: player, then entity
                        // id, then challenge id to points.
                        CompoundTag perEntityTag = perPlayer.m_128469_(entityId);
                        Map<String, Integer> perChallenge = new HashMap<>();
                        for (String challengeId : perEntityTag.m_128431_()) {
                            perChallenge.put(challengeId, perEntityTag.m_128451_(challengeId));
                        }
                        perEntityMap.put(entityId, perChallenge);
                    }
                    data.playerRankXChallengePoints.put(playerUUID, perEntityMap);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in RankXChallengePoints: {}", playerUUIDString);
                }
            }
        }

        // Load S timeout data
        if (tag.m_128441_("SReachedDay")) {
            CompoundTag root = tag.m_128469_("SReachedDay");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Long> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        // Day values are read as longs, and the save side must write longs under
                        // the same keys.
                        map.put(entityId, playerTag.m_128454_(entityId));
                    }
                    data.playerSReachedDay.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in SReachedDay: {}", playerUUIDString);
                }
            }
        }
        if (tag.m_128441_("SessionsSinceS")) {
            CompoundTag root = tag.m_128469_("SessionsSinceS");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Integer> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128451_(entityId));
                    }
                    data.playerSessionsSinceS.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in SessionsSinceS: {}", playerUUIDString);
                }
            }
        }
        if (tag.m_128441_("LastSessionDay")) {
            CompoundTag root = tag.m_128469_("LastSessionDay");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Long> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128454_(entityId));
                    }
                    data.playerLastSessionDay.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in LastSessionDay: {}", playerUUIDString);
                }
            }
        }

        // Load biome tracking data (lists of string tags, type 8)
        if (tag.m_128441_("BiomesSeenForEntity")) {
            CompoundTag root = tag.m_128469_("BiomesSeenForEntity");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag perPlayer = root.m_128469_(playerUUIDString);
                    Map<String, java.util.Set<String>> perEntityMap = new HashMap<>();
                    for (String entityId : perPlayer.m_128431_()) {
                        // Lists are requested with element type 8 (string tags), so the save side
                        // must write string tags for these entries.
                        ListTag list = perPlayer.m_128437_(entityId, 8);
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int i = 0; i < list.size(); i++) {
                            set.add(list.m_128778_(i));
                        }
                        perEntityMap.put(entityId, set);
                    }
                    data.playerBiomesSeenForEntity.put(playerUUID, perEntityMap);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in BiomesSeenForEntity: {}", playerUUIDString);
                }
            }
        }

        // Load global observed instances for challenges
        if (tag.m_128441_("RankXObservedInstances")) {
            CompoundTag root = tag.m_128469_("RankXObservedInstances");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag perPlayer = root.m_128469_(playerUUIDString);
                    Map<String, java.util.Set<String>> perEntityMap = new HashMap<>();
                    for (String entityId : perPlayer.m_128431_()) {
                        // Same list-of-strings layout as the biome section, holding instance ids
                        // for each entity.
                        ListTag list = perPlayer.m_128437_(entityId, 8);
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int i = 0; i < list.size(); i++) {
                            set.add(list.m_128778_(i));
                        }
                        perEntityMap.put(entityId, set);
                    }
                    data.playerRankXObservedInstances.put(playerUUID, perEntityMap);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in RankXObservedInstances: {}", playerUUIDString);
                }
            }
        }

        // Load global benefits system data
        if (tag.m_128441_("GlobalBenefitIndex")) {
            CompoundTag gbTag = tag.m_128469_("GlobalBenefitIndex");
            for (String playerUUIDString : gbTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    // Unlike the other sections this one is flat: each player UUID key maps
                    // straight to one int, with no per-entity compound.
                    int idx = gbTag.m_128451_(playerUUIDString);
                    data.playerGlobalBenefitIndex.put(playerUUID, idx);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in GlobalBenefitIndex: {}", playerUUIDString);
                }
            }
        }
        if (tag.m_128441_("GlobalBenefitDisabled")) {
            CompoundTag gbdTag = tag.m_128469_("GlobalBenefitDisabled");
            for (String playerUUIDString : gbdTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    // List of int tags (type 3)
                    ListTag list = gbdTag.m_128437_(playerUUIDString, 3);
                    // Stored as a set, so repeated ids in the saved list collapse to one.
                    java.util.Set<Integer> set = new java.util.HashSet<>();
                    for (int i = 0; i < list.size(); i++) {
                        set.add(list.m_128763_(i));
                    }
                    data.playerDisabledGlobalBenefits.put(playerUUID, set);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in GlobalBenefitDisabled: {}", playerUUIDString);
                }
            }
        }

        return data;
    }

    /**
     * The level is used only to reach the server, so every dimension shares the same progression
     * data.
     */
    public static PlayerProgressionData getOrCreate(ServerLevel level) {
        // Always use the global progression data (single dimension-independent file)
        return GlobalPlayerProgressionData.get(level.m_7654_()).data();
    }

    /**
     * Sends a progression sync packet using the global progression data.
     */
    public static void sendProgressionSyncPacketFromAllDimensions(ServerPlayer player, net.minecraft.server.MinecraftServer server) {
        // Since the data is dimension-independent, one sync from the global store covers all
        // dimensions.
        GlobalPlayerProgressionData.get(server).data().sendProgressionSyncPacket(player);
        LOGGER.info("Sent global progression sync packet to player {}", player.m_7755_().getString());
    }

    /**
     * Event handler that updates progression when a player kills a tracked entity
     */
    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        // Check if the progression system is enabled
        if (!Config.enableProgressionSystem) {
            return;
        }

        // Runs before the killer check, so when one player kills another, the victim's streaks are
        // cleared and the killer's kill is still processed below.
        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            // Reset elite streaks when the player dies
            ServerLevel deadLevel = (ServerLevel) deadPlayer.m_9236_();
            PlayerProgressionData deadData = PlayerProgressionData.getOrCreate(deadLevel);
            // Drops the player's whole streak map at once, clearing the streaks for every entity
            // type.
            deadData.playerEliteStreakCounts.remove(deadPlayer.m_20148_());
        }

        // Only kills whose damage source is credited to a server player count toward progression.
        if (event.getSource().m_7639_() instanceof ServerPlayer player && event.getEntity() != null) {
            EntityType<?> entityType = event.getEntity().m_6095_();
            ServerLevel level = (ServerLevel) player.m_9236_();
            
            // Only entities with progression tracking
            if (!EntityDataProvider.shouldTrackProgression(entityType)) {
                // This return comes after the streak reset above, so untracked entity types still
                // clear a dead player's streaks.
                return;
            }
            
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
            UUID playerUUID = player.m_20148_();
            
            // Get previous data before making changes
            int previousCount = data.getKillCount(playerUUID, entityType);
            String previousRank = data.getRank(playerUUID, entityType);
            // Keeps the rank from before this kill, because previousRank may be overwritten in ES
            // points mode. The first-discovery check below needs the untouched value.
            String originalRankBeforeProgress = previousRank; // keep original
            
            // Increment kill count
            int newCount = data.incrementKillCount(playerUUID, entityType);
            
            // In "kills" mode nothing below changes the rank, so newRank stays equal to
            // previousRank.
            String newRank = previousRank; // Default to current rank

            // Progression according to configured system
            if ("ranks".equals(Config.progressionSystemType)) {
                // In ES points mode below rank S, grant ES points instead of rolling the kill chance
                if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType))
                    && RankUtils.compareRanks(previousRank, "S") < 0) {
                    // The configured ES value for a "kill" event is the amount granted for this
                    // death.
                    int base = BestiaryAttributeManager.getEffectiveESValue(entityType, "kill");
                    data.addESPoints(player, entityType, base, event.getEntity(), "kill");
                    // Re-read because adding ES points may have changed the stored rank.
                    newRank = data.getRank(playerUUID, entityType);
                    data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                    // After this, previousRank equals newRank, so rankIncreased below is false and
                    // this handler does not send the rank-up toast for ES points gains.
                    previousRank = newRank;
                } else {
                    // Use the existing Config option for kill-chance mode
                    LOGGER.debug("Before tryIncreaseRank - Player: {}, Entity: {}, Previous Rank: {}", 
                                 player.m_7755_().getString(), 
                                 ForgeRegistries.ENTITY_TYPES.getKey(entityType), 
                                 previousRank);

                    // Rolls Config.rankKillChance and returns the rank after the roll, which is
                    // the same rank when the roll fails.
                    newRank = data.tryIncreaseRank(playerUUID, entityType, Config.rankKillChance, event.getEntity());
                    
                    LOGGER.debug("After tryIncreaseRank - Player: {}, Entity: {}, New Rank: {}", 
                                 player.m_7755_().getString(), 
                                 ForgeRegistries.ENTITY_TYPES.getKey(entityType), 
                                 newRank);
                    // Called with the rank from before the roll so it can tell whether this kill
                    // newly reached S.
                    data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                }
            }

            LOGGER.debug("Player {} killed entity {}", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

            // Update biome tracking for this entity type
            data.recordBiomeSeen(player, entityType);

            // Evaluate RankX kill challenges for this entity death
            LivingEntity victim = event.getEntity();
            data.evaluateRankXKillChallenges(player, victim);

            // Decide which notification or update packet to send
            boolean isFirstKill = (previousCount == 0 && newCount == 1);
            // The ranks compared here must not be null; an empty string stands for "no rank yet",
            // as the first-discovery check shows.
            boolean rankIncreased = !previousRank.equals(newRank);
            boolean thresholdCrossed = false;
            if ("kills".equals(Config.progressionSystemType)) {
                // Threshold toasts exist only in "kills" mode. Any one of the five configured
                // thresholds crossed between the old and new count is enough.
                thresholdCrossed = isThresholdCrossed(previousCount, newCount, Config.spawnLocationThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.lootIconThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.advancedAttributesThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.lootChanceThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.descriptionThreshold);
            }

            // Exactly one outcome runs per kill, in this order: first discovery, then threshold
            // toast, then rank-up toast, then a plain update packet.
            if (isFirstKill) {
                // In ranks mode, discovery is announced only if the player had no rank before this
                // kill. In kills mode every first kill counts.
                if (("ranks".equals(Config.progressionSystemType) && originalRankBeforeProgress.equals(""))
                    || "kills".equals(Config.progressionSystemType)) {
                    data.markAsNewlyDiscovered(playerUUID, entityType);
                    LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), player.m_7755_().getString());
                    sendDiscoveryToastNotification(player, entityType);
                    // The discovery path also sends the update packet, so the client gets the new
                    // count and rank along with the toast.
                    data.sendProgressionUpdatePacket(player, entityType, newCount, newRank);
                }
            } else if (thresholdCrossed) {
                // The threshold and rank-up branches send no update packet from this handler.
                checkAndShowToastNotifications(player, entityType, previousCount, newCount);
            } else if (rankIncreased) {
                sendRankIncreaseToastNotification(player, entityType, previousRank, newRank);
            } else {
                data.sendProgressionUpdatePacket(player, entityType, newCount, newRank);
            }
        }
    }

    /**
     * Sends a rank increase toast notification to the client
     */
    private static void sendRankIncreaseToastNotification(ServerPlayer player, EntityType<?> entityType, String oldRank, String newRank) {
        LOGGER.info("Player {} increased rank for entity {} from {} to {}",
                       player.m_7755_().getString(),
                       ForgeRegistries.ENTITY_TYPES.getKey(entityType),
                       oldRank,
                       newRank);

        // Send network packet to client for the rank increase toast
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Packet layout is entity id, then the -1 marker, then old rank, then new rank. The client
        // must read the fields in this same order.
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
    // Marker to indicate this is a rank increase notification
    buf.writeInt(-1);
    // Old and new rank follow the marker so the toast can show the change from one to the other.
    buf.m_130070_(oldRank);
    buf.m_130070_(newRank);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

}
