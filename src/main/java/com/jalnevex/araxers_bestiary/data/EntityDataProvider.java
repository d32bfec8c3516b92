/*
 * Keeps a capped, access-ordered map from entity type to loot entries, filled from loot tables,
 * datapack JSON, persisted snapshots, simulated samples and counted deaths, and sends changed
 * lists to players with the bestiary open. Server start and login compare mod versions before
 * populating persisted data or queueing a prewarm. Ticks drain the prewarm and lazy queues in
 * small budgets, and drop events turn counts into chances at each multiple of a sample size. Each
 * cache put also mirrors the list into EntityLootPersistData, which is used to restore cleared or
 * evicted types. It builds monster entries from temporary entities, caches per-dimension spawn
 * verdicts, and writes loot, spawn and attribute packets.
 */
package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.client.EntityDataClientHelper;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.jalnevex.araxers_bestiary.network.ServerPacketHandler;
import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Handles entity data gathering:
 * - Loot cache generation and prewarming
 * - Dynamic drop recording (observing entity kills)
 *
 * Centralized data provider for bestiary data (loot, spawns, monster entries).
 *
 * Server-side holder of the per-entity loot cache, plus the builders for the loot sync, loot
 * update and spawn location packets sent on the loot and spawn location sync channels.
 *
 * Builds and holds the per-dimension entity compatibility cache, fills the loot cache from
 * observed drops and datapack entries, and sends entity attribute data to clients.
 *
 * Handles the collecting, filtering, and caching of entity data (loot and dimension compatibility).
 *
 * Resolves bestiary stats and spawn locations for an entity type. Each stat follows one order: a
 * JSON entry marked override wins, then a value read from a temporary entity, then a JSON entry
 * without override, then a fixed default.
 *
 * Every write to LOOT_CACHE in this class is paired with bumpLootVersion for the same type. Keep
 * that pairing when adding new writes.
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Loot cache stored per EntityType (in-memory LRU with persistent backing in SavedData)
    // Make the cache LRU by extending LinkedHashMap access-order and trimming to Config.maxLootCacheEntries.
    private static final Map<EntityType<?>, List<LootItemEntry>> LOOT_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<EntityType<?>, List<LootItemEntry>>(128, 0.75f, true) { // accessOrder=true for LRU
                // With access order on, both get and put move a key to the tail, so the head
                // evicted here is the type least recently read or written. The cap is read on
                // every insert, and 0 or a negative setting means 128. Only one eldest entry is
                // dropped per insert, so lowering the cap shrinks the map gradually rather than at
                // once. Eviction happens inside super.put, before the snapshot below, and the
                // evicted type's persisted snapshot is left in place for getLootEntries to restore
                // later.
                @Override
                protected boolean removeEldestEntry(Map.Entry<EntityType<?>, List<LootItemEntry>> eldest) {
                    int cap = Config.maxLootCacheEntries > 0 ? Config.maxLootCacheEntries : 128;
                    return size() > cap;
                }
                // This runs under the synchronized wrapper's lock because the wrapper delegates to
                // this subclass, so the snapshot work below holds up other cache users while it
                // runs. The in-memory write comes first and stands even when the snapshot throws,
                // and the previous list is returned the way HashMap.put returns it.
                @Override
                public List<LootItemEntry> put(EntityType<?> key, List<LootItemEntry> value) {
                    // A put for a key already present replaces its list and also moves it to the
                    // most recently used position.
                    List<LootItemEntry> prev = super.put(key, value);
                    try {
                        // Persist DTO snapshot whenever loot cache entries are added/updated
                        MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
                        // A running server is required, and null or empty lists stay in memory
                        // only, which is why the zero-entry marker stored by updateLootCache never
                        // reaches disk. A non-empty put hands the whole current list to
                        // putFromDTOs, not just the changed entries.
                        if (srv != null && key != null && value != null && !value.isEmpty()) {
                            java.util.List<LootDTO> dtos = new java.util.ArrayList<>(value.size());
                            for (LootItemEntry le : value) {
                                // Entries whose item has no registry key are left out of the
                                // snapshot but remain in the in-memory list.
                                net.minecraft.resources.ResourceLocation rid = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(le.itemStack().m_41720_());
                                if (rid != null) {
                                    String nm = null;
                                    // A null name is stored as an empty string, and a getString
                                    // that throws is treated the same as null.
                                    try { nm = le.displayName() == null ? null : le.displayName().getString(); } catch (Throwable ignored) {}
                                    // The amount is raised to at least 1, so a stack of count 0 is
                                    // saved as 1. Chance and override are copied unchanged, so an
                                    // unknown chance is persisted as whatever dropChance reports
                                    // for it.
                                    dtos.add(new LootDTO(rid.toString(), Math.max(1, le.itemStack().m_41613_()), le.dropChance(), le.override(), nm == null ? "" : nm));
                                }
                            }
                            // The snapshot is keyed by the same EntityType as the cache entry, so
                            // getLootEntries can look it up with the type alone.
                            EntityLootPersistData.get(srv).putFromDTOs(key, dtos);
                        }
                    } catch (Throwable ignored) {}
                    return prev;
                }
            }
    );

    // Loot version tracking
    private static final AtomicInteger LOOT_VERSION = new AtomicInteger(1);
    /**
     * Holds, per type, the global version drawn at its most recent loot change. LOOT_VERSION
     * starts at 1 and is only incremented, so a larger stamp means a later change. clearCache
     * empties this map and advances LOOT_VERSION.
     */
    private static final Map<EntityType<?>, Integer> ENTITY_UPDATED_VERSION = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps each type to the drop event count whose observed chances are already in LOOT_CACHE.
     */
    private static final Map<EntityType<?>, Integer> OBSERVED_APPLIED_COUNT = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * incrementAndGet gives each change a distinct number even when two threads bump at once.
     * Example: with LOOT_VERSION at 5, changes to type A then type B stamp 6 and 7, and
     * getLootVersion then reports 7. A null type makes the map put throw; the catch drops the
     * stamp, but the global counter has already advanced.
     */
    private static void bumpLootVersion(EntityType<?> type) {
        try {
            int v = LOOT_VERSION.incrementAndGet();
            // The stamp overwrites any earlier one for the type, so only the latest change is
            // kept.
            ENTITY_UPDATED_VERSION.put(type, v);
        } catch (Exception ignored) {}
    }

    /**
     * Packet builders write this as their first int, so a page or update carries the version
     * current when it was built, including any bump made while refining it.
     */
    public static int getLootVersion() {
        return LOOT_VERSION.get();
    }
    /**
     * Reset to null by updateLootCache, clearCache and invalidateMonsterEntriesCache whenever loot
     * or bestiary data changes.
     */
    private static List<MonsterEntry> MONSTER_ENTRIES_CACHE = null;

    /**
     * Invalidate the monster entries cache and clear its persisted snapshots.
     */
    public static void invalidateMonsterEntriesCache() {
        // The reference is dropped before the server lookup, so the memory side is reset even when
        // there is no server or when clearing the persisted snapshots throws.
        MONSTER_ENTRIES_CACHE = null;
        try {
            MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // With no running server, as on a client, only the in-memory reference is reset.
            if (server != null) {
                MonsterEntryPersistData.clear(server);
            }
        } catch (Throwable ignored) {}
        LOGGER.debug("Invalidated MONSTER_ENTRIES_CACHE and persisted snapshots due to bestiary data reload");
    }

    // Layered warming: PREWARM (bounded, datapack) + LAZY (queried on demand)

    // PREWARM queue: scheduled when prewarmLootCacheOnStart=true
    private static final ConcurrentLinkedQueue<EntityType<?>> PREWARM_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Set by schedulePrewarm only when something was queued and cleared by onServerTick when the
     * queue drains or a tick throws. While it is true, schedulePrewarm returns at once and login
     * and dimension change skip scheduling. volatile lets event handlers see the tick thread's
     * writes.
     */
    private static volatile boolean PREWARM_ACTIVE = false;

    // Lazy loot generation queue (per-entity on demand)
    private static final java.util.concurrent.ConcurrentLinkedQueue<EntityType<?>> LAZY_QUEUE = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Raised by enqueueLazyBatchGeneration after it adds a type and lowered by onServerTick once
     * LAZY_QUEUE is empty; with both flags false the tick handler returns before any lookup.
     */
    private static volatile boolean LAZY_ACTIVE = false;

    // Cache de "simulación de clic" para minimizar coste de generación de loot pesado
    private static final Set<EntityType<?>> CLICK_SIMULATED = ConcurrentHashMap.newKeySet();
    /**
     * The outer key is a dimension id string; each inner map, built by newCompatLRUMap, maps
     * entity id strings to a spawn verdict. canSpawnInDimension consults it before persisted
     * DimensionEntityCompatData and stores both true and false verdicts in it.
     */
    private static final Map<String, Map<String, Boolean>> DIMENSION_ENTITY_COMPATIBILITY_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-dimension lookup counters for canSpawnInDimension: an answer from memory or persisted
     * data counts as a hit, a fresh computation as a miss. logCacheStatistics and
     * logPerformanceStatistics report both.
     */
    private static final Map<String, Integer> CACHE_HITS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CACHE_MISSES = new ConcurrentHashMap<>();
    /**
     * Nanoseconds per dimension id. initializeLootCache overwrites the value with a
     * whole-dimension duration, while canSpawnInDimension adds the duration of each verdict it
     * computes.
     */
    private static final Map<String, Long> DIMENSION_PROCESSING_TIMES = new ConcurrentHashMap<>();
    /**
     * ENTITIES_PROCESSED, ENTITY_PROCESSING_TIMES and ENTITIES_PER_SECOND are updated together by
     * trackEntityProcessing, the last one derived from the first two after each update.
     */
    private static final Map<String, Integer> ENTITIES_PROCESSED = new ConcurrentHashMap<>();
    private static final Map<String, Long> ENTITY_PROCESSING_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> ENTITIES_PER_SECOND = new ConcurrentHashMap<>();

    // Debug logging configuration
    private static boolean DEBUG_MODE = false;
    /**
     * debugLog emits at most this many messages; setDebugMode(true) resets debugLogCount so a
     * fresh allowance starts.
     */
    private static int MAX_DEBUG_LOG_ENTRIES = 100;
    private static int debugLogCount = 0;

    // Maximum number of entities to process per dimension
    private static final int MAX_ENTITIES_PER_DIMENSION = 100;

    /**
     * Returned by getTamingInfo; the item list is never null on any return path and may be empty.
     */
    public record TamingInfo(boolean tamable, List<Item> items) {}

    /**
     * Returned by getBreedingInfo, with the same non-null item list as TamingInfo.
     */
    public record BreedingInfo(boolean breedable, List<Item> items) {
    }

    /**
     * Returned by getTradingInfo; the list combines offer items, keyword-detected items and JSON
     * trading items, or holds only the JSON list under override.
     */
    public record TradingInfo(List<Item> items) {
    }

    /**
     * Backed by CLICK_SIMULATED, which clearCache empties, so after a clear every type reports
     * false again until it is marked.
     */
    public static boolean hasBeenSimulatedOnClick(EntityType<?> type) {
        return CLICK_SIMULATED.contains(type);
    }

    /**
     * Null is ignored; marking a type twice leaves one entry since the backing set is a concurrent
     * key set.
     */
    public static void markSimulatedOnClick(EntityType<?> type) {
        if (type != null) CLICK_SIMULATED.add(type);
    }

    /**
     * Triggered when a new entity joins the level; only logs that any prewarm is deferred.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Runs for each entity joining any level, so it returns at once on client levels and
        // whenever the cache already has entries; it performs no cache work itself.
        try {
            if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

            // Nothing to do once the loot cache has entries
            if (!(LOOT_CACHE.isEmpty())) {
                return;
            }

            // Defer any prewarm to player login
            LOGGER.debug("Entity joined level during startup; deferring any prewarm to player login.");
        } catch (Throwable t) {
            // Errors are printed to stderr with a stack trace instead of being rethrown, and the
            // inner catch covers printing itself failing, so a failure here stays inside the
            // handler.
            try { System.err.println("[AraxersBestiary] onEntityJoinLevel failed: " + t); t.printStackTrace(); } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // A mismatch between the running mod version and the last init version in
        // BestiaryServerState triggers populatePersistedData without force, so existing persisted
        // loot is kept. The version is stored afterwards, so later starts of the same version skip
        // populating.
        try {
            LOGGER.info("Server started, ensuring Bestiary SavedData is initialized");
            MinecraftServer server = event.getServer();
            // Determine current mod version
            try {
                // With no mod container the version reads unknown, and that string is stored like
                // any other, so later starts that also read unknown skip populating.
                String currentVersion = ModList.get().getModContainerById("araxers_bestiary")
                        .map(c -> c.getModInfo().getVersion().toString())
                        .orElse("unknown");
                // Check SavedData for initialization marker
                BestiaryServerState state = BestiaryServerState.getOrCreate(server);
                if (!currentVersion.equals(state.getLastInitVersion())) {
                    LOGGER.info("Bestiary SavedData not initialized for version {} (last={}): populating from datapacks and computed snapshots",
                            currentVersion, state.getLastInitVersion());
                    // Populate EntityData and MonsterEntry persisted snapshots once per world for this version
                    populatePersistedData(server, false);
                    // Mark as initialized for this version
                    state.setLastInitVersion(currentVersion);
                }
            } catch (Throwable e) {
                LOGGER.warn("World initialization check failed: {}", e.toString());
            }

            // No prewarm is scheduled here; it is deferred to player login
            if (!(LOOT_CACHE.isEmpty())) {
                // Only logs; no prewarm is scheduled here, onPlayerLoggedIn and
                // onPlayerChangedDimension do that.
                LOGGER.debug("Loot cache already initialized with {} entries", LOOT_CACHE.size());
            } else {
                LOGGER.debug("Deferring any loot prewarm to player login (prewarmLootCacheOnStart={})", Config.prewarmLootCacheOnStart);
            }
        } catch (Throwable t) {
            try { System.err.println("[AraxersBestiary] onServerStarted failed: " + t); t.printStackTrace(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Schedule prewarming for all relevant entity types across the given server.
     */
    public static void schedulePrewarm(MinecraftServer server) {
        // Returns while a prewarm is active, so a running queue is never cleared and refilled
        // partway through.
        if (server == null) return;
        if (PREWARM_ACTIVE) return;

        // Leftovers from a run that was cut short, for example by a tick failure, are dropped
        // before refilling.
        PREWARM_QUEUE.clear();

        // Monster and spawn checks use the m_129783_ level, or the first level from m_129785_ when
        // that is null, so prewarm filtering follows that one level's compatibility verdicts.
        net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) {
                overworld = lvl; // fallback to first level
                break;
            }
        }
        // With no level at all nothing is queued and the active flag stays false.
        if (overworld == null) {
            LOGGER.warn("Cannot schedule loot prewarm: no server level available");
            return;
        }

        int queued = 0;
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            try {
                // A type with a non-empty cached list needs no warming; a cached empty list still
                // counts as unwarmed and is queued again.
                if (LOOT_CACHE.containsKey(entityType) && !LOOT_CACHE.getOrDefault(entityType, Collections.emptyList()).isEmpty()) {
                    continue;
                }
                // isMonster is tested first because canSpawnInDimension can compute spawn data and
                // persist a verdict, work that would be wasted on types the monster filter
                // rejects.
                if (!isMonster(entityType, overworld)) continue;
                if (!canSpawnInDimension(entityType, overworld)) continue;
                PREWARM_QUEUE.add(entityType);
                queued++;
            } catch (Exception ignored) {}
        }

        // With nothing queued the flag stays false, so onServerTick does no prewarm work and a
        // later call may schedule again.
        PREWARM_ACTIVE = !PREWARM_QUEUE.isEmpty();
        LOGGER.info("Queued {} entity types for loot cache prewarm", queued);
    }

    /**
     * Enqueue generation for only the requested entity type (one-at-a-time).
     */
    public static void enqueueLazyBatchGeneration(net.minecraft.server.level.ServerLevel level, EntityType<?> primary) {
        // A null level or type is ignored. The level is not stored; onServerTick resolves its own
        // level when it processes the type.
        if (level == null) return;
        if (primary == null) return;
        // The contains check scans the queue and stops a type already waiting from being queued
        // twice; once onServerTick polls it, the same type can be queued again.
        if (LAZY_QUEUE.contains(primary)) {
            LOGGER.debug("Lazy generation already queued for {}", primary.m_20676_().getString());
            return;
        }
        LAZY_QUEUE.add(primary);
        // The flag is raised after the add, so a tick that sees the flag also finds the type in
        // the queue.
        LAZY_ACTIVE = true;
        LOGGER.debug("Enqueued 1 entity for lazy loot generation (primary={})", primary.m_20676_().getString());
    }

    /**
     * Server tick handler to process prewarm queue without blocking.
     */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // The prewarm queue is drained up to prewarmMaxEntitiesPerTick types per tick and the lazy
        // queue one type per tick, so heavy loot work is spread across ticks instead of stalling a
        // single one.
        try {
            // Only run at the end of the server tick when processing work
            if (!PREWARM_ACTIVE && !LAZY_ACTIVE) return;
            // ServerTickEvent fires for both START and END; reacting only to END processes one
            // batch per tick rather than two.
            if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;

            // Resolve the overworld, falling back to the first level
            net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
            // Same overworld fallback as schedulePrewarm; with no level at all the tick does
            // nothing and both flags stay raised for the next tick.
            if (overworld == null) {
                for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
            }
            if (overworld == null) return;

            // Prewarm path - only when explicitly enabled
            if (PREWARM_ACTIVE && Config.prewarmLootCacheOnStart) {
                // This branch also needs prewarmLootCacheOnStart, so with it off the queued types
                // wait. A budget of 0 or less still processes one type; with
                // prewarmMaxEntitiesPerTick at 4 and 10 types queued the queue empties over three
                // ticks, taking 4, 4 and 2.
                int budget = Math.max(1, Config.prewarmMaxEntitiesPerTick);
                for (int processed = 0; processed < budget; processed++) {
                    // poll returns null once the queue is empty, which ends the tick's work early
                    // when fewer types remain than the budget.
                    EntityType<?> type = PREWARM_QUEUE.poll();
                    if (type == null) break;
                    // getLootEntries caches its own result, which is all the prewarm needs; a
                    // failure for one type is logged and the loop moves on to the next.
                    try { getLootEntries(type, overworld); } catch (Exception ex) {
                        LOGGER.debug("Prewarm failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(type), ex.getMessage());
                    }
                }
                // Completion is detected on the same tick that takes the last type.
                if (PREWARM_QUEUE.isEmpty()) {
                    PREWARM_ACTIVE = false;
                    LOGGER.info("Loot cache prewarm complete. Cached {} entity types.", LOOT_CACHE.size());
                    try {
                        // Storing the finished version lets onPlayerLoggedIn skip scheduling
                        // another prewarm for this mod version; a failure here only loses that
                        // record.
                        String currentVersion = ModList.get().getModContainerById("araxers_bestiary")
                                .map(c -> c.getModInfo().getVersion().toString())
                                .orElse("unknown");
                        BestiaryServerState state = BestiaryServerState.getOrCreate(server);
                        state.setLastPrewarmVersion(currentVersion);
                    } catch (Throwable ignored) {}
                    // Release in-memory map to reduce memory; persisted snapshots remain in SavedData
                    try {
                        int before = LOOT_CACHE.size();
                        // Clearing after warming relies on the put override having mirrored each
                        // warmed list into EntityLootPersistData; getLootEntries later restores a
                        // type from there on first use. Versions are not bumped by this clear.
                        LOOT_CACHE.clear();
                        LOGGER.info("Released in-memory LOOT_CACHE after prewarm ({} -> 0). Entries remain available via SavedData on demand.", before);
                    } catch (Throwable t) {
                        LOGGER.warn("Failed to release LOOT_CACHE after prewarm: {}", t.toString());
                    }
                }
            }

            // Lazy generation path: process a very small budget per tick to guarantee one-at-a-time behavior.
            if (LAZY_ACTIVE) {
                // One type per tick keeps lazy generation, which may also run sampling, to at most
                // one type's work per tick.
                int lazyBudget = 1;
                for (int processed = 0; processed < lazyBudget; processed++) {
                    EntityType<?> type = LAZY_QUEUE.poll();
                    if (type == null) break;
                    try {
                        // The old list is read before getLootEntries, which may replace the cached
                        // list, so the comparison below sees the state from before this tick's
                        // work.
                        List<LootItemEntry> before = LOOT_CACHE.get(type);
                        // getLootEntries may refine, restore or build the list and caches it; the
                        // result is what gets compared and broadcast.
                        List<LootItemEntry> after = getLootEntries(type, overworld);

                        // If loot was empty, run a sampling pass to gather drops
                        if ((after == null || after.isEmpty())) {
                            try {
                                // Sampling runs only when resolution found nothing. The batch
                                // count is half of initialLootSampleBatches with a floor of 20:
                                // 100 gives 50 and 30 gives 20.
                                int batches = Math.max(20, Config.initialLootSampleBatches / 2);
                                List<LootItemEntry> sampled = EntityDataServerHelper.simulateAdditionalLootSamples(type, overworld, batches);
                                if (sampled != null && !sampled.isEmpty()) {
                                    // updateLootCache merges the sample into whatever is cached,
                                    // and getCachedLoot returns a copy of the merged list for the
                                    // comparison.
                                    updateLootCache(type, sampled);
                                    after = getCachedLoot(type);
                                }
                            } catch (Exception sampEx) {
                                // A sampling failure leaves after empty, so no change is detected
                                // and nothing is broadcast for this type.
                                LOGGER.debug("Lazy sampling pass failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(type), sampEx.getMessage());
                            }
                        }

                        boolean changed = false;
                        if (after != null && !after.isEmpty()) {
                            // With no earlier list, any non-empty result counts as changed.
                            if (before == null || before.isEmpty()) {
                                changed = true;
                            } else {
                                // Compare by item identity only (ignore custom display names)
                                Map<net.minecraft.world.item.Item, Float> beforeMap = new HashMap<>();
                                for (LootItemEntry e : before) {
                                    // If the old list holds the same item twice, the chance of its
                                    // last entry is the one compared.
                                    beforeMap.put(e.itemStack().m_41720_(), e.dropChance());
                                }

                                // EPS example: 0.2500 against 0.25005 differs by 0.00005 and is
                                // not a change, while 0.25 against 0.26 is.
                                final float EPS = 0.0001f;
                                // Mark changed if any new entries appear, or if any unknown/known transition occurs,
                                // or if a dropChance changed beyond a small epsilon.
                                for (LootItemEntry e : after) {
                                    net.minecraft.world.item.Item it = e.itemStack().m_41720_();
                                    Float old = beforeMap.get(it);
                                    if (old == null) {
                                        changed = true; // new item appeared
                                        break;
                                    }
                                    float oldVal = old;
                                    // The old side marks an unknown chance with -1.0, while the
                                    // new side is tested with hasUnknownDropChance.
                                    boolean oldUnknown = (oldVal == -1.0f);
                                    boolean newUnknown = e.hasUnknownDropChance();
                                    // Unknown to known is a change; known to unknown and unknown
                                    // to unknown are not. Items present only in the old list are
                                    // never looked for, so a removed item alone does not trigger a
                                    // broadcast.
                                    if (oldUnknown && !newUnknown) { changed = true; break; }
                                    if (!oldUnknown && !newUnknown) {
                                        float newVal = e.dropChance();
                                        if (Math.abs(oldVal - newVal) > EPS) { changed = true; break; }
                                    }
                                }
                            }
                        }

                        if (changed) {
                            // Avoid broadcasting empty updates to clients; only notify when we have items
                            // Send targeted loot update for the changed entity to all connected players
                            sendLootUpdateToAllPlayers(type, after);
                        }
                    } catch (Exception ex) {
                        // A failing type is logged and dropped from the queue; it is not retried
                        // unless enqueued again.
                        LOGGER.debug("Lazy generation failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(type), ex.getMessage());
                    }
                }
                if (LAZY_QUEUE.isEmpty()) {
                    LAZY_ACTIVE = false;
                    LOGGER.debug("Lazy loot generation batch complete");
                }
            }
        } catch (Throwable t) {
            // Any throwable ends both paths by lowering the flags; types still queued stay in the
            // queues until schedulePrewarm or enqueueLazyBatchGeneration raises a flag again, and
            // schedulePrewarm clears its queue before refilling.
            PREWARM_ACTIVE = false;
            LAZY_ACTIVE = false;
            try { System.err.println("[AraxersBestiary] onServerTick failed: " + t); t.printStackTrace(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Add an item to the loot cache with unknown drop chance.
     * If the item already exists in the cache, it is left unchanged.
     * This is called during dynamic drop recording before the sampling threshold is reached.
     */
    private static void addItemToLootCacheWithUnknownChance(
            EntityType<?> entityType,
            net.minecraft.world.item.Item item) {

        // Get existing loot entries for this entity type
        List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);
        // When the type has no list a fresh one is built; otherwise the cached list itself is
        // appended to, so the new entry is visible through the cache even before the put below.
        if (existingEntries == null) {
            // No existing entries, create new list
            existingEntries = new ArrayList<>();
        } else {
            // Check if item already exists (by item identity only, ignore custom display names)
            for (LootItemEntry entry : existingEntries) {
                // Matching is by Item identity, so an entry with a custom name or another stack
                // size still counts as this item; returning here also skips the version bump and
                // broadcast.
                if (entry.itemStack().m_41720_() == item) {
                    // Item exists - check if it has a known drop chance
                    if (!entry.hasUnknownDropChance()) {
                        // Item has a calculated drop chance - don't override it with unknown
                        LOGGER.debug("Item {} already exists in loot cache for {} with known drop chance {}, not overriding",
                                entry.displayName().getString(), entityType.m_20676_().getString(), entry.dropChance());
                        return; // Don't override existing calculated values
                    }
                    LOGGER.debug("Item {} already exists in loot cache for {} with unknown drop chance, keeping it",
                            entry.displayName().getString(), entityType.m_20676_().getString());
                    return; // Item already exists with unknown chance, no need to add
                }
            }
        }

        // Item not present yet, add it with unknown drop chance
        ItemStack itemStack = new ItemStack(item);
        Component displayName = Component.m_237115_(item.m_5524_());
        // The entry starts with an unknown chance and a stack of one; a later observed conversion
        // or table refinement replaces the chance.
        LootItemEntry newEntry = LootItemEntry.createWithUnknownChance(itemStack, displayName);

        existingEntries.add(newEntry);
        // The put is needed even after an in-place add: it triggers the persistence mirror and
        // refreshes the entry's LRU position, and the bump then stamps the change.
        LOOT_CACHE.put(entityType, existingEntries);
        bumpLootVersion(entityType);

        LOGGER.debug("Added item {} to loot cache for {} with unknown drop chance",
                displayName.getString(), entityType.m_20676_().getString());
        // Broadcast changed loot list to clients
        sendLootUpdateToAllPlayers(entityType, existingEntries);
    }

    /**
     * Triggered when a living entity drops items upon death.
     * Records the dropped items in persistent ObservedDropsData.
     * After sampleSize drops, samples persisted data and adds to loot cache.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Only act if dynamic drop tracking is enabled
        if (!Config.enableDynamicDropTracking) {
            return;
        }

        // Only deaths in a ServerLevel are counted, so client-side copies of the event do nothing.
        LivingEntity entity = event.getEntity();
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel)) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) entity.m_9236_();
        EntityType<?> entityType = entity.m_6095_();

        // Check if entity is blacklisted
        if (isEntityBlacklisted(entityType)) {
            return;
        }

        // If configured, skip processing when Looting or a listed enchantment modifies the drops
        if (Config.ignoreModifiedDropEvents) {
            // Looting is read by reflection because getLootingLevel is looked up by name at
            // runtime on the concrete event class; when it is missing the level stays 0 and only
            // the enchantment test can cause a skip.
            int lootingLevel = 0;
            boolean shouldSkipDueToEnchant = false;
            // An AtomicReference holds the matched id because the lambda below can only capture
            // effectively final variables, yet has to report which enchantment matched for the log
            // line.
            java.util.concurrent.atomic.AtomicReference<String> matchedEnchantIdRef = new java.util.concurrent.atomic.AtomicReference<>(null);
            // Try to read looting level via reflection from the event (some LivingDropsEvent variants expose it)
            try {
                java.lang.reflect.Method m = event.getClass().getMethod("getLootingLevel");
                Object val = m.invoke(event);
                // A non-Integer return is ignored and the level stays 0.
                if (val instanceof Integer) lootingLevel = (Integer) val;
            } catch (Throwable ignored) {
                // Not available on this version
            }

            // Determine enchant filtering based on configured names (case-insensitive full id, e.g. "minecraft:looting")
            try {
                // Only a Player killer returned by m_21232_ is inspected; for any other killer, or
                // none, enchantments never cause a skip.
                LivingEntity killer = entity.m_21232_();
                if (killer instanceof net.minecraft.world.entity.player.Player player) {
                    ItemStack main = player.m_21205_();
                    ItemStack off = player.m_21206_();

                    // Build set of configured enchant ids (lowercased). If empty, any enchantment counts.
                    java.util.List<String> cfg = Config.modifiedDropEnchantments;
                    if (cfg != null && !cfg.isEmpty()) {
                        java.util.Set<String> wanted = new java.util.HashSet<>();
                        for (String s : cfg) {
                            if (s == null) continue;
                            // Ids are lowercased and trimmed, so " Minecraft:Looting " in config
                            // matches minecraft:looting. Null and blank entries are dropped; if
                            // every entry is blank the wanted set is empty and no enchantment
                            // matches.
                            String n = s.toLowerCase(java.util.Locale.ROOT).trim();
                            if (!n.isEmpty()) wanted.add(n);
                        }
                        // Check whether item has any of the configured enchants
                        java.util.function.Function<ItemStack, Boolean> hasListedEnchant = (stk) -> {
                            // An empty or null stack has nothing to match.
                            if (stk == null || stk.m_41619_()) return false;
                            java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> map = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(stk);
                            for (net.minecraft.world.item.enchantment.Enchantment e : map.keySet()) {
                                // Enchantments without a registry key are skipped.
                                net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(e);
                                if (key == null) continue;
                                String id = key.toString().toLowerCase(java.util.Locale.ROOT);
                                // The first listed enchantment found is recorded and ends the scan
                                // of this stack.
                                if (wanted.contains(id)) {
                                    matchedEnchantIdRef.set(id);
                                    return true;
                                }
                            }
                            return false;
                        };
                        // || short-circuits, so the off-hand is checked only when the main hand
                        // has no listed enchantment, and the recorded id is the first match found.
                        shouldSkipDueToEnchant = hasListedEnchant.apply(main) || hasListedEnchant.apply(off);
                    } else {
                        // Fallback: skip if any enchantment is present
                        shouldSkipDueToEnchant = (!main.m_41619_() && main.m_41793_()) || (!off.m_41619_() && off.m_41793_());
                    }
                }
            } catch (Throwable ignored) {}

            // A skipped event is not counted at all, so event totals and item counts reflect only
            // unmodified deaths.
            if (lootingLevel > 0 || shouldSkipDueToEnchant) {
                LOGGER.debug("Skipping drop tracking for {} due to modified drops (lootingLevel={}, skipDueToEnchant={}, matchedEnchant={}, configuredListSize={})",
                        entityType.m_20676_().getString(), lootingLevel, shouldSkipDueToEnchant, matchedEnchantIdRef.get(), (Config.modifiedDropEnchantments == null ? 0 : Config.modifiedDropEnchantments.size()));
                return;
            }
        }

        // Get persistent ObservedDrops data
        ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(serverLevel);
        // The count rises before items are recorded, so the first death is event 1; a death with
        // no drops still counts and lowers every item's later chance.
        int eventCount = observedDropsData.incrementDropEventCount(entityType);

        // Record each dropped item in persistent data
        for (ItemEntity itemEntity : event.getDrops()) {
            // Placeholders are added only while eventCount is below dynamicDropSampleSize. With
            // 10, deaths 1 to 9 show newly seen items with unknown chance, death 10 converts, and
            // an item first seen at death 11 appears only at the conversion on death 20.
            ItemStack itemStack = itemEntity.m_32055_();
            if (itemStack.m_41619_()) {
                continue;
            }

            // Counting is per ItemEntity: two stacks of the same item in one death call
            // recordObservedDrop twice for it, while one stack of 5 calls it once.
            Item item = itemStack.m_41720_();

            // Record the observed drop in persistent storage (amount is always 1)
            // Multiple events with the same item increment the event count, not the amount
            observedDropsData.recordObservedDrop(entityType, item, 1);

            // Only add to LOOT_CACHE if we haven't reached the sample size yet
            if (eventCount < Config.dynamicDropSampleSize) {
                // Add item to LOOT_CACHE with unknown drop chance
                // This shows users what's been discovered before we finish sampling
                addItemToLootCacheWithUnknownChance(entityType, item);
            }
        }

        LOGGER.debug("Processed drop event for {} (event #{}) with {} items",
            entityType.m_20676_().getString(), eventCount, event.getDrops().size());

        // Every dynamicDropSampleSize events, convert persisted drops to loot cache
        if (eventCount % Config.dynamicDropSampleSize == 0) {
            // Counts are kept per level in ObservedDropsData while LOOT_CACHE is shared, so each
            // level's conversion merges into the same cached list. Conversion runs at each
            // multiple, e.g. events 10, 20 and 30 for a size of 10.
            Map<Item, Integer> itemFrequency = observedDropsData.getObservedDrops(entityType);
            // The full count map since the start is passed, so each conversion recomputes chances
            // from all deaths seen so far rather than from the last batch.
            updateLootCacheWithObservedDrops(observedDropsData, entityType, itemFrequency, eventCount);
        }
    }

    /**
     * Update loot cache with observed drops (no cap, consider events vs frequency)
     */
    private static void updateLootCacheWithObservedDrops(ObservedDropsData observedDropsData, EntityType<?> entityType, Map<Item, Integer> itemFrequency, int eventCount) {
        // Converts raw counts into chances of count over events, saves them for restarts, then
        // blends them into the cached list or, with none cached, starts a list from them plus
        // datapack items not yet seen, and broadcasts the result.
        LOGGER.info("Updating loot cache with observed drops for {} after {} events", entityType.m_20676_().getString(), eventCount);

        // Create new loot entries based on observed drops
        List<LootItemEntry> observedEntries = new ArrayList<>();

        // Convert frequency data to loot entries (consider event count)
        for (Map.Entry<Item, Integer> entry : itemFrequency.entrySet()) {
            Item item = entry.getKey();
            int frequency = entry.getValue();

            // Example: an item counted 7 times in 20 events gets 0.35. The upper clamp matters
            // when single deaths drop the item in several stacks, e.g. 25 counts over 20 events is
            // capped at 1.
            float dropChance = (float) frequency / Math.max(1, eventCount);
            if (dropChance < 0f) dropChance = 0f;
            if (dropChance > 1f) dropChance = 1f;
            ItemStack itemStack = new ItemStack(item);
            Component displayName = Component.m_237115_(item.m_5524_());

            // Observed entries have a real chance and override false, so none of them is unknown.
            observedEntries.add(new LootItemEntry(itemStack, displayName, dropChance, false));
            LOGGER.debug("Observed drop: {} with chance {} ({}/{} events)", displayName.getString(), dropChance, frequency, eventCount);
        }

        // Persist last computed chances
        try {
            // Only the chance per item is saved, keyed by Item, together with the event count it
            // came from.
            Map<Item, Float> chanceMap = new HashMap<>();
            for (LootItemEntry e : observedEntries) {
                chanceMap.put(e.itemStack().m_41720_(), e.dropChance());
            }
            // The saved map lets loadObservedDropsData show known chances after a restart when the
            // count sits between multiples; a failure here does not stop the cache update.
            observedDropsData.setLastComputedChances(entityType, chanceMap, eventCount);
        } catch (Exception ex) {
            LOGGER.debug("Failed to persist last computed chances for {}: {}", entityType.m_20676_().getString(), ex.getMessage());
        }

        // Check if we have existing cache entries
        List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);
        List<LootItemEntry> finalEntries;
        // Each conversion blends against the current list, which may already hold chances from an
        // earlier conversion, so chances move toward the observed value in steps: with weight 0.5,
        // existing 0.2 and observed 0.4 both times, the item shows 0.3, then 0.35.
        if (existingEntries != null && !existingEntries.isEmpty()) {
            // Merge with existing entries
            List<LootItemEntry> mergedEntries = mergeObservedWithExistingEntries(observedEntries, existingEntries);
            LOOT_CACHE.put(entityType, mergedEntries);
            bumpLootVersion(entityType);
            finalEntries = mergedEntries;

            LOGGER.info("Merged {} observed drops with {} existing entries for {}", observedEntries.size(), existingEntries.size(), entityType.m_20676_().getString());
        } else {
            // No existing cache, start with observed data and supplement with datapack loot
            List<LootItemEntry> supplemented = new ArrayList<>(observedEntries);

            // Try to supplement with datapack-defined loot that hasn't been observed yet
            try {
                // The datapack supplement happens only on this first initialization; later
                // conversions take the merge branch above and keep whatever the list already
                // holds.
                if (BestiaryLootManager.hasLootForEntity(entityType)) {
                    List<LootItemEntry> datapack = BestiaryLootManager.getLootForEntity(entityType);
                    if (datapack != null && !datapack.isEmpty()) {
                        // Find items from datapack that haven't been observed
                        Set<Item> observedItems = observedEntries.stream()
                                .map(lootEntry -> lootEntry.itemStack().m_41720_())
                                .collect(Collectors.toSet());

                        // Datapack items already observed are not added, so observed chances win
                        // for shared items.
                        for (LootItemEntry dpEntry : datapack) {
                            Item dpItem = dpEntry.itemStack().m_41720_();
                            if (!observedItems.contains(dpItem)) {
                                // Datapack entries are added as they are, with their own chance
                                // and override flags.
                                supplemented.add(dpEntry);
                                LOGGER.debug("Supplemented datapack loot {} while initializing observed cache for {}",
                                        dpEntry.displayName().getString(), entityType.m_20676_().getString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Could not supplement datapack loot for {}: {}", entityType.m_20676_().getString(), e.getMessage());
            }

            LOOT_CACHE.put(entityType, supplemented);
            bumpLootVersion(entityType);
            finalEntries = supplemented;
            LOGGER.info("Initialized cache for {} with {} observed and {} total after datapack supplement", entityType.m_20676_().getString(), observedEntries.size(), supplemented.size());
        }

        // Recording the applied count lets loadObservedDropsData skip recomputing this same count
        // while the cache still has a list for the type.
        OBSERVED_APPLIED_COUNT.put(entityType, eventCount);
        // Send updated loot to all clients
        sendLootUpdateToAllPlayers(entityType, finalEntries);
    }

    /**
     * Merge observed drops with existing datapack loot entries
     */
    private static List<LootItemEntry> mergeObservedWithExistingEntries(List<LootItemEntry> observedEntries, List<LootItemEntry> existingEntries) {
        // Create maps for easier lookup
        Map<Item, LootItemEntry> observedItemMap = new HashMap<>();
        // Keying by Item collapses duplicates within each list; the later entry for an item wins.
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
        // The union covers items from both sides, so nothing from either list is lost in the
        // merge.
        allItems.addAll(existingItemMap.keySet());

        // The set is a HashSet, so the merged list's order follows neither input.
        for (Item item : allItems) {
            LootItemEntry observedEntry = observedItemMap.get(item);
            LootItemEntry existingEntry = existingItemMap.get(item);

            if (observedEntry != null && existingEntry != null) {
                // An unknown existing chance takes the observed chance directly with no weighting,
                // keeping the existing stack, name and override.
                if (existingEntry.hasUnknownDropChance()) {
                    // Unknown chance: take the observed chance directly
                    mergedEntries.add(new LootItemEntry(existingEntry.itemStack(), existingEntry.displayName(), observedEntry.dropChance(), existingEntry.override()));
                    LOGGER.debug("Replaced unknown drop chance for {} with observed drop chance {}", existingEntry.displayName().getString(), observedEntry.dropChance());
                } else {
                    // Blend observed and existing chances by dynamic weight, keep other properties from existing entry
                    float blendedChance = (float) (observedEntry.dropChance() * Config.dynamicDropWeight + existingEntry.dropChance() * (1.0 - Config.dynamicDropWeight));
                    // Blend example: weight 0.7, observed 0.5 and existing 0.2 give 0.35 + 0.06 =
                    // 0.41. The clamps keep results within 0 to 1 when dynamicDropWeight is
                    // configured outside that range.
                    if (blendedChance < 0f) blendedChance = 0f; if (blendedChance > 1f) blendedChance = 1f;
                    mergedEntries.add(new LootItemEntry(existingEntry.itemStack(), existingEntry.displayName(), blendedChance, existingEntry.override()));
                    LOGGER.debug("Merged drop chance for {}: observed={}, existing={}, blended={}", existingEntry.displayName().getString(), observedEntry.dropChance(), existingEntry.dropChance(), blendedChance);
                }
            } else if (observedEntry != null) {
                // Only observed data, adjust drop chance based on dynamic weight
                float adjustedChance = (float) (observedEntry.dropChance() * Config.dynamicDropWeight);
                // Observed-only items are scaled by the weight alone, as if the missing source
                // were 0: observed 0.5 at weight 0.7 shows 0.35. At the next conversion the item
                // is in the existing list and is blended instead, so 0.5 and 0.35 give 0.455.
                if (adjustedChance < 0f) adjustedChance = 0f; if (adjustedChance > 1f) adjustedChance = 1f;
                mergedEntries.add(new LootItemEntry(observedEntry.itemStack(), observedEntry.displayName(), adjustedChance, false));
                LOGGER.debug("Added observed-only drop {}: chance={}, adjusted={}", observedEntry.displayName().getString(), observedEntry.dropChance(), adjustedChance);
            } else if (existingEntry != null) {
                // Only existing entry, keep as-is
                mergedEntries.add(existingEntry);
                // Existing-only entries, unknown ones included, pass through unchanged.
                LOGGER.debug("Kept existing-only drop {}: chance={}", existingEntry.displayName().getString(), existingEntry.hasUnknownDropChance() ? "?" : existingEntry.dropChance());
            }
        }

        return mergedEntries;
    }

    // Event handlers

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled; casting m_9236_ to ServerLevel relies on a
        // ServerPlayer's level being server-side.
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = (ServerLevel) player.m_9236_();
            LOGGER.debug("Player {} logged in, sending sync packets", player.m_7755_().getString());
            // With prewarm on, scheduling needs no active prewarm and a last completed prewarm
            // version different from the running one. Failures reading either leave unknown or an
            // empty string, which differ, and a null stored version also differs, so those cases
            // schedule a prewarm.
            if (Config.prewarmLootCacheOnStart) {
                MinecraftServer server = level.m_7654_();
                if (server != null && !PREWARM_ACTIVE) {
                    // Determinar versión actual y última con la que se ejecutó prewarm
                    String currentVersion = "unknown";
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
            // Observed drops are reloaded for the player's level on each login through the
            // server's execute; OBSERVED_APPLIED_COUNT keeps a repeat load from recomputing counts
            // already applied to a cached list.
            if (Config.enableDynamicDropTracking) {
                MinecraftServer serverExec = level.m_7654_();
                if (serverExec != null) {
                    serverExec.execute(() -> { try { loadObservedDropsData(level); } catch (Throwable t) { LOGGER.debug("Deferred observed-drop load failed: {}", t.toString()); } });
                }
            }

            // Attempt one-time population of persisted data when the mod version changed since last init
            try {
                // Repeats onServerStarted's version check, so a world whose initialization did not
                // get recorded is populated at first login instead.
                String currentVersion = ModList.get().getModContainerById("araxers_bestiary").map(c -> c.getModInfo().getVersion().toString()).orElse("unknown");
                com.jalnevex.araxers_bestiary.data.BestiaryServerState state = com.jalnevex.araxers_bestiary.data.BestiaryServerState.getOrCreate(level.m_7654_());
                if (!currentVersion.equals(state.getLastInitVersion())) {
                    // The version is stored inside the submitted task after populatePersistedData
                    // returns, using the state and version captured here.
                    level.m_7654_().execute(() -> {
                        try {
                            populatePersistedData(level.m_7654_(), false);
                            state.setLastInitVersion(currentVersion);
                        } catch (Throwable ignored) {}
                    });
                }
            } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Unlike login, prewarm here depends on LOOT_CACHE being empty and ignores the stored
        // prewarm version; since a finished prewarm clears the cache, a dimension change
        // afterwards can schedule again, and schedulePrewarm then skips only types with non-empty
        // lists.
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = (ServerLevel) player.m_9236_();
            LOGGER.debug("Player {} changed dimension from {} to {}, syncing data", player.m_7755_().getString(), event.getFrom().m_135782_(), event.getTo().m_135782_());
            if (LOOT_CACHE.isEmpty()) {
                if (Config.prewarmLootCacheOnStart) {
                    LOGGER.info("Loot cache empty on dimension change; scheduling prewarm instead of blocking initialization");
                    MinecraftServer server = level.m_7654_();
                    if (server != null && !PREWARM_ACTIVE) {
                        // The server is taken from the player's new level.
                        schedulePrewarm(server);
                    }
                } else {
                    LOGGER.info("Loot cache empty on dimension change; will generate lazily on demand (no prewarm)");
                }
            }
            // Observed drops are loaded for the destination level, so counts kept in that level's
            // data reach the shared cache.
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
            // Each level's observed data is flagged with m_77762_ before the memory caches are
            // dropped; the stores themselves are not cleared.
            for (ServerLevel level : server.m_129785_()) {
                ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(level);
                observedDropsData.m_77762_(); // Mark as dirty to ensure data is saved
                LOGGER.debug("Marked observed drops data as dirty for dimension: {}", level.m_46472_().m_135782_());
            }
        }
        // Evitar fugas a través de recargas: limpiar caches y detener cualquier prewarm residual
        try { com.jalnevex.araxers_bestiary.data.EntityDataServerHelper.clearLootTableCache(); } catch (Throwable ignored) {}
        // clearCache only touches memory, so persisted loot, snapshots and compatibility verdicts
        // survive the stop.
        try { clearCache(); } catch (Throwable ignored) {}
        try {
            // Statics outlive the server, so flags and queues are reset for a world started later
            // in the same process.
            PREWARM_ACTIVE = false;
            LAZY_ACTIVE = false;
            PREWARM_QUEUE.clear();
            LAZY_QUEUE.clear();
        } catch (Throwable ignored) {}
        LOGGER.info("Observed drops data saving complete; caches and queues cleared");
    }

    public static void clearCache() {
        // Resets memory only: loot, version stamps, applied counts, click marks, and the
        // compatibility cache with its metrics. The prewarm and lazy queues and their flags are
        // left as they are, and the global version is advanced last.
        LOOT_CACHE.clear();
        MONSTER_ENTRIES_CACHE = null;
        ENTITY_UPDATED_VERSION.clear();
        OBSERVED_APPLIED_COUNT.clear();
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

        // Adds persisted wipes on top of the memory reset: observed drops per level, loot DTOs,
        // monster snapshots and spawn locations. Persisted dimension compatibility is not touched
        // here; invalidateDimensionEntityCompatibilityCache(MinecraftServer) clears that.
        if (server != null) {
            // Clear persisted observed drops for each dimension
            for (ServerLevel level : server.m_129785_()) {
                // getOrCreate builds an empty store for a level without data just so it can be
                // cleared.
                ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(level);
                // The memory reset above runs first, so no put can mirror stale loot back into the
                // persisted stores after they are wiped in this call.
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
        // Four steps run in order, each inside its own try so one failing step does not stop the
        // rest: datapack loot, lite monster snapshots, datapack spawn locations per level, and
        // spawnable compatibility pairs per level.
        if (server == null) return;
        try {
            // Choose any loaded level as reference (overworld if available)
            ServerLevel overworld = server.m_129783_();
            // The first level stands in when m_129783_ is null; with no level at all, the
            // monster-snapshot step is skipped.
            if (overworld == null) {
                for (ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
            }

            // 1) Persist datapack loot for all known entities (guard overwrite unless force)
            int lootPersisted = 0;
            try {
                EntityLootPersistData lootData = EntityLootPersistData.get(server);
                for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                    try {
                        // Only types with datapack loot are written in this step.
                        if (!BestiaryLootManager.hasLootForEntity(et)) continue;
                        List<LootItemEntry> entries = BestiaryLootManager.getLootForEntity(et);
                        boolean override = BestiaryLootManager.isLootOverrideEnabled(et);
                        // Without force, a type whose persisted loot is non-empty keeps it, so
                        // observed or simulated data is not overwritten by the datapack; with
                        // force the datapack replaces it.
                        if (!force) {
                            // Evitar sobrescribir agregados existentes con datapack
                            var existing = lootData.getAsLootItemEntries(et);
                            if (!existing.isEmpty()) continue;
                        }
                        // Null datapack entries are stored as an empty list together with the
                        // override flag.
                        lootData.putDatapackLoot(et, entries != null ? entries : Collections.emptyList(), override);
                        lootPersisted++;
                    } catch (Throwable ignored) {}
                }
                if (lootPersisted > 0) LOGGER.info("Bestiary populate: persisted datapack loot for {} entities", lootPersisted);
            } catch (Throwable t) { LOGGER.warn("Populate datapack loot failed: {}", t.toString()); }

            // 2) Persist monster snapshots (lite)
            try {
                if (overworld != null) {
                    // getFastMonsterEntries writes putLite for monster types that have no snapshot
                    // yet, which is how this step persists snapshots; its returned list is only
                    // counted.
                    List<MonsterEntry> list = getFastMonsterEntries(overworld);
                    LOGGER.info("Bestiary populate: ensured {} lite monster snapshots", list.size());
                }
            } catch (Throwable t) { LOGGER.warn("Populate monster snapshots failed: {}", t.toString()); }

            // 3) Persist spawn location entries from datapacks across dimensions
            int spCount = 0;
            try {
                SpawnLocationPersistData sdata = SpawnLocationPersistData.get(server);
                // The same datapack info is written under every level, so 3 levels and 10 datapack
                // types count 30 entries.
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
                    // Compatibility is keyed by dimension id string and entity id string, the same
                    // keys canSpawnInDimension reads.
                    String dimId = lvl.m_46472_().m_135782_().toString();
                    for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                        try {
                            ResourceLocation entKey = ForgeRegistries.ENTITY_TYPES.getKey(et);
                            if (entKey == null) continue;
                            boolean can = false;
                            // Datapack spawn data alone marks a type; otherwise any of boss,
                            // monster, or a loot table id other than BuiltInLootTables.f_78712_
                            // does.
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
                            // Only true verdicts are written; a type failing every test gets no
                            // entry, so canSpawnInDimension computes it later. Without a monster
                            // category list, isMonster passes any non-MISC type that is neither
                            // blacklisted nor hidden, so all of those are marked.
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

    public static void updateLootCache(EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        // Merges by Item: a known cached chance survives an incoming unknown one, otherwise the
        // incoming entry replaces the cached one, and items on one side only are kept. Non-empty
        // updates also reset MONSTER_ENTRIES_CACHE.
        LOGGER.debug("Updating loot cache for entity: {} with {} entries", entityType.m_20676_().getString(),
                lootEntries != null ? lootEntries.size() : 0);

        // Null or empty updates are handled in the else branch below: the entity is
        // still stored (with 0 entries) so it counts as cached.
        if (lootEntries != null && !lootEntries.isEmpty()) {
            // Merge with existing entries instead of replacing
            List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);

            // If there are no existing entries, add all incoming entries directly.
            if (existingEntries == null || existingEntries.isEmpty()) {
                // The incoming list is copied, so later edits to the caller's list do not reach
                // the cache.
                LOOT_CACHE.put(entityType, new ArrayList<>(lootEntries));
                bumpLootVersion(entityType);
                LOGGER.debug("Added {} new entries to loot cache for {} (no existing entries)",
                        lootEntries.size(), entityType.m_20676_().getString());

                // Debug log each entry
                if (LOGGER.isDebugEnabled()) {
                    for (LootItemEntry entry : lootEntries) {
                        LOGGER.debug("New entry: {} with drop chance: {} (unknown: {})",
                                entry.displayName().getString(), entry.dropChance(), entry.hasUnknownDropChance());
                    }
                }
            } else {
                LOGGER.debug("Found {} existing entries for entity: {}", existingEntries.size(),
                        entityType.m_20676_().getString());

                // Create a map of existing entries by their item for efficient lookup
                Map<Item, LootItemEntry> existingItemMap = new HashMap<>();
                for (LootItemEntry entry : existingEntries) {
                    // Keying by Item keeps the last of any duplicates on each side.
                    existingItemMap.put(entry.itemStack().m_41720_(), entry);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Existing entry: {} with drop chance: {} (unknown: {})",
                                entry.displayName().getString(), entry.dropChance(), entry.hasUnknownDropChance());
                    }
                }

                Map<Item, LootItemEntry> newItemMap = new HashMap<>();
                for (LootItemEntry entry : lootEntries) {
                    newItemMap.put(entry.itemStack().m_41720_(), entry);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("New entry: {} with drop chance: {} (unknown: {})",
                                entry.displayName().getString(), entry.dropChance(), entry.hasUnknownDropChance());
                    }
                }

                // Merge entries: update existing or add new ones
                List<LootItemEntry> mergedEntries = new ArrayList<>();
                Set<Item> allItems = new HashSet<>();
                allItems.addAll(existingItemMap.keySet());
                allItems.addAll(newItemMap.keySet());

                LOGGER.debug("Merging {} total unique items for entity: {}", allItems.size(),
                        entityType.m_20676_().getString());

                int preservedCount = 0;
                int updatedCount = 0;
                int addedCount = 0;

                // Example: cached {bone 0.5, arrow unknown} and incoming {bone unknown, arrow 0.3,
                // string 0.1} give bone 0.5 preserved, arrow 0.3 updated and string 0.1 added; the
                // order follows the HashSet.
                for (Item item : allItems) {
                    LootItemEntry existingEntry = existingItemMap.get(item);
                    LootItemEntry newEntry = newItemMap.get(item);

                    if (existingEntry != null && newEntry != null) {
                        // If existing chance is known and new is unknown, keep existing
                        if (!existingEntry.hasUnknownDropChance() && newEntry.hasUnknownDropChance()) {
                            // The cached entry object is reused as is, name and override included.
                            mergedEntries.add(existingEntry);
                            preservedCount++;
                            LOGGER.debug("Preserved known drop chance for {} in entity {}: {}",
                                    existingEntry.displayName().getString(), entityType.m_20676_().getString(),
                                    existingEntry.dropChance());
                        } else {
                            // If both exist, update with new loot entry
                            mergedEntries.add(newEntry);
                            updatedCount++;
                            LOGGER.debug("Updated entry for {} in entity {}: {} -> {}",
                                    newEntry.displayName().getString(), entityType.m_20676_().getString(),
                                    existingEntry.hasUnknownDropChance() ? "?" : existingEntry.dropChance(),
                                    newEntry.hasUnknownDropChance() ? "?" : newEntry.dropChance());
                        }
                    } else if (existingEntry != null) {
                        // Only existing entry - keep it
                        mergedEntries.add(existingEntry);
                        preservedCount++;
                        LOGGER.debug("Kept existing entry for {} in entity {}: {}",
                                existingEntry.displayName().getString(), entityType.m_20676_().getString(),
                                existingEntry.hasUnknownDropChance() ? "?" : existingEntry.dropChance());
                    } else if (newEntry != null) {
                        // Only new entry - add it
                        mergedEntries.add(newEntry);
                        addedCount++;
                        LOGGER.debug("Added new entry for {} in entity {}: {}",
                                newEntry.displayName().getString(), entityType.m_20676_().getString(),
                                newEntry.hasUnknownDropChance() ? "?" : newEntry.dropChance());
                    }
                }

                // The put and bump happen even when every item was preserved unchanged, so a
                // repeat update still advances the version.
                LOOT_CACHE.put(entityType, mergedEntries);
                bumpLootVersion(entityType);
                LOGGER.debug("Updated loot cache for {} with {} merged entries: {} preserved, {} updated, {} added",
                        entityType.m_20676_().getString(), mergedEntries.size(), preservedCount, updatedCount,
                        addedCount);
            }
            // Invalidate the monster entries cache so the next retrieval rebuilds it
            MONSTER_ENTRIES_CACHE = null;
            LOGGER.debug("Invalidated MONSTER_ENTRIES_CACHE after loot update for {}",
                    entityType.m_20676_().getString());
        } else {
            // Explicit empty update: mark entity as cacheable (0 entries) but do not
            // replace existing cached data with an empty list; only create the entry when absent.
            List<LootItemEntry> existing = LOOT_CACHE.get(entityType);
            // Only an absent type gets the empty marker; the put override does not persist empty
            // lists, so the marker exists in memory only, and getLootEntries treats such a list as
            // unresolved.
            if (existing == null) {
                LOOT_CACHE.put(entityType, new ArrayList<>());
                bumpLootVersion(entityType);
                MONSTER_ENTRIES_CACHE = null;
                LOGGER.debug("Marked {} as loot-cache eligible with 0 entries (no existing entries)",
                        entityType.m_20676_().getString());
            } else {
                // A non-null list, empty or not, is left untouched by an empty update.
                LOGGER.debug("Received empty loot update for {} but cache already exists with {} entries; keeping existing",
                        entityType.m_20676_().getString(), existing.size());
            }
        }
    }

    public static void sendLootSyncPacket(ServerPlayer player) {
        // Sends LOOT_CACHE to one player in pages, in order, on the loot sync channel. The entries
        // are copied to a list once so all pages are cut from one snapshot, and only the first
        // page carries the full-sync flag.
        LOGGER.debug("Sending loot sync packet to player {} (paginated)", player.m_7755_().getString());
        // Build list snapshot
        List<Map.Entry<EntityType<?>, List<LootItemEntry>>> entries = new ArrayList<>(LOOT_CACHE.entrySet());
        int total = entries.size();
        int pageSize = Config.maxEntitiesPerLootPacket > 0 ? Config.maxEntitiesPerLootPacket : 150; // safety default
        // With nothing cached a single page with full sync and 0 entities is still sent.
        if (total == 0) {
            // still send single empty packet (flag true, 0 entries)
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeInt(getLootVersion());
            buf.writeBoolean(true); // isFullSync
            buf.writeInt(0);
            // The empty page uses the same header as a normal page, with no entity records after
            // it.
            ForgeNetwork.sendToClient(player, CommonPacketHandler.LOOT_SYNC_CHANNEL, buf);
            LOGGER.debug("Sent empty loot sync (no cached entities) to {}", player.m_7755_().getString());
            return;
        }
        // Ceiling division: 320 types at 150 per page give 3 pages of 150, 150 and 20.
        int pages = (total + pageSize - 1) / pageSize;
        for (int p = 0; p < pages; p++) {
            int from = p * pageSize;
            int to = Math.min(total, (p + 1) * pageSize);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Page layout: version, full-sync flag, entity count, then per entity its id and item
            // count, and per item its id string, chance and name string. The name is written as
            // empty when names are off, so the layout does not change with the setting.
            buf.writeInt(getLootVersion());
            buf.writeBoolean(p == 0); // isFullSync only for first chunk
            buf.writeInt(to - from);
            for (int i = from; i < to; i++) {
                Map.Entry<EntityType<?>, List<LootItemEntry>> entry = entries.get(i);
                EntityType<?> entityType = entry.getKey();
                // A null list is sent as 0 items.
                List<LootItemEntry> lootEntries = entry.getValue() == null ? Collections.emptyList() : entry.getValue();
                ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                buf.m_130085_(entityTypeId);
                // The item count lets the reader know how many item records follow this entity id.
                buf.writeInt(lootEntries.size());
                boolean includeNames = Config.includeDisplayNameInLootPackets;
                for (LootItemEntry lootEntry : lootEntries) {
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(lootEntry.itemStack().m_41720_());
                    buf.m_130070_(itemId.toString());
                    buf.writeFloat(lootEntry.dropChance());
                    if (includeNames) {
                        String dn = null;
                        try { dn = (lootEntry.displayName() != null) ? lootEntry.displayName().getString() : null; } catch (Exception ignored) {}
                        // When the entry has no name, or reading it throws, the item's
                        // translatable name from m_5524_ is used; if that fails too, an empty
                        // string is sent.
                        if (dn == null) {
                            try { dn = net.minecraft.network.chat.Component.m_237115_(lootEntry.itemStack().m_41720_().m_5524_()).getString(); } catch (Exception ignored) {}
                        }
                        buf.m_130070_(dn != null ? dn : "");
                    } else {
                        buf.m_130070_("");
                    }
                }
            }
            ForgeNetwork.sendToClient(player, CommonPacketHandler.LOOT_SYNC_CHANNEL, buf);
            LOGGER.debug("Sent loot sync page {}/{} to {} with {} entities", p + 1, pages, player.m_7755_().getString(), (to - from));
        }
    }

    public static void sendLootUpdatePacket(ServerPlayer player, EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        LOGGER.debug("Sending loot update packet to player {} for entity {}",
                player.m_7755_().getString(), entityType.m_20676_().getString());
        // If there are UNKNOWN entries and no server progression, refine them BEFORE sending
        if (!Config.enableProgressionSystem && player != null && player.m_9236_() instanceof ServerLevel sv) {
            boolean hasUnknown = false;
            // A list with no unknown chances is sent exactly as given.
            for (LootItemEntry li : lootEntries) { if (li.hasUnknownDropChance()) { hasUnknown = true; break; } }
            if (hasUnknown) {
                try {
                    List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(entityType, sv);
                    // An empty or null table result leaves the list unrefined, and the datapack
                    // step inside is skipped as well.
                    if (tableLoot != null && !tableLoot.isEmpty()) {
                        Map<Item, LootItemEntry> tableMap = new HashMap<>();
                        for (LootItemEntry te : tableLoot) tableMap.put(te.itemStack().m_41720_(), te);
                        List<LootItemEntry> merged = new ArrayList<>();
                        Set<Item> present = new HashSet<>();
                        for (LootItemEntry li : lootEntries) {
                            Item it = li.itemStack().m_41720_();
                            present.add(it);
                            LootItemEntry te = tableMap.get(it);
                            if (li.hasUnknownDropChance() && te != null && !te.hasUnknownDropChance()) {
                                // Only unknown entries take the table chance; known chances are
                                // kept even when the table disagrees.
                                merged.add(new LootItemEntry(li.itemStack(), li.displayName(), te.dropChance(), li.override()));
                            } else {
                                merged.add(li);
                            }
                        }
                        for (LootItemEntry te : tableLoot) {
                            Item it = te.itemStack().m_41720_();
                            if (!present.contains(it)) merged.add(te);
                        }
                        // Apply BestiaryLootManager overrides (if available) before sending
                        try {
                            if (BestiaryLootManager.hasLootForEntity(entityType)) {
                                List<LootItemEntry> dp = BestiaryLootManager.getLootForEntity(entityType);
                                if (dp != null && !dp.isEmpty()) {
                                    Map<Item, LootItemEntry> dpMap = new HashMap<>();
                                    for (LootItemEntry de : dp) {
                                        dpMap.put(de.itemStack().m_41720_(), de);
                                    }
                                    for (int i = 0; i < merged.size(); i++) {
                                        LootItemEntry mi = merged.get(i);
                                        // Only entries still unknown after the table step look at
                                        // the datapack.
                                        if (mi.hasUnknownDropChance()) {
                                            LootItemEntry de = dpMap.get(mi.itemStack().m_41720_());
                                            if (de != null && !de.hasUnknownDropChance()) {
                                                // The datapack name is used unless its text is
                                                // empty, and override is true if either entry has
                                                // it.
                                                merged.set(i, new LootItemEntry(
                                                    mi.itemStack(),
                                                    de.displayName().getString().isEmpty() ? mi.displayName() : de.displayName(),
                                                    de.dropChance(),
                                                    mi.override() || de.override()
                                                ));
                                            }
                                        }
                                    }
                                    // Add any datapack-only items not present in table
                                    Set<Item> items = new HashSet<>();
                                    // The item set is rebuilt after the table step so datapack
                                    // items already added from the table are not duplicated.
                                    for (LootItemEntry m : merged) items.add(m.itemStack().m_41720_());
                                    for (LootItemEntry de : dp) {
                                        Item it = de.itemStack().m_41720_();
                                        if (!items.contains(it)) merged.add(de);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                        // The refined list replaces both the outgoing list and the cache entry.
                        // Reassigning lootEntries affects only this call, so when
                        // sendLootUpdateToAllPlayers passes one list to several players, each call
                        // with unknowns refines again.
                        lootEntries = merged;
                        LOOT_CACHE.put(entityType, merged);
                        // The bump runs before the version is written below, so this packet
                        // carries the new version.
                        bumpLootVersion(entityType);
                        LOGGER.debug("Pre-refined UNKNOWN chances for {} before partial update (entries: {})",
                                     entityType.m_20676_().getString(), merged.size());
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Failed to pre-refine UNKNOWN chances for {} before partial update: {}",
                                 entityType.m_20676_().getString(), ex.getMessage());
                }
            }
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());

        // Same layout as one sync page, with full sync false and an entity count of 1.
        buf.writeInt(getLootVersion());
        buf.writeBoolean(false); // isFullSync = false for single entity update
        buf.writeInt(1); // singleEntityUpdateCount

        ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        buf.m_130085_(entityTypeId);

        buf.writeInt(lootEntries.size()); // Item count for this entity
        for (LootItemEntry lootEntry : lootEntries) {
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(lootEntry.itemStack().m_41720_());
            buf.m_130070_(itemId.toString()); // Item ID
            buf.writeFloat(lootEntry.dropChance()); // Drop chance
                if (Config.includeDisplayNameInLootPackets) {
                    String dn = null;
                    try { dn = (lootEntry.displayName() != null) ? lootEntry.displayName().getString() : null; } catch (Exception ignored) {}
                    if (dn == null) {
                        try { dn = net.minecraft.network.chat.Component.m_237115_(lootEntry.itemStack().m_41720_().m_5524_()).getString(); } catch (Exception ignored) {}
                    }
                    buf.m_130070_(dn != null ? dn : "");
                } else {
                    buf.m_130070_(""); // empty name
                }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.LOOT_SYNC_CHANNEL, buf);
        LOGGER.debug("Sent loot update packet to player {} for entity {} with {} entries (v{})",
                player.m_7755_().getString(), entityType.m_20676_().getString(), lootEntries.size(), getLootVersion());
    }

    public static void sendLootUpdateToAllPlayers(EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        // Loot changes reach only players for whom ServerPacketHandler.hasBestiaryOpen is true;
        // others receive nothing from this call. A null server, no players, or no open bestiary
        // each end it early.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            LOGGER.warn("Cannot send loot update to players: no server available");
            return;
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // An empty player list is logged at debug level only, unlike the missing server which
        // warns.
        if (players.isEmpty()) {
            LOGGER.debug("No players connected to send loot update for {}", entityType.m_20676_().getString());
            return;
        }
        // Only transmit to players who currently have the bestiary open
        List<ServerPlayer> targets = players.stream().filter(ServerPacketHandler::hasBestiaryOpen).collect(Collectors.toList());
        // The filter runs per call, so a player who opens the bestiary later receives later
        // updates only.
        if (targets.isEmpty()) {
            LOGGER.debug("No players have the bestiary open; skipping real-time loot update for {}", entityType.m_20676_().getString());
            return;
        }
        LOGGER.debug("Sending loot update for {} to {} players with bestiary open", entityType.m_20676_().getString(), targets.size());
        for (ServerPlayer player : targets) {
            sendLootUpdatePacket(player, entityType, lootEntries);
        }
    }

    public static void sendSpawnLocationSyncPacket(ServerPlayer player) {
        LOGGER.debug("Sending spawn location sync packet to player {} (datapack-only, non-blocking)",
            player.m_7755_().getString());

        // Only datapack spawn locations are sent; persisted or runtime-computed locations are not
        // part of this packet.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());

        // Build a map of entity type -> SpawnLocationInfo from datapack (non-blocking)
        // Only include entities that have spawn locations defined in datapack
        Map<EntityType<?>, SpawnLocationInfo> spawnLocationsMap = new HashMap<>();
        
        // Check each registered entity type for spawn locations
        ForgeRegistries.ENTITY_TYPES.forEach(entityType -> {
            // Types without datapack spawn data, or whose info is null, are left out of the packet
            // entirely.
            if (BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                SpawnLocationInfo info = BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                if (info != null) {
                    spawnLocationsMap.put(entityType, info);
                }
            }
        });

        // Layout: type count, then per type its id, override flag, location count and each
        // location as a string, with null locations written as empty strings.
        buf.writeInt(spawnLocationsMap.size());
        for (Map.Entry<EntityType<?>, SpawnLocationInfo> entry : spawnLocationsMap.entrySet()) {
            EntityType<?> entityType = entry.getKey();
            SpawnLocationInfo spawnLocationInfo = entry.getValue();

            ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            buf.m_130085_(entityTypeId);

            // Get all spawn locations
            List<Component> locations = spawnLocationInfo.getAllLocations();
            
            // Write isOverride flag
            buf.writeBoolean(spawnLocationInfo.isOverride());
            
            // Write all locations
            buf.writeInt(locations.size());
            for (Component location : locations) {
                // Components are flattened to plain text with getString before sending.
                buf.m_130070_(location != null ? location.getString() : "");
            }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.SPAWN_LOCATION_SYNC_CHANNEL, buf);
        LOGGER.debug("Sent spawn location sync packet to player {} with {} datapack-defined entity types", 
            player.m_7755_().getString(), spawnLocationsMap.size());
    }
    /**
     * Warms each level's compatibility map with up to 50 monster types, vanilla dimensions and ids
     * first, then alphabetical. A persisted verdict is copied into memory; otherwise the boss,
     * spawn-data and monster-or-loot tests of canSpawnInDimension decide, and the result goes to
     * both stores. Hit and miss counters are not touched.
     */
    private static void preloadDimensionEntityCompatibilityCache(MinecraftServer server) {
        LOGGER.info("Preloading dimension-entity compatibility cache");
        long startTime = System.nanoTime();
        DimensionEntityCompatData compatData = DimensionEntityCompatData.get(server);
        List<ServerLevel> levels = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            levels.add(level);
        }
        // Example order: minecraft:overworld, minecraft:the_end, minecraft:the_nether, then other
        // namespaces by id.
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
            // The per-dimension map is created on first use with the same LRU settings
            // canSpawnInDimension uses.
            Map<String, Boolean> dimensionCache = DIMENSION_ENTITY_COMPATIBILITY_CACHE.computeIfAbsent(dimensionId, k -> newCompatLRUMap());
            int preloadedCount = 0;
            List<EntityType<?>> entityTypes = new ArrayList<>();
            for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
                // Candidates have already passed isMonster, so when spawn data finds nothing the
                // monster fallback below normally accepts them anyway.
                if (isMonster(entityType, level)) entityTypes.add(entityType);
            }
            entityTypes.sort((a, b) -> {
                String aId = ForgeRegistries.ENTITY_TYPES.getKey(a).toString();
                String bId = ForgeRegistries.ENTITY_TYPES.getKey(b).toString();
                if (aId.startsWith("minecraft:") && !bId.startsWith("minecraft:")) return -1;
                if (!aId.startsWith("minecraft:") && bId.startsWith("minecraft:")) return 1;
                return aId.compareTo(bId);
            });
            // Only the first 50 after sorting are warmed; later types are computed on demand by
            // canSpawnInDimension.
            int limit = Math.min(50, entityTypes.size());
            for (int i = 0; i < limit; i++) {
                EntityType<?> entityType = entityTypes.get(i);
                String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
                Boolean persisted = null;
                // A persisted verdict overwrites any in-memory one for the same id.
                try { persisted = compatData.get(dimensionId, entityId); } catch (Throwable ignored) {}
                if (persisted != null) {
                    dimensionCache.put(entityId, persisted);
                    preloadedCount++;
                } else if (!dimensionCache.containsKey(entityId)) {
                    // A type already in memory with no persisted verdict is left as is and not
                    // counted.
                    boolean canSpawn = false;
                    if (isBossEntity(entityType)) {
                        canSpawn = true;
                    } else {
                        MobCategory category = entityType.m_20674_();
                        SpawnLocationInfo spawnLocations = EntityDataServerHelper.getServerSideSpawnLocations(entityType, level, category);
                        // A spawn info with an empty location list counts as no spawn signal.
                        canSpawn = spawnLocations != null && !spawnLocations.getAllLocations().isEmpty();
                        if (!canSpawn) {
                            boolean isMonsterType = false;
                            try { isMonsterType = isMonster(entityType, level); } catch (Throwable ignored) {}
                            boolean hasLootTable = false;
                            // A loot table id other than BuiltInLootTables.f_78712_ counts as
                            // having loot.
                            try { ResourceLocation tableId = entityType.m_20677_(); hasLootTable = tableId != null && !tableId.equals(BuiltInLootTables.f_78712_); } catch (Throwable ignored) {}
                            if (isMonsterType || hasLootTable) {
                                canSpawn = true;
                                debugLog("Permissive include (preload) for {} in {} (monsterType={}, hasLootTable={})", entityId, dimensionId, isMonsterType, hasLootTable);
                            }
                        }
                    }
                    dimensionCache.put(entityId, canSpawn);
                    // A failed persist still keeps the in-memory verdict.
                    try { compatData.put(dimensionId, entityId, canSpawn); } catch (Throwable ignored) {}
                    preloadedCount++;
                }
            }
            LOGGER.info("Preloaded {} entities for dimension {}", preloadedCount, dimensionId);
        }
        long endTime = System.nanoTime();
        long processingTime = endTime - startTime;
        LOGGER.info("Dimension-entity compatibility cache preloading complete in {} ms", processingTime / 1000000);
    }
    /**
     * Fills LOOT_CACHE from datapack JSON for each registered type whose list is missing or empty,
     * leaving non-empty lists alone; a new ArrayList is stored, and the put override mirrors each
     * one to persisted data.
     */
    private static void supplementLootCacheWithDatapackEntries(Level level) {
        int added = 0;
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            try {
                List<LootItemEntry> existing = LOOT_CACHE.get(entityType);
                // Empty markers count as missing here, so a type marked with 0 entries still gets
                // datapack loot.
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
     * Sends one attribute packet: hidden type ids, then a record for each type with JSON
     * attributes or a persisted snapshot. JSON attributes win and borrow only the snapshot
     * description when their own is empty; snapshot-only types get a record built from the
     * snapshot.
     */
    public static void sendAttributeSyncPacket(ServerPlayer player) {
        LOGGER.debug("Sending attribute sync packet to player {}", player.m_7755_().getString());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        player.m_9236_();
        Map<EntityType<?>, EntityAttributes> attributesMap = new HashMap<>();
        List<EntityType<?>> hiddenList = new ArrayList<>();
        MonsterEntryPersistData tempPersisted = null;
        try { tempPersisted = MonsterEntryPersistData.get(player.m_20194_()); } catch (Throwable ignored) {}
        // Copied to an effectively final local so the forEach lambda below can capture it; it
        // stays null when no server is available, which skips all snapshot use.
        MonsterEntryPersistData persisted = tempPersisted;
        ForgeRegistries.ENTITY_TYPES.forEach(type -> {
            // Hidden types are listed and can still get attribute records if they have data.
            if (BestiaryAttributeManager.isEntityHidden(type)) hiddenList.add(type);
            EntityAttributes attrs = null;
            if (BestiaryAttributeManager.hasAttributesForEntity(type)) attrs = BestiaryAttributeManager.getAttributesForEntity(type);
            if (attrs != null) {
                // The description swap rebuilds the record with every other field unchanged.
                if ((attrs.description() == null || attrs.description().getString().isEmpty()) && persisted != null && persisted.hasSnapshot(type)) {
                    MonsterEntry snapshot = persisted.getLiteEntry(type);
                    if (snapshot != null && snapshot.description() != null && !snapshot.description().getString().isEmpty()) {
                        attrs = new EntityAttributes(
                            attrs.health(), attrs.damage(), attrs.knockbackResistance(), attrs.armor(), attrs.armorToughness(), attrs.movementSpeed(), attrs.experience(), attrs.override(), snapshot.description(), attrs.boss(), attrs.rankX(),
                            attrs.tamable(), attrs.tamingItems(), attrs.breedable(), attrs.breedingItems(), attrs.tradingItems()
                        );
                    }
                }
                // Types with neither JSON nor a snapshot get no record and no entry in the count.
                attributesMap.put(type, attrs);
            } else {
                if (persisted != null && persisted.hasSnapshot(type)) {
                    MonsterEntry snapshot = persisted.getLiteEntry(type);
                    if (snapshot != null) {
                        // Snapshot-only records carry override false and no rankX.
                        EntityAttributes virtualAttrs = new EntityAttributes(
                            snapshot.health(), snapshot.damage(), snapshot.knockbackResistance(), snapshot.armor(), snapshot.armorToughness(), snapshot.movementSpeed(), snapshot.experience(), false, snapshot.description(), snapshot.boss(), null,
                            snapshot.tamable(), snapshot.tamingItems(), snapshot.breedable(), snapshot.breedingItems(), snapshot.tradingItems());
                        attributesMap.put(type, virtualAttrs);
                    }
                }
            }
        });
        // Layout: hidden count and ids; then record count and per type its id, health, damage,
        // knockback resistance, armor, toughness, speed, experience, override, description from
        // Component.Serializer.m_130703_ or {} when null, boss, the taming, breeding and trading
        // fields, and the rankX block. A reader has to consume fields in exactly this order.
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
            buf.m_130070_(attributes.description() != null ? net.minecraft.network.chat.Component.Serializer.m_130703_(attributes.description()) : "{}");
            buf.writeBoolean(attributes.boss());
            // A nullable Boolean is sent as a presence flag followed by the value only when
            // present; item lists are a count and ids, with a null list sent as 0.
            buf.writeBoolean(attributes.tamable() != null);
            if (attributes.tamable() != null) buf.writeBoolean(attributes.tamable());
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
            // Trading has no flag, only an item list.
            if (attributes.tradingItems() != null) {
                buf.writeInt(attributes.tradingItems().size());
                for (Item item : attributes.tradingItems()) buf.m_130085_(ForgeRegistries.ITEMS.getKey(item));
            } else buf.writeInt(0);

            // Serialize rankX nested config if present and progression enabled
            RankXConfig rankX = attributes.rankX();
            // rankX goes out only with progression enabled; otherwise a false flag replaces the
            // block even when JSON defines one.
            if (rankX != null && com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
                buf.writeBoolean(true);
                buf.writeInt(rankX.getTarget());
                // gates
                var g = rankX.getGates();
                // Gates are a presence flag followed by two ints, or just a false flag.
                if (g != null) {
                    buf.writeBoolean(true);
                    buf.writeInt(g.getMinDaysSinceS());
                    buf.writeInt(g.getMinSessions());
                } else {
                    buf.writeBoolean(false);
                }
                // challenges
                var list = rankX.getChallenges();
                // Challenges and disallowed entries are iterated directly, so RankXConfig must
                // supply non-null lists here.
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
     * Restores loot from one level's observed drops by count: at an exact multiple of the sample
     * size counts are reconverted unless that count is already applied to a cached list; past the
     * size but between multiples the saved chances are restored; below it, items are added with
     * unknown chances.
     */
    private static void loadObservedDropsData(ServerLevel serverLevel) {
        LOGGER.info("Loading persisted observed drops data for dimension: {}", serverLevel.m_46472_().m_135782_());
        ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(serverLevel);
        int entitiesWithData = 0; int entitiesWithSampleSize = 0;
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            if (isEntityBlacklisted(entityType)) continue;
            int eventCount = observedDropsData.getDropEventCount(entityType);
            // Types never counted in this level, and blacklisted types above, are skipped.
            if (eventCount == 0) continue;
            Map<Item, Integer> itemFrequency = observedDropsData.getObservedDrops(entityType);
            // A count with no recorded items, such as deaths with no drops only, produces nothing.
            if (itemFrequency.isEmpty()) continue;
            entitiesWithData++;
            // Example with sample size 10: 20 events reconvert, 25 restore the chances saved at
            // 20, and 7 add unknown placeholders.
            if (eventCount >= Config.dynamicDropSampleSize && eventCount % Config.dynamicDropSampleSize == 0) {
                List<LootItemEntry> current = LOOT_CACHE.get(entityType);
                // The guard skips reconversion when OBSERVED_APPLIED_COUNT already equals this
                // count and the cache still has entries, as on a second login in the same session,
                // avoiding a repeat blend and broadcast.
                if (!(Integer.valueOf(eventCount).equals(OBSERVED_APPLIED_COUNT.get(entityType)) && current != null && !current.isEmpty())) {
                    updateLootCacheWithObservedDrops(observedDropsData, entityType, itemFrequency, eventCount);
                }
                entitiesWithSampleSize++;
            } else {
                // Restore last computed chances if available to avoid Unknown labels for persisted entities
                Map<Item, Float> lastChances = observedDropsData.getLastComputedChances(entityType);
                // Restoring needs saved chances as well; without them a type past the threshold
                // takes the unknown-placeholder path.
                if (eventCount >= Config.dynamicDropSampleSize && lastChances != null && !lastChances.isEmpty()) {
                    LOGGER.info("Restoring last computed chances for {} (event count: {}, last multiple: {})",
                        entityType.m_20676_().getString(), eventCount, observedDropsData.getLastComputedEventMultiple(entityType));
                    List<LootItemEntry> observedEntries = new ArrayList<>();
                    for (Map.Entry<Item, Float> entry : lastChances.entrySet()) {
                        Item item = entry.getKey(); float chance = entry.getValue();
                        if (chance < 0f) chance = 0f;
                        if (chance > 1f) chance = 1f;
                        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
                        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.m_237115_(item.m_5524_());
                        observedEntries.add(new LootItemEntry(stack, name, chance, false));
                    }
                    // Whatever is cached now, including lists restored from persisted DTOs, is the
                    // base the saved chances merge into.
                    List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);
                    List<LootItemEntry> finalEntries;
                    if (existingEntries != null && !existingEntries.isEmpty()) {
                        // Merging uses the same weighting as a live conversion, so observed-only
                        // items are scaled by dynamicDropWeight here too.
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
                    // Restored lists are cached and broadcast on each load; OBSERVED_APPLIED_COUNT
                    // is not consulted on this path.
                    LOOT_CACHE.put(entityType, finalEntries);
                    bumpLootVersion(entityType);
                    sendLootUpdateToAllPlayers(entityType, finalEntries);
                } else {
                    LOGGER.debug("Adding items with unknown drop chance for {} (event count: {})", entityType.m_20676_().getString(), eventCount);
                    // addItemToLootCacheWithUnknownChance leaves items already present untouched
                    // and broadcasts only when it adds one.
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
     * Per level: loot for eligible types is generated, that level's observed drops are applied,
     * then datapack entries fill types still empty. The compatibility preload runs once before, so
     * many dimension checks inside hit memory.
     */
    private static void initializeLootCache(MinecraftServer server) {
        LOGGER.info("Initializing loot cache from all server dimensions");
        preloadDimensionEntityCompatibilityCache(server);
        int totalProcessed = 0; int totalSkipped = 0; int totalFiltered = 0;
        for (ServerLevel serverLevel : server.m_129785_()) {
            LOGGER.info("Processing dimension: {}", serverLevel.m_46472_().m_135782_());
            int cacheSizeBefore = LOOT_CACHE.size();
            int[] dimensionProcessed = new int[]{0}; int[] dimensionSkipped = new int[]{0}; int[] dimensionFiltered = new int[]{0};
            long startTime = System.nanoTime();
            processLootCacheForDimension(serverLevel);
            // Observed drops are applied after generation so they blend with table chances instead
            // of being replaced by them.
            loadObservedDropsData(serverLevel);
            // supplement with datapack entries where runtime observations are missing
            supplementLootCacheWithDatapackEntries(serverLevel);
            long endTime = System.nanoTime(); long processingTime = endTime - startTime;
            DIMENSION_PROCESSING_TIMES.put(serverLevel.m_46472_().m_135782_().toString(), processingTime);
            // Added is the growth of LOOT_CACHE during this level, so types cached by an earlier
            // level are not counted again.
            int entitiesAdded = LOOT_CACHE.size() - cacheSizeBefore; totalProcessed += entitiesAdded;
            int potentialEntities = 0;
            // This recount calls isMonster and canSpawnInDimension again; verdicts are usually
            // cached by now, and each such answer adds to CACHE_HITS.
            for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) { if (isMonster(entityType, serverLevel)) { potentialEntities++; if (!canSpawnInDimension(entityType, serverLevel)) { totalFiltered++; dimensionFiltered[0]++; } } }
            // Skipped is the remainder: monster types neither newly cached nor filtered.
            totalSkipped += potentialEntities - entitiesAdded - dimensionFiltered[0];
        }
        int totalEntitiesChecked = totalProcessed + totalSkipped + totalFiltered;
        // Example: 40 processed, 50 skipped and 10 filtered make 100 checked, giving 50% cache,
        // 10% filter and 60% total.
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
     * Totals hits and misses over dimensions, then reports each dimension's map size and hit rate;
     * a dimension with no lookups shows 0%. Example: 75 hits and 25 misses are 100 lookups at a
     * 75% hit rate.
     */
    private static void logCacheStatistics() {
        LOGGER.info("Cache statistics:");
        int totalHits = CACHE_HITS.values().stream().mapToInt(Integer::intValue).sum();
        int totalMisses = CACHE_MISSES.values().stream().mapToInt(Integer::intValue).sum();
        int totalLookups = totalHits + totalMisses; float hitRate = totalLookups > 0 ? (float)totalHits / totalLookups * 100 : 0;
        LOGGER.info("  - Total cache lookups: {}", totalLookups); LOGGER.info("  - Cache hits: {} ({}% hit rate)", totalHits, Math.round(hitRate)); LOGGER.info("  - Cache misses: {}", totalMisses);
        for (String dimensionId : DIMENSION_ENTITY_COMPATIBILITY_CACHE.keySet()) { Map<String, Boolean> dimensionCache = DIMENSION_ENTITY_COMPATIBILITY_CACHE.get(dimensionId); int cacheSize = dimensionCache.size(); int hits = CACHE_HITS.getOrDefault(dimensionId, 0); int misses = CACHE_MISSES.getOrDefault(dimensionId, 0); int lookups = hits + misses; float dimensionHitRate = lookups > 0 ? (float)hits / lookups * 100 : 0; LOGGER.info("  - Dimension {}: {} cached entities, {} hits, {} misses ({}% hit rate)", dimensionId, cacheSize, hits, misses, Math.round(dimensionHitRate)); }
    }

    /**
     * Clears the in-memory dimension-entity compatibility cache and the performance counters.
     */
    public static void invalidateDimensionEntityCompatibilityCache() {
        // Persisted verdicts remain, so later canSpawnInDimension calls reload them from
        // DimensionEntityCompatData instead of recomputing.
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
     * Memory is cleared first, then the persisted verdicts, so the next lookups recompute from
     * spawn data; a null server clears memory only.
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

    /**
     * Set debug mode for entity data provider.
     * 
     * @param enabled True to enable debug mode, false to disable
     */
    public static void setDebugMode(boolean enabled) {
        // Disabling keeps the count; only enabling resets it, granting another
        // MAX_DEBUG_LOG_ENTRIES messages.
        DEBUG_MODE = enabled;
        LOGGER.info("Debug mode {}", enabled ? "enabled" : "disabled");
        
        // Reset debug log count when enabling debug mode
        if (enabled) {
            debugLogCount = 0;
        }
    }

    /**
     * Set maximum number of debug log entries to prevent excessive logging.
     * 
     * @param maxEntries Maximum number of debug log entries
     */
    public static void setMaxDebugLogEntries(int maxEntries) {
        // A value at or below the current count stops debugLog output at once, and the limit
        // warning is not logged since the count never reaches the new limit by an increment.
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
        // Messages go through LOGGER.debug, so the logger's debug level must also be on; the
        // counter rises even when the logger drops them.
        if (DEBUG_MODE && debugLogCount < MAX_DEBUG_LOG_ENTRIES) {
            LOGGER.debug(message, args);
            debugLogCount++;
            
            // The warning is logged once, on the message that reaches the limit.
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
        // Each merge creates or adds per key, while the rate below reads the two maps separately
        // after both merges.
        ENTITIES_PROCESSED.merge(dimensionId, 1, Integer::sum);
        ENTITY_PROCESSING_TIMES.merge(dimensionId, processingTime, Long::sum);
        int entitiesProcessed = ENTITIES_PROCESSED.getOrDefault(dimensionId, 0);
        long totalProcessingTime = ENTITY_PROCESSING_TIMES.getOrDefault(dimensionId, 0L);
        if (totalProcessingTime > 0) {
            // Example: 4 entities in 2,000,000,000 ns give 4 * 1,000,000,000 / 2,000,000,000 = 2
            // per second; the product is a long, so large counts do not overflow int before the
            // division.
            int entitiesPerSecond = (int) (entitiesProcessed * 1_000_000_000L / totalProcessingTime);
            ENTITIES_PER_SECOND.put(dimensionId, entitiesPerSecond);
        }
    }

    /**
     * The cap comes from config, 512 when 0 or negative; the initial capacity stops at 256 so a
     * large cap does not allocate a large table up front.
     */
    private static Map<String, Boolean> newCompatLRUMap() {
        final int cap = Config.maxCompatCacheEntriesPerDimension > 0 ? Config.maxCompatCacheEntriesPerDimension : 512;
        LinkedHashMap<String, Boolean> lru = new LinkedHashMap<String, Boolean>(Math.min(cap, 256), 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                // Access order means get and put refresh an id while containsKey does not, and one
                // eldest id is dropped per insert beyond the cap.
                return size() > cap;
            }
        };
        // The synchronized wrapper is needed because an access-ordered get reorders the map, so
        // plain reads also modify it.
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
        // Order: per-dimension memory map, persisted DimensionEntityCompatData, then a fresh
        // computation stored in both. Only the computed path records timing and processing counts.
        long startTime = System.nanoTime();
        
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        ResourceLocation dimensionId = serverLevel.m_46472_().m_135782_();
        
        // An unregistered type is rejected without caching anything.
        if (entityId == null || dimensionId == null) {
            return false;
        }
        
        String entityIdStr = entityId.toString();
        String dimensionIdStr = dimensionId.toString();
        
        // Hot path: in-memory cache (per dimension LRU)
        Map<String, Boolean> entityCompatibilityCache = DIMENSION_ENTITY_COMPATIBILITY_CACHE
                .computeIfAbsent(dimensionIdStr, k -> newCompatLRUMap());
        
        // Both true and false verdicts are cached, so a known false also skips all later work.
        if (entityCompatibilityCache.containsKey(entityIdStr)) {
            boolean compatible = entityCompatibilityCache.get(entityIdStr);
            CACHE_HITS.merge(dimensionIdStr, 1, Integer::sum);
            debugLog("Using cached compatibility for entity {} in dimension {}: {}", entityIdStr, dimensionIdStr, compatible);
            return compatible;
        }

        // Try persisted compatibility level if present
        try {
            DimensionEntityCompatData compatData = DimensionEntityCompatData.get(serverLevel.m_7654_());
            Boolean persisted = compatData.get(dimensionIdStr, entityIdStr);
            // A persisted verdict is copied to memory and counted as a hit.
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
            // Bosses are accepted in every dimension and the verdict persisted, with no spawn
            // lookup and no timing recorded.
            debugLog("Boss entity {} allowed in any dimension (permissive mode)", entityIdStr);
            entityCompatibilityCache.put(entityIdStr, true);
            try { DimensionEntityCompatData.get(serverLevel.m_7654_()).put(dimensionIdStr, entityIdStr, true); } catch (Throwable ignored) {}
            return true;
        }
        
        MobCategory category = entityType.m_20674_();
        // Prefer real spawn indicators when available
        SpawnLocationInfo spawnLocations = EntityDataServerHelper.getServerSideSpawnLocations(entityType, serverLevel, category);
        // Spawn data with at least one location is the first signal; an info with an empty list
        // counts as none.
        boolean canSpawn = spawnLocations != null && !spawnLocations.getAllLocations().isEmpty();
        // Fallback permissive policy: if no spawn signal is found but the entity is monster-like or has a loot table, include it
        if (!canSpawn) {
            boolean isMonsterType = false;
            try { isMonsterType = isMonster(entityType, serverLevel); } catch (Throwable ignored) {}
            boolean hasLootTable = false;
            try {
                ResourceLocation tableId = entityType.m_20677_();
                hasLootTable = tableId != null && !tableId.equals(BuiltInLootTables.f_78712_);
            } catch (Throwable ignored) {}
            // Monster-like types, or types with a loot table id other than
            // BuiltInLootTables.f_78712_, are accepted without spawn data.
            if (isMonsterType || hasLootTable) {
                canSpawn = true;
                debugLog("Permissive include for {} in {} (monsterType={}, hasLootTable={})", entityIdStr, dimensionIdStr, isMonsterType, hasLootTable);
            }
        }
        
        // Persist and cache result
        entityCompatibilityCache.put(entityIdStr, canSpawn);
        try { DimensionEntityCompatData.get(serverLevel.m_7654_()).put(dimensionIdStr, entityIdStr, canSpawn); } catch (Throwable t) { debugLog("Failed to persist compat for {} in {}: {}", entityIdStr, dimensionIdStr, t.toString()); }

        long endTime = System.nanoTime();
        long processingTime = endTime - startTime;
        // The duration measured from the method's start is added to the dimension total and
        // counted as one processed entity.
        DIMENSION_PROCESSING_TIMES.merge(dimensionIdStr, processingTime, Long::sum);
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
        // RankUtils decides whenever the call returns; the four EntityType constants and the name
        // keywords apply only when it throws.
        try {
            return RankUtils.isBossType(entityType);
        } catch (Throwable ignored) {
            // Fallback to simple heuristics when RankUtils is unavailable
            if (entityType == EntityType.f_20565_ || 
                entityType == EntityType.f_20496_ || 
                entityType == EntityType.f_20563_ || 
                entityType == EntityType.f_217015_) {
                return true;
            }
            // The name is the getString of m_20676_ lowercased with the default locale, so the
            // keyword test depends on the server language: a name containing King or Elder
            // matches.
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
    // Delegates to the server-wide method, which handles every level including this one; only with
    // no server does it process just this level, without observed drops or datapack filling.
    LOGGER.info("Initializing loot cache from server level: {}", serverLevel.m_46472_().m_135782_());
    
    // Get the server to access all server levels
    MinecraftServer server = serverLevel.m_7654_();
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
        // Two passes: first keep types with no cached loot that pass canSpawnInDimension and
        // isMonster; then, after an optional namespace-balanced cut to initialLootSampleBatches,
        // build each type's list from a datapack override, or from the loot table plus datapack
        // items the table lacks.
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
                // Types with non-empty lists are skipped; empty markers are processed again.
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
                    // The dimension check comes before isMonster, so non-monster types still get a
                    // verdict computed and persisted here.
                    entityTypesToProcess.add(entityType);
                }
            } catch (Exception e) {
                LOGGER.error("Unexpected error filtering entity type: {}", e.getMessage(), e);
            }
        }
        // Apply fair sampling from config for initial batch size (balanced by namespace)
    int batchSize = Config.initialLootSampleBatches;
        // The cut applies only when eligible types exceed the batch size; otherwise every eligible
        // type is processed.
        if (entityTypesToProcess.size() > batchSize) {
            // Group by namespace to avoid starving any mod
            Map<String, List<EntityType<?>>> byNs = new HashMap<>();
            for (EntityType<?> et : entityTypesToProcess) {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(et);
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
                // minecraft sorts first and the rest alphabetically, so vanilla types lead each
                // round.
                if (a.equals("minecraft") && !b.equals("minecraft")) return -1;
                if (!a.equals("minecraft") && b.equals("minecraft")) return 1;
                return a.compareTo(b);
            });

            List<EntityType<?>> fairSelection = new ArrayList<>(batchSize);
            int picked = 0;
            int nsIndex = 0;
            Map<String, Integer> cursors = new HashMap<>();
            for (String ns : namespaces) cursors.put(ns, 0);

            // Round-robin example with batch 5 and namespaces minecraft [a, b, c, d], modx [e],
            // mody [f, g]: picks a, e, f, b, then modx is exhausted and g follows, giving a, e, f,
            // b, g.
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
                    // An exhausted namespace costs one pass without a pick; this scan of all
                    // cursors ends the loop once none has anything left.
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
                // Re-checked because the first pass ran before any puts in this pass.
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

                // With override on and JSON entries present, only JSON is cached and the table is
                // skipped; the continue also skips timing for this type.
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
                    // The table result is used only when non-empty; an exception is logged and the
                    // type still proceeds with datapack data.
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
                    // Table entries win for shared items; the datapack adds only items the table
                    // lacks.
                    for (LootItemEntry entry : lootEntries) {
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
                    // An empty result is not cached, so the next pass tries the type again, though
                    // it still counts as processed.
                    debugLog("No loot entries to cache for {} in dimension {}", entityName, dimensionIdStr);
                }
                
                // End performance tracking for this entity
                long entityEndTime = System.nanoTime();
                long entityProcessingTime = entityEndTime - entityStartTime;
                // Timing covers table and datapack work for cached and empty results alike.
                trackEntityProcessing(dimensionIdStr, entityProcessingTime);
            } catch (Exception e) {
                LOGGER.error("Failed to cache loot for {}: {}", entityType.m_20675_(), e.getMessage(), e);
            }
        }
        
        // Log summary with performance metrics
        long endTime = System.nanoTime();
        long processingTime = endTime - startTime;
        
        // Efficiency shares use the three counters of this pass; e.g. 20 processed, 60 skipped and
        // 20 filtered give 60%, 20% and 80%.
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
        // Returns the fast build: no loot or spawn scanning, but temporary entities are still
        // created for taming, breeding and trading.
        return getFastMonsterEntries(level);
    }

    /**
     * Log performance statistics for the loot cache.
     * This method logs detailed statistics about the performance of the loot cache.
     */
    public static void logPerformanceStatistics() {
        // Average rate is total entities over total nanoseconds scaled to seconds: 300 entities
        // over 1,500,000,000 ns give 200 per second.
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
        int averageEntitiesPerSecond = totalProcessingTime > 0 ? 
                (int) (totalEntitiesProcessed * 1_000_000_000L / totalProcessingTime) : 0;
        
        LOGGER.info("  Entity processing statistics:");
        LOGGER.info("    - Total entities processed: {}", totalEntitiesProcessed);
        LOGGER.info("    - Total processing time: {} ms", totalProcessingTime / 1_000_000);
        LOGGER.info("    - Average processing rate: {} entities/second", averageEntitiesPerSecond);
        
        // Per-dimension statistics
        LOGGER.info("  Dimension-specific statistics:");
        // Per-dimension lines cover only dimensions with a recorded processing time.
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

    /**
     * Fast variant intended to avoid heavy loot and spawn scanning.
     * Returns monster entries with default/empty loot and spawn info, while still resolving
     * attributes and boss/description from JSON where available.
     */
    public static List<MonsterEntry> getFastMonsterEntries(Level level) {
        // Prefer the persistent server level when the current level is not authoritative
        Level effectiveLevel = level;
        // Any server level is replaced by the server's m_129783_ level, so filtering, temporary
        // entities and info lookups use that level whichever level the caller passes.
        if (level instanceof ServerLevel serverLevelProvider
                && serverLevelProvider.m_7654_() != null
                && serverLevelProvider.m_7654_().m_129783_() != null) {
            effectiveLevel = serverLevelProvider.m_7654_().m_129783_();
        }
        List<MonsterEntry> result = new ArrayList<>();

        // Try to source persisted snapshots when available on server side
        MonsterEntryPersistData persisted = null;
        // A persisted store is used only on the server; on a client every type takes the
        // no-snapshot path and nothing is written.
        if (effectiveLevel instanceof ServerLevel serverLevelProvider && serverLevelProvider.m_7654_() != null) {
            try {
                persisted = MonsterEntryPersistData.get(serverLevelProvider.m_7654_());
            } catch (Throwable ignored) {}
        }

        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            try {
                // Apply same monster/creature filtering as full list for consistency
                if (!EntityDataProvider.isMonster(entityType, effectiveLevel)) continue;

                Component name = entityType.m_20676_();
                int health = 0, damage = 0;
                float knockbackResistance = 0.0f;
                int armor = 0;
                float armorToughness = 0.0f;
                // Speed 0.3 matches getEntityMovementSpeed's default and is replaced only by a
                // JSON value.
                float movementSpeed = 0.3f;
                boolean movementSpeedFromJson = false;
                int experience = 0;
                List<LootItemEntry> loot = Collections.emptyList();
                SpawnLocationInfo spawnLocation = new SpawnLocationInfo(Component.m_237113_("Unknown"));
                Component description = Component.m_237119_();
                boolean boss = false;
                boolean tamable = false;
                List<Item> tamingItems = Collections.emptyList();
                boolean breedable = false;
                List<Item> breedingItems = Collections.emptyList();
                // Try to extract attributes quickly from the loaded attribute data
                try {
                    // JSON values are taken whether or not override is set, since the fast path
                    // reads no temporary entity for stats.
                    if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
                        EntityAttributes at = BestiaryAttributeManager.getAttributesForEntity(entityType);
                        if (at != null) {
                            health = at.health();
                            damage = at.damage();
                            knockbackResistance = at.knockbackResistance();
                            armor = at.armor();
                            armorToughness = at.armorToughness();
                            movementSpeed = at.movementSpeed();
                            movementSpeedFromJson = true;
                            experience = at.experience();
                            description = at.description() != null ? at.description() : Component.m_237119_();
                            boss = at.boss();
                        }
                    }
                } catch (Exception ignored) {
                    // ignore attributes errors in fast path
                }

                // If we have a persisted snapshot, fill stats not set by JSON from it
                if (persisted != null) {
                    MonsterEntry snap = persisted.getLiteEntry(entityType);
                    if (snap != null) {
                        // Description: keep description from JSON, else use persisted description if available
                        Component finalDescription = description;
                        // JSON description wins; the snapshot fills it only when JSON's text is
                        // empty.
                        if (finalDescription.getString().isEmpty() && snap.description() != null && !snap.description().getString().isEmpty()) {
                            finalDescription = snap.description();
                        }

                        // Boss flag: JSON boss OR persisted boss
                        boolean finalBoss = boss;
                        // Boss is true if either JSON or the snapshot says so.
                        if (!finalBoss && snap.boss()) finalBoss = true;

                        // Taming, breeding and trading are resolved fresh on every call even with
                        // a snapshot, so they follow current detection and JSON.
                        TamingInfo ti = getTamingInfo(entityType, effectiveLevel);
                        BreedingInfo bi = getBreedingInfo(entityType, effectiveLevel);
                        TradingInfo tri = getTradingInfo(entityType, effectiveLevel);

                        // A positive JSON value wins over the snapshot and 0 counts as unset: JSON
                        // health 0 with snapshot 24 gives 24, JSON 30 gives 30. Speed from JSON
                        // must also exceed 0.1 to win.
                        MonsterEntry updatedSnap = new MonsterEntry(
                            snap.name(),
                            health > 0 ? health : snap.health(),
                            damage > 0 ? damage : snap.damage(),
                            knockbackResistance > 0.0f ? knockbackResistance : snap.knockbackResistance(),
                            armor > 0 ? armor : snap.armor(),
                            armorToughness > 0.0f ? armorToughness : snap.armorToughness(),
                            movementSpeedFromJson && movementSpeed > 0.1f ? movementSpeed : snap.movementSpeed(),
                            experience > 0 ? experience : snap.experience(),
                            snap.spawnLocation(),
                            snap.loot(), // preserve only previously persisted loot
                            snap.entityType(),
                            finalDescription,
                            finalBoss,
                            ti.tamable(),
                            ti.items(),
                            bi.breedable(),
                            bi.items(),
                            tri.items()
                        );
                        // The snapshot itself is not updated here, so the stats it stored stay as
                        // first written.
                        result.add(updatedSnap);
                        // Do not mutate persisted here (fast path)
                        continue;
                    }
                }

                // No snapshot: fall back to type-based boss detection when JSON did not flag a boss
                if (!boss) {
                    // Without a snapshot, RankUtils supplies the boss flag unless JSON already set
                    // it; a failure leaves false.
                    try {
                        boss = RankUtils.isBossType(entityType);
                    } catch (Throwable ignored) {}
                }
                // Even in fast mode, resolve taming/breeding/trading info
                TamingInfo ti = getTamingInfo(entityType, effectiveLevel);
                tamable = ti.tamable();
                tamingItems = ti.items();
                BreedingInfo bi = getBreedingInfo(entityType, effectiveLevel);
                breedable = bi.breedable();
                breedingItems = bi.items();
                TradingInfo tri = getTradingInfo(entityType, effectiveLevel);
                List<Item> tradingItems = tri.items();
                MonsterEntry lite = new MonsterEntry(
                        name,
                        health,
                        damage,
                        knockbackResistance,
                        armor,
                        armorToughness,
                        movementSpeed,
                        experience,
                        spawnLocation,
                        loot,
                        entityType,
                        description,
                        boss,
                        tamable,
                        tamingItems,
                        breedable,
                        breedingItems,
                        tradingItems
                );
                // Persist this entry when a persisted store exists
                result.add(lite);
                // Only this no-snapshot path writes putLite, so a type is snapshotted on its first
                // fast listing and later listings take the snapshot path.
                if (persisted != null) {
                    try {
                        // No spawn locations are resolved in the fast path
                        List<String> slocs = Collections.emptyList();

                        // Item lists are stored as registry id strings; any failure drops this
                        // snapshot write but keeps the entry in the result.
                        List<String> tamingItemsStrs = tamingItems.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).collect(Collectors.toList());
                        List<String> breedingItemsStrs = breedingItems.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).collect(Collectors.toList());
                        List<String> tradingItemsStrs = tradingItems.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).collect(Collectors.toList());

                        persisted.putLite(entityType,
                                health, damage, knockbackResistance, armor, armorToughness, movementSpeed, experience,
                                slocs, false, description, boss, tamable, tamingItemsStrs, breedable, breedingItemsStrs,
                                tradingItemsStrs);
                    } catch (Throwable ignored) {}
                }
            } catch (Exception e) {
                LOGGER.debug("Skipping entity in fast list due to error: {}", e.getMessage());
            }
        }

        return result;
    }

    /**
     * A full, uncached build; each call creates temporary entities and may write a snapshot
     * through createMonsterEntry.
     */
    public static MonsterEntry getMonsterEntry(Level level, EntityType<?> type) {
        return createMonsterEntry(type, level);
    }

    /**
     * Get monster entries with progression applied for the given player
     * @param level The current level (should be server-side)
     * @param player The player to apply progression for
     * @return List of MonsterEntry objects with progression-modified data
     */
    public static List<MonsterEntry> getProgressiveMonsterEntries(Level level, Player player) {
        // Get base monster entries
        List<MonsterEntry> baseEntries = getMonsterEntries(level);

        // Apply progression if enabled and player is available
        if (Config.enableProgressionSystem && player != null) {
            // On a client level progressionData stays null and ProgressiveEntityData receives
            // null.
            PlayerProgressionData progressionData = null;

            // Get progression data - handle both client and server side
            if (level instanceof ServerLevel serverLevelProvider) {
                progressionData = PlayerProgressionData.getOrCreate(serverLevelProvider);
                LOGGER.debug("Got server-side progression data for player: {}", player.m_7755_().getString());
            } else {
                // Client-side: no server progression data available
                LOGGER.debug("Client-side progression: using client-side cache");
            }

            final PlayerProgressionData finalProgressionData = progressionData;
            // Each base entry is wrapped and converted, so the result keeps the base list's order
            // and size.
            List<MonsterEntry> progressiveEntries = baseEntries.stream()
                .map(entry -> {
                    ProgressiveEntityData progressiveData = new ProgressiveEntityData(entry, player, finalProgressionData);
                    return progressiveData.toMonsterEntry();
                })
                .collect(Collectors.toList());

            LOGGER.debug("Created {} progressive monster entries for player {}",
                progressiveEntries.size(), player.m_7755_().getString());

            return progressiveEntries;
        }

        // Return base entries if progression is disabled or player is null
        LOGGER.debug("Progression disabled or player null, returning base entries");
        return baseEntries;
    }

    private static boolean isMonster(EntityType<?> entityType, Level level) {
        // Order of checks: blacklist and hidden flag reject, the include list accepts, then either
        // the configured category list or the default rule decides. Any exception rejects the
        // type.
        try {
            final MobCategory category = entityType.m_20674_();

            // Check if the entity is blacklisted
            if (isEntityBlacklisted(entityType)) {
                return false;
            }

            // Check if the entity is hidden by JSON attributes
            if (BestiaryAttributeManager.isEntityHidden(entityType)) {
                return false;
            }

            // Check if the entity is in the include list (takes priority over other filters)
            if (isEntityIncluded(entityType)) {
                return true;
            }

            // If monster categories are configured, only accept listed categories
            final List<String> cfgCats = com.jalnevex.araxers_bestiary.config.Config.monsterCategories;
            if (cfgCats != null && !cfgCats.isEmpty()) {
                // Categories are tried in config order and a name matching the type's category
                // accepts it; after none match, a type whose m_142225_ class extends Monster is
                // still accepted.
                for (String categoryName : cfgCats) {
                    try {
                        if (category.equals(MobCategory.byName(categoryName))) {
                            // A category named exactly misc gets a stricter test: a true from
                            // DefaultAttributes.m_22301_ accepts it, otherwise a temporary entity
                            // must be a LivingEntity whose f_22276_ attribute value is above 0.
                            if ("misc".equals(categoryName)) {
                                if (DefaultAttributes.m_22301_(entityType)) return true;
                                // Fallback: include MISC with valid living base stats
                                Entity temp = null;
                                try {
                                    temp = entityType.m_20615_(level);
                                    if (temp instanceof LivingEntity living) {
                                        AttributeInstance attr = living.m_21051_(Attributes.f_22276_);
                                        return attr != null && attr.m_22135_() > 0.0D;
                                    }
                                    return false;
                                } finally {
                                    // The temporary entity is discarded in finally, also after the
                                    // early returns above.
                                    if (temp != null) temp.m_142687_(Entity.RemovalReason.DISCARDED);
                                }
                            }
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        // A name that raises IllegalArgumentException is logged and the next name
                        // is tried.
                        LOGGER.warn("Invalid mob category in config: {}", categoryName);
                    }
                }
                // Also include known Monster classes even if not listed in categories
                return entityType.m_142225_() != null && Monster.class.isAssignableFrom(entityType.m_142225_());
            }

            // No category list configured: include non-MISC by default; for MISC require living attributes
            if (category == MobCategory.MISC) {
                // Without a category list, non-MISC types pass and MISC types use the same
                // attribute test as the misc entry above.
                if (DefaultAttributes.m_22301_(entityType)) return true;
                Entity temp = null;
                try {
                    temp = entityType.m_20615_(level);
                    if (temp instanceof LivingEntity living) {
                        AttributeInstance attr = living.m_21051_(Attributes.f_22276_);
                        return attr != null && attr.m_22135_() > 0.0D;
                    }
                    return false;
                } finally {
                    if (temp != null) temp.m_142687_(Entity.RemovalReason.DISCARDED);
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("Error checking if entity type is a monster or creature: {}, {}", entityType.m_20675_(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if an entity type is in the blacklist
     * @param entityType The entity type to check
     * @return true if the entity is blacklisted, false otherwise
     */
    private static boolean isEntityBlacklisted(EntityType<?> entityType) {
        // Exact, case-sensitive match on full ids such as modid:name; unregistered types are never
        // blacklisted, and an exception counts as not blacklisted.
        try {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            if (entityId == null) {
                return false;
            }

            String entityIdString = entityId.toString();
            for (String blacklistedEntity : com.jalnevex.araxers_bestiary.config.Config.entityBlacklist) {
                if (blacklistedEntity.equals(entityIdString)) {
                    LOGGER.debug("Entity {} is blacklisted and will not be shown in the bestiary", entityIdString);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.warn("Error checking if entity is blacklisted: {}, {}", entityType.m_20675_(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if an entity type is in the include list
     * @param entityType The entity type to check
     * @return true if the entity is in the include list, false otherwise
     */
    private static boolean isEntityIncluded(EntityType<?> entityType) {
        // Same exact-id rule as the blacklist; in isMonster an included type skips the category
        // checks, but the blacklist and hidden flag are tested first and still win.
        try {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            if (entityId == null) {
                return false;
            }

            String entityIdString = entityId.toString();
            for (String includedEntity : com.jalnevex.araxers_bestiary.config.Config.entityIncludeList) {
                if (includedEntity.equals(entityIdString)) {
                    LOGGER.debug("Entity {} is in the include list and will be prioritized in the bestiary", entityIdString);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.warn("Error checking if entity is in include list: {}, {}", entityType.m_20675_(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if an entity type should have progression tracking
     * Blacklisted entities and hidden entities should not be tracked
     * @param entityType The entity type to check
     * @return true if the entity should have progression tracking, false otherwise
     */
    public static boolean shouldTrackProgression(EntityType<?> entityType) {
        // Category and include list play no part here: any type neither blacklisted nor hidden is
        // tracked, and a failure while checking also counts as tracked.
        try {
            // Don't track blacklisted entities
            if (isEntityBlacklisted(entityType)) {
                return false;
            }

            // Don't track hidden entities
            if (BestiaryAttributeManager.isEntityHidden(entityType)) {
                return false;
            }

            // Track all other entities
            return true;
        } catch (Exception e) {
            LOGGER.warn("Error checking progression eligibility for {}: {}", entityType.m_20675_(), e.getMessage());
            return true; // Default to tracking on error
        }
    }

    public static MonsterEntry createMonsterEntry(EntityType<?> entityType, Level level) {
        // Each stat getter creates and discards its own temporary entity, and boss detection,
        // taming, breeding and trading add more, so one call can create up to eleven temporary
        // entities. Loot and spawn info come from their resolvers. The result is written to
        // MonsterEntryPersistData on a server level; any exception returns null.
        try {
            Component name = entityType.m_20676_();
            LOGGER.debug("Creating monster entry for: {}", name);

            // Get attributes directly
            int health = getEntityHealth(entityType, level);
            int damage = getEntityDamage(entityType, level);
            float knockbackResistance = getEntityKnockbackResistance(entityType, level);
            int armor = getEntityArmor(entityType, level);
            float armorToughness = getEntityArmorToughness(entityType, level);
            float movementSpeed = getEntityMovementSpeed(entityType, level);
            int experience = getEntityExperience(entityType, level);

            SpawnLocationInfo spawnLocation = getSpawnLocationInfo(entityType, level);

            // Get loot from cache or generate it
            List<LootItemEntry> loot;
            // A cached empty list is used as is here, while getLootEntries would try to resolve
            // it.
            if (LOOT_CACHE.containsKey(entityType)) {
                loot = LOOT_CACHE.get(entityType);
                LOGGER.debug("Using cached loot for {}: {} entries", name, loot.size());
            } else {
                loot = getLootEntries(entityType, level);
                LOGGER.debug("Generated loot for {}: {} entries", name, loot.size());
            }

            // Initialize with default values
            Component description = Component.m_237119_();
            boolean isBoss = false;

            // Check if the entity has defined attributes
            LOGGER.debug("Checking if entity {} has attributes", name);
            // Only description and boss are taken from JSON here; numeric stats already went
            // through the getters' own order.
            boolean hasAttributes = BestiaryAttributeManager.hasAttributesForEntity(entityType);
            LOGGER.debug("Entity {} {} attributes", name, hasAttributes ? "has" : "does not have");

            // If the entity has defined attributes, get the defined values
            if (hasAttributes) {
                LOGGER.debug("Getting attributes for entity: {}", name);
                EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
                if (attributes != null) {
                    description = attributes.description() != null ? attributes.description() : Component.m_237119_();
                    isBoss = attributes.boss();

                    LOGGER.debug("Retrieved attributes for entity {}: boss={}, experience={}", name, isBoss, experience);

                    LOGGER.debug("Using description from attributes for {}: {}", name, description);
                    LOGGER.debug("Entity {} is {}a boss with {} experience", name, isBoss ? "" : "not ", experience);

                    // Extra debug for hoglins
                    if (entityType.m_20675_().contains("hoglin")) {
                        LOGGER.debug("HOGLIN ENTITY BOSS FLAG: {}, EXPERIENCE: {}", isBoss, experience);
                    }
                } else {
                    LOGGER.debug("Retrieved NULL attributes for entity: {}", name);
                }
            } else {
                LOGGER.debug("No attributes found for entity: {}", name);
            }

            // If description is empty, check persisted store (server-side)
            if (description.getString().isEmpty()) {
                // An empty description falls back to the persisted snapshot's description on the
                // server.
                try {
                    if (level instanceof ServerLevel serverLevelProvider && serverLevelProvider.m_7654_() != null) {
                        MonsterEntry snap = MonsterEntryPersistData.get(serverLevelProvider.m_7654_()).getLiteEntry(entityType);
                        if (snap != null && snap.description() != null && !snap.description().getString().isEmpty()) {
                            description = snap.description();
                            LOGGER.debug("Using persisted description for {}: {}", name, description.getString());
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Fallback: dynamic boss detection when not already flagged as boss
            if (!isBoss) {
                // Detection on a temporary entity runs only when JSON did not flag a boss; the
                // entity is discarded in finally.
                Entity tmp = createEntityInstance(entityType, level);
                if (tmp != null) {
                    try {
                        isBoss = RankUtils.isBossEntity(tmp);
                        LOGGER.debug("Dynamic boss detection for {} returned {}", name, isBoss);
                    } catch (Throwable t) {
                        LOGGER.debug("Dynamic boss detection failed for {}: {}", name, t.getMessage());
                    } finally {
                        try { tmp.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
                    }
                }
            }

            TamingInfo tamingInfo = getTamingInfo(entityType, level);
            BreedingInfo breedingInfo = getBreedingInfo(entityType, level);
            TradingInfo tradingInfo = getTradingInfo(entityType, level);

            LOGGER.debug("Created monster entry: {} (Health: {}, Damage: {}, KnockbackResistance: {}, Armor: {}, ArmorToughness: {}, MovementSpeed: {}, Experience: {}, Loot items: {}, Has description: {}, Is boss: {}, Tamable: {}, Breedable: {})",
                name, health, damage, knockbackResistance, armor, armorToughness, movementSpeed, experience, loot.size(), !description.getString().isEmpty(), isBoss, tamingInfo.tamable(), breedingInfo.breedable());

            MonsterEntry result = new MonsterEntry(
                    name,
                    health,
                    damage,
                    knockbackResistance,
                    armor,
                    armorToughness,
                    movementSpeed,
                    experience,
                    spawnLocation,
                    loot,
                    entityType,
                    description,
                    isBoss,
                    tamingInfo.tamable(),
                    tamingInfo.items(),
                    breedingInfo.breedable(),
                    breedingInfo.items(),
                    tradingInfo.items()
            );
            try {
                if (level instanceof ServerLevel serverLevelProvider && serverLevelProvider.m_7654_() != null) {
                    // Persisting each full build lets the fast path and attribute sync reuse these
                    // values later.
                    MonsterEntryPersistData.get(serverLevelProvider.m_7654_()).putFromMonsterEntry(result);
                }
            } catch (Throwable ignored) {}
            return result;
        } catch (Exception e) {
            LOGGER.error("Failed to create monster entry for: {}", entityType.m_20676_().getString(), e);
            return null;
        }
    }

    /**
     * Returns a new entity from m_20615_ that is not added to the level, or null on failure or a
     * null level. Callers here assign it to Entity and release it with m_142687_ in a finally
     * block.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> T createEntityInstance(EntityType<?> entityType, Level level) {
        try {
            if (level != null) {
                LOGGER.debug("Attempting to create entity instance for {} with level {}",
                    entityType.m_20676_().getString(),
                    level.m_46472_().m_135782_());

                // Try to create entity with the provided level
                Entity entity = entityType.m_20615_(level);
                if (entity != null) {
                    LOGGER.debug("Successfully created entity instance for {}", entityType.m_20676_().getString());
                    return (T) entity;
                } else {
                    LOGGER.error("Failed to create entity instance for {}: entity is null", entityType.m_20676_().getString());
                }
            } else {
                LOGGER.error("Failed to create entity instance for {}: level is null", entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception creating entity instance for {}: {}", entityType.m_20676_().getString(), e.getMessage(), e);
        }
        return null;
    }

    /**
     * Follows the stat order in the class Javadoc with 20 as the default; a game reading must be
     * above 0 to count.
     */
    private static int getEntityHealth(EntityType<?> entityType, Level level) {
        // Default values
        final int defaultHealth = 20;

        // Check if the entity has attributes defined in JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                // If override is true, use the JSON values
                LOGGER.debug("Using health from JSON with override for {}: {}", entityType.m_20676_().getString(), attributes.health());
                return attributes.health();
            }
        }

        // Try to get the actual health from the game
        // Note: We create a temporary entity instance just to read its health values
        // This is a read-only operation and does not spawn or modify an actual entity in the world
        Entity entity = null;
        // -1 marks no reading, so a non-living type goes straight to JSON or the default.
        int gameHealth = -1;
        try {
            LOGGER.debug("Getting health for entity type: {}", entityType.m_20676_().getString());

            // Create a temporary entity instance to read its properties
            // This entity is never added to the world and will be disposed immediately
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                // Try to get the health attribute first
                if (livingEntity.m_21051_(Attributes.f_22276_) != null) {
                    // When the attribute instance is missing, m_21233_ supplies the value instead.
                    double maxHealth = livingEntity.m_21051_(Attributes.f_22276_).m_22135_();
                    LOGGER.debug("Got actual health for {}: {}", entityType.m_20676_().getString(), maxHealth);
                    // The cast truncates: 19.9 becomes 19, and 0.5 becomes 0, which then fails the
                    // positive check and falls through to JSON.
                    gameHealth = (int) maxHealth;
                } else {
                    // Fallback to getMaxHealth
                    float maxHealth = livingEntity.m_21233_();
                    LOGGER.debug("Got health from getMaxHealth for {}: {}", entityType.m_20676_().getString(), maxHealth);
                    gameHealth = (int) maxHealth;
                }
            } else {
                LOGGER.debug("Failed to get health for {}: entity is not a LivingEntity or is null", entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting health for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Ensure the entity is properly disposed if it was created
            if (entity != null) {
                entity.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting health: {}", entityType.m_20676_().getString());
            }
        }

        // Return the value we calculated if it's valid
        if (gameHealth > 0) {
            return gameHealth;
        }

        // If we couldn't get the health from the game, use the values from the JSON if available
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using health from JSON for {}: {}", entityType.m_20676_().getString(), attributes.health());
                return attributes.health();
            }
        }

        LOGGER.debug("Using default health value ({}) for {}", defaultHealth, entityType.m_20676_().getString());
        return defaultHealth;
    }

    /**
     * Gets the damage for an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get damage for
     * @param level The level to create the entity in
     * @return The attack damage of the entity
     */
    private static int getEntityDamage(EntityType<?> entityType, Level level) {
        // Default damage value
        int defaultDamage = 0;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using damage from JSON with override for {}: {}", entityType.m_20676_().getString(), attributes.damage());
                return attributes.damage();
            }
        }
        
        Entity entity = null;
        // -1 marks no reading; only Mob instances are read, so a plain LivingEntity or a
        // non-living type goes to JSON or 0.
        int gameDamage = -1;
        try {
            LOGGER.debug("Getting damage for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null) {
                if (entity instanceof Mob mob) {
                    if (mob.m_21051_(Attributes.f_22281_) != null) {
                        double attackDamage = mob.m_21051_(Attributes.f_22281_).m_22135_();
                        LOGGER.debug("Got actual damage for {}: {}", entityType.m_20676_().getString(), attackDamage);
                        // The cast truncates, so 2.5 damage reads as 2.
                        gameDamage = (int) attackDamage;
                    } else {
                        LOGGER.debug("Failed to get damage for {}: ATTACK_DAMAGE attribute is null", 
                            entityType.m_20676_().getString());
                    }
                } else if (entity instanceof LivingEntity) {
                    LOGGER.debug("Entity is LivingEntity but not Mob, using default damage for {}", entityType.m_20676_().getString());
                } else {
                    LOGGER.debug("Entity is not a LivingEntity, using default damage for {}", entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get damage for {}: entity instance is null", entityType.m_20676_().getString());
            }
            
        } catch (Exception e) {
            LOGGER.error("Error getting damage for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting damage: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game damage if valid
        if (gameDamage > 0) {
            // A 0 reading counts as none, so a mob reading 0 shows its JSON value when one exists.
            return gameDamage;
        }
        
        // Try to get damage from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using damage from JSON for {}: {}", entityType.m_20676_().getString(), attributes.damage());
                return attributes.damage();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default damage value ({}) for {}", defaultDamage, entityType.m_20676_().getString());
        return defaultDamage;
    }

        /**
     * Gets the knockback resistance for an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get knockback resistance for
     * @param level The level to create the entity in
     * @return The knockback resistance of the entity
     */
    private static float getEntityKnockbackResistance(EntityType<?> entityType, Level level) {
        // Default knockback resistance value
        float defaultKnockbackResistance = 0.0f;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using knockback resistance from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.knockbackResistance());
                return attributes.knockbackResistance();
            }
        }
        
        Entity entity = null;
        // -1.0 marks no reading; unlike health and damage, 0 is a valid reading and is returned.
        float gameKnockbackResistance = -1.0f;
        try {
            LOGGER.debug("Getting knockback resistance for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22278_) != null) {
                    double knockbackResistance = livingEntity.m_21051_(Attributes.f_22278_).m_22135_();
                    LOGGER.debug("Got actual knockback resistance for {}: {}", entityType.m_20676_().getString(), knockbackResistance);
                    gameKnockbackResistance = (float) knockbackResistance;
                } else {
                    LOGGER.warn("Failed to get knockback resistance for {}: KNOCKBACK_RESISTANCE attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get knockback resistance for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting knockback resistance for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting knockback resistance: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game knockback resistance if valid (can be 0)
        if (gameKnockbackResistance >= 0) {
            return gameKnockbackResistance;
        }
        
        // Try to get knockback resistance from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using knockback resistance from JSON for {}: {}", 
                    entityType.m_20676_().getString(), attributes.knockbackResistance());
                return attributes.knockbackResistance();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default knockback resistance value ({}) for {}", 
            defaultKnockbackResistance, entityType.m_20676_().getString());
        return defaultKnockbackResistance;
    }

    /**
     * Gets the armor value of an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get armor for
     * @param level The level to create the entity in
     * @return The armor value of the entity
     */
    private static int getEntityArmor(EntityType<?> entityType, Level level) {
        // Default armor value
        int defaultArmor = 0;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using armor from JSON with override for {}: {}", entityType.m_20676_().getString(), attributes.armor());
                return attributes.armor();
            }
        }
        
        Entity entity = null;
        // Same rule as knockback resistance: 0 is a valid reading.
        int gameArmor = -1;
        try {
            LOGGER.debug("Getting armor for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22284_) != null) {
                    double armor = livingEntity.m_21051_(Attributes.f_22284_).m_22135_();
                    LOGGER.debug("Got actual armor for {}: {}", entityType.m_20676_().getString(), armor);
                    // The cast truncates, so 2.7 armor reads as 2.
                    gameArmor = (int) armor;
                } else {
                    LOGGER.warn("Failed to get armor for {}: ARMOR attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get armor for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting armor for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting armor: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game armor if valid (can be 0)
        if (gameArmor >= 0) {
            return gameArmor;
        }
        
        // Try to get armor from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using armor from JSON for {}: {}", entityType.m_20676_().getString(), attributes.armor());
                return attributes.armor();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default armor value ({}) for {}", defaultArmor, entityType.m_20676_().getString());
        return defaultArmor;
    }

    /**
     * Gets the armor toughness of an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get armor toughness for
     * @param level The level to create the entity in
     * @return The armor toughness value of the entity
     */
    private static float getEntityArmorToughness(EntityType<?> entityType, Level level) {
        // Default armor toughness value
        float defaultArmorToughness = 0.0f;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using armor toughness from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.armorToughness());
                return attributes.armorToughness();
            }
        }
        
        Entity entity = null;
        // 0 toughness is a valid reading, and the value stays a float with no truncation.
        float gameArmorToughness = -1.0f;
        try {
            LOGGER.debug("Getting armor toughness for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22285_) != null) {
                    double armorToughness = livingEntity.m_21051_(Attributes.f_22285_).m_22135_();
                    LOGGER.debug("Got actual armor toughness for {}: {}", entityType.m_20676_().getString(), armorToughness);
                    gameArmorToughness = (float) armorToughness;
                } else {
                    LOGGER.warn("Failed to get armor toughness for {}: ARMOR_TOUGHNESS attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get armor toughness for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting armor toughness for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting armor toughness: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game armor toughness if valid (can be 0)
        if (gameArmorToughness >= 0) {
            return gameArmorToughness;
        }
        
        // Try to get armor toughness from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using armor toughness from JSON for {}: {}", 
                    entityType.m_20676_().getString(), attributes.armorToughness());
                return attributes.armorToughness();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default armor toughness value ({}) for {}", 
            defaultArmorToughness, entityType.m_20676_().getString());
        return defaultArmorToughness;
    }

    /**
     * Gets the movement speed of an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get movement speed for
     * @param level The level to create the entity in
     * @return The movement speed value of the entity
     */
    private static float getEntityMovementSpeed(EntityType<?> entityType, Level level) {
        // Default movement speed value
        float defaultMovementSpeed = 0.3f;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using movement speed from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.movementSpeed());
                return attributes.movementSpeed();
            }
        }
        
        Entity entity = null;
        // Speed must be above 0 to count, so a 0 reading falls back to JSON or 0.3.
        float gameMovementSpeed = -1.0f;
        try {
            LOGGER.debug("Getting movement speed for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22279_) != null) {
                    double movementSpeed = livingEntity.m_21051_(Attributes.f_22279_).m_22135_();
                    LOGGER.debug("Got actual movement speed for {}: {}", entityType.m_20676_().getString(), movementSpeed);
                    gameMovementSpeed = (float) movementSpeed;
                } else {
                    LOGGER.warn("Failed to get movement speed for {}: MOVEMENT_SPEED attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get movement speed for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting movement speed for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting movement speed: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game movement speed if valid
        if (gameMovementSpeed > 0) {
            return gameMovementSpeed;
        }
        
        // Try to get movement speed from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using movement speed from JSON for {}: {}", 
                    entityType.m_20676_().getString(), attributes.movementSpeed());
                return attributes.movementSpeed();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default movement speed value ({}) for {}", 
            defaultMovementSpeed, entityType.m_20676_().getString());
        return defaultMovementSpeed;
    }

    /**
     * Gets the experience value for an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get experience for
     * @param level The level to create the entity in
     * @return The experience value of the entity
     */
    private static int getEntityExperience(EntityType<?> entityType, Level level) {
        // Default experience value
        int defaultExperience = 0;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using experience from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.experience());
                return attributes.experience();
            }
        }
        
        Entity entity = null;
        // -1 marks no reading; the value m_213860_ returns on the temporary entity is taken as the
        // game reading.
        int gameExperience = -1;
        try {
            LOGGER.debug("Getting experience for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                Player dummyPlayer = null;
                if (level != null && level.m_6907_().size() > 0) {
                    dummyPlayer = level.m_6907_().get(0);
                }
                
                int experienceReward = livingEntity.m_213860_();
                LOGGER.debug("Got actual experience for {}: {}", entityType.m_20676_().getString(), experienceReward);
                gameExperience = experienceReward;
            } else {
                LOGGER.debug("Failed to get experience for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting experience for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting experience: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game experience if valid and not zero
        if (gameExperience > 0) {
            return gameExperience;
        }
        
        // Try to get experience from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                // Example: game 0 with JSON 5 gives 5; game -1 with JSON 0 gives 0 from JSON; game
                // 0 with JSON 0 reaches the return below and gives 0; no JSON and no reading give
                // the default 0.
                int jsonExperience = attributes.experience();
                // If game experience is 0 but JSON has a value, use the JSON value
                if (gameExperience == 0 && jsonExperience > 0) {
                    LOGGER.debug("Game returned 0 XP for {}, using non-zero JSON value instead: {}", 
                        entityType.m_20676_().getString(), jsonExperience);
                    return jsonExperience;
                }
                // No game experience (-1), use the JSON value
                if (gameExperience < 0) {
                    LOGGER.debug("Using experience from JSON for {}: {}", 
                        entityType.m_20676_().getString(), jsonExperience);
                    return jsonExperience;
                }
            }
        }
        
        // If the game reported 0 experience, use it
        if (gameExperience == 0) {
            LOGGER.debug("Using game experience value (0) for {}", entityType.m_20676_().getString());
            return gameExperience;
        }
        
        // Fall back to default value
        LOGGER.debug("Using default experience value ({}) for {}", 
            defaultExperience, entityType.m_20676_().getString());
        return defaultExperience;
    }

    /**
     * Gets spawn location information for an entity type
     * 
     * @param entityType The entity type to get spawn information for
     * @return SpawnLocationInfo object containing spawn location information
     */
    private static SpawnLocationInfo getSpawnLocationInfo(EntityType<?> entityType) {
        // A null level sends resolution down the client-helper branch of the two-argument method.
        return getSpawnLocationInfo(entityType, null);
    }

    /**
     * Gets spawn location information for an entity type in a specific level context
     * 
     * @param entityType The entity type to get spawn information for
     * @param level The level to get spawn information from
     * @return SpawnLocationInfo object containing spawn location information
     */
    private static SpawnLocationInfo getSpawnLocationInfo(EntityType<?> entityType, Level level) {
        // A datapack override returns at once; otherwise a runtime result (persisted then computed
        // on a server level, else the client helper) is merged with non-override datapack
        // locations; datapack alone, then a generic entry, cover the rest. Any exception gives the
        // generic entry.
        LOGGER.debug("Getting spawn location info for entity: {}", entityType.m_20676_().getString());
        
        try {
            // Get the entity category
            MobCategory category = entityType.m_20674_();
            String entityId = entityType.m_20675_().toLowerCase();

            // Priority 1: Datapack override (strict override)
            if (com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                SpawnLocationInfo datapackSpawnLocations = com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                if (datapackSpawnLocations != null && datapackSpawnLocations.isOverride()) {
                    LOGGER.debug("Using datapack spawn locations with override for {}", entityType.m_20676_().getString());
                    return datapackSpawnLocations;
                }
            }

            // Priority 2: In-game resolution
            SpawnLocationInfo gameOrPersisted = null;
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                // Prefer the persisted snapshot first
                try {
                    com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData sdata = com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(serverLevel.m_7654_());
                    // Persisted spawn info is stored per level, so the same type can have
                    // different lists in different dimensions.
                    com.jalnevex.araxers_bestiary.data.SpawnLocationInfo persisted = sdata.get(serverLevel, entityType);
                    if (persisted != null) {
                        gameOrPersisted = persisted;
                        LOGGER.debug("Using persisted spawn locations for {} in {}", entityType.m_20676_().getString(), serverLevel.m_46472_().m_135782_());
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Failed reading persisted spawn locations for {}: {}", entityType.m_20676_().getString(), t.toString());
                }
                if (gameOrPersisted == null) {
                    // Compute server-side at runtime and persist
                    LOGGER.debug("Computing server-side spawn locations for {}", entityType.m_20676_().getString());
                    // A computed result is persisted even when its list is empty, so later calls
                    // take the persisted branch and skip recomputing.
                    gameOrPersisted = EntityDataServerHelper.getServerSideSpawnLocations(entityType, serverLevel, category);
                    if (gameOrPersisted != null) {
                        try {
                            com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(serverLevel.m_7654_()).put(serverLevel, entityType, gameOrPersisted);
                        } catch (Throwable ignored) {}
                    }
                }
            } else {
                // Otherwise compute through the client helper
                LOGGER.debug("Using client-side method to get spawn locations for {}", entityType.m_20676_().getString());
                // DistExecutor returns null when not running on the client, so on a dedicated
                // server a non-server level leaves the runtime result null.
                gameOrPersisted = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () ->
                    () -> EntityDataClientHelper.getClientSideSpawnLocations(entityType, category)
                );
            }

            // Priority 3: Datapack union (non-override)
            SpawnLocationInfo datapackSpawnLocations = null;
            if (com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                datapackSpawnLocations = com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                LOGGER.debug("Found spawn locations in data pack for entity: {}", entityType.m_20676_().getString());
            }

            if (gameOrPersisted != null) {
                if (datapackSpawnLocations != null) {
                    // Combine: start from game/persisted list, append datapack uniques
                    List<Component> combined = new ArrayList<>(gameOrPersisted.getAllLocations());
                    // Runtime order is kept and datapack Components not already present by equals
                    // are appended; the merged info is not an override.
                    for (Component c : datapackSpawnLocations.getAllLocations()) {
                        if (!combined.contains(c)) combined.add(c);
                    }
                    return new SpawnLocationInfo(combined, false);
                }
                return gameOrPersisted;
            }

            // If nothing gathered at runtime, use datapack
            if (datapackSpawnLocations != null) {
                return datapackSpawnLocations;
            }

            // Still nothing, use the fallback
            LOGGER.debug("No spawn locations found for {}, using fallback", entityType.m_20676_().getString());
            // Reached only with no runtime result and no datapack info.
            return getFallbackSpawnLocations(entityType, category, entityId);
            
        } catch (Exception e) {
            LOGGER.error("Error determining spawn locations for {}: {}", entityType.m_20676_().getString(), e.getMessage());
            return new SpawnLocationInfo(Component.m_237115_("screen.araxers_bestiary.spawn.various_spawn_locations"));
        }
    }

    /**
     * Gets fallback spawn locations from data packs, or a generic entry if there are none
     * 
     * @param entityType The entity type
     * @param category The mob category
     * @param entityId The entity ID in lowercase
     * @return A SpawnLocationInfo object with the fallback spawn locations
     */
    private static SpawnLocationInfo getFallbackSpawnLocations(EntityType<?> entityType, MobCategory category, String entityId) {
        // Returns datapack info when present, otherwise one translatable various-locations entry;
        // an unregistered type raises, is caught, and gets the same generic entry.
        try {
            // Get the entity's registry key using ForgeRegistries
            ResourceLocation entityResLoc = ForgeRegistries.ENTITY_TYPES.getKey(entityType);

            if (entityResLoc == null) {
                throw new IllegalArgumentException("Entity type has no registry key");
            }

            String namespace = entityResLoc.m_135827_();
            String path = entityResLoc.m_135815_();

            LOGGER.debug("Attempting to load fallback spawn locations for entity: {}:{}", namespace, path);

            // Check for datapack-defined spawn locations using the manager class
            if (BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                SpawnLocationInfo spawnLocations = BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                if (spawnLocations != null) {
                    LOGGER.debug("Found spawn locations in data pack for entity: {}", entityResLoc);
                    return spawnLocations;
                }
            }

            LOGGER.debug("No spawn locations found in data packs for entity: {}, using category-based fallback", entityResLoc);
            return new SpawnLocationInfo(Component.m_237115_("screen.araxers_bestiary.spawn.various_spawn_locations"));

        } catch (Exception e) {
            LOGGER.error("Failed to get fallback spawn locations: {}", e.getMessage());
            return new SpawnLocationInfo(Component.m_237115_("screen.araxers_bestiary.spawn.various_spawn_locations"));
        }
    }

    /**
     * Resolves and caches one type's loot. A non-empty cached list is refined against the loot
     * table when it has unknowns, or supplemented with table items when it has none. Otherwise
     * persisted DTOs, then a datapack override, then table plus datapack, the client fallback and
     * server sampling build a new list. Empty results are not cached.
     */
    private static List<LootItemEntry> getLootEntries(EntityType<?> entityType, Level level) {
        // Check cache first
        // Prefer cached entries: if any entry has unknown chance and we have a ServerLevel, try to refine from loot table
        if (LOOT_CACHE.containsKey(entityType)) {
            List<LootItemEntry> cached = LOOT_CACHE.get(entityType);
            if (cached != null && !cached.isEmpty()) {
                boolean hasUnknown = false;
                for (LootItemEntry e : cached) { if (e.hasUnknownDropChance()) { hasUnknown = true; break; } }
                // Unknown chances are filled only on a server level; on a client the cached list
                // is returned as is.
                if (hasUnknown && (level instanceof ServerLevel serverLevel)) {
                    try {
                        List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(entityType, serverLevel);
                        if (tableLoot != null && !tableLoot.isEmpty()) {
                            // Merge: for matching items, fill unknown chance with table chance
                            Map<Item, LootItemEntry> tableMap = new HashMap<>();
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
                                    merged.add(new LootItemEntry(e.itemStack(), e.displayName(), te.dropChance(), e.override()));
                                } else {
                                    merged.add(e);
                                }
                            }
                            for (LootItemEntry te : tableLoot) {
                                Item it = te.itemStack().m_41720_();
                                if (!present.contains(it)) merged.add(te);
                            }
                            int unknownAfter = 0;
                            for (LootItemEntry e : merged) { if (e.hasUnknownDropChance()) unknownAfter++; }
                            // The refined list is stored only when it has fewer unknowns or a
                            // different size: 2 unknowns becoming 1, or one table item appended,
                            // both qualify; otherwise the cached list is returned unchanged.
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
                    // This branch calls generateLootEntriesFromTable on each server-side read of a
                    // fully known list and adds table items not cached yet.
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
                // Returns the list held by the cache, not a copy as getCachedLoot does, so callers
                // that edit it edit the cache.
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
                // This is how types cleared after prewarm or evicted by the LRU come back:
                // persisted DTOs are turned into entries and cached without loot-table work, and
                // the put mirrors them straight back to the persisted store.
                EntityLootPersistData persist = EntityLootPersistData.get(srvLvl.m_7654_());
                List<LootDTO> persistedDTOs = persist.getAsDTOs(entityType);
                if (persistedDTOs != null && !persistedDTOs.isEmpty()) {
                    List<LootItemEntry> materialized = new ArrayList<>(persistedDTOs.size());
                    for (LootDTO dto : persistedDTOs) {
                        // Null DTOs and DTOs that convert to null are skipped; if all are skipped,
                        // resolution continues below.
                        LootItemEntry e = dto == null ? null : dto.toLootItemEntry();
                        if (e != null) materialized.add(e);
                    }
                    if (!materialized.isEmpty()) {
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
            overrideEnabled = BestiaryLootManager.isLootOverrideEnabled(entityType);
        } catch (Exception e) {
            // Fall back to default behavior
        }

        // 1. Try to get loot entries from datapack if override is enabled
        if (overrideEnabled) {
            try {
                List<LootItemEntry> jsonLoot = BestiaryLootManager.getLootForEntity(entityType);
                // Override with entries returns a list separate from the one cached; an empty
                // override list falls through to loot tables.
                if (jsonLoot != null && !jsonLoot.isEmpty()) {
                    LOGGER.debug("Using datapack override: {} entries for {}", jsonLoot.size(), entityType.m_20676_().getString());
                    LOOT_CACHE.put(entityType, new ArrayList<>(jsonLoot));
                    bumpLootVersion(entityType);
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
                // A client level gets no table loot; the datapack and fallback below are its
                // sources.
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
                        // Table entries win for shared items; the datapack adds only missing ones.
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
            // Only on a client: cached entries, else datapack entries, are copied into this list.
            addFallbackLootEntries(entityType, lootEntries);
        }

        // Supplement with sampled loot on the server
        if (level instanceof ServerLevel serverLevelForSampling) {
            try {
                int batches = Config.initialLootSampleBatches; // unified with initial sampling
                // Clamp: 0 or less becomes 100 and above 300 becomes 300, then half is sampled
                // with a floor of 20: 500 configured gives 150 batches, 30 gives 20.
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
                        // Sampled items not listed are appended, and a sampled known chance
                        // replaces an unknown one; known chances already listed are kept.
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
            // A copy is cached, so the returned list and the cached one are separate.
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
        // Appends into the caller's list: cached entries first, else datapack entries, which are
        // also cached. Only an exception adds the placeholder; a type with nothing available
        // leaves the list empty.
        LOGGER.debug("Adding fallback loot entries for {}", entityType.m_20676_().getString());

        try {
            // Get the registry key safely
            net.minecraft.resources.ResourceLocation entityId = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            if (entityId == null) {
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
                // The placeholder has chance 1.0, is renamed through m_41714_, and is not cached.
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
        // Unlike processLootCacheForDimension, no monster or dimension filter applies: candidates
        // are tracked types with no cached loot and a loot table id other than
        // BuiltInLootTables.f_78712_, cut to initialLootSampleBatches by the same namespace
        // round-robin.
        if (serverLevel == null) return;
        long start = System.nanoTime();
        String dimensionIdStr = serverLevel.m_46472_().m_135782_().toString();
        int cached = 0;
        // Gather candidate entity types first
        List<net.minecraft.world.entity.EntityType<?>> candidates = new ArrayList<>();
        for (net.minecraft.world.entity.EntityType<?> et : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
            try {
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
        if (candidates.size() > batchSize) {
            // namespace-aware fair scan: pick round-robin by namespace for breadth
            Map<String, List<net.minecraft.world.entity.EntityType<?>>> byNs = new HashMap<>();
            for (net.minecraft.world.entity.EntityType<?> et : candidates) {
                net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(et);
                if (id == null) continue;
                byNs.computeIfAbsent(id.m_135827_(), k -> new ArrayList<>()).add(et);
            }
            // Sort each list alphabetically by id for stable order
            for (List<net.minecraft.world.entity.EntityType<?>> list : byNs.values()) {
                list.sort((a, b) -> {
                    // String.valueOf turns a missing key into the text null instead of failing the
                    // sort.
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
                    // The built list is cached directly and only when non-empty; types with no
                    // loot are tried again on the next call.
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
     * Missing types give an empty immutable list; the list is copied but the entries inside are
     * shared with the cache.
     */
    public static List<LootItemEntry> getCachedLoot(EntityType<?> entityType) {
        List<LootItemEntry> list = LOOT_CACHE.get(entityType);
        if (list == null) return java.util.Collections.emptyList();
        // Return a defensive copy so callers cannot mutate the cached list in place
        return new ArrayList<>(list);
    }

    /**
     * Re-simulates loot tables and datapack loot for all entity types and updates the loot cache.
     * @param serverLevel the ServerLevel used for loot generation; null returns 0
     * @param sendSyncToAll if true, send updated loot sync to all connected players
     * @return number of entity types cached with loot
     */
    public static int resimulateAllLoot(ServerLevel serverLevel, boolean sendSyncToAll) {
        // Clears the helper's loot table cache and all in-memory caches, rebuilds every tracked
        // type from table plus datapack in any dimension, fills datapack-only gaps, and can send
        // paged syncs. Persisted data is not cleared first; each put overwrites a rebuilt type's
        // snapshot.
        if (serverLevel == null) return 0;
        MinecraftServer server = serverLevel.m_7654_();
        LOGGER.info("Resimulating loot for all entities (dimension-agnostic) ...");

        try {
            try { EntityDataServerHelper.clearLootTableCache(); } catch (Throwable ignored) {}
            // clearCache advances LOOT_VERSION, so packets sent afterwards carry a newer version.
            clearCache();

            int cached = 0;
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                try {
                    if (et == null) continue;
                    if (!shouldTrackProgression(et)) continue;

                    List<LootItemEntry> lootEntries = new ArrayList<>();

                    // 1) Loot-table based generation
                    try {
                        List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(et, serverLevel);
                        if (tableLoot != null && !tableLoot.isEmpty()) lootEntries.addAll(tableLoot);
                    } catch (Exception ex) {
                        LOGGER.debug("Resimulate: table gen failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(et), ex.getMessage());
                    }

                    // 2) If datapack/bestiary has loot for this entity, merge it with the table entries
                    try {
                        if (BestiaryLootManager.hasLootForEntity(et)) {
                            List<LootItemEntry> dp = BestiaryLootManager.getLootForEntity(et);
                            if (dp != null && !dp.isEmpty()) {
                                if (!lootEntries.isEmpty()) {
                                    // Merge per item: add datapack-only items, and fill in a datapack chance where the table entry has none
                                    Map<net.minecraft.world.item.Item, LootItemEntry> map = new HashMap<>();
                                    for (LootItemEntry le : lootEntries) {
                                        map.put(le.itemStack().m_41720_(), le);
                                    }
                                    for (LootItemEntry de : dp) {
                                        var it = de.itemStack().m_41720_();
                                        LootItemEntry existing = map.get(it);
                                        if (existing == null) {
                                            lootEntries.add(de);
                                        } else {
                                            // Here the datapack chance fills an unknown table
                                            // entry, unlike processLootCacheForDimension, which
                                            // keeps the table entry as is.
                                            if (existing.hasUnknownDropChance() && !de.hasUnknownDropChance()) {
                                                int idx = lootEntries.indexOf(existing);
                                                if (idx >= 0) {
                                                    lootEntries.set(idx, new LootItemEntry(existing.itemStack(), de.displayName().getString().isEmpty() ? existing.displayName() : de.displayName(), de.dropChance(), existing.override() || de.override()));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    lootEntries.addAll(dp);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // ignore datapack failures
                    }

                    if (!lootEntries.isEmpty()) {
                        LOOT_CACHE.put(et, new ArrayList<>(lootEntries));
                        bumpLootVersion(et);
                        cached++;
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Resimulate: failed processing {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(et), t.getMessage());
                }
            }

            // Ensure any datapack-only entries are present
            try { supplementLootCacheWithDatapackEntries(serverLevel); } catch (Throwable ignored) {}

            // The sync goes to every connected player, not only those with the bestiary open, and
            // a failure for one player is skipped. The returned count excludes types added by the
            // datapack supplement.
            if (sendSyncToAll && server != null) {
                for (ServerPlayer pl : server.m_6846_().m_11314_()) {
                    try { sendLootSyncPacket(pl); } catch (Throwable ignored) {}
                }
            }

            LOGGER.info("Resimulation complete. Cached {} entities with loot.", cached);
            return cached;
        } catch (Throwable t) {
            LOGGER.error("Resimulate all loot failed: {}", t.toString());
            return 0;
        }
    }

    public static TamingInfo getTamingInfo(EntityType<?> entityType, Level level) {
        // JSON with override and a tamable value returns without creating an entity. Otherwise
        // tamable comes from class checks or items found under strong keywords, weak-keyword items
        // are added only once the type counts as tamable, and non-override JSON has the last word
        // on the flag.
        EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
        if (attributes != null && attributes.override() && attributes.tamable() != null) {
            return new TamingInfo(attributes.tamable(), attributes.tamingItems() != null ? attributes.tamingItems() : Collections.emptyList());
        }
        boolean tamable = false;
        List<Item> items = new ArrayList<>();
        Entity entity = createEntityInstance(entityType, level);
        if (entity != null) {
            try {
                // The class-name test lowercases the full name, so a class named TameableFox in
                // any package matches.
                if (entity instanceof TamableAnimal || entity instanceof AbstractHorse || entity.getClass().getName().toLowerCase().contains("tamable") || entity.getClass().getName().toLowerCase().contains("tameable")) {
                    tamable = true;
                }
                // Items found under tame, trust or beg prove tamability on their own.
                List<Item> strongDetected = detectItemsByKeywords(entity, Arrays.asList("tame", "trust", "beg"));
                if (!strongDetected.isEmpty()) {
                    tamable = true;
                    for (Item it : strongDetected) if (!items.contains(it)) items.add(it);
                }
                List<Item> weakDetected = detectItemsByKeywords(entity, Arrays.asList("tempt", "food", "ingredient", "breed", "eat", "feed", "stack", "item"));
                if (entity instanceof AbstractHorse horse) {
                    // Horses also probe every registered item through m_6898_, one new ItemStack
                    // per item, so cost grows with the item registry.
                    for (Item candidate : ForgeRegistries.ITEMS) {
                        try {
                            if (horse.m_6898_(new ItemStack(candidate)) && !weakDetected.contains(candidate)) weakDetected.add(candidate);
                        } catch (Throwable ignored) {}
                    }
                }
                if (tamable) {
                    for (Item it : weakDetected) if (!items.contains(it)) items.add(it);
                    // Last resort for a TamableAnimal with no items found: every item-typed field
                    // in the class chain below Entity, statics included, is read regardless of
                    // name.
                    if (items.isEmpty() && entity instanceof TamableAnimal) {
                        Class<?> clazz = entity.getClass();
                        while (clazz != null && clazz != Entity.class) {
                            for (Field field : clazz.getDeclaredFields()) {
                                try {
                                    Class<?> type = field.getType();
                                    if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                                        field.setAccessible(true);
                                        Object val = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(entity);
                                        addFromObject(val, items);
                                    }
                                } catch (Throwable ignored) {}
                            }
                            clazz = clazz.getSuperclass();
                        }
                    }
                }
            } finally {
                try { entity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        // Without override, a JSON tamable value replaces the detected flag and JSON items are
        // appended after the detected ones.
        if (attributes != null && !attributes.override()) {
            if (attributes.tamable() != null) tamable = attributes.tamable();
            if (attributes.tamingItems() != null) {
                for (Item it : attributes.tamingItems()) if (!items.contains(it)) items.add(it);
            }
        } else if (attributes != null && attributes.tamable() != null) {
            tamable = attributes.tamable();
            if (attributes.tamingItems() != null) {
                for (Item it : attributes.tamingItems()) if (!items.contains(it)) items.add(it);
            }
        }
        return new TamingInfo(tamable, items);
    }

    /**
     * Fields whose lowercased names contain a keyword are read whatever their type, and no-arg
     * methods returning Ingredient, Item, ItemStack or TagKey with a matching name are invoked;
     * addFromObject keeps only item-like values. The walk stops at Entity, then a Mob's goal and
     * target selectors are scanned. Failed reads are skipped.
     */
    private static List<Item> detectItemsByKeywords(Entity entity, List<String> keywords) {
        List<Item> items = new ArrayList<>();
        Class<?> clazz = entity.getClass();
        while (clazz != null && clazz != Entity.class) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    String name = field.getName().toLowerCase();
                    boolean match = false;
                    for (String kw : keywords) {
                        // Substring match, so item also matches a field named itemsDropped.
                        if (name.contains(kw)) {
                            match = true;
                            break;
                        }
                    }
                    if (match) {
                        field.setAccessible(true);
                        // Static fields are read with a null instance.
                        Object val = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(entity);
                        addFromObject(val, items);
                    }
                } catch (Throwable ignored) {}
            }
            for (Method method : clazz.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() == 0) {
                        Class<?> returnType = method.getReturnType();
                        if (returnType == Ingredient.class || returnType == Item.class || returnType == ItemStack.class || returnType == TagKey.class) {
                            String name = method.getName().toLowerCase();
                            boolean match = false;
                            for (String kw : keywords) {
                                if (name.contains(kw)) {
                                    match = true;
                                    break;
                                }
                            }
                            if (match) {
                                method.setAccessible(true);
                                Object val = method.invoke(entity);
                                addFromObject(val, items);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            clazz = clazz.getSuperclass();
        }
        // Goal-based scanning with safe reflection for goalSelector and targetSelector
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            scanGoalSelectorByKeywords(mob, "goalSelector", keywords, items);
            scanGoalSelectorByKeywords(mob, "targetSelector", keywords, items);
        }
        return items;
    }

    /**
     * The selector is read by its exact declared name on Mob; when no such field exists,
     * getDeclaredField throws and nothing is added.
     */
    private static void scanGoalSelectorByKeywords(net.minecraft.world.entity.Mob mob, String selectorFieldName, List<String> keywords, List<Item> items) {
        try {
            java.lang.reflect.Field gsField = Mob.class.getDeclaredField(selectorFieldName);
            gsField.setAccessible(true);
            GoalSelector selector = (GoalSelector) gsField.get(mob);
            for (WrappedGoal goal : selector.m_148105_()) {
                Goal g = goal.m_26015_();
                // TemptGoal Ingredient fields are read only when the keyword list contains tempt.
                if (g instanceof TemptGoal tg && keywords.contains("tempt")) {
                    // Inspect fields of TemptGoal for Ingredient(s)
                    for (Field f : TemptGoal.class.getDeclaredFields()) {
                        if (f.getType() == net.minecraft.world.item.crafting.Ingredient.class) {
                            try {
                                f.setAccessible(true);
                                Object val = f.get(tg);
                                addFromObject(val, items);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
                // Goal classes match by lowercased simple name, so a class named BreedGoal matches
                // breed; matching goals have item-typed fields read and item-returning no-arg
                // methods invoked.
                String goalName = g.getClass().getSimpleName().toLowerCase();
                boolean goalMatch = false;
                for (String kw : keywords) {
                    if (goalName.contains(kw)) { goalMatch = true; break; }
                }
                if (goalMatch) {
                    Class<?> gClazz = g.getClass();
                    // This walk goes up to Object, while the entity scans stop at Entity.
                    while (gClazz != null && gClazz != Object.class) {
                        for (Field f : gClazz.getDeclaredFields()) {
                            try {
                                Class<?> type = f.getType();
                                if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                                    f.setAccessible(true);
                                    Object val = f.get(g);
                                    addFromObject(val, items);
                                }
                            } catch (Throwable ignored2) {}
                        }
                        for (Method m : gClazz.getDeclaredMethods()) {
                            try {
                                if (m.getParameterCount() == 0) {
                                    Class<?> returnType = m.getReturnType();
                                    if (returnType == Ingredient.class || returnType == Item.class || returnType == ItemStack.class || returnType == TagKey.class) {
                                        m.setAccessible(true);
                                        Object val = m.invoke(g);
                                        addFromObject(val, items);
                                    }
                                }
                            } catch (Throwable ignored2) {}
                        }
                        gClazz = gClazz.getSuperclass();
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Flattens a value into distinct items in first-seen order: Ingredient stacks from m_43908_, a
     * single Item or ItemStack, item TagKeys through the Forge tag manager, and recursively
     * collections, other iterables, object arrays and map values. Items.f_41852_ and empty stacks
     * are left out, and other values are ignored.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addFromObject(Object val, List<Item> items) {
        if (val == null) return;
        if (val instanceof net.minecraft.world.item.crafting.Ingredient ing) {
            for (ItemStack stack : ing.m_43908_()) {
                if (stack != null && !stack.m_41619_() && stack.m_41720_() != Items.f_41852_ && !items.contains(stack.m_41720_())) {
                    items.add(stack.m_41720_());
                }
            }
        } else if (val instanceof Item it) {
            if (it != Items.f_41852_ && !items.contains(it)) items.add(it);
        } else if (val instanceof ItemStack stack) {
            if (!stack.m_41619_() && !items.contains(stack.m_41720_())) items.add(stack.m_41720_());
        } else if (val instanceof TagKey tag) {
            try {
                IForgeRegistry<Item> itemRegistry = ForgeRegistries.ITEMS;
                // Tags for other registries fail m_207645_ and are ignored.
                if (tag.m_207645_(itemRegistry.getRegistryKey())) {
                    TagKey<Item> itemTag = tag;
                    itemRegistry.tags().getTag(itemTag).forEach(tagItem -> {
                        if (tagItem != Items.f_41852_ && !items.contains(tagItem)) items.add(tagItem);
                    });
                }
            } catch (Throwable ignored) {}
        } else if (val instanceof Collection<?> collection) {
            // Collection is tested before Iterable; both recurse, so nested lists of Ingredients
            // are flattened as well.
            for (Object obj : collection) addFromObject(obj, items);
        } else if (val instanceof Iterable<?> iterable) {
            for (Object obj : iterable) addFromObject(obj, items);
        } else if (val instanceof Object[] array) {
            for (Object obj : array) addFromObject(obj, items);
        } else if (val instanceof Map<?, ?> map) {
            for (Object obj : map.values()) addFromObject(obj, items);
        }
    }

    public static BreedingInfo getBreedingInfo(EntityType<?> entityType, Level level) {
        // JSON with override and a breedable value returns first. Animals and Villagers are
        // breedable outright; other Mobs only when detection finds breed or tempt items.
        // Non-override JSON then sets the flag and appends its items.
        EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
        if (attributes != null && attributes.override() && attributes.breedable() != null) {
            return new BreedingInfo(attributes.breedable(), attributes.breedingItems() != null ? attributes.breedingItems() : Collections.emptyList());
        }
        boolean breedable = false;
        List<Item> items = new ArrayList<>();
        Entity entity = createEntityInstance(entityType, level);
        if (entity != null) {
            try {
                if (entity instanceof Animal animal) {
                    breedable = true;
                    // detectBreedingItems combines field, goal and registry-probe results for
                    // animals.
                    List<Item> detected = detectBreedingItems(animal);
                    for (Item it : detected) if (!items.contains(it)) items.add(it);
                } else if (entity instanceof Villager villager) {
                    breedable = true;
                    // Villagers use the food, breed and item keywords.
                    List<Item> detected = detectItemsByKeywords(villager, Arrays.asList("food", "breed", "item"));
                    for (Item it : detected) if (!items.contains(it)) items.add(it);
                } else if (entity instanceof Mob mob) {
                    List<Item> detected = detectItemsByKeywords(mob, Arrays.asList("breed", "tempt"));
                    if (!detected.isEmpty()) {
                        breedable = true;
                        for (Item it : detected) if (!items.contains(it)) items.add(it);
                    }
                }
            } finally {
                try { entity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        if (attributes != null && !attributes.override()) {
            // A JSON breedable value replaces the detected one, and JSON items follow detected
            // items.
            if (attributes.breedable() != null) breedable = attributes.breedable();
            if (attributes.breedingItems() != null) {
                for (Item it : attributes.breedingItems()) if (!items.contains(it)) items.add(it);
            }
        } else if (attributes != null && attributes.breedable() != null) {
            breedable = attributes.breedable();
            if (attributes.breedingItems() != null) {
                for (Item it : attributes.breedingItems()) if (!items.contains(it)) items.add(it);
            }
        }
        return new BreedingInfo(breedable, items);
    }

    public static TradingInfo getTradingInfo(EntityType<?> entityType, Level level) {
        // Override JSON with trading items returns them alone. Otherwise only Merchant instances
        // contribute offer items and keyword-detected items, and JSON trading items are appended
        // when present.
        EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
        if (attributes != null && attributes.override() && attributes.tradingItems() != null) {
            return new TradingInfo(attributes.tradingItems());
        }
        List<Item> items = new ArrayList<>();
        Entity entity = createEntityInstance(entityType, level);
        if (entity != null) {
            try {
                if (entity instanceof Merchant merchant) {
                    try {
                        MerchantOffers offers = merchant.m_6616_();
                        if (offers != null) {
                            for (MerchantOffer offer : offers) {
                                // The two cost stacks and the result stack, as the locals name
                                // them, all count as trading items, with Items.f_41852_ skipped.
                                Item costA = offer.m_45352_().m_41720_();
                                if (costA != Items.f_41852_ && !items.contains(costA)) {
                                    items.add(costA);
                                }
                                Item costB = offer.m_45364_().m_41720_();
                                if (costB != Items.f_41852_ && !items.contains(costB)) {
                                    items.add(costB);
                                }
                                Item result = offer.m_45368_().m_41720_();
                                if (result != Items.f_41852_ && !items.contains(result)) {
                                    items.add(result);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Keyword detection runs even when reading offers fails.
                    List<Item> detected = detectItemsByKeywords(entity, Arrays.asList("trade", "offer", "price", "sell", "buy"));
                    for (Item it : detected) if (!items.contains(it)) items.add(it);
                }
            } finally {
                try { entity.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
            }
        }
        if (attributes != null && attributes.tradingItems() != null) {
            for (Item it : attributes.tradingItems()) if (!items.contains(it)) items.add(it);
        }
        return new TradingInfo(items);
    }

    /**
     * Four passes: item-typed fields with food-like names, a goal scan, a probe of every
     * registered item with m_6898_, and, when all found nothing, every item-typed field regardless
     * of name.
     */
    private static List<Item> detectBreedingItems(Animal animal) {
        List<Item> items = new ArrayList<>();
        // First, check item-typed fields whose names suggest food or breeding
        Class<?> clazz = animal.getClass();
        while (clazz != null && clazz != Entity.class) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    Class<?> type = field.getType();
                    if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                        String name = field.getName().toLowerCase();
                        if (name.contains("food") || name.contains("breed") || name.contains("tempt") || name.contains("eat") || name.contains("ingredient")) {
                            field.setAccessible(true);
                            // Static fields are read here too, since reflective get ignores the
                            // instance argument for statics.
                            Object val = field.get(animal);
                            addFromObject(val, items);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            clazz = clazz.getSuperclass();
        }
        // Scan goals of the goal selector that match breeding keywords
        scanGoalSelectorByKeywords(animal, "goalSelector", Arrays.asList("breed", "food", "tempt", "eat", "item"), items);
        // Probe every registered item with the animal's food check
        for (Item candidate : ForgeRegistries.ITEMS) {
            try {
                // Creates one ItemStack per registered item, so the cost of this probe grows with
                // the number of registered items.
                if (animal.m_6898_(new ItemStack(candidate)) && !items.contains(candidate)) {
                    items.add(candidate);
                }
            } catch (Throwable ignored) {}
        }
        // If nothing was found, scan all Ingredient/Item/ItemStack/TagKey fields even if names do not match keywords
        if (items.isEmpty()) {
            clazz = animal.getClass();
            while (clazz != null && clazz != Entity.class) {
                for (Field field : clazz.getDeclaredFields()) {
                    try {
                        Class<?> type = field.getType();
                        if (type == Ingredient.class || type == Item.class || type == ItemStack.class || type == TagKey.class) {
                            field.setAccessible(true);
                            Object val = Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(animal);
                            addFromObject(val, items);
                        }
                    } catch (Throwable ignored2) {}
                }
                clazz = clazz.getSuperclass();
            }
        }
        return items;
    }
}
