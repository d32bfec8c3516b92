/*
 * Builds drop lists and spawn-biome lists for entity types from server-side data.
 * generateLootEntriesFromTable resolves an entity's loot table id and tries to read the table's
 * pools through reflection on the loot classes' declared fields. If that yields nothing, it
 * estimates chances by generating loot many times and counting results. It then adds items found
 * by scanning loot table JSON and Forge global loot modifier files, fills unknown chances (-1)
 * from sampling, merges duplicate items and stores the list in LOOT_TABLE_CACHE under the table
 * id. Later calls for the same table start from the cached list and rerun the sampling and
 * modifier supplements; SAMPLE_CACHE keeps sampling counts per table until clearLootTableCache
 * empties both caches. getServerSideSpawnLocations separately walks the biome registry and
 * collects the biomes whose spawn list for a category holds the entity type.
 */
package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Helper class for gathering server-side vanilla Minecraft data about entities.
 */
public class EntityDataServerHelper {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Reflection fields for loot table access
    private static Field lootTablePoolsField;
    /**
     * ensureReflectionInitialized sets these fields and lootTablePoolsField either all together or
     * not at all. Callers can therefore test one of them for null to learn whether the whole
     * reflection path is usable; processLootPool tests all five it reads.
     */
    private static Field lootPoolEntriesField;
    private static Field lootPoolRollsField;
    private static Field constantValueField;
    private static Field lootItemItemField;
    private static Field lootEntryWeightField;
    
    // Cache for loot tables to avoid repeated reflection
    private static final Map<ResourceLocation, List<LootItemEntry>> LOOT_TABLE_CACHE = new HashMap<>();
    // Aggregated sample statistics (loot table -> frequency map) for quick reuse across entities
    private static class SampleAggregate { final Map<Item,Integer> counts = new HashMap<>(); int totalBatches = 0; }
    /**
     * Keyed by resolved loot table id. Counts and batch totals keep growing across calls to
     * simulateAdditionalLootSamples, so every estimate reflects all batches sampled for that table
     * since the last clearLootTableCache. Entity types that share a table also share one
     * aggregate.
     */
    private static final Map<ResourceLocation, SampleAggregate> SAMPLE_CACHE = new HashMap<>();
    /**
     * Checked before a new table key is inserted: when the map already holds this many tables, one
     * arbitrary key is removed first, so the map never grows past this size.
     */
    private static final int MAX_SAMPLE_TABLES = 128; // prevent unbounded growth across many worlds/datapacks
    /**
     * After each sampling call, an aggregate holding more distinct items than this keeps only the
     * most frequently seen ones; the surplus with the lowest counts is dropped.
     */
    private static final int MAX_ITEMS_PER_TABLE = 64; // cap to avoid memory explosion on pathological tables
    
    // Reflection into loot internals is attempted once; on failure the fields stay null
    // and the fallback paths are used instead.
    private static volatile boolean REFLECTION_TRIED = false;
    /**
     * Becomes true only when all six field lookups and setAccessible calls succeed.
     * REFLECTION_TRIED is what stops later attempts, whether or not this flag is set.
     */
    private static volatile boolean REFLECTION_INITIALIZED = false;

    /**
     * Double-checked locking: the volatile flags allow a cheap early return, and the second check
     * inside the class lock stops two threads that both passed the first check from running the
     * lookups twice. Reflection is attempted only once per class load.
     */
    private static void ensureReflectionInitialized() {
        if (REFLECTION_INITIALIZED || REFLECTION_TRIED) return;
        synchronized (EntityDataServerHelper.class) {
            if (REFLECTION_INITIALIZED || REFLECTION_TRIED) return;
            // Set before any lookup so that a failure part way through still counts as an attempt
            // and is never retried on later calls.
            REFLECTION_TRIED = true;
            try {
                lootTablePoolsField = LootTable.class.getDeclaredField("pools");
                lootTablePoolsField.setAccessible(true);
                lootPoolEntriesField = LootPool.class.getDeclaredField("entries");
                lootPoolEntriesField.setAccessible(true);
                lootPoolRollsField = LootPool.class.getDeclaredField("rolls");
                lootPoolRollsField.setAccessible(true);
                constantValueField = ConstantValue.class.getDeclaredField("value");
                constantValueField.setAccessible(true);
                lootItemItemField = LootItem.class.getDeclaredField("item");
                lootItemItemField.setAccessible(true);
                lootEntryWeightField = LootPoolSingletonContainer.class.getDeclaredField("weight");
                lootEntryWeightField.setAccessible(true);
                // Reached only if none of the six getDeclaredField or setAccessible calls threw.
                REFLECTION_INITIALIZED = true;
                LOGGER.debug("Initialized loot reflection fields (dev environment)");
            } catch (Throwable t) {
                // Use debug-level logging to avoid noisy warnings in restricted environments; fallbacks will be used
                lootTablePoolsField = null;
                // Clearing every field here matters because lookups earlier in the try block may
                // already have assigned some fields. Without this, callers could see a mix of set
                // and null fields.
                lootPoolEntriesField = null;
                lootPoolRollsField = null;
                constantValueField = null;
                lootItemItemField = null;
                lootEntryWeightField = null;
                LOGGER.debug("Skipping direct reflection into loot internals; will use fallback path: {}", t.getMessage());
            }
        }
    }
    
    /**
     * Clears the loot table and sample caches to allow reloading.
     */
    public static void clearLootTableCache() {
        // SAMPLE_CACHE holds cumulative counts, so clearing it restarts every sampled frequency
        // from zero batches. LOOT_TABLE_CACHE entries are rebuilt on the next call for each table.
        LOGGER.debug("Clearing loot table cache ({} entries)", LOOT_TABLE_CACHE.size());
        LOOT_TABLE_CACHE.clear();
        SAMPLE_CACHE.clear();
    }
    
