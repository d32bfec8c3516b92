package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Handles entity data gathering:
 * - Loot cache generation and prewarming
 * - Dynamic drop recording (observing entity kills)
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Loot cache stored per EntityType (in-memory LRU with persistent backing in SavedData)
    // Make the cache LRU by extending LinkedHashMap access-order and trimming to Config.maxLootCacheEntries.
    private static final Map<EntityType<?>, List<LootItemEntry>> LOOT_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<EntityType<?>, List<LootItemEntry>>(128, 0.75f, true) { // accessOrder=true for LRU
                @Override
                protected boolean removeEldestEntry(Map.Entry<EntityType<?>, List<LootItemEntry>> eldest) {
                    // A non-positive config value falls back to 128. Because the map uses access
                    // order, get() also refreshes an entry, and the least recently read or written
                    // type is evicted first.
                    int cap = Config.maxLootCacheEntries > 0 ? Config.maxLootCacheEntries : 128;
                    return size() > cap;
                }
                @Override
                public List<LootItemEntry> put(EntityType<?> key, List<LootItemEntry> value) {
                    // The entry is stored in memory before persisting. A persistence failure is
                    // swallowed, so the in-memory value stays. Null or empty lists are never
                    // written to SavedData. The eviction check runs inside super.put, so the
                    // eldest entry may already be gone from memory here.
                    List<LootItemEntry> prev = super.put(key, value);
                    try {
                        // Persist DTO snapshot whenever loot cache entries are added/updated
                        MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
                        if (srv != null && key != null && value != null && !value.isEmpty()) {
                            java.util.List<LootDTO> dtos = new java.util.ArrayList<>(value.size());
                            for (LootItemEntry le : value) {
                                // Items with no registry key are left out of the persisted
                                // snapshot but stay in the in-memory list.
                                net.minecraft.resources.ResourceLocation rid = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(le.itemStack().m_41720_());
                                if (rid != null) {
                                    String nm = null;
                                    try { nm = le.displayName() == null ? null : le.displayName().getString(); } catch (Throwable ignored) {}
                                    // Stack counts below 1 are stored as 1. A name that is null or
                                    // fails to render is stored as "".
                                    dtos.add(new LootDTO(rid.toString(), Math.max(1, le.itemStack().m_41613_()), le.dropChance(), le.override(), nm == null ? "" : nm));
                                }
                            }
                            EntityLootPersistData.get(srv).putFromDTOs(key, dtos);
                        }
                    } catch (Throwable ignored) {}
                    return prev;
                }
            }
    );

    // Versioning helpers
    private static final java.util.concurrent.atomic.AtomicInteger LOOT_VERSION = new java.util.concurrent.atomic.AtomicInteger(1);
    /**
     * Maps each type to the global LOOT_VERSION value at its last bump.
     */
    private static final Map<EntityType<?>, Integer> ENTITY_UPDATED_VERSION = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The global counter goes up on every bump, and the type records the value it reached.
     * Starting from 1, the first bump gives the type version 2.
     */
    private static void bumpLootVersion(EntityType<?> type) {
        try {
            int v = LOOT_VERSION.incrementAndGet();
            ENTITY_UPDATED_VERSION.put(type, v);
        } catch (Exception ignored) {}
    }

    public static int getLootVersion() {
        return LOOT_VERSION.get();
    }

    // Cache for monster entries data
    private static List<MonsterEntry> MONSTER_ENTRIES_CACHE = null;

    /**
     * Invalidate the monster entries cache and clear its persisted snapshots.
     */
    public static void invalidateMonsterEntriesCache() {
        // The in-memory cache is cleared even without a server. Persisted snapshots are cleared
        // only when a server is running.
        MONSTER_ENTRIES_CACHE = null;
        try {
            MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                MonsterEntryPersistData.clear(server);
            }
        } catch (Throwable ignored) {}
        LOGGER.debug("Invalidated MONSTER_ENTRIES_CACHE and persisted snapshots due to bestiary data reload");
    }


    // Prewarm queue and processing state
    private static final java.util.concurrent.ConcurrentLinkedQueue<EntityType<?>> PREWARM_QUEUE = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static volatile boolean PREWARM_ACTIVE = false;

    // Lazy loot generation queue (per-entity on demand)
    private static final java.util.concurrent.ConcurrentLinkedQueue<EntityType<?>> LAZY_QUEUE = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static volatile boolean LAZY_ACTIVE = false;

    // Track which entity types were simulated on click
    private static final java.util.Set<EntityType<?>> CLICK_SIMULATED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean hasBeenSimulatedOnClick(EntityType<?> type) {
        return CLICK_SIMULATED.contains(type);
    }

    /**
     * Null types are ignored.
     */
    public static void markSimulatedOnClick(EntityType<?> type) {
        if (type != null) CLICK_SIMULATED.add(type);
    }

    /**
     * Triggered when a new entity joins the level; only logs that any prewarm is deferred.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        try {
            if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

            // Nothing to do once the loot cache has entries
            if (!(LOOT_CACHE.isEmpty())) {
                return;
            }

            // Defer any prewarm to player login
            LOGGER.debug("Entity joined level during startup; deferring any prewarm to player login.");
        } catch (Throwable t) {
            try { System.err.println("[AraxersBestiary] onEntityJoinLevel failed: " + t); t.printStackTrace(); } catch (Throwable ignored) {}
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            LOGGER.info("Server started, ensuring Bestiary SavedData is initialized");
            MinecraftServer server = event.getServer();
            // Determine current mod version
            try {
                String currentVersion = ModList.get().getModContainerById("araxers_bestiary")
                        .map(c -> c.getModInfo().getVersion().toString())
                        .orElse("unknown");
                // Check SavedData for initialization marker
                BestiaryServerState state = BestiaryServerState.getOrCreate(server);
                // setLastInitVersion is reached only when population finishes without throwing. A
                // failed run therefore repeats on the next start. A missing mod container yields
                // "unknown", which is compared like any other version.
                if (!currentVersion.equals(state.getLastInitVersion())) {
                    LOGGER.info("Bestiary SavedData not initialized for version {} (last={}): populating from datapacks and computed snapshots",
                            currentVersion, state.getLastInitVersion());
                    // Populate EntityData and MonsterEntry persisted snapshots once per world for this version
                    populatePersistedData(server, false);
                    // Mark as initialized for this version
                    state.setLastInitVersion(currentVersion);
                }
            } catch (Throwable e) {
                // A failure here is only logged. Startup continues to the cache-state log below.
                LOGGER.warn("World initialization check failed: {}", e.toString());
            }

            // No prewarm is scheduled here; it is deferred to player login
            if (!(LOOT_CACHE.isEmpty())) {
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
        if (server == null) return;
        // While a prewarm is running, a new call does nothing. Otherwise the queue is cleared
        // first so types are not queued twice.
        if (PREWARM_ACTIVE) return;

        PREWARM_QUEUE.clear();

        // If there is no overworld, the first level the server returns is used instead.
        net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) {
                overworld = lvl; // fallback to first level
                break;
            }
        }
        if (overworld == null) {
            LOGGER.warn("Cannot schedule loot prewarm: no server level available");
            return;
        }

        int queued = 0;
        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            // A failure for one type skips only that type, not the rest of the scan.
            try {
                // Types that already have a non-empty cached list are skipped.
                if (LOOT_CACHE.containsKey(entityType) && !LOOT_CACHE.getOrDefault(entityType, Collections.emptyList()).isEmpty()) {
                    continue;
                }
                if (!isMonster(entityType, overworld)) continue;
                if (!canSpawnInDimension(entityType, overworld)) continue;
                PREWARM_QUEUE.add(entityType);
                queued++;
            } catch (Exception ignored) {}
        }

        // The flag becomes true only when something was queued, so an empty scan leaves the tick
        // handler idle.
        PREWARM_ACTIVE = !PREWARM_QUEUE.isEmpty();
        LOGGER.info("Queued {} entity types for loot cache prewarm", queued);
    }

    /**
     * Enqueue generation for only the requested entity type (one-at-a-time).
     */
    public static void enqueueLazyBatchGeneration(net.minecraft.server.level.ServerLevel level, EntityType<?> primary) {
        if (level == null) return;
        if (primary == null) return;
        // A type is rejected only while it is still in the queue. Once polled, it can be queued
        // again.
        if (LAZY_QUEUE.contains(primary)) {
            LOGGER.debug("Lazy generation already queued for {}", primary.m_20676_().getString());
            return;
        }
        LAZY_QUEUE.add(primary);
        LAZY_ACTIVE = true;
        LOGGER.debug("Enqueued 1 entity for lazy loot generation (primary={})", primary.m_20676_().getString());
    }

    /**
     * Server tick handler to process prewarm queue without blocking.
     */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        try {
            // Only run at the end of the server tick when processing work
            if (!PREWARM_ACTIVE && !LAZY_ACTIVE) return;
            if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;

            // Resolve the overworld, falling back to the first level
            net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
            if (overworld == null) {
                for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
            }
            if (overworld == null) return;

            // Prewarm path - only when explicitly enabled
            if (PREWARM_ACTIVE && Config.prewarmLootCacheOnStart) {
                // The budget is at least 1, even when the config value is 0 or negative.
                int budget = Math.max(1, Config.prewarmMaxEntitiesPerTick);
                for (int processed = 0; processed < budget; processed++) {
                    EntityType<?> type = PREWARM_QUEUE.poll();
                    if (type == null) break;
                    // A failing type has already been polled, so it is logged and not retried.
                    try { getLootEntries(type, overworld); } catch (Exception ex) {
                        LOGGER.debug("Prewarm failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(type), ex.getMessage());
                    }
                }
                if (PREWARM_QUEUE.isEmpty()) {
                    PREWARM_ACTIVE = false;
                    LOGGER.info("Loot cache prewarm complete. Cached {} entity types.", LOOT_CACHE.size());
                    try {
                        String currentVersion = ModList.get().getModContainerById("araxers_bestiary")
                                .map(c -> c.getModInfo().getVersion().toString())
                                .orElse("unknown");
                        BestiaryServerState state = BestiaryServerState.getOrCreate(server);
                        state.setLastPrewarmVersion(currentVersion);
                    } catch (Throwable ignored) {}
                    // Release in-memory map to reduce memory; persisted snapshots remain in SavedData
                    try {
                        int before = LOOT_CACHE.size();
                        LOOT_CACHE.clear();
                        LOGGER.info("Released in-memory LOOT_CACHE after prewarm ({} -> 0). Entries remain available via SavedData on demand.", before);
                    } catch (Throwable t) {
                        LOGGER.warn("Failed to release LOOT_CACHE after prewarm: {}", t.toString());
                    }
                }
            }

            // Lazy generation path: process a very small budget per tick to guarantee one-at-a-time behavior.
            if (LAZY_ACTIVE) {
                // The budget is fixed at one type per tick, regardless of config.
                int lazyBudget = 1;
                for (int processed = 0; processed < lazyBudget; processed++) {
                    EntityType<?> type = LAZY_QUEUE.poll();
                    if (type == null) break;
                    try {
                        List<LootItemEntry> before = LOOT_CACHE.get(type);
                        List<LootItemEntry> after = getLootEntries(type, overworld);

                        // If loot was empty, run a sampling pass to gather drops
                        if ((after == null || after.isEmpty())) {
                            try {
                                // The batch count is half of initialLootSampleBatches but never
                                // below 20. For example, 100 gives 50, and 30 gives 20 because 15
                                // is raised to the floor.
                                int batches = Math.max(20, Config.initialLootSampleBatches / 2);
                                List<LootItemEntry> sampled = EntityDataServerHelper.simulateAdditionalLootSamples(type, overworld, batches);
                                if (sampled != null && !sampled.isEmpty()) {
                                    updateLootCache(type, sampled);
                                    // The list is re-read after updateLootCache so the comparison
                                    // below sees the cached result.
                                    after = getCachedLoot(type);
                                }
                            } catch (Exception sampEx) {
                                LOGGER.debug("Lazy sampling pass failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(type), sampEx.getMessage());
                            }
                        }

                        boolean changed = false;
                        if (after != null && !after.isEmpty()) {
                            if (before == null || before.isEmpty()) {
                                changed = true;
                            } else {
                                // Compare by item identity only (ignore custom display names)
                                Map<net.minecraft.world.item.Item, Float> beforeMap = new HashMap<>();
                                // If before holds the same item twice, the later entry's chance
                                // overwrites the earlier one in beforeMap.
                                for (LootItemEntry e : before) {
                                    beforeMap.put(e.itemStack().m_41720_(), e.dropChance());
                                }

                                // Only an unknown-to-known transition, a new item, or a known
                                // chance moving by more than EPS counts as a change. Going from
                                // known to unknown does not count, and neither does an item that
                                // appears only in before. For example, 0.25 against 0.25005 is
                                // treated as unchanged.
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
                                    // Unknown chances are stored as exactly -1.0f, so this exact
                                    // float comparison matches them.
                                    boolean oldUnknown = (oldVal == -1.0f);
                                    boolean newUnknown = e.hasUnknownDropChance();
                                    if (oldUnknown && !newUnknown) { changed = true; break; }
                                    if (!oldUnknown && !newUnknown) {
                                        float newVal = e.dropChance();
                                        if (Math.abs(oldVal - newVal) > EPS) { changed = true; break; }
                                    }
                                }
                            }
                        }

                        // changed can only be true when after is non-empty, so empty lists are
                        // never sent.
                        if (changed) {
                            // Avoid broadcasting empty updates to clients; only notify when we have items
                            // Send targeted loot update for the changed entity to all connected players
                            sendLootUpdateToAllPlayers(type, after);
                        }
                    } catch (Exception ex) {
                        LOGGER.debug("Lazy generation failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(type), ex.getMessage());
                    }
                }
                if (LAZY_QUEUE.isEmpty()) {
                    LAZY_ACTIVE = false;
                    LOGGER.debug("Lazy loot generation batch complete");
                }
            }
        } catch (Throwable t) {
            // Any uncaught error stops both paths. Items still queued stay queued but are not
            // processed until enqueueLazyBatchGeneration sets LAZY_ACTIVE again. schedulePrewarm
            // returns without queuing while PREWARM_ACTIVE is true, and clears the prewarm queue
            // when it does run.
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
        // With no cached list, a new one is created and stored by the put below.
        if (existingEntries == null) {
            // No existing entries, create new list
            existingEntries = new ArrayList<>();
        } else {
            // Check if item already exists (by item identity only, ignore custom display names)
            for (LootItemEntry entry : existingEntries) {
                // Items are matched by identity. Tags, counts and names on the dropped stack are
                // ignored.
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
        LootItemEntry newEntry = LootItemEntry.createWithUnknownChance(itemStack, displayName);

        existingEntries.add(newEntry);
        // The list was changed in place, but put is still needed. It persists the new snapshot and
        // makes this type the most recently used.
        LOOT_CACHE.put(entityType, existingEntries);
        // The version is bumped only when an item is actually added, never on the early returns
        // above.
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

        LivingEntity entity = event.getEntity();
        // Deaths outside a server level are ignored.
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
            int lootingLevel = 0;
            boolean shouldSkipDueToEnchant = false;
            java.util.concurrent.atomic.AtomicReference<String> matchedEnchantIdRef = new java.util.concurrent.atomic.AtomicReference<>(null);
            // Try to read looting level via reflection from the event (some LivingDropsEvent variants expose it)
            try {
                // If the event has no such method, lootingLevel stays 0 and only the enchantment
                // check can skip the event.
                java.lang.reflect.Method m = event.getClass().getMethod("getLootingLevel");
                Object val = m.invoke(event);
                if (val instanceof Integer) lootingLevel = (Integer) val;
            } catch (Throwable ignored) {
                // Not available on this version
            }

            // Determine enchant filtering based on configured names (case-insensitive full id, e.g. "minecraft:looting")
            try {
                // Only a player killer can cause an enchantment skip. Any error here is swallowed
                // and the event is tracked as usual.
                LivingEntity killer = entity.m_21232_();
                if (killer instanceof net.minecraft.world.entity.player.Player player) {
                    ItemStack main = player.m_21205_();
                    ItemStack off = player.m_21206_();

                    // Build set of configured enchant ids (lowercased). If empty, any enchantment counts.
                    java.util.List<String> cfg = Config.modifiedDropEnchantments;
                    // Config entries are trimmed and lowercased, and null or blank ones are
                    // dropped. If every entry is blank, wanted is empty and no enchantment
                    // matches, unlike the empty-list fallback below.
                    if (cfg != null && !cfg.isEmpty()) {
                        java.util.Set<String> wanted = new java.util.HashSet<>();
                        for (String s : cfg) {
                            if (s == null) continue;
                            String n = s.toLowerCase(java.util.Locale.ROOT).trim();
                            if (!n.isEmpty()) wanted.add(n);
                        }
                        // Check whether item has any of the configured enchants
                        java.util.function.Function<ItemStack, Boolean> hasListedEnchant = (stk) -> {
                            if (stk == null || stk.m_41619_()) return false;
                            java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> map = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(stk);
                            for (net.minecraft.world.item.enchantment.Enchantment e : map.keySet()) {
                                net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(e);
                                if (key == null) continue;
                                String id = key.toString().toLowerCase(java.util.Locale.ROOT);
                                if (wanted.contains(id)) {
                                    // The lambda cannot assign a local, so the matched id goes
                                    // through this holder for the log line.
                                    matchedEnchantIdRef.set(id);
                                    return true;
                                }
                            }
                            return false;
                        };
                        // The off-hand is checked only when the main hand does not match.
                        shouldSkipDueToEnchant = hasListedEnchant.apply(main) || hasListedEnchant.apply(off);
                    } else {
                        // Fallback: skip if any enchantment is present
                        shouldSkipDueToEnchant = (!main.m_41619_() && main.m_41793_()) || (!off.m_41619_() && off.m_41793_());
                    }
                }
            } catch (Throwable ignored) {}

            if (lootingLevel > 0 || shouldSkipDueToEnchant) {
                LOGGER.debug("Skipping drop tracking for {} due to modified drops (lootingLevel={}, skipDueToEnchant={}, matchedEnchant={}, configuredListSize={})",
                        entityType.m_20676_().getString(), lootingLevel, shouldSkipDueToEnchant, matchedEnchantIdRef.get(), (Config.modifiedDropEnchantments == null ? 0 : Config.modifiedDropEnchantments.size()));
                return;
            }
        }

        // Get persistent ObservedDrops data
        ObservedDropsData observedDropsData = ObservedDropsData.getOrCreate(serverLevel);
        // The count is incremented before drops are read, so deaths with no drops still advance
        // it. eventCount includes this event.
        int eventCount = observedDropsData.incrementDropEventCount(entityType);

        // Record each dropped item in persistent data
        for (ItemEntity itemEntity : event.getDrops()) {
            ItemStack itemStack = itemEntity.m_32055_();
            // Empty stacks are not recorded and are not added to the cache.
            if (itemStack.m_41619_()) {
                continue;
            }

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
            // This runs when the event count is a multiple of dynamicDropSampleSize. With 20, that
            // is events 20, 40 and 60. From event 20 on, the unknown-chance additions above stop,
            // so only this path updates the cache. dynamicDropSampleSize must be positive, because
            // 0 makes the modulo throw ArithmeticException.
            Map<Item, Integer> itemFrequency = observedDropsData.getObservedDrops(entityType);
            updateLootCacheWithObservedDrops(observedDropsData, entityType, itemFrequency, eventCount);
        }
    }
}
