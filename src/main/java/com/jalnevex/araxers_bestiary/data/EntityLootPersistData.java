/*
 * Keeps a server-wide cache of the last known drops for each entity type, keyed by the entity's
 * registry id string, and saves it as world saved data. Callers write a full list per entity
 * through either the DTO methods or the LootItemEntry methods, and read it back through the
 * matching getter. Both paths share the same compact per-item records, and each write flags the
 * data for saving. A separate map holds a per-entity global override flag, which
 * hasAnyOverrideEntry checks before the per-item override bits. The instance comes from get, and
 * load rebuilds both maps from the tag written by m_7176_.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Stores last-known loot per entity type.
 * Persisted with saved data so entries survive restarts.
 */
public class EntityLootPersistData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name under which the level's data storage files this data; changing it leaves previously
     * saved data unread.
     */
    private static final String DATA_NAME = "araxers_bestiary_loot_cache";

    /**
     * Keys are entity registry id strings; each put replaces an entity's whole list rather than
     * merging into it.
     */
    private final Map<String, List<LootCompact>> lootByEntity = new HashMap<>();
    // Tracks an explicit "global override" flag per entity as loaded from datapacks.
    private final Map<String, Boolean> globalOverrideByEntity = new HashMap<>();

    /**
     * Returns persisted loot for this entity as network-friendly DTOs.
     */
    public java.util.List<LootDTO> getAsDTOs(EntityType<?> entityType) {
        if (entityType == null) return java.util.Collections.emptyList();
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return java.util.Collections.emptyList();
        java.util.List<LootCompact> list = lootByEntity.get(entId.toString());
        if (list == null || list.isEmpty()) return java.util.Collections.emptyList();
        java.util.List<LootDTO> res = new java.util.ArrayList<>(list.size());
        for (LootCompact lc : list) {
            if (lc == null || lc.itemId == null || lc.itemId.isEmpty()) continue;
            // Count is raised to at least 1, so a stored 0 becomes 1. Chance is passed through
            // unclamped. The display name is left empty so toLootItemEntry falls back to the
            // item's translated name.
            res.add(new LootDTO(lc.itemId, Math.max(1, lc.count), lc.chance, lc.override, ""));
        }
        return res;
    }

    /**
     * Returns true if there is any persisted loot entry for the given entity type.
     */
    public boolean hasAnyLoot(EntityType<?> entityType) {
        if (entityType == null) return false;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return false;
        java.util.List<LootCompact> list = lootByEntity.get(entId.toString());
        // An entity stored with an empty list counts as having no loot.
        return list != null && !list.isEmpty();
    }

    /**
     * Returns true if there is any persisted entry that marks an override (global or per-entry).
     */
    public boolean hasAnyOverrideEntry(EntityType<?> entityType) {
        if (entityType == null) return false;
        // Respect explicit global override flag if present
        Boolean g = getGlobalOverride(entityType);
        // A true global flag answers yes even when no loot list exists; a false or missing flag
        // falls through to the per-item check.
        if (g != null && g.booleanValue()) return true;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return false;
        java.util.List<LootCompact> list = lootByEntity.get(entId.toString());
        if (list == null || list.isEmpty()) return false;
        for (LootCompact lc : list) {
            if (lc != null && lc.override) return true;
        }
        return false;
    }

    /**
     * Persist last-known loot for this entity using the transport DTO model.
     */
    public void putFromDTOs(EntityType<?> entityType, java.util.List<LootDTO> entries) {
        if (entityType == null || entries == null) return;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return;
        java.util.List<LootCompact> compact = new java.util.ArrayList<>(entries.size());
        for (LootDTO dto : entries) {
            // Entries without an item id are dropped; the chance is stored as given, even out of
            // range, and is clamped only when read.
            if (dto == null || dto.itemId() == null || dto.itemId().isEmpty()) continue;
            compact.add(new LootCompact(dto.itemId(), Math.max(1, dto.count()), dto.chance(), dto.override()));
        }
        // An empty input stores an empty list, which reads back as no loot and is skipped on save.
        lootByEntity.put(entId.toString(), compact);
        // Flags the data as changed so the new list is written on the next save.
        m_77762_();
    }

    /**
     * Persist datapack-provided loot including explicit global override flag.
     */
    public void putDatapackLootDTOs(EntityType<?> entityType, java.util.List<LootDTO> entries, boolean globalOverride) {
        // If entries is null the loot write returns early, but the global flag below is still
        // stored.
        putFromDTOs(entityType, entries);
        setGlobalOverride(entityType, globalOverride);
    }

    public static EntityLootPersistData get(MinecraftServer server) {
        // Defensive: if server is null, return a transient instance
        if (server == null) {
            // This instance belongs to no level storage, so anything written to it is not
            // persisted.
            return new EntityLootPersistData();
        }
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            // Try first available level
            for (ServerLevel lvl : server.m_129785_()) { overworld = lvl; break; }
        }
        if (overworld == null) {
            return new EntityLootPersistData();
        }
        // Loads the named data through load, or creates an empty instance if none exists; later
        // calls get the same stored instance.
        return overworld.m_8895_().m_164861_(EntityLootPersistData::load, EntityLootPersistData::new, DATA_NAME);
    }

    /**
     * Clear all persisted loot/override data and mark saved data dirty so it is written on next save.
     */
    public void clear() {
        lootByEntity.clear();
        globalOverrideByEntity.clear();
        m_77762_();
    }

    /**
     * Returns persisted loot for this entity converted to LootItemEntry list.
     * If no persisted data, returns empty list.
     */
    public List<LootItemEntry> getAsLootItemEntries(EntityType<?> entityType) {
        if (entityType == null) return Collections.emptyList();
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return Collections.emptyList();
        List<LootCompact> list = lootByEntity.get(entId.toString());
        if (list == null || list.isEmpty()) return Collections.emptyList();
        List<LootItemEntry> result = new ArrayList<>(list.size());
        for (LootCompact lc : list) {
            // Ids that no longer resolve to a registered item are skipped here but stay in the
            // stored list.
            Item item = itemFromId(lc.itemId);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item, Math.max(1, lc.count));
            Component name = Component.m_237115_(item.m_5524_());
            float chance = lc.chance;
            // Clamping keeps the value acceptable to the LootItemEntry constructor, which rejects
            // anything outside 0..1 other than the sentinel. For example, 1.5 becomes 1 and -0.2
            // becomes 0, while -1 stays unknown.
            if (chance != LootItemEntry.UNKNOWN_DROP_CHANCE) {
                // clamp to [0,1]
                if (chance < 0f) chance = 0f;
                if (chance > 1f) chance = 1f;
            }
            result.add(new LootItemEntry(stack, name, chance, lc.override));
        }
        return result;
    }

    /**
     * Persist last-known loot for this entity from the provided entries.
     */
    public void putFromLootItemEntries(EntityType<?> entityType, List<LootItemEntry> entries) {
        if (entityType == null || entries == null) return;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return;
        List<LootCompact> compact = new ArrayList<>(entries.size());
        for (LootItemEntry e : entries) {
            // Each entry's item stack must be non-null. Its registry id, stack count (at least 1),
            // chance and override bit are copied.
            Item item = e.itemStack().m_41720_();
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            if (itemId == null) continue;
            compact.add(new LootCompact(itemId.toString(), Math.max(1, e.itemStack().m_41613_()), e.dropChance(), e.override()));
        }
        lootByEntity.put(entId.toString(), compact);
        m_77762_();
    }

    /**
     * Persist datapack-provided loot including explicit global override flag.
     */
    public void putDatapackLoot(EntityType<?> entityType, List<LootItemEntry> entries, boolean globalOverride) {
        // As in putDatapackLootDTOs, the flag is stored even when entries is null.
        putFromLootItemEntries(entityType, entries);
        setGlobalOverride(entityType, globalOverride);
    }

    /**
     * Store an explicit "global override" flag for an entity loaded from datapacks.
     */
    public void setGlobalOverride(EntityType<?> entityType, boolean globalOverride) {
        if (entityType == null) return;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return;
        // The flag lives apart from the loot lists, so a later loot replacement leaves it intact.
        globalOverrideByEntity.put(entId.toString(), globalOverride);
        m_77762_();
    }

    /**
     * Read the explicit global override flag if present, or null to indicate unknown.
     */
    public Boolean getGlobalOverride(EntityType<?> entityType) {
        if (entityType == null) return null;
        ResourceLocation entId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        if (entId == null) return null;
        // Null means no flag was ever set or loaded for this entity, which is distinct from an
        // explicit false.
        return globalOverrideByEntity.get(entId.toString());
    }

    /**
     * Writes one compound per entity with a non-empty loot list. An entity's global flag is
     * written only alongside such a list, so a flag on an entity without loot is not saved.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Compact format keyed by entity id
        ListTag entities = new ListTag();
        for (Map.Entry<String, List<LootCompact>> e : lootByEntity.entrySet()) {
            String entityId = e.getKey();
            List<LootCompact> list = e.getValue();
            if (list == null || list.isEmpty()) continue;
            CompoundTag entityTag = new CompoundTag();
            entityTag.m_128359_("EntityId", entityId);
            // Store global override if explicitly set
            if (globalOverrideByEntity.containsKey(entityId)) {
                // Boolean.TRUE.equals turns a null map value into false.
                entityTag.m_128379_("GlobalOverride", Boolean.TRUE.equals(globalOverrideByEntity.get(entityId)));
            }
            ListTag lootList = new ListTag();
            for (LootCompact lc : list) {
                CompoundTag lt = new CompoundTag();
                lt.m_128359_("ItemId", lc.itemId);
                lt.m_128405_("Count", lc.count);
                // Chance is written as stored, including the -1 unknown sentinel.
                lt.m_128350_("Chance", lc.chance);
                lt.m_128379_("Override", lc.override);
                lootList.add(lt);
            }
            entityTag.m_128365_("Loot", lootList);
            entities.add(entityTag);
        }
        tag.m_128365_("Entities", entities);
        return tag;
    }

    /**
     * Rebuilds both maps from the tag written by m_7176_. Any failure is logged and the entries
     * read so far are returned, so a damaged tag yields partial or empty data instead of an
     * exception.
     */
    public static EntityLootPersistData load(CompoundTag tag) {
        EntityLootPersistData data = new EntityLootPersistData();
        try {
            // 9 = list tag, 10 = compound tag, 1 = byte tag, 5 = float tag
            if (tag.m_128425_("Entities", 9)) {
                ListTag entities = tag.m_128437_("Entities", 10);
                for (int i = 0; i < entities.size(); i++) {
                    CompoundTag entityTag = entities.m_128728_(i);
                    String entityId = entityTag.m_128461_("EntityId");
                    // Compounds without an entity id are skipped.
                    if (entityId == null || entityId.isEmpty()) continue;
                    // Load global override if present
                    if (entityTag.m_128425_("GlobalOverride", 1)) {
                        // The flag is kept even if this entity's loot list turns out empty and is
                        // not stored.
                        data.globalOverrideByEntity.put(entityId, entityTag.m_128471_("GlobalOverride"));
                    }
                    List<LootCompact> list = new ArrayList<>();
                    if (entityTag.m_128425_("Loot", 9)) {
                        ListTag loot = entityTag.m_128437_("Loot", 10);
                        for (int j = 0; j < loot.size(); j++) {
                            CompoundTag lt = loot.m_128728_(j);
                            String itemId = lt.m_128461_("ItemId");
                            if (itemId == null || itemId.isEmpty()) continue;
                            // A missing Count reads as 0, which the getters raise to 1.
                            int count = lt.m_128451_("Count");
                            // A missing or non-float Chance becomes the unknown sentinel rather
                            // than 0.
                            float chance = lt.m_128425_("Chance", 5) ? lt.m_128457_("Chance") : LootItemEntry.UNKNOWN_DROP_CHANCE;
                            boolean override = lt.m_128471_("Override");
                            list.add(new LootCompact(itemId, count, chance, override));
                        }
                    }
                    if (!list.isEmpty()) {
                        data.lootByEntity.put(entityId, list);
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Error loading EntityLootPersistData: {}", t.toString());
        }
        return data;
    }

    /**
     * Returns null for an unparseable id or one not in the item registry, so callers skip that
     * entry.
     */
    private static Item itemFromId(String idStr) {
        if (idStr == null || idStr.isEmpty()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(idStr);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return null;
        return ForgeRegistries.ITEMS.getValue(id);
    }

    /**
     * Storage form of one drop. The item is kept as its id string rather than an Item, so entries
     * for items not currently registered are still loaded and saved.
     */
    private static class LootCompact {
        final String itemId;
        final int count;
        final float chance;
        final boolean override;

        LootCompact(String itemId, int count, float chance, boolean override) {
            this.itemId = itemId;
            this.count = count;
            this.chance = chance;
            this.override = override;
        }
    }
}
