package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Resource manager for bestiary spawn location data.
 * Loads spawn location data from datapack JSON files in the "bestiary" folder.
 */
@Mod.EventBusSubscriber(modid = "araxers_bestiary")
public class BestiarySpawnLocationManager extends SimpleJsonResourceReloadListener {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Files are read from data/<namespace>/bestiary/, and the path under this folder names the
	 * target entity (see apply).
	 */
	private static final String FOLDER_PATH = "bestiary";

	// Cache of entity type to spawn location info
	@SuppressWarnings("deprecation")
	private static Map<EntityType<?>, SpawnLocationInfo> spawnLocationsMap = new HashMap<>();

	public BestiarySpawnLocationManager() {
		super(GSON, FOLDER_PATH);
	}

	@SubscribeEvent
	public static void onResourceReload(AddReloadListenerEvent event) {
		// A new listener is added on every AddReloadListenerEvent. All instances write the same
		// static map, so each reload replaces the same cache.
		event.addListener(new BestiarySpawnLocationManager());
		LOGGER.debug("Registered bestiary spawn location manager as resource reload listener");
	}

	/**
	 * Gets spawn location information for an entity type.
	 * 
	 * @param entityType The entity type to get information for
	 * @return Spawn location information, or null if none is available
	 */
	public static SpawnLocationInfo getSpawnLocationsForEntity(EntityType<?> entityType) {
		// Check in-memory cache first
		SpawnLocationInfo info = spawnLocationsMap.get(entityType);
		// Entries kept in memory take priority. Persisted data is only consulted on a miss, and
		// every datapack entry misses when it was not kept in RAM.
		if (info != null) return info;
		// Fallback: try SavedData when in-memory cache missing. Prefer Overworld level data.
		try {
			net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
			if (server == null) return null;
			// If this level is null, the first level the server iterates is used instead. apply
			// uses the same fallback, so lookups read the level that was written.
			net.minecraft.server.level.ServerLevel level = server.m_129783_();
			if (level == null) {
				for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) {
					level = lvl;
					break;
				}
			}
			if (level == null) return null;
			com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData sdata = com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(server);
			var persisted = sdata.get(level, entityType);
			if (persisted == null) return null;
			return persisted;
		} catch (Throwable t) {
			// Any failure gives null, and the cause shows only at debug level.
			LOGGER.debug("Spawn location SavedData fallback failed for {}: {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType), t.toString());
			return null;
		}
	}

