/*
 * Loads per-entity loot definitions from data-pack JSON and answers queries about them from two
 * static maps that every instance and caller share. Each AddReloadListenerEvent registers a fresh
 * instance. Its apply clears both maps, then parses every resource into a root lootOverride flag
 * and a list of LootDTO records. Results stay in RAM unless a server is running and
 * Config.retainDatapackLootInMemory is false, and are also written to EntityLootPersistData
 * whenever a server exists. The static query methods look in RAM first, keyed by the entity type's
 * registry id string, and fall back to the current server's EntityLootPersistData.
 */
package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Loot storage using DTO entries instead of ItemStacks.
 * Integrates with EntityLootPersistData to persist datapack loot across reloads,
 * and falls back to EntityLootPersistData when nothing is held in RAM.
 */
@Mod.EventBusSubscriber(modid = "araxers_bestiary", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BestiaryLootManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed to the superclass for reading the JSON resources. Pretty printing and disabled HTML
     * escaping only change how Gson writes JSON, not how it parses it.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Folder handed to the superclass. apply then expects each resource id's path to split into
     * exactly two segments, namespace and entity path.
     */
    private static final String FOLDER_PATH = "bestiary";

    // Loaded from data packs; DTO only (no ItemStacks)
    private static Map<String, List<LootDTO>> lootMap = new HashMap<>();

    // Global ["lootOverride": true/false] flag per entity key (from JSON "lootOverride" at root)
    private static Map<String, Boolean> lootOverrideMap = new HashMap<>();

    /**
     * Builds the shared map key as the registry id string, for example "minecraft:zombie". It
     * returns null for a null type or a type with no registry id, and every caller then skips the
     * RAM lookup.
     */
    private static String keyOf(EntityType<?> et) {
        if (et == null) return null;
        net.minecraft.resources.ResourceLocation id =
                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(et);
        return id != null ? id.toString() : null;
    }

    public BestiaryLootManager() {
        // The superclass collects the JSON under FOLDER_PATH and hands it to apply as a map from
        // resource id to parsed element.
        super(GSON, FOLDER_PATH);
    }

    /** Clear in-RAM caches (client or server). */
    public static void clearRamCaches() {
        // Each clear has its own try, so a failure on one map still lets the other be cleared.
        // Once cleared, queries fall through to SavedData.
        try { lootMap.clear(); } catch (Throwable ignored) {}
        try { lootOverrideMap.clear(); } catch (Throwable ignored) {}
        LOGGER.debug("BestiaryLootManager RAM caches cleared (lootMap, lootOverrideMap)");
    }

    /**
     * Adds a new listener on every reload event. Because the maps are static, the new instance
     * fills the same maps the query methods read. The loop below logs data left from the previous
     * load, since apply has not run yet.
     */
    @SubscribeEvent
    public static void onResourceReload(AddReloadListenerEvent event) {
        BestiaryLootManager manager = new BestiaryLootManager();
        event.addListener(manager);
        LOGGER.debug("Registered bestiary loot manager as resource reload listener on thread: {} for side: {}",
                Thread.currentThread().getName(), event.getClass().getClassLoader().toString());
        LOGGER.debug("Current lootMap size before reload: {}", lootMap.size());
        for (Map.Entry<String, List<LootDTO>> entry : lootMap.entrySet()) {
            LOGGER.debug("LootMap contains entity {} with {} loot DTOs", entry.getKey(), entry.getValue().size());
        }
    }

    /**
     * Returns loot entries for the given entity type based on stored loot definitions.
     * Prefers the datapack definitions held in RAM; falls back to SavedData.
     */
    public static List<LootItemEntry> getLootForEntity(EntityType<?> entityType) {
        // entityId is used only in log messages.
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        List<LootItemEntry> loot = new ArrayList<>();
        String key = keyOf(entityType);
        // A key present in lootMap, even one holding an empty list, counts as a RAM hit and
        // returns without consulting SavedData.
        List<LootDTO> dtos = key != null ? lootMap.get(key) : null;
        
        if (dtos != null) {
            for (LootDTO dto : dtos) {
                // Null DTOs and DTOs whose conversion yields null are dropped, so the result can
                // be shorter than the stored list.
                LootItemEntry e = (dto != null ? dto.toLootItemEntry() : null);
                if (e != null) loot.add(e);
            }
            LOGGER.debug("Found {} loot entries for entity {} in lootMap (DTO-backed)", loot.size(), entityId);
            return loot;
        }

        // Fallback: read from persisted SavedData (overrides/datapack) on server.
        try {
            // With no current server, for example on a client, the fallback is skipped and the
            // empty list created above is returned.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                loot = EntityLootPersistData.get(server).getAsLootItemEntries(entityType);
                if (!loot.isEmpty()) {
                    LOGGER.debug("Materialized {} loot entries for entity {} from SavedData", loot.size(), entityId);
                    return loot;
                }
            }
        } catch (Throwable t) {
            // Any failure reading SavedData is logged at debug level and treated as no loot.
            LOGGER.debug("Failed reading persisted loot for {}: {}", entityId, t.toString());
        }
        LOGGER.debug("No loot found for entity {} in RAM or SavedData", entityId);
        // The result is never null; at worst it is the empty list from above or the one SavedData
        // returned.
        return loot;
    }

    /**
     * Checks if an entity has any loot entries.
     */
    public static boolean hasLootForEntity(EntityType<?> entityType) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
        // RAM first
        String key = keyOf(entityType);
        List<LootDTO> dtos = key != null ? lootMap.get(key) : null;
        // Unlike getLootForEntity, an empty RAM list counts as no loot here, so SavedData is still
        // consulted.
        boolean hasLoot = dtos != null && !dtos.isEmpty();
        if (!hasLoot) {
            // Fallback: consult persisted SavedData
            try {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) {
                    hasLoot = EntityLootPersistData.get(server).hasAnyLoot(entityType);
                }
            } catch (Throwable ignored) {}
        }
        LOGGER.debug("Checking if entity {} has loot: {}", entityId, hasLoot);
        return hasLoot;
    }

    /**
     * Checks if override loot mode is enabled for the entity (global or any per-entry flag).
     */
    public static boolean isLootOverrideEnabled(EntityType<?> entityType) {
        // RAM global override flag
        String key = keyOf(entityType);
        // Only an explicit true counts. A stored false, like a missing key, falls through to the
        // per-entry and SavedData checks instead of ending the search.
        if (key != null && lootOverrideMap.containsKey(key) && Boolean.TRUE.equals(lootOverrideMap.get(key))) {
            LOGGER.debug("Found global loot override flag for entity (RAM): {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            return true;
        }

        // RAM per-entry override flag
        List<LootDTO> dtos = key != null ? lootMap.get(key) : null;
        if (dtos != null && !dtos.isEmpty()) {
            for (LootDTO dto : dtos) {
                // Any single entry flagged override is enough to report override mode for the
                // whole entity.
                if (dto != null && dto.override()) {
                    LOGGER.debug("Found per-entry override flag in RAM DTOs for entity: {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                    return true;
                }
            }
        }

        // SavedData global flag / any per-entry flag
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                EntityLootPersistData data = EntityLootPersistData.get(server);
                Boolean persisted = data.getGlobalOverride(entityType);
                // A null result means no global flag was persisted. A persisted false does not end
                // the search, because per-entry flags below can still return true.
                if (persisted != null) {
                    LOGGER.debug("Global loot override flag for {} from SavedData: {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType), persisted);
                    if (persisted) return true;
                }
                // Per-entry override in SavedData
                if (data.hasAnyOverrideEntry(entityType)) {
                    LOGGER.debug("Found per-entry override flag in SavedData for entity: {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: derive from the materialized loot entries
        List<LootItemEntry> phase2 = getLootForEntity(entityType);
        // As a last resort this reuses getLootForEntity, which repeats the RAM and SavedData
        // lookups and checks the override flag carried by each converted entry.
        if (phase2 != null && !phase2.isEmpty()) {
            for (LootItemEntry e : phase2) {
                if (e.override()) {
                    LOGGER.debug("Found loot entry with override flag for entity: {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called during a resource reload with every JSON under the folder. It rebuilds the shared
     * maps from scratch.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resourceMap, ResourceManager resourceManager, ProfilerFiller profiler) {
        LOGGER.debug("Loading bestiary loot data from data packs on thread: {}", Thread.currentThread().getName());
        LOGGER.info("Resource map contains {} entries", resourceMap.size());
        // Clearing before parsing means entities whose files were removed no longer appear in RAM
        // after this reload.
        lootMap.clear();
        lootOverrideMap.clear();

        // Detect server context and desired memory retention
        boolean runningOnServer = false;
        try {
            runningOnServer = ServerLifecycleHooks.getCurrentServer() != null;
        } catch (Throwable ignored) {}
        // keepInRam is true whenever no server is running, such as a client reload. On a server it
        // is true only when Config.retainDatapackLootInMemory is set; otherwise queries rely on
        // SavedData.
        boolean keepInRam = !(runningOnServer) || Config.retainDatapackLootInMemory;

        for (Map.Entry<ResourceLocation, JsonElement> entry : resourceMap.entrySet()) {
            ResourceLocation resourceLocation = entry.getKey();
            LOGGER.debug("Processing resource: {}", resourceLocation);
            try {
                String path = resourceLocation.m_135815_(); // getPath
                LOGGER.debug("Resource path: {}", path);
                String[] pathParts = path.split("/");

                // For example, a path "minecraft/zombie" splits into namespace "minecraft" and
                // entity path "zombie". Paths with more or fewer segments are skipped with a
                // warning.
                if (pathParts.length != 2) {
                    LOGGER.warn("Invalid bestiary loot file path: {}", path);
                    continue;
                }

                String entityNamespace = pathParts[0];
                String entityPath = pathParts[1].replace(".json", "");
                // The two segments are joined as "namespace:path" and parsed; a null result skips
                // the file.
                ResourceLocation entityId = ResourceLocation.m_135820_(entityNamespace + ":" + entityPath);

                if (entityId == null) {
                    LOGGER.warn("Invalid entity ID built from path: {}/{}", entityNamespace, entityPath);
                    continue;
                }
                LOGGER.debug("Extracted entity ID: {}", entityId);

                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
                // containsKey also rejects ids the registry does not hold, even when getValue
                // returned a non-null value.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                    LOGGER.warn("Unknown entity type: {}", entityId);
                    continue;
                }
                String key = keyOf(entityType);

                // getAsJsonObject throws for a root that is not an object. The outer catch logs
                // the error and moves on to the next file.
                JsonObject jsonObject = entry.getValue().getAsJsonObject();

                // Global override flag
                boolean lootOverride = false;
                // Only a primitive lootOverride is read. A file without it gets no lootOverrideMap
                // entry and parses its entries with the global flag false.
                if (jsonObject.has("lootOverride") && jsonObject.get("lootOverride").isJsonPrimitive()) {
                    lootOverride = jsonObject.get("lootOverride").getAsBoolean();
                    LOGGER.debug("Found global loot override flag for entity {}: {}", entityId, lootOverride);
                    if (keepInRam && key != null) {
                        lootOverrideMap.put(key, lootOverride);
                    }
                }

                // Parse JSON to DTOs only
                List<LootDTO> dtos = parseLootDTOs(jsonObject, lootOverride);
                LOGGER.debug("Parsed {} loot DTOs for entity {}", dtos.size(), entityId);
                // An empty DTO list is still stored, which makes getLootForEntity return an empty
                // list without consulting SavedData.
                if (keepInRam && key != null) {
                    lootMap.put(key, dtos);
                    LOGGER.debug("Added {} loot DTOs for entity {} to lootMap (RAM)", dtos.size(), entityId);
                } else {
                    LOGGER.debug("Skipping RAM retention for {} loot DTOs (server, retainDatapackLootInMemory=false)", entityId);
                }

                // Persist DTOs to SavedData when a server is running
                try {
                    // Persisting does not depend on keepInRam, so a server that keeps nothing in
                    // RAM can still answer from SavedData. A failure here is logged at debug level
                    // and does not undo the RAM entry.
                    MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
                    if (srv != null) {
                        EntityLootPersistData.get(srv).putDatapackLootDTOs(entityType, dtos, lootOverride);
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Failed to persist datapack loot for {}: {}", entityId, t.toString());
                }
            } catch (Exception e) {
                LOGGER.error("Error loading bestiary loot file {}: {}", resourceLocation, e.getMessage(), e);
            }
        }
        // The first number counts resource files, including any skipped as invalid, so it can
        // differ from the lootMap size.
        LOGGER.info("Loaded bestiary loot data for {} entities. LootMap size: {}", resourceMap.size(), lootMap.size());
        for (Map.Entry<String, List<LootDTO>> entry : lootMap.entrySet()) {
            LOGGER.debug("LootMap contains entity {} with {} loot DTOs", entry.getKey(), entry.getValue().size());
        }
        try {
            // Tells EntityDataProvider to invalidate its cached monster entries once the maps have
            // changed; any failure is ignored.
            com.jalnevex.araxers_bestiary.data.EntityDataProvider.invalidateMonsterEntriesCache();
        } catch (Throwable ignored) {}
    }

    /**
     * Parses the JSON into DTOs. No ItemStacks are created here.
     */
    private List<LootDTO> parseLootDTOs(JsonObject jsonObject, boolean globalOverride) throws JsonParseException {
        // Each valid array element becomes one LootDTO with count 1. Invalid elements are skipped
        // one at a time, so a bad entry does not drop the rest of the file.
        List<LootDTO> result = new ArrayList<>();
        LOGGER.debug("Parsing loot entries from JSON (DTO mode): {}", jsonObject);

        // A file without a "loot" array yields no DTOs, but apply still stores that empty list.
        if (!jsonObject.has("loot")) {
            LOGGER.debug("JSON object does not have 'loot' field; defaulting to empty loot list");
            return result;
        }
        if (!jsonObject.get("loot").isJsonArray()) {
            LOGGER.debug("'loot' field is not a JSON array; defaulting to empty loot list");
            return result;
        }

        JsonArray lootArray = jsonObject.getAsJsonArray("loot");
        LOGGER.debug("Loot array contains {} entries", lootArray.size());

        for (int i = 0; i < lootArray.size(); i++) {
            JsonElement element = lootArray.get(i);
            LOGGER.debug("Processing loot entry {}: {}", i, element);

            if (!element.isJsonObject()) {
                LOGGER.debug("Loot entry {} is not a JSON object, skipping", i);
                continue;
            }

            JsonObject lootObject = element.getAsJsonObject();

            // The item id must be a JSON primitive; objects, arrays and missing fields are
            // skipped.
            if (!lootObject.has("item")) {
                LOGGER.debug("Loot entry {} is missing 'item' field, skipping", i);
                continue;
            }
            if (!lootObject.get("item").isJsonPrimitive()) {
                LOGGER.debug("Loot entry {} 'item' field is not a primitive, skipping", i);
                continue;
            }

            String itemId = lootObject.get("item").getAsString();
            LOGGER.debug("Loot entry {} item ID: {}", i, itemId);

            // Resolve displayName from locale key preferentially if provided
            String displayNameStr = "";
            // displayNameKey takes precedence: a non-empty key is resolved to a string through
            // Component.m_237115_. An empty key falls back to displayName, and with neither field
            // the name stays empty.
            if (lootObject.has("displayNameKey") && lootObject.get("displayNameKey").isJsonPrimitive()) {
                String key = lootObject.get("displayNameKey").getAsString();
                if (!key.isEmpty()) {
                    displayNameStr = Component.m_237115_(key).getString();
                } else if (lootObject.has("displayName") && lootObject.get("displayName").isJsonPrimitive()) {
                    displayNameStr = lootObject.get("displayName").getAsString();
                }
            } else if (lootObject.has("displayName") && lootObject.get("displayName").isJsonPrimitive()) {
                displayNameStr = lootObject.get("displayName").getAsString();
            }

            // -1.0f marks a missing dropChance. Supplied values are used as given, with no range
            // check.
            float dropChance = -1.0f;
            if (lootObject.has("dropChance") && lootObject.get("dropChance").isJsonPrimitive()) {
                dropChance = lootObject.get("dropChance").getAsFloat();
                LOGGER.debug("Loot entry {} drop chance: {}", i, dropChance);
            }

            // A true global flag forces override on for every entry. Only when it is false can an
            // entry's own "override" field set the value.
            boolean override = globalOverride;
            if (!globalOverride && lootObject.has("override") && lootObject.get("override").isJsonPrimitive()) {
                override = lootObject.get("override").getAsBoolean();
                LOGGER.debug("Loot entry {} override flag: {}", i, override);
            }

            // Lightweight validation without creating ItemStacks
            ResourceLocation itemResourceLocation = ResourceLocation.m_135820_(itemId);
            // An id that cannot be parsed is skipped with a warning.
            if (itemResourceLocation == null) {
                LOGGER.warn("Invalid item ID for loot entry {}: {}", i, itemId);
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(itemResourceLocation);
            // As with entity types, both a non-null value and containsKey are required before the
            // entry is kept.
            if (item == null || !ForgeRegistries.ITEMS.containsKey(itemResourceLocation)) {
                LOGGER.warn("Unknown item for loot entry {}: {}", i, itemId);
                continue;
            }

            // Prefix the custom name with the base item name unless it already contains it
            String finalName;
            // With no display name, finalName stays empty.
            if (displayNameStr == null || displayNameStr.isEmpty()) {
                finalName = "";
            } else {
                String baseStr = net.minecraft.network.chat.Component.m_237115_(item.m_5524_()).getString().trim();
                String dispStr = displayNameStr.trim();
                // The match ignores case and works on trimmed strings. An empty base string never
                // counts as contained.
                boolean containsBase = !baseStr.isEmpty() && dispStr.toLowerCase(Locale.ROOT).contains(baseStr.toLowerCase(Locale.ROOT));
                if (containsBase) {
                    finalName = dispStr;
                } else {
                    // For example, base "Diamond" with display "Shiny" gives "Diamond Shiny".
                    // Display "shiny diamond" already contains the base and stays "shiny diamond".
                    // An empty base leaves the display name unchanged.
                    finalName = baseStr.isEmpty() ? dispStr : baseStr + " " + dispStr;
                }
            }

            // Stores the raw item id string as written in the JSON, not the parsed
            // ResourceLocation.
            result.add(new LootDTO(itemId, 1, dropChance, override, finalName));
            LOGGER.debug("Added loot DTO {} to list: {} with chance {} and override {}", i, finalName, dropChance, override);
        }
        LOGGER.debug("Parsed {} loot DTOs from JSON", result.size());
        return result;
    }
}
