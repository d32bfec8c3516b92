package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.jalnevex.araxers_bestiary.network.ServerPacketHandler;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Server-side holder of the per-entity loot cache, plus the builders for the loot sync, loot
 * update and spawn location packets sent on the loot and spawn location sync channels.
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A null value means the list must be rebuilt on next retrieval. updateLootCache resets it
     * whenever it changes LOOT_CACHE.
     */
    private static List<MonsterEntry> MONSTER_ENTRIES_CACHE = null;

    /**
     * Merges incoming entries into the cached list per Item. An update never removes an item
     * already cached, and a known drop chance is never replaced by an unknown one. A null or empty
     * list only registers the entity when it has no cache entry yet.
     */
    public static void updateLootCache(EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        LOGGER.debug("Updating loot cache for entity: {} with {} entries", entityType.m_20676_().getString(),
                lootEntries != null ? lootEntries.size() : 0);

        // Null or empty updates are handled in the else branch below: the entity is
        // still stored (with 0 entries) so it counts as cached.
        if (lootEntries != null && !lootEntries.isEmpty()) {
            // Merge with existing entries instead of replacing
            List<LootItemEntry> existingEntries = LOOT_CACHE.get(entityType);

            // If there are no existing entries, add all incoming entries directly.
            if (existingEntries == null || existingEntries.isEmpty()) {
                // The incoming list is copied, so later changes the caller makes to it do not
                // reach the cache.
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
                    // Keyed by Item, so if the same item appears twice, the later entry replaces
                    // the earlier one. Each item appears at most once in the merged result.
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

                // The order follows HashSet iteration, not input order. When both sides have the
                // item, the new entry wins unless it would turn a known chance into an unknown
                // one. For example, a cached 0.25 meeting an unknown new entry stays 0.25, while
                // unknown meeting 0.1 becomes 0.1.
                for (Item item : allItems) {
                    LootItemEntry existingEntry = existingItemMap.get(item);
                    LootItemEntry newEntry = newItemMap.get(item);

                    if (existingEntry != null && newEntry != null) {
                        // If existing chance is known and new is unknown, keep existing
                        if (!existingEntry.hasUnknownDropChance() && newEntry.hasUnknownDropChance()) {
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

                // Items absent from the incoming list are still in mergedEntries as preserved, so
                // the list only grows or changes per item.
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
            // Only an absent entry is created. An existing list, even a non-empty one, is left
            // untouched, and the version and monster cache stay as they are.
            if (existing == null) {
                LOOT_CACHE.put(entityType, new ArrayList<>());
                bumpLootVersion(entityType);
                MONSTER_ENTRIES_CACHE = null;
                LOGGER.debug("Marked {} as loot-cache eligible with 0 entries (no existing entries)",
                        entityType.m_20676_().getString());
            } else {
                LOGGER.debug("Received empty loot update for {} but cache already exists with {} entries; keeping existing",
                        entityType.m_20676_().getString(), existing.size());
            }
        }
    }

    /**
     * Sends the whole loot cache, split into pages of at most pageSize entities each.
     */
    public static void sendLootSyncPacket(ServerPlayer player) {
        LOGGER.debug("Sending loot sync packet to player {} (paginated)", player.m_7755_().getString());
        // Build list snapshot
        List<Map.Entry<EntityType<?>, List<LootItemEntry>>> entries = new ArrayList<>(LOOT_CACHE.entrySet());
        int total = entries.size();
        // A non-positive config value would make the page count below divide by zero or never
        // advance, so 150 is used instead.
        int pageSize = Config.maxEntitiesPerLootPacket > 0 ? Config.maxEntitiesPerLootPacket : 150; // safety default
        if (total == 0) {
            // still send single empty packet (flag true, 0 entries)
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Same layout as a page that holds zero entities: version, full-sync flag, entity
            // count.
            buf.writeInt(getLootVersion());
            buf.writeBoolean(true); // isFullSync
            buf.writeInt(0);
            ForgeNetwork.sendToClient(player, CommonPacketHandler.LOOT_SYNC_CHANNEL, buf);
            LOGGER.debug("Sent empty loot sync (no cached entities) to {}", player.m_7755_().getString());
            return;
        }
        // Ceiling division. For example, 320 entities with pageSize 150 give (320 + 149) / 150 = 3
        // pages of 150, 150 and 20.
        int pages = (total + pageSize - 1) / pageSize;
        for (int p = 0; p < pages; p++) {
            int from = p * pageSize;
            int to = Math.min(total, (p + 1) * pageSize);
            // Page layout: version, flag, entity count, then per entity its id, item count, and
            // per item its id string, drop chance and name string.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeInt(getLootVersion());
            // Only the first page of one sync carries true; every later page is sent as a non-full
            // page.
            buf.writeBoolean(p == 0); // isFullSync only for first chunk
            buf.writeInt(to - from);
            for (int i = from; i < to; i++) {
                Map.Entry<EntityType<?>, List<LootItemEntry>> entry = entries.get(i);
                EntityType<?> entityType = entry.getKey();
                // A null cached list is sent as zero items rather than skipped, so the entity
                // count written above still matches.
                List<LootItemEntry> lootEntries = entry.getValue() == null ? Collections.emptyList() : entry.getValue();
                ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                buf.m_130085_(entityTypeId);
                buf.writeInt(lootEntries.size());
                boolean includeNames = Config.includeDisplayNameInLootPackets;
                for (LootItemEntry lootEntry : lootEntries) {
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(lootEntry.itemStack().m_41720_());
                    buf.m_130070_(itemId.toString());
                    buf.writeFloat(lootEntry.dropChance());
                    if (includeNames) {
                        String dn = null;
                        // The name comes from displayName, then from the item's description id
                        // through a translatable component, else an empty string. Failures in
                        // either lookup are swallowed.
                        try { dn = (lootEntry.displayName() != null) ? lootEntry.displayName().getString() : null; } catch (Exception ignored) {}
                        if (dn == null) {
                            try { dn = net.minecraft.network.chat.Component.m_237115_(lootEntry.itemStack().m_41720_().m_5524_()).getString(); } catch (Exception ignored) {}
                        }
                        // A name string is always written, empty when names are off, so the field
                        // layout does not depend on the config.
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

    /**
     * Sends one entity's list. With progression disabled, unknown chances are first filled from
     * the entity's loot table and the BestiaryLootManager data, and the cache is updated.
     */
    public static void sendLootUpdatePacket(ServerPlayer player, EntityType<?> entityType, List<LootItemEntry> lootEntries) {
        LOGGER.debug("Sending loot update packet to player {} for entity {}",
                player.m_7755_().getString(), entityType.m_20676_().getString());
        // If there are UNKNOWN entries and no server progression, refine them BEFORE sending
        if (!Config.enableProgressionSystem && player != null && player.m_9236_() instanceof ServerLevel sv) {
            boolean hasUnknown = false;
            // One unknown entry is enough to trigger refinement; the scan stops there.
            for (LootItemEntry li : lootEntries) { if (li.hasUnknownDropChance()) { hasUnknown = true; break; } }
            if (hasUnknown) {
                try {
                    List<LootItemEntry> tableLoot = EntityDataServerHelper.generateLootEntriesFromTable(entityType, sv);
                    // With no table loot, the entries go out unchanged and the cache is not
                    // touched.
                    if (tableLoot != null && !tableLoot.isEmpty()) {
                        Map<Item, LootItemEntry> tableMap = new HashMap<>();
                        for (LootItemEntry te : tableLoot) tableMap.put(te.itemStack().m_41720_(), te);
                        List<LootItemEntry> merged = new ArrayList<>();
                        Set<Item> present = new HashSet<>();
                        for (LootItemEntry li : lootEntries) {
                            Item it = li.itemStack().m_41720_();
                            present.add(it);
                            LootItemEntry te = tableMap.get(it);
                            // Only an unknown chance is replaced, and only by a known table
                            // chance. The stack, name and override flag stay those of the incoming
                            // entry.
                            if (li.hasUnknownDropChance() && te != null && !te.hasUnknownDropChance()) {
                                merged.add(new LootItemEntry(li.itemStack(), li.displayName(), te.dropChance(), li.override()));
                            } else {
                                merged.add(li);
                            }
                        }
                        // Table-only items are appended after all incoming entries, so the
                        // incoming order is kept at the front.
                        for (LootItemEntry te : tableLoot) {
                            Item it = te.itemStack().m_41720_();
                            if (!present.contains(it)) merged.add(te);
                        }
                        // Apply BestiaryLootManager overrides (if available) before sending
                        try {
                            // This pass only fills chances that are still unknown, so chances that
                            // are already known are never overwritten. A non-empty datapack name
                            // replaces the current one, and the override flags are OR-ed.
                            if (BestiaryLootManager.hasLootForEntity(entityType)) {
                                List<LootItemEntry> dp = BestiaryLootManager.getLootForEntity(entityType);
                                if (dp != null && !dp.isEmpty()) {
                                    Map<Item, LootItemEntry> dpMap = new HashMap<>();
                                    for (LootItemEntry de : dp) {
                                        dpMap.put(de.itemStack().m_41720_(), de);
                                    }
                                    for (int i = 0; i < merged.size(); i++) {
                                        LootItemEntry mi = merged.get(i);
                                        if (mi.hasUnknownDropChance()) {
                                            LootItemEntry de = dpMap.get(mi.itemStack().m_41720_());
                                            if (de != null && !de.hasUnknownDropChance()) {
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
                                    for (LootItemEntry m : merged) items.add(m.itemStack().m_41720_());
                                    for (LootItemEntry de : dp) {
                                        Item it = de.itemStack().m_41720_();
                                        if (!items.contains(it)) merged.add(de);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                        lootEntries = merged;
                        // This replaces the cache entry directly rather than going through the
                        // per-item merge in updateLootCache.
                        LOOT_CACHE.put(entityType, merged);
                        // The version is bumped before the header is written, so this packet
                        // carries the version after refinement.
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

        buf.writeInt(getLootVersion());
        // Same layout as one sync page with a single entity, so one reader handles both.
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
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            LOGGER.warn("Cannot send loot update to players: no server available");
            return;
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) {
            LOGGER.debug("No players connected to send loot update for {}", entityType.m_20676_().getString());
            return;
        }
        // Only transmit to players who currently have the bestiary open
        List<ServerPlayer> targets = players.stream().filter(ServerPacketHandler::hasBestiaryOpen).collect(Collectors.toList());
        if (targets.isEmpty()) {
            LOGGER.debug("No players have the bestiary open; skipping real-time loot update for {}", entityType.m_20676_().getString());
            return;
        }
        LOGGER.debug("Sending loot update for {} to {} players with bestiary open", entityType.m_20676_().getString(), targets.size());
        for (ServerPlayer player : targets) {
            // Each call refines from the same passed list. With progression off, the table lookup,
            // cache write and version bump repeat once per target player.
            sendLootUpdatePacket(player, entityType, lootEntries);
        }
    }

    /**
     * Sends spawn locations from datapack data only, in a single packet with no paging.
     */
    public static void sendSpawnLocationSyncPacket(ServerPlayer player) {
        LOGGER.debug("Sending spawn location sync packet to player {} (datapack-only, non-blocking)",
            player.m_7755_().getString());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());

        // Build a map of entity type -> SpawnLocationInfo from datapack (non-blocking)
        // Only include entities that have spawn locations defined in datapack
        Map<EntityType<?>, SpawnLocationInfo> spawnLocationsMap = new HashMap<>();
        
        // Check each registered entity type for spawn locations
        ForgeRegistries.ENTITY_TYPES.forEach(entityType -> {
            // Every registered entity type is checked. Only types with datapack spawn data and a
            // non-null info are included.
            if (BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                SpawnLocationInfo info = BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                if (info != null) {
                    spawnLocationsMap.put(entityType, info);
                }
            }
        });

        // The count comes first, so the map is built in full before anything is written.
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
                buf.m_130070_(location != null ? location.getString() : "");
            }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.SPAWN_LOCATION_SYNC_CHANNEL, buf);
        LOGGER.debug("Sent spawn location sync packet to player {} with {} datapack-defined entity types", 
            player.m_7755_().getString(), spawnLocationsMap.size());
    }
}
