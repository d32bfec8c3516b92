package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Builds and holds the per-dimension entity compatibility cache, fills the loot cache from
 * observed drops and datapack entries, and sends entity attribute data to clients.
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by dimension id, then by entity id; the value records whether that entity type counts
     * as belonging to that dimension.
     */
    private static final Map<String, Map<String, Boolean>> DIMENSION_ENTITY_COMPATIBILITY_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-dimension lookup counters, keyed by dimension id; logCacheStatistics sums them for the
     * overall hit rate.
     */
    private static final Map<String, Integer> CACHE_HITS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CACHE_MISSES = new ConcurrentHashMap<>();
    /**
     * Wall-clock nanoseconds spent on each dimension's loot cache steps, keyed by dimension id.
     */
    private static final Map<String, Long> DIMENSION_PROCESSING_TIMES = new ConcurrentHashMap<>();
    /**
     * Preloads at most 50 monster types per dimension. A persisted value always wins over a
     * computed one, and every computed value is written back to the persisted data.
     */
    private static void preloadDimensionEntityCompatibilityCache(MinecraftServer server) {
        LOGGER.info("Preloading dimension-entity compatibility cache");
        long startTime = System.nanoTime();
        DimensionEntityCompatData compatData = DimensionEntityCompatData.get(server);
        List<ServerLevel> levels = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            levels.add(level);
        }
        // Vanilla ids come first, then plain string order, so "minecraft:the_end" sorts before
        // "aether:x" even though "a" < "m". The same ordering is applied to entity types below,
        // which decides which 50 are preloaded.
        levels.sort((a, b) -> {
            String aDim = a.m_46472_().m_135782_().toString();
            String bDim = b.m_46472_().m_135782_().toString();
            if (aDim.startsWith("minecraft:") && !bDim.startsWith("minecraft:")) return -1;
            if (!aDim.startsWith("minecraft:") && bDim.startsWith("minecraft:")) return 1;
            return aDim.compareTo(bDim);
        });
        for (ServerLevel level : levels) {
            String dimensionId = level.m_46472_().m_135782_().toString();
            LOGGER.info("Preloading compatibility cache for dimension: {}", dimensionId);
            // computeIfAbsent keeps entries from an earlier call instead of starting the dimension
            // empty.
            Map<String, Boolean> dimensionCache = DIMENSION_ENTITY_COMPATIBILITY_CACHE.computeIfAbsent(dimensionId, k -> newCompatLRUMap());
            int preloadedCount = 0;
            List<EntityType<?>> entityTypes = new ArrayList<>();
            for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
                if (isMonster(entityType, level)) entityTypes.add(entityType);
            }
            entityTypes.sort((a, b) -> {
                String aId = ForgeRegistries.ENTITY_TYPES.getKey(a).toString();
                String bId = ForgeRegistries.ENTITY_TYPES.getKey(b).toString();
                if (aId.startsWith("minecraft:") && !bId.startsWith("minecraft:")) return -1;
                if (!aId.startsWith("minecraft:") && bId.startsWith("minecraft:")) return 1;
                return aId.compareTo(bId);
            });
            // With 120 monster types, only the first 50 in the sorted order are preloaded here.
            int limit = Math.min(50, entityTypes.size());
            for (int i = 0; i < limit; i++) {
                EntityType<?> entityType = entityTypes.get(i);
                String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
                Boolean persisted = null;
                // Any failure while reading persisted data is treated the same as having no
                // persisted value.
                try { persisted = compatData.get(dimensionId, entityId); } catch (Throwable ignored) {}
                // A persisted value replaces whatever is already cached for this entity.
                if (persisted != null) {
                    dimensionCache.put(entityId, persisted);
                    preloadedCount++;
                } else if (!dimensionCache.containsKey(entityId)) {
                    boolean canSpawn = false;
                    // Boss types are always treated as compatible, whatever their spawn data says.
                    if (isBossEntity(entityType)) {
                        canSpawn = true;
                    } else {
                        MobCategory category = entityType.m_20674_();
                        SpawnLocationInfo spawnLocations = EntityDataServerHelper.getServerSideSpawnLocations(entityType, level, category);
                        canSpawn = spawnLocations != null && !spawnLocations.getAllLocations().isEmpty();
                        // Fallback when no spawn location is found: the type is still included if
                        // the monster check passes or its loot table id differs from
                        // BuiltInLootTables.f_78712_. Either check failing with an exception
                        // counts as false.
                        if (!canSpawn) {
                            boolean isMonsterType = false;
                            try { isMonsterType = isMonster(entityType, level); } catch (Throwable ignored) {}
                            boolean hasLootTable = false;
                            try { ResourceLocation tableId = entityType.m_20677_(); hasLootTable = tableId != null && !tableId.equals(BuiltInLootTables.f_78712_); } catch (Throwable ignored) {}
                            if (isMonsterType || hasLootTable) {
                                canSpawn = true;
                                debugLog("Permissive include (preload) for {} in {} (monsterType={}, hasLootTable={})", entityId, dimensionId, isMonsterType, hasLootTable);
                            }
                        }
                    }
                    dimensionCache.put(entityId, canSpawn);
                    // A failed write-back is ignored, so the in-memory value still holds for this
                    // run but may be recomputed after a restart.
                    try { compatData.put(dimensionId, entityId, canSpawn); } catch (Throwable ignored) {}
                    preloadedCount++;
                }
            }
            LOGGER.info("Preloaded {} entities for dimension {}", preloadedCount, dimensionId);
        }
        long endTime = System.nanoTime();
        long processingTime = endTime - startTime;
        // Integer division truncates, so 2,499,999 ns is logged as 2 ms.
        LOGGER.info("Dimension-entity compatibility cache preloading complete in {} ms", processingTime / 1000000);
    }
    /**
     * Gives datapack loot only to types whose cache entry is missing or empty, so observed or
     * computed loot is never overwritten. Each type is copied into its own list, its version is
     * bumped, and a failure on one type does not stop the rest.
     */
    private static void supplementLootCacheWithDatapackEntries(Level level) {
        int added = 0;
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            try {
                List<LootItemEntry> existing = LOOT_CACHE.get(entityType);
                boolean hasNonEmptyCache = existing != null && !existing.isEmpty();
                if (hasNonEmptyCache) continue;
                if (BestiaryLootManager.hasLootForEntity(entityType)) {
                    List<LootItemEntry> jsonLoot = BestiaryLootManager.getLootForEntity(entityType);
                    if (jsonLoot != null && !jsonLoot.isEmpty()) {
                        LOOT_CACHE.put(entityType, new ArrayList<>(jsonLoot));
                        bumpLootVersion(entityType);
                        added++;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Supplemented LOOT_CACHE with datapack entries for {} ({} items)", entityType.m_20676_().getString(), jsonLoot.size());
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Failed to supplement datapack loot for {}: {}", entityType, e.getMessage());
            }
        }
        if (added > 0) {
            LOGGER.info("Supplemented loot cache with datapack entries for {} entities (datapack-defined)", added);
        }
    }
    /**
     * Wire layout: hidden-type count and ids, then attribute count and one record per type. The
     * receiving side must read the fields in exactly this order.
     */
    public static void sendAttributeSyncPacket(ServerPlayer player) {
        LOGGER.debug("Sending attribute sync packet to player {}", player.m_7755_().getString());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        player.m_9236_();
        Map<EntityType<?>, EntityAttributes> attributesMap = new HashMap<>();
        List<EntityType<?>> hiddenList = new ArrayList<>();
        MonsterEntryPersistData tempPersisted = null;
        // If the persisted data cannot be loaded, only datapack attributes are sent and no
        // snapshot fallback applies.
        try { tempPersisted = MonsterEntryPersistData.get(player.m_20194_()); } catch (Throwable ignored) {}
        // Copied into a variable that is never reassigned so the lambda below can capture it.
        MonsterEntryPersistData persisted = tempPersisted;
        ForgeRegistries.ENTITY_TYPES.forEach(type -> {
            if (BestiaryAttributeManager.isEntityHidden(type)) hiddenList.add(type);
            EntityAttributes attrs = null;
            if (BestiaryAttributeManager.hasAttributesForEntity(type)) attrs = BestiaryAttributeManager.getAttributesForEntity(type);
            if (attrs != null) {
                // Datapack attributes with a null or empty description take the description from
                // the persisted snapshot. Every other field stays as the datapack set it.
                if ((attrs.description() == null || attrs.description().getString().isEmpty()) && persisted != null && persisted.hasSnapshot(type)) {
                    MonsterEntry snapshot = persisted.getLiteEntry(type);
                    if (snapshot != null && snapshot.description() != null && !snapshot.description().getString().isEmpty()) {
                        attrs = new EntityAttributes(
                            attrs.health(), attrs.damage(), attrs.knockbackResistance(), attrs.armor(), attrs.armorToughness(), attrs.movementSpeed(), attrs.experience(), attrs.override(), snapshot.description(), attrs.boss(), attrs.rankX(),
                            attrs.tamable(), attrs.tamingItems(), attrs.breedable(), attrs.breedingItems(), attrs.tradingItems()
                        );
                    }
                }
                attributesMap.put(type, attrs);
            } else {
                // Types without datapack attributes are sent from their snapshot, with override
                // false and no rankX block.
                if (persisted != null && persisted.hasSnapshot(type)) {
                    MonsterEntry snapshot = persisted.getLiteEntry(type);
                    if (snapshot != null) {
                        EntityAttributes virtualAttrs = new EntityAttributes(
                            snapshot.health(), snapshot.damage(), snapshot.knockbackResistance(), snapshot.armor(), snapshot.armorToughness(), snapshot.movementSpeed(), snapshot.experience(), false, snapshot.description(), snapshot.boss(), null,
                            snapshot.tamable(), snapshot.tamingItems(), snapshot.breedable(), snapshot.breedingItems(), snapshot.tradingItems());
                        attributesMap.put(type, virtualAttrs);
                    }
                }
            }
        });
        // Hidden types are collected independently, so a type can appear both in this list and in
        // the attribute map.
        buf.writeInt(hiddenList.size());
        for (EntityType<?> hiddenType : hiddenList) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(hiddenType);
            buf.m_130085_(id);
        }
        buf.writeInt(attributesMap.size());
        for (Map.Entry<EntityType<?>, EntityAttributes> entry : attributesMap.entrySet()) {
            EntityType<?> entityType = entry.getKey();
            EntityAttributes attributes = entry.getValue();
            ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            buf.m_130085_(entityTypeId);
            buf.writeInt(attributes.health());
            buf.writeInt(attributes.damage());
            buf.writeFloat(attributes.knockbackResistance());
            buf.writeInt(attributes.armor());
            buf.writeFloat(attributes.armorToughness());
            buf.writeFloat(attributes.movementSpeed());
            buf.writeInt(attributes.experience());
            buf.writeBoolean(attributes.override());
            // The description goes out as JSON text. A null description is sent as "{}".
            buf.m_130070_(attributes.description() != null ? net.minecraft.network.chat.Component.Serializer.m_130703_(attributes.description()) : "{}");
            buf.writeBoolean(attributes.boss());
            // Nullable booleans are sent as a presence flag followed by the value only when it is
            // present.
            buf.writeBoolean(attributes.tamable() != null);
            if (attributes.tamable() != null) buf.writeBoolean(attributes.tamable());
            // A null item list is written as count 0, so the receiver cannot tell null from empty.
            if (attributes.tamingItems() != null) {
                buf.writeInt(attributes.tamingItems().size());
                for (Item item : attributes.tamingItems()) buf.m_130085_(ForgeRegistries.ITEMS.getKey(item));
            } else buf.writeInt(0);
            buf.writeBoolean(attributes.breedable() != null);
            if (attributes.breedable() != null) buf.writeBoolean(attributes.breedable());
            if (attributes.breedingItems() != null) {
                buf.writeInt(attributes.breedingItems().size());
                for (Item item : attributes.breedingItems()) buf.m_130085_(ForgeRegistries.ITEMS.getKey(item));
            } else buf.writeInt(0);
            if (attributes.tradingItems() != null) {
                buf.writeInt(attributes.tradingItems().size());
                for (Item item : attributes.tradingItems()) buf.m_130085_(ForgeRegistries.ITEMS.getKey(item));
            } else buf.writeInt(0);

            // Serialize rankX nested config if present and progression enabled
            RankXConfig rankX = attributes.rankX();
            // Config is read at send time. With progression disabled, the flag is false, exactly
            // as if no rankX were set.
            if (rankX != null && com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
                buf.writeBoolean(true);
                buf.writeInt(rankX.getTarget());
                // gates
                var g = rankX.getGates();
                if (g != null) {
                    buf.writeBoolean(true);
                    buf.writeInt(g.getMinDaysSinceS());
                    buf.writeInt(g.getMinSessions());
                } else {
                    buf.writeBoolean(false);
                }
                // challenges
                var list = rankX.getChallenges();
                // The challenge list and the disallowed list must not be null here, since their
                // sizes are written without a check.
                buf.writeInt(list.size());
                for (var ch : list) {
                    buf.m_130070_(ch.id());
                    buf.writeInt(ch.points());
                    buf.writeInt(ch.cap());
                }
                // disallowed cheese
                var cheese = rankX.getDisallowedCheese();
                buf.writeInt(cheese.size());
                for (String s : cheese) buf.m_130070_(s);
            } else {
                buf.writeBoolean(false);
            }
            
            LOGGER.debug("Sending description for entity {}: {}, boss={} ", 
                        entityType.m_20676_().getString(), 
                        attributes.description() != null && !attributes.description().toString().isEmpty() ? "present" : "empty",
                        attributes.boss());
        }
        ForgeNetwork.sendToClient(player, CommonPacketHandler.ATTRIBUTE_SYNC_CHANNEL, buf);
        LOGGER.debug("Sent attribute sync packet to player {} with {} entity types ({} hidden)", 
                    player.m_7755_().getString(), attributesMap.size(), hiddenList.size());
    }
    /**
     * A type whose event count is an exact multiple of the sample size gets its chances
     * recomputed. With a sample size of 20: 40 events recompute, 45 events restore the chances
     * saved at the last multiple, and 15 events list items with an unknown chance.
     */
    private static void loadObservedDropsData(ServerLevel serverLevel) {
        LOGGER.info("Loading persisted observed drops data for dimension: {}", serverLevel.m_46472_().m_135782_());
        ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(serverLevel);
        int entitiesWithData = 0; int entitiesWithSampleSize = 0;
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            if (isEntityBlacklisted(entityType)) continue;
            int eventCount = observedDropsData.getDropEventCount(entityType);
            if (eventCount == 0) continue;
            Map<Item, Integer> itemFrequency = observedDropsData.getObservedDrops(entityType);
            if (itemFrequency.isEmpty()) continue;
            entitiesWithData++;
            if (eventCount >= Config.dynamicDropSampleSize && eventCount % Config.dynamicDropSampleSize == 0) {
                updateLootCacheWithObservedDrops(observedDropsData, entityType, itemFrequency, eventCount);
                entitiesWithSampleSize++;
            } else {
                // Restore last computed chances if available to avoid Unknown labels for persisted entities
                Map<Item, Float> lastChances = observedDropsData.getLastComputedChances(entityType);
                if (eventCount >= Config.dynamicDropSampleSize && lastChances != null && !lastChances.isEmpty()) {
                    LOGGER.info("Restoring last computed chances for {} (event count: {}, last multiple: {})",
                        entityType.m_20676_().getString(), eventCount, observedDropsData.getLastComputedEventMultiple(entityType));
                    List<LootItemEntry> observedEntries = new ArrayList<>();
                    for (Map.Entry<Item, Float> entry : lastChances.entrySet()) {
                        Item item = entry.getKey(); float chance = entry.getValue();
                        // Stored chances are clamped to [0, 1], so 1.2 is shown as 1.
                        if (chance < 0f) chance = 0f;
                        if (chance > 1f) chance = 1f;
                        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
                        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.m_237115_(item.m_5524_());
                        observedEntries.add(new LootItemEntry(stack, name, chance, false));
                    }
                    List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);
                    List<LootItemEntry> finalEntries;
                    // If the cache already holds entries, the observed entries are merged into
                    // them. Otherwise datapack entries are appended only for items that were not
                    // observed, so an observed chance wins for the same item.
                    if (existingEntries != null && !existingEntries.isEmpty()) {
                        finalEntries = mergeObservedWithExistingEntries(observedEntries, existingEntries);
                    } else {
                        // Supplement runtime-discovered items with datapack-defined entries
                        List<LootItemEntry> supplemented = new ArrayList<>(observedEntries);
                        try {
                            if (BestiaryLootManager.hasLootForEntity(entityType)) {
                                java.util.List<LootItemEntry> datapack = BestiaryLootManager.getLootForEntity(entityType);
                                if (datapack != null && !datapack.isEmpty()) {
                                    java.util.Set<net.minecraft.world.item.Item> observedItems = observedEntries.stream()
                                        .map(e -> e.itemStack().m_41720_())
                                        .collect(java.util.stream.Collectors.toSet());
                                    for (LootItemEntry dpEntry : datapack) {
                                        net.minecraft.world.item.Item dpItem = dpEntry.itemStack().m_41720_();
                                        if (!observedItems.contains(dpItem)) {
                                            supplemented.add(dpEntry);
                                            LOGGER.debug("Supplemented datapack loot {} while restoring observed cache for {}",
                                                dpEntry.displayName().getString(), entityType.m_20676_().getString());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.debug("Could not supplement datapack loot for {}: {}", entityType.m_20676_().getString(), e.getMessage());
                        }
                        finalEntries = supplemented;
                    }
                    // The cache is updated and its version bumped before players are sent the new
                    // list.
                    LOOT_CACHE.put(entityType, finalEntries);
                    bumpLootVersion(entityType);
                    sendLootUpdateToAllPlayers(entityType, finalEntries);
                } else {
                    LOGGER.debug("Adding items with unknown drop chance for {} (event count: {})", entityType.m_20676_().getString(), eventCount);
                    for (Item item : itemFrequency.keySet()) {
                        addItemToLootCacheWithUnknownChance(entityType, item);
                    }
                }
            }
        }
        LOGGER.info("Loaded persisted observed drops data for {} entities in dimension {}, {} have reached sample size", 
            entitiesWithData, serverLevel.m_46472_().m_135782_(), entitiesWithSampleSize);
    }
    /**
     * Order matters: the compatibility cache is preloaded first, and within each dimension the
     * datapack supplement runs last so it only fills types still empty after processing and
     * observed drops.
     */
    private static void initializeLootCache(MinecraftServer server) {
        LOGGER.info("Initializing loot cache from all server dimensions");
        preloadDimensionEntityCompatibilityCache(server);
        int totalProcessed = 0; int totalSkipped = 0; int totalFiltered = 0;
        for (ServerLevel serverLevel : server.m_129785_()) {
            LOGGER.info("Processing dimension: {}", serverLevel.m_46472_().m_135782_());
            // Only new keys raise the size, and the cache is shared across dimensions, so a type
            // added while processing an earlier dimension is not counted again.
            int cacheSizeBefore = LOOT_CACHE.size();
            int[] dimensionProcessed = new int[]{0}; int[] dimensionSkipped = new int[]{0}; int[] dimensionFiltered = new int[]{0};
            long startTime = System.nanoTime();
            processLootCacheForDimension(serverLevel);
            loadObservedDropsData(serverLevel);
            // supplement with datapack entries where runtime observations are missing
            supplementLootCacheWithDatapackEntries(serverLevel);
            long endTime = System.nanoTime(); long processingTime = endTime - startTime;
            DIMENSION_PROCESSING_TIMES.put(serverLevel.m_46472_().m_135782_().toString(), processingTime);
            int entitiesAdded = LOOT_CACHE.size() - cacheSizeBefore; totalProcessed += entitiesAdded;
            int potentialEntities = 0;
            for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) { if (isMonster(entityType, serverLevel)) { potentialEntities++; if (!canSpawnInDimension(entityType, serverLevel)) { totalFiltered++; dimensionFiltered[0]++; } } }
            totalSkipped += potentialEntities - entitiesAdded - dimensionFiltered[0];
        }
        int totalEntitiesChecked = totalProcessed + totalSkipped + totalFiltered;
        // A zero total reports 0% instead of dividing by zero. For example, 30 skipped out of 120
        // checked is 25%.
        float cacheEfficiency = totalEntitiesChecked > 0 ? (float)totalSkipped / totalEntitiesChecked * 100 : 0;
        float filterEfficiency = totalEntitiesChecked > 0 ? (float)totalFiltered / totalEntitiesChecked * 100 : 0;
        float totalEfficiency = totalEntitiesChecked > 0 ? (float)(totalSkipped + totalFiltered) / totalEntitiesChecked * 100 : 0;
        LOGGER.info("Loot cache initialization complete: {} total entity types in cache", LOOT_CACHE.size());
        LOGGER.info("Optimization statistics across all dimensions:");
        LOGGER.info("  - Processed: {} entities", totalProcessed);
        LOGGER.info("  - Skipped (already in cache): {} entities ({}% cache efficiency)", totalSkipped, Math.round(cacheEfficiency));
        LOGGER.info("  - Filtered (don't belong in dimension): {} entities ({}% filter efficiency)", totalFiltered, Math.round(filterEfficiency));
        LOGGER.info("  - Total efficiency: {}%", Math.round(totalEfficiency));
        logPerformanceStatistics();
    }
    /**
     * Logs overall and per-dimension hit rates. For example, 75 hits and 25 misses give 75%, and a
     * dimension with no lookups shows 0%.
     */
    private static void logCacheStatistics() {
        LOGGER.info("Cache statistics:");
        int totalHits = CACHE_HITS.values().stream().mapToInt(Integer::intValue).sum();
        int totalMisses = CACHE_MISSES.values().stream().mapToInt(Integer::intValue).sum();
        int totalLookups = totalHits + totalMisses; float hitRate = totalLookups > 0 ? (float)totalHits / totalLookups * 100 : 0;
        LOGGER.info("  - Total cache lookups: {}", totalLookups); LOGGER.info("  - Cache hits: {} ({}% hit rate)", totalHits, Math.round(hitRate)); LOGGER.info("  - Cache misses: {}", totalMisses);
        for (String dimensionId : DIMENSION_ENTITY_COMPATIBILITY_CACHE.keySet()) { Map<String, Boolean> dimensionCache = DIMENSION_ENTITY_COMPATIBILITY_CACHE.get(dimensionId); int cacheSize = dimensionCache.size(); int hits = CACHE_HITS.getOrDefault(dimensionId, 0); int misses = CACHE_MISSES.getOrDefault(dimensionId, 0); int lookups = hits + misses; float dimensionHitRate = lookups > 0 ? (float)hits / lookups * 100 : 0; LOGGER.info("  - Dimension {}: {} cached entities, {} hits, {} misses ({}% hit rate)", dimensionId, cacheSize, hits, misses, Math.round(dimensionHitRate)); }
    }
}
