package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Per-level saved progression state, keyed by player UUID, with a static player-tick handler that
 * runs the daily Rank-X re-evaluation and the spyglass observation counter.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();
    /**
     * Observation ticks are keyed by player, then by the observed mob's own UUID, then by type id.
     * Each mob keeps its own count, so moving the view straight from one mob to another leaves the
     * first count in place.
     */
    private final Map<UUID, Map<UUID, Map<String, Integer>>> playerEntityObservationTicks = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();
    private final Map<UUID, Long> playerLastRankXEvalDay = new HashMap<>();
    /**
     * These two maps hold an in-progress daily pass: the day it belongs to and the next index into
     * RANKX_TYPES.
     */
    private final transient Map<UUID, Long> playerDailyRankXEvalProcessingDay = new HashMap<>();
    private final transient Map<UUID, Integer> playerDailyRankXEvalCursor = new HashMap<>();
    /**
     * Must be filled through ensureRankXTypesBuilt before it is read.
     */
    private static volatile java.util.List<EntityType<?>> RANKX_TYPES = null;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server-side players is handled; client ticks never reach the logic
        // below.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.player;

            // Returns before any reset as well, so observation counts are left untouched while the
            // system is off.
            if (!Config.enableProgressionSystem) {
                return;
            }

            // A failure here is logged at debug level only and does not stop the observation logic
            // further down.
            try {
                if ("ranks".equals(Config.progressionSystemType)) {
                    ServerLevel lvl = (ServerLevel) player.m_9236_();
                    PlayerProgressionData data = PlayerProgressionData.getOrCreate(lvl);
                    UUID puid = player.m_20148_();
                    long currentDay = getCurrentDay(lvl);

                    boolean hasSOrHigher = false;
                    Map<String, String> ranks = data.playerEntityRanks.get(puid);
                    if (ranks != null && !ranks.isEmpty()) {
                        for (String r : ranks.values()) {
                            if (RankUtils.compareRanks(r, "S") >= 0) {
                                hasSOrHigher = true;
                                break;
                            }
                        }
                    }
                    Map<String, Integer> rx = data.playerRankXPoints.get(puid);
                    boolean hasRxProgress = rx != null && !rx.isEmpty();

                    Long completedDay = data.playerLastRankXEvalDay.get(puid);
                    Long processingDay = data.playerDailyRankXEvalProcessingDay.get(puid);
                    // Both nulls are checked first because comparing a Long with the primitive
                    // currentDay unboxes it. A pass left over from an earlier day fails the
                    // processingDay test and is restarted at cursor 0.
                    if ((completedDay == null || completedDay != currentDay)
                            && (processingDay == null || processingDay != currentDay)) {
                        // A player with no rank at S or above and no Rank-X points has nothing to
                        // re-check, so the day is marked done immediately.
                        if (!hasSOrHigher && !hasRxProgress) {
                            data.playerLastRankXEvalDay.put(puid, currentDay);
                        } else {
                            data.playerDailyRankXEvalProcessingDay.put(puid, currentDay);
                            data.playerDailyRankXEvalCursor.put(puid, 0);
                        }
                    }

                    processingDay = data.playerDailyRankXEvalProcessingDay.get(puid);
                    if (processingDay != null && processingDay == currentDay) {
                        // Spread the daily re-evaluation over ticks, a batch every 5 ticks
                        if (((player.m_19879_() + lvl.m_46467_()) % 5L) == 0L) {
                            PlayerProgressionData.ensureRankXTypesBuilt();
                            int idx = data.playerDailyRankXEvalCursor.getOrDefault(puid, 0);
                            // At most 64 types per batch. For example, 300 types take five batches
                            // (4 × 64 = 256, then 44), about 25 ticks in all.
                            final int budget = 64;
                            int processed = 0;
                            int size = PlayerProgressionData.RANKX_TYPES.size();
                            while (idx < size && processed < budget) {
                                EntityType<?> et = PlayerProgressionData.RANKX_TYPES.get(idx++);
                                // A failing type is skipped so that the cursor still advances and
                                // the pass can finish.
                                try {
                                    data.evaluateRankXUnlock(player, et);
                                } catch (Exception ex) {
                                    // continue
                                }
                                processed++;
                            }
                            // An empty type list finishes on the first batch.
                            if (idx >= size) {
                                data.playerLastRankXEvalDay.put(puid, currentDay);
                                data.playerDailyRankXEvalCursor.remove(puid);
                                data.playerDailyRankXEvalProcessingDay.remove(puid);
                            } else {
                                data.playerDailyRankXEvalCursor.put(puid, idx);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Daily Rank-X re-evaluation failed: {}", e.getMessage());
            }

            PlayerProgressionData dataGate = PlayerProgressionData.getOrCreate((ServerLevel) player.m_9236_());
            boolean inferredScoping = player.m_6117_() && player.m_21211_().m_150930_(Items.f_151059_);
            // Scoping counts if either the held-item check or the client heartbeat (window
            // argument 10) says so.
            boolean clientHeartbeatScoping = dataGate.isClientScopingActive(player, 10);
            boolean isScoping = inferredScoping || clientHeartbeatScoping;
            // Counts must be continuous. Stopping scoping clears every count for this player, so
            // interrupted looks do not add up.
            if (!isScoping) {
                UUID playerUUID = player.m_20148_();
                dataGate.resetAllObservationTicks(playerUUID);
                return;
            }

            Vec3 eyePos = player.m_146892_();
            Vec3 lookVec = player.m_20252_(1.0f);
            Vec3 rayEnd = eyePos.m_82549_(lookVec.m_82490_(100.0));

            // The block ray uses visual shapes and ignores fluids, up to 100 blocks.
            HitResult rayTrace = player.m_9236_().m_45547_(new ClipContext(eyePos, rayEnd, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));

            double blockDistance = Double.MAX_VALUE;
            if (rayTrace.m_6662_() == HitResult.Type.BLOCK) {
                blockDistance = rayTrace.m_82450_().m_82554_(eyePos);
            }

            // The entity search is capped at the first block hit, so a mob behind a wall cannot be
            // observed.
            double maxDist = Math.min(100.0, blockDistance);
            if (maxDist == Double.MAX_VALUE) maxDist = 100.0;
            Vec3 end = eyePos.m_82549_(lookVec.m_82490_(maxDist));
            // The search box is the player's box stretched along the view, then grown by 1 on each
            // side.
            AABB searchBox = player.m_20191_().m_82369_(lookVec.m_82490_(maxDist)).m_82400_(1.0);
            // The range argument is squared; 100 blocks gives 10000.
            EntityHitResult entityResult = ProjectileUtil.m_37287_(player, eyePos, end, searchBox,
                    (e) -> e instanceof LivingEntity && e != player && e.m_6087_(),
                    maxDist * maxDist
            );
            if (entityResult != null) {
                rayTrace = entityResult;
            }

            if (rayTrace.m_6662_() == HitResult.Type.ENTITY) {
                EntityHitResult entityHitResult = (EntityHitResult) rayTrace;
                Entity targetEntity = entityHitResult.m_82443_();

                if (targetEntity instanceof LivingEntity) {
                    EntityType<?> entityType = targetEntity.m_6095_();
                    ServerLevel level = (ServerLevel) player.m_9236_();
                    PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
                    UUID playerUUID = player.m_20148_();
                    UUID entityUUID = targetEntity.m_20148_();
                    String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

                    // Untracked types only clear the count for this one mob.
                    if (!EntityDataProvider.shouldTrackProgression(entityType)) {
                        data.resetEntityObservationTicks(playerUUID, entityUUID);
                        return;
                    }

                    boolean alreadyObserved = data.isSpyglassObserved(playerUUID, entityType);
                    int killCount = data.getKillCount(playerUUID, entityType);
                    String rank = data.getRank(playerUUID, entityType);
                    boolean hasKills = killCount > 0;
                    boolean hasRank = !rank.equals("") && !rank.equals("");

                    // In ranks mode, a rank of X or above leaves nothing to earn by observing.
                    if ("ranks".equals(Config.progressionSystemType) && RankUtils.compareRanks(rank, "X") >= 0) {
                        data.resetEntityObservationTicks(playerUUID, entityUUID);
                        return;
                    }

                    // Ranks from S up to below X may be observed again even after the type is
                    // marked, so instances keep counting toward Rank-X challenges.
                    boolean allowRepeatObserve = "ranks".equals(Config.progressionSystemType) && RankUtils.compareRanks(rank, "S") >= 0 && RankUtils.compareRanks(rank, "X") < 0;
                    if (!alreadyObserved || allowRepeatObserve) {
                        Map<UUID, Map<String, Integer>> entityObservationMap = data.playerEntityObservationTicks.computeIfAbsent(playerUUID, k -> new HashMap<>());
                        Map<String, Integer> observationTicks = entityObservationMap.computeIfAbsent(entityUUID, k -> new HashMap<>());
                        int currentTicks = observationTicks.getOrDefault(entityId, 0);
                        currentTicks++;
                        observationTicks.put(entityId, currentTicks);

                        // 40 ticks is two seconds at the usual 20 ticks per second.
                        int observationTickThreshold = 40;
                        // In sighting mode, full discovery takes the same 40 ticks, and the
                        // progress total sent is 1.
                        int fullDiscoveryTickThreshold = "sighting".equals(Config.progressionSystemType) ? observationTickThreshold : 100;
                        int maxProgressTicks = "sighting".equals(Config.progressionSystemType) ? 1 : fullDiscoveryTickThreshold;

                        // Progress is shown only until this instance has been recorded as
                        // observed.
                        if (!data.hasObservedInstance(playerUUID, entityType, entityUUID)) {
                            data.sendScanningProgressPacket(player, entityType, currentTicks, maxProgressTicks);
                        }

                        if (LOGGER.isDebugEnabled() && currentTicks % 20 == 0) {
                            LOGGER.debug("Player {} has been looking at entity {} for {} ticks", player.m_7755_().getString(), entityId, currentTicks);
                        }

                        if (currentTicks >= fullDiscoveryTickThreshold && "sighting".equals(Config.progressionSystemType)) {
                            // For sighting progression, mark entity as fully discovered
                            data.markAsFullyDiscovered(playerUUID, entityType);
                            LOGGER.debug("Marked entity {} as fully discovered for player {} (global)", entityType.m_20675_(), player.m_7755_().getString());
                            // Award 'observe' challenge once per instance when marking as fully discovered
                            if (!data.hasObservedInstance(playerUUID, entityType, entityUUID)) {
                                // On the tick the type has just reached S, the instance stays
                                // unmarked and gets no award, so a later observation can still
                                // earn it.
                                if (!data.isSJustReachedThisTick((ServerLevel) player.m_9236_(), playerUUID, entityType)) {
                                    data.markObservedInstance(playerUUID, entityType, entityUUID);
                                    data.awardRankXChallenge(player, entityType, "observe");
                                    // Track biome discovery on first observation too
                                    data.recordBiomeSeen(player, entityType);
                                } else {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("[RankX] Suppressing observe award/mark during S-transition tick for {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                                    }
                                }
                            }

                            // Sent after the marks above, so the client receives the updated kill
                            // count and rank.
                            data.sendProgressionUpdatePacket(player, entityType, data.getKillCount(playerUUID, entityType),data.getRank(playerUUID, entityType));
                            data.sendScanningProgressPacket(player, entityType, fullDiscoveryTickThreshold, fullDiscoveryTickThreshold, true);

                            data.markObservedBeforeFight(player, entityType);

                            sendFullDiscoveryToastNotification(player, entityType);

                            // Clearing the count makes any repeat observation start from zero.
                            observationTicks.remove(entityId);
                            LOGGER.info("Player {} successfully fully discovered entity {} with mob category {} with a spyglass", player.m_7755_().getString(), entityId, entityType.m_20674_().m_21607_());

                        } else if (currentTicks >= observationTickThreshold && !"sighting".equals(Config.progressionSystemType)) {
                            data.markAsSpyglassObserved(playerUUID, entityType);
                            LOGGER.debug("Marked entity {} as spyglass observed for player {} (global)", entityType.m_20675_(), player.m_7755_().getString());

                            data.markObservedBeforeFight(player, entityType);

                            // Award 'observe' challenge once per instance when marking as spyglass observed
                            if (!data.hasObservedInstance(playerUUID, entityType, entityUUID)) {
                                if (!data.isSJustReachedThisTick((ServerLevel) player.m_9236_(), playerUUID, entityType)) {
                                    data.markObservedInstance(playerUUID, entityType, entityUUID);
                                    data.awardRankXChallenge(player, entityType, "observe");
                                    // Track biome discovery on first observation too
                                    data.recordBiomeSeen(player, entityType);
                                } else {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("[RankX] Suppressing observe award/mark during S-transition tick for {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                                    }
                                }
                            }

                            // Observe points are added only in points mode and only while the rank
                            // is below S.
                            if ("ranks".equals(Config.progressionSystemType)) {
                                String effMode = BestiaryAttributeManager.getEffectiveESMode(entityType);
                                if ("points".equalsIgnoreCase(effMode)) {
                                    String curRankES = data.getRank(playerUUID, entityType);
                                    if (RankUtils.compareRanks(curRankES, "S") < 0) {
                                        int observePoints = BestiaryAttributeManager.getEffectiveESValue(entityType, "observe");
                                        data.addESPoints(player, entityType, observePoints, targetEntity, "observe");
                                    }
                                }
                            }

                            data.sendProgressionUpdatePacket(player, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
                            data.sendScanningProgressPacket(player, entityType, observationTickThreshold, observationTickThreshold, true);

                            sendObservationToastNotification(player, entityType);

                            // Clearing the count makes any repeat observation start from zero.
                            observationTicks.remove(entityId);
                            LOGGER.info("Player {} successfully observed entity {} with mob category {} with a spyglass", player.m_7755_().getString(), entityId, entityType.m_20674_().m_21607_());

                        }
                    }
                }

            } else {
                // Looking at a block or at nothing clears every count for this player, the same as
                // stopping scoping.
                PlayerProgressionData data = PlayerProgressionData.getOrCreate((ServerLevel) player.m_9236_());
                UUID playerUUID = player.m_20148_();
                data.resetAllObservationTicks(playerUUID);
            }
        }
    }

    private static void sendDiscoveryToastNotification(ServerPlayer player, EntityType<?> entityType) {
        LOGGER.info("Player {} discovered entity {}", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        // The int tells the client which toast to show. Here it is 1; observation sends -2, full
        // discovery -3, and kill milestones send the positive threshold value itself.
        buf.writeInt(1);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    private static void sendObservationToastNotification(ServerPlayer player, EntityType<?> entityType) {
        LOGGER.debug("Player {} observed entity {} with a spyglass", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        buf.writeInt(-2);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    private static void sendFullDiscoveryToastNotification(ServerPlayer player, EntityType<?> entityType) {
        LOGGER.info("Player {} fully discovered entity {} with a spyglass", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        buf.writeInt(-3);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    /**
     * Sends at most one toast per call. When a single kill step crosses several thresholds, the
     * order of the checks picks one: loot chance first, then loot icon, description, advanced
     * attributes and spawn location.
     */
    private static void checkAndShowToastNotifications(ServerPlayer player, EntityType<?> entityType, int previousCount, int newCount) {
        int highestThreshold = 0;

        if (isThresholdCrossed(previousCount, newCount, Config.lootChanceThreshold)) {
            highestThreshold = Config.lootChanceThreshold;
            LOGGER.info("Player {} reached loot chance threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.lootIconThreshold)) {
            highestThreshold = Config.lootIconThreshold;
            LOGGER.info("Player {} reached loot icon threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.descriptionThreshold)) {
            highestThreshold = Config.descriptionThreshold;
            LOGGER.info("Player {} reached description threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.advancedAttributesThreshold)) {
            highestThreshold = Config.advancedAttributesThreshold;
            LOGGER.info("Player {} reached advanced attributes threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.spawnLocationThreshold)) {
            highestThreshold = Config.spawnLocationThreshold;
            LOGGER.info("Player {} reached spawn location threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        }

        // A threshold set to 0 or below never sends a toast, even when it is crossed.
        if (highestThreshold > 0) {
            // If two thresholds are configured to the same value, this label follows this order
            // rather than the one used above.
            if (highestThreshold == Config.descriptionThreshold) {
                LOGGER.debug("Sending DESCRIPTION threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.spawnLocationThreshold) {
                LOGGER.debug("Sending SPAWN LOCATION threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.lootIconThreshold) {
                LOGGER.debug("Sending LOOT ICON threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.advancedAttributesThreshold) {
                LOGGER.debug("Sending ADVANCED ATTRIBUTES threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.lootChanceThreshold) {
                LOGGER.debug("Sending LOOT CHANCE threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            }

            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            buf.writeInt(highestThreshold);
            ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
            LOGGER.debug("Sent toast packet with channel {} for entity {} with threshold {}", CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, ForgeRegistries.ENTITY_TYPES.getKey(entityType), highestThreshold);
        }
    }


}
