package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Handles the collecting, filtering, and caching of entity data (loot and dimension compatibility).
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Clears the in-memory dimension-entity compatibility cache and the performance counters.
     */
    public static void invalidateDimensionEntityCompatibilityCache() {
        // The performance counters are cleared together with the cache, so statistics afterwards
        // describe only work done since invalidation.
        LOGGER.info("Invalidating dimension-entity compatibility cache (RAM only)");
        DIMENSION_ENTITY_COMPATIBILITY_CACHE.clear();
        CACHE_HITS.clear();
        CACHE_MISSES.clear();
        DIMENSION_PROCESSING_TIMES.clear();
        ENTITIES_PROCESSED.clear();
        ENTITY_PROCESSING_TIMES.clear();
        ENTITIES_PER_SECOND.clear();
    }

    /**
     * Clears RAM first, then the persisted SavedData. A null server only clears RAM, and failures
     * are logged so invalidation never throws.
     */
    public static void invalidateDimensionEntityCompatibilityCache(MinecraftServer server) {
        invalidateDimensionEntityCompatibilityCache();
        if (server != null) {
            try {
                DimensionEntityCompatData.get(server).clear();
                LOGGER.info("Cleared persisted dimension-entity compatibility SavedData as part of invalidation");
            } catch (Throwable t) {
                LOGGER.warn("Failed clearing persisted dimension-entity compatibility data: {}", t.toString());
            }
        }
    }
    
    // Performance tracking fields
    private static final Map<String, Integer> CACHE_HITS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CACHE_MISSES = new ConcurrentHashMap<>();
    private static final Map<String, Long> DIMENSION_PROCESSING_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ENTITIES_PROCESSED = new ConcurrentHashMap<>();
    private static final Map<String, Long> ENTITY_PROCESSING_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ENTITIES_PER_SECOND = new ConcurrentHashMap<>();
    
    // Debug logging configuration
    private static boolean DEBUG_MODE = false;
    private static int MAX_DEBUG_LOG_ENTRIES = 100;
    private static int debugLogCount = 0;
    
    /**
     * Set debug mode for entity data provider.
     * 
     * @param enabled True to enable debug mode, false to disable
     */
    public static void setDebugMode(boolean enabled) {
        DEBUG_MODE = enabled;
        LOGGER.info("Debug mode {}", enabled ? "enabled" : "disabled");
        
        // Reset debug log count when enabling debug mode
        if (enabled) {
            // The count only resets when enabling, so disabling and re-enabling restores the full
            // debug budget.
            debugLogCount = 0;
        }
    }
    
    /**
     * Set maximum number of debug log entries to prevent excessive logging.
     * 
     * @param maxEntries Maximum number of debug log entries
     */
    public static void setMaxDebugLogEntries(int maxEntries) {
        MAX_DEBUG_LOG_ENTRIES = maxEntries;
        LOGGER.info("Max debug log entries set to {}", maxEntries);
    }
    
    /**
     * Log a debug message if debug mode is enabled and maximum entries not reached.
     * 
     * @param message The log message
     * @param args Optional arguments for formatting
     */
    private static void debugLog(String message, Object... args) {
        // A limit of zero or less suppresses all debug output.
        if (DEBUG_MODE && debugLogCount < MAX_DEBUG_LOG_ENTRIES) {
            LOGGER.debug(message, args);
            debugLogCount++;
            
            // The warning fires once, when the count reaches the limit exactly. If the limit is
            // lowered below the current count, logging stops without a warning.
            if (debugLogCount == MAX_DEBUG_LOG_ENTRIES) {
                LOGGER.warn("Maximum number of debug log entries ({}) reached. Further debug logs will be suppressed.", MAX_DEBUG_LOG_ENTRIES);
            }
        }
    }

    /**
     * Records one processed entity for a dimension and updates its processing rate.
     *
     * @param dimensionId The dimension ID
     * @param processingTime Processing time in nanoseconds
     */
    private static void trackEntityProcessing(String dimensionId, long processingTime) {
        ENTITIES_PROCESSED.merge(dimensionId, 1, Integer::sum);
        ENTITY_PROCESSING_TIMES.merge(dimensionId, processingTime, Long::sum);
        int entitiesProcessed = ENTITIES_PROCESSED.getOrDefault(dimensionId, 0);
        long totalProcessingTime = ENTITY_PROCESSING_TIMES.getOrDefault(dimensionId, 0L);
        // The guard avoids dividing by zero, since a nanoTime delta can be 0. The rate is
        // recomputed from totals on every call rather than averaged.
        if (totalProcessingTime > 0) {
            // The rate is entities per second from the running totals; the long literal keeps the
            // multiply from overflowing int. For example, 4 entities in 2,000,000 ns gives 4 * 1e9
            // / 2e6 = 2000.
            int entitiesPerSecond = (int) (entitiesProcessed * 1_000_000_000L / totalProcessingTime);
            ENTITIES_PER_SECOND.put(dimensionId, entitiesPerSecond);
        }
    }
    
    // Maximum number of entities to process per dimension
    private static final int MAX_ENTITIES_PER_DIMENSION = 100;
    
    // Cache for entity-dimension compatibility to avoid repeated spawn location checks with LRU work
    private static final Map<String, Map<String, Boolean>> DIMENSION_ENTITY_COMPATIBILITY_CACHE = new ConcurrentHashMap<>();

    private static Map<String, Boolean> newCompatLRUMap() {
        // A configured limit of zero or less falls back to 512 entries per dimension.
        final int cap = Config.maxCompatCacheEntriesPerDimension > 0 ? Config.maxCompatCacheEntriesPerDimension : 512;
        // Passing true for access order makes this an LRU: every read or write moves the key to
        // the tail, and removeEldestEntry drops the head once size() passes cap. The initial
        // capacity is capped at 256 so a large cap does not preallocate a big table up front.
        LinkedHashMap<String, Boolean> lru = new LinkedHashMap<String, Boolean>(Math.min(cap, 256), 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > cap;
            }
        };
        // Access order is on, so even get() reorders entries and changes the map's structure; the
        // synchronized wrapper keeps concurrent lookups from corrupting the LRU links.
        return Collections.synchronizedMap(lru);
    }
    
    /**
     * Check if an entity type can spawn in a specific dimension using persistent SavedData for fast lookups.
     * This avoids repeated spawn location checks that can be expensive.
     * 
     * @param entityType The entity type to check
     * @param serverLevel The server level to check
     * @return True if the entity can spawn in the dimension, false otherwise
     */
    private static boolean canSpawnInDimension(EntityType<?> entityType, ServerLevel serverLevel) {
        long startTime = System.nanoTime();
        
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        ResourceLocation dimensionId = serverLevel.m_46472_().m_135782_();
        
        // A missing id returns false without caching or counting it as a hit or miss, so the same
        // type is looked up again next time.
        if (entityId == null || dimensionId == null) {
            return false;
        }
        
        String entityIdStr = entityId.toString();
        String dimensionIdStr = dimensionId.toString();
        
        // Hot path: in-memory cache (per dimension LRU)
        Map<String, Boolean> entityCompatibilityCache = DIMENSION_ENTITY_COMPATIBILITY_CACHE
                .computeIfAbsent(dimensionIdStr, k -> newCompatLRUMap());
        
        // A hit returns before any timing is recorded, so only computed results add to
        // DIMENSION_PROCESSING_TIMES and the per-entity counters.
        if (entityCompatibilityCache.containsKey(entityIdStr)) {
            boolean compatible = entityCompatibilityCache.get(entityIdStr);
            CACHE_HITS.merge(dimensionIdStr, 1, Integer::sum);
            debugLog("Using cached compatibility for entity {} in dimension {}: {}", entityIdStr, dimensionIdStr, compatible);
            return compatible;
        }

        // Try persisted compatibility level if present
        try {
            // This is the second cache layer. A persisted answer is promoted into the RAM LRU and
            // counted as a hit. Any failure here is only logged, and the result is computed as if
            // nothing was stored.
            DimensionEntityCompatData compatData = DimensionEntityCompatData.get(serverLevel.m_7654_());
            Boolean persisted = compatData.get(dimensionIdStr, entityIdStr);
            if (persisted != null) {
                entityCompatibilityCache.put(entityIdStr, persisted);
                CACHE_HITS.merge(dimensionIdStr, 1, Integer::sum);
                debugLog("Using persisted compatibility for entity {} in dimension {}: {}", entityIdStr, dimensionIdStr, persisted);
                return persisted;
            }
        } catch (Throwable t) {
            debugLog("Failed to read persisted compat for {} in {}: {}", entityIdStr, dimensionIdStr, t.toString());
        }
        
        // Cache miss - need to compute
        CACHE_MISSES.merge(dimensionIdStr, 1, Integer::sum);
        
        // For boss entities, be more permissive - they might be special cases
        if (isBossEntity(entityType)) {
            // The boss path caches and persists true but returns before timing, so boss lookups
            // never appear in processing statistics.
            debugLog("Boss entity {} allowed in any dimension (permissive mode)", entityIdStr);
            entityCompatibilityCache.put(entityIdStr, true);
            try { DimensionEntityCompatData.get(serverLevel.m_7654_()).put(dimensionIdStr, entityIdStr, true); } catch (Throwable ignored) {}
            return true;
        }
        
        MobCategory category = entityType.m_20674_();
        // Prefer real spawn indicators when available
        SpawnLocationInfo spawnLocations = EntityDataServerHelper.getServerSideSpawnLocations(entityType, serverLevel, category);
        // A null result is treated the same as an empty one: no spawn signal.
        boolean canSpawn = spawnLocations != null && !spawnLocations.getAllLocations().isEmpty();
        // Fallback permissive policy: if no spawn signal is found but the entity is monster-like or has a loot table, include it
        if (!canSpawn) {
            boolean isMonsterType = false;
            // If the monster check throws, it counts as not a monster, so the loot table test
            // alone decides.
            try { isMonsterType = isMonster(entityType, serverLevel); } catch (Throwable ignored) {}
            boolean hasLootTable = false;
            try {
                ResourceLocation tableId = entityType.m_20677_();
                // Any loot table id other than BuiltInLootTables.f_78712_ counts as having a loot
                // table.
                hasLootTable = tableId != null && !tableId.equals(BuiltInLootTables.f_78712_);
            } catch (Throwable ignored) {}
            if (isMonsterType || hasLootTable) {
                canSpawn = true;
                debugLog("Permissive include for {} in {} (monsterType={}, hasLootTable={})", entityIdStr, dimensionIdStr, isMonsterType, hasLootTable);
            }
        }
        
        // Persist and cache result
        entityCompatibilityCache.put(entityIdStr, canSpawn);
        // A persist failure leaves the RAM entry in place and does not change the returned result.
        try { DimensionEntityCompatData.get(serverLevel.m_7654_()).put(dimensionIdStr, entityIdStr, canSpawn); } catch (Throwable t) { debugLog("Failed to persist compat for {} in {}: {}", entityIdStr, dimensionIdStr, t.toString()); }

        long endTime = System.nanoTime();
        long processingTime = endTime - startTime;
        DIMENSION_PROCESSING_TIMES.merge(dimensionIdStr, processingTime, Long::sum);
        // canSpawnInDimension also feeds trackEntityProcessing. ENTITIES_PROCESSED therefore
        // counts compatibility computations as well as loot generation for the same dimension.
        trackEntityProcessing(dimensionIdStr, processingTime);
        
        debugLog("Entity {} {} allowed for loot in dimension {}", entityIdStr, canSpawn ? "is" : "is not", dimensionIdStr);
        return canSpawn;
    }
    
    /**
     * Check if an entity type is a boss entity.
     * 
     * @param entityType The entity type to check
     * @return True if it's a boss entity, false otherwise
     */
    private static boolean isBossEntity(EntityType<?> entityType) {
        try {
            // Any Throwable from RankUtils, including a missing class, switches to the local
            // heuristics below.
            return RankUtils.isBossType(entityType);
        } catch (Throwable ignored) {
            // Fallback to simple heuristics when RankUtils is unavailable
            if (entityType == EntityType.f_20565_ || 
                entityType == EntityType.f_20496_ || 
                entityType == EntityType.f_20563_ || 
                entityType == EntityType.f_217015_) {
                return true;
            }
            // This is a substring match on the lowercased display name, so any name containing one
            // of these words counts as a boss. A null type yields an empty name and false.
            String entityName = entityType != null ? entityType.m_20676_().getString().toLowerCase() : "";
            return entityName.contains("boss") || 
                entityName.contains("king") || 
                entityName.contains("queen") ||
                entityName.contains("lord") ||
                entityName.contains("guardian") ||
                entityName.contains("ancient") ||
                entityName.contains("elder");
        }
    }
    
