/*
 * Receives the bestiary's server-to-client payloads and sends the client's few requests back to
 * the server. init copies the channels from CommonPacketHandler and attaches one listener per
 * incoming channel. Each listener reads its payload in a fixed field order, resolves ids against
 * the Forge registries, and queues store or screen changes with execute; most of those tasks end
 * in markUiDirty. onClientTick turns those marks into at most one BestiaryScreen refresh per 120
 * ms, tracked with a version counter. Shared state is the toast dedupe set, the latest scanning
 * progress, the loot version and the dirty-tracking fields, and every handler and parser skips any
 * bytes it left unread before returning.
 */
package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.client.gui.BestiaryScreen;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager;
import com.jalnevex.araxers_bestiary.data.EntityAttributes;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.RankXConfig;
import com.jalnevex.araxers_bestiary.data.SpawnLocationInfo;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.event.EventNetworkChannel;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Client-side packet handler for processing network packets from the server.
 */
@Mod.EventBusSubscriber(modid = "araxers_bestiary", value = Dist.CLIENT)
public class PacketHandler {
    // Get the logger for this class
    private static final Logger LOGGER = LogUtils.getLogger();

    // Get channel IDs from CommonPacketHandler
    private static final ResourceLocation PROGRESSION_TOAST_CHANNEL = CommonPacketHandler.PROGRESSION_TOAST_CHANNEL;
    private static final ResourceLocation PROGRESSION_UPDATE_CHANNEL = CommonPacketHandler.PROGRESSION_UPDATE_CHANNEL;
    private static final ResourceLocation PROGRESSION_SYNC_CHANNEL = CommonPacketHandler.PROGRESSION_SYNC_CHANNEL;
    private static final ResourceLocation LOOT_SYNC_CHANNEL = CommonPacketHandler.LOOT_SYNC_CHANNEL;
    private static final ResourceLocation SPAWN_LOCATION_SYNC_CHANNEL = CommonPacketHandler.SPAWN_LOCATION_SYNC_CHANNEL;
    private static final ResourceLocation ATTRIBUTE_SYNC_CHANNEL = CommonPacketHandler.ATTRIBUTE_SYNC_CHANNEL;
    private static final ResourceLocation PROGRESSION_VIEWED_CHANNEL = CommonPacketHandler.PROGRESSION_VIEWED_CHANNEL;

    // References to the event network channels
    private static EventNetworkChannel TOAST_CHANNEL;
    private static EventNetworkChannel UPDATE_CHANNEL;
    private static EventNetworkChannel SYNC_CHANNEL;
    private static EventNetworkChannel LOOT_CHANNEL;
    private static EventNetworkChannel SPAWN_LOCATION_CHANNEL;
    private static EventNetworkChannel ATTRIBUTE_CHANNEL;
    private static EventNetworkChannel VIEWED_CHANNEL;
    private static EventNetworkChannel SCANNING_CHANNEL;

    // Additional channel IDs
    private static final ResourceLocation GLOBAL_BENEFIT_TOGGLE_CHANNEL = CommonPacketHandler.GLOBAL_BENEFIT_TOGGLE_CHANNEL;
    private static final ResourceLocation BESTIARY_OPEN_CHANNEL = CommonPacketHandler.BESTIARY_OPEN_CHANNEL;
    private static final ResourceLocation BESTIARY_CLOSE_CHANNEL = CommonPacketHandler.BESTIARY_CLOSE_CHANNEL;

    // Track processed toast packets to prevent duplicates
    private static final Set<String> processedToastPackets = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Track scanning progress
    private static int currentScanningTicks = 0;
    /**
     * Holds 40 only until the first scanning packet arrives; after that it always holds the last
     * max value the server sent, and it divides the progress in the pitch and volume formulas.
     */
    private static int maxScanningTicks = 40;
    /**
     * Stays null until the first scanning packet, and both isScanSoundRecentlyPlayed and
     * isScanningActiveFor return false while it is null.
     */
    private static ResourceLocation currentScannedEntity = null;

    // Track when we last played the scanning sound
    private static long lastScanSoundTime = 0;

    // UI refresh throttling
    private static volatile boolean uiRefreshPending = false;
    private static volatile long uiDirtySinceNanos = 0L;
    /**
     * 120_000_000 ns is 120 ms; onClientTick compares it with the time since lastUiRefreshNanos,
     * so marks arriving faster than this collapse into one refresh.
     */
    private static final long UI_REFRESH_MIN_INTERVAL_NANOS = 120_000_000L; // ~120ms
    /**
     * Incremented by every markUiDirty call; onClientTick refreshes only when this differs from
     * lastAppliedUiVersion, so a pending flag with no newer mark is simply cleared.
     */
    private static volatile int uiDirtyVersion = 0;
    private static volatile int lastAppliedUiVersion = 0;
    private static volatile long lastUiRefreshNanos = 0L;

    /**
     * Never refreshes anything itself: it only raises the pending flag and bumps the version, and
     * the next END-phase client tick with a BestiaryScreen open does the refresh. Callers in this
     * file invoke it from tasks queued with execute, after the store or screen data has been
     * changed.
     */
    private static void markUiDirty() {
        uiRefreshPending = true;
        uiDirtySinceNanos = System.nanoTime();
        uiDirtyVersion++;
    }

    // Initialize the packet handler
    public static void init() {
        LOGGER.debug("Initializing client packet handler");
        // Runs first so that a repeated init starts with an empty dedupe set and toasts that were
        // suppressed earlier can show again.
        clearProcessedPackets();
        try {
            // Make sure common channels are initialized before accessing them
            if (CommonPacketHandler.TOAST_CHANNEL == null) {
                LOGGER.warn("CommonPacketHandler channels are not initialized yet. Attempting to initialize them now.");
                CommonPacketHandler.init();

                // Check if initialization was successful
                if (CommonPacketHandler.TOAST_CHANNEL == null) {
                    LOGGER.error("Failed to initialize CommonPacketHandler channels. Toast notifications may not work correctly.");
                    return;
                }
            }

            // Get references to the channels from CommonPacketHandler
            TOAST_CHANNEL = CommonPacketHandler.TOAST_CHANNEL;
            UPDATE_CHANNEL = CommonPacketHandler.UPDATE_CHANNEL;
            SYNC_CHANNEL = CommonPacketHandler.SYNC_CHANNEL;

            LOOT_CHANNEL = CommonPacketHandler.LOOT_CHANNEL;
            SPAWN_LOCATION_CHANNEL = CommonPacketHandler.SPAWN_LOCATION_CHANNEL;
            ATTRIBUTE_CHANNEL = CommonPacketHandler.ATTRIBUTE_CHANNEL;
            VIEWED_CHANNEL = CommonPacketHandler.VIEWED_CHANNEL;
            SCANNING_CHANNEL = CommonPacketHandler.SCANNING_CHANNEL;

            // Add listeners for our channels
            if (TOAST_CHANNEL != null) {
                // From here on Forge calls handleProgressionToast for each payload arriving on
                // this channel; handlers are private, so this registration is their only entry
                // point.
                TOAST_CHANNEL.addListener(PacketHandler::handleProgressionToast);
                LOGGER.debug("Added listener for progression toast channel");
            } else {
                LOGGER.error("Toast channel is null, cannot add listener");
            }

            if (UPDATE_CHANNEL != null) {
                UPDATE_CHANNEL.addListener(PacketHandler::handleProgressionUpdate);
                LOGGER.debug("Added listener for progression update channel");
            } else {
                LOGGER.error("Update channel is null, cannot add listener");
            }

            if (SYNC_CHANNEL != null) {
                SYNC_CHANNEL.addListener(PacketHandler::handleProgressionSync);
                LOGGER.debug("Added listener for progression sync channel");
            } else {
                LOGGER.error("Sync channel is null, cannot add listener");
            }

            if (LOOT_CHANNEL != null) {
                LOOT_CHANNEL.addListener(PacketHandler::handleLootSync);
                LOGGER.debug("Added listener for loot sync channel");
            } else {
                LOGGER.error("Loot channel is null, cannot add listener");
            }

            if (SPAWN_LOCATION_CHANNEL != null) {
                SPAWN_LOCATION_CHANNEL.addListener(PacketHandler::handleSpawnLocationSync);
                LOGGER.debug("Added listener for spawn location sync channel");
            } else {
                LOGGER.error("Spawn location channel is null, cannot add listener");
            }

            if (ATTRIBUTE_CHANNEL != null) {
                ATTRIBUTE_CHANNEL.addListener(PacketHandler::handleAttributeSync);
                LOGGER.debug("Added listener for attribute sync channel");
            } else {
                LOGGER.error("Attribute channel is null, cannot add listener");
            }

            if (SCANNING_CHANNEL != null) {
                SCANNING_CHANNEL.addListener(PacketHandler::handleScanningProgress);
                LOGGER.debug("Added listener for scanning progress channel");
            } else {
                LOGGER.error("Scanning channel is null, cannot add listener");
            }

            LOGGER.debug("Successfully added all client-side packet listeners");
        } catch (Exception e) {
            LOGGER.error("Error initializing client packet handler: {}", e.getMessage(), e);
        }
    }