	/**
	 * Checks if any spawn location data is available for the given entity type.
	 * Checks both in-memory cache and persistent storage.
	 * 
	 * @param entityType The entity type to check
	 * @return true if spawn location data exists for this entity type (in cache or persistent storage)
	 */
	public static boolean hasSpawnLocationsForEntity(EntityType<?> entityType) {
		// Quick check in-memory cache first
		if (spawnLocationsMap.containsKey(entityType)) {
			return true;
		}
		
		// Check persistent storage (SavedData)
		try {
			// Follows the same lookup order as getSpawnLocationsForEntity, but failures here are
			// not logged.
			net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
			if (server == null) return false;
			
			net.minecraft.server.level.ServerLevel level = server.m_129783_();
			if (level == null) {
				for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) {
					level = lvl;
					break;
				}
			}
			if (level == null) return false;
			
			com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData sdata = 
					com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(server);
			var persisted = sdata.get(level, entityType);
			return persisted != null;
		} catch (Throwable e) {
			// Any failure is treated as no data available
			return false;
		}
	}

	/**
	 * Updates the in-memory cache with spawn location data.
	 * 
	 * @param entityType The entity type
	 * @param spawnLocationInfo The spawn location information
	 */
	public static void updateSpawnLocationCache(EntityType<?> entityType, SpawnLocationInfo spawnLocationInfo) {
		if (spawnLocationInfo != null) {
			// Entries added here last only until the next apply or clearCache, because both clear
			// the whole map.
			spawnLocationsMap.put(entityType, spawnLocationInfo);
			LOGGER.debug("Updated spawn location cache for {} with {} locations", 
				entityType.m_20676_().getString(), spawnLocationInfo.getAllLocations().size());
		} else {
			// A null info is not stored, so any existing entry for this type is kept.
			LOGGER.warn("Attempted to update spawn location cache with null info for {}", 
				entityType.m_20676_().getString());
		}
	}

    /**
     * Clears the in-memory spawn location cache.
     */
    public static void clearCache() {
        // Only the in-memory map is cleared. Persisted SavedData entries stay and are still found
        // by the lookup fallback.
        spawnLocationsMap.clear();
        LOGGER.debug("BestiarySpawnLocationManager cache cleared.");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resourceMap, ResourceManager resourceManager, ProfilerFiller profiler) {
        LOGGER.debug("Loading bestiary spawn location data from data packs");
        // Decide whether to retain datapack-loaded spawn locations in memory.
        // When a server is running the data is persisted into SavedData; if Config.retainDatapackSpawnLocationsInMemory
        // is false it is only persisted and not kept in the in-memory map.
        spawnLocationsMap.clear();
        // The map was just cleared, so a file removed from the datapacks also leaves memory. The
        // persisted entries are cleared below when a server runs, so the lookup fallback does not
        // find it either.
        boolean runningOnServer = false;
        try {
            runningOnServer = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer() != null;
        } catch (Throwable ignored) {
            runningOnServer = false;
        }
        // Without a server there is nowhere to persist, so in that case the data is always kept in
        // memory.
        final boolean keepInRam = !runningOnServer || Config.retainDatapackSpawnLocationsInMemory;
        net.minecraft.server.MinecraftServer server = runningOnServer ? net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer() : null;
        if (server != null) com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(server).clear();
        int persistedCount = 0;
		int ramCount = 0;

		for (Map.Entry<ResourceLocation, JsonElement> entry : resourceMap.entrySet()) {
			ResourceLocation resourceLocation = entry.getKey();
			try {
				// Get the relative path from the datapack structure
				String path = resourceLocation.m_135815_();
				String[] pathParts = path.split("/");

				// We expect path to be "namespace/entityname.json"
				if (pathParts.length != 2) {
					LOGGER.warn("Invalid bestiary file path: {}", path);
					continue;
				}

				String entityNamespace = pathParts[0];
				String entityPath = pathParts[1].replace(".json", "");

				// Reconstruct the entity ID
				ResourceLocation entityId = ResourceLocation.m_135820_(entityNamespace + ":" + entityPath);
				if (entityId == null) {
					LOGGER.warn("Invalid entity ID built from path: {}/{}", entityNamespace, entityPath);
					continue;
				}

				// Check if this entity type exists
				@SuppressWarnings("deprecation")
				EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
				if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
					LOGGER.warn("Unknown entity type: {}", entityId);
					continue;
				}

				// Parse the data
				com.google.gson.JsonObject jsonObject = entry.getValue().getAsJsonObject();
				SpawnLocationInfo spawnLocations = parseSpawnLocations(jsonObject);
				// A null result (no array, or no text entries) skips the file without any log.
				if (spawnLocations != null) {
					if (keepInRam) {
						spawnLocationsMap.put(entityType, spawnLocations);
						ramCount++;
					}
					// Persist into SavedData if a server is present
                    if (server != null) {
                        try {
                            com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData sdata = com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(server);
                            net.minecraft.server.level.ServerLevel level = server.m_129783_();
                            if (level == null) {
                                for (net.minecraft.server.level.ServerLevel lvl : server.m_129785_()) { level = lvl; break; }
                            }
                            if (level != null) {
                                sdata.put(level, entityType, spawnLocations);
                                persistedCount++;
                            }
                        } catch (Throwable t) {
                            LOGGER.debug("Failed persisting spawn locations for {}: {}", entityId, t.toString());
                        }
                    }
                    LOGGER.debug("Loaded spawn locations for entity {}: {}", entityId, spawnLocations.getPrimaryLocation());
                }
			} catch (Exception e) {
				// Catching per entry means one malformed or non-object file is logged and skipped
				// while the rest still load.
				LOGGER.error("Error loading bestiary file {}: {}", resourceLocation, e.getMessage());
			}
		}

        // Final summary
        LOGGER.info("Loaded bestiary spawn location data for {} entities (RAM kept for {} when configured). Persisted {} entries.",
                resourceMap.size(), ramCount, persistedCount);
	}

	/**
	 * Parses a JSON object into a SpawnLocationInfo.
	 * 
	 * @param jsonObject The JSON object to parse
	 * @return The parsed SpawnLocationInfo, or null if no data was found
	 */
	private SpawnLocationInfo parseSpawnLocations(com.google.gson.JsonObject jsonObject) throws JsonParseException {
		// Only "spawnLocations" given as an array is read. A missing key or any other type gives
		// null.
		if (jsonObject.has("spawnLocations") && jsonObject.get("spawnLocations").isJsonArray()) {
			JsonArray spawnLocationsArray = jsonObject.getAsJsonArray("spawnLocations");
			List<Component> spawnLocations = new ArrayList<>();
			boolean override = false;
			
			// Parse all spawn locations
			for (JsonElement element : spawnLocationsArray) {
				// Nested arrays and objects are skipped. Numbers and booleans are kept in their
				// text form.
				if (element.isJsonPrimitive()) {
					spawnLocations.add(Component.m_237113_(element.getAsString()));
				}
			}
			
			// An array with no usable entries counts as no data.
			if (spawnLocations.isEmpty()) {
				return null;
			}
			
			// Check if we should override existing values
			if (jsonObject.has("spawnLocationsOverride") && jsonObject.get("spawnLocationsOverride").isJsonPrimitive()) {
				// A string gives true only for "true" in any case. Other strings and numbers give
				// false.
				override = jsonObject.get("spawnLocationsOverride").getAsBoolean();
				LOGGER.debug("Found override flag for spawn locations: {}", override);
			}
			
			return new SpawnLocationInfo(spawnLocations, override);
		}
		return null;
	}
}
