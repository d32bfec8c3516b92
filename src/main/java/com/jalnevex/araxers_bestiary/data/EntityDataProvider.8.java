package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Every write to LOOT_CACHE in this class is paired with bumpLootVersion for the same type. Keep
 * that pairing when adding new writes.
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Resolution order: cache (refined or supplemented from the loot table on the server),
     * persisted DTOs, datapack override, loot table, datapack supplement, client fallback, and
     * finally server sampling. A non-empty result is cached.
     */
    private static List<LootItemEntry> getLootEntries(EntityType<?> entityType, Level level) {
        // Check cache first
        // Prefer cached entries: if any entry has unknown chance and we have a ServerLevel, try to refine from loot table
        if (LOOT_CACHE.containsKey(entityType)) {
            List<LootItemEntry> cached = LOOT_CACHE.get(entityType);
            if (cached != null && !cached.isEmpty()) {
                boolean hasUnknown = false;
                for (LootItemEntry e : cached) { if (e.hasUnknownDropChance()) { hasUnknown = true; break; } }
                if (hasUnknown && (level instanceof ServerLevel serverLevel)) {
                    try {
                        List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(entityType, serverLevel);
                        if (tableLoot != null && !tableLoot.isEmpty()) {
                            // Merge: for matching items, fill unknown chance with table chance
                            Map<Item, LootItemEntry> tableMap = new HashMap<>();
                            // Entries are matched by Item only, so stack data is ignored. If the
                            // table yields several entries for one item, the last one wins.
                            for (LootItemEntry e : tableLoot) { tableMap.put(e.itemStack().m_41720_(), e); }
                            int unknownBefore = 0;
                            for (LootItemEntry e : cached) { if (e.hasUnknownDropChance()) unknownBefore++; }
                            List<LootItemEntry> merged = new ArrayList<>();
                            Set<Item> present = new HashSet<>();
                            for (LootItemEntry e : cached) {
                                Item it = e.itemStack().m_41720_();
                                present.add(it);
                                LootItemEntry te = tableMap.get(it);
                                if (e.hasUnknownDropChance() && te != null && !te.hasUnknownDropChance()) {
                                    // Only the drop chance comes from the table. The cached stack,
                                    // display name and override are kept.
                                    merged.add(new LootItemEntry(e.itemStack(), e.displayName(), te.dropChance(), e.override()));
                                } else {
                                    merged.add(e);
                                }
                            }
                            // Table items missing from the cache are appended after the cached
                            // entries, so the cached order is preserved.
                            for (LootItemEntry te : tableLoot) {
                                Item it = te.itemStack().m_41720_();
                                if (!present.contains(it)) merged.add(te);
                            }
                            int unknownAfter = 0;
                            for (LootItemEntry e : merged) { if (e.hasUnknownDropChance()) unknownAfter++; }
                            // The cache is written back only when something improved: fewer
                            // unknown chances, or new items appended (merged only grows, so a size
                            // change means additions). Otherwise it falls through and returns the
                            // old list, and the table is generated again on every later call while
                            // unknowns remain.
                            if (unknownAfter < unknownBefore || merged.size() != cached.size()) {
                                LOOT_CACHE.put(entityType, merged);
                                bumpLootVersion(entityType);
                                LOGGER.debug("Refined cached loot for {}: unknown {} -> {}, entries {} -> {}",
                                    entityType.m_20676_().getString(), unknownBefore, unknownAfter, cached.size(), merged.size());
                                return merged;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.debug("Failed refining cached loot for {}: {}", entityType.m_20676_().getString(), ex.getMessage());
                    }
                }
                // Supplement from the loot table if the cache has no unknown chances
                if (!hasUnknown && (level instanceof ServerLevel serverLevel2)) {
                    try {
                        // Pull table loot and add any items missing from the cache
                        List<LootItemEntry> tableLoot2 = EntityDataServerHelper.generateLootEntriesFromTable(entityType, serverLevel2);
                        if (tableLoot2 != null && !tableLoot2.isEmpty()) {
                            Map<Item, LootItemEntry> existingMap = new HashMap<>();
                            for (LootItemEntry e : cached) { existingMap.put(e.itemStack().m_41720_(), e); }
                            boolean changed = false;
                            List<LootItemEntry> merged = new ArrayList<>(cached);
                            for (LootItemEntry te : tableLoot2) {
                                Item it = te.itemStack().m_41720_();
                                LootItemEntry ex = existingMap.get(it);
                                if (ex == null) { merged.add(te); existingMap.put(it, te); changed = true; continue; }
                                // refine unknown -> known if possible
                                if (ex.hasUnknownDropChance() && !te.hasUnknownDropChance()) {
                                    // Refinement replaces the first element equal to ex. The idx
                                    // check skips the update when no such element is found.
                                    int idx = merged.indexOf(ex);
                                    if (idx >= 0) { merged.set(idx, new LootItemEntry(ex.itemStack(), ex.displayName(), te.dropChance(), ex.override())); changed = true; }
                                }
                            }
                            if (changed) {
                                LOOT_CACHE.put(entityType, merged);
                                bumpLootVersion(entityType);
                                LOGGER.debug("Supplemented cached loot for {} with {} new/refined items from sampling", entityType.m_20676_().getString(), merged.size() - cached.size());
                                return merged;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.debug("Sampling enrichment on cached loot failed for {}: {}", entityType.m_20676_().getString(), ex.getMessage());
                    }
                }
                LOGGER.debug("Using cached loot entries for {}", entityType.m_20676_().getString());
                // On a cache hit the cached list itself is returned, not a copy, unlike
                // getCachedLoot below.
                return cached;
            } else {
                // Empty cache entry - attempt to resolve now
                LOGGER.debug("Cache entry for {} is empty; proceeding to resolve loot entries", entityType.m_20676_().getString());
            }
        }

        LOGGER.debug("Resolving loot entries for {} on {}", entityType.m_20676_().getString(),
            (level instanceof ServerLevel) ? "server" : "client");

        // Attempt to restore persisted DTO loot first
        if (level instanceof ServerLevel srvLvl) {
            try {
                EntityLootPersistData persist = EntityLootPersistData.get(srvLvl.m_7654_());
                List<LootDTO> persistedDTOs = persist.getAsDTOs(entityType);
                if (persistedDTOs != null && !persistedDTOs.isEmpty()) {
                    List<LootItemEntry> materialized = new ArrayList<>(persistedDTOs.size());
                    for (LootDTO dto : persistedDTOs) {
                        LootItemEntry e = dto == null ? null : dto.toLootItemEntry();
                        if (e != null) materialized.add(e);
                    }
                    if (!materialized.isEmpty()) {
                        // The cache gets its own copy, while the caller gets the materialized
                        // list.
                        LOOT_CACHE.put(entityType, new ArrayList<>(materialized));
                        bumpLootVersion(entityType);
                        LOGGER.debug("Restored {} persisted DTO loot entries for {} from disk", materialized.size(), entityType.m_20676_().getString());
                        return materialized;
                    }
                }
            } catch (Throwable t) {
                LOGGER.debug("Failed restoring persisted loot for {}: {}", entityType.m_20676_().getString(), t.toString());
            }
        }

        List<LootItemEntry> lootEntries = new ArrayList<>();
        List<LootItemEntry> datapackEntries = new ArrayList<>();
        boolean overrideEnabled = false;

        // Check if datapack override is enabled for this entity
        try {
            // Any exception here is treated as the override being disabled.
            overrideEnabled = BestiaryLootManager.isLootOverrideEnabled(entityType);
        } catch (Exception e) {
            // Fall back to default behavior
        }

        // 1. Try to get loot entries from datapack if override is enabled
        if (overrideEnabled) {
            try {
                List<LootItemEntry> jsonLoot = BestiaryLootManager.getLootForEntity(entityType);
                // An enabled override with no entries does not block resolution. It falls back to
                // the loot tables.
                if (jsonLoot != null && !jsonLoot.isEmpty()) {
                    LOGGER.debug("Using datapack override: {} entries for {}", jsonLoot.size(), entityType.m_20676_().getString());
                    LOOT_CACHE.put(entityType, new ArrayList<>(jsonLoot));
                    bumpLootVersion(entityType);
                    // The caller and the cache each get a separate copy of the datapack list.
                    return new ArrayList<>(jsonLoot);
                } else {
                    LOGGER.warn("Datapack override enabled for {} but no entries found; falling back to loot tables", entityType.m_20676_().getString());
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to load datapack override for {}: {}", entityType.m_20676_().getString(), e.getMessage());
            }
        }

        // 2. Try to generate loot entries from the actual loot table (server-side only)
        try {
            if (level instanceof ServerLevel serverLevel) {
                lootEntries = EntityDataServerHelper.generateLootEntriesFromTable(entityType, serverLevel);
                LOGGER.debug("Generated {} loot entries from loot table for {}", lootEntries.size(), entityType.m_20676_().getString());
            } else {
                LOGGER.debug("No ServerLevel available for {}, attempting client-side fallback/datapack", entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Error generating loot entries from table for {}: {}", entityType.m_20676_().getString(), e.getMessage());
        }

        // 3. Prepare datapack entries to use as a supplementary source
        try {
            if (BestiaryLootManager.hasLootForEntity(entityType)) {
                List<LootItemEntry> jsonLoot = BestiaryLootManager.getLootForEntity(entityType);
                if (jsonLoot != null && !jsonLoot.isEmpty()) {
                    datapackEntries.addAll(jsonLoot);
                    LOGGER.debug("Found {} datapack loot entries for {}", jsonLoot.size(), entityType.m_20676_().getString());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get datapack loot entries for {}: {}", entityType.m_20676_().getString(), e.getMessage());
        }

        // 4. Supplement or fallback
        if (!lootEntries.isEmpty()) {
            if (!datapackEntries.isEmpty()) {
                Map<net.minecraft.world.item.Item, LootItemEntry> tableMap = new HashMap<>();
                for (LootItemEntry entry : lootEntries) {
                    tableMap.put(entry.itemStack().m_41720_(), entry);
                }
                for (LootItemEntry dp : datapackEntries) {
                    net.minecraft.world.item.Item item = dp.itemStack().m_41720_();
                    if (!tableMap.containsKey(item)) {
                        lootEntries.add(dp);
                        LOGGER.debug("Added supplementary datapack entry: {} with chance {}", dp.displayName(), dp.dropChance());
                    }
                }
            }
        } else if (!datapackEntries.isEmpty()) {
            // No loot-table entries (likely client); use datapack as the source
            lootEntries.addAll(datapackEntries);
        }

        // 5. Client-side fallback when nothing was resolved
        if (lootEntries.isEmpty() && !(level instanceof ServerLevel)) {
            addFallbackLootEntries(entityType, lootEntries);
        }

        // Supplement with sampled loot on the server
        if (level instanceof ServerLevel serverLevelForSampling) {
            try {
                // The batch count is clamped to 1..300, with zero or negative values becoming 100.
                // The sample count is half of it but at least 20: 100 gives 50, 300 gives 150, and
                // 30 gives 20.
                int batches = Config.initialLootSampleBatches; // unified with initial sampling
                if (batches <= 0) batches = 100; if (batches > 300) batches = 300; // clamp
                List<LootItemEntry> sampled = EntityDataServerHelper.simulateAdditionalLootSamples(entityType, serverLevelForSampling, Math.max(20, batches/2));
                if (sampled != null && !sampled.isEmpty()) {
                    Map<net.minecraft.world.item.Item, LootItemEntry> existingMap = new HashMap<>();
                    for (LootItemEntry e : lootEntries) existingMap.put(e.itemStack().m_41720_(), e);
                    boolean changed = false;
                    List<LootItemEntry> merged = new ArrayList<>(lootEntries);
                    for (LootItemEntry se : sampled) {
                        net.minecraft.world.item.Item it = se.itemStack().m_41720_();
                        LootItemEntry ex = existingMap.get(it);
                        // Sampling only adds new items or fills unknown chances. A known chance is
                        // never overwritten.
                        if (ex == null) { merged.add(se); existingMap.put(it, se); changed = true; continue; }
                        if (ex.hasUnknownDropChance() && !se.hasUnknownDropChance()) {
                            int idx = merged.indexOf(ex);
                            if (idx >= 0) { merged.set(idx, new LootItemEntry(ex.itemStack(), ex.displayName(), se.dropChance(), ex.override())); changed = true; }
                        }
                    }
                    if (changed) lootEntries = merged;
                }
            } catch (Exception sampEx) {
                LOGGER.debug("Sampling supplement failed for {}: {}", entityType.m_20676_().getString(), sampEx.getMessage());
            }
        }

        // Cache the loot entries
        if (!lootEntries.isEmpty()) {
            LOOT_CACHE.put(entityType, new ArrayList<>(lootEntries));
            bumpLootVersion(entityType);
        }

        return lootEntries;
    }

    /**
     * Adds fallback loot entries from the cache or data pack.
     * Used client-side when no loot entries could be resolved.
     */
    private static void addFallbackLootEntries(EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        LOGGER.debug("Adding fallback loot entries for {}", entityType.m_20676_().getString());

        try {
            // Get the registry key safely
            net.minecraft.resources.ResourceLocation entityId = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            if (entityId == null) {
                // A type without a registry key is routed into the catch below, so it can receive
                // the placeholder entry.
                throw new IllegalArgumentException("Entity type has no registry key");
            }

            String namespace = entityId.m_135827_();
            String path = entityId.m_135815_();

            LOGGER.debug("Attempting to load fallback loot for entity: {}:{}", namespace, path);

            // Try to get loot from cache first
            if (LOOT_CACHE.containsKey(entityType)) {
                List<LootItemEntry> cachedLoot = LOOT_CACHE.get(entityType);
                if (cachedLoot != null && !cachedLoot.isEmpty()) {
                    LOGGER.debug("Found {} loot entries in cache for entity: {}", cachedLoot.size(), entityId);
                    lootEntries.addAll(cachedLoot);
                    return;
                } else {
                    LOGGER.debug("No loot entries found in cache for entity: {}", entityId);
                }
            } else {
                LOGGER.debug("No loot cache entry for entity: {}", entityId);
            }

            // Try to get loot from data pack
            if (BestiaryLootManager.hasLootForEntity(entityType)) {
                List<LootItemEntry> jsonLoot = BestiaryLootManager.getLootForEntity(entityType);
                if (jsonLoot != null && !jsonLoot.isEmpty()) {
                    LOGGER.debug("Found {} loot entries in data pack for entity: {}", jsonLoot.size(), entityId);
                    lootEntries.addAll(jsonLoot);

                    // Cache the loot for future use
                    LOOT_CACHE.put(entityType, new ArrayList<>(jsonLoot));
                    // Bump the loot version for this entity
                    bumpLootVersion(entityType);
                    LOGGER.debug("Added {} loot entries to cache for entity: {}", jsonLoot.size(), entityId);
                } else {
                    LOGGER.debug("No loot entries found in data pack for entity: {}", entityId);
                }
            } else {
                LOGGER.debug("No loot defined in data pack for entity: {}", entityId);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to add fallback loot entries: {}", e.getMessage(), e);

            // If we failed to get any loot, add a placeholder if we don't already have entries
            if (lootEntries.isEmpty()) {
                LOGGER.info("Adding generic 'Unknown Drop' entry due to error for {}", entityType.m_20676_().getString());
                // The placeholder has a chance of 1.0 and is not cached. The same translation key
                // is used for the stack name and the display name.
                ItemStack unknownItem = new ItemStack(Items.f_42127_);
                unknownItem.m_41714_(Component.m_237115_("screen.araxers_bestiary.loot.unknown_drop"));
                lootEntries.add(new LootItemEntry(unknownItem,
                    Component.m_237115_("screen.araxers_bestiary.loot.unknown_drop"), 1.0f));
            }
        }
    }

    /**
     * Build loot cache for registered entity types that are tracked and not yet cached.
     * Entries come from loot tables, supplemented by datapack loot.
     * Entity types that resolve to no loot are left out of the cache.
     */
    private static void processLootCacheForAllEntities(ServerLevel serverLevel) {
        // Candidates are types that pass shouldTrackProgression, have no non-empty cache entry,
        // and have a table id that is non-null and differs from the BuiltInLootTables constant
        // checked below.
        if (serverLevel == null) return;
        long start = System.nanoTime();
        String dimensionIdStr = serverLevel.m_46472_().m_135782_().toString();
        int cached = 0;
        // Gather candidate entity types first
        List<net.minecraft.world.entity.EntityType<?>> candidates = new ArrayList<>();
        for (net.minecraft.world.entity.EntityType<?> et : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
            try {
                // A Throwable from any type only skips that type, not the whole scan.
                if (et == null || !shouldTrackProgression(et)) continue;
                List<LootItemEntry> existing = LOOT_CACHE.get(et);
                if (existing != null && !existing.isEmpty()) { continue; }
                // Skip if explicitly has empty loot table id
                net.minecraft.resources.ResourceLocation tableId = et.m_20677_();
                if (tableId == null) continue;
                if (tableId.equals(net.minecraft.world.level.storage.loot.BuiltInLootTables.f_78712_)) continue;
                candidates.add(et);
            } catch (Throwable ignored) { /* skip */ }
        }
        if (candidates.isEmpty()) return;

        // Throttle by Config.initialLootSampleBatches (reuses existing setting), but namespace-aware first
        int batchSize = Config.initialLootSampleBatches; // Reuse same budget
        // Unlike the sampling path, this budget is not clamped. A value of zero or less selects no
        // candidates at all, because the while loop never runs.
        if (candidates.size() > batchSize) {
            // namespace-aware fair scan: pick round-robin by namespace for breadth
            Map<String, List<net.minecraft.world.entity.EntityType<?>>> byNs = new HashMap<>();
            for (net.minecraft.world.entity.EntityType<?> et : candidates) {
                net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(et);
                // Types without a registry key are dropped here, but only when the scan is
                // limited. Without a limit they stay in candidates.
                if (id == null) continue;
                byNs.computeIfAbsent(id.m_135827_(), k -> new ArrayList<>()).add(et);
            }
            // Sort each list alphabetically by id for stable order
            for (List<net.minecraft.world.entity.EntityType<?>> list : byNs.values()) {
                list.sort((a, b) -> {
                    // String.valueOf makes a null key sort as text instead of throwing inside the
                    // comparator.
                    String aId = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(a));
                    String bId = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(b));
                    return aId.compareTo(bId);
                });
            }
            List<String> namespaces = new ArrayList<>(byNs.keySet());
            // ensure priority order: minecraft first, then others alphabetically for stability
            namespaces.sort((a,b) -> {
                if ("minecraft".equals(a) && !"minecraft".equals(b)) return -1;
                if (!"minecraft".equals(a) && "minecraft".equals(b)) return 1;
                return a.compareTo(b);
            });
            List<net.minecraft.world.entity.EntityType<?>> fair = new ArrayList<>(batchSize);
            Map<String,Integer> cursors = new HashMap<>();
            for (String ns : namespaces) cursors.put(ns, 0);
            int picked = 0; int idx = 0;
            // Round-robin across namespaces, minecraft first. For example, minecraft has 5
            // candidates, one other namespace has 1, and the batch is 4: the picks are mc1,
            // other1, mc2, then mc3, since the exhausted namespace is skipped.
            while (picked < batchSize && !namespaces.isEmpty()) {
                boolean advanced = false;
                String ns = namespaces.get(idx);
                List<net.minecraft.world.entity.EntityType<?>> list = byNs.get(ns);
                int cursor = cursors.get(ns);
                if (cursor < list.size()) {
                    fair.add(list.get(cursor));
                    cursors.put(ns, cursor+1);
                    picked++;
                    advanced = true;
                }
                idx = (idx + 1) % namespaces.size();
                // When a namespace is exhausted, all cursors are checked so the loop ends once
                // none has entries left. This matters when types without a registry key were
                // dropped, leaving fewer entries than batchSize.
                if (!advanced) {
                    // check if any namespaces left
                    boolean anyLeft = false;
                    for (String n : namespaces) { if (cursors.get(n) < byNs.get(n).size()) { anyLeft = true; break; } }
                    if (!anyLeft) break;
                }
            }
            LOGGER.info("All-entities loot scan limited to {} of {} candidates (dimension {})", fair.size(), candidates.size(), dimensionIdStr);
            candidates = fair;
        }

        for (net.minecraft.world.entity.EntityType<?> et : candidates) {
            try {
                List<LootItemEntry> lootEntries = new ArrayList<>();
                // Try to generate entries from its loot table
                try {
                    List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(et, serverLevel);
                    if (tableLoot != null && !tableLoot.isEmpty()) {
                        // Table entries are copied into a fresh list before the datapack items are
                        // merged in.
                        lootEntries.addAll(tableLoot);
                    }
                } catch (Exception e) {
                    LOGGER.debug("All-entities: table gen failed for {}: {}", net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(et), e.getMessage());
                }
                // Merge datapack (missing items only)
                try {
                    if (BestiaryLootManager.hasLootForEntity(et)) {
                        List<LootItemEntry> dp = BestiaryLootManager.getLootForEntity(et);
                        if (dp != null && !dp.isEmpty()) {
                            if (!lootEntries.isEmpty()) {
                                Map<net.minecraft.world.item.Item, LootItemEntry> map = new HashMap<>();
                                for (LootItemEntry le : lootEntries) map.put(le.itemStack().m_41720_(), le);
                                for (LootItemEntry de : dp) {
                                    net.minecraft.world.item.Item it = de.itemStack().m_41720_();
                                    if (!map.containsKey(it)) lootEntries.add(de);
                                }
                            } else {
                                lootEntries.addAll(dp);
                            }
                        }
                    }
                } catch (Exception ignored) {}

                if (!lootEntries.isEmpty()) {
                    // Here the cache holds the list built in this iteration directly, not a copy.
                    LOOT_CACHE.put(et, lootEntries);
                    bumpLootVersion(et);
                    cached++;
                }
            } catch (Throwable t) {
                LOGGER.debug("All-entities: failed processing {}: {}", net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(et), t.getMessage());
            }
        }
        long end = System.nanoTime();
        LOGGER.info("All-entities loot scan cached {} entity types in {} ms", cached, (end-start)/1_000_000L);
    }

    /**
     * Returns an empty list for an uncached type. The copy is shallow, so the entries themselves
     * are shared with the cache.
     */
    public static List<LootItemEntry> getCachedLoot(EntityType<?> entityType) {
        List<LootItemEntry> list = LOOT_CACHE.get(entityType);
        if (list == null) return java.util.Collections.emptyList();
        // Return a defensive copy so callers cannot mutate the cached list in place
        return new ArrayList<>(list);
    }
}
