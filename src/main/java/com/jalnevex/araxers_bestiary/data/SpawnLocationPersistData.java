/*
 * Keeps, for each dimension and entity type, a list of spawn-location texts and an override flag
 * in one SavedData so they persist with the world. get(server) fetches or creates the instance
 * held in a level's data storage, and put and get(level, type) convert between SpawnLocationInfo's
 * Component lists and plain strings. Entries are keyed by the dimension id and the entity registry
 * id. m_7176_ writes the nested map to NBT and load reads the same layout back, both skipping
 * empty parts; clear and put flag each change for saving.
 */
package com.jalnevex.araxers_bestiary.data;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class SpawnLocationPersistData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name the storage keys this data under; renaming it leaves previously saved data unread.
     */
    private static final String DATA_NAME = "araxers_bestiary_spawn_locations";
    private static final int CURRENT_SCHEMA = 1;

    // Map: dimension -> (entity registry id -> snapshot)
    private final Map<String, Map<String, Snapshot>> byDimension = new HashMap<>();
    /**
     * Written as "schema" on save; load maps a missing or zero value back to CURRENT_SCHEMA.
     */
    private int schemaVersion = CURRENT_SCHEMA;

    // ===== Accessors =====
    public static SpawnLocationPersistData get(MinecraftServer server) {
        // A fresh instance here is not registered with any storage, so anything put into it is not
        // saved.
        if (server == null) return new SpawnLocationPersistData();
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            // Try any level; if none, create an ephemeral instance to avoid NPEs
            for (ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
        }
        if (overworld == null) return new SpawnLocationPersistData();
        return overworld.m_8895_().m_164861_(
                SpawnLocationPersistData::load,
                () -> new SpawnLocationPersistData(),
                DATA_NAME
        );
    }

    // ===== High-level operations =====
    public void clear() {
        byDimension.clear();
        // Marks the data as changed so the storage writes it on the next save.
        m_77762_();
    }

    public SpawnLocationInfo get(ServerLevel level, EntityType<?> type) {
        if (level == null || type == null) return null;
        // Both keys are ResourceLocation strings, e.g. "minecraft:overworld" for the dimension and
        // the entity's namespaced registry id.
        ResourceLocation dimKey = level.m_46472_().m_135782_();
        ResourceLocation entKey = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (dimKey == null || entKey == null) return null;
        Map<String, Snapshot> map = byDimension.get(dimKey.toString());
        if (map == null) return null;
        Snapshot s = map.get(entKey.toString());
        if (s == null) return null;
        // Locations are rebuilt from stored plain strings, so only the text round-trips, not
        // styling.
        List<Component> comps = new ArrayList<>();
        if (s.locations != null) {
            for (String str : s.locations) comps.add(Component.m_237113_(str));
        }
        // An entry with no locations reads the same as a missing one, so its override flag is not
        // returned.
        if (comps.isEmpty()) return null;
        return new SpawnLocationInfo(comps, s.override);
    }

    public void put(ServerLevel level, EntityType<?> type, SpawnLocationInfo info) {
        if (level == null || type == null || info == null) return;
        ResourceLocation dimKey = level.m_46472_().m_135782_();
        ResourceLocation entKey = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (dimKey == null || entKey == null) return;
        // The inner map for a dimension is created on its first put.
        Map<String, Snapshot> map = byDimension.computeIfAbsent(dimKey.toString(), k -> new HashMap<>());
        // A new snapshot replaces any previous entry for this entity outright; nothing is merged.
        Snapshot s = new Snapshot();
        s.override = info.isOverride();
        List<Component> comps = info.getAllLocations();
        if (comps == null || comps.isEmpty()) {
            // Such an entry is later dropped by m_7176_, and get returns null for it.
            s.locations = Collections.emptyList();
        } else {
            s.locations = new ArrayList<>(comps.size());
            // getString flattens each component to plain text; null components are kept as "" so
            // list positions are preserved.
            for (Component c : comps) s.locations.add(c == null ? "" : c.getString());
        }
        map.put(entKey.toString(), s);
        m_77762_();
    }

    // ===== NBT =====
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Builds a fresh root instead of writing into the passed tag. Layout: schema,
        // Dimensions[DimensionId, Entries[EntityId, Override, Locations[Text]]].
        CompoundTag root = new CompoundTag();
        root.m_128405_("schema", schemaVersion);
        ListTag dims = new ListTag();
        for (Map.Entry<String, Map<String, Snapshot>> dimEntry : byDimension.entrySet()) {
            String dimId = dimEntry.getKey();
            Map<String, Snapshot> entries = dimEntry.getValue();
            if (entries == null || entries.isEmpty()) continue;
            CompoundTag dtag = new CompoundTag();
            dtag.m_128359_("DimensionId", dimId);
            ListTag list = new ListTag();
            for (Map.Entry<String, Snapshot> en : entries.entrySet()) {
                String entId = en.getKey();
                Snapshot s = en.getValue();
                // Entries without locations are not written, so they vanish after a reload.
                if (s == null || s.locations == null || s.locations.isEmpty()) continue;
                CompoundTag et = new CompoundTag();
                et.m_128359_("EntityId", entId);
                et.m_128379_("Override", s.override);
                ListTag locs = new ListTag();
                for (String str : s.locations) {
                    CompoundTag lt = new CompoundTag();
                    lt.m_128359_("Text", str == null ? "" : str);
                    locs.add(lt);
                }
                et.m_128365_("Locations", locs);
                list.add(et);
            }
            // A dimension whose entries were all skipped is omitted entirely.
            if (!list.isEmpty()) {
                dtag.m_128365_("Entries", list);
                dims.add(dtag);
            }
        }
        root.m_128365_("Dimensions", dims);
        return root;
    }

    public static SpawnLocationPersistData load(CompoundTag tag) {
        SpawnLocationPersistData data = new SpawnLocationPersistData();
        try {
            if (tag == null) return data;
            int schema = tag.m_128451_("schema");
            data.schemaVersion = schema == 0 ? CURRENT_SCHEMA : schema;
            // 9 = list tag, 10 = compound tag
            if (tag.m_128425_("Dimensions", 9)) {
                // Only compound elements are returned, matching the layout m_7176_ writes.
                ListTag dims = tag.m_128437_("Dimensions", 10);
                for (int i = 0; i < dims.size(); i++) {
                    CompoundTag dtag = dims.m_128728_(i);
                    String dimId = dtag.m_128461_("DimensionId");
                    // Dimensions or entities without an id are skipped rather than stored under an
                    // empty key.
                    if (dimId == null || dimId.isEmpty()) continue;
                    Map<String, Snapshot> map = new HashMap<>();
                    if (dtag.m_128425_("Entries", 9)) {
                        ListTag list = dtag.m_128437_("Entries", 10);
                        for (int j = 0; j < list.size(); j++) {
                            CompoundTag et = list.m_128728_(j);
                            String entId = et.m_128461_("EntityId");
                            if (entId == null || entId.isEmpty()) continue;
                            Snapshot s = new Snapshot();
                            s.override = et.m_128471_("Override");
                            // Always a mutable list, even when the Locations tag is absent.
                            s.locations = new ArrayList<>();
                            if (et.m_128425_("Locations", 9)) {
                                ListTag locs = et.m_128437_("Locations", 10);
                                for (int k = 0; k < locs.size(); k++) {
                                    CompoundTag lt = locs.m_128728_(k);
                                    s.locations.add(lt.m_128461_("Text"));
                                }
                            }
                            map.put(entId, s);
                        }
                    }
                    // Dimensions that yield no entities are not added.
                    if (!map.isEmpty()) data.byDimension.put(dimId, map);
                }
            }
        } catch (Throwable t) {
            // Any failure is logged, and whatever was read before it is still returned, so loading
            // never throws.
            LOGGER.error("Error loading SpawnLocationPersistData: {}", t.toString());
        }
        return data;
    }

    // ===== Internal snapshot model =====
    private static class Snapshot {
        /**
         * May be the immutable empty list set by put, so it must not be appended to in place.
         */
        List<String> locations; // internal text of component
        boolean override;
    }
}