    /**
     * Generates loot entries for an EntityType by inspecting its loot table directly.
     * This method uses reflection to access the loot table data and extract item information.
     * 
     * @param entityType The EntityType to generate loot data for
     * @param serverLevel The server level to use for loot table access
     * @return A list of loot entries generated from the entity's loot table
     */
    public static List<LootItemEntry> generateLootEntriesFromTable(EntityType<?> entityType, ServerLevel serverLevel) {
        long startTime = System.nanoTime();
        
        // Used only for log messages; the loot logic never branches on it.
        String entityName = entityType.m_20676_().getString();
        
        // Any exception that escapes the inner handling ends here and yields an empty list, so
        // callers never receive null.
        try {
            ResourceLocation lootTableId = entityType.m_20677_();
            // In some datapack/modded setups, the default loot table can be the EMPTY placeholder
            // (minecraft:empty) which does not resolve to real drops. Additionally, some mods ship
            // conventional tables like <namespace>:entities/<entity_id>. Try to resolve that too.
            ResourceLocation resolvedLootTableId = lootTableId;
            try {
                // When the id is null or equals BuiltInLootTables.f_78712_, a conventional path is
                // built from the entity's registry key. For example, key "foo:bar" gives
                // "foo:entities/bar". If the registry has no key, the original id, possibly null,
                // is kept.
                if (resolvedLootTableId == null || resolvedLootTableId.equals(BuiltInLootTables.f_78712_)) {
                    var entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                    if (entId != null) {
                        ResourceLocation guess = ResourceLocation.m_135820_(entId.m_135827_() + ":entities/" + entId.m_135815_());
                        resolvedLootTableId = guess;
                        LOGGER.debug("Default loot table for {} was null/empty; trying conventional table path {}", entityName, resolvedLootTableId);
                    }
                }
            } catch (Throwable ignored) {}
            // Check if we already have this loot table in our cache
            if (resolvedLootTableId != null && LOOT_TABLE_CACHE.containsKey(resolvedLootTableId)) {
                // Cache hit. The cached list is never returned directly: each branch below either
                // builds a refined copy and stores it back, or returns a copy of the cached list.
                List<LootItemEntry> cachedEntries = LOOT_TABLE_CACHE.get(resolvedLootTableId);
                if (cachedEntries == null) {
                    // A present key mapped to null is treated as a table with no known drops.
                    return new ArrayList<>();
                }
                // If cached entries still contain unknown chances, try full refinement again
                if (containsUnknownChances(cachedEntries)) {
                    // Unknown-chance branch: loads the table again and applies, in order,
                    // sampling, datapack entries, global loot modifiers, extra sampling and
                    // deduplication. If the table comes back null, none of this runs and the plain
                    // cached copy is returned further down.
                    try {
                        LootTable ltCached = serverLevel.m_7654_().m_278653_().m_278676_(resolvedLootTableId);
                        if (ltCached != null) {
                            List<LootItemEntry> refined = new ArrayList<>(cachedEntries);
                            // beforeUnknown and afterUnknown bracket only the mergeSampledChances
                            // step and are used only in the debug message at the end of this
                            // branch.
                            int beforeUnknown = 0; for (LootItemEntry e: refined) if (e.hasUnknownDropChance()) beforeUnknown++;
                            // Sampling refine
                            mergeSampledChances(ltCached, serverLevel, entityType, refined);
                            int afterUnknown = 0; for (LootItemEntry e: refined) if (e.hasUnknownDropChance()) afterUnknown++;
                            // Datapack supplement on cache hit: add missing datapack entries; if the current chance is unknown (-1)
                            // and the datapack chance is known, prefer the datapack one.
                            try {
                                // Datapack entries are matched by Item. Items not yet present are
                                // appended as they are. An existing entry is replaced only when
                                // its chance is -1 and the datapack chance is known; entries with
                                // known chances keep their values.
                                if (BestiaryLootManager.hasLootForEntity(entityType)) {
                                    List<LootItemEntry> dp = BestiaryLootManager.getLootForEntity(entityType);
                                    if (dp != null && !dp.isEmpty()) {
                                        Map<Item, LootItemEntry> map = new HashMap<>();
                                        for (LootItemEntry re : refined) map.put(re.itemStack().m_41720_(), re);
                                        for (LootItemEntry de : dp) {
                                            Item it = de.itemStack().m_41720_();
                                            LootItemEntry ex = map.get(it);
                                            if (ex == null) { refined.add(de); map.put(it, de); continue; }
                                            if (ex.hasUnknownDropChance() && !de.hasUnknownDropChance()) {
                                                // Replace unknown with weighted
                                                int idx = refined.indexOf(ex);
                                                // The replacement keeps the existing stack and uses
                                                // the datapack display name unless its text is
                                                // empty. Its override flag is set when either entry
                                                // had it.
                                                if (idx >= 0) refined.set(idx, new LootItemEntry(ex.itemStack(), de.displayName().getString().isEmpty()? ex.displayName() : de.displayName(), de.dropChance(), ex.override() || de.override()));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception dpEx) {
                                LOGGER.debug("Datapack supplement on cache hit skipped for {}: {}", entityName, dpEx.getMessage());
                            }
                            // Re-run GLM supplement (it may add more entries now)
                            try {
                                int beforeGLM = refined.size();
                                supplementFromGlobalLootModifiers(resolvedLootTableId, serverLevel, entityType, refined, new HashSet<>());
                                if (refined.size() > beforeGLM) {}
                            } catch (Exception glmEx) {
                                LOGGER.debug("GLM supplement on cache hit skipped for {}: {}", entityName, glmEx.getMessage());
                            }
                            // Additional sampling supplement on cache hit
                            try {
                                // Clamps the configured batch count to 1..300, with 0 or less
                                // meaning 50, and then takes a third of it bounded to 20..100.
                                // Examples: 150 gives 50, 30 gives 20 because 10 is raised to the
                                // minimum, and 300 gives 100.
                                int batches = Config.initialLootSampleBatches; if (batches <= 0) batches = 50; if (batches > 300) batches = 300;
                                int suppBatches = Math.max(20, Math.min(100, batches / 3));
                                List<LootItemEntry> sampled = simulateAdditionalLootSamples(entityType, serverLevel, suppBatches);
                                if (sampled != null && !sampled.isEmpty()) {
                                    Set<Item> present = new HashSet<>(); for (LootItemEntry e: refined) present.add(e.itemStack().m_41720_());
                                    // Sampled items are only appended when their Item is absent;
                                    // chances already on the list, known or unknown, are not
                                    // touched by this step.
                                    int added=0; for (LootItemEntry se: sampled) { if (!present.contains(se.itemStack().m_41720_())) { refined.add(se); present.add(se.itemStack().m_41720_()); added++; } }
                                    if (added>0) LOGGER.debug("Supplemented {} sampled items on cache hit for {} (loot table: {})", added, entityName, resolvedLootTableId);
                                }
                            } catch (Exception sampEx) {
                                LOGGER.debug("Sampling supplement on cache hit skipped for {}: {}", entityName, sampEx.getMessage());
                            }
                            // Duplicates that the supplements may have produced are merged before
                            // the list is stored. A copy is cached, so callers that change the
                            // returned list do not change the cache.
                            refined = deduplicateAndNormalize(refined);
                            LOOT_TABLE_CACHE.put(resolvedLootTableId, new ArrayList<>(refined));
                            LOGGER.debug("Updated cached loot entries for {} (loot table: {}) after full refinement (unknown {} -> {})", entityName, resolvedLootTableId, beforeUnknown, afterUnknown);
                            return refined;
                        }
                    } catch (Exception ex) {
                        // On failure, the code falls through to returning a copy of the unrefined
                        // cached list.
                        LOGGER.debug("Failed to refine cached loot entries for {}: {}", entityName, ex.getMessage());
                    }
                } else {
                    // Even if no unknowns originally, still attempt GLM + sampling supplements to catch conditioned additions
                    try {
                        // Branch for cached lists with no unknown chances. It differs from the one
                        // above in three ways: there is no datapack merge, sampling runs only if
                        // the table loads, and the GLM and sampling supplements run even when the
                        // table is null.
                        List<LootItemEntry> enriched = new ArrayList<>(cachedEntries);
                        LootTable ltCached = serverLevel.m_7654_().m_278653_().m_278676_(resolvedLootTableId);
                        if (ltCached != null) mergeSampledChances(ltCached, serverLevel, entityType, enriched);
                        try {
                            int beforeGLM = enriched.size();
                            supplementFromGlobalLootModifiers(resolvedLootTableId, serverLevel, entityType, enriched, new HashSet<>());
                            if (enriched.size() > beforeGLM) LOGGER.debug("Supplemented {} GLM items on cache hit for {} (loot table: {})", enriched.size()-beforeGLM, entityName, resolvedLootTableId);
                        } catch (Exception glmEx) {
                            LOGGER.debug("GLM supplement on cache hit skipped for {}: {}", entityName, glmEx.getMessage());
                        }
                        try {
                            // Same clamping as the unknown-chance branch: for example, a
                            // configured 90 gives 30 supplementary batches.
                            int batches = Config.initialLootSampleBatches; if (batches <= 0) batches = 50; if (batches > 300) batches = 300;
                            int suppBatches = Math.max(20, Math.min(100, batches / 3));
                            List<LootItemEntry> sampled = simulateAdditionalLootSamples(entityType, serverLevel, suppBatches);
                            if (sampled != null && !sampled.isEmpty()) {
                                Set<Item> presentSet = new HashSet<>(); for (LootItemEntry e: enriched) presentSet.add(e.itemStack().m_41720_());
                                int added=0; for (LootItemEntry se: sampled) { if (!presentSet.contains(se.itemStack().m_41720_())) { enriched.add(se); presentSet.add(se.itemStack().m_41720_()); added++; } }
                                if (added>0) LOGGER.debug("Supplemented {} sampled items on cache hit for {} (loot table: {})", added, entityName, resolvedLootTableId);
                            }
                        } catch (Exception sampEx) {
                            LOGGER.debug("Sampling supplement on cache hit skipped for {}: {}", entityName, sampEx.getMessage());
                        }
                        enriched = deduplicateAndNormalize(enriched);
                        LOOT_TABLE_CACHE.put(resolvedLootTableId, new ArrayList<>(enriched));
                        LOGGER.debug("Updated cached loot entries for {} (loot table: {}) after sampling refinement on cache hit", entityName, resolvedLootTableId);
                        // Every successful pass through this branch rewrites the cache entry.
                        // Repeated calls therefore keep adding sampled items, and SAMPLE_CACHE
                        // counts keep growing.
                        return enriched;
                    } catch (Exception ex) {
                        LOGGER.debug("Sampling refinement on cache hit failed for {}: {}", entityName, ex.getMessage());
                    }
                }
                // Reached only when refinement found no table or threw an exception; the stored
                // list is left as it was.
                LOGGER.debug("Using cached loot entries for entity: {} (loot table: {})", entityName, resolvedLootTableId);
                return new ArrayList<>(cachedEntries);
            }
            
            LOGGER.debug("Generating loot entries for entity: {} from loot table: {}", entityName, resolvedLootTableId);
            
            // Cache miss. This list collects entries from reflection or fallbacks and is then
            // extended by JSON, GLM and sampling before it is cached.
            List<LootItemEntry> lootEntries = new ArrayList<>();
            
            try {
                // Get the loot table for this entity (prefer resolved candidate)
                LootTable lootTable = resolvedLootTableId != null ? serverLevel.m_7654_().m_278653_().m_278676_(resolvedLootTableId) : null;
                
                // Check if the loot table exists
                if (lootTable != null) {
                    // Extract information from the loot table using reflection or alternative methods
                    try {
                        // Prepare reflection only if available; otherwise use fallback path
                        ensureReflectionInitialized();
                        // After ensureReflectionInitialized, a non-null lootTablePoolsField means
                        // every reflection field is set.
                        if (lootTablePoolsField != null) {
                            // Extract information from the loot table using reflection
                            try {
                                // Get the pools from the loot table
                                List<LootPool> pools = (List<LootPool>) lootTablePoolsField.get(lootTable);
                                
                                // A table with an empty pool list adds nothing here and is then
                                // handled by the random-sampling step below.
                                if (pools != null && !pools.isEmpty()) {
                                    // Process each loot pool
                                    int poolsProcessed = 0;
                                    // Each pool is processed on its own, so an exception in one
                                    // pool does not stop the others. Entries added before the
                                    // failure stay on the list.
                                    for (LootPool pool : pools) {
                                        try {
                                            int entriesBefore = lootEntries.size();
                                            processLootPool(pool, lootEntries);
                                            int entriesAfter = lootEntries.size();
                                            
                                            // poolsProcessed counts only pools that added at least
                                            // one entry, so the log ratio can be lower than the
                                            // pool count when pools hold no item entries.
                                            if (entriesAfter > entriesBefore) {
                                                poolsProcessed++;
                                            }
                                        } catch (Exception e) {
                                            LOGGER.debug("Error processing loot pool for entity {}: {}", entityName, e.getMessage());
                                        }
                                    }
                                    LOGGER.debug("Processed {}/{} loot pools for entity: {}", poolsProcessed, pools.size(), entityName);
                                } else {
                                    LOGGER.debug("No loot pools found for entity: {}", entityName);
                                }
                            } catch (IllegalAccessException e) {
                                // Reading the pools field failed at runtime, so the sampling, JSON
                                // and GLM fallback fills the list instead.
                                LOGGER.debug("Failed to access loot pools for entity {}: {}", entityName, e.getMessage());
                                fallbackToCommonDrops(lootTable, serverLevel, lootEntries, entityType);
                            }
                        } else {
                            LOGGER.debug("Reflection fields not initialized, using fallback method for entity: {}", entityName);
                            fallbackToCommonDrops(lootTable, serverLevel, lootEntries, entityType);
                        }
                        
                        // If there were no explicit pool entries, use random fallback sampling on the obtained loot table
                        if (lootEntries.isEmpty()) {
                            LOGGER.debug("No loot entries extracted for entity {}, using random fallback sampling", entityName);
                            // Sampling runs on the table that was already loaded. This covers
                            // pools that hold only non-item entries, which processLootPool skips.
                            fallbackToRandomLoot(lootTable, serverLevel, lootEntries);
                        }
                    } catch (Exception e) {
                        // A ClassCastException from the pools cast, or any other failure in the
                        // extraction, also leads to the combined fallback.
                        LOGGER.error("Error processing loot table for entity {}: {}", entityName, e.getMessage());
                        fallbackToCommonDrops(lootTable, serverLevel, lootEntries, entityType);
                    }
                } else {
                    LOGGER.debug("Loot table is null for entity: {}", entityName);
                    // A null table is passed on, and fallbackToCommonDrops tries to resolve and
                    // load the table again from the entity type.
                    fallbackToCommonDrops(null, serverLevel, lootEntries, entityType);
                }
                
                // Cache non-empty results; otherwise try JSON inspection (controlled by config)
                if (!lootEntries.isEmpty() && resolvedLootTableId != null) {
                    // This early cache entry is overwritten at the end of the method with the
                    // deduplicated, refined list.
                    LOOT_TABLE_CACHE.put(resolvedLootTableId, new ArrayList<>(lootEntries));
                    LOGGER.debug("Cached {} loot entries for entity {} (loot table: {})", lootEntries.size(), entityName, resolvedLootTableId);
                } else {
                    // JSON inspection runs only when nothing was extracted so far; it is also
                    // gated by Config.enableLootJsonInspectionFallback inside the called method.
                    try {
                        // Attempt JSON-based extraction (this may discover items referenced by nested tables)
                        if (resolvedLootTableId != null) {
                            int before = lootEntries.size();
                            extractItemsFromLootTableJson(resolvedLootTableId, serverLevel, lootEntries, new HashSet<>());
                            int added = lootEntries.size() - before;
                            if (added > 0) {
                                LOOT_TABLE_CACHE.put(resolvedLootTableId, new ArrayList<>(lootEntries));
                                LOGGER.debug("Extracted {} loot entries for entity {} via JSON inspection (loot table: {})", added, entityName, resolvedLootTableId);
                            } else {
                                LOGGER.debug("No loot entries generated for entity: {}", entityName);
                            }
                        } else {
                            LOGGER.debug("No loot entries generated for entity: {}", entityName);
                        }
                    } catch (Exception jsonEx) {
                        LOGGER.debug("JSON inspection failed for {}: {}", entityName, jsonEx.getMessage());
                    }
                }

                // Attempt to supplement with Global Loot Modifiers when present
                try {
                    // GLM additions enter with chance -1. The mergeSampledChances step that
                    // follows is what can replace that -1 with an observed frequency.
                    if (resolvedLootTableId != null) {
                        int beforeGLM = lootEntries.size();
                        supplementFromGlobalLootModifiers(resolvedLootTableId, serverLevel, entityType, lootEntries, new HashSet<>());
                        int addedGLM = lootEntries.size() - beforeGLM;
                        if (addedGLM > 0) {
                            LOGGER.debug("Supplemented {} items via Global Loot Modifiers for {}", addedGLM, entityName);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.debug("GLM supplement skipped for {}: {}", entityName, ex.getMessage());
                }

                // After optional JSON/GLM supplements, refine chance info via random sampling.
                // Strategy:
                // 1. Original loot table items keep whatever chance we determined (static -> deterministic or weight based, dynamic -> -1.0f sentinel).
                // 2. GLM additions (supplementFromGlobalLootModifiers) use -1.0f sentinel (no weight/roll info available).
                // 3. Sampling merges frequencies as real percentages only for items whose current chance is unknown (-1.0f), OR missing entries.
                // This prevents overriding already-known exact chances with approximate averages.
                try {
                    // Refinement is skipped for an empty list or a null id. The list then stays
                    // empty and is returned without being cached, so the next call takes the miss
                    // path again.
                    if (!lootEntries.isEmpty() && resolvedLootTableId != null) {
                        // Reload LootTable and observe additional samples for vanilla & modded loot
                        LootTable lt2 = serverLevel.m_7654_().m_278653_().m_278676_(resolvedLootTableId);
                        if (lt2 != null) {
                            mergeSampledChances(lt2, serverLevel, entityType, lootEntries);
                        }
                    }
                } catch (Exception refineEx) {
                    LOGGER.debug("Chance refinement via sampling skipped for {}: {}", entityName, refineEx.getMessage());
                }

                // Deduplicate entries by item (merge multiple occurrences) and normalize
                // Apply normalization/deduplication to the final loot entries after all supplements and sampling
                if (!lootEntries.isEmpty()) {
                    // deduplicateAndNormalize returns a new list, so the reassignment matters: the
                    // returned and cached list is the merged one, not the raw one.
                    lootEntries = deduplicateAndNormalize(lootEntries);
                    // Update cache with final result for future fast retrieval
                    if (resolvedLootTableId != null) {
                        LOOT_TABLE_CACHE.put(resolvedLootTableId, new ArrayList<>(lootEntries));
                        LOGGER.debug("Cached {} loot entries for entity {} (post-refinement, loot table: {})", lootEntries.size(), entityName, resolvedLootTableId);
                    }
                }
                
            } catch (Exception e) {
                // Failures in table lookup or extraction are recovered by the fallback with a null
                // table, which resolves the table again itself.
                LOGGER.error("Error accessing loot table for entity {}: {}", entityName, e.getMessage());
                fallbackToCommonDrops(null, serverLevel, lootEntries, entityType);
            }
            
            // Log processing time
            long endTime = System.nanoTime();
            // nanoTime difference in nanoseconds, divided by 1,000,000 for the millisecond log
            // value.
            long processingTime = endTime - startTime;
            LOGGER.debug("Generated {} loot entries for entity {} in {} ms", lootEntries.size(), entityName, processingTime / 1000000L);
            
            return lootEntries;
        } catch (Exception e) {
            LOGGER.error("Unexpected error generating loot entries for entity {}: {}", entityName, e.getMessage(), e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Processes a loot pool and extracts item information.
     */
    private static void processLootPool(LootPool pool, List<LootItemEntry> lootEntries) {
        // Any exception not handled inside is caught at the end; entries added before it stay in
        // lootEntries.
        try {
            // Five of the reflection fields are needed here. If any is null, the pool adds nothing
            // and the caller's fallback paths take over.
            if (lootPoolEntriesField == null || lootPoolRollsField == null || constantValueField == null || lootItemItemField == null || lootEntryWeightField == null) {
                LOGGER.warn("Reflection fields not initialized, cannot process loot pool");
                return;
            }

            // Get the entries from the loot pool (handle arrays, lists, or unexpected types)
            Object entriesObj = lootPoolEntriesField.get(pool);
            // The entries field is accepted as either an array or a List. A null value leaves
            // entries null and is reported as an empty pool below.
            LootPoolEntryContainer[] entries = null;
            if (entriesObj instanceof LootPoolEntryContainer[] arr) {
                entries = arr;
                LOGGER.debug("Loot pool entries retrieved as array ({} entries)", entries.length);
            } else if (entriesObj instanceof List<?> list) {
                // An element that is not a LootPoolEntryContainer would make toArray throw
                // ArrayStoreException, which the outer catch handles.
                entries = list.toArray(new LootPoolEntryContainer[0]);
                LOGGER.debug("Loot pool entries retrieved as list ({} entries)", entries.length);
            } else if (entriesObj != null) {
                LOGGER.debug("Unknown entries object type: {} \u2014 skipping pool", entriesObj.getClass().getName());
                return;
            }

            if (entries == null || entries.length == 0) {
                LOGGER.debug("No entries found in loot pool");
                return;
            }
            
            // Get the base chance for the pool (rolls factor)
            NumberProvider rolls = (NumberProvider) lootPoolRollsField.get(pool);
            
            // baseChance holds the reciprocal of the expected number of rolls; the per-item
            // formula below raises to 1 / baseChance to get the roll count back.
            float baseChance = 1.0f; // Default to 100% chance
            if (rolls instanceof ConstantValue) {
                float value = constantValueField.getFloat(rolls);
                // Constant rolls of 2 give baseChance 0.5, that is, two rolls. A value of 0 or
                // less keeps 1, which means one roll.
                baseChance = value > 0 ? 1.0f / value : 1.0f;
                LOGGER.debug("Base chance calculated from constant rolls value {} -> {}", value, baseChance);
            } else {
                // Try to infer expected rolls for common providers without throwing
                try {
                    Class<?> rc = rolls.getClass();
                    String cn = rc.getSimpleName().toLowerCase(Locale.ROOT);
                    // The provider kind is recognised only by a lower-cased substring of its
                    // simple class name, and its fields are read by the names min, max, n and p.
                    if (cn.contains("uniform")) {
                        // UniformGenerator has fields min/max as NumberProvider
                        Field minF = rc.getDeclaredField("min");
                        Field maxF = rc.getDeclaredField("max");
                        minF.setAccessible(true); maxF.setAccessible(true);
                        Object minProv = minF.get(rolls);
                        Object maxProv = maxF.get(rolls);
                        float min = (minProv instanceof ConstantValue) ? constantValueField.getFloat(minProv) : 1.0f;
                        // A bound that is not a ConstantValue is replaced: min by 1, max by min.
                        // So a provider with two non-constant bounds counts as one roll.
                        float max = (maxProv instanceof ConstantValue) ? constantValueField.getFloat(maxProv) : min;
                        float avg = (min + max) / 2.0f;
                        // Uniform rolls from 1 to 3 average 2, so baseChance is 0.5.
                        baseChance = avg > 0 ? 1.0f / avg : 1.0f;
                        LOGGER.debug("Base chance from uniform rolls [{}, {}] -> avg {} -> {}", min, max, avg, baseChance);
                    } else if (cn.contains("binomial")) {
                        // BinomialGenerator has fields n (int) and p (float)
                        try {
                            Field nF = rc.getDeclaredField("n");
                            Field pF = rc.getDeclaredField("p");
                            nF.setAccessible(true); pF.setAccessible(true);
                            int n = nF.getInt(rolls);
                            float p = pF.getFloat(rolls);
                            // The expected roll count is n times p; for example n=4 and p=0.5 give
                            // 2 rolls, so baseChance is 0.5. A product of zero keeps the default
                            // of one roll.
                            float exp = Math.max(0.0f, n * p);
                            baseChance = exp > 0 ? 1.0f / exp : 1.0f;
                            LOGGER.debug("Base chance from binomial rolls n={}, p={} -> exp {} -> {}", n, p, exp, baseChance);
                        } catch (Throwable ignored) {
                            // Keep default
                            LOGGER.debug("Binomial rolls reflection failed; using default base chance {}", baseChance);
                        }
                    } else {
                        LOGGER.debug("Using default base chance: {} (rolls provider type: {})", baseChance, rc.getName());
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Failed to infer base chance from rolls provider ({}); using default {}", t.getMessage(), baseChance);
                }
            }
            // Clamp to [0,1]
            if (baseChance < 0) baseChance = 0;
            // The clamp to 1 means an expected roll count below one, such as 0.5, is treated as a
            // single roll, because 1 / 0.5 = 2 is cut to 1.
            if (baseChance > 1) baseChance = 1;
            
            // Process each entry in the pool
            int entriesProcessed = 0;
            // The total counts the weight of every singleton entry in the pool, including ones
            // that are not LootItem. Such entries lower each item's share even though they produce
            // no output row. Composite entries add no weight.
            int totalWeight = 0;
            for (LootPoolEntryContainer e : entries) {
                if (e instanceof LootPoolSingletonContainer) {
                    try { totalWeight += Math.max(0, lootEntryWeightField.getInt(e)); } catch (Throwable ignored) {}
                }
            }
            // Only LootItem entries produce rows. Pool and entry conditions and functions are not
            // read, so chances reflect weights and rolls alone.
            for (LootPoolEntryContainer entry : entries) {
                if (entry instanceof LootItem lootItem) {
                    try {
                        // Get the item from the loot entry
                        Item item = (Item) lootItemItemField.get(lootItem);
                        
                        // Get weight for this entry relative to other entries in the pool
                        int weight;
                        try {
                            weight = lootEntryWeightField.getInt(lootItem);
                        } catch (Throwable t) {
                            // Fallback: look up the weight field on the concrete class
                            weight = 1;
                            // Fallback lookup on the concrete class; if that also fails, the
                            // weight stays 1.
                            try {
                                Field wf = lootItem.getClass().getDeclaredField("weight");
                                wf.setAccessible(true);
                                weight = wf.getInt(lootItem);
                            } catch (Throwable ignored) {}
                        }
                        if (weight < 0) weight = 0;
                        
                        // Compute effective chance: share of pool weight, over the expected rolls (1 / baseChance)
                        float share = totalWeight > 0 ? (float) weight / totalWeight : 0f;
                        // share is weight / totalWeight, and the chance is 1 - (1 - share)^rolls.
                        // Example: weights 1 and 3 with constant rolls 2 give share 0.25 for the
                        // first item and a chance of 1 - 0.75^2 = 0.4375. A totalWeight of 0 makes
                        // share 0 and the chance 0.
                        float dropChance = (float) (1.0 - Math.pow(1.0 - share, 1.0 / baseChance));
                        
                        // Clamp to [0, 1]
                        if (dropChance > 1.0f) dropChance = 1.0f;
                        if (dropChance < 0.0f) dropChance = 0.0f;
                        
                        // Skip air items
                        if (item != Items.f_41852_) {
                            // Create an ItemStack for the item
                            ItemStack itemStack = new ItemStack(item);
                            Component displayName = Component.m_237115_(item.m_5524_());
                            
                            // Entries built here always carry a computed, known chance and never
                            // -1, so mergeSampledChances will not replace them later.
                            LootItemEntry lootEntry = new LootItemEntry(itemStack, displayName, dropChance, false);
                            lootEntries.add(lootEntry);
                            
                            LOGGER.debug("Added loot entry: {} with chance {} (weight={}, base={})", displayName, dropChance, weight, baseChance);
                            entriesProcessed++;
                        } else {
                            LOGGER.debug("Skipped air item");
                        }
                    } catch (IllegalAccessException e) {
                        // Only access failures are caught per item; any other exception leaves
                        // this loop and skips the pool's remaining entries.
                        LOGGER.debug("Failed to process loot item: {}", e.getMessage());
                    }
                }
            }
            
            LOGGER.debug("Processed {} loot entries from pool", entriesProcessed);
        } catch (Exception e) {
            // Logged at error level, unlike the debug-level handling elsewhere.
            LOGGER.error("Error processing loot pool: {}", e.getMessage());
        }
    }
    
    /**
     * Fallback method that resolves the loot table and merges random sampling,
     * JSON inspection and Global Loot Modifier results into the given list.
     */
    private static void fallbackToCommonDrops(LootTable lootTable, ServerLevel serverLevel, List<LootItemEntry> lootEntries, EntityType<?> entityType) {
        // Combines up to three sources (random sampling, JSON inspection and GLM files) with
        // whatever the caller's list already holds, then rewrites that list in place.
        LOGGER.debug("Using loot table fallback mechanism for entity: {}", entityType != null ? entityType.m_20676_().getString() : "unknown");

        // With no level, the caller's list is left exactly as it was.
        if (serverLevel == null) {
            LOGGER.debug("Cannot attempt fallback loot: serverLevel is null");
            return;
        }

        // Resolve a sensible loot table id
        ResourceLocation resolvedId = null;
        // The id is resolved the same way as in generateLootEntriesFromTable. With a null
        // entityType, resolvedId stays null, so only sampling of a given table can contribute.
        if (entityType != null) {
            try {
                var id = entityType.m_20677_();
                resolvedId = id;
                if (resolvedId == null || resolvedId.equals(BuiltInLootTables.f_78712_)) {
                    var entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                    if (entId != null) {
                        resolvedId = ResourceLocation.m_135820_(entId.m_135827_() + ":entities/" + entId.m_135815_());
                        LOGGER.debug("Fallback resolving loot table for {} via conventional path {}", entityType.m_20675_(), resolvedId);
                    }
                }
                // Loads the table only when the caller passed none, which is the case in the
                // null-table and error paths of generateLootEntriesFromTable.
                if (lootTable == null && resolvedId != null) {
                    lootTable = serverLevel.m_7654_().m_278653_().m_278676_(resolvedId);
                    LOGGER.debug("Resolved loot table {} for {} during fallback", resolvedId, entityType.m_20675_());
                }
            } catch (Throwable t) {
                LOGGER.debug("Failed resolving loot table for {} during fallback: {}", entityType != null ? entityType.m_20675_() : "unknown", t.getMessage());
            }
        }

        // Sampling and JSON results go to separate lists so that the final log can report each
        // source's count.
        List<LootItemEntry> sampled = new ArrayList<>();
        List<LootItemEntry> jsonExtracted = new ArrayList<>();

        // 1) Random sampling
        if (lootTable != null) {
            try {
                fallbackToRandomLoot(lootTable, serverLevel, sampled);
                LOGGER.debug("Random sampling fallback produced {} entries for {}", sampled.size(), entityType != null ? entityType.m_20675_() : "unknown");
            } catch (Exception e) {
                LOGGER.debug("Failed random sampling in fallback: {}", e.getMessage());
            }
        }

        // 2) JSON inspection (also traverses nested/inline pools)
        if (resolvedId != null) {
            try {
                // Each call gets a fresh visited set, so nested-table recursion inside it is
                // bounded but nothing is shared with other calls.
                extractItemsFromLootTableJson(resolvedId, serverLevel, jsonExtracted, new HashSet<>());
                LOGGER.debug("JSON inspection extracted {} items for {}", jsonExtracted.size(), entityType != null ? entityType.m_20675_() : "unknown");
            } catch (Exception e) {
                LOGGER.debug("JSON inspection failed during fallback: {}", e.getMessage());
            }

            // 3) Global Loot Modifier supplement
            try {
                int before = jsonExtracted.size();
                // GLM items are appended to jsonExtracted. Its presence check therefore sees the
                // JSON items but not the sampled ones, and any overlap is merged by
                // deduplicateAndNormalize below.
                supplementFromGlobalLootModifiers(resolvedId, serverLevel, entityType, jsonExtracted, new HashSet<>());
                int added = jsonExtracted.size() - before;
                if (added > 0) LOGGER.debug("GLM supplement added {} items during fallback for {}", added, entityType != null ? entityType.m_20675_() : "unknown");
            } catch (Exception glmEx) {
                LOGGER.debug("GLM supplement failed during fallback: {}", glmEx.getMessage());
            }
        } else if (lootTable == null) {
            // Logged only when there is neither a table nor an id, in which case no source could
            // run.
            LOGGER.debug("No loot table id available for JSON/GLM extraction during fallback");
        }

        // 4) Merge results into provided list then dedupe and normalize
        List<LootItemEntry> merged = new ArrayList<>();
        // Existing entries go first so that, on merge, their display names and stacks are kept.
        if (lootEntries != null && !lootEntries.isEmpty()) merged.addAll(lootEntries);
        if (!sampled.isEmpty()) merged.addAll(sampled);
        if (!jsonExtracted.isEmpty()) merged.addAll(jsonExtracted);

        // When nothing was found at all, the caller's list is not cleared.
        if (merged.isEmpty()) {
            LOGGER.debug("Fallback produced no entries for {}", entityType != null ? entityType.m_20675_() : "unknown");
            return;
        }

        // Duplicates across sources are combined as independent chances. For example, 0.5 from
        // sampling and 0.5 from JSON for the same item become 0.75.
        List<LootItemEntry> deduped = deduplicateAndNormalize(merged);
        lootEntries.clear();
        lootEntries.addAll(deduped);
        LOGGER.debug("Fallback merged {} -> {} entries for {} (sampled={}, json={})", merged.size(), deduped.size(), entityType != null ? entityType.m_20675_() : "unknown", sampled.size(), jsonExtracted.size());
    }
    
    /**
     * Fallback method to generate loot using random sampling when other methods fail.
     */
    private static void fallbackToRandomLoot(LootTable lootTable, ServerLevel serverLevel, List<LootItemEntry> lootEntries) {
        LOGGER.debug("Using fallback random loot generation");
        
        // Create loot parameters
        LootParams.Builder lootParamsBuilder = new LootParams.Builder(serverLevel);
        // The params carry only the level and the param set f_81410_, unlike
        // simulateAdditionalLootSamples, which attaches an entity, position, players and a damage
        // source.
        LootParams lootParams = lootParamsBuilder.m_287235_(LootContextParamSets.f_81410_);
        
        // Create a map to track drop chances (item -> number of times dropped)
        Map<Item, Integer> dropCounts = new HashMap<>();
        
        // Generate loot the configured number of times to get an estimate of drop chances
        int totalBatches = Config.initialLootSampleBatches;
        // Uses the configured batch count without clamping. A value of 0 or less runs no batches
        // and leaves dropCounts empty, so the division below never happens with zero batches.
        for (int i = 0; i < totalBatches; i++) {
            List<ItemStack> generatedLoot = lootTable.m_287195_(lootParams);
            for (ItemStack itemStack : generatedLoot) {
                Item item = itemStack.m_41720_();
                // Counts returned stacks, not item amounts. An item returned as two stacks in one
                // batch counts twice, which is why the ratio can pass 1 and is clamped.
                dropCounts.put(item, dropCounts.getOrDefault(item, 0) + 1);
            }
        }
        
        // Convert drop counts to drop chances
        for (Map.Entry<Item, Integer> entry : dropCounts.entrySet()) {
            // One entry is produced per distinct Item, so this method never adds duplicates of its
            // own.
            Item item = entry.getKey();
            
            // Skip air items
            if (item == Items.f_41852_) {
                LOGGER.debug("Skipped air item");
                continue;
            }
            
            // Calculate drop chance
            float dropChance = (float) entry.getValue() / totalBatches;
            
            // Ensure drop chance is within valid range
            if (dropChance > 1.0f) dropChance = 1.0f;
            // Example: 100 batches in which an item showed up in 37 stacks give 0.37.
            if (dropChance < 0.0f) dropChance = 0.0f;
            
            // Create an ItemStack for the item
            ItemStack itemStack = new ItemStack(item);
            Component displayName = Component.m_237115_(item.m_5524_());
            
            // Sampled entries always carry a known chance, so mergeSampledChances can use them to
            // replace -1 values.
            LootItemEntry lootEntry = new LootItemEntry(itemStack, displayName, dropChance, false);
            lootEntries.add(lootEntry);
            LOGGER.debug("Added estimated loot entry: {} with chance {}", displayName, dropChance);
        }
    }
    
    /**
     * Analyzes spawn rules for an EntityType using vanilla Minecraft data on the server side.
     * 
     * @param entityType The EntityType to analyze spawn locations for
     * @param serverLevel The server level to use for spawn rule access
     * @param category The MobCategory to determine which spawn rules to check
     * @return SpawnLocationInfo object containing spawn information from vanilla spawn rules
     */
    public static SpawnLocationInfo getServerSideSpawnLocations(EntityType<?> entityType, ServerLevel serverLevel, MobCategory category) {
        // Collects matching biome keys in registry iteration order.
        List<ResourceLocation> spawnBiomes = new ArrayList<>();
        
        try {
            // Check if server level or its registry access is null
            if (serverLevel == null || serverLevel.m_9598_() == null) {
                // null means no data in every case: missing level, missing registry access, no
                // matching biome or an exception. An empty result is never returned.
                return null;
            }
            
            // Get all biomes from the level's registry access
            Registry<Biome> biomeRegistry = serverLevel.m_9598_().m_175515_(Registries.f_256952_);
            
            // Iterate through all biomes to check if this entity can spawn there
            for (ResourceLocation biomeKey : biomeRegistry.m_6566_()) {
                // A failure in one biome is logged and skipped, so other biomes are still checked.
                try {
                    Biome biome = biomeRegistry.m_7745_(biomeKey);
                    // A biome is included when the entity appears in that biome's spawn list for
                    // the given category; other categories are not consulted.
                    if (biome != null && canEntitySpawnInBiome(entityType, biome, category)) {
                        spawnBiomes.add(biomeKey);
                        LOGGER.debug("Entity {} can spawn in biome {}", entityType.m_20676_().getString(), biomeKey);
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking if entity can spawn in biome {}: {}", biomeKey, e.getMessage());
                }
            }
            
            // Return null if no spawn locations found, otherwise return multiple biomes
            if (spawnBiomes.isEmpty()) {
                // A SpawnLocationInfo is built only when at least one biome matched.
                return null;
            }
            
            // Create SpawnLocationInfo with multiple biomes
            return SpawnLocationInfo.fromBiomeKeys(spawnBiomes, false);
            
        } catch (Exception e) {
            // Any failure to reach the registry yields null, as do the other no-data cases.
            LOGGER.debug("Error getting server-side spawn locations: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Checks if an entity can spawn in a specific biome using vanilla Minecraft spawn rules.
     * 
     * @param entityType The EntityType to check
     * @param biome The Biome to check
     * @param category The MobCategory to check
     * @return true if the entity can spawn in this biome, false otherwise
     */
    private static boolean canEntitySpawnInBiome(EntityType<?> entityType, Biome biome, MobCategory category) {
        // Errors count as a non-match; the exception is logged and false is returned.
        try {
            // Get the spawn rules for the category in this biome
            MobSpawnSettings mobSpawnSettings = biome.m_47518_();
            // Reads the spawner list for only the requested category from the biome's settings.
            List<MobSpawnSettings.SpawnerData> spawnerDataList = mobSpawnSettings.m_151798_(category).m_146338_();
            
            // Check if our entity type is in the spawn list
            for (MobSpawnSettings.SpawnerData spawnerData : spawnerDataList) {
                // Compares by reference against the type held in each spawner entry, so only the
                // exact EntityType instance matches.
                if (spawnerData.f_48404_ == entityType) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error checking spawn rule for {} in biome {}: {}", 
                    entityType.m_20675_(), biome.toString(), e.getMessage());
        }
        
        // Also reached when the category's list is empty.
        return false;
    }

    // --------------------- JSON inspection fallback ----------------------
    /**
     * Attempt to extract items from a loot table JSON file by scanning entries (handles nested loot_table and inline pools).
     */
    private static void extractItemsFromLootTableJson(ResourceLocation tableId, ServerLevel serverLevel, List<LootItemEntry> out, Set<ResourceLocation> visited) {
        // Appends one LootItemEntry per newly seen Item to out; entries already in out are not
        // checked.
        if (tableId == null || serverLevel == null) return;
        // When disabled by config, nested table references found during GLM inspection are skipped
        // as well, because they also come through this method.
        if (!Config.enableLootJsonInspectionFallback) {
            LOGGER.debug("JSON loot inspection disabled by config; skipping {}", tableId);
            return;
        }
        if (visited.contains(tableId)) return;
        // visited is shared with nested loot_table entries reached from this table, so a cycle
        // such as A referencing B referencing A stops at the second visit.
        visited.add(tableId);

        try {
            // Table id "foo:entities/bar" maps to the resource
            // "foo:loot_tables/entities/bar.json".
            ResourceLocation jsonPath = ResourceLocation.m_135820_(tableId.m_135827_() + ":loot_tables/" + tableId.m_135815_() + ".json");
            if (jsonPath == null) {
                LOGGER.debug("Failed to build JSON path for {} (namespace={}, path={})", tableId, tableId.m_135827_(), tableId.m_135815_());
                return;
            }
            ResourceManager rm = serverLevel.m_7654_().m_177941_();
            if (rm == null) {
                LOGGER.debug("ResourceManager is null; cannot inspect loot table JSON for {}", tableId);
                return;
            }
            // A missing resource ends inspection quietly; generated or code-defined tables have no
            // JSON to read.
            Optional<Resource> resOpt = rm.m_213713_(jsonPath);
            if (resOpt.isEmpty()) {
                LOGGER.debug("Loot table JSON not found at {} for {}", jsonPath, tableId);
                return;
            }
            // The reader is closed by try-with-resources; a malformed JSON or non-object root
            // throws and is caught at the end of the method.
            try (InputStreamReader reader = new InputStreamReader(resOpt.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root == null || !root.has("pools") || !root.get("pools").isJsonArray()) {
                    LOGGER.debug("Loot table JSON for {} has no pools array", tableId);
                    return;
                }

                // The dedup set is per table. The first occurrence of an item in any pool of this
                // table wins, later ones in other pools are ignored, and nested tables keep their
                // own sets.
                Set<Item> dedup = new HashSet<>();
                JsonArray pools = root.getAsJsonArray("pools");
                for (JsonElement poolEl : pools) {
                    if (!poolEl.isJsonObject()) continue;
                    JsonObject poolObj = poolEl.getAsJsonObject();

                    // Pool-level condition factor (approximate)
                    float poolFactor = extractChanceFactorFromConditions(poolObj);

                    // Rolls factor approximation
                    float rolls = 1.0f;
                    if (poolObj.has("rolls")) {
                        try {
                            if (poolObj.get("rolls").isJsonPrimitive()) {
                                rolls = poolObj.get("rolls").getAsFloat();
                            } else if (poolObj.get("rolls").isJsonObject()) {
                                JsonObject r = poolObj.getAsJsonObject("rolls");
                                float min = r.has("min") ? r.get("min").getAsFloat() : 1.0f;
                                float max = r.has("max") ? r.get("max").getAsFloat() : min;
                                // Range rolls average their bounds: {"min":1,"max":3} gives 2. A
                                // missing min counts as 1 and a missing max equals min. A
                                // malformed value keeps 1.
                                rolls = (min + max) / 2.0f;
                            }
                        } catch (Exception ignored) {}
                    }
                    // bonus_rolls depend heavily on Luck/looting and contexts; at Luck=0 we ignore them.
                    if (poolObj.has("bonus_rolls")) {
                        // bonus_rolls are parsed only for logging and never change rolls.
                        try {
                            if (poolObj.get("bonus_rolls").isJsonPrimitive()) {
                                float bonus = poolObj.get("bonus_rolls").getAsFloat();
                                LOGGER.debug("JSON loot: encountered bonus_rolls={} (ignored at Luck=0)", bonus);
                                // Not applied here to avoid overestimating drop chances at base Luck.
                            } else if (poolObj.get("bonus_rolls").isJsonObject()) {
                                JsonObject br = poolObj.getAsJsonObject("bonus_rolls");
                                float min = br.has("min") ? br.get("min").getAsFloat() : 0.0f;
                                float max = br.has("max") ? br.get("max").getAsFloat() : min;
                                LOGGER.debug("JSON loot: encountered bonus_rolls {min={}, max={}} (ignored at Luck=0)", min, max);
                            }
                        } catch (Exception ignored) {}
                    }
                    // Rolls below 1 are raised to 1, so the weight formula always assumes at least
                    // one roll.
                    if (rolls < 1.0f) rolls = 1.0f;

                    // Heuristic: if the top-level entries are simple item entries only,
                    // treat them as a single weighted pool to improve independent distribution.
                    boolean simpleWeightedPool = false;
                    // A pool counts as simple only when every top-level entry is an object whose
                    // type is item, a missing type counting as item, and the weights sum above 0.
                    // Only such pools give weight-based chances.
                    float totalWeight = 0.0f;
                    if (poolObj.has("entries") && poolObj.get("entries").isJsonArray()) {
                        JsonArray entries = poolObj.getAsJsonArray("entries");
                        // Check if all top-level entries are of type item/minecraft:item
                        simpleWeightedPool = true;
                        for (JsonElement entryEl : entries) {
                            if (!entryEl.isJsonObject()) { simpleWeightedPool = false; break; }
                            JsonObject eobj = entryEl.getAsJsonObject();
                            String type = eobj.has("type") && eobj.get("type").isJsonPrimitive() ? eobj.get("type").getAsString() : "minecraft:item";
                            String simple = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
                            if (!"item".equals(simple)) { simpleWeightedPool = false; break; }
                        }
                        if (simpleWeightedPool) {
                            for (JsonElement entryEl : entries) {
                                JsonObject eobj = entryEl.getAsJsonObject();
                                // A missing or non-primitive weight counts as 1, matching how
                                // items are read later, so shares add up to 1 across the pool.
                                float w = eobj.has("weight") && eobj.get("weight").isJsonPrimitive() ? eobj.get("weight").getAsFloat() : 1.0f;
                                if (w < 0) w = 0;
                                totalWeight += w;
                            }
                            // Also covers an empty entries array: it passes the type check with a
                            // total of 0 and is turned back to non-simple here.
                            if (totalWeight <= 0) simpleWeightedPool = false; // fallback to independent logic
                        }
                    }

                    // entries array (possibly nested)
                    for (JsonElement entryEl : (poolObj.has("entries") && poolObj.get("entries").isJsonArray()? poolObj.getAsJsonArray("entries") : new JsonArray())) {
                        if (!entryEl.isJsonObject()) continue;
                        // Top-level entries all receive the same pool factor, rolls, total weight
                        // and simple-pool flag; containers pass changed values down to their
                        // children.
                        processEntryJsonWithContext(entryEl.getAsJsonObject(), serverLevel, out, visited, dedup, poolFactor, rolls, totalWeight, simpleWeightedPool);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Failed JSON loot inspection for {}: {}", tableId, e.getMessage());
        }
    }

    /**
     * Processes an entry with neutral context: pool factor 1, one roll and no pool weight. The
     * item's chance can then come only from its own conditions, otherwise it is -1.
     */
    private static void processEntryJson(JsonObject entryObj, ServerLevel serverLevel, List<LootItemEntry> out, Set<ResourceLocation> visited, Set<Item> dedup) {
        processEntryJsonWithContext(entryObj, serverLevel, out, visited, dedup, 1.0f, 1.0f, -1.0f, false);
    }

    /**
     * Recursive over container children and nested tables. Every item that resolves is appended
     * exactly once per dedup set, with either a computed chance in [0,1] or -1.
     */
    private static void processEntryJsonWithContext(JsonObject entryObj, ServerLevel serverLevel, List<LootItemEntry> out, Set<ResourceLocation> visited, Set<Item> dedup,
                                                    float poolFactor, float rolls, float totalWeightInPool, boolean simpleWeightedPool) {
        try {
            // A missing type is read as an item entry, and the namespace prefix is stripped, so
            // "minecraft:item" and "item" match the same case.
            String type = entryObj.has("type") && entryObj.get("type").isJsonPrimitive() ? entryObj.get("type").getAsString() : "minecraft:item";
            String simpleType = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
            switch (simpleType) {
                case "item": {
                    // Item entries without a name are skipped without an entry.
                    if (!entryObj.has("name")) return;
                    String itemId = entryObj.get("name").getAsString();
                    var itemRL = ResourceLocation.m_135820_(itemId);
                    if (itemRL == null) return;
                    Item item = ForgeRegistries.ITEMS.getValue(itemRL);
                    // Unregistered ids and Items.f_41852_ produce no entry.
                    if (item == null || item == Items.f_41852_) return;
                    if (dedup.contains(item)) return; // avoid duplicates

                    // Compute effective percent chance for this entry.
                    // If the pool consists solely of item entries, use correct per-entry probability:
                    //   Let p = weight_i / totalWeight. For rolls r, chance = 1 - (1 - p)^r
                    // Otherwise only condition-based chances are used, or the chance stays unknown.
                    float weight = entryObj.has("weight") && entryObj.get("weight").isJsonPrimitive() ? entryObj.get("weight").getAsFloat() : 1.0f;
                    if (weight < 0) weight = 0;
                    // Outside a simple weighted pool, chancePerRoll is -1 and no weight-based
                    // value is computed.
                    float chancePerRoll = (simpleWeightedPool && totalWeightInPool > 0) ? (weight / totalWeightInPool) : -1f;
                    float chanceFromWeights = -1f;
                    if (chancePerRoll >= 0) {
                        double p = Math.max(0.0, Math.min(1.0, chancePerRoll));
                        double r = Math.max(1.0, rolls);
                        // Example: weights 1 and 3 in a pool with 2 rolls give p = 0.25 and 1 -
                        // 0.75^2 = 0.4375 for the first item.
                        chanceFromWeights = (float)(1.0 - Math.pow(1.0 - p, r));
                    }

                    // Item-level random_chance in conditions (non-looting)
                    float entryFactor = extractChanceFactorFromConditions(entryObj);

                    // Combine factors: pool-level conditions multiply everything, entry-level multiplies chanceFromWeights
                    float finalChance = -1f;
                    // extractChanceFactorFromConditions returns 1 when an entry has no recognized
                    // condition. So outside a simple weighted pool the else-if below fires only for
                    // an entry factor strictly between 0 and 1, and otherwise the chance stays -1.
                    if (chanceFromWeights >= 0) {
                        // With the 0.4375 above, a pool condition random_chance 0.5 and no entry
                        // condition give 0.21875. This product is clamped only above, at 1.
                        finalChance = chanceFromWeights * poolFactor * entryFactor;
                    } else if (entryFactor > 0 && entryFactor < 1f) {
                        // If we can't compute from weights but we know an entry-level chance, use it with poolFactor
                        finalChance = Math.max(0f, Math.min(1f, poolFactor * entryFactor));
                    } else {
                        // Leave unknown
                        finalChance = -1f;
                    }

                    ItemStack stack = new ItemStack(item);
                    Component name = Component.m_237115_(item.m_5524_());
                    // Both branches append. Unknown items still appear, with -1, so that later
                    // sampling or deduplication can fill in their chance.
                    if (finalChance >= 0) {
                        if (finalChance > 1f) finalChance = 1f;
                        LootItemEntry lie = new LootItemEntry(stack, name, finalChance, false);
                        out.add(lie);
                    } else {
                        LootItemEntry lie = new LootItemEntry(stack, name, -1f, false);
                        out.add(lie);
                    }
                    // The item is marked as seen even when its chance is unknown, so a later
                    // occurrence with a computable chance in the same table is skipped.
                    dedup.add(item);
                    break;
                }
                // Tag entries add nothing from JSON; their items can only reach the list through
                // sampling.
                case "tag": {
                    // Tag entries: membership sets cannot be resolved generically via JSON; skipped.
                    break;
                }
                case "group":
                case "sequence":
                case "alternatives": {
                    // Container: traverse children, propagate pool factor and entry conditions; cannot safely compute exact chance for alternatives.
                    float entryFactor = extractChanceFactorFromConditions(entryObj); // may rarely apply on containers
                    // A group with random_chance 0.5 wrapping an item with random_chance 0.2
                    // yields 0.5 * 0.2 = 0.1 for that item. Without an item-level factor strictly
                    // between 0 and 1, the child stays -1.
                    float nextPoolFactor = poolFactor * entryFactor;
                    if (entryObj.has("children") && entryObj.get("children").isJsonArray()) {
                        for (JsonElement childEl : entryObj.getAsJsonArray("children")) {
                            if (childEl.isJsonObject()) {
                                // Children are always treated as non-simple with no pool weight,
                                // so weights inside containers never affect chances.
                                processEntryJsonWithContext(childEl.getAsJsonObject(), serverLevel, out, visited, dedup, nextPoolFactor, rolls, -1f, false);
                            }
                        }
                    }
                    break;
                }
                case "loot_table": {
                    // Nested tables share this call's visited set but start their own dedup set,
                    // so an item may be appended once per table.
                    if (!entryObj.has("name")) return;
                    String childTable = entryObj.get("name").getAsString();
                    var childId = ResourceLocation.m_135820_(childTable);
                    if (childId != null) extractItemsFromLootTableJson(childId, serverLevel, out, visited);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // A failure in one entry is logged and skipped; sibling entries are still processed.
            LOGGER.debug("Failed to process loot entry JSON: {}", e.getMessage());
        }
    }

    /**
     * Approximates the probability factor implied by the loot conditions of a JSON object
     * (random_chance, inverted, any_of/alternative, all_of). Unknown condition types count as 1.
     */
    private static float extractChanceFactorFromConditions(JsonObject obj) {
        // Returns the product of the recognised condition factors. Missing or unrecognised
        // conditions contribute 1 and results are never negative.
        float factor = 1.0f;
        try {
            if (obj == null) return factor;
            // Conditions come from a conditions array when it exists; otherwise the object itself
            // is treated as a single condition when it has a condition or type key.
            List<JsonObject> condsList = new ArrayList<>();
            if (obj.has("conditions") && obj.get("conditions").isJsonArray()) {
                for (JsonElement el : obj.getAsJsonArray("conditions")) {
                    if (el.isJsonObject()) condsList.add(el.getAsJsonObject());
                }
            }
            // Some modifiers use single-condition style
            if (condsList.isEmpty() && (obj.has("condition") || obj.has("type"))) {
                // Entries and containers usually carry a type key, so they land here, are read as
                // an unrecognised condition type and give factor 1.
                condsList.add(obj);
            }
            factor = 1.0f;
            for (JsonObject cond : condsList) {
                String condType = "";
                if (cond.has("condition") && cond.get("condition").isJsonPrimitive()) {
                    condType = cond.get("condition").getAsString();
                } else if (cond.has("type") && cond.get("type").isJsonPrimitive()) {
                    condType = cond.get("type").getAsString();
                }
                final String simple = condType.contains(":") ? condType.substring(condType.indexOf(':') + 1) : condType;
                // The namespace prefix is stripped, so "minecraft:random_chance" and
                // "random_chance" are handled alike. Negative chances are ignored and leave the
                // factor unchanged.
                if ("random_chance".equals(simple)) {
                    if (cond.has("chance") && cond.get("chance").isJsonPrimitive()) {
                        float c = cond.get("chance").getAsFloat();
                        // Example: conditions random_chance 0.5 and random_chance_with_looting 0.1
                        // give 0.5 * 0.1 = 0.05.
                        if (c >= 0f) factor *= c;
                    }
                } else if ("random_chance_with_looting".equals(simple)) {
                    // Uses base chance when looting level is 0
                    if (cond.has("chance") && cond.get("chance").isJsonPrimitive()) {
                        float c = cond.get("chance").getAsFloat();
                        if (c >= 0f) factor *= c;
                    }
                } else if ("inverted".equals(simple)) {
                    // The inner factor is read from term, terms, conditions or children, in that
                    // order; only the first key present is used.
                    float inner = 1.0f;
                    if (cond.has("term") && cond.get("term").isJsonObject()) {
                        inner = extractChanceFactorFromConditions(wrapAsConditions(cond.getAsJsonObject("term")));
                    } else if (cond.has("terms") && cond.get("terms").isJsonArray()) {
                        // Treat as AND of terms; compute product
                        JsonObject wrap = new JsonObject();
                        wrap.add("conditions", cond.getAsJsonArray("terms"));
                        inner = extractChanceFactorFromConditions(wrap);
                    } else if (cond.has("conditions") && cond.get("conditions").isJsonArray()) {
                        inner = extractChanceFactorFromConditions(cond);
                    } else if (cond.has("children") && cond.get("children").isJsonArray()) {
                        JsonObject wrap = new JsonObject();
                        wrap.add("conditions", cond.getAsJsonArray("children"));
                        inner = extractChanceFactorFromConditions(wrap);
                    }
                    // The complement of the inner factor: an inverted random_chance 0.3
                    // contributes 0.7.
                    factor *= Math.max(0f, Math.min(1f, 1f - inner));
                } else if ("alternative".equals(simple) || "any_of".equals(simple) || "or".equals(simple)) {
                    // OR across terms: 1 - ∏(1 - child)
                    List<JsonObject> children = new ArrayList<>();
                    if (cond.has("terms") && cond.get("terms").isJsonArray()) {
                        for (JsonElement ch : cond.getAsJsonArray("terms")) if (ch.isJsonObject()) children.add(ch.getAsJsonObject());
                    } else if (cond.has("conditions") && cond.get("conditions").isJsonArray()) {
                        for (JsonElement ch : cond.getAsJsonArray("conditions")) if (ch.isJsonObject()) children.add(ch.getAsJsonObject());
                    } else if (cond.has("children") && cond.get("children").isJsonArray()) {
                        for (JsonElement ch : cond.getAsJsonArray("children")) if (ch.isJsonObject()) children.add(ch.getAsJsonObject());
                    }
                    // Each child is wrapped so that it is read as a one-element conditions array.
                    // Unknown children therefore count as 1, which makes the whole OR 1.
                    double prod = 1.0;
                    for (JsonObject chObj : children) {
                        float cf = extractChanceFactorFromConditions(wrapAsConditions(chObj));
                        cf = Math.max(0f, Math.min(1f, cf));
                        prod *= (1.0 - cf);
                   }
                    // Two random_chance 0.5 children give 1 - 0.5 * 0.5 = 0.75.
                    float combined = (float)(1.0 - prod);
                    factor *= Math.max(0f, Math.min(1f, combined));
                } else if ("all_of".equals(simple) || "and".equals(simple)) {
                    // AND of terms -> product
                    List<JsonObject> children = new ArrayList<>();
                    if (cond.has("terms") && cond.get("terms").isJsonArray()) {
                        for (JsonElement ch : cond.getAsJsonArray("terms")) if (ch.isJsonObject()) children.add(ch.getAsJsonObject());
                    } else if (cond.has("conditions") && cond.get("conditions").isJsonArray()) {
                        for (JsonElement ch : cond.getAsJsonArray("conditions")) if (ch.isJsonObject()) children.add(ch.getAsJsonObject());
                    } else if (cond.has("children") && cond.get("children").isJsonArray()) {
                        for (JsonElement ch : cond.getAsJsonArray("children")) if (ch.isJsonObject()) children.add(ch.getAsJsonObject());
                    }
                    // Starts at 1, so an AND with no readable children leaves the factor
                    // unchanged.
                    float combined = 1.0f;
                    for (JsonObject chObj : children) {
                        float cf = extractChanceFactorFromConditions(wrapAsConditions(chObj));
                        combined *= Math.max(0f, Math.min(1f, cf));
                    }
                    // Children random_chance 0.5 and random_chance 0.4 give 0.2.
                    factor *= Math.max(0f, Math.min(1f, combined));
                } else {
                    // Unknown nested types: multiply by 1
                }
            }
        } catch (Exception ignored) {}
        // Only a negative result is raised to 0; a result above 1 is returned as it is.
        if (factor < 0) factor = 0f;
        return factor;
    }

    /**
     * True as soon as one entry reports an unknown chance; false for an empty list.
     */
    private static boolean containsUnknownChances(List<LootItemEntry> list) {
        for (LootItemEntry e : list) if (e.hasUnknownDropChance()) return true; return false;
    }

    /**
     * Mutates lootEntries in place: entries with chance -1 take the sampled frequency, items seen
     * only in sampling are appended, and entries with known chances are left alone.
     */
    private static void mergeSampledChances(LootTable lootTable, ServerLevel serverLevel, EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        try {
            // The values fallbackToRandomLoot puts in sampled are fractions between 0 and 1, one
            // entry per distinct Item.
            List<LootItemEntry> sampled = new ArrayList<>();
            fallbackToRandomLoot(lootTable, serverLevel, sampled); // populates sampled.dropChance with percentages
            if (sampled.isEmpty()) return;
            Map<Item,Float> sampledChances = new HashMap<>();
            for (LootItemEntry se: sampled) sampledChances.put(se.itemStack().m_41720_(), se.dropChance());
            Set<Item> existingItems = new HashSet<>();
            int replaced=0;
            for (int i=0;i<lootEntries.size();i++) {
                LootItemEntry le = lootEntries.get(i);
                Item it = le.itemStack().m_41720_();
                existingItems.add(it);
                // Entries that already hold a chance, even 0, keep it; only -1 is replaced.
                if (le.hasUnknownDropChance()) {
                    Float ch = sampledChances.get(it);
                    // The replacement keeps the entry's stack, display name, override flag and
                    // list position.
                    if (ch != null) { lootEntries.set(i, new LootItemEntry(le.itemStack(), le.displayName(), ch, le.override())); replaced++; }
                }
            }
            int added=0;
            // Items the table produced but the list lacked are appended at the end with their
            // sampled frequency.
            for (Map.Entry<Item,Float> e: sampledChances.entrySet()) {
                if (!existingItems.contains(e.getKey())) {
                    ItemStack stack = new ItemStack(e.getKey());
                    Component name = Component.m_237115_(e.getKey().m_5524_());
                    lootEntries.add(new LootItemEntry(stack, name, e.getValue(), false));
                    added++;
                }
            }
            // Exceptions are swallowed, so a failure mid-loop leaves any replacements made so far
            // in place.
            if (replaced>0 || added>0) LOGGER.debug("Refined loot chances via sampling: replaced {} unknowns, added {} sampled entries", replaced, added);
        } catch (Exception ex) {
            LOGGER.debug("Failed to refine loot chances via sampling: {}", ex.getMessage());
        }
    }

    /**
     * Merges entries that share an Item and keeps first-seen order. A null or empty input is
     * returned as the same reference, not a copy.
     */
    private static List<LootItemEntry> deduplicateAndNormalize(List<LootItemEntry> list) {
        if (list == null || list.isEmpty()) return list;
        // Use LinkedHashMap to preserve insertion order for stability
        Map<Item, LootItemEntry> merged = new LinkedHashMap<>();
        for (LootItemEntry e : list) {
            Item item = e.itemStack().m_41720_();
            // The first entry for an item keeps its position, stack and, when non-empty, its
            // display name.
            LootItemEntry existing = merged.get(item);
            if (existing == null) {
                merged.put(item, e);
            } else {
                // Combine probabilities if both known. If one is unknown (-1), keep the known one.
                float p1 = existing.dropChance();
                float p2 = e.dropChance();
                float combined;
                // A -1 on one side yields the other side's value; two unknowns stay -1.
                if (p1 == -1f && p2 != -1f) {
                    combined = p2;
                } else if (p2 == -1f && p1 != -1f) {
                    combined = p1;
                } else if (p1 == -1f && p2 == -1f) {
                    combined = -1f; // keep unknown
                } else {
                    // Independent mixture
                    double c = 1.0 - (1.0 - Math.max(0, Math.min(1, p1))) * (1.0 - Math.max(0, Math.min(1, p2)));
                    // Two known chances are combined as independent events: 0.3 and 0.4 give 1 -
                    // 0.7 * 0.6 = 0.58.
                    combined = (float) Math.max(0, Math.min(1, c));
                }
                // Prefer display name from either (existing preferred)
                Component name = existing.displayName();
                // A null or empty-text existing name is replaced by the incoming entry's name.
                if (name == null || name.getString().isEmpty()) name = e.displayName();
                boolean override = existing.override() || e.override();
                // The override flag is kept if either entry had it.
                merged.put(item, new LootItemEntry(existing.itemStack(), name, combined, override));
            }
        }
    // Returns a new list, so callers must use the return value.
    return new ArrayList<>(merged.values());
    }

    /**
     * Simulate additional random samples for a loot table and aggregate any new items with their observed frequency percentage.
     * This complements static analysis for modded/dynamic loot modifiers. Returns list of LootItemEntry with dropChance set.
     */
        public static List<LootItemEntry> simulateAdditionalLootSamples(EntityType<?> entityType, ServerLevel serverLevel, int batches) {
        // Returns an empty list for a null entity type, a null level, zero or negative batches, an
        // unresolvable table or a failed context entity.
        List<LootItemEntry> result = new ArrayList<>();
        if (entityType == null || serverLevel == null || batches <= 0) return result;
        // Declared outside the try so that the finally block can discard it on every exit path.
        Entity ctxEntity = null;
        try {
            ResourceLocation lootTableId = entityType.m_20677_();
            ResourceLocation resolved = lootTableId;
            try {
                // Same id resolution as generateLootEntriesFromTable.
                if (resolved == null || resolved.equals(BuiltInLootTables.f_78712_)) {
                    var entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                    if (entId != null) {
                        ResourceLocation guess = ResourceLocation.m_135820_(entId.m_135827_() + ":entities/" + entId.m_135815_());
                        resolved = guess;
                        LOGGER.debug("simulateAdditionalLootSamples: default loot table for {} was null/empty; trying {}", entityType.m_20676_().getString(), resolved);
                    }
                }
            } catch (Throwable ignored) {}
            if (resolved == null) return result;
            LootTable lootTable = serverLevel.m_7654_().m_278653_().m_278676_(resolved);
            if (lootTable == null) return result;

            // Build LootParams that satisfy common loot context requirements:
            // this_entity, killer/last damage player (FakePlayer) and damage_source.
            // Try to create an entity instance matching the requested entityType; fall back to pig/chicken.
            try { ctxEntity = entityType.m_20615_(serverLevel); } catch (Throwable ignored) {}
            // Two other EntityType constants are tried in turn when the requested type yields no
            // instance. If all three fail, no sampling happens.
            if (ctxEntity == null) try { ctxEntity = EntityType.f_20501_.m_20615_(serverLevel); } catch (Throwable ignored) {}
            if (ctxEntity == null) try { ctxEntity = EntityType.f_20510_.m_20615_(serverLevel); } catch (Throwable ignored) {}
            // Returns early because the params below need an entity.
            if (ctxEntity == null) return result; // cannot construct required params

            // The entity and its position are attached before the player and damage source, which
            // are added only if those calls succeed.
            LootParams.Builder paramsBuilder = new LootParams.Builder(serverLevel)
                .m_287239_(0f) // neutral luck
                .m_287286_(LootContextParams.f_81455_, ctxEntity)
                .m_287286_(LootContextParams.f_81460_, ctxEntity.m_20182_());
            // Attempt to attach a FakePlayer and DamageSource to satisfy loot conditions referencing attacker/killer player or damage source
            try {
                // The same fake player is attached under three parameters. Failures here are
                // ignored, so sampling can still run with fewer parameters.
                FakePlayer fakePlayer = FakePlayerFactory.getMinecraft(serverLevel);
                if (fakePlayer != null) {
                    paramsBuilder = paramsBuilder
                        .m_287286_(LootContextParams.f_81458_, fakePlayer)
                        .m_287286_(LootContextParams.f_81459_, fakePlayer)
                        .m_287286_(LootContextParams.f_81456_, fakePlayer);
                    try {
                        DamageSource dmg = serverLevel.m_269111_().m_269075_(fakePlayer);
                        paramsBuilder = paramsBuilder.m_287286_(LootContextParams.f_81457_, dmg);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            // The param set f_81415_ here differs from the one fallbackToRandomLoot uses.
            LootParams params = paramsBuilder.m_287235_(LootContextParamSets.f_81415_);
            // Ensure cache size bound before inserting
            if (!SAMPLE_CACHE.containsKey(resolved) && SAMPLE_CACHE.size() >= MAX_SAMPLE_TABLES) {
                // Evict one arbitrary entry
                try { var it = SAMPLE_CACHE.keySet().iterator(); if (it.hasNext()) { it.next(); it.remove(); } } catch (Throwable ignored) {}
            }
            // Reuses the table's existing aggregate, so new counts add to earlier ones for the
            // same resolved id.
            SampleAggregate aggr = SAMPLE_CACHE.computeIfAbsent(resolved, k -> new SampleAggregate());
            // Each returned list is one batch, and every non-f_41852_ stack in it adds one to its
            // item's count.
            for (int i=0;i<batches;i++) {
                List<ItemStack> generated = lootTable.m_287195_(params);
                for (ItemStack st : generated) {
                    Item it = st.m_41720_();
                    if (it == Items.f_41852_) continue;
                    aggr.counts.put(it, aggr.counts.getOrDefault(it,0)+1);
                }
                // totalBatches grows even for batches that returned nothing, so such batches lower
                // all frequencies.
                aggr.totalBatches++;
            }
            // Cap item cardinality per table
            if (aggr.counts.size() > MAX_ITEMS_PER_TABLE) {
                try {
                    List<Map.Entry<Item,Integer>> list = new ArrayList<>(aggr.counts.entrySet());
                    // Sorted by count ascending, so the least frequently seen items come first and
                    // are the ones removed.
                    list.sort(Comparator.comparingInt(Map.Entry::getValue));
                    int toRemove = aggr.counts.size() - MAX_ITEMS_PER_TABLE;
                    // With 70 distinct items and a limit of 64, the six lowest counts are dropped.
                    for (int i=0;i<toRemove && i<list.size();i++) aggr.counts.remove(list.get(i).getKey());
                } catch (Throwable ignored) {}
            }
            // The result covers every item kept in the aggregate, including items seen only in
            // earlier calls, not just those seen in this call.
            for (Map.Entry<Item,Integer> e : aggr.counts.entrySet()) {
                Item item = e.getKey();
                int c = e.getValue();
                // Frequencies are cumulative: 10 hits in 50 batches, then 10 more in 20 batches,
                // give 20 / 70 ≈ 0.286. The value is clamped to 1 because one batch can hold
                // several stacks of an item.
                float p = Math.max(0f, Math.min(1f, (float)c / Math.max(1, aggr.totalBatches)));
                ItemStack stack = new ItemStack(item);
                Component name = Component.m_237115_(item.m_5524_());
                result.add(new LootItemEntry(stack, name, p, false));
            }
        } catch (Exception ex) {
            LOGGER.debug("simulateAdditionalLootSamples failed for {}: {}", entityType != null ? entityType.m_20676_().getString() : "null", ex.getMessage());
        } finally {
            // The context entity is discarded on every path, including the early returns after it
            // was created.
            if (ctxEntity != null) {
                try { ctxEntity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        return result;
    }

    // --------------------- Global Loot Modifier supplement ----------------
    /**
     * If present, read forge:loot_modifiers/global_loot_modifiers.json, resolve each modifier,
     * and, if it targets this loot table or entity, append its items (approximate chance).
     */
    private static void supplementFromGlobalLootModifiers(ResourceLocation tableId, ServerLevel serverLevel, EntityType<?> entityType, List<LootItemEntry> out, Set<ResourceLocation> visited) {
        // Appends items from global loot modifier files that target this table id or entity type.
        // It changes no existing entry and skips Items already in out, except for items brought in
        // through a referenced loot table.
        if (tableId == null || serverLevel == null) return;
        // A disabled config leaves out unchanged.
        if (!Config.enableGlobalLootModifierSupplement) {
            LOGGER.debug("Global Loot Modifier supplement disabled by config; skipping {}", tableId);
            return;
        }
        try {
            ResourceManager rm = serverLevel.m_7654_().m_177941_();
            if (rm == null) return;
            // The index file lists modifier ids under an entries array of strings.
            ResourceLocation index = ResourceLocation.m_135820_("forge:loot_modifiers/global_loot_modifiers.json");
            if (index == null) return;
            Optional<Resource> idxRes = rm.m_213713_(index);
            // Without the index file, no modifier is read.
            if (idxRes.isEmpty()) return;
            JsonObject root;
            try (InputStreamReader rdr = new InputStreamReader(idxRes.get().m_215507_(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(rdr).getAsJsonObject();
            }
            if (root == null || !root.has("entries") || !root.get("entries").isJsonArray()) return;
            JsonArray arr = root.getAsJsonArray("entries");
            // Built once from out and then updated as items are added, so one item is added at
            // most once by add_items across all modifiers.
            Set<Item> present = new HashSet<>();
            for (LootItemEntry e : out) present.add(e.itemStack().m_41720_());

            for (JsonElement el : arr) {
                // Non-string index entries are skipped.
                if (!el.isJsonPrimitive()) continue;
                String entryStr = el.getAsString();
                ResourceLocation entryId = ResourceLocation.m_135820_(entryStr);
                if (entryId == null) continue;
                // Resolve modifier JSON
                ResourceLocation modJsonPath = ResourceLocation.m_135820_(entryId.m_135827_() + ":loot_modifiers/" + entryId.m_135815_() + ".json");
                // Modifier id "foo:bar" is read from "foo:loot_modifiers/bar.json".
                if (modJsonPath == null) continue;
                Optional<Resource> modRes = rm.m_213713_(modJsonPath);
                if (modRes.isEmpty()) continue;
                JsonObject modObj;
                try (InputStreamReader mr = new InputStreamReader(modRes.get().m_215507_(), StandardCharsets.UTF_8)) {
                    modObj = JsonParser.parseReader(mr).getAsJsonObject();
                }
                if (modObj == null) continue;

                // A modifier applies when any condition, or any condition nested inside one, names
                // this table id or this entity type. The top-level filter is consulted only when
                // conditions did not match.
                boolean matches = false;
                // 1) Modifier "conditions" array
                if (modObj.has("conditions") && modObj.get("conditions").isJsonArray()) {
                    JsonArray conds = modObj.getAsJsonArray("conditions");
                    matches = hasMatchingModifierTarget(conds, tableId, entityType);
                }
                // 2) Some configs use top-level "filter"
                if (!matches && modObj.has("filter")) {
                    if (modObj.get("filter").isJsonArray()) {
                        matches = hasMatchingModifierTarget(modObj.getAsJsonArray("filter"), tableId, entityType);
                    } else if (modObj.get("filter").isJsonObject()) {
                        // A single filter object is wrapped into an array so that the same matcher
                        // handles both forms.
                        JsonArray arr1 = new JsonArray();
                        arr1.add(modObj.getAsJsonObject("filter"));
                        matches = hasMatchingModifierTarget(arr1, tableId, entityType);
                    }
                }
                if (!matches) continue;

                // Extract items to add
                String type = modObj.has("type") && modObj.get("type").isJsonPrimitive() ? modObj.get("type").getAsString() : "";
                // The namespace prefix is stripped before matching the modifier type.
                String simpleType = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
                switch (simpleType) {
                    // Items are read from an items array of strings, or of objects with item or
                    // name; failing that, from a single item key. Each item is added with chance
                    // -1.
                    case "add_items": {
                        if (modObj.has("items") && modObj.get("items").isJsonArray()) {
                            JsonArray items = modObj.getAsJsonArray("items");
                            for (JsonElement itEl : items) {
                                if (itEl.isJsonPrimitive()) {
                                    var itemRL = ResourceLocation.m_135820_(itEl.getAsString());
                                    addItemIfMissing(itemRL, out, present);
                                } else if (itEl.isJsonObject()) {
                                    JsonObject itObj = itEl.getAsJsonObject();
                                    ResourceLocation itemRL = null;
                                    if (itObj.has("item") && itObj.get("item").isJsonPrimitive()) {
                                        itemRL = ResourceLocation.m_135820_(itObj.get("item").getAsString());
                                    } else if (itObj.has("name") && itObj.get("name").isJsonPrimitive()) {
                                        itemRL = ResourceLocation.m_135820_(itObj.get("name").getAsString());
                                    }
                                    addItemIfMissing(itemRL, out, present);
                                }
                            }
                        } else if (modObj.has("item") && modObj.get("item").isJsonPrimitive()) {
                            var itemRL = ResourceLocation.m_135820_(modObj.get("item").getAsString());
                            addItemIfMissing(itemRL, out, present);
                        }
                        break;
                    }
                    case "append_loot":
                    case "replace_loot": {
                        // Inspect the loot table JSON referenced by the modifier and include its items (approximate)
                        if (modObj.has("loot_table") && modObj.get("loot_table").isJsonPrimitive()) {
                            // Both append_loot and replace_loot are handled alike: the referenced
                            // table's items are appended and existing entries stay.
                            var child = ResourceLocation.m_135820_(modObj.get("loot_table").getAsString());
                            if (child != null) {
                                int before = out.size();
                                // The referenced table is scanned with a fresh visited set and
                                // does not consult present, so its items can duplicate existing
                                // ones until deduplicateAndNormalize runs.
                                extractItemsFromLootTableJson(child, serverLevel, out, new HashSet<>());
                                int added = out.size() - before;
                                if (added > 0) {
                                    // Update presence set
                                    for (int i = before; i < out.size(); i++) present.add(out.get(i).itemStack().m_41720_());
                                }
                            }
                        }
                        break;
                    }
                    default:
                        // Unknown GLM type: skip
                        break;
                }
            }
        } catch (Exception ex) {
            // A malformed index or modifier file stops the remaining modifiers; items added before
            // the failure stay in out.
            LOGGER.debug("GLM supplement failed for {}: {}", tableId, ex.getMessage());
        }
    }

    /**
     * True if any condition in the array, or any condition nested in one, is a loot_table_id
     * condition equal to tableId.
     */
    private static boolean hasMatchingLootTableCondition(JsonArray conditions, ResourceLocation tableId) {
        if (conditions == null || tableId == null) return false;
        try {
            for (JsonElement cEl : conditions) {
                if (!cEl.isJsonObject()) continue;
                JsonObject cond = cEl.getAsJsonObject();
                if (conditionMatchesLootTable(cond, tableId)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Recursive matcher that looks only for loot_table_id conditions and searches the conditions,
     * terms and children arrays in that order. A match anywhere counts, whatever type the
     * enclosing condition has.
     */
    private static boolean conditionMatchesLootTable(JsonObject cond, ResourceLocation tableId) {
        try {
            if (cond == null) return false;
            String condType = "";
            if (cond.has("condition") && cond.get("condition").isJsonPrimitive()) {
                condType = cond.get("condition").getAsString();
            } else if (cond.has("type") && cond.get("type").isJsonPrimitive()) {
                condType = cond.get("type").getAsString();
            }
            String simple = condType.contains(":") ? condType.substring(condType.indexOf(':') + 1) : condType;
            if ("loot_table_id".equals(simple) && cond.has("loot_table_id") && cond.get("loot_table_id").isJsonPrimitive()) {
                String id = cond.get("loot_table_id").getAsString();
                // ResourceLocation.toString gives "namespace:path", so the condition's id must
                // include the namespace to match.
                return tableId.toString().equals(id);
            }
            if (cond.has("conditions") && cond.get("conditions").isJsonArray()) {
                for (JsonElement child : cond.getAsJsonArray("conditions")) {
                    if (child.isJsonObject() && conditionMatchesLootTable(child.getAsJsonObject(), tableId)) return true;
                }
            }
            if (cond.has("terms") && cond.get("terms").isJsonArray()) {
                for (JsonElement child : cond.getAsJsonArray("terms")) {
                    if (child.isJsonObject() && conditionMatchesLootTable(child.getAsJsonObject(), tableId)) return true;
                }
            }
            if (cond.has("children") && cond.get("children").isJsonArray()) {
                for (JsonElement child : cond.getAsJsonArray("children")) {
                    if (child.isJsonObject() && conditionMatchesLootTable(child.getAsJsonObject(), tableId)) return true;
                }
                // The result is false for both the children branch and the fall-through, so this
                // return changes nothing.
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extends GLM target matching to also support entity-based filters (e.g., entity_properties with predicate.type = "mod:entity").
     */
    private static boolean hasMatchingModifierTarget(JsonArray conditions, ResourceLocation tableId, EntityType<?> entityType) {
        // True if any condition in the array, or any condition nested in one, names this table id
        // or this entity type.
        if (conditions == null) return false;
        try {
            for (JsonElement cEl : conditions) {
                if (!cEl.isJsonObject()) continue;
                JsonObject cond = cEl.getAsJsonObject();
                if (conditionMatchesTarget(cond, tableId, entityType)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Same tree walk as conditionMatchesLootTable, plus entity checks. A match found deep inside
     * any and, or or inverted condition still counts as a match.
     */
    private static boolean conditionMatchesTarget(JsonObject cond, ResourceLocation tableId, EntityType<?> entityType) {
        try {
            if (cond == null) return false;
            String condType = "";
            if (cond.has("condition") && cond.get("condition").isJsonPrimitive()) {
                condType = cond.get("condition").getAsString();
            } else if (cond.has("type") && cond.get("type").isJsonPrimitive()) {
                condType = cond.get("type").getAsString();
            }
            String simple = condType.contains(":") ? condType.substring(condType.indexOf(':') + 1) : condType;
            // Loot table filter
            if ("loot_table_id".equals(simple) && cond.has("loot_table_id") && cond.get("loot_table_id").isJsonPrimitive()) {
                String id = cond.get("loot_table_id").getAsString();
                // A non-matching loot_table_id does not return false here; the nested arrays below
                // are still searched.
                if (tableId != null && tableId.toString().equals(id)) return true;
            }
            // Entity property filter
            if ("entity_properties".equals(simple) || "entity".equals(simple)) {
                // Only entity_properties or entity conditions whose predicate has a type key are
                // compared with the entity.
                JsonObject predicate = cond.has("predicate") && cond.get("predicate").isJsonObject() ? cond.getAsJsonObject("predicate") : null;
                if (predicate != null && predicate.has("type")) {
                    String entIdStr = null;
                    // The entity's registry key string, for example "foo:bar", is compared with
                    // the predicate type by exact text.
                    try { var entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType); entIdStr = entId != null ? entId.toString() : null; } catch (Throwable ignored) {}
                    if (entIdStr != null) {
                        try {
                            if (predicate.get("type").isJsonPrimitive()) {
                                String t = predicate.get("type").getAsString();
                                if (entIdStr.equals(t)) return true;
                            } else if (predicate.get("type").isJsonObject()) {
                                // Sometimes nested object form; look for "type" inside
                                JsonObject to = predicate.getAsJsonObject("type");
                                // Object form: the id is read from a type key nested inside the
                                // type object.
                                if (to.has("type") && to.get("type").isJsonPrimitive()) {
                                    String t2 = to.get("type").getAsString();
                                    if (entIdStr.equals(t2)) return true;
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            // Nested
            if (cond.has("conditions") && cond.get("conditions").isJsonArray()) {
                // Nested arrays are searched in the order conditions, terms, children; the first
                // match returns true.
                for (JsonElement child : cond.getAsJsonArray("conditions")) if (child.isJsonObject() && conditionMatchesTarget(child.getAsJsonObject(), tableId, entityType)) return true;
            }
            if (cond.has("terms") && cond.get("terms").isJsonArray()) {
                for (JsonElement child : cond.getAsJsonArray("terms")) if (child.isJsonObject() && conditionMatchesTarget(child.getAsJsonObject(), tableId, entityType)) return true;
            }
            if (cond.has("children") && cond.get("children").isJsonArray()) {
                for (JsonElement child : cond.getAsJsonArray("children")) if (child.isJsonObject() && conditionMatchesTarget(child.getAsJsonObject(), tableId, entityType)) return true;
                return false;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Adds one item with chance -1 unless the id is null, the item is unregistered or
     * Items.f_41852_, or it is already present. present is updated so that repeated ids add once.
     */
    private static void addItemIfMissing(ResourceLocation itemRL, List<LootItemEntry> out, Set<Item> present) {
        if (itemRL == null) return;
        Item item = ForgeRegistries.ITEMS.getValue(itemRL);
        if (item == null || item == Items.f_41852_) return;
        if (present.contains(item)) return;
        ItemStack stack = new ItemStack(item);
        Component name = Component.m_237115_(item.m_5524_());
        // The -1 marks the chance as unknown for later sampling or deduplication to resolve.
        out.add(new LootItemEntry(stack, name, -1f, false));
        present.add(item);
    }

    // small helper to wrap a single JsonObject as {"conditions":[obj]}
    private static JsonObject wrapAsConditions(JsonObject single) {
        // Builds {"conditions":[single]} so that a lone condition can be passed to
        // extractChanceFactorFromConditions. A null input gives an empty array, which evaluates to
        // factor 1.
        JsonObject wrapper = new JsonObject();
        JsonArray arr = new JsonArray();
        if (single != null) arr.add(single);
        wrapper.add("conditions", arr);
        return wrapper;
    }
}
