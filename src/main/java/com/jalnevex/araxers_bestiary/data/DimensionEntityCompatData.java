/*
 * Keeps a saved per-dimension table of entity ids mapped to a spawn flag, stored in the SavedData
 * of the level from m_129783_, or of the first level the server lists when that is null.
 * get(server) returns the stored instance, or a fresh one when there is no server or level. put
 * and clear change the map and mark the data dirty, so the next save writes it. m_7176_ writes the
 * map as a schema number plus a Dimensions list, and load reads that same layout back.
 */
package com.jalnevex.araxers_bestiary.data;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Server-side persisted mapping between dimension and entity type compatibility flags.
 * Stored in the Overworld SavedDataStorage under a single entry.
 * Provides versioning and a `clear()` helper.
 */
public class DimensionEntityCompatData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "araxers_bestiary_dim_entity_compat";
    private static final int CURRENT_SCHEMA = 1;

    // Map: dimensionId -> Object2BooleanOpenHashMap<entityTypeId -> canSpawn>
    private final Map<String, Object2BooleanOpenHashMap<String>> compat = new ConcurrentHashMap<>();
    // persisted schema version
    private int schemaVersion = CURRENT_SCHEMA;

    public static DimensionEntityCompatData get(MinecraftServer server) {
        // An instance made here is not attached to any storage, so data put into it is never
        // saved.
        if (server == null) return new DimensionEntityCompatData();
        net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            for (ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
        }
        if (overworld == null) return new DimensionEntityCompatData();
        // m_164861_ builds the instance through load when an entry named DATA_NAME exists, and
        // through the no-argument constructor when it does not.
        DimensionEntityCompatData instance = overworld.m_8895_().m_164861_(
                DimensionEntityCompatData::load, DimensionEntityCompatData::new, DATA_NAME);
        return instance;
    }

    /**
     * Returns null rather than false for null ids, an unknown dimension or an unknown entity. This
     * lets callers tell a missing entry apart from a stored false.
     */
    public Boolean get(String dimensionId, String entityId) {
        if (dimensionId == null || entityId == null) return null;
        var map = compat.get(dimensionId);
        if (map == null) return null;
        // This check is needed because getBoolean gives the map's default, false, for absent keys,
        // which would look like a stored false.
        if (!map.containsKey(entityId)) return null;
        return map.getBoolean(entityId);
    }

    public void put(String dimensionId, String entityId, boolean canSpawn) {
        if (dimensionId == null || entityId == null) return;
        // The inner map is created only when a dimension gets its first entry, and a repeated put
        // replaces the earlier flag for that entity.
        Object2BooleanOpenHashMap<String> map = compat.computeIfAbsent(dimensionId, k -> new Object2BooleanOpenHashMap<>());
        map.put(entityId, canSpawn);
        this.m_77762_();
    }

    /**
     * Clears all stored compatibility data in memory and marks the data dirty so it will be saved.
     */
    public void clear() {
        compat.clear();
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The passed tag is ignored and a new root is returned. Empty dimension maps are skipped,
        // so a cleared instance saves only the schema and an empty Dimensions list.
        CompoundTag root = new CompoundTag();
        // persist schema version
        root.m_128405_("schema", schemaVersion);
        ListTag dims = new ListTag();
        for (Map.Entry<String, Object2BooleanOpenHashMap<String>> e : compat.entrySet()) {
            String dimId = e.getKey();
            Object2BooleanOpenHashMap<String> m = e.getValue();
            if (m == null || m.isEmpty()) continue;
            CompoundTag dimTag = new CompoundTag();
            dimTag.m_128359_("DimensionId", dimId);
            ListTag entries = new ListTag();
            for (var en : m.object2BooleanEntrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("EntityId", en.getKey());
                entry.m_128379_("CanSpawn", en.getBooleanValue());
                entries.add(entry);
            }
            dimTag.m_128365_("Entries", entries);
            dims.add(dimTag);
        }
        root.m_128365_("Dimensions", dims);
        return root;
    }

    public static DimensionEntityCompatData load(CompoundTag tag) {
        DimensionEntityCompatData data = new DimensionEntityCompatData();
        try {
            if (tag == null) return data;
            int schema = tag.m_128451_("schema");
            // A missing schema defaults to the current one
            data.schemaVersion = schema == 0 ? CURRENT_SCHEMA : schema;
            // 9 and 10 are the NBT type ids for list and compound, so Dimensions is read only when
            // it is a list, and only its compound elements are used.
            if (tag.m_128425_("Dimensions", 9)) {
                ListTag dims = tag.m_128437_("Dimensions", 10);
                for (int i = 0; i < dims.size(); i++) {
                    CompoundTag dimTag = dims.m_128728_(i);
                    String dimId = dimTag.m_128461_("DimensionId");
                    // Entries with a missing or empty id are dropped.
                    if (dimId == null || dimId.isEmpty()) continue;
                    Object2BooleanOpenHashMap<String> m = new Object2BooleanOpenHashMap<>();
                    if (dimTag.m_128425_("Entries", 9)) {
                        ListTag entries = dimTag.m_128437_("Entries", 10);
                        for (int j = 0; j < entries.size(); j++) {
                            CompoundTag entry = entries.m_128728_(j);
                            String entityId = entry.m_128461_("EntityId");
                            if (entityId == null || entityId.isEmpty()) continue;
                            boolean canSpawn = entry.m_128471_("CanSpawn");
                            m.put(entityId, canSpawn);
                        }
                    }
                    // A dimension whose entries were all dropped is not added, which matches how
                    // m_7176_ skips empty maps.
                    if (!m.isEmpty()) {
                        data.compat.put(dimId, m);
                    }
                }
            }
        } catch (Throwable t) {
            // On any failure the partly filled instance is still returned, so a damaged save loads
            // with fewer entries instead of failing.
            LOGGER.error("Error loading DimensionEntityCompatData: {}", t.getMessage(), t);
        }
        return data;
    }
}
