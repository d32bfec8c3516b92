package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Centralized data provider for bestiary data (loot, spawns, monster entries).
 */

@Mod.EventBusSubscriber
public class EntityDataProvider {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Loot version tracking
    private static final AtomicInteger LOOT_VERSION = new AtomicInteger(1);
    private static final Map<EntityType<?>, Integer> ENTITY_UPDATED_VERSION = new ConcurrentHashMap<>();

    // Cache for monster entries to avoid repeated registry filtering
    private static List<MonsterEntry> MONSTER_ENTRIES_CACHE = null;

    // Layered warming: PREWARM (bounded, datapack) + LAZY (queried on demand)

    // PREWARM queue: scheduled when prewarmLootCacheOnStart=true
    private static final ConcurrentLinkedQueue<EntityType<?>> PREWARM_QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile boolean PREWARM_ACTIVE = false;

    // LAZY queue: demand-driven/background fill
    private static final ConcurrentLinkedQueue<EntityType<?>> LAZY_QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile boolean LAZY_ACTIVE = false;

    // Cache de "simulación de clic" para minimizar coste de generación de loot pesado
    private static final Set<EntityType<?>> CLICK_SIMULATED = ConcurrentHashMap.newKeySet();

    /**
     * Update loot cache with observed drops (no cap, consider events vs frequency)
     */
    private static void updateLootCacheWithObservedDrops(ObservedDropsData observedDropsData, EntityType<?> entityType, Map<Item, Integer> itemFrequency, int eventCount) {
        LOGGER.info("Updating loot cache with observed drops for {} after {} events", entityType.m_20676_().getString(), eventCount);

        // Create new loot entries based on observed drops
        List<LootItemEntry> observedEntries = new ArrayList<>();

        // Convert frequency data to loot entries (consider event count)
        for (Map.Entry<Item, Integer> entry : itemFrequency.entrySet()) {
            Item item = entry.getKey();
            int frequency = entry.getValue();

            // Chance is the share of recorded events that dropped the item. Math.max(1, …) keeps a
            // zero event count from dividing by zero. Example: 3 drops over 12 events gives 0.25.
            // The clamp keeps the result in 0..1, so a frequency above the event count (15 over 12
            // gives 1.25) is stored as 1.0.
            float dropChance = (float) frequency / Math.max(1, eventCount);
            if (dropChance < 0f) dropChance = 0f;
            if (dropChance > 1f) dropChance = 1f;
            ItemStack itemStack = new ItemStack(item);
            Component displayName = Component.m_237115_(item.m_5524_());

            observedEntries.add(new LootItemEntry(itemStack, displayName, dropChance, false));
            LOGGER.debug("Observed drop: {} with chance {} ({}/{} events)", displayName.getString(), dropChance, frequency, eventCount);
        }

        // Persist last computed chances
        try {
            // A failure to persist is only logged at debug level. The in-memory cache update and
            // client sync below still run.
            Map<Item, Float> chanceMap = new HashMap<>();
            for (LootItemEntry e : observedEntries) {
                chanceMap.put(e.itemStack().m_41720_(), e.dropChance());
            }
            observedDropsData.setLastComputedChances(entityType, chanceMap, eventCount);
        } catch (Exception ex) {
            LOGGER.debug("Failed to persist last computed chances for {}: {}", entityType.m_20676_().getString(), ex.getMessage());
        }

        // Check if we have existing cache entries
        List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);
        List<LootItemEntry> finalEntries;
        // The merge path runs only when non-empty entries are already cached. Otherwise the cache
        // is seeded from observed drops plus unseen datapack loot.
        if (existingEntries != null && !existingEntries.isEmpty()) {
            // Merge with existing entries
            List<LootItemEntry> mergedEntries = mergeObservedWithExistingEntries(observedEntries, existingEntries);
            LOOT_CACHE.put(entityType, mergedEntries);
            // Every cache write bumps the version for this entity, so version-based consumers see
            // the change.
            bumpLootVersion(entityType);
            finalEntries = mergedEntries;

            LOGGER.info("Merged {} observed drops with {} existing entries for {}", observedEntries.size(), existingEntries.size(), entityType.m_20676_().getString());
        } else {
            // No existing cache, start with observed data and supplement with datapack loot
            List<LootItemEntry> supplemented = new ArrayList<>(observedEntries);

            // Try to supplement with datapack-defined loot that hasn't been observed yet
            try {
                if (BestiaryLootManager.hasLootForEntity(entityType)) {
                    List<LootItemEntry> datapack = BestiaryLootManager.getLootForEntity(entityType);
                    if (datapack != null && !datapack.isEmpty()) {
                        // Find items from datapack that haven't been observed
                        Set<Item> observedItems = observedEntries.stream()
                                .map(lootEntry -> lootEntry.itemStack().m_41720_())
                                .collect(Collectors.toSet());

                        for (LootItemEntry dpEntry : datapack) {
                            Item dpItem = dpEntry.itemStack().m_41720_();
                            // Items already observed are not added from the datapack, so the
                            // observed chance wins for them. Only unseen datapack items fill the
                            // gaps.
                            if (!observedItems.contains(dpItem)) {
                                supplemented.add(dpEntry);
                                LOGGER.debug("Supplemented datapack loot {} while initializing observed cache for {}",
                                        dpEntry.displayName().getString(), entityType.m_20676_().getString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Supplementing is best effort. On failure the cache is still initialised with the
                // observed entries alone.
                LOGGER.debug("Could not supplement datapack loot for {}: {}", entityType.m_20676_().getString(), e.getMessage());
            }

            LOOT_CACHE.put(entityType, supplemented);
            bumpLootVersion(entityType);
            finalEntries = supplemented;
            LOGGER.info("Initialized cache for {} with {} observed and {} total after datapack supplement", entityType.m_20676_().getString(), observedEntries.size(), supplemented.size());
        }

        // Send updated loot to all clients
        sendLootUpdateToAllPlayers(entityType, finalEntries);
    }

    /**
     * Merge observed drops with existing datapack loot entries
     */
    private static List<LootItemEntry> mergeObservedWithExistingEntries(List<LootItemEntry> observedEntries, List<LootItemEntry> existingEntries) {
        // Create maps for easier lookup
        Map<Item, LootItemEntry> observedItemMap = new HashMap<>();
        // If an item appears twice in a list, the later entry replaces the earlier one, so each
        // item yields one merged entry.
        for (LootItemEntry entry : observedEntries) {
            observedItemMap.put(entry.itemStack().m_41720_(), entry);
        }

        Map<Item, LootItemEntry> existingItemMap = new HashMap<>();
        for (LootItemEntry entry : existingEntries) {
            existingItemMap.put(entry.itemStack().m_41720_(), entry);
        }

        // Merge: blend shared items, keep entries found in only one source
        List<LootItemEntry> mergedEntries = new ArrayList<>();

        // Get all unique items from both sources
        Set<Item> allItems = new HashSet<>();
        allItems.addAll(observedItemMap.keySet());
        allItems.addAll(existingItemMap.keySet());

        // The merged list follows HashSet iteration, so it keeps the order of neither input list.
        for (Item item : allItems) {
            LootItemEntry observedEntry = observedItemMap.get(item);
            LootItemEntry existingEntry = existingItemMap.get(item);

            if (observedEntry != null && existingEntry != null) {
                // An unknown existing chance is replaced outright rather than blended, so its
                // stored placeholder value never enters the weighted average.
                if (existingEntry.hasUnknownDropChance()) {
                    // Unknown chance: take the observed chance directly
                    mergedEntries.add(new LootItemEntry(existingEntry.itemStack(), existingEntry.displayName(), observedEntry.dropChance(), existingEntry.override()));
                    LOGGER.debug("Replaced unknown drop chance for {} with observed drop chance {}", existingEntry.displayName().getString(), observedEntry.dropChance());
                } else {
                    // Blend observed and existing chances by dynamic weight, keep other properties from existing entry
                    float blendedChance = (float) (observedEntry.dropChance() * Config.dynamicDropWeight + existingEntry.dropChance() * (1.0 - Config.dynamicDropWeight));
                    if (blendedChance < 0f) blendedChance = 0f; if (blendedChance > 1f) blendedChance = 1f;
                    mergedEntries.add(new LootItemEntry(existingEntry.itemStack(), existingEntry.displayName(), blendedChance, existingEntry.override()));
                    LOGGER.debug("Merged drop chance for {}: observed={}, existing={}, blended={}", existingEntry.displayName().getString(), observedEntry.dropChance(), existingEntry.dropChance(), blendedChance);
                }
            } else if (observedEntry != null) {
                // Only observed data, adjust drop chance based on dynamic weight
                float adjustedChance = (float) (observedEntry.dropChance() * Config.dynamicDropWeight);
                if (adjustedChance < 0f) adjustedChance = 0f; if (adjustedChance > 1f) adjustedChance = 1f;
                mergedEntries.add(new LootItemEntry(observedEntry.itemStack(), observedEntry.displayName(), adjustedChance, false));
                LOGGER.debug("Added observed-only drop {}: chance={}, adjusted={}", observedEntry.displayName().getString(), observedEntry.dropChance(), adjustedChance);
            } else if (existingEntry != null) {
                // Only existing entry, keep as-is
                mergedEntries.add(existingEntry);
                LOGGER.debug("Kept existing-only drop {}: chance={}", existingEntry.displayName().getString(), existingEntry.hasUnknownDropChance() ? "?" : existingEntry.dropChance());
            }
        }

        return mergedEntries;
    }

    // Event handlers

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. Other player entities are ignored.
        if ((Object) event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = (ServerLevel) player.m_9236_();
            LOGGER.debug("Player {} logged in, sending sync packets", player.m_7755_().getString());
            if (Config.prewarmLootCacheOnStart) {
                MinecraftServer server = level.m_7654_();
                // The PREWARM_ACTIVE check prevents a second prewarm being scheduled while one is
                // running.
                if (server != null && !PREWARM_ACTIVE) {
                    // Determinar versión actual y última con la que se ejecutó prewarm
                    String currentVersion = "unknown";
                    // Both version lookups swallow errors and keep their defaults. Whether prewarm
                    // runs then depends only on the two strings being unequal.
                    try {
                        currentVersion = ModList.get().getModContainerById("araxers_bestiary").map(c -> c.getModInfo().getVersion().toString()).orElse("unknown");
                    } catch (Throwable ignored) {}
                    String lastVersion = "";
                    try {
                        BestiaryServerState state = BestiaryServerState.getOrCreate(server);
                        lastVersion = state.getLastPrewarmVersion();
                    } catch (Throwable ignored) {}
                    if (!currentVersion.equals(lastVersion)) {
                        LOGGER.info("Scheduling loot cache prewarm on player login (per-tick budget: {}, lastVersion='{}', current='{}')", Config.prewarmMaxEntitiesPerTick, lastVersion, currentVersion);
                        schedulePrewarm(server);
                    } else {
                        LOGGER.debug("Skipping prewarm on login: already completed for version {}", currentVersion);
                    }
                }
            } else {
                if (LOOT_CACHE.isEmpty()) {
                    LOGGER.info("Loot cache empty at login; will generate lazily on demand (no prewarm)");
                }
            }
            if (Config.enableDynamicDropTracking) {
                MinecraftServer serverExec = level.m_7654_();
                if (serverExec != null) {
                    // Loading observed drops is queued on the server executor rather than run
                    // inline. A failure is logged at debug level and does not affect the login.
                    serverExec.execute(() -> { try { loadObservedDropsData(level); } catch (Throwable t) { LOGGER.debug("Deferred observed-drop load failed: {}", t.toString()); } });
                }
            }

            // Attempt one-time population of persisted data when the mod version changed since last init
            try {
                String currentVersion = ModList.get().getModContainerById("araxers_bestiary").map(c -> c.getModInfo().getVersion().toString()).orElse("unknown");
                com.jalnevex.araxers_bestiary.data.BestiaryServerState state = com.jalnevex.araxers_bestiary.data.BestiaryServerState.getOrCreate(level.m_7654_());
                if (!currentVersion.equals(state.getLastInitVersion())) {
                    level.m_7654_().execute(() -> {
                        try {
                            // force=false keeps existing persisted loot aggregates from being
                            // overwritten by datapack loot.
                            populatePersistedData(level.m_7654_(), false);
                            // The init version is recorded only after populatePersistedData
                            // returns normally. If it throws, the next login retries the
                            // population.
                            state.setLastInitVersion(currentVersion);
                        } catch (Throwable ignored) {}
                    });
                }
            } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if ((Object) event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = (ServerLevel) player.m_9236_();
            LOGGER.debug("Player {} changed dimension from {} to {}, syncing data", player.m_7755_().getString(), event.getFrom().m_135782_(), event.getTo().m_135782_());
            // Unlike login, a dimension change checks no version. It only schedules prewarm when
            // the loot cache is empty.
            if (LOOT_CACHE.isEmpty()) {
                if (Config.prewarmLootCacheOnStart) {
                    LOGGER.info("Loot cache empty on dimension change; scheduling prewarm instead of blocking initialization");
                    MinecraftServer server = level.m_7654_();
                    if (server != null && !PREWARM_ACTIVE) {
                        schedulePrewarm(server);
                    }
                } else {
                    LOGGER.info("Loot cache empty on dimension change; will generate lazily on demand (no prewarm)");
                }
            }
            if (Config.enableDynamicDropTracking) {
                MinecraftServer serverExec = level.m_7654_();
                if (serverExec != null) {
                    serverExec.execute(() -> { try { loadObservedDropsData(level); } catch (Throwable t) { LOGGER.debug("Deferred observed-drop load (dim change) failed: {}", t.toString()); } });
                }
            }
            LOGGER.debug("Data sync skipped (on-demand) for player {} after dimension change", player.m_7755_().getString());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping, ensuring observed drops data is saved");
        MinecraftServer server = event.getServer();
        if (server != null) {
            for (ServerLevel level : server.m_129785_()) {
                ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(level);
                // Marking the data dirty makes the shutdown save write it even if nothing changed
                // it since the last save.
                observedDropsData.m_77762_(); // Mark as dirty to ensure data is saved
                LOGGER.debug("Marked observed drops data as dirty for dimension: {}", level.m_46472_().m_135782_());
            }
        }
        // Evitar fugas a través de recargas: limpiar caches y detener cualquier prewarm residual
        try { com.jalnevex.araxers_bestiary.data.EntityDataServerHelper.clearLootTableCache(); } catch (Throwable ignored) {}
        try { clearCache(); } catch (Throwable ignored) {}
        try {
            // Flags are reset along with the queues so a later server start does not treat a
            // prewarm or lazy fill as still running.
            PREWARM_ACTIVE = false;
            LAZY_ACTIVE = false;
            PREWARM_QUEUE.clear();
            LAZY_QUEUE.clear();
        } catch (Throwable ignored) {}
        LOGGER.info("Observed drops data saving complete; caches and queues cleared");
    }

    /**
     * Clears only in-memory state. Persisted SavedData is untouched here;
     * clearCache(MinecraftServer) also wipes that.
     */
    public static void clearCache() {
        LOOT_CACHE.clear();
        MONSTER_ENTRIES_CACHE = null;
        ENTITY_UPDATED_VERSION.clear();
        // Reset transient warming/metrics structures to ensure reload performs a full refresh
        CLICK_SIMULATED.clear();
        // Also reset any compatibility caches and metrics that could affect views
        try { invalidateDimensionEntityCompatibilityCache(); } catch (Throwable ignored) {}
        // Advance global version so pending/background resolutions won't bind to stale snapshot
        LOOT_VERSION.incrementAndGet();
        LOGGER.debug("EntityDataProvider in-memory caches cleared (loot, monster entries, compat, metrics). Loot version bumped to {}.", LOOT_VERSION.get());
    }

    /**
     * Clear all cached bestiary data for all dimensions
     */
    public static void clearCache(MinecraftServer server) {
        // First clear in-memory cache
        clearCache();

        if (server != null) {
            // Clear persisted observed drops for each dimension
            for (ServerLevel level : server.m_129785_()) {
                // This loop has no try. An exception here skips the loot, monster and spawn
                // SavedData clears that follow.
                ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(level);
                observedDropsData.clearAll();
                LOGGER.debug("Cleared persisted observed drops data for dimension: {}", level.m_46472_().m_135782_());
            }

            // Clear datapack persisted aggregates at server scope
            try {
                // Clear entity loot SavedData
                com.jalnevex.araxers_bestiary.data.EntityLootPersistData.get(server).clear();
                LOGGER.debug("Cleared persisted loot entries SavedData");
            } catch (Throwable t) {
                LOGGER.warn("Failed to clear persisted loot entries: {}", t.toString());
            }
            try {
                // Clear monster snapshot SavedData
                com.jalnevex.araxers_bestiary.data.MonsterEntryPersistData.get(server).clear();
                LOGGER.debug("Cleared persisted monster entries SavedData");
            } catch (Throwable t) {
                LOGGER.warn("Failed to clear persisted monster entries: {}", t.toString());
            }
            try {
                // Clear spawn SavedData (all dimensions)
                SpawnLocationPersistData sdata = SpawnLocationPersistData.get(server);
                sdata.clear();
                LOGGER.debug("Cleared persisted spawn locations SavedData");
            } catch (Throwable t) {
                LOGGER.warn("Failed to clear persisted spawn locations: {}", t.toString());
            }

            LOGGER.info("Cleared persisted observed drops, loot entries, monster entries, and spawn locations for all dimensions");
        } else {
            LOGGER.warn("Cannot clear persisted observed drops data: server is null");
        }
    }

    /**
     * Populate SavedData with essential data: loot entries (datapack), monster snapshots, spawn locations
     * and dimension-entity compatibility.
     */
    public static void populatePersistedData(MinecraftServer server, boolean force) {
        // A null server makes population a no-op.
        if (server == null) return;
        try {
            // Choose any loaded level as reference (overworld if available)
            ServerLevel overworld = server.m_129783_();
            // Falls back to the first loaded level when there is no overworld. With no levels at
            // all, the monster snapshot step is skipped.
            if (overworld == null) {
                for (ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
            }

            // 1) Persist datapack loot for all known entities (guard overwrite unless force)
            int lootPersisted = 0;
            try {
                EntityLootPersistData lootData = EntityLootPersistData.get(server);
                for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                    // Each entity has its own try, so one failing entity is skipped without
                    // counting and the loop continues.
                    try {
                        if (!BestiaryLootManager.hasLootForEntity(et)) continue;
                        List<LootItemEntry> entries = BestiaryLootManager.getLootForEntity(et);
                        boolean override = BestiaryLootManager.isLootOverrideEnabled(et);
                        // Without force, entities that already have persisted loot are skipped.
                        // With force, datapack loot overwrites them.
                        if (!force) {
                            // Evitar sobrescribir agregados existentes con datapack
                            var existing = lootData.getAsLootItemEntries(et);
                            if (!existing.isEmpty()) continue;
                        }
                        // Null datapack entries are stored as an empty list.
                        lootData.putDatapackLoot(et, entries != null ? entries : Collections.emptyList(), override);
                        lootPersisted++;
                    } catch (Throwable ignored) {}
                }
                if (lootPersisted > 0) LOGGER.info("Bestiary populate: persisted datapack loot for {} entities", lootPersisted);
            } catch (Throwable t) { LOGGER.warn("Populate datapack loot failed: {}", t.toString()); }

            // 2) Persist monster snapshots (lite)
            try {
                if (overworld != null) {
                    // Called for its side effect of ensuring lite snapshots exist. Only the list
                    // size is used here.
                    List<MonsterEntry> list = getFastMonsterEntries(overworld);
                    LOGGER.info("Bestiary populate: ensured {} lite monster snapshots", list.size());
                }
            } catch (Throwable t) { LOGGER.warn("Populate monster snapshots failed: {}", t.toString()); }

            // 3) Persist spawn location entries from datapacks across dimensions
            int spCount = 0;
            try {
                SpawnLocationPersistData sdata = SpawnLocationPersistData.get(server);
                // The same datapack spawn info is stored once per level, so the count is levels
                // times entities with spawn locations. Example: 3 levels and 10 such entities log
                // 30.
                for (ServerLevel lvl : server.m_129785_()) {
                    for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                        try {
                            if (!com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.hasSpawnLocationsForEntity(et)) continue;
                            var info = com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.getSpawnLocationsForEntity(et);
                            if (info == null) continue;
                            sdata.put(lvl, et, info);
                            spCount++;
                        } catch (Throwable ignored) {}
                    }
                }
                if (spCount > 0) LOGGER.info("Bestiary populate: persisted {} spawn location entries from datapacks across dimensions", spCount);
            } catch (Throwable t) { LOGGER.warn("Populate spawn locations failed: {}", t.toString()); }

            // 4) Precompute dimension-entity compatibility heuristics and persist spawnable pairs
            int compatMarked = 0;
            try {
                DimensionEntityCompatData compat = DimensionEntityCompatData.get(server);
                for (ServerLevel lvl : server.m_129785_()) {
                    String dimId = lvl.m_46472_().m_135782_().toString();
                    for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                        try {
                            ResourceLocation entKey = ForgeRegistries.ENTITY_TYPES.getKey(et);
                            // Entity types without a registry key cannot be stored and are
                            // skipped.
                            if (entKey == null) continue;
                            boolean can = false;
                            // An entity counts as spawnable in a dimension if datapacks give it
                            // spawn locations. Failing that, it counts if it is a boss, a monster
                            // in that level, or has a loot table other than
                            // BuiltInLootTables.f_78712_. Each check defaults to false if it
                            // throws.
                            if (BestiarySpawnLocationManager.hasSpawnLocationsForEntity(et)) {
                                can = true;
                            } else {
                                boolean boss = false, monster = false, hasLoot = false;
                                try { boss = isBossEntity(et); } catch (Throwable ignored) {}
                                try { monster = isMonster(et, lvl); } catch (Throwable ignored) {}
                                try {
                                    ResourceLocation tableId = et.m_20677_();
                                    hasLoot = tableId != null && !tableId.equals(BuiltInLootTables.f_78712_);
                                } catch (Throwable ignored) {}
                                if (boss || monster || hasLoot) can = true;
                            }
                            // Only positive pairs are written. An entity that fails every check is
                            // not recorded as false, and a pair marked earlier is never cleared
                            // here.
                            if (can) {
                                compat.put(dimId, entKey.toString(), true);
                                compatMarked++;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                if (compatMarked > 0) LOGGER.info("Bestiary populate: marked {} dimension-entity compatibility pairs as spawnable", compatMarked);
            } catch (Throwable t) { LOGGER.warn("Populate dimension compatibility failed: {}", t.toString()); }

        } catch (Throwable t) {
            LOGGER.warn("populatePersistedData encountered an error: {}", t.toString());
        }
    }
}
