/*
 * Keeps per-entity-type records of how often each item was seen dropping, how many drop events
 * were seen, and the last computed drop chances with their event multiple, all keyed by registry
 * id strings. Public methods take EntityType and Item, turn them into id strings through idOf, and
 * return early or give an empty or zero result when an id is null. Each mutating method calls
 * m_77762_ after its change. Readers turn stored ids back into Items and leave out ids that no
 * longer resolve. m_7176_ writes an EntityDrops list of per-entity compounds, load rebuilds a
 * fresh instance from that layout, and getOrCreate hands both to the level's storage.
 */
package com.jalnevex.araxers_bestiary.data;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Persists observed loot drops per entity type.
 */
public class ObservedDropsData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name that getOrCreate passes to the level's storage; stored data is looked up under this
     * exact string.
     */
    private static final String DATA_NAME = "araxers_bestiary_observed_drops";

    // entityId -> (itemId -> frequency)
    private final Map<String, Object2IntOpenHashMap<String>> observedDrops = new ConcurrentHashMap<>();
    // entityId -> number of drop events observed
    private final Object2IntOpenHashMap<String> dropEventCounter = new Object2IntOpenHashMap<>();
    
    // Cache of last computed drop chances entityId -> (itemId -> chance)
    private final Map<String, Object2FloatOpenHashMap<String>> lastComputedChances = new ConcurrentHashMap<>();
    // Store the eventCountMultiple used for the last computed chances entityId -> multiple
    private final Object2IntOpenHashMap<String> lastComputedEventMultiple = new Object2IntOpenHashMap<>();

    public ObservedDropsData() {
        LOGGER.debug("Created new ObservedDropsData instance");
        // Makes plain get lookups on both int maps yield 0 for unseen entity ids; the methods here
        // also pass 0 explicitly through getOrDefault.
        dropEventCounter.defaultReturnValue(0);
        lastComputedEventMultiple.defaultReturnValue(0);
    }

    /**
     * Gives the registry id string, or null for a null or unregistered type; every caller treats
     * null as a reason to skip.
     */
    private static String idOf(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return id != null ? id.toString() : null;
    }

    /**
     * Same contract as the entity version: null for a null item or one with no registry key.
     */
    private static String idOf(Item item) {
        if (item == null) return null;
        var id = ForgeRegistries.ITEMS.getKey(item);
        return id != null ? id.toString() : null;
    }

    /**
     * Returns null for a null or empty string, when no id is parsed, or when the id is not a
     * registered item. Callers skip such entries.
     */
    private static Item itemFromId(String idStr) {
        if (idStr == null || idStr.isEmpty()) return null;
        var id = ResourceLocation.m_135820_(idStr);
        // The containsKey check makes unknown or removed ids give null instead of relying on what
        // getValue returns for a missing key.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return null;
        return ForgeRegistries.ITEMS.getValue(id);
    }

    /**
     * Get the last computed drop chances for an entity type.
     * Returns a map of Item -> chance, or empty map if no computed chances exist.
     */
    public Map<Item, Float> getLastComputedChances(EntityType<?> entityType) {
        String eId = idOf(entityType);
        if (eId == null) return new HashMap<>();
        Object2FloatOpenHashMap<String> chances = lastComputedChances.get(eId);
        if (chances == null || chances.isEmpty()) return new HashMap<>();
        
        // A new HashMap is built on each call, so callers may change it freely; ids that no longer
        // resolve are skipped, so it can hold fewer entries than the stored map.
        Map<Item, Float> result = new HashMap<>(Math.max(8, chances.size()));
        for (Object2FloatMap.Entry<String> e : chances.object2FloatEntrySet()) {
            Item item = itemFromId(e.getKey());
            if (item != null) {
                result.put(item, e.getFloatValue());
            }
        }
        return result;
    }

    /**
     * Get the eventCountMultiple used for the last computed chances.
     * Returns 0 if no computed chances exist.
     */
    public int getLastComputedEventMultiple(EntityType<?> entityType) {
        String eId = idOf(entityType);
        if (eId == null) return 0;
        return lastComputedEventMultiple.getOrDefault(eId, 0);
    }

    /**
     * Store computed drop chances for an entity type.
     */
    public void setLastComputedChances(EntityType<?> entityType, Map<Item, Float> chances, int eventCountMultiple) {
        String eId = idOf(entityType);
        if (eId == null) return;
        
        // A null map removes both the cached chances and their multiple; otherwise the entity's
        // entry is replaced, not merged, e.g. storing {A:0.5} over {A:0.2, B:0.1} leaves only A.
        if (chances == null) {
            lastComputedChances.remove(eId);
            lastComputedEventMultiple.remove(eId);
        } else {
            Object2FloatOpenHashMap<String> map = new Object2FloatOpenHashMap<>();
            for (Map.Entry<Item, Float> e : chances.entrySet()) {
                String itemId = idOf(e.getKey());
                if (itemId != null) {
                    // Null chance values become 0f, and items with no registry id are left out.
                    map.put(itemId, e.getValue() == null ? 0f : e.getValue());
                }
            }
            lastComputedChances.put(eId, map);
            // The multiple is stored even if the map ends up empty; the chances getter then
            // returns an empty map and m_7176_ writes no LastComputed for it.
            lastComputedEventMultiple.put(eId, eventCountMultiple);
        }
        m_77762_();
    }

    public int getObservedDropFrequency(EntityType<?> entityType, Item item) {
        String eId = idOf(entityType);
        String iId = idOf(item);
        if (eId == null || iId == null) return 0;
        Object2IntOpenHashMap<String> itemFrequency = observedDrops.get(eId);
        if (itemFrequency == null || itemFrequency.isEmpty()) return 0;
        return itemFrequency.getOrDefault(iId, 0);
    }

    public Map<Item, Integer> getObservedDrops(EntityType<?> entityType) {
        String eId = idOf(entityType);
        if (eId == null) return new HashMap<>();
        Object2IntOpenHashMap<String> inner = observedDrops.get(eId);
        if (inner == null || inner.isEmpty()) return new HashMap<>();
        Map<Item, Integer> result = new HashMap<>(Math.max(8, inner.size()));
        for (Object2IntMap.Entry<String> e : inner.object2IntEntrySet()) {
            Item item = itemFromId(e.getKey());
            if (item != null) {
                result.put(item, e.getIntValue());
            }
        }
        return result;
    }

    public int getDropEventCount(EntityType<?> entityType) {
        String eId = idOf(entityType);
        if (eId == null) return 0;
        return dropEventCounter.getOrDefault(eId, 0);
    }

    public void recordObservedDrop(EntityType<?> entityType, Item item, int count) {
        String eId = idOf(entityType);
        String iId = idOf(item);
        if (eId == null || iId == null) return;
        // The per-entity frequency map is created on first use; the event counter is separate and
        // changes only through incrementDropEventCount.
        Object2IntOpenHashMap<String> itemFrequency = observedDrops.computeIfAbsent(eId, k -> new Object2IntOpenHashMap<>());
        int prev = itemFrequency.getOrDefault(iId, 0);
        // Counts accumulate and negatives add nothing, e.g. prev 3 with count 2 gives 5, and with
        // count -4 stays 3, though the entry is still written.
        itemFrequency.put(iId, prev + Math.max(0, count));
        LOGGER.debug("Recorded observed drop: {} x{} from {}", iId, count, eId);
        m_77762_();
    }

    /**
     * Increment the number of observed drop events for an entity type.
     */
    public int incrementDropEventCount(EntityType<?> entityType) {
        String eId = idOf(entityType);
        if (eId == null) return 0;
        // Unseen ids start at 0, so the first call for an entity returns 1.
        int newCount = dropEventCounter.getOrDefault(eId, 0) + 1;
        dropEventCounter.put(eId, newCount);
        LOGGER.debug("Incremented drop event count for {} to {}", eId, newCount);
        m_77762_();
        return newCount;
    }

    /**
     * Clear all observations across all entity types
     */
    public void clearAll() {
        observedDrops.clear();
        dropEventCounter.clear();
        // Cached chances go too, so the chance getter returns empty maps and the multiple getter
        // returns 0 until new chances are set.
        lastComputedChances.clear();
        lastComputedEventMultiple.clear();
        LOGGER.info("Cleared all observed drops data");
        m_77762_();
    }

    /**
     * Clear observations only for a given entity type
     */
    public void clearForEntityType(EntityType<?> entityType) {
        String eId = idOf(entityType);
        if (eId == null) return;
        observedDrops.remove(eId);
        // removeInt is used on the primitive int maps so no boxed value is returned.
        dropEventCounter.removeInt(eId);
        lastComputedChances.remove(eId);
        lastComputedEventMultiple.removeInt(eId);
        LOGGER.debug("Cleared observed drops data for {}", eId);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        LOGGER.debug("Saving observed drops data for {} entity types", observedDrops.size());

        ListTag entityDropsListTag = new ListTag();
        // Only entities present in observedDrops with a non-empty frequency map are written, so an
        // entity holding only an event count or only cached chances is absent after a save and
        // load.
        for (Map.Entry<String, Object2IntOpenHashMap<String>> entry : observedDrops.entrySet()) {
            String entityId = entry.getKey();
            Object2IntOpenHashMap<String> itemFrequency = entry.getValue();
            if (itemFrequency == null || itemFrequency.isEmpty()) continue;

            CompoundTag entityTag = new CompoundTag();
            entityTag.m_128359_("EntityId", entityId);
            int eventCount = dropEventCounter.getOrDefault(entityId, 0);
            entityTag.m_128405_("EventCount", eventCount);

            ListTag itemDropsListTag = new ListTag();
            for (Object2IntMap.Entry<String> itemEntry : itemFrequency.object2IntEntrySet()) {
                String itemId = itemEntry.getKey();
                int frequency = itemEntry.getIntValue();
                // Zero or negative frequencies are left out; load also ignores them.
                if (itemId == null || itemId.isEmpty() || frequency <= 0) continue;
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128359_("ItemId", itemId);
                itemTag.m_128405_("Frequency", frequency);
                itemDropsListTag.add(itemTag);
            }
            entityTag.m_128365_("ItemDrops", itemDropsListTag);
            
            // Save last computed chances if available
            Object2FloatOpenHashMap<String> lastChances = lastComputedChances.get(entityId);
            if (lastChances != null && !lastChances.isEmpty()) {
                // Inside LastComputed, EventCount holds the stored event multiple rather than the
                // drop event count written above.
                int lastEventCount = lastComputedEventMultiple.getOrDefault(entityId, 0);
                CompoundTag lastComputedTag = new CompoundTag();
                lastComputedTag.m_128405_("EventCount", lastEventCount);
                
                ListTag lastItemsList = new ListTag();
                for (Object2FloatMap.Entry<String> chanceEntry : lastChances.object2FloatEntrySet()) {
                    String itemId = chanceEntry.getKey();
                    float chance = chanceEntry.getFloatValue();
                    if (itemId == null || itemId.isEmpty()) continue;
                    CompoundTag cItemTag = new CompoundTag();
                    cItemTag.m_128359_("ItemId", itemId);
                    cItemTag.m_128350_("Chance", chance);
                    lastItemsList.add(cItemTag);
                }
                lastComputedTag.m_128365_("Items", lastItemsList);
                entityTag.m_128365_("LastComputed", lastComputedTag);
            }
            
            entityDropsListTag.add(entityTag);
        }
        tag.m_128365_("EntityDrops", entityDropsListTag);
        LOGGER.info("Saved observed drops data for {} entity types", entityDropsListTag.size());
        return tag;
    }

    public static ObservedDropsData load(CompoundTag tag) {
        ObservedDropsData data = new ObservedDropsData();
        // 9 = list tag, 10 = compound tag
        if (tag.m_128425_("EntityDrops", 9)) {
            ListTag entityDropsListTag = tag.m_128437_("EntityDrops", 10);
            LOGGER.debug("Loading observed drops data for {} entity types", entityDropsListTag.size());
            for (int i = 0; i < entityDropsListTag.size(); i++) {
                CompoundTag entityTag = entityDropsListTag.m_128728_(i);
                String entityIdString = entityTag.m_128461_("EntityId");
                // Entries without an entity id are skipped whole, together with their items and
                // chances.
                if (entityIdString == null || entityIdString.isEmpty()) continue;
                int eventCount = entityTag.m_128451_("EventCount");
                // The event count is restored even when the entry has no ItemDrops list.
                data.dropEventCounter.put(entityIdString, eventCount);

                Object2IntOpenHashMap<String> itemFrequency = new Object2IntOpenHashMap<>();
                if (entityTag.m_128425_("ItemDrops", 9)) {
                    ListTag itemDropsListTag = entityTag.m_128437_("ItemDrops", 10);
                    for (int j = 0; j < itemDropsListTag.size(); j++) {
                        CompoundTag itemTag = itemDropsListTag.m_128728_(j);
                        String itemIdString = itemTag.m_128461_("ItemId");
                        if (itemIdString == null || itemIdString.isEmpty()) continue;
                        int frequency = itemTag.m_128451_("Frequency");
                        if (frequency > 0) {
                            itemFrequency.put(itemIdString, frequency);
                        }
                    }
                }
                // The frequency map is kept even when empty, unlike m_7176_, which skips empty
                // maps.
                data.observedDrops.put(entityIdString, itemFrequency);
                
                // Load last computed chances if available
                if (entityTag.m_128425_("LastComputed", 10)) {
                    CompoundTag lastComputedTag = entityTag.m_128469_("LastComputed");
                    int lastEventCount = lastComputedTag.m_128451_("EventCount");
                    Object2FloatOpenHashMap<String> chances = new Object2FloatOpenHashMap<>();
                    
                    if (lastComputedTag.m_128425_("Items", 9)) {
                        ListTag lastItemsList = lastComputedTag.m_128437_("Items", 10);
                        for (int j = 0; j < lastItemsList.size(); j++) {
                            CompoundTag cItemTag = lastItemsList.m_128728_(j);
                            String cItemIdStr = cItemTag.m_128461_("ItemId");
                            if (cItemIdStr == null || cItemIdStr.isEmpty()) continue;
                            float chance = cItemTag.m_128457_("Chance");
                            chances.put(cItemIdStr, chance);
                        }
                    }
                    
                    // A multiple is restored only alongside a non-empty chance list, mirroring
                    // m_7176_, which writes LastComputed only for non-empty maps.
                    if (!chances.isEmpty()) {
                        data.lastComputedChances.put(entityIdString, chances);
                        data.lastComputedEventMultiple.put(entityIdString, lastEventCount);
                    }
                }
            }
            LOGGER.info("Loaded observed drops data for {} entity types", data.observedDrops.size());
        }
        return data;
    }

    public static ObservedDropsData getOrCreate(ServerLevel level) {
        // load reads stored data into an instance and the no-argument constructor supplies a fresh
        // one, both under DATA_NAME.
        return level.m_8895_().m_164861_(
                ObservedDropsData::load,
                ObservedDropsData::new,
                DATA_NAME
        );
    }
}
