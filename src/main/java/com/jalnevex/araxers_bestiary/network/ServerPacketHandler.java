/*
 * Receives client-to-server bestiary payloads and applies them on the server thread. init attaches
 * one listener per channel to CommonPacketHandler's static channels, and onServerStarting calls
 * it. Each listener reads any payload values first, then hands the real work to the context's
 * enqueueWork, which runs it on the main server thread. That work updates progression data, loot
 * caches and the shared playersWithBestiaryOpen set. The entity-viewed listener records the view,
 * then merges, caches and may send the entity's loot list. The open and close listeners keep
 * playersWithBestiaryOpen current, hasBestiaryOpen exposes it, and logout clears a player's entry.
 */
package com.jalnevex.araxers_bestiary.network;

import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.EntityDataServerHelper;
import com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Server-side packet handler for client to server communication
 */
@Mod.EventBusSubscriber(modid = "araxers_bestiary")
public class ServerPacketHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Track players who have bestiary open for on-demand sync
    private static final Set<UUID> playersWithBestiaryOpen = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    // Listeners live on static channels, so they are registered only once per game session
    private static boolean listenersRegistered = false;

    // Public method to check if a player has the bestiary open
    public static boolean hasBestiaryOpen(ServerPlayer player) {
        // The set is keyed by the player's UUID and is synchronized, so this lookup can be called
        // from any thread. It reflects only open and close packets whose queued work has already
        // run. Packets still waiting in the queue are not yet counted.
        return playersWithBestiaryOpen.contains(player.m_20148_());
    }
    /**
     * Initialize the packet handler and register listeners
     */
    public static void init() {
        // init may be called more than once. If the viewed channel is still missing after one
        // attempt to initialize the channels, init returns before listenersRegistered is set, so a
        // later call can try again. Once listeners are attached, later calls stop at the flag
        // check.
        LOGGER.debug("Initializing server packet handler");

        try {
            // Ensure channel is available - if not, try to initialize it, otherwise log an error and return
            if (CommonPacketHandler.VIEWED_CHANNEL == null) {
                LOGGER.warn("CommonPacketHandler channels are not initialized yet. Attempting to initialize them now.");
                // This is the only retry inside this call. A second null check follows because
                // CommonPacketHandler.init may also fail to create the channel.
                CommonPacketHandler.init();

                if (CommonPacketHandler.VIEWED_CHANNEL == null) {
                    LOGGER.error("Failed to initialize CommonPacketHandler channels. Entity viewed packets may not work correctly.");
                    return;
                }
            }

            // The flag is checked only after the viewed channel is known to exist. Because the
            // channels are static, adding the same listeners again on a later server start would
            // run each handler a second time for every packet.
            if (listenersRegistered) {
                return;
            }
            // The flag is set before any listener is added. If one addListener call throws, later
            // init calls still return early at the check above.
            listenersRegistered = true;

            // Register viewed channel listener
            CommonPacketHandler.VIEWED_CHANNEL.addListener(ServerPacketHandler::handleEntityViewedPacket);
            LOGGER.debug("Successfully registered server-side listener for entity viewed packets");

            // Register bestiary open/close listeners for on-demand sync
            if (CommonPacketHandler.BESTIARY_OPEN_CHANNEL_OBJ != null) {
                // The open and close channels are optional: if either is null, its listener is
                // skipped without a log line. A null scoping or global-benefit channel, by
                // contrast, is logged as an error below.
                CommonPacketHandler.BESTIARY_OPEN_CHANNEL_OBJ.addListener(ServerPacketHandler::handleBestiaryOpenPacket);
                LOGGER.debug("Successfully registered server-side listener for bestiary open notifications");
            }

            if (CommonPacketHandler.BESTIARY_CLOSE_CHANNEL_OBJ != null) {
                CommonPacketHandler.BESTIARY_CLOSE_CHANNEL_OBJ.addListener(ServerPacketHandler::handleBestiaryClosePacket);
                LOGGER.debug("Successfully registered server-side listener for bestiary close notifications");
            }

            // Register scoping state listener
            if (CommonPacketHandler.SCOPING_CHANNEL != null) {
                CommonPacketHandler.SCOPING_CHANNEL.addListener(ServerPacketHandler::handleScopingStatePacket);
                LOGGER.debug("Successfully registered server-side listener for scoping state heartbeats");
            } else {
                LOGGER.error("Scoping channel is null, cannot add listener");
            }
            
            // Register global benefit toggle listener
            if (CommonPacketHandler.GLOBAL_BENEFIT_TOGGLE != null) {
                CommonPacketHandler.GLOBAL_BENEFIT_TOGGLE.addListener(ServerPacketHandler::handleGlobalBenefitTogglePacket);
                LOGGER.debug("Successfully registered server-side listener for global benefit toggle");
            } else {
                LOGGER.error("Global benefit toggle channel is null, cannot add listener");
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed so that server start continues. Listeners
            // attached before the throw stay registered, and the flag is already true.
            LOGGER.error("Error initializing server packet handler: {}", e.getMessage(), e);
        }
    }

    /**
     * Event handler for server starting - initialize packet handler
     */
    @SubscribeEvent
    public static void onServerStarting(net.minecraftforge.event.server.ServerStartingEvent event) {
        LOGGER.debug("Server starting, initializing server packet handler");
        // This runs on every server start. After the first successful registration in the same
        // JVM, init returns at the listenersRegistered check.
        init();
    }

    /**
     * Event handler for player logout - stop tracking their bestiary state
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // The entry is removed directly, without queued work, which the synchronized set allows. A
        // player who disconnects with the GUI open therefore does not remain in the set just
        // because no close packet arrived.
        playersWithBestiaryOpen.remove(event.getEntity().m_20148_());
    }

    /**
     * Handle packet from client notifying that an entity has been viewed in a bestiary
     */
    private static void handleEntityViewedPacket(NetworkEvent.ClientCustomPayloadEvent event) {
        // Only the ResourceLocation is read from the buffer, on the network thread. Registry
        // lookups, progression updates and loot resolution all happen inside the queued work. The
        // lambda captures only the id already read, never the buffer, so the finally block below
        // can discard leftover bytes without affecting it.
        FriendlyByteBuf buf = event.getPayload();

        try {
            if (buf == null) {
                LOGGER.error("Cannot process entity viewed packet: payload buffer is null");
                return;
            }

            int readable = buf.readableBytes();
            // A null or zero-length payload returns before the context is obtained, so the packet
            // is not marked handled on these paths. The finally block has nothing to skip.
            if (readable <= 0) {
                // Empty or malformed payload; nothing to do
                LOGGER.debug("Received empty entity viewed payload ({} bytes). Ignoring.", readable);
                return;
            }

            // Prepare context early so we always set handled when exiting this handler
            NetworkEvent.Context context = event.getSource().get();

            // Defensive read of the entity type id
            ResourceLocation entityTypeId;
            try {
                // If reading the id fails, the packet is still marked handled. The finally block
                // then discards whatever bytes remain unread.
                entityTypeId = buf.m_130281_();
            } catch (Exception ex) {
                LOGGER.error("Malformed entity viewed payload (could not read ResourceLocation, remaining={}): {}", buf.readableBytes(), ex.toString());
                context.setPacketHandled(true);
                return;
            }

            // Always use the captured context inside the enqueued work
            context.enqueueWork(() -> {
                // The sender is looked up inside the queued work, on the server thread, rather
                // than when the packet arrives.
                ServerPlayer player = context.getSender();
                if (player == null) {
                    LOGGER.error("Cannot process entity viewed packet: player is null");
                    return;
                }

                // The cast relies on this listener receiving only client-to-server payloads, whose
                // sender is always a server-side player.
                ServerLevel level = (ServerLevel) player.m_9236_();
                if (level == null) {
                    LOGGER.error("Cannot process entity viewed packet: level is null");
                    return;
                }

                @SuppressWarnings("unchecked")
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);

                // Both checks are needed. A registry with a default entry can return a fallback
                // type for an id it does not know, so containsKey rejects ids that are not
                // actually registered.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
                    LOGGER.error("Cannot process entity viewed packet: unknown entity type {}", entityTypeId);
                    return;
                }

                // The view is recorded in the global progression data before the loot block. A
                // failure caught by the loot try below does not undo or skip that mark.
                LOGGER.debug("Received entity viewed packet from player {} for entity {}",
                        player.m_7755_().getString(), entityType.m_20675_());

                // Mark entity as viewed in global progression data (dimension-agnostic)
                GlobalPlayerProgressionData.get(level.m_7654_())
                        .data().markAsViewed(player.m_20148_(), entityType);

                LOGGER.debug("Successfully marked entity {} as viewed for player {} (global)",
                        entityType.m_20675_(), player.m_7755_().getString());

                // If loot cache is missing or seems incomplete based on authoritative loot table, regenerate and send
                try {
                    // before is the cache snapshot, and its state picks one of three branches. An
                    // empty cache is built from the loot table plus datapack entries. A non-empty
                    // cache not yet simulated on click gets one heavier pass. An already-simulated
                    // cache gets only a small sampling supplement.
                    List<LootItemEntry> before = EntityDataProvider.getCachedLoot(entityType);
                    try {
                        // Every log line in this block sits in its own Throwable catch. A failure
                        // while summarizing or logging therefore never aborts loot resolution.
                        LOGGER.debug("[Loot][Cache] {} entries for {}: {}", (before == null ? 0 : before.size()), entityType.m_20675_(), summarizeLoot(before));
                    } catch (Throwable ignored) {}
                    List<LootItemEntry> lootEntries;

                    if (before == null || before.isEmpty()) {
                        // No cache yet: generate entries from the loot table now
                        lootEntries = EntityDataServerHelper.generateLootEntriesFromTable(entityType, level);
                        // A null result becomes an empty list so the datapack merge below can add
                        // to it.
                        if (lootEntries == null) lootEntries = new java.util.ArrayList<>();
                        // Always log the loot-table result, even if empty, for full visibility
                        List<LootItemEntry> tableOnlyLog = new java.util.ArrayList<>(lootEntries);
                        try {
                            LOGGER.debug("[Loot][LootTable] {} entries for {}: {}", tableOnlyLog.size(), entityType.m_20675_(), summarizeLoot(tableOnlyLog));
                        } catch (Throwable ignored) {}

                        // Datapack overrides/additions
                        List<LootItemEntry> dp = com.jalnevex.araxers_bestiary.data.BestiaryLootManager.hasLootForEntity(entityType)
                                ? com.jalnevex.araxers_bestiary.data.BestiaryLootManager.getLootForEntity(entityType) : null;
                        // Entries are merged by Item. A datapack item missing from the table
                        // result is appended. An item already present is replaced only when the
                        // table's chance is unknown and the datapack's is known; known table
                        // chances are kept. Example: the table gives bone with an unknown chance
                        // and the datapack gives bone at 0.25 with an empty name. The entry
                        // becomes bone at 0.25 with the table's name, and override is true if
                        // either entry had it.
                        if (dp != null && !dp.isEmpty()) {
                            if (!lootEntries.isEmpty()) {
                                java.util.Map<Item, LootItemEntry> map = new java.util.HashMap<>();
                                for (LootItemEntry e : lootEntries) map.put(e.itemStack().m_41720_(), e);
                                for (LootItemEntry de : dp) {
                                    Item it = de.itemStack().m_41720_();
                                    LootItemEntry existing = map.get(it);
                                    if (existing == null) {
                                        lootEntries.add(de);
                                    } else if (existing.hasUnknownDropChance() && !de.hasUnknownDropChance()) {
                                        // indexOf finds the entry that map returned for this item,
                                        // so its position in the list is kept when it is replaced.
                                        int idx = lootEntries.indexOf(existing);
                                        if (idx >= 0) {
                                            // Preserve existing display name if datapack display is empty
                                            lootEntries.set(idx, new LootItemEntry(existing.itemStack(), de.displayName().getString().isEmpty() ? existing.displayName() : de.displayName(), de.dropChance(), existing.override() || de.override()));
                                        }
                                    }
                                }
                            } else {
                                // When the table produced nothing, the datapack list is copied
                                // into a new ArrayList. Later changes then cannot modify the list
                                // returned by BestiaryLootManager.
                                lootEntries = new java.util.ArrayList<>(dp);
                            }
                        }

                        try {
                            LOGGER.debug("[Loot][Generated] {} entries for {}: {}", lootEntries.size(), entityType.m_20675_(), summarizeLoot(lootEntries));
                        } catch (Throwable ignored) {}
                    } else {
                        // Cache exists
                        // First click: if any unknown chances remain, run a one-time full supplement pass (loot table + datapack)
                        if (!com.jalnevex.araxers_bestiary.data.EntityDataProvider.hasBeenSimulatedOnClick(entityType)) {
                            // Check if there are any unknown chances to conditionally resolve
                            boolean needsSimulate = false;
                            // The full pass is chosen only if at least one cached entry still has
                            // an unknown drop chance. Otherwise the lighter sampling branch below
                            // runs.
                            for (LootItemEntry e : before) if (e.hasUnknownDropChance()) { needsSimulate = true; break; }
                            if (needsSimulate) {
                                // This regenerates entries from the loot table, the heavier work
                                // that is done only once per entity on click.
                                List<LootItemEntry> gen = EntityDataServerHelper.generateLootEntriesFromTable(entityType, level);
                                if (gen == null) gen = new java.util.ArrayList<>();
                                try {
                                    LOGGER.debug("[Loot][LootTable] {} entries for {}: {}", gen.size(), entityType.m_20675_(), summarizeLoot(gen));
                                } catch (Throwable ignored) {}
                        // Merge: keep cache entries; unify unknown placeholders; add new entries from generated
                        java.util.Map<Item, LootItemEntry> map = new java.util.HashMap<>();
                        // map always holds the current entry for each item. It is updated after
                        // each append or replacement, so the datapack overlay below compares
                        // against refined entries, not stale cache ones.
                        for (LootItemEntry e : before) map.put(e.itemStack().m_41720_(), e);
                        List<LootItemEntry> merged = new java.util.ArrayList<>(before);
                        for (LootItemEntry ge : gen) {
                            Item it = ge.itemStack().m_41720_();
                            LootItemEntry be = map.get(it);
                            if (be == null) {
                                merged.add(ge);
                                map.put(it, ge);
                            } else if (be.hasUnknownDropChance() && !ge.hasUnknownDropChance()) {
                                int idx = merged.indexOf(be);
                                // The replacement keeps the cached item stack, display name and
                                // override flag, and takes only the generated drop chance. An
                                // entry that already has a known chance is left unchanged.
                                if (idx >= 0) merged.set(idx, new LootItemEntry(be.itemStack(), be.displayName(), ge.dropChance(), be.override()));
                                // also update map reference for datapack overlay below
                                map.put(it, (idx >= 0 ? merged.get(idx) : merged.get(merged.size() - 1)));
                            }
                        }
                        // Datapack overrides/additions
                        try {
                            // This uses the same rule as the empty-cache branch, but applied to
                            // the merged list. A failure here is swallowed, so the table merge
                            // above is still used.
                            if (com.jalnevex.araxers_bestiary.data.BestiaryLootManager.hasLootForEntity(entityType)) {
                                List<LootItemEntry> dp = com.jalnevex.araxers_bestiary.data.BestiaryLootManager.getLootForEntity(entityType);
                                if (dp != null && !dp.isEmpty()) {
                                    for (LootItemEntry de : dp) {
                                        Item it = de.itemStack().m_41720_();
                                        LootItemEntry existing = map.get(it);
                                        if (existing == null) {
                                            merged.add(de);
                                            map.put(it, de);
                                        } else if (existing.hasUnknownDropChance() && !de.hasUnknownDropChance()) {
                                            int idx = merged.indexOf(existing);
                                            if (idx >= 0) {
                                                // Preserve existing display name if datapack display is empty
                                                merged.set(idx, new LootItemEntry(existing.itemStack(), de.displayName().getString().isEmpty() ? existing.displayName() : de.displayName(), de.dropChance(), existing.override() || de.override()));
                                            }
                                            map.put(it, (idx >= 0 ? merged.get(idx) : merged.get(merged.size() - 1)));
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}

                        // merged starts as a copy of before, so the cached list object itself is
                        // not modified in this branch.
                        lootEntries = merged;
                                try {
                                    LOGGER.debug("[Loot][Generated] {} entries for {}: {}", lootEntries.size(), entityType.m_20675_(), summarizeLoot(lootEntries));
                                } catch (Throwable ignored) {}
                            } else {
                                // Cache has all known: still append a lightweight supplement from loot table to ensure coverage
                                int batches = com.jalnevex.araxers_bestiary.config.Config.initialLootSampleBatches;
                                // The config value is clamped. Non-positive values fall back to
                                // 100, and values above 300 become 300. Half of the result is used
                                // for sampling: a config of 500 gives 300 and then 150 sampled
                                // batches, and a config of 0 gives 100 and then 50.
                                if (batches <= 0) batches = 100;
                                if (batches > 300) batches = 300;
                                List<LootItemEntry> sampled = EntityDataServerHelper.simulateAdditionalLootSamples(entityType, level, batches / 2);
                                if (sampled == null) sampled = java.util.Collections.emptyList();
                                try {
                                    LOGGER.debug("[Loot][LootTable] sampling supplement for {} (cache had no unknowns): {}", entityType.m_20675_(), summarizeLoot(sampled));
                                } catch (Throwable ignored) {}
                                java.util.Map<Item, LootItemEntry> map = new java.util.HashMap<>();
                                for (LootItemEntry e : before) map.put(e.itemStack().m_41720_(), e);
                                List<LootItemEntry> merged = new java.util.ArrayList<>(before);
                                for (LootItemEntry se : sampled) {
                                    Item it = se.itemStack().m_41720_();
                                    // In this branch, sampled entries only add items that are
                                    // missing. Every cached entry already has a known chance, so
                                    // none is replaced.
                                    if (!map.containsKey(it)) { merged.add(se); map.put(it, se); }
                                }
                                try {
                                    if (com.jalnevex.araxers_bestiary.data.BestiaryLootManager.hasLootForEntity(entityType)) {
                                        List<LootItemEntry> dp = com.jalnevex.araxers_bestiary.data.BestiaryLootManager.getLootForEntity(entityType);
                                        if (dp != null && !dp.isEmpty()) {
                                            for (LootItemEntry de : dp) {
                                                Item it = de.itemStack().m_41720_();
                                                // Datapack entries here also only add missing items.
                                                // Known cached chances are never overridden by the
                                                // datapack in this branch.
                                                if (!map.containsKey(it)) { merged.add(de); map.put(it, de); }
                                            }
                                        }
                                    }
                                } catch (Throwable ignored) {}
                                lootEntries = merged;
                                try {
                                    LOGGER.debug("[Loot][Generated] {} entries for {}: {}", lootEntries.size(), entityType.m_20675_(), summarizeLoot(lootEntries));
                                } catch (Throwable ignored) {}
                            }
                            // Mark simulated for future clicks to avoid heavy passes
                            com.jalnevex.araxers_bestiary.data.EntityDataProvider.markSimulatedOnClick(entityType);
                        } else {
                            // Subsequent clicks: small sampling supplement to catch rare bulk items without heavy processing loops
                            int batches = com.jalnevex.araxers_bestiary.config.Config.initialLootSampleBatches;
                            // Non-positive config values fall back to 60 here, not 100.
                            // suppBatches then clamps a third of the value into the range 20 to
                            // 80. For example, 60 gives 20, 150 gives 50, and 300 gives 100, which
                            // is clamped to 80.
                            if (batches <= 0) batches = 60;
                            if (batches > 300) batches = 300;
                            // Use a lightweight supplement to catch rolled-in bulk items
                            int suppBatches = Math.max(20, Math.min(80, batches / 3));
                            List<LootItemEntry> sampled = EntityDataServerHelper.simulateAdditionalLootSamples(entityType, level, suppBatches);
                            if (sampled == null) sampled = java.util.Collections.emptyList();
                            try {
                                LOGGER.debug("[Loot][LootTable] lightweight sampling supplement for {} (already simulated): {}", entityType.m_20675_(), summarizeLoot(sampled));
                            } catch (Throwable ignored) {}
                            // Merge sampled into base cache; never lower known chances
                            java.util.Map<Item, LootItemEntry> map = new java.util.HashMap<>();
                            for (LootItemEntry e : before) map.put(e.itemStack().m_41720_(), e);
                            List<LootItemEntry> merged = new java.util.ArrayList<>(before);
                            // Sampled items not in the cache are appended, and unknown cached
                            // chances are replaced by known sampled ones. Known chances are never
                            // changed, and no datapack overlay runs on these later clicks.
                            for (LootItemEntry se : sampled) {
                                Item it = se.itemStack().m_41720_();
                                LootItemEntry be = map.get(it);
                                if (be == null) {
                                    merged.add(se);
                                    map.put(it, se);
                                } else if (be.hasUnknownDropChance() && !se.hasUnknownDropChance()) {
                                    int idx = merged.indexOf(be);
                                    if (idx >= 0) merged.set(idx, new LootItemEntry(be.itemStack(), be.displayName(), se.dropChance(), be.override()));
                                }
                            }
                            lootEntries = merged;
                            try {
                                LOGGER.debug("[Loot][Generated] {} entries for {}: {}", lootEntries.size(), entityType.m_20675_(), summarizeLoot(lootEntries));
                            } catch (Throwable ignored) {}
                        }
                    }

                    // An empty result skips the cache update and the send entirely. The client's
                    // current list is therefore not cleared.
                    if (lootEntries != null && !lootEntries.isEmpty()) {
                        // Compare with current cache to avoid unnecessary updates
                        // Build quick lookup of existing known chances
                        List<LootItemEntry> beforeNow = EntityDataProvider.getCachedLoot(entityType);
                        java.util.Map<Item, Float> beforeMap = new java.util.HashMap<>();
                        // If the cache holds more than one entry for the same item, the chance of
                        // the last one wins in this lookup.
                        for (LootItemEntry be : beforeNow) beforeMap.put(be.itemStack().m_41720_(), be.dropChance());

                        // An empty current cache always counts as changed. In the other cases only
                        // new items, unknown-to-known changes and refined chances count as
                        // changes. Items that were removed, or that turned unknown, do not.
                        boolean changed = beforeNow.isEmpty();
                        if (!changed) {
                            float EPS = 0.0001f;
                            for (LootItemEntry ne : lootEntries) {
                                Item it = ne.itemStack().m_41720_();
                                Float old = beforeMap.get(it);
                                if (old == null) { // new item appeared
                                    changed = true; break;
                                }
                                // Changed from unknown to known
                                boolean oldUnknown = (old == -1f);
                                boolean newUnknown = ne.hasUnknownDropChance();
                                if (oldUnknown && !newUnknown) { changed = true; break; }
                                // Chance refined
                                if (!oldUnknown && !newUnknown && Math.abs(old - ne.dropChance()) > EPS) { changed = true; break; }
                            }
                        }

                        // Update cache regardless
                        EntityDataProvider.updateLootCache(entityType, lootEntries);

                        // Always send the updated list when changed; avoid sending empty payloads when nothing resolved
                        if (changed) {
                            // The cache is updated above whether or not anything changed. If
                            // nothing changed, the list is still sent when the entity is marked as
                            // simulated, which the first-click branch has already done earlier in
                            // this same run.
                            EntityDataProvider.sendLootUpdatePacket(player, entityType, lootEntries);
                            LOGGER.debug("Resolved and sent {} loot entries for {} to {} (on-click, changed={})", lootEntries.size(), entityType.m_20675_(), player.m_7755_().getString(), changed);
                        } else if (com.jalnevex.araxers_bestiary.data.EntityDataProvider.hasBeenSimulatedOnClick(entityType)) {
                            // no changes but already simulated previously; allow clients to display the cached list
                            EntityDataProvider.sendLootUpdatePacket(player, entityType, lootEntries);
                            LOGGER.debug("Sent cached loot for {} to {} (on-click, already simulated)", entityType.m_20675_(), player.m_7755_().getString());
                        } else {
                            LOGGER.debug("Resolved loot for {} on click but no new items or refined chances; skipping network update", entityType.m_20675_());
                        }
                    } else {
                        // Do not send empty loot update; keep dimension-agnostic and avoid noisy UI clears
                        LOGGER.debug("No loot resolved for {} on click; not sending empty update (dimension-agnostic)", entityType.m_20675_());
                    }

                    // Enqueue a lazy batch generation task after this click
                    EntityDataProvider.enqueueLazyBatchGeneration(level, entityType);
                } catch (Exception genEx) {
                    // Any exception in loot resolution skips the cache update, the send and the
                    // lazy batch enqueue. The view recorded before this try stays in place.
                    LOGGER.error("Error resolving loot on-demand for {}: {}", entityType.m_20675_(), genEx.toString());
                }
            });

            // Mark the packet as handled immediately after we capture what we need
            context.setPacketHandled(true);
        } catch (Exception e) {
            // Exceptions outside the queued work are logged here. Depending on where the failure
            // happened, the packet may or may not have been marked handled.
            LOGGER.error("Error processing entity viewed packet: {}", e.getMessage(), e);
        } finally {
            // Consume any remaining bytes as a safety net
            if (buf != null && buf.readableBytes() > 0) {
                LOGGER.warn("Consuming {} remaining bytes in the buffer after processing entity viewed packet", buf.readableBytes());
                // This runs on the network thread right after the work is queued. Because the
                // lambda holds only the decoded id, skipping leftover bytes cannot change what the
                // work sees.
                buf.skipBytes(buf.readableBytes());
            }
        }
    }

    /**
     * Summarize a loot list into a compact string for logs: "[Name (namespace:path) chance=..., ...]".
     * The chance text comes from LootItemEntry.getDropChanceString().
     */
    private static String summarizeLoot(List<LootItemEntry> entries) {
        // An item with no registry key is shown as unknown:item. A null display name falls back to
        // that same id text, so every entry prints as name, id and chance.
        if (entries == null || entries.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for (LootItemEntry e : entries) {
            if (!first) sb.append(", ");
            first = false;
            Item item = e.itemStack().m_41720_();
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            String idStr = id != null ? id.toString() : "unknown:item";
            String name = e.displayName() != null ? e.displayName().getString() : idStr;
            String chance = e.getDropChanceString();
            sb.append(name).append(" (").append(idStr).append(") chance=").append(chance);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Handle receiving scoping state heartbeats from the client.
     * This records when the player last confirmed being in scoped state to the server.
     */
    private static void handleScopingStatePacket(NetworkEvent.ClientCustomPayloadEvent event) {
        // The sender is resolved on the network thread here, unlike in the viewed handler. With no
        // sender, the handler returns without marking the packet handled or skipping bytes.
        FriendlyByteBuf buf = event.getPayload();
        NetworkEvent.Context context = event.getSource().get();
        ServerPlayer player = context.getSender();
        
        if (player == null) {
            return;
        }

        context.enqueueWork(() -> {
            try {
                // Heartbeats go to per-level data through PlayerProgressionData.getOrCreate, not
                // to the global data that the viewed and benefit handlers use.
                ServerLevel level = (ServerLevel) player.m_9236_();
                
                // Get or create the player's progression data
                PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
                
                // Record the heartbeat
                data.recordClientScopingHeartbeat(player);
            } catch (Exception e) {
                // Just silently ignore errors
            }
        });

        // The packet is marked handled before leftover bytes are skipped. The heartbeat carries no
        // fields that this handler reads, so any payload bytes are discarded.
        context.setPacketHandled(true);
        
        // Make sure to consume any remaining bytes
        try {
            if (buf != null && buf.readableBytes() > 0) {
                buf.skipBytes(buf.readableBytes());
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /**
     * The payload is read as an int index followed by a boolean, both on the network thread, so
     * the queued work never touches the buffer. A short payload throws on reading; the packet is
     * then marked handled and dropped.
     */
    private static void handleGlobalBenefitTogglePacket(NetworkEvent.ClientCustomPayloadEvent event) {
        FriendlyByteBuf buf = event.getPayload();
        try {
            if (buf == null) return;
            int readable = buf.readableBytes();
            // A null or zero-length payload returns without marking the packet handled. Any
            // exception in this handler is swallowed without logging.
            if (readable <= 0) return;
            var context = event.getSource().get();
            int index;
            boolean disabled;
            try {
                index = buf.readInt();
                disabled = buf.readBoolean();
            } catch (Exception ex) {
                context.setPacketHandled(true);
                return;
            }
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) return;
                ServerLevel level = (ServerLevel) player.m_9236_();
                if (level == null) return;
                com.jalnevex.araxers_bestiary.data.PlayerProgressionData data =
                        com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData.get(level.m_7654_()).data();
                // The flag is written to the global progression data, not the per-level data, so
                // it applies across dimensions. The index is passed on exactly as the client sent
                // it.
                data.setBenefitDisabled(player, index, disabled);
            });
            context.setPacketHandled(true);
        } catch (Exception ignored) {}
    }

    /**
     * Handle packet when player opens the Bestiary GUI.
     * Triggers on-demand sync of all progression data.
     */
    private static void handleBestiaryOpenPacket(NetworkEvent.ClientCustomPayloadEvent event) {
        // The open payload carries no fields, so only the sender is needed. With no sender, the
        // packet is neither tracked nor marked handled.
        var context = event.getSource().get();
        ServerPlayer player = context.getSender();
        
        if (player == null) {
            return;
        }

        context.enqueueWork(() -> {
            // Track that this player has bestiary open
            playersWithBestiaryOpen.add(player.m_20148_());
            
            LOGGER.debug("Player {} opened bestiary, triggering on-demand sync", player.m_7755_().getString());
            
            // Get server reference
            MinecraftServer server = player.m_20194_();
            // Progression, loot, spawn-location and attribute syncs are sent in that order. If the
            // server reference is null, the player stays tracked as having the bestiary open, but
            // nothing is sent.
            if (server != null) {
                // Sync progression data (all dimensions)
                PlayerProgressionData.sendProgressionSyncPacketFromAllDimensions(player, server);
                
                // Sync loot data
                EntityDataProvider.sendLootSyncPacket(player);
                
                // Sync spawn locations
                EntityDataProvider.sendSpawnLocationSyncPacket(player);
                
                // Sync attributes
                EntityDataProvider.sendAttributeSyncPacket(player);
            }
        });

        context.setPacketHandled(true);
    }

    /**
     * Handle packet when player closes the Bestiary GUI.
     */
    private static void handleBestiaryClosePacket(NetworkEvent.ClientCustomPayloadEvent event) {
        // Removal is queued like the add in the open handler. A close packet therefore cannot be
        // applied ahead of an open packet that was queued earlier for the same player.
        var context = event.getSource().get();
        ServerPlayer player = context.getSender();
        
        if (player == null) {
            return;
        }

        context.enqueueWork(() -> {
            // Remove player from tracking set
            playersWithBestiaryOpen.remove(player.m_20148_());
            LOGGER.debug("Player {} closed bestiary", player.m_7755_().getString());
        });

        context.setPacketHandled(true);
    }
}
