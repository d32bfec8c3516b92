/*
 * Keeps one map per server from entity registry-id strings to flat snapshots of monster stats,
 * description text, taming, breeding and trading item ids, and spawn location texts, and saves it
 * as world data. Snapshots come in through putFromMonsterEntry or putLite, both keyed by the
 * entity type's registry key, and getLiteEntry turns a snapshot back into a MonsterEntry by
 * resolving the stored item ids to items again. m_7176_ writes the map as an "Entries" list and
 * load reads the same tag names back, so the two must be changed together. get returns the
 * instance shared through a level's data storage.
 */
package com.jalnevex.araxers_bestiary.data;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Persists a snapshot of monster stats by entity type.
 */
public class MonsterEntryPersistData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Storage key passed to the data storage in get; changing it makes existing saves unreachable
     * under the new name.
     */
    private static final String DATA_NAME = "araxers_bestiary_monsters";
    /**
     * Written as the "schema" tag; load keeps whatever positive value it reads but nothing else in
     * the shown code branches on it.
     */
    private static final int CURRENT_SCHEMA = 1;
    /**
     * Keys are the entity type registry key as a string; a later put for the same type replaces
     * the earlier snapshot.
     */
    private final Map<String, Snapshot> byEntityId = new HashMap<>();
    private int schemaVersion = CURRENT_SCHEMA;

    public static MonsterEntryPersistData get(MinecraftServer server) {
    // A fresh instance here is not held by any storage, so whatever is put into it is gone when
    // the caller drops it.
    if (server == null) return new MonsterEntryPersistData();

    // Persist data is global per server: always store it in the Overworld's DimensionDataStorage.
    ServerLevel overworld = server.m_129783_();
    if (overworld == null) {
        // Fallback: use the first loaded level if the overworld isn't available.
        for (ServerLevel lvl : server.m_129785_()) {
            // Takes whichever level the iteration yields first and stops; which one that is
            // depends on the server's level collection.
            overworld = lvl;
            break;
        }
    }
    // Same detached fallback as above: callers still get a usable object, but nothing written to
    // it is kept between calls.
    if (overworld == null) return new MonsterEntryPersistData();

    // Passes load as the reader for existing saved data and the no-argument constructor as the
    // factory, both under DATA_NAME, so one instance per storage is shared by every caller.
    return overworld.m_8895_().m_164861_(
        MonsterEntryPersistData::load,
        MonsterEntryPersistData::new,
        DATA_NAME
    );
    }

    /**
     * Empties every snapshot and then calls m_77762_, as every mutator in this class does after
     * changing the map.
     */
    public void clear() {
        byEntityId.clear();
        this.m_77762_();
    }

    /**
     * Resolves the shared instance through get, so with no usable level this clears a throwaway
     * instance and has no lasting effect.
     */
    public static void clear(MinecraftServer server) {
        if (server == null) return;
        MonsterEntryPersistData d = get(server);
        if (d != null) d.clear();
    }

    /**
     * Does nothing for a null entry, a null entity type, or a type with no registry key; otherwise
     * builds a new snapshot and replaces any existing one for that type.
     */
    public void putFromMonsterEntry(MonsterEntry entry) {
        if (entry == null || entry.entityType() == null) return;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entry.entityType());
        if (entId == null) return;
        Snapshot s = new Snapshot();
        s.health = entry.health();
        s.damage = entry.damage();
        s.kb = entry.knockbackResistance();
        s.armor = entry.armor();
        s.armorT = entry.armorToughness();
        s.move = entry.movementSpeed();
        s.xp = entry.experience();
    // The description is stored as the string from Component.Serializer, and an absent description
    // as an empty string; getLiteEntry parses it back with the matching Serializer call.
    s.description = entry.description() == null ? "" : Component.Serializer.m_130703_(entry.description());
    s.boss = entry.boss();
    s.tamable = entry.tamable();
    // A null item list leaves the field null, while a non-null list produces a list, possibly
    // empty; items with no registry key are dropped.
    if (entry.tamingItems() != null) {
        s.tamingItems = new java.util.ArrayList<>();
        for (Item item : entry.tamingItems()) {
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            if (itemId != null) s.tamingItems.add(itemId.toString());
        }
    }
    s.breedable = entry.breedable();
    if (entry.breedingItems() != null) {
        s.breedingItems = new java.util.ArrayList<>();
        for (Item item : entry.breedingItems()) {
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            if (itemId != null) s.breedingItems.add(itemId.toString());
        }
    }
    // Store trading items
    if (entry.tradingItems() != null) {
        s.tradingItems = new java.util.ArrayList<>();
        for (Item item : entry.tradingItems()) {
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            if (itemId != null) s.tradingItems.add(itemId.toString());
        }
    }
        // Store spawn locations snapshot
        try {
            var loc = entry.spawnLocation();
            if (loc != null) {
                s.spawnOverride = loc.isOverride();
                List<Component> comps = loc.getAllLocations();
                // An empty location list leaves spawnLocations null, which getLiteEntry reads the
                // same as no data; null components become empty strings so positions are kept.
                if (comps != null && !comps.isEmpty()) {
                    s.spawnLocations = new java.util.ArrayList<>(comps.size());
                    for (Component c : comps) {
                        s.spawnLocations.add(c == null ? "" : c.getString());
                    }
                }
            }
        } catch (Throwable ignored) {}
        byEntityId.put(entId.toString(), s);
        this.m_77762_();
    }

    /**
     * Stores a snapshot built directly from raw stat values.
     */
    public void putLite(net.minecraft.world.entity.EntityType<?> type,
                         int health,
                         int damage,
                         float kb,
                         int armor,
                         float armorT,
                         float move,
                         int xp,
                         List<String> spawnLocations,
                         boolean spawnOverride,
                         Component description,
                         boolean boss,
                         boolean tamable,
                         List<String> tamingItems,
                         boolean breedable,
                         List<String> breedingItems,
                         List<String> tradingItems) {
        // Same lookup and skip rules as putFromMonsterEntry, but item ids and spawn texts are
        // taken as given strings without checking that they resolve.
        if (type == null) return;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (entId == null) return;
        Snapshot s = new Snapshot();
        s.health = health; s.damage = damage; s.kb = kb; s.armor = armor; s.armorT = armorT; s.move = move; s.xp = xp;
        s.description = description == null ? "" : Component.Serializer.m_130703_(description);
        s.boss = boss; s.tamable = tamable;
        // Copies the caller's lists into new ArrayLists, so later changes to the caller's lists do
        // not reach the stored snapshot.
        if (tamingItems != null) s.tamingItems = new java.util.ArrayList<>(tamingItems);
        s.breedable = breedable;
        if (breedingItems != null) s.breedingItems = new java.util.ArrayList<>(breedingItems);
        if (tradingItems != null) s.tradingItems = new java.util.ArrayList<>(tradingItems);
        // An empty spawn list is stored as null, matching putFromMonsterEntry; spawnOverride is
        // stored either way.
        if (spawnLocations != null && !spawnLocations.isEmpty()) {
            s.spawnLocations = new java.util.ArrayList<>(spawnLocations);
        }
        s.spawnOverride = spawnOverride;
        byEntityId.put(entId.toString(), s);
        this.m_77762_();
    }

    /**
     * Returns null when the type is null, has no registry key, or has no snapshot; callers can
     * check hasSnapshot first.
     */
    public MonsterEntry getLiteEntry(net.minecraft.world.entity.EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (entId == null) return null;
        Snapshot s = byEntityId.get(entId.toString());
        if (s == null) return null;
        // Build a MonsterEntry from the stored snapshot
    Component name = type.m_20676_();
    List<Component> comps = new ArrayList<>();
    if (s.spawnLocations != null) {
        for (String str : s.spawnLocations) comps.add(Component.m_237113_(str));
    }
    // With no stored locations this uses the single-argument constructor with the literal
    // "Unknown" and does not pass spawnOverride; for example a snapshot with spawnLocations null
    // and spawnOverride true yields the "Unknown" info.
    SpawnLocationInfo spawn = comps.isEmpty() ? new SpawnLocationInfo(Component.m_237113_("Unknown")) : new SpawnLocationInfo(comps, s.spawnOverride);
        List<Item> tamingItems = new ArrayList<>();
        if (s.tamingItems != null) {
            for (String itemStr : s.tamingItems) {
                // Strings that give no id, items the registry does not return, and items equal to
                // Items.f_41852_ are dropped, so the rebuilt list can be shorter than the stored
                // one.
                ResourceLocation itemId = ResourceLocation.m_135820_(itemStr);
                if (itemId != null) {
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != Items.f_41852_) {
                        tamingItems.add(item);
                    }
                }
            }
        }
        List<Item> breedingItems = new ArrayList<>();
        if (s.breedingItems != null) {
            for (String itemStr : s.breedingItems) {
                ResourceLocation itemId = ResourceLocation.m_135820_(itemStr);
                if (itemId != null) {
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != Items.f_41852_) {
                        breedingItems.add(item);
                    }
                }
            }
        }
        // Reconstruct trading items
        List<Item> tradingItems = new ArrayList<>();
        if (s.tradingItems != null) {
            for (String itemStr : s.tradingItems) {
                ResourceLocation itemId = ResourceLocation.m_135820_(itemStr);
                if (itemId != null) {
                    Item item = ForgeRegistries.ITEMS.getValue(itemId);
                    if (item != null && item != Items.f_41852_) {
                        tradingItems.add(item);
                    }
                }
            }
        }
        // Reconstruct description Component from JSON if needed
        Component description = Component.m_237119_();
        // A null or empty stored string gives the empty component from m_237119_; a null parse
        // result falls back the same way.
        if (s.description != null && !s.description.isEmpty()) {
            try {
                description = Component.Serializer.m_130701_(s.description);
                if (description == null) description = Component.m_237119_();
            } catch (Exception ignored) {
                // If parsing throws, the raw stored string is shown as literal text instead of
                // losing the description.
                description = Component.m_237113_(s.description);
            }
        }
    // The name comes from the entity type rather than the snapshot, and an empty list is always
    // passed in the tenth position, since snapshots store nothing for it.
    return new MonsterEntry(name, s.health, s.damage, s.kb,
        s.armor, s.armorT, s.move, s.xp,
        spawn,
        java.util.Collections.emptyList(), type,
        description,
        s.boss,
        s.tamable,
        tamingItems,
        s.breedable,
        breedingItems,
        tradingItems);
    }

    public boolean hasSnapshot(net.minecraft.world.entity.EntityType<?> type) {
        if (type == null) return false;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (entId == null) return false;
        return byEntityId.containsKey(entId.toString());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag root = new CompoundTag();
        root.m_128405_("schema", schemaVersion);
        ListTag list = new ListTag();
        for (Map.Entry<String, Snapshot> e : byEntityId.entrySet()) {
            String id = e.getKey();
            Snapshot s = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128359_("EntityId", id);
            t.m_128405_("Health", s.health);
            t.m_128405_("Damage", s.damage);
            t.m_128350_("KB", s.kb);
            t.m_128405_("Armor", s.armor);
            t.m_128350_("ArmorT", s.armorT);
            t.m_128350_("Move", s.move);
            t.m_128405_("XP", s.xp);
            // A null description is written as an empty string, which getLiteEntry turns into the
            // empty component.
            t.m_128359_("Desc", s.description == null ? "" : s.description);
            t.m_128379_("Boss", s.boss);
            t.m_128379_("Tamable", s.tamable);
            // Null and empty item lists are both omitted; load then leaves the field null, so an
            // empty list comes back as null, which getLiteEntry treats as empty.
            if (s.tamingItems != null && !s.tamingItems.isEmpty()) {
                ListTag til = new ListTag();
                for (String str : s.tamingItems) {
                    CompoundTag tit = new CompoundTag();
                    tit.m_128359_("Item", str);
                    til.add(tit);
                }
                t.m_128365_("TamingItems", til);
            }
            t.m_128379_("Breedable", s.breedable);
            if (s.breedingItems != null && !s.breedingItems.isEmpty()) {
                ListTag bil = new ListTag();
                for (String str : s.breedingItems) {
                    CompoundTag bit = new CompoundTag();
                    bit.m_128359_("Item", str);
                    bil.add(bit);
                }
                t.m_128365_("BreedingItems", bil);
            }
            if (s.tradingItems != null && !s.tradingItems.isEmpty()) {
                ListTag trl = new ListTag();
                for (String str : s.tradingItems) {
                    CompoundTag trt = new CompoundTag();
                    trt.m_128359_("Item", str);
                    trl.add(trt);
                }
                t.m_128365_("TradingItems", trl);
            }
            // Save spawn info
            t.m_128379_("SpawnOverride", s.spawnOverride);
            // Spawn locations follow the same omit-when-empty rule, while SpawnOverride is always
            // written, even with no locations.
            if (s.spawnLocations != null && !s.spawnLocations.isEmpty()) {
                ListTag sl = new ListTag();
                for (String str : s.spawnLocations) {
                    CompoundTag st = new CompoundTag();
                    st.m_128359_("Loc", str);
                    sl.add(st);
                }
                t.m_128365_("SpawnLocs", sl);
            }
            list.add(t);
        }
        root.m_128365_("Entries", list);
        return root;
    }

    /**
     * Builds a fresh instance from a saved tag, reading the names m_7176_ writes; a null tag gives
     * an empty instance.
     */
    public static MonsterEntryPersistData load(CompoundTag tag) {
        MonsterEntryPersistData data = new MonsterEntryPersistData();
        try {
            if (tag == null) return data;
            data.schemaVersion = tag.m_128451_("schema");
            // A non-positive schema value is replaced by 1, so the saved value is never below 1.
            if (data.schemaVersion <= 0) data.schemaVersion = 1;
            // 9 = list tag, 10 = compound tag
            if (tag.m_128425_("Entries", 9)) {
                ListTag list = tag.m_128437_("Entries", 10);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag t = list.m_128728_(i);
            String id = t.m_128461_("EntityId");
                    // Entries without an id are skipped, and a repeated id keeps the later entry
                    // because put replaces it.
                    if (id == null || id.isEmpty()) continue;
                    Snapshot s = new Snapshot();
                    s.health = t.m_128451_("Health");
                    s.damage = t.m_128451_("Damage");
                    s.kb = t.m_128457_("KB");
                    s.armor = t.m_128451_("Armor");
                    s.armorT = t.m_128457_("ArmorT");
                    s.move = t.m_128457_("Move");
                    s.xp = t.m_128451_("XP");
                    s.description = t.m_128461_("Desc");
                    s.boss = t.m_128471_("Boss");
                    s.tamable = t.m_128471_("Tamable");
                    if (t.m_128425_("TamingItems", 9)) {
                        ListTag til = t.m_128437_("TamingItems", 10);
                        s.tamingItems = new java.util.ArrayList<>();
                        for (int j = 0; j < til.size(); j++) {
                            CompoundTag tit = til.m_128728_(j);
                            String str = tit.m_128461_("Item");
                            if (str != null) s.tamingItems.add(str);
                        }
                    }
                    s.breedable = t.m_128471_("Breedable");
                    if (t.m_128425_("BreedingItems", 9)) {
                        ListTag bil = t.m_128437_("BreedingItems", 10);
                        s.breedingItems = new java.util.ArrayList<>();
                        for (int j = 0; j < bil.size(); j++) {
                            CompoundTag bit = bil.m_128728_(j);
                            String str = bit.m_128461_("Item");
                            if (str != null) s.breedingItems.add(str);
                        }
                    }
                    if (t.m_128425_("TradingItems", 9)) {
                        ListTag trl = t.m_128437_("TradingItems", 10);
                        s.tradingItems = new java.util.ArrayList<>();
                        for (int j = 0; j < trl.size(); j++) {
                            CompoundTag trt = trl.m_128728_(j);
                            String str = trt.m_128461_("Item");
                            if (str != null) s.tradingItems.add(str);
                        }
                    }
                    // Load spawn info
                    s.spawnOverride = t.m_128471_("SpawnOverride");
                    if (t.m_128425_("SpawnLocs", 9)) {
                        ListTag sl = t.m_128437_("SpawnLocs", 10);
                        s.spawnLocations = new java.util.ArrayList<>();
                        for (int j = 0; j < sl.size(); j++) {
                            CompoundTag st = sl.m_128728_(j);
                            String str = st.m_128461_("Loc");
                            if (str != null) s.spawnLocations.add(str);
                        }
                    }
                    data.byEntityId.put(id, s);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Error loading MonsterEntryPersistData: {}", t.toString());
        }
        return data;
    }

    /**
     * Mutable holder for one entity's data; null lists mean no data was given, and item ids and
     * spawn texts stay plain strings until getLiteEntry resolves them.
     */
    private static class Snapshot {
    int health;
    int damage;
    float kb;
    int armor;
    float armorT;
    float move;
    int xp;
    String description;
    boolean boss;
    boolean tamable;
    java.util.List<String> tamingItems;
    boolean breedable;
    java.util.List<String> breedingItems;
    java.util.List<String> tradingItems;
    boolean spawnOverride;
    java.util.List<String> spawnLocations;
    }
}