    /**
     * Handles a progression toast packet from the server.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleProgressionToast(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload layout: entity id, int threshold, and when the threshold is -1 two more strings,
        // the old and the new rank. Thresholds -1, -2 and -3 are sentinels for rank, observation
        // and full-discovery toasts; other values are progress thresholds.
        FriendlyByteBuf buf = event.getPayload();

        try {
            // Read entity type ID
            ResourceLocation entityTypeId = buf.m_130281_();

            // The threshold decides both the dedupe key and which branch shows the toast, so it
            // must be read before any sentinel test.
            int threshold = buf.readInt();
            boolean isRankToast = (threshold == -1);

            // Dedupe key that is checked against processedToastPackets; rank toasts need the rank
            // names in it because the threshold is always -1 for them.
            String packetKey;
            if (isRankToast) {
                // For rank toasts, read oldRank and newRank to create a unique key, then reset buffer position
                int originalPosition = buf.readerIndex();
                // Peeks at the two rank strings only to build the key; the reader index is
                // restored afterwards so the rank branch can read them again once the registry
                // check has passed.
                String oldRank = buf.m_130277_();
                String newRank = buf.m_130277_();
                // Example: an id of minecraft:zombie with ranks A and B yields the key
                // minecraft:zombie:rank:A:B, so a later A to C change for the same entity is not
                // treated as a duplicate.
                packetKey = entityTypeId.toString() + ":rank:" + oldRank + ":" + newRank;
                // Reset buffer position to after the threshold, before oldRank
                buf.readerIndex(originalPosition);
                LOGGER.debug("Reset buffer position from {} to {} for rank toast packet",
                        buf.readerIndex() + oldRank.length() + newRank.length() + 8, originalPosition);
            } else {
                // For regular toasts, create the standard key
                packetKey = entityTypeId.toString() + ":" + threshold;
            }

            // Observation toasts always bypass dedupe and should always show
            boolean isObservationToast = (threshold == -2);
            // Threshold -2 never consults the set and is never added, so every observation toast
            // shows; -3, -1 and all other thresholds show once per key until clearProcessedPackets
            // runs. Example: a second minecraft:zombie:10 packet returns here.
            if (!isObservationToast && processedToastPackets.contains(packetKey)) {
                if (isRankToast) {
                    LOGGER.warn("Duplicate rank toast packet received for entity {}",
                            entityTypeId);
                } else {
                    LOGGER.warn("Duplicate progression toast packet received for entity {} with threshold {}",
                            entityTypeId, threshold);
                }
                // Returning early leaves the rank strings unread on a rank toast; the finally
                // block below skips them so the buffer ends fully consumed.
                return;
            }

            // Mark this packet as processed, except for observation toasts
            if (!isObservationToast) {
                // The key is stored before the registry check, so a packet naming an unknown
                // entity is still recorded and an identical repeat is later dropped as a duplicate
                // without logging the unknown id again.
                processedToastPackets.add(packetKey);
            }

            // Get entity type
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

            // An id is accepted only when the lookup is non-null and the registry holds that exact
            // key; either failure ends the method with the toast unshown.
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                LOGGER.error("Unknown entity type: {}", entityTypeId);
                return;
            }

            if (isRankToast) {
                // Handle rank increase toast
                String oldRank = buf.m_130277_();
                // These reads start at the index restored above, so they return the same two
                // strings that went into the key.
                String newRank = buf.m_130277_();

                // The task queued below stores the new rank before showing the toast and marks the
                // UI dirty last, so a refresh triggered by the mark already sees the new rank.
                LOGGER.debug("Received rank toast packet for entity {} with rank change {} -> {}",
                        entityTypeId, oldRank, newRank);

                // Run on client thread to ensure UI updates properly
                Minecraft.m_91087_().execute(() -> {
                    // First, update the rank in the progression data
                    ClientProgressionData.updateRank(entityType, newRank);
                    LOGGER.debug("Updated rank from toast packet: {} -> {}", oldRank, newRank);

                    // Then show the toast notification
                    BestiaryToast.showRankIncrease(entityType, oldRank, newRank);

                    // Force UI refresh if screen is open
                    markUiDirty();
                });
            } else {
                // Regular threshold toast handling
                LOGGER.debug("Received progression toast packet for entity {} with threshold {}",
                        entityTypeId, threshold);

                // Check specifically for the description unlock threshold
                if (threshold == Config.descriptionThreshold) {
                    // These branches only log; they test the configured thresholds in a fixed
                    // order, so if two configured values are equal, say description and loot icon
                    // both 5, the log names the first one, DESCRIPTION, and the toast shown is the
                    // same either way.
                    LOGGER.debug("This is a DESCRIPTION threshold toast packet (threshold={})", threshold);
                }
                // Check for spawn location threshold
                else if (threshold == Config.spawnLocationThreshold) {
                    LOGGER.debug("This is a SPAWN LOCATION threshold toast packet (threshold={})", threshold);
                }
                // Check for loot icon threshold
                else if (threshold == Config.lootIconThreshold) {
                    LOGGER.debug("This is a LOOT ICON threshold toast packet (threshold={})", threshold);
                }
                // Check for advanced attributes threshold
                else if (threshold == Config.advancedAttributesThreshold) {
                    LOGGER.debug("This is an ADVANCED ATTRIBUTES threshold toast packet (threshold={})", threshold);
                }
                // Check for loot chance threshold
                else if (threshold == Config.lootChanceThreshold) {
                    LOGGER.debug("This is a LOOT CHANCE threshold toast packet (threshold={})", threshold);
                }
                // Check for discovery threshold
                else if (threshold == 1) {
                    // Checked after the configured thresholds, so a configured threshold of 1 logs
                    // under its own name rather than as a discovery.
                    LOGGER.debug("This is a DISCOVERY toast packet (threshold={})", threshold);
                }
                // Check for observation sentinel
                else if (threshold == -2) {
                    LOGGER.debug("This is an OBSERVATION toast packet (sentinel={})", threshold);
                }
                // Check for full discovery sentinel
                else if (threshold == -3) {
                    LOGGER.debug("This is a FULL DISCOVERY toast packet (sentinel={})", threshold);
                }

                // Run on client thread
                Minecraft.m_91087_().execute(() -> {
                    // Decide whether this toast carries kill progress
                    boolean isFullDiscoveryToast = (threshold == -3);
                    // Kill progress is applied only under the "kills" progression type and for
                    // positive thresholds other than the sentinels; a rank-based system or a
                    // sentinel toast leaves the stored count untouched but still shows its toast.
                    boolean isKillProgressToast = "kills".equals(Config.progressionSystemType)
                            && threshold > 0 && !isObservationToast && !isFullDiscoveryToast;
                    // Only update kill progress for kill-based systems, not for rank-based systems or observation toasts
                    if (isKillProgressToast) {
                        // The count is raised but never lowered: with a stored count of 7 and
                        // threshold 10 it becomes 10, while with a stored count of 12 it stays 12,
                        // so a late or reordered toast cannot roll progress back.
                        int currentKillCount = ClientProgressionData.getKillCount(entityType);

                        // Only update if the threshold is higher than current count
                        if (currentKillCount < threshold) {
                            ClientProgressionData.updateKillCount(entityType, threshold);
                            LOGGER.debug("Updated kill count from kill-progress toast: {} -> {}",
                                    currentKillCount, threshold);
                        }
                    } else {
                        LOGGER.debug("Not updating kill count for non-kill toast (threshold={})", threshold);
                    }

                    // Show toast notification
                    if (isObservationToast) {
                        // Only -2 uses the observation toast; every other non-rank value,
                        // including the -3 full-discovery sentinel, goes through the
                        // threshold-based show call with the raw threshold.
                        BestiaryToast.showObservation(entityType);
                    } else {
                        BestiaryToast.show(entityType, threshold);
                    }
                    // Marked after both the count update and the toast so the next throttled
                    // refresh reflects the new kill count.
                    markUiDirty();
                });
            }
        } catch (Exception e) {
            LOGGER.error("Error processing progression toast packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                // Runs after every path, including the duplicate return, an unknown entity and a
                // caught exception, so whatever the read position was, the payload is left with
                // nothing readable.
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing toast packet", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
    }

    /**
     * Handles a progression update packet from the server.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleProgressionUpdate(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload layout: entity id, int kill count, progression type string, a rank string only
        // when the type is "ranks", boolean newly discovered, then optional tails read only while
        // bytes remain: spyglass boolean, Rank-X block, ES block.
        FriendlyByteBuf buf = event.getPayload();

        try {
            // Read entity type ID
            ResourceLocation entityTypeId = buf.m_130281_();

            // Read current kill count
            int killCount = buf.readInt();

            // Read rank if using rank-based progression
            String progressionSystemType = buf.m_130277_();
            // Any type string other than "ranks" means no rank field was written, so rank stays
            // null and the next read is the newly discovered flag.
            String rank = "ranks".equals(progressionSystemType) ? buf.m_130277_() : null;

            // Read newly discovered status
            boolean isNewlyDiscovered = buf.readBoolean();
            // Read spyglass observed status
            boolean isSpyglassObserved = (buf.readableBytes() > 0) ? buf.readBoolean() : false;

            // Log received data
            if ("ranks".equals(progressionSystemType)) {
                LOGGER.debug("Received progression update packet for entity {} with kill count {}, rank {}, new status {}, spyglass observed {}",
                        entityTypeId, killCount, rank, isNewlyDiscovered, isSpyglassObserved);
            } else {
                LOGGER.debug("Received progression update packet for entity {} with kill count {}, new status {}, spyglass observed {}",
                        entityTypeId, killCount, isNewlyDiscovered, isSpyglassObserved);
            }

            // Get entity type
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

            // An unknown entity returns before the optional blocks are read; the finally block
            // skips them.
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                LOGGER.error("Unknown entity type: {}", entityTypeId);
                return;
            }

            // Optional Rank-X block
            boolean hasRankXBlock = false;
            int rxPts = 0;
            int rxDaysSinceS = -1;
            int rxSessions = 0;
            java.util.Map<String, Integer> rxPerCh = java.util.Collections.emptyMap();
            // Each tail is entered whenever any byte remains, so the order is fixed: a Rank-X flag
            // can only be sent after the spyglass flag, and an ES block only after a Rank-X flag,
            // even if that flag is false.
            if (buf.readableBytes() > 0) {
                hasRankXBlock = buf.readBoolean();
                if (hasRankXBlock) {
                    rxPts = buf.readInt();
                    rxDaysSinceS = buf.readInt();
                    rxSessions = buf.readInt();
                    int chCount = buf.readInt();
                    java.util.Map<String, Integer> perChTmp = new java.util.HashMap<>();
                    // Challenge entries are collected into a fresh map; a challenge id that
                    // appears twice keeps the value from its last occurrence because the map put
                    // overwrites.
                    for (int i = 0; i < chCount; i++) {
                        String chId = buf.m_130277_();
                        int awarded = buf.readInt();
                        perChTmp.put(chId, awarded);
                    }
                    rxPerCh = perChTmp;
                }
            }

            // Optional ES block
            boolean hasESBlock = false;
            int esPoints = 0;
            int esThreshold = 0;
            if (buf.readableBytes() > 0) {
                hasESBlock = buf.readBoolean();
                if (hasESBlock) {
                    esPoints = buf.readInt();
                    esThreshold = buf.readInt();
                }
            }

            // The lambda below can only capture effectively final locals, and the block variables
            // above are reassigned, so each one is copied into a final twin first.
            boolean fHasRankXBlock = hasRankXBlock;
            int fRxPts = rxPts;
            int fRxDaysSinceS = rxDaysSinceS;
            int fRxSessions = rxSessions;
            java.util.Map<String, Integer> fRxPerCh = rxPerCh;
            boolean fHasESBlock = hasESBlock;
            int fESPoints = esPoints;
            int fESThreshold = esThreshold;

            // Run on client thread
            Minecraft.m_91087_().execute(() -> {
                // Update kill count
                ClientProgressionData.updateKillCount(entityType, killCount);

                // Update rank if using rank-based progression
                if ("ranks".equals(progressionSystemType) && rank != null) {
                    // Reads the previous rank only for the log line; the update itself runs
                    // whenever the type is "ranks" and a rank string was read.
                    String currentRank = ClientProgressionData.getRank(entityType);
                    LOGGER.debug("Updating rank for entity {} from {} to {} (progression update)", entityType.m_20675_(), currentRank, rank);
                    ClientProgressionData.updateRank(entityType, rank);
                }

                // Update newly discovered status
                ClientProgressionData.updateNewlyDiscoveredStatus(entityType, isNewlyDiscovered);
                LOGGER.debug("Updated newly discovered status for entity {} to {} (progression update)",
                        entityType.m_20675_(), isNewlyDiscovered);

                // Update spyglass observed status if progression system is enabled
                if (Config.enableProgressionSystem) {
                    // With the progression system disabled the received spyglass flag is discarded
                    // rather than stored, so the store keeps whatever value it already had.
                    ClientProgressionData.updateSpyglassObservedStatus(entityType, isSpyglassObserved);
                    LOGGER.debug("Updated spyglass observed status for entity {} to {} (progression update)",
                            entityType.m_20675_(), isSpyglassObserved);
                } else {
                    if (isSpyglassObserved) {
                        LOGGER.debug("Skipped updating spyglass observed status for entity {} because progression mode is disabled", entityType.m_20675_());
                    }
                }

                // Apply optional Rank-X and ES progress
                if (fHasRankXBlock) {
                    ClientProgressionData.updateRankXProgress(entityType, fRxPts, fRxDaysSinceS, fRxSessions, fRxPerCh);
                }
                // An update without an ES block writes 0 points and threshold 0, so any ES
                // progress stored for this entity is reset by every update that lacks the block.
                if (fHasESBlock) {
                    ClientProgressionData.updateESProgress(entityType, fESPoints, fESThreshold);
                } else {
                    ClientProgressionData.updateESProgress(entityType, 0, 0);
                }
                // One mark per update packet; several updates inside the 120 ms window still cause
                // a single refresh.
                markUiDirty();
            });
        } catch (Exception e) {
            LOGGER.error("Error processing progression update packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
    }

    /**
     * Handles a progression sync packet from the server.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleProgressionSync(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload: type string, then a count of (entity id, int kills, boolean newly discovered)
        // entries, then a rank section that is present only when the type is "ranks". Optional
        // sections follow in this order: spyglass ids, fully discovered ids, Rank-X entries,
        // disabled global benefit ints and ES entries. A section is entered whenever any byte
        // remains, so a section can only be sent if every earlier section was written, even with a
        // count of 0.
        FriendlyByteBuf payload = event.getPayload();
        // The payload is copied because all parsing happens later inside the queued task; the copy
        // gives that task its own bytes independent of the event's buffer.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.copiedBuffer(payload));
        // The original is skipped in full right away so that when this method returns the event
        // payload is left with nothing readable, even though the real reads happen afterwards on
        // the copy.
        payload.skipBytes(payload.readableBytes());
        // Clearing and refilling the progression store happen inside this single client-thread
        // task, so other client-thread code never runs between the clear and the refill.
        Minecraft.m_91087_().execute(() -> {

        try {
            // Read progression system type
            String progressionSystemType = buf.m_130277_();

            // Read kill count entries
            int killCountEntries = buf.readInt();
            // The store is cleared after the first count is read and before any entry is applied,
            // so a sync replaces all client progression data rather than merging into it.
            LOGGER.debug("Received progression sync packet with {} kill count entries", killCountEntries);

            // Clear existing data
            ClientProgressionData.clear();

            // Process kill counts
            for (int i = 0; i < killCountEntries; i++) {
                ResourceLocation entityTypeId = buf.m_130281_();
                int killCount = buf.readInt();
                boolean isNewlyDiscovered = buf.readBoolean();

                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                // All three fields of the entry were read before this check, so skipping an
                // unknown id keeps the remaining entries aligned.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                    LOGGER.error("Unknown entity type in sync packet: {}", entityTypeId);
                    continue;
                }

                ClientProgressionData.updateKillCount(entityType, killCount);
                ClientProgressionData.updateNewlyDiscoveredStatus(entityType, isNewlyDiscovered);
                LOGGER.debug("Updated newly discovered status for entity {} to {} (progression sync)",
                        entityType.m_20675_(), isNewlyDiscovered);
            }

            // Process rank data if using rank-based progression
            if ("ranks".equals(progressionSystemType)) {
                // Present only when the type string is "ranks"; otherwise the next int belongs to
                // the spyglass section.
                int rankEntries = buf.readInt();
                LOGGER.debug("Processing {} rank entries for rank-based progression", rankEntries);

                for (int i = 0; i < rankEntries; i++) {
                    ResourceLocation entityTypeId = buf.m_130281_();
                    String rank = buf.m_130277_();

                    EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                    if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                        LOGGER.error("Unknown entity type in rank data: {}", entityTypeId);
                        continue;
                    }

                    ClientProgressionData.updateRank(entityType, rank);
                }
            }

            // Process spyglass observed statuses if present
            if (buf.readableBytes() > 0) {
                // The format lists only observed ids; every listed, known id is set to true and
                // the section carries no way to send false.
                int spyglassObservedEntries = buf.readInt();
                LOGGER.debug("Processing {} spyglass observed entries", spyglassObservedEntries);

                for (int i = 0; i < spyglassObservedEntries; i++) {
                    ResourceLocation entityTypeId = buf.m_130281_();
                    EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                    if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                        LOGGER.error("Unknown entity type in spyglass observed data: {}", entityTypeId);
                        continue;
                    }

                    // Only update spyglass observed status if progression system is enabled
                    if (Config.enableProgressionSystem) {
                        ClientProgressionData.updateSpyglassObservedStatus(entityType, true);
                        LOGGER.debug("Updated spyglass observed status for entity {} to true (progression sync)",
                                entityType.m_20675_());
                    } else {
                        LOGGER.debug("Skipped updating spyglass observed status for entity {} because progression mode is disabled",
                                entityType.m_20675_());
                    }
                }
            }

            // Process fully discovered statuses if present
            if (buf.readableBytes() > 0) {
                // Same shape as the spyglass section, an int count followed by bare ids, so this
                // section can only be reached after a spyglass count has been written.
                int fullyDiscoveredEntries = buf.readInt();
                LOGGER.debug("Processing {} fully discovered entries", fullyDiscoveredEntries);
                for (int i = 0; i < fullyDiscoveredEntries; i++) {
                    ResourceLocation entityTypeId = buf.m_130281_();
                    EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
                    if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                        LOGGER.error("Unknown entity type in fully discovered data: {}", entityTypeId);
                        continue;
                    }
                    // Like the spyglass flags, fully discovered statuses are dropped when the
                    // progression system is disabled.
                    if (Config.enableProgressionSystem) {
                        ClientProgressionData.updateFullyDiscoveredStatus(entityType, true);
                        LOGGER.debug("Updated fully discovered status for entity {} to true (progression sync)", entityType.m_20675_());
                    } else {
                        LOGGER.debug("Skipped updating fully discovered status for entity {} because progression mode is disabled", entityType.m_20675_());
                    }
                }
            }

            // Optional Rank-X sync per entity
            if (buf.readableBytes() > 0) {
                int rxEntryCount = buf.readInt();
                LOGGER.debug("Processing {} Rank-X entries from sync", rxEntryCount);
                for (int i = 0; i < rxEntryCount; i++) {
                    ResourceLocation entityTypeId = buf.m_130281_();
                    EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
                    if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                        LOGGER.error("Unknown entity type in Rank-X sync: {}", entityTypeId);
                        // skip fields
                        if (buf.readableBytes() >= 4) buf.readInt();
                        if (buf.readableBytes() >= 4) buf.readInt();
                        if (buf.readableBytes() >= 4) buf.readInt();
                        int chCount = buf.readableBytes() >= 4 ? buf.readInt() : 0;
                        for (int j = 0; j < chCount; j++) {
                            if (buf.readableBytes() > 0) buf.m_130277_();
                            if (buf.readableBytes() >= 4) buf.readInt();
                        }
                    } else {
                        // Known ids read without guards, so a truncated entry throws; the catch
                        // logs it and the finally block discards the rest of the copy.
                        int pts = buf.readInt();
                        int daysSinceS = buf.readInt();
                        int sessions = buf.readInt();
                        int chCount = buf.readInt();
                        java.util.Map<String, Integer> perCh = new java.util.HashMap<>();
                        for (int j = 0; j < chCount; j++) {
                            String id = buf.m_130277_();
                            int awarded = buf.readInt();
                            perCh.put(id, awarded);
                        }
                        ClientProgressionData.updateRankXProgress(entityType, pts, daysSinceS, sessions, perCh);
                    }
                }
            }

            // Optional disabled global benefits sync
            if (buf.readableBytes() > 0) {
                int disabledCount = buf.readInt();
                java.util.Set<Integer> disabled = new java.util.HashSet<>();
                // Stops early when fewer than four bytes remain; a count of 3 with 8 bytes left
                // adds two values and then moves on.
                for (int i = 0; i < disabledCount && buf.readableBytes() >= 4; i++) {
                    disabled.add(buf.readInt());
                }
                // Replaces the stored set with this one, so an empty set turns every global
                // benefit back on in the store.
                ClientProgressionData.setDisabledGlobalBenefits(disabled);
            }

            // Optional ES points per entity
            if (buf.readableBytes() > 0) {
                int esEntryCount = buf.readInt();
                LOGGER.debug("Processing {} ES points entries from sync", esEntryCount);
                for (int i = 0; i < esEntryCount; i++) {
                    // Points and threshold are read before the registry check so an unknown id
                    // still consumes its eight bytes and later entries stay aligned.
                    ResourceLocation entityTypeId = buf.m_130281_();
                    int points = buf.readInt();
                    int threshold = buf.readInt();
                    EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
                    if (entityType != null && ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                        ClientProgressionData.updateESProgress(entityType, points, threshold);
                    } else {
                        LOGGER.error("Unknown entity type in ES sync: {}", entityTypeId);
                    }
                }
            }

            // Marked once after all sections, not once per entry, so a sync causes at most one
            // refresh.
            markUiDirty();
            LOGGER.debug("Finished processing progression sync packet");
        } catch (Exception e) {
            LOGGER.error("Error processing progression sync packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                // Runs inside the task on the copy, so this only discards bytes nobody read from
                // the copied buffer.
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing sync packet", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
        });
    }

    /**
     * Tracks the latest loot payload version received from the server on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static int clientLootVersion = 0;

    /**
     * Handles a loot sync packet from the server. The payload is: int version, boolean isFullSync, int entryCount ...
     */
    private static void handleLootSync(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload layout: int version, boolean full-sync flag, int entity count, then per entity
        // an id, an int entry count and per entry an item id string, a float drop chance and a
        // display name string.
        FriendlyByteBuf buf = event.getPayload();

        try {
            // Read version, fullSync flag, and entry count
            int serverVersion = buf.readInt();
            boolean isFullSync = buf.readBoolean();
            int entryCount = buf.readInt();

            // The version is stored before any entry is parsed, so a packet that fails partway
            // still leaves its version in clientLootVersion.
            LOGGER.debug("Received loot sync packet v{} with {} entity types (fullSync={})", serverVersion, entryCount, isFullSync);

            // Store version on client
            clientLootVersion = serverVersion;

            // List to track updated entity types
            List<String> updatedEntities = new ArrayList<>();
            // Map to collect loot updates for the UI
            Map<EntityType<?>, List<LootItemEntry>> updates = new HashMap<>();

            // Read and store the data for each entity type (do not mutate global caches off-thread)
            for (int i = 0; i < entryCount; i++) {
                // Read entity type ID
                ResourceLocation entityTypeId = buf.m_130281_();

                // Read item count for this entity
                int lootEntryCount = buf.readInt();

                // Every id is recorded here, unknown ones included; this list feeds only the debug
                // log on the client thread.
                updatedEntities.add(entityTypeId.toString());

                // Get entity type
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                // An unknown entity still has its entries in the stream, so its loop reads and
                // discards all three fields per entry to keep the next entity aligned.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                    LOGGER.error("Unknown entity type in loot sync packet: {}", entityTypeId);
                    // Skip the entity
                    for (int j = 0; j < lootEntryCount; j++) {
                        buf.m_130277_(); // Skip item ID
                        buf.readFloat(); // Skip drop chance
                        // A failed name read is ignored here just as in the parsing loop below, so
                        // both paths consume the same fields.
                        try {
                            buf.m_130277_(); // Skip display name
                        } catch (Exception ignore) {}
                    }
                    // Nothing is put in the update map for this id, so the apply step never
                    // touches any cache entry for it.
                    continue;
                }

                LOGGER.debug("Processing loot data for entity {} with {} entries", entityTypeId, lootEntryCount);

                // Create a temporary list for the loot data
                List<LootItemEntry> lootEntries = new ArrayList<>();

                // Process each item
                for (int j = 0; j < lootEntryCount; j++) {
                    // Read item ID and drop chance
                    String itemId = buf.m_130277_();
                    float dropChance = buf.readFloat();
                    // Stays empty if the name read throws, and an empty name selects the stack's
                    // own m_41786_ name below.
                    String displayNameStr = "";
                    try {
                        displayNameStr = buf.m_130277_();
                    } catch (Exception ignore) {}

                    // Get item from registry
                    ResourceLocation itemResourceLocation = ResourceLocation.m_135820_(itemId);
                    // Id, chance and name have all been read before any entry is dropped, so a
                    // rejected item never misaligns the following entries.
                    if (itemResourceLocation == null) {
                        LOGGER.error("Invalid item ID in loot sync packet: {}", itemId);
                        continue;
                    }

                    Item item = ForgeRegistries.ITEMS.getValue(itemResourceLocation);
                    // Both a missing registry entry and the Items.f_41852_ item drop the entry; if
                    // every entry is dropped, the entity is still sent with an empty list.
                    if (item == null || item == Items.f_41852_) {
                        LOGGER.error("Unknown item in loot sync packet: {}", itemId);
                        continue;
                    }

                    // Create ItemStack
                    ItemStack itemStack = new ItemStack(item);

                    // Create loot entry
                    Component displayName = (displayNameStr != null && !displayNameStr.isEmpty())
                            ? Component.m_237113_(displayNameStr)
                            : itemStack.m_41786_();
                    // Example: item id minecraft:bone, chance 0.25 and an empty name give an entry
                    // with a stack of one bone, the stack's own name and chance 0.25.
                    LootItemEntry lootEntry = new LootItemEntry(itemStack, displayName, dropChance);
                    lootEntries.add(lootEntry);
                }

                // Defer mutation of global caches until the main thread runs, to avoid wiping the cache
                // from the netty thread while the client tick thread is still reading from the cache.
                updates.put(entityType, lootEntries);
            }

            // Apply updates on the client main thread to avoid cross-thread mutation
            Minecraft.m_91087_().execute(() -> {
                // A full sync clears the whole loot cache before applying, so entities left out of
                // the packet lose their cached loot; entryCount counts unknown ids too, so a full
                // sync listing only unknown entities still clears.
                try {
                    if (isFullSync) {
                        if (entryCount > 0) {
                            LOGGER.info("Clearing client loot cache before applying full sync ({} entity types)", entryCount);
                            EntityDataProvider.clearCache();
                        } else {
                            LOGGER.warn("Received full loot sync with 0 entities; preserving current client loot cache");
                        }
                    }
                    // Each known entity's list replaces its cached loot one by one; for a partial
                    // sync, entities not in the map keep their cached data.
                    for (Map.Entry<EntityType<?>, List<LootItemEntry>> e : updates.entrySet()) {
                        EntityDataProvider.updateLootCache(e.getKey(), e.getValue());
                    }
                    LOGGER.debug("Updated loot data for {} entities: {}", updatedEntities.size(), String.join(", ", updatedEntities));
                    LOGGER.debug("Finished processing loot sync packet (applied on main thread)");

                    // The screen receives the same map used for the cache, so it and the cache
                    // agree on every entity this packet touched.
                    BestiaryScreen.applyLootUpdates(updates, false);
                } catch (Exception ex) {
                    LOGGER.error("Error applying loot sync on main thread: {}", ex.getMessage(), ex);
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error processing loot sync packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing loot sync packet", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
    }

    /**
     * Sends a packet to the server when an entity is viewed in the bestiary.
     */
    @OnlyIn(Dist.CLIENT)
    public static void sendEntityViewedPacket(EntityType<?> entityType) {
        // The payload is only the entity's registry key, sent on PROGRESSION_VIEWED_CHANNEL; any
        // exception, including one from the write, is logged and not rethrown to the calling
        // screen.
        try {
            // Create a buffer for the packet
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());

            // Write entity type ID
            buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));

            // Get the client connection
            Minecraft minecraft = Minecraft.m_91087_();
            // Without a connection nothing is sent and an error is logged; the view is not queued
            // for later.
            if (minecraft.m_91403_() != null) {
                // Send the packet using the connection
                minecraft.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(PROGRESSION_VIEWED_CHANNEL, buf));
                LOGGER.debug("Sent entity viewed packet for entity {}", entityType.m_20675_());
            } else {
                LOGGER.error("Cannot send entity viewed packet: client connection is null");
            }
        } catch (Exception e) {
            LOGGER.error("Error sending entity viewed packet: {}", e.getMessage(), e);
        }
    }

    /**
     * Sends a packet to the server when a global benefit is toggled (clicked) in the attributes sidebar.
     */
    @OnlyIn(Dist.CLIENT)
    public static void sendGlobalBenefitToggle(int index, boolean disabled) {
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Layout is an int index followed by a boolean; the server side must read them in this
            // order.
            buf.writeInt(index);
            buf.writeBoolean(disabled);
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.m_91403_() != null) {
                minecraft.m_91403_().m_104955_(new net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket(GLOBAL_BENEFIT_TOGGLE_CHANNEL, buf));
                LOGGER.debug("Sent global benefit toggle index={} disabled={}", index, disabled);
            } else {
                LOGGER.error("Cannot send global benefit toggle: client connection is null");
            }
        } catch (Exception e) {
            LOGGER.error("Error sending global benefit toggle: {}", e.getMessage(), e);
        }
    }

    /**
     * Sends a packet to the server when the bestiary is opened.
     */
    @OnlyIn(Dist.CLIENT)
    public static void sendBestiaryOpenPacket() {
        // The empty buffer is the whole message: the channel alone tells the server the bestiary
        // opened.
        try {
            // Create a buffer for the packet
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());

            // No data needed, just the packet itself
            // Get the client connection
            Minecraft minecraft = Minecraft.m_91087_();
            // Unlike the viewed packet, a missing connection here sends nothing and logs nothing.
            if (minecraft.m_91403_() != null) {
                // Send the packet using the connection
                minecraft.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(BESTIARY_OPEN_CHANNEL, buf));
                LOGGER.debug("Sent bestiary open packet");
            }
        } catch (Exception e) {
            LOGGER.error("Error sending bestiary open packet: {}", e.getMessage(), e);
        }
    }

    /**
     * Sends a packet to the server when the bestiary is closed.
     */
    @OnlyIn(Dist.CLIENT)
    public static void sendBestiaryClosePacket() {
        // Mirrors sendBestiaryOpenPacket: empty buffer, and a silent no-op when no connection
        // exists.
        try {
            // Create a buffer for the packet
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());

            // No data needed, just the packet itself
            // Get the client connection
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.m_91403_() != null) {
                // Send the packet using the connection
                minecraft.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(BESTIARY_CLOSE_CHANNEL, buf));
                LOGGER.debug("Sent bestiary close packet");
            }
        } catch (Exception e) {
            LOGGER.error("Error sending bestiary close packet: {}", e.getMessage(), e);
        }
    }

    /**
     * Clears the processed toast packets set.
     * This should be called when the client disconnects from the server or when the player logs out.
     */
    public static void clearProcessedPackets() {
        // After clearing, every rank and threshold toast can show once more, because the dedupe
        // key is the only guard against repeats.
        processedToastPackets.clear();
        LOGGER.debug("Cleared processed toast packets");
    }

    /**
     * Event handler for player logout.
     */
    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs on logout so toasts from one connection do not suppress the same toasts in the
        // next.
        clearProcessedPackets();
        LOGGER.debug("Player logged out, cleared processed toast packets");
    }

    /**
     * Event handler for player respawn.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(ClientPlayerNetworkEvent.Clone event) {
        // The clone event also clears the set, so toasts suppressed before the respawn can appear
        // again afterwards.
        clearProcessedPackets();
        LOGGER.debug("Player respawned, cleared processed toast packets");
    }

    /**
     * Handles a spawn location sync packet from the server.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleSpawnLocationSync(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload layout: int entity count, then per entity an id, a boolean override flag, an int
        // location count and that many strings, each turned into a Component with m_237115_.
        FriendlyByteBuf buf = event.getPayload();

        try {
            // Read entry count
            int entryCount = buf.readInt();
            // The spawn cache is cleared before entries are read, and this happens on the calling
            // thread, so a packet that fails midway leaves only the entries parsed before the
            // failure.
            LOGGER.debug("Received spawn location sync packet with {} entity types", entryCount);

            // Clear existing data
            BestiarySpawnLocationManager.clearCache();

            // Process each entity type
            for (int i = 0; i < entryCount; i++) {
                // Read entity type ID
                ResourceLocation entityTypeId = buf.m_130281_();

                // Get entity type
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                // Read override flag
                boolean override = buf.readBoolean();

                // Read location count
                int locationCount = buf.readInt();

                LOGGER.debug("Processing spawn location data for entity {} with {} locations and override={}",
                        entityTypeId, locationCount, override);

                // Create a list for the locations
                List<Component> spawnLocations = new ArrayList<>();

                // Read each location
                for (int j = 0; j < locationCount; j++) {
                    // Read location as a translation key
                    Component location = Component.m_237115_(buf.m_130277_());

                    spawnLocations.add(location);
                }

                // The unknown-id check comes after the locations were read, so their strings are
                // consumed and the next entity starts at the right offset.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                    LOGGER.error("Unknown entity type in spawn location sync packet: {}", entityTypeId);
                    continue;
                }

                // Create SpawnLocationInfo and update cache
                SpawnLocationInfo spawnLocationInfo = new SpawnLocationInfo(spawnLocations, override);
                BestiarySpawnLocationManager.updateSpawnLocationCache(entityType, spawnLocationInfo);
            }

            LOGGER.debug("Finished processing spawn location sync packet");
            // Collect UI updates and refresh screen if open (apply on main thread)
            Map<EntityType<?>, SpawnLocationInfo> uiUpdates = new HashMap<>();
            // The snapshot walks the whole entity registry, not just this packet, and includes
            // every type with a non-null cache entry, so the screen receives all current spawn
            // data.
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                SpawnLocationInfo info = BestiarySpawnLocationManager.getSpawnLocationsForEntity(et);
                if (info != null) {
                    uiUpdates.put(et, info);
                }
            }
            // Only the screen update and the dirty mark are deferred to the client thread; the
            // cache itself was rebuilt above.
            Minecraft.m_91087_().execute(() -> {
                BestiaryScreen.applySpawnLocationUpdates(uiUpdates);
                markUiDirty();
            });
        } catch (Exception e) {
            LOGGER.error("Error processing spawn location sync packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing spawn location sync packet", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
    }

    /**
     * Handles an attribute sync packet from the server.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleAttributeSync(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload layout: int hidden count and that many ids, then an int entity count with a
        // fixed record per entity ending in an optional Rank-X block.
        FriendlyByteBuf buf = event.getPayload();

        try {
            // Read hidden entities list first (so it's applied before attributes)
            int hiddenCount = buf.readInt();
            LOGGER.debug("Received attribute sync packet: {} hidden entities to apply", hiddenCount);
            java.util.Set<net.minecraft.world.entity.EntityType<?>> hiddenSet = new java.util.HashSet<>();
            for (int i = 0; i < hiddenCount; i++) {
                ResourceLocation hiddenId = buf.m_130281_();
                net.minecraft.world.entity.EntityType<?> hiddenType = ForgeRegistries.ENTITY_TYPES.getValue(hiddenId);
                // Hidden ids that are not registered are logged and dropped, so the hidden set
                // only ever holds known types.
                if (hiddenType != null && ForgeRegistries.ENTITY_TYPES.containsKey(hiddenId)) {
                    hiddenSet.add(hiddenType);
                } else {
                    LOGGER.warn("Unknown hidden entity id in packet: {}", hiddenId);
                }
            }
            // Clear attributes so we only display entities included, then apply hidden set
            BestiaryAttributeManager.clearCache();
            // The attribute cache is cleared before the hidden set is applied and before any
            // record is read, so entities missing from this packet have no attributes afterwards.
            BestiaryAttributeManager.setHiddenEntities(hiddenSet);

            // Read entry count
            int entryCount = buf.readInt();
            LOGGER.debug("Received attribute sync packet with {} entity types (after hidden set)", entryCount);

            // Process each entity type
            for (int i = 0; i < entryCount; i++) {
                // Read entity type ID
                ResourceLocation entityTypeId = buf.m_130281_();

                // Get entity type
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                // Read basic attributes
                int health = buf.readInt();
                // The fixed numeric order is health int, damage int, knockback resistance float,
                // armor int, armor toughness float, movement speed float, experience int; any
                // change must match the writer exactly.
                int damage = buf.readInt();
                float knockbackResistance = buf.readFloat();
                int armor = buf.readInt();
                float armorToughness = buf.readFloat();
                float movementSpeed = buf.readFloat();
                int experience = buf.readInt();

                // Read override flag
                boolean override = buf.readBoolean();

                // Read description as component JSON, falling back to plain text
                Component description = Component.m_237119_();
                // An empty string keeps the m_237119_ default; otherwise the string is tried as
                // component JSON, and if parsing throws it is used as the raw text.
                String descJsonLegacy = buf.m_130277_();
                if (descJsonLegacy != null && !descJsonLegacy.isEmpty()) {
                    try {
                        description = Component.Serializer.m_130701_(descJsonLegacy);
                        // A parse that returns null instead of throwing also falls back to the
                        // m_237119_ default.
                        if (description == null) description = Component.m_237119_();
                    } catch (Exception ignored) {
                        // If not valid component JSON, treat as plain text
                        description = Component.m_237113_(descJsonLegacy);
                    }
                }

                // Read boss flag
                boolean boss = buf.readBoolean();

                // Read tamable/breedable metadata (optional flags)
                Boolean tamable = null;
                // A presence flag comes first; only when it is true does a second boolean carry
                // the value, otherwise tamable stays null and no value byte was sent.
                boolean hasTamable = buf.readBoolean();
                if (hasTamable) {
                    tamable = buf.readBoolean();
                }
                // Read taming items (each encoded as ResourceLocation)
                List<Item> tamingItems = new ArrayList<>();
                // Ids that are unregistered or resolve to Items.f_41852_ are skipped, yet their
                // bytes are still consumed by the read above.
                int tCount = buf.readInt();
                for (int j = 0; j < tCount; j++) {
                    ResourceLocation itemId = buf.m_130281_();
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != net.minecraft.world.item.Items.f_41852_) tamingItems.add(item);
                }
                // Null is used only when both the flag and the items are absent: tamable false
                // with no items keeps an empty list, while unknown tamability with no items
                // becomes null.
                if (tamingItems.isEmpty() && tamable == null) tamingItems = null;

                // Read breedable flag
                Boolean breedable = null;
                boolean hasBreedable = buf.readBoolean();
                if (hasBreedable) {
                    breedable = buf.readBoolean();
                }
                // Read breeding items
                List<Item> breedingItems = new ArrayList<>();
                int bCount = buf.readInt();
                for (int j = 0; j < bCount; j++) {
                    ResourceLocation itemId = buf.m_130281_();
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != net.minecraft.world.item.Items.f_41852_) breedingItems.add(item);
                }
                // Same rule as for taming: the breeding list becomes null only when it is empty
                // and the breedable flag was not sent.
                if (breedingItems.isEmpty() && breedable == null) breedingItems = null;
                // Read trading items
                List<Item> tradingItems = new ArrayList<>();
                int trCount = buf.readInt();
                for (int j = 0; j < trCount; j++) {
                    ResourceLocation itemId = buf.m_130281_();
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != net.minecraft.world.item.Items.f_41852_) tradingItems.add(item);
                }
                // Trading has no flag, so an empty list alone turns it into null.
                if (tradingItems.isEmpty()) tradingItems = null;
                // Log received attributes
                LOGGER.debug("Processing attribute data for entity {} with health={}, damage={}, " +
                                "knockbackResistance={}, armor={}, armorToughness={}, movementSpeed={}, " +
                                "experience={}, override={}, description={}, boss={}, tamable={}, breedable={}",
                        entityTypeId, health, damage, knockbackResistance, armor, armorToughness,
                        movementSpeed, experience, override, description, boss, tamable, breedable);

                // Optional Rank-X config per entity
                RankXConfig rankX = null;
                // This flag is read only while bytes remain; any later record always leaves bytes,
                // so every record except the last must carry the flag and only the final one may
                // omit it.
                if (buf.readableBytes() > 0) {
                    boolean hasRankX = buf.readBoolean();
                    if (hasRankX) {
                        int target = buf.readInt();
                        RankXConfig.GateConfig gates = null;
                        boolean hasGates = buf.readBoolean();
                        // Gates are optional inside the block; without them gates stays null and
                        // the next field is the challenge count.
                        if (hasGates) {
                            int minDays = buf.readInt();
                            int minSessions = buf.readInt();
                            gates = new RankXConfig.GateConfig(minDays, minSessions);
                        }
                        int chCount = buf.readInt();
                        List<RankXConfig.Challenge> ch = new ArrayList<>();
                        for (int j = 0; j < chCount; j++) {
                            String id = buf.m_130277_();
                            int pts = buf.readInt();
                            int cap = buf.readInt();
                            ch.add(new RankXConfig.Challenge(id, pts, cap));
                        }
                        // Disabled challenges are sent as bare id strings after the challenge
                        // list.
                        int disCount = buf.readInt();
                        List<String> dis = new ArrayList<>();
                        for (int j = 0; j < disCount; j++) dis.add(buf.m_130277_());
                        rankX = new RankXConfig(target, gates, ch, dis);
                    }
                }

                // Create attributes object and update cache (with optional tamable/breedable items and description override flag)
                EntityAttributes attributes = new EntityAttributes(health, damage, knockbackResistance,
                        armor, armorToughness, movementSpeed, experience, override, description, boss, rankX, tamable, tamingItems, breedable, breedingItems, tradingItems);
                // The full record, including the Rank-X block, was read before this check, so an
                // unknown entity is skipped without misaligning the next record.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                    LOGGER.error("Unknown entity type in attribute sync packet: {}", entityTypeId);
                    continue;
                }
                BestiaryAttributeManager.updateAttributeCache(entityType, attributes);
            }

            // Invalidate monster entry cache so hidden changes are reflected
            EntityDataProvider.invalidateMonsterEntriesCache();
            LOGGER.debug("Finished processing attribute sync packet");
            // Collect a map of all cached attributes to update the UI safely
            Map<EntityType<?>, EntityAttributes> uiUpdates = new HashMap<>();
            // The screen snapshot covers every registered type with cached attributes, not only
            // the types in this packet.
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                if (BestiaryAttributeManager.hasAttributesForEntity(et)) {
                    EntityAttributes at = BestiaryAttributeManager.getAttributesForEntity(et);
                    uiUpdates.put(et, at);
                }
            }
            // Apply UI updates on the main thread
            Minecraft.m_91087_().execute(() -> {
                // The screen data and the dirty mark are both updated on the client thread, after
                // the cache was rebuilt above.
                BestiaryScreen.applyAttributeUpdates(uiUpdates);
                markUiDirty();
            });
        } catch (Exception e) {
            LOGGER.error("Error processing attribute sync packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing attribute sync packet", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
    }

    /**
     * Handles a scanning progress packet from the server.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleScanningProgress(NetworkEvent.ServerCustomPayloadEvent event) {
        // Payload layout: entity id, int current ticks, int max ticks, then an optional completion
        // boolean.
        FriendlyByteBuf buf = event.getPayload();

        try {
            // Read entity type ID
            ResourceLocation entityTypeId = buf.m_130281_();

            // Read current scanning progress
            int currentTicks = buf.readInt();
            int maxTicks = buf.readInt();

            // Update scanning tracking variables
            currentScanningTicks = currentTicks;
            // These fields are written on the calling thread and read by
            // isScanSoundRecentlyPlayed, isScanningActiveFor and the sound formulas below.
            maxScanningTicks = maxTicks;
            currentScannedEntity = entityTypeId;

            // Optional completion flag
            boolean completion = false;
            if (buf.readableBytes() > 0) {
                // A missing or unreadable flag leaves completion false, so the packet is treated
                // as an ordinary progress step.
                try { completion = buf.readBoolean(); } catch (Exception ignored) {}
            }

            if (completion) {
                // Play the completion sound
                Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.0F, 0.8F)));
                // Stamping the time makes the completion ping count as recent for the two query
                // methods and holds back the next progress sound for the current interval.
                lastScanSoundTime = System.currentTimeMillis();
                LOGGER.debug("Playing completion ping for entity {}", entityTypeId);
            } else {
                // Play scanning sound with increasing pitch every few ticks
                // Only play if enough time has passed since the last sound (to avoid too many sounds)
                long currentTime = System.currentTimeMillis();
                // The gap shrinks by 4 ms per tick and never drops below 50 ms: 10 ticks give 160
                // ms, 38 ticks give 48, which the floor raises to 50.
                int soundInterval = Math.max(50, 200 - (currentTicks * 4)); // Interval decreases as progress increases

                // Progress sounds closer than the interval are skipped. The float cast makes the
                // ratio fractional: 20 of 40 ticks gives 0.5, so pitch is 0.8 + 0.35 = 1.15 and
                // volume is 0.2 + 0.15 = 0.35.
                if (currentTime - lastScanSoundTime > soundInterval) {
                    // Calculate pitch based on progress (0.8 to 1.5 for a noticeable increase)
                    float pitch = 0.8f + ((float)currentTicks / maxTicks) * 0.7f;
                    // Calculate volume based on progress (0.2 to 0.5)
                    float volume = 0.2f + ((float)currentTicks / maxTicks) * 0.3f;

                    // Play the scanning sound
                    Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144231_, volume, pitch)));

                    // The stamp is taken only when a sound is actually queued, so the skipped
                    // packets do not push the next sound further back.
                    lastScanSoundTime = currentTime;
                    LOGGER.debug("Playing scanning sound: progress={}/{}, pitch={}, volume={}",
                            currentTicks, maxTicks, pitch, volume);
                }
            }

            LOGGER.debug("Received scanning progress packet for entity {}: {}/{} ticks",
                    entityTypeId, currentTicks, maxTicks);
        } catch (Exception e) {
            LOGGER.error("Error processing scanning progress packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes to prevent "Failed to read payload" error
            if (buf.readableBytes() > 0) {
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing scanning progress packet", buf.readableBytes());
                buf.skipBytes(buf.readableBytes());
            }
        }
    }


    /**
     * Returns whether a scanning ping sound was played very recently (within a short window),
     * indicating that a server-side progress step just occurred.
     */
    public static boolean isScanSoundRecentlyPlayed() {
        long now = System.currentTimeMillis();
        // True for 120 ms after any progress sound or completion ping; the null check only fails
        // before the first scanning packet has arrived.
        return currentScannedEntity != null && (now - lastScanSoundTime) < 120L;
    }

    /**
     * Returns whether a scanning ping sound was played very recently for the given entity type.
     */
    public static boolean isScanningActiveFor(EntityType<?> entityType) {
        if (entityType == null) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (id == null) return false;
        long now = System.currentTimeMillis();
        // Requires both a matching entity id and a sound within 200 ms, so scanning one entity
        // never makes another look active.
        return currentScannedEntity != null && currentScannedEntity.equals(id)
                && (now - lastScanSoundTime) < 200L;
    }

    /**
     * Event handler for client tick to refresh UI when data changes.
     */
    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Only the END phase proceeds, so the refresh happens at most once per client tick.
        if(event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!uiRefreshPending) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        // With no BestiaryScreen open the pending flag stays raised and this returns every tick,
        // so the refresh happens on the first tick after the screen is opened.
        if (!(mc.f_91080_ instanceof BestiaryScreen)) return;

        // Throttle UI refreshes
        long now = System.nanoTime();
        // Example: a refresh at time T followed by a mark at T+50 ms waits until the first tick at
        // or after T+120 ms; the first refresh ever is never throttled because the timestamp
        // starts at 0.
        if (lastUiRefreshNanos != 0L && (now - lastUiRefreshNanos) < UI_REFRESH_MIN_INTERVAL_NANOS) return;

        // Capture version at start to avoid clearing a newer dirty mark that arrives during UI refresh
        int currentVersion = uiDirtyVersion;
        // Several packets can raise the flag for data that an earlier refresh already picked up;
        // equal versions mean there is nothing new to show.
        if (currentVersion == lastAppliedUiVersion) {
            // Nothing new since last UI refresh
            uiRefreshPending = false;
            return;
        }

        try {
            // Called on the client thread, which is the thread that also runs the queued store
            // updates, so the screen reads data that no queued task is changing at that moment.
            BestiaryScreen.onProgressionDataChanged();
        } catch (Exception ignored) {
            // A failed refresh is dropped; the version is still recorded below
            return;
        } finally {
            // Record what version we applied, update timestamp, then clear pending
            lastAppliedUiVersion = currentVersion;
            // The finally block runs even on the early return in the catch, so a refresh that
            // throws still counts as applied and restarts the 120 ms window.
            lastUiRefreshNanos = now;
            uiRefreshPending = false;
        }
    }

    // ---- Static parsers for raw payload buffers ----

    @OnlyIn(Dist.CLIENT)
    public static void parseProgressionToast(FriendlyByteBuf buf) {
        // Same layout as handleProgressionToast, for callers holding the raw buffer. Here every
        // key is recorded, including the -2 observation sentinel, and the kill count is raised
        // whenever the threshold exceeds it, without a progression-type test.
        try {
            ResourceLocation entityTypeId = buf.m_130281_();
            int threshold = buf.readInt();
            boolean isRankToast = (threshold == -1);
            String packetKey;
            if (isRankToast) {
                int originalPosition = buf.readerIndex();
                String oldRank = buf.m_130277_();
                String newRank = buf.m_130277_();
                packetKey = entityTypeId.toString() + ":rank:" + oldRank + ":" + newRank;
                // Restores the index so the rank strings can be read again after the dedupe and
                // registry checks, exactly as in the event handler.
                buf.readerIndex(originalPosition);
            } else {
                packetKey = entityTypeId.toString() + ":" + threshold;
            }
            // A duplicate returns silently; the finally block still skips the unread rank strings.
            if (processedToastPackets.contains(packetKey)) return;
            processedToastPackets.add(packetKey);

            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
            // An unknown entity is dropped without logging, and its key stays recorded.
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) return;

            if (isRankToast) {
                String oldRank = buf.m_130277_();
                String newRank = buf.m_130277_();
                Minecraft.m_91087_().execute(() -> {
                    ClientProgressionData.updateRank(entityType, newRank);
                    BestiaryToast.showRankIncrease(entityType, oldRank, newRank);
                    markUiDirty();
                });
            } else {
                Minecraft.m_91087_().execute(() -> {
                    int currentKillCount = ClientProgressionData.getKillCount(entityType);
                    // Raise-only rule: a stored count of 7 with threshold 10 becomes 10, while 12
                    // stays 12.
                    if (currentKillCount < threshold) {
                        ClientProgressionData.updateKillCount(entityType, threshold);
                    }
                    // -2 is the observation sentinel
                    if (threshold == -2) {
                        BestiaryToast.showObservation(entityType);
                    } else {
                        BestiaryToast.show(entityType, threshold);
                    }
                    markUiDirty();
                });
            }
        } catch (Exception e) {
            LOGGER.error("Error parsing progression toast payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
    }

    /**
     * Reads the same layout as handleProgressionUpdate; differences are that an unknown entity
     * returns without logging and a missing ES block leaves stored ES progress unchanged instead
     * of writing zeros.
     */
    @OnlyIn(Dist.CLIENT)
    public static void parseProgressionUpdate(FriendlyByteBuf buf) {
        try {
            ResourceLocation entityTypeId = buf.m_130281_();
            int killCount = buf.readInt();
            String progressionSystemType = buf.m_130277_();
            String rank = "ranks".equals(progressionSystemType) ? buf.m_130277_() : null;
            boolean isNewlyDiscovered = buf.readBoolean();
            // The spyglass boolean is optional and must precede the Rank-X flag, since each tail
            // is read whenever bytes remain.
            boolean isSpyglassObserved = (buf.readableBytes() > 0) ? buf.readBoolean() : false;

            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
            if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) return;

            // Optional blocks
            boolean hasRankXBlock = false;
            int rxPts = 0;
            int rxDaysSinceS = -1;
            int rxSessions = 0;
            java.util.Map<String, Integer> rxPerCh = java.util.Collections.emptyMap();
            if (buf.readableBytes() > 0) {
                hasRankXBlock = buf.readBoolean();
                if (hasRankXBlock) {
                    rxPts = buf.readInt();
                    rxDaysSinceS = buf.readInt();
                    rxSessions = buf.readInt();
                    int chCount = buf.readInt();
                    java.util.HashMap<String, Integer> tmp = new java.util.HashMap<>();
                    for (int i = 0; i < chCount; i++) {
                        String ch = buf.m_130277_();
                        int aw = buf.readInt();
                        tmp.put(ch, aw);
                    }
                    rxPerCh = tmp;
                }
            }
            boolean hasESBlock = false;
            int esPoints = 0;
            int esThreshold = 0;
            if (buf.readableBytes() > 0) {
                hasESBlock = buf.readBoolean();
                if (hasESBlock) {
                    esPoints = buf.readInt();
                    esThreshold = buf.readInt();
                }
            }

            // Final copies for lambda capture, as in the event handler, because the block locals
            // above are reassigned.
            boolean fHasRankXBlock = hasRankXBlock;
            int fRxPts = rxPts;
            int fRxDays = rxDaysSinceS;
            int fRxSess = rxSessions;
            java.util.Map<String, Integer> fRxPerCh = rxPerCh;
            boolean fHasES = hasESBlock;
            int fPts = esPoints;
            int fThr = esThreshold;

            Minecraft.m_91087_().execute(() -> {
                ClientProgressionData.updateKillCount(entityType, killCount);
                if ("ranks".equals(progressionSystemType) && rank != null) {
                    ClientProgressionData.updateRank(entityType, rank);
                }
                ClientProgressionData.updateNewlyDiscoveredStatus(entityType, isNewlyDiscovered);
                // The spyglass flag is stored only while the progression system is enabled;
                // otherwise it is discarded.
                if (Config.enableProgressionSystem) {
                    ClientProgressionData.updateSpyglassObservedStatus(entityType, isSpyglassObserved);
                }
                if (fHasRankXBlock) {
                    ClientProgressionData.updateRankXProgress(entityType, fRxPts, fRxDays, fRxSess, fRxPerCh);
                }
                if (fHasES) {
                    ClientProgressionData.updateESProgress(entityType, fPts, fThr);
                }
                markUiDirty();
            });
        } catch (Exception e) {
            LOGGER.error("Error parsing progression update payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
    }

    /**
     * Everything, including the first read, runs inside the queued task, so buf is read only when
     * the task runs and its bytes must still be unread and unchanged at that point; no copy is
     * taken here.
     */
    @OnlyIn(Dist.CLIENT)
    public static void parseProgressionSync(FriendlyByteBuf buf) {
        Minecraft.m_91087_().execute(() -> {
        try {
            String progressionSystemType = buf.m_130277_();
            int killCountEntries = buf.readInt();

            // Cleared after the first count and before the entries, so the sync replaces rather
            // than merges, as in the event handler.
            ClientProgressionData.clear();
            for (int i = 0; i < killCountEntries; i++) {
                ResourceLocation id = buf.m_130281_();
                int kills = buf.readInt();
                boolean isNew = buf.readBoolean();
                EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                // The fields are read before the registry test, so an unknown id is skipped
                // without misaligning the entries after it.
                if (et != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                    ClientProgressionData.updateKillCount(et, kills);
                    ClientProgressionData.updateNewlyDiscoveredStatus(et, isNew);
                }
            }

            if ("ranks".equals(progressionSystemType)) {
                int rankEntries = buf.readInt();
                for (int i = 0; i < rankEntries; i++) {
                    ResourceLocation id = buf.m_130281_();
                    String r = buf.m_130277_();
                    EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    if (et != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                        ClientProgressionData.updateRank(et, r);
                    }
                }
            }

            if (buf.readableBytes() > 0) {
                int spyCount = buf.readInt();
                for (int i = 0; i < spyCount; i++) {
                    ResourceLocation id = buf.m_130281_();
                    EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    // Ids are added only when they are known and the progression system is
                    // enabled; an id failing either test is still consumed.
                    if (et != null && ForgeRegistries.ENTITY_TYPES.containsKey(id) && Config.enableProgressionSystem) {
                        ClientProgressionData.updateSpyglassObservedStatus(et, true);
                    }
                }
            }

            if (buf.readableBytes() > 0) {
                int fullCount = buf.readInt();
                for (int i = 0; i < fullCount; i++) {
                    ResourceLocation id = buf.m_130281_();
                    EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    if (et != null && ForgeRegistries.ENTITY_TYPES.containsKey(id) && Config.enableProgressionSystem) {
                        ClientProgressionData.updateFullyDiscoveredStatus(et, true);
                    }
                }
            }

            if (buf.readableBytes() > 0) {
                int rxCount = buf.readInt();
                for (int i = 0; i < rxCount; i++) {
                    ResourceLocation id = buf.m_130281_();
                    EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    if (et == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                        // Unknown Rank-X entries are skipped with each read guarded by the
                        // remaining byte count, so a truncated tail does not throw here.
                        if (buf.readableBytes() >= 4) buf.readInt();
                        if (buf.readableBytes() >= 4) buf.readInt();
                        if (buf.readableBytes() >= 4) buf.readInt();
                        int ch = buf.readableBytes() >= 4 ? buf.readInt() : 0;
                        for (int j = 0; j < ch; j++) {
                            if (buf.readableBytes() > 0) buf.m_130277_();
                            if (buf.readableBytes() >= 4) buf.readInt();
                        }
                    } else {
                        int pts = buf.readInt();
                        int days = buf.readInt();
                        int sessions = buf.readInt();
                        int chC = buf.readInt();
                        java.util.Map<String, Integer> perCh = new java.util.HashMap<>();
                        for (int j = 0; j < chC; j++) {
                            String cid = buf.m_130277_();
                            int aw = buf.readInt();
                            perCh.put(cid, aw);
                        }
                        ClientProgressionData.updateRankXProgress(et, pts, days, sessions, perCh);
                    }
                }
            }

            if (buf.readableBytes() > 0) {
                int disabledCount = buf.readInt();
                java.util.Set<Integer> disabled = new java.util.HashSet<>();
                // The loop stops early once fewer than four bytes remain, and the resulting set
                // replaces the stored one even when empty.
                for (int i = 0; i < disabledCount && buf.readableBytes() >= 4; i++) disabled.add(buf.readInt());
                ClientProgressionData.setDisabledGlobalBenefits(disabled);
            }

            if (buf.readableBytes() > 0) {
                int esCount = buf.readInt();
                for (int i = 0; i < esCount; i++) {
                    ResourceLocation id = buf.m_130281_();
                    // Both ints are read before the registry test so that unknown ids keep the
                    // following ES entries aligned.
                    int points = buf.readInt();
                    int threshold = buf.readInt();
                    EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    if (et != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                        ClientProgressionData.updateESProgress(et, points, threshold);
                    }
                }
            }

            // One mark for the whole sync, after every section has been applied.
            markUiDirty();
        } catch (Exception e) {
            LOGGER.error("Error parsing progression sync payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
        });
    }

    /**
     * Reads the same layout as handleLootSync without its logs; the skip path for an unknown
     * entity guards each read by the bytes remaining, so a short tail does not throw there.
     */
    @OnlyIn(Dist.CLIENT)
    public static void parseLootSync(FriendlyByteBuf buf) {
        try {
            int serverVersion = buf.readInt();
            boolean isFullSync = buf.readBoolean();
            int entryCount = buf.readInt();
            clientLootVersion = serverVersion;
            List<String> updatedEntities = new ArrayList<>();
            Map<EntityType<?>, List<LootItemEntry>> updates = new HashMap<>();
            for (int i = 0; i < entryCount; i++) {
                ResourceLocation entityTypeId = buf.m_130281_();
                int lootEntryCount = buf.readInt();
                updatedEntities.add(entityTypeId.toString());
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                    for (int j = 0; j < lootEntryCount; j++) {
                        // Each skipped field is read only if enough bytes remain, unlike the event
                        // handler, which reads the item id and chance unguarded.
                        if (buf.readableBytes() > 0) buf.m_130277_();
                        if (buf.readableBytes() >= 4) buf.readFloat();
                        if (buf.readableBytes() > 0) {
                            try { buf.m_130277_(); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    List<LootItemEntry> lootEntries = new ArrayList<>();
                    for (int j = 0; j < lootEntryCount; j++) {
                        String itemId = buf.m_130277_();
                        float dropChance = buf.readFloat();
                        String displayNameStr = "";
                        try { displayNameStr = buf.m_130277_(); } catch (Exception ignored) {}
                        ResourceLocation itemRes = ResourceLocation.m_135820_(itemId);
                        // Entries are dropped only after all three fields were read, keeping the
                        // stream aligned.
                        if (itemRes == null) continue;
                        Item item = ForgeRegistries.ITEMS.getValue(itemRes);
                        if (item == null || item == Items.f_41852_) continue;
                        ItemStack itemStack = new ItemStack(item);
                        Component displayName = (displayNameStr != null && !displayNameStr.isEmpty())
                                ? Component.m_237113_(displayNameStr)
                                : itemStack.m_41786_();
                        lootEntries.add(new LootItemEntry(itemStack, displayName, dropChance));
                    }
                    updates.put(entityType, lootEntries);
                }
            }
            Minecraft.m_91087_().execute(() -> {
                try {
                    // As in the handler, a full sync with at least one listed entity clears the
                    // whole loot cache before the updates are applied; an empty full sync leaves
                    // it intact.
                    if (isFullSync && entryCount > 0) {
                        EntityDataProvider.clearCache();
                    }
                    for (Map.Entry<EntityType<?>, List<LootItemEntry>> e : updates.entrySet()) {
                        EntityDataProvider.updateLootCache(e.getKey(), e.getValue());
                    }
                    BestiaryScreen.applyLootUpdates(updates, false);
                } catch (Exception ex) {
                    LOGGER.error("Error applying loot sync on main thread: {}", ex.getMessage(), ex);
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error parsing loot sync payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
    }

    /**
     * Same layout and behavior as handleSpawnLocationSync: the cache is cleared and refilled on
     * the calling thread, and only the screen update is queued.
     */
    @OnlyIn(Dist.CLIENT)
    public static void parseSpawnLocationSync(FriendlyByteBuf buf) {
        try {
            int entryCount = buf.readInt();
            BestiarySpawnLocationManager.clearCache();
            for (int i = 0; i < entryCount; i++) {
                ResourceLocation entityTypeId = buf.m_130281_();
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
                boolean override = buf.readBoolean();
                int locationCount = buf.readInt();
                List<Component> spawnLocations = new ArrayList<>();
                for (int j = 0; j < locationCount; j++) {
                    spawnLocations.add(Component.m_237115_(buf.m_130277_()));
                }
                // The locations were read first, so skipping an unknown id leaves the next entity
                // aligned.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) continue;
                SpawnLocationInfo info = new SpawnLocationInfo(spawnLocations, override);
                BestiarySpawnLocationManager.updateSpawnLocationCache(entityType, info);
            }
            Map<EntityType<?>, SpawnLocationInfo> uiUpdates = new HashMap<>();
            // Snapshot of every registered type with cached spawn data, not only those named in
            // this payload.
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                SpawnLocationInfo info = BestiarySpawnLocationManager.getSpawnLocationsForEntity(et);
                if (info != null) uiUpdates.put(et, info);
            }
            Minecraft.m_91087_().execute(() -> {
                BestiaryScreen.applySpawnLocationUpdates(uiUpdates);
                markUiDirty();
            });
        } catch (Exception e) {
            LOGGER.error("Error parsing spawn location sync payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
    }

    /**
     * Same record layout as handleAttributeSync, but the attribute cache is not cleared first: the
     * hidden set is replaced, and only entities named in the payload get new attributes while
     * others keep their cached values.
     */
    @OnlyIn(Dist.CLIENT)
    public static void parseAttributeSync(FriendlyByteBuf buf) {
        try {
            int hiddenCount = buf.readInt();
            java.util.Set<EntityType<?>> hiddenSet = new java.util.HashSet<>();
            for (int i = 0; i < hiddenCount; i++) {
                ResourceLocation hid = buf.m_130281_();
                EntityType<?> ht = ForgeRegistries.ENTITY_TYPES.getValue(hid);
                // Unknown hidden ids are dropped silently, so the hidden set only holds registered
                // types.
                if (ht != null && ForgeRegistries.ENTITY_TYPES.containsKey(hid)) hiddenSet.add(ht);
            }
            BestiaryAttributeManager.setHiddenEntities(hiddenSet);

            int entryCount = buf.readInt();
            for (int i = 0; i < entryCount; i++) {
                ResourceLocation id = buf.m_130281_();
                EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);

                int health = buf.readInt();
                int damage = buf.readInt();
                float knockbackResistance = buf.readFloat();
                int armor = buf.readInt();
                float armorToughness = buf.readFloat();
                float movementSpeed = buf.readFloat();
                int experience = buf.readInt();
                boolean override = buf.readBoolean();
                Component description = Component.m_237119_();
                String descJson = buf.m_130277_();
                if (descJson != null && !descJson.isEmpty()) {
                    try {
                        description = Component.Serializer.m_130701_(descJson);
                        if (description == null) description = Component.m_237119_();
                    } catch (Exception ignored) {
                        description = Component.m_237113_(descJson);
                    }
                }
                boolean boss = buf.readBoolean();
                Boolean tamable = null;
                if (buf.readBoolean()) tamable = buf.readBoolean();
                List<Item> tamingItems = new ArrayList<>();
                int tCount = buf.readInt();
                for (int j = 0; j < tCount; j++) {
                    ResourceLocation itemId = buf.m_130281_();
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != Items.f_41852_) tamingItems.add(item);
                }
                // Null only when the list is empty and tamability was not sent, matching the event
                // handler.
                if (tamingItems.isEmpty() && tamable == null) tamingItems = null;
                Boolean breedable = null;
                if (buf.readBoolean()) breedable = buf.readBoolean();
                List<Item> breedingItems = new ArrayList<>();
                int bCount = buf.readInt();
                for (int j = 0; j < bCount; j++) {
                    ResourceLocation itemId = buf.m_130281_();
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != Items.f_41852_) breedingItems.add(item);
                }
                if (breedingItems.isEmpty() && breedable == null) breedingItems = null;
                List<Item> tradingItems = new ArrayList<>();
                int trCount = buf.readInt();
                for (int j = 0; j < trCount; j++) {
                    ResourceLocation itemId = buf.m_130281_();
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != Items.f_41852_) tradingItems.add(item);
                }
                if (tradingItems.isEmpty()) tradingItems = null;
                RankXConfig rankX = null;
                // The Rank-X flag is read whenever bytes remain, so every record except the last
                // must carry it.
                if (buf.readableBytes() > 0) {
                    boolean hasRankX = buf.readBoolean();
                    if (hasRankX) {
                        int target = buf.readInt();
                        RankXConfig.GateConfig gates = null;
                        if (buf.readBoolean()) {
                            int minDays = buf.readInt();
                            int minSessions = buf.readInt();
                            gates = new RankXConfig.GateConfig(minDays, minSessions);
                        }
                        int chCount = buf.readInt();
                        List<RankXConfig.Challenge> ch = new ArrayList<>();
                        for (int j = 0; j < chCount; j++) {
                            String cid = buf.m_130277_();
                            int pts = buf.readInt();
                            int cap = buf.readInt();
                            ch.add(new RankXConfig.Challenge(cid, pts, cap));
                        }
                        int disCount = buf.readInt();
                        List<String> dis = new ArrayList<>();
                        for (int j = 0; j < disCount; j++) dis.add(buf.m_130277_());
                        rankX = new RankXConfig(target, gates, ch, dis);
                    }
                }

                EntityAttributes attributes = new EntityAttributes(health, damage, knockbackResistance,
                        armor, armorToughness, movementSpeed, experience, override, description, boss, rankX, tamable, tamingItems, breedable, breedingItems, tradingItems);
                // The record was read fully before this check, so an unknown entity does not
                // misalign the next one.
                if (et == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
                BestiaryAttributeManager.updateAttributeCache(et, attributes);
            }
            EntityDataProvider.invalidateMonsterEntriesCache();
            // After applying all attribute updates, also refresh the open screen using a full snapshot
            Map<EntityType<?>, EntityAttributes> uiUpdates = new HashMap<>();
            // Uses a non-null lookup rather than a presence test; the screen gets every registered
            // type whose lookup returns attributes.
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                EntityAttributes at = BestiaryAttributeManager.getAttributesForEntity(et);
                if (at != null) uiUpdates.put(et, at);
            }
            Minecraft.m_91087_().execute(() -> {
                BestiaryScreen.applyAttributeUpdates(uiUpdates);
                markUiDirty();
            });
        } catch (Exception e) {
            LOGGER.error("Error parsing attribute sync payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
    }

    /**
     * Same layout and sound rules as handleScanningProgress, without the debug logging: 50 to 200
     * ms between progress sounds, pitch 0.8 to 1.5 and volume 0.2 to 0.5 as the tick ratio goes
     * from 0 to 1.
     */
    @OnlyIn(Dist.CLIENT)
    public static void parseScanningProgress(FriendlyByteBuf buf) {
        try {
            ResourceLocation entityTypeId = buf.m_130281_();
            int currentTicks = buf.readInt();
            int maxTicks = buf.readInt();
            currentScanningTicks = currentTicks;
            maxScanningTicks = maxTicks;
            currentScannedEntity = entityTypeId;
            // Optional completion flag
            boolean completion = false;
            if (buf.readableBytes() > 0) {
                try { completion = buf.readBoolean(); } catch (Exception ignored) {}
            }
            if (completion) {
                Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.0F, 0.8F)));
                // The completion stamp makes the query methods treat the ping as recent and delays
                // the next progress sound.
                lastScanSoundTime = System.currentTimeMillis();
            } else {
                long currentTime = System.currentTimeMillis();
                int soundInterval = Math.max(50, 200 - (currentTicks * 4));
                // A progress sound is queued only when the gap since the last one exceeds the
                // tick-based interval; otherwise only the fields above change.
                if (currentTime - lastScanSoundTime > soundInterval) {
                    float pitch = 0.8f + ((float)currentTicks / maxTicks) * 0.7f;
                    float volume = 0.2f + ((float)currentTicks / maxTicks) * 0.3f;
                    Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144231_, volume, pitch)));
                    lastScanSoundTime = currentTime;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error parsing scanning progress payload: {}", e.getMessage(), e);
        } finally {
            if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        }
    }

}