/**
 * Initialize the loot cache from a server level, delegating to the server-wide
 * initialization when the server is available.
 * 
 * @param serverLevel The server level to initialize this cache from
 */
private static void initializeLootCache(ServerLevel serverLevel) {
    LOGGER.info("Initializing loot cache from server level: {}", serverLevel.m_46472_().m_135782_());
    
    // Get the server to access all server levels
    MinecraftServer server = serverLevel.m_7654_();
    // With a server, every dimension goes through the server-wide overload; only without one is
    // this single level processed.
    if (server != null) {
        // Use the single point initialization method
        initializeLootCache(server);
    } else {
        LOGGER.warn("Server not available, falling back to single dimension processing");
        // Fall back to processing just this dimension
        processLootCacheForDimension(serverLevel);
    }
}
    
    /**
     * Helper method to process a single dimension for loot cache.
     * 
     * @param serverLevel The server level to process
     */
    private static void processLootCacheForDimension(ServerLevel serverLevel) {
        long startTime = System.nanoTime();
        int[] skippedCount = {0}; // Entities that already have cache entries
        int[] processedCount = {0}; // New entities that we processed
        int[] dimensionFilteredCount = {0}; // Entities filtered out because they don't belong in this dimension
        
        // Log the dimension we're processing
        ResourceLocation dimensionId = serverLevel.m_46472_().m_135782_();
        String dimensionIdStr = dimensionId.toString();
        LOGGER.debug("Processing dimension: {} (optimized)", dimensionIdStr);
        
        // Optimization: Pre-filter entity types to process only those that might have loot in this dimension
        List<EntityType<?>> entityTypesToProcess = new ArrayList<>();
        
        // First pass: Filter entity types based on various criteria
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            try {
                // Skip entities that we've already processed
                List<LootItemEntry> existingLoot = LOOT_CACHE.get(entityType);
                // Only a non-empty cached list counts as done. Types whose loot came out empty are
                // not cached and are evaluated again on later runs.
                if (existingLoot != null && !existingLoot.isEmpty()) {
                    skippedCount[0]++;
                    continue;
                }
                
                // Skip entities that can't spawn in this dimension
                if (!canSpawnInDimension(entityType, serverLevel)) {
                    dimensionFilteredCount[0]++;
                    continue;
                }
                
                // Only process monsters
                if (isMonster(entityType, serverLevel)) {
                    entityTypesToProcess.add(entityType);
                }
            } catch (Exception e) {
                // A failure on one type is logged and the loop continues with the next.
                LOGGER.error("Unexpected error filtering entity type: {}", e.getMessage(), e);
            }
        }
        // Apply fair sampling from config for initial batch size (balanced by namespace)
    int batchSize = Config.initialLootSampleBatches;
        // Sampling only applies when there are more eligible types than the batch size. A batch
        // size of zero or less yields an empty selection whenever any type is eligible, so nothing
        // is processed.
        if (entityTypesToProcess.size() > batchSize) {
            // Group by namespace to avoid starving any mod
            Map<String, List<EntityType<?>>> byNs = new HashMap<>();
            for (EntityType<?> et : entityTypesToProcess) {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(et);
                // Types without a registry key are left out of sampling. This also keeps getKey
                // non-null in the sort comparator below.
                if (id == null) continue;
                byNs.computeIfAbsent(id.m_135827_(), k -> new ArrayList<>()).add(et);
            }

            // Sort each namespace list by id for deterministic ordering
            for (List<EntityType<?>> list : byNs.values()) {
                list.sort((a, b) -> {
                    String aId = ForgeRegistries.ENTITY_TYPES.getKey(a).toString();
                    String bId = ForgeRegistries.ENTITY_TYPES.getKey(b).toString();
                    return aId.compareTo(bId);
                });
            }

            List<String> namespaces = new ArrayList<>(byNs.keySet());
            // Put 'minecraft' first if present for a stable, sensible priority
            namespaces.sort((a, b) -> {
                // minecraft sorts first, then the remaining namespaces alphabetically.
                if (a.equals("minecraft") && !b.equals("minecraft")) return -1;
                if (!a.equals("minecraft") && b.equals("minecraft")) return 1;
                return a.compareTo(b);
            });

            List<EntityType<?>> fairSelection = new ArrayList<>(batchSize);
            int picked = 0;
            int nsIndex = 0;
            Map<String, Integer> cursors = new HashMap<>();
            for (String ns : namespaces) cursors.put(ns, 0);

            // Round-robin over namespaces, one type per turn, until batchSize types are picked.
            // For example, with minecraft holding 3 types, "a" holding 1, "b" holding 2 and a
            // batch of 4, the picks are minecraft#0, a#0, b#0, minecraft#1.
            while (picked < batchSize && !namespaces.isEmpty()) {
                boolean advanced = false;
                String ns = namespaces.get(nsIndex);
                List<EntityType<?>> list = byNs.get(ns);
                int cursor = cursors.get(ns);
                if (cursor < list.size()) {
                    fairSelection.add(list.get(cursor));
                    cursors.put(ns, cursor + 1);
                    picked++;
                    advanced = true;
                }
                nsIndex = (nsIndex + 1) % namespaces.size();
                // Safety: if nothing was added, stop once every namespace is exhausted
                if (!advanced) {
                    // check if any namespace has remaining
                    boolean anyLeft = false;
                    for (String n : namespaces) {
                        if (cursors.get(n) < byNs.get(n).size()) { anyLeft = true; break; }
                    }
                    if (!anyLeft) break;
                }
            }
            LOGGER.info("Limiting processing to {} out of {} eligible entities for dimension {} (balanced across {} namespaces)", fairSelection.size(), entityTypesToProcess.size(), dimensionIdStr, namespaces.size());
            entityTypesToProcess = fairSelection;
        }
        
        // Second pass: Process the filtered entity types
        for (EntityType<?> entityType : entityTypesToProcess) {
            try {
                // Skip entities that we've already processed (double-check)
                List<LootItemEntry> existingLoot = LOOT_CACHE.get(entityType);
                // A type may have been cached since the first pass, so the check is repeated.
                if (existingLoot != null && !existingLoot.isEmpty()) {
                    skippedCount[0]++;
                    continue;
                }
                
                // Get entity name for logging
                String entityName = entityType.m_20676_().getString();
                ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                
                debugLog("Generating loot cache for entity: {} ({}) in dimension: {}", entityName, entityId, dimensionIdStr);
                
                // Begin performance tracking for this entity
                long entityStartTime = System.nanoTime();
                
                // Generate loot entries for this entity
                List<LootItemEntry> lootEntries = new ArrayList<>();
                List<LootItemEntry> datapackEntries = new ArrayList<>();
                
                // If datapack override is enabled for this entity, prefer JSON entries
                boolean overrideEnabled = false;
                try {
                    overrideEnabled = com.jalnevex.araxers_bestiary.data.BestiaryLootManager.isLootOverrideEnabled(entityType);
                } catch (Exception ignored) {}

                // With an override and non-empty JSON loot, table loot is never generated. The
                // continue also skips trackEntityProcessing, so these types are not timed. Empty
                // JSON falls through to the normal table-plus-datapack path.
                if (overrideEnabled) {
                    List<LootItemEntry> jsonLoot = com.jalnevex.araxers_bestiary.data.BestiaryLootManager.getLootForEntity(entityType);
                    if (jsonLoot != null && !jsonLoot.isEmpty()) {
                        // Use only JSON-provided entries and skip loot tables
                        lootEntries.addAll(jsonLoot);
                        // Register and cache
                        LOOT_CACHE.put(entityType, lootEntries);
                        bumpLootVersion(entityType);
                        processedCount[0]++;
                        LOGGER.debug("Cached {} datapack override loot entries for {}", lootEntries.size(), entityName);
                        continue;
                    } else {
                        LOGGER.warn("Datapack override is enabled for {} but no entries found; continuing with loot tables", entityName);
                    }
                }

                // Generate loot entries from loot tables (primary source)
                try {
                    List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(entityType, serverLevel);
                    if (!tableLoot.isEmpty()) {
                        LOGGER.debug("Generated {} loot entries from table for entity: {}", tableLoot.size(), entityId);
                        lootEntries.addAll(tableLoot);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to generate loot entries from table for {}: {}", entityId, e.getMessage(), e);
                }

                // Load datapack-defined entries for this entity (always read for merge)
                try {
                    // Datapack entries are read even without an override so they can fill gaps
                    // left by the loot table.
                    if (com.jalnevex.araxers_bestiary.data.BestiaryLootManager.hasLootForEntity(entityType)) {
                        List<LootItemEntry> jsonLoot = com.jalnevex.araxers_bestiary.data.BestiaryLootManager.getLootForEntity(entityType);
                        if (jsonLoot != null && !jsonLoot.isEmpty()) {
                            datapackEntries.addAll(jsonLoot);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Failed loading datapack entries for {}: {}", entityId, e.getMessage());
                }

                // Merge datapack entries with loot table entries as fallback
                if (!lootEntries.isEmpty() && !datapackEntries.isEmpty()) {
                    // Create a map of items from loot table for quick lookup
                    Map<Item, LootItemEntry> lootTableItemMap = new HashMap<>();
                    for (LootItemEntry entry : lootEntries) {
                        // Duplicate table items overwrite each other only in this lookup map;
                        // lootEntries itself keeps all of them.
                        lootTableItemMap.put(entry.itemStack().m_41720_(), entry);
                    }
                    
                    // Only add datapack entries that don't already exist in loot table
                    for (LootItemEntry datapackEntry : datapackEntries) {
                        Item item = datapackEntry.itemStack().m_41720_();
                        if (!lootTableItemMap.containsKey(item)) {
                            lootEntries.add(datapackEntry);
                        }
                    }
                } else if (lootEntries.isEmpty() && !datapackEntries.isEmpty()) {
                    // If no loot table entries, use datapack entries
                    lootEntries.addAll(datapackEntries);
                }
                
                // Store the loot entries in the cache only if there are any
                if (!lootEntries.isEmpty()) {
                    // Store the loot entries in the cache
                    LOOT_CACHE.put(entityType, lootEntries);
                    bumpLootVersion(entityType);
                    processedCount[0]++;
                    LOGGER.debug("Cached {} loot entries for {} in dimension {}", lootEntries.size(), entityName, dimensionIdStr);
                } else {
                    // Even if no loot entries, count as processed
                    processedCount[0]++;
                    debugLog("No loot entries to cache for {} in dimension {}", entityName, dimensionIdStr);
                }
                
                // End performance tracking for this entity
                long entityEndTime = System.nanoTime();
                long entityProcessingTime = entityEndTime - entityStartTime;
                trackEntityProcessing(dimensionIdStr, entityProcessingTime);
            } catch (Exception e) {
                LOGGER.error("Failed to cache loot for {}: {}", entityType.m_20675_(), e.getMessage(), e);
            }
        }
        
        // Log summary with performance metrics
        long endTime = System.nanoTime();
        // Integer division to milliseconds truncates; runs under 1 ms report 0.
        long processingTime = endTime - startTime;
        
        // The total leaves out non-monster types and types dropped by sampling, so the percentages
        // are relative only to processed, skipped and filtered types. For example, 20 processed,
        // 30 skipped and 50 filtered gives 30%, 50% and 80%.
        int totalEntities = processedCount[0] + skippedCount[0] + dimensionFilteredCount[0];
        float cacheEfficiency = totalEntities > 0 ? (float) skippedCount[0] / totalEntities * 100 : 0;
        float dimensionFilterEfficiency = totalEntities > 0 ? (float) dimensionFilteredCount[0] / totalEntities * 100 : 0;
        float totalEfficiency = totalEntities > 0 ? (float) (skippedCount[0] + dimensionFilteredCount[0]) / totalEntities * 100 : 0;
        
        LOGGER.info("Dimension {}: Processed {} entities, skipped {} entities that were already in cache ({}% cache efficiency), " +
                "filtered {} entities that don't belong in this dimension ({}% dimension filter efficiency), " +
                "total efficiency: {}%, processing time: {} ms", 
                dimensionIdStr, processedCount[0], skippedCount[0], Math.round(cacheEfficiency),
                dimensionFilteredCount[0], Math.round(dimensionFilterEfficiency), 
                Math.round(totalEfficiency), processingTime / 1_000_000);
    }

    /**
     * Returns the monster entries for the given level.
     */
    public static List<MonsterEntry> getMonsterEntries(Level level) {
        return getFastMonsterEntries(level);
    }
    
    /**
     * Log performance statistics for the loot cache.
     * This method logs detailed statistics about the performance of the loot cache.
     */
    public static void logPerformanceStatistics() {
        LOGGER.info("Performance statistics:");
        
        // Cache statistics
        int totalHits = CACHE_HITS.values().stream().mapToInt(Integer::intValue).sum();
        int totalMisses = CACHE_MISSES.values().stream().mapToInt(Integer::intValue).sum();
        int totalLookups = totalHits + totalMisses;
        float hitRate = totalLookups > 0 ? (float) totalHits / totalLookups * 100 : 0;
        
        LOGGER.info("  Cache statistics:");
        LOGGER.info("    - Total cache lookups: {}", totalLookups);
        LOGGER.info("    - Cache hits: {} ({}% hit rate)", totalHits, Math.round(hitRate));
        LOGGER.info("    - Cache misses: {}", totalMisses);
        
        // Entity processing statistics
        int totalEntitiesProcessed = ENTITIES_PROCESSED.values().stream().mapToInt(Integer::intValue).sum();
        long totalProcessingTime = ENTITY_PROCESSING_TIMES.values().stream().mapToLong(Long::longValue).sum();
        // Without any recorded processing time the rate reports 0 instead of dividing by zero.
        int averageEntitiesPerSecond = totalProcessingTime > 0 ? 
                (int) (totalEntitiesProcessed * 1_000_000_000L / totalProcessingTime) : 0;
        
        LOGGER.info("  Entity processing statistics:");
        LOGGER.info("    - Total entities processed: {}", totalEntitiesProcessed);
        LOGGER.info("    - Total processing time: {} ms", totalProcessingTime / 1_000_000);
        LOGGER.info("    - Average processing rate: {} entities/second", averageEntitiesPerSecond);
        
        // Per-dimension statistics
        LOGGER.info("  Dimension-specific statistics:");
        // Only dimensions with at least one computed miss have a processing time entry. Dimensions
        // answered entirely from cache are not listed here.
        for (String dimensionId : DIMENSION_PROCESSING_TIMES.keySet()) {
            long dimensionProcessingTime = DIMENSION_PROCESSING_TIMES.getOrDefault(dimensionId, 0L);
            int dimensionEntitiesProcessed = ENTITIES_PROCESSED.getOrDefault(dimensionId, 0);
            int dimensionEntitiesPerSecond = ENTITIES_PER_SECOND.getOrDefault(dimensionId, 0);
            int dimensionCacheHits = CACHE_HITS.getOrDefault(dimensionId, 0);
            int dimensionCacheMisses = CACHE_MISSES.getOrDefault(dimensionId, 0);
            int dimensionCacheLookups = dimensionCacheHits + dimensionCacheMisses;
            float dimensionHitRate = dimensionCacheLookups > 0 ? 
                    (float) dimensionCacheHits / dimensionCacheLookups * 100 : 0;
            
            LOGGER.info("    Dimension {}:", dimensionId);
            LOGGER.info("      - Processing time: {} ms", dimensionProcessingTime / 1_000_000);
            LOGGER.info("      - Entities processed: {}", dimensionEntitiesProcessed);
            LOGGER.info("      - Processing rate: {} entities/second", dimensionEntitiesPerSecond);
            LOGGER.info("      - Cache hit rate: {}%", Math.round(dimensionHitRate));
        }
    }
    
}
