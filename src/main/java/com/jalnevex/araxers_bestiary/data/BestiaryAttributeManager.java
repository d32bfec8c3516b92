/*
 * Loads per-entity bestiary JSON from the "bestiary" data folder and keeps the results in static
 * maps that the static getters read. Each apply clears the attribute, hidden and Rank-ES maps. For
 * every file it builds an entity id from the two-segment path, confirms the type is registered,
 * records the hidden flag, parses the attributes and any rankProgression block, and then
 * invalidates EntityDataProvider's monster cache. Item lists written with '#' tags can only
 * resolve once tags are bound, so the last resource map is kept and apply runs again after a
 * server data load updates the tags. The getEffectiveES methods fall back to Config values
 * wherever a file gives no override.
 */
package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "araxers_bestiary")
public class BestiaryAttributeManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing and HTML escaping only change how Gson writes JSON, not how it reads it;
     * this instance is handed to the superclass for reading the files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The superclass scans this folder. The path of each file relative to it must have the form
     * namespace/entity, or apply skips the file.
     */
    private static final String FOLDER_PATH = "bestiary";

    // Cache for attributes
    private static Map<EntityType<?>, EntityAttributes> attributesMap = new HashMap<>();

    // Cache for hidden entity types
    private static Set<EntityType<?>> hiddenEntities = new HashSet<>();

    // Cache for per-mob Rank-ES config
    private static Map<EntityType<?>, RankESConfig> esConfigMap = new HashMap<>();

    // Files of the last apply, parsed again once the item tags are bound
    private static Map<ResourceLocation, JsonElement> lastResourceMap = new HashMap<>();

    // Default Rank-X config
    private static final RankXConfig DEFAULT_RANKX = new RankXConfig(
            45,
            new RankXConfig.GateConfig(0, 0),
            List.of(
                    new RankXConfig.Challenge("observe", 5, 25),
                    new RankXConfig.Challenge("biome_diversity", 10, 20)
            ),
            Collections.emptyList()
    );

    /**
     * Gives callers a Rank-X config in every case. A null base becomes a full default record, a
     * base without rankX is rebuilt with DEFAULT_RANKX, and a base that already has one is
     * returned as is. DEFAULT_RANKX has a target of 45, gates of 0 and 0, and the observe and
     * biome_diversity challenges.
     */
    private static EntityAttributes withDefaultRankX(EntityAttributes base) {
        if (base == null) {
            // These numbers match the defaults in parseAttributes, and that method also leaves
            // rankX null when the file has none. So after this wrapping, a type with no file reads
            // the same as one whose file has no attributes or rankX section.
            return new EntityAttributes(20, 2, 0.0f, 0, 0.0f, 0.3f, 0, false, null, false, DEFAULT_RANKX, null, null, null, null, null);
        }
        if (base.rankX() == null) {
            // The record is rebuilt, not changed, by copying all sixteen components in constructor
            // order. A component added to EntityAttributes has to be copied here too, or it would
            // be lost for every entity that has no rankX.
            return new EntityAttributes(
                    base.health(),
                    base.damage(),
                    base.knockbackResistance(),
                    base.armor(),
                    base.armorToughness(),
                    base.movementSpeed(),
                    base.experience(),
                    base.override(),
                    base.description(),
                    base.boss(),
                    DEFAULT_RANKX,
                    base.tamable(),
                    base.tamingItems(),
                    base.breedable(),
                    base.breedingItems(),
                    base.tradingItems()
            );
        }
        return base;
    }

    /**
     * The superclass reads each JSON file under FOLDER_PATH with GSON and passes all of them to
     * apply as one map keyed by ResourceLocation.
     */
    public BestiaryAttributeManager() {
        super(GSON, FOLDER_PATH);
    }

    @SubscribeEvent
    public static void onResourceReload(AddReloadListenerEvent event) {
        // A new listener is added each time this event fires, so apply runs as part of every
        // server data load.
        event.addListener(new BestiaryAttributeManager());
        LOGGER.debug("Registered bestiary attribute manager as resource reload listener");
    }

    /**
     * Only the SERVER_DATA_LOAD cause triggers the second run; other tag updates are ignored here.
     */
    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Tags are bound only after the reload listeners apply, so the '#' item entries are
        // expanded again here.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            // Runs apply again on the same map the last apply received, so tag entries resolve now
            // that tags are bound. The resource manager and profiler are passed as null; apply
            // never reads them. This run clears and rebuilds all three maps and invalidates the
            // monster cache a second time. If no apply has run yet, lastResourceMap is empty and
            // the run only clears.
            new BestiaryAttributeManager().apply(lastResourceMap, null, null);
        }
    }

    /**
     * Returns null only for a null type. Any other type gets a record: from withDefaultRankX when
     * there is no entry, so hasAttributesForEntity is the way to tell whether data was actually
     * loaded.
     */
    public static EntityAttributes getAttributesForEntity(EntityType<?> entityType) {
        if (entityType == null) return null;
        EntityAttributes attributes = attributesMap.get(entityType);
        return withDefaultRankX(attributes);
    }

    /**
     * True only for types with an entry from apply or updateAttributeCache. A type that
     * getAttributesForEntity would fill with defaults counts as absent here.
     */
    public static boolean hasAttributesForEntity(EntityType<?> entityType) {
        return attributesMap.containsKey(entityType);
    }

    // Check if an entity is marked as hidden in any datapack
    public static boolean isEntityHidden(EntityType<?> entityType) {
        // Filled by apply from the datapack flags, or replaced as a whole by setHiddenEntities.
        return hiddenEntities.contains(entityType);
    }

    // Clear the attribute and hidden entity caches
    public static void clearCache() {
        // esConfigMap and lastResourceMap are left untouched, so per-mob Rank-ES overrides stay in
        // effect after this call until the next apply.
        attributesMap.clear();
        hiddenEntities.clear();
        LOGGER.debug("BestiaryAttributeManager cache cleared.");
    }

    // Replace the hidden entities set with the given one
    public static void setHiddenEntities(Set<EntityType<?>> entities) {
        // The entries are copied into the existing set, so later changes to the argument are not
        // seen here. A null argument leaves the set empty.
        hiddenEntities.clear();
        if (entities != null) {
            hiddenEntities.addAll(entities);
        }
        LOGGER.debug("Updated hidden entities set from server: {} entries", hiddenEntities.size());
    }

    // Update the attribute cache for a single entity type
    public static void updateAttributeCache(EntityType<?> entityType, EntityAttributes attributes) {
        // A null record leaves any existing entry in place and only logs a warning. An entry put
        // here lasts until the next apply clears the map.
        if (attributes != null) {
            attributesMap.put(entityType, attributes);
            LOGGER.debug("Updated attribute cache for {} with health={}, damage={}, knockbackResistance={}, armor={}, armorToughness={}, movementSpeed={}, override={}, description={}",
                    entityType.m_20676_().getString(),
                    attributes.health(),
                    attributes.damage(),
                    attributes.knockbackResistance(),
                    attributes.armor(),
                    attributes.armorToughness(),
                    attributes.movementSpeed(),
                    attributes.override(),
                    (attributes.description() != null && !attributes.description().getString().isEmpty()) ? "present" : "empty");
        } else {
            LOGGER.warn("Attempted to update attribute cache with null attributes for {}", entityType.m_20676_().getString());
        }
    }

    /**
     * A failure in one file is caught for that entry alone and logged, so the other files still
     * load. Within an entry the order is: hidden flag, then attributes, then rankProgression, then
     * storing the attributes. If parseAttributes throws after the hidden flag was added, the type
     * stays hidden but gets no attributes.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resourceMap, ResourceManager resourceManager, ProfilerFiller profiler) {
        LOGGER.debug("Loading bestiary attribute data from data packs");
        // Saved before anything else so onTagsUpdated can replay the same files. When
        // onTagsUpdated is the caller, this assigns the map to itself.
        lastResourceMap = resourceMap;
        // All three maps start empty on each run, so a file or flag removed from the data packs
        // does not linger from the previous load.
        attributesMap.clear(); // Clear the existing cache
        hiddenEntities.clear(); // Clear the hidden entities cache
        esConfigMap.clear(); // Clear Rank-ES configs

        // Process each file in the bestiary directory
        for (Map.Entry<ResourceLocation, JsonElement> entry : resourceMap.entrySet()) {
            ResourceLocation resourceLocation = entry.getKey();

            // Covers the whole entry, so a malformed file is logged and skipped without stopping
            // the loop.
            try {
                // Extract the path to use as entity ID
                String path = resourceLocation.m_135815_();

                // Split the path to get namespace/entityName
                String[] pathParts = path.split("/");
                // Example: "minecraft/zombie" splits into two parts and gives the id
                // minecraft:zombie. A string with no slash, or with a subfolder such as
                // "mod/sub/x", has a different part count and the file is skipped.
                if (pathParts.length != 2) {
                    LOGGER.warn("Invalid bestiary file path: {}", path);
                    continue;
                }

                String entityNamespace = pathParts[0];
                // Removes ".json" if the segment still carries it; a segment without it passes
                // through unchanged.
                String entityPath = pathParts[1].replace(".json", "");

                // Build entity ID from path
                ResourceLocation entityId = ResourceLocation.m_135820_(entityNamespace + ":" + entityPath);
                // A null from m_135820_ means the text did not form an id, so the file is skipped.
                if (entityId == null) {
                    LOGGER.warn("Invalid entity ID built from path: {}/{}", entityNamespace, entityPath);
                    continue;
                }

                LOGGER.debug("Processing entity file: {} with path: {}", resourceLocation, path);
                LOGGER.debug("Extracted entity ID: {}", entityId);

                // Get the entity type
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);

                // getValue alone is not relied on. containsKey confirms the id is registered, so a
                // file for an unknown id is skipped instead of being applied to whatever type
                // getValue returns for it.
                if (entityType == null || !ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                    LOGGER.warn("Unknown entity type: {}", entityId);
                    LOGGER.debug("Failed to find entity type for ID: {}", entityId);
                    continue;
                }

                LOGGER.debug("Found entity type: {} for ID: {}", entityType.m_20676_().getString(), entityId);

                // getAsJsonObject throws when the top level is not an object; the outer catch then
                // logs the error and skips the file.
                JsonObject jsonObject = entry.getValue().getAsJsonObject();

                // Check if this entity should be hidden (multiple possible keys)
                boolean hidden = false;
                // Either key can hide the type. "bestiary_hidden" is read only when "hidden" is
                // absent or false, so {"hidden": false, "bestiary_hidden": true} still hides it.
                // The local catch stops a bad value from aborting the rest of the file.
                try {
                    if (jsonObject.has("hidden") && jsonObject.get("hidden").isJsonPrimitive()) {
                        hidden = jsonObject.get("hidden").getAsBoolean();
                    }
                    if (!hidden && jsonObject.has("bestiary_hidden") && jsonObject.get("bestiary_hidden").isJsonPrimitive()) {
                        hidden = jsonObject.get("bestiary_hidden").getAsBoolean();
                    }
                } catch (Exception ignored) { }

                // Hiding only adds the type to the set. Its attributes are still parsed and stored
                // below.
                if (hidden) {
                    hiddenEntities.add(entityType);
                    LOGGER.debug("Entity {} is marked hidden via datapack and will not be shown in the bestiary", entityId);
                }

                // Parse the bestiary file
                EntityAttributes attributes = parseAttributes(jsonObject, entityId);

                // Parse per-mob Rank-ES config (optional)
                try {
                    // An entry is made whenever rankProgression is an object, even an empty one.
                    // In that case mode and points are null, and every getter below falls back to
                    // Config.
                    if (jsonObject.has("rankProgression") && jsonObject.get("rankProgression").isJsonObject()) {
                        JsonObject rp = jsonObject.getAsJsonObject("rankProgression");
                        // The mode is stored as raw text; getEffectiveESMode decides which text
                        // means points.
                        String mode = (rp.has("mode") && rp.get("mode").isJsonPrimitive()) ? rp.get("mode").getAsString() : null;

                        RankESConfig.Points pts = null;
                        // Points are built only if a points object is present. Missing thresholds
                        // or values leave empty maps, which the getters treat as no override for
                        // any key.
                        if (rp.has("points") && rp.get("points").isJsonObject()) {
                            JsonObject p = rp.getAsJsonObject("points");
                            Map<String, Integer> thresholds = new HashMap<>();
                            Map<String, Integer> values = new HashMap<>();
                            // The global multiplier is copied when the file is parsed. A later
                            // Config change therefore reaches this entity only after the next
                            // apply.
                            double bossMult = Config.pointsBossMultiplier;

                            if (p.has("thresholds") && p.get("thresholds").isJsonObject()) {
                                JsonObject t = p.getAsJsonObject("thresholds");
                                // Only these five keys are read, and each is floored at 1:
                                // "E_to_D": 0 or -5 is stored as 1. A non-numeric text value makes
                                // getAsInt throw; the catch below then logs a warning, and this
                                // type gets no Rank-ES entry.
                                if (t.has("E_to_D") && t.get("E_to_D").isJsonPrimitive()) thresholds.put("E_to_D", Math.max(1, t.get("E_to_D").getAsInt()));
                                if (t.has("D_to_C") && t.get("D_to_C").isJsonPrimitive()) thresholds.put("D_to_C", Math.max(1, t.get("D_to_C").getAsInt()));
                                if (t.has("C_to_B") && t.get("C_to_B").isJsonPrimitive()) thresholds.put("C_to_B", Math.max(1, t.get("C_to_B").getAsInt()));
                                if (t.has("B_to_A") && t.get("B_to_A").isJsonPrimitive()) thresholds.put("B_to_A", Math.max(1, t.get("B_to_A").getAsInt()));
                                if (t.has("A_to_S") && t.get("A_to_S").isJsonPrimitive()) thresholds.put("A_to_S", Math.max(1, t.get("A_to_S").getAsInt()));
                            }
                            if (p.has("values") && p.get("values").isJsonObject()) {
                                JsonObject v = p.getAsJsonObject("values");
                                // Each value is floored at 0, so -3 is stored as 0. The keys are
                                // the action names that getEffectiveESValue looks up.
                                if (v.has("kill") && v.get("kill").isJsonPrimitive()) values.put("kill", Math.max(0, v.get("kill").getAsInt()));
                                if (v.has("feed") && v.get("feed").isJsonPrimitive()) values.put("feed", Math.max(0, v.get("feed").getAsInt()));
                                if (v.has("trade") && v.get("trade").isJsonPrimitive()) values.put("trade", Math.max(0, v.get("trade").getAsInt()));
                                if (v.has("hit") && v.get("hit").isJsonPrimitive()) values.put("hit", Math.max(0, v.get("hit").getAsInt()));
                                if (v.has("breed") && v.get("breed").isJsonPrimitive()) values.put("breed", Math.max(0, v.get("breed").getAsInt()));
                                if (v.has("observe") && v.get("observe").isJsonPrimitive()) values.put("observe", Math.max(0, v.get("observe").getAsInt()));
                                if (v.has("tame") && v.get("tame").isJsonPrimitive()) values.put("tame", Math.max(0, v.get("tame").getAsInt()));
                                if (v.has("special_biome") && v.get("special_biome").isJsonPrimitive()) values.put("special_biome", Math.max(0, v.get("special_biome").getAsInt()));
                            }

                            if (p.has("boss_multiplier") && p.get("boss_multiplier").isJsonPrimitive()) {
                                // A negative multiplier such as -2 is stored as 0.0.
                                bossMult = Math.max(0.0, p.get("boss_multiplier").getAsDouble());
                            }

                            pts = new RankESConfig.Points(thresholds, values, bossMult);
                        }

                        RankESConfig esCfg = new RankESConfig(mode, pts);
                        // Stored only after the whole block has parsed. An exception anywhere
                        // above leaves this type with no entry.
                        esConfigMap.put(entityType, esCfg);
                        LOGGER.debug("Parsed rankProgression for {}: mode={}, thresholds={}, values={}, bossMult={}",
                                entityId,
                                esCfg.mode,
                                esCfg.points != null ? esCfg.points.thresholds : Collections.emptyMap(),
                                esCfg.points != null ? esCfg.points.values : Collections.emptyMap(),
                                esCfg.points != null ? esCfg.points.bossMultiplier : Config.pointsBossMultiplier);
                    }
                } catch (Exception ex) {
                    // The catch is local, so only the Rank-ES data is lost. The hidden flag and
                    // the attributes of this file are still kept.
                    LOGGER.warn("Failed to parse rankProgression: {}", ex.getMessage());
                }

                // Store in the cache
                if (attributes != null) {
                    // parseAttributes either returns a new record or throws, so a file that
                    // reaches this point always gets an entry.
                    attributesMap.put(entityType, attributes);
                    LOGGER.debug("Loaded attributes for entity {}: health={}, damage={}, knockbackResistance={}, armor={}, armorToughness={}, movementSpeed={}, description={}",
                            entityId,
                            attributes.health(),
                            attributes.damage(),
                            attributes.knockbackResistance(),
                            attributes.armor(),
                            attributes.armorToughness(),
                            attributes.movementSpeed(),
                            (attributes.description() != null && !attributes.description().getString().isEmpty()) ? "present" : "empty");
                    LOGGER.debug("Stored attributes for entity {}: boss={}", entityType.m_20676_().getString(), attributes.boss());
                }
            } catch (Exception e) {
                // Only the message is logged. Attributes and the Rank-ES entry for this file are
                // not stored, though the hidden flag may already be set.
                LOGGER.error("Error loading bestiary file {}: {}", resourceLocation, e.getMessage());
            }
        }

        // Invalidate monster cache so new JSON attributes and hidden flags take effect immediately
        EntityDataProvider.invalidateMonsterEntriesCache();

        LOGGER.debug("Loaded bestiary attribute data for {} entities ({} with rankProgression overrides)", attributesMap.size(), esConfigMap.size());
    }

    /**
     * A per-entity mode takes precedence over Config.esMode. Only "points", in any case, gives
     * "points"; everything else, including null, gives "chance". For example, "POINTS" gives
     * "points" and "random" gives "chance".
     */
    public static String getEffectiveESMode(EntityType<?> entityType) {
        RankESConfig cfg = esConfigMap.get(entityType);
        String mode = (cfg != null && cfg.mode != null) ? cfg.mode : Config.esMode;
        return (mode != null && mode.equalsIgnoreCase("points")) ? "points" : "chance";
    }

    /**
     * Returns 0 for a null type or action. This method does not check the mode. Example: a file
     * with values {"kill": 5} gives 5 for kill, Config.pointsFeed for feed, and 0 for an unknown
     * action such as "jump".
     */
    public static int getEffectiveESValue(EntityType<?> entityType, String action) {
        if (entityType == null || action == null) return 0;
        RankESConfig cfg = esConfigMap.get(entityType);
        Integer v = null;
        if (cfg != null && cfg.points != null && cfg.points.values != null) {
            v = cfg.points.values.get(action);
        }
        // A stored value is floored at 0 again.
        if (v != null) return Math.max(0, v);
        return switch (action) {
            case "kill" -> Config.pointsKill;
            case "feed" -> Config.pointsFeed;
            case "trade" -> Config.pointsTrade;
            case "hit" -> Config.pointsHit;
            case "breed" -> Config.pointsBreed;
            case "observe" -> Config.pointsObserve;
            case "tame" -> Config.pointsTame;
            case "special_biome" -> Config.pointsSpecialBiome;
            default -> 0;
        };
    }

    /**
     * A null rank skips the S check. A null, empty or unrecognised rank falls to the default
     * branch and asks for E_to_D. Example: "C" maps to "C_to_B", which returns 40 if the file set
     * {"C_to_B": 40} and Config.pointsCToB otherwise.
     */
    public static int getEffectiveESThreshold(EntityType<?> entityType, String currentRank) {
        // Ranks that RankUtils.compareRanks puts at S or above return 0.
        if (currentRank != null && RankUtils.compareRanks(currentRank, "S") >= 0) return 0;
        String r = (currentRank != null && !currentRank.isEmpty()) ? currentRank : "";

        String stepKey = switch (r) {
            case "E" -> "E_to_D";
            case "D" -> "D_to_C";
            case "C" -> "C_to_B";
            case "B" -> "B_to_A";
            case "A" -> "A_to_S";
            default -> "E_to_D";
        };

        // A file override is used only if it names this exact step. Other steps still fall back to
        // Config.
        RankESConfig cfg = esConfigMap.get(entityType);
        if (cfg != null && cfg.points != null && cfg.points.thresholds != null) {
            Integer t = cfg.points.thresholds.get(stepKey);
            if (t != null) return Math.max(1, t);
        }
        return switch (stepKey) {
            case "E_to_D" -> Config.pointsEToD;
            case "D_to_C" -> Config.pointsDToC;
            case "C_to_B" -> Config.pointsCToB;
            case "B_to_A" -> Config.pointsBToA;
            case "A_to_S" -> Config.pointsAToS;
            default -> Config.pointsEToD;
        };
    }

    /**
     * Once a file has a points block, its stored multiplier is used, even if it was only the
     * Config value copied at load time. Without a points block, the current Config value is read.
     */
    public static double getEffectiveESBossMultiplier(EntityType<?> entityType) {
        RankESConfig cfg = esConfigMap.get(entityType);
        if (cfg != null && cfg.points != null) {
            return Math.max(0.0, cfg.points.bossMultiplier);
        }
        return Config.pointsBossMultiplier;
    }

    /**
     * Builds one record from one file. Keys that are missing or not primitives keep their
     * defaults. A text value where a number is expected makes getAs* throw, and apply's catch then
     * skips the whole file. Only the rankX section has its own catch.
     */
    private EntityAttributes parseAttributes(JsonObject jsonObject, ResourceLocation entityId) throws JsonParseException {
        // Parse attributes
        JsonObject attributesObject = null;
        // Without an attributes object, every stat keeps its default and the two flags and three
        // item lists stay null. The description and rankX are still read from the top level.
        if (jsonObject.has("attributes") && jsonObject.get("attributes").isJsonObject()) {
            attributesObject = jsonObject.getAsJsonObject("attributes");
        }

        // Default values
        int health = 20;
        int damage = 2;
        float knockbackResistance = 0.0f;
        int armor = 0;
        float armorToughness = 0.0f;
        float movementSpeed = 0.3f;
        int experience = 0;
        boolean override = false;
        Component description = null;
        boolean boss = false;

        if (attributesObject != null) {
            // getAsInt truncates a fractional number, so 20.5 becomes 20.
            if (attributesObject.has("health") && attributesObject.get("health").isJsonPrimitive()) {
                health = attributesObject.get("health").getAsInt();
            }
            if (attributesObject.has("damage") && attributesObject.get("damage").isJsonPrimitive()) {
                damage = attributesObject.get("damage").getAsInt();
            }
            if (attributesObject.has("knockbackResistance") && attributesObject.get("knockbackResistance").isJsonPrimitive()) {
                knockbackResistance = attributesObject.get("knockbackResistance").getAsFloat();
                LOGGER.debug("Found knockback resistance for attributes: {}", knockbackResistance);
            }
            if (attributesObject.has("armor") && attributesObject.get("armor").isJsonPrimitive()) {
                armor = attributesObject.get("armor").getAsInt();
                LOGGER.debug("Found armor for attributes: {}", armor);
            }
            if (attributesObject.has("movementSpeed") && attributesObject.get("movementSpeed").isJsonPrimitive()) {
                movementSpeed = attributesObject.get("movementSpeed").getAsFloat();
                LOGGER.debug("Found movement speed for attributes: {}", movementSpeed);
            }
            if (attributesObject.has("armorToughness") && attributesObject.get("armorToughness").isJsonPrimitive()) {
                armorToughness = attributesObject.get("armorToughness").getAsFloat();
                LOGGER.debug("Found armor toughness for attributes: {}", armorToughness);
            }
            if (attributesObject.has("experience") && attributesObject.get("experience").isJsonPrimitive()) {
                experience = attributesObject.get("experience").getAsInt();
                LOGGER.debug("Found experience for attributes: {}", experience);
            }
            if (attributesObject.has("override") && attributesObject.get("override").isJsonPrimitive()) {
                override = attributesObject.get("override").getAsBoolean();
                LOGGER.debug("Found override flag for attributes: {}", override);
            }
            // Read boss flag from inside 'attributes'
            if (attributesObject.has("boss") && attributesObject.get("boss").isJsonPrimitive()) {
                // The boss flag is read only inside attributes; a top-level "boss" key is ignored.
                boss = attributesObject.get("boss").getAsBoolean();
                LOGGER.debug("Found boss flag in JSON for entity with value: {}", boss);
            }
        }

        // Parse tamable flag
        Boolean tamable = null;
        // A null Boolean means the file did not say, which is distinct from an explicit false.
        if (attributesObject != null && attributesObject.has("tamable") && attributesObject.get("tamable").isJsonPrimitive()) {
            tamable = attributesObject.get("tamable").getAsBoolean();
            LOGGER.debug("Found tamable flag for attributes: {}", tamable);
        }

        // Parse taming items
        List<Item> tamingItems = null;
        // The list stays null when the key is absent and becomes an empty list when the array is
        // present but nothing resolves. Entries beginning with '#' are expanded from the item tag
        // once tags are bound (onTagsUpdated). Tag members already in the list, and
        // Items.f_41852_, are skipped.
        if (attributesObject != null && attributesObject.has("tamingItems") && attributesObject.get("tamingItems").isJsonArray()) {
            tamingItems = new ArrayList<>();
            JsonElement arr = attributesObject.getAsJsonArray("tamingItems");
            for (JsonElement el : arr.getAsJsonArray()) {
                if (el.isJsonPrimitive()) {
                    String val = el.getAsString();
                    // Support item tags with leading '#', e.g. "#minecraft:meat"
                    if (val.startsWith("#")) {
                        ResourceLocation tagId = ResourceLocation.m_135820_(val.substring(1));
                        if (tagId != null) {
                            TagKey<Item> tagKey = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), tagId);
                            // The tag members found here depend on tags being bound when this
                            // runs, which is why apply is run again from onTagsUpdated.
                            for (Item it : ForgeRegistries.ITEMS.tags().getTag(tagKey)) {
                                if (it != Items.f_41852_ && !tamingItems.contains(it)) {
                                    tamingItems.add(it);
                                }
                            }
                        }
                    } else {
                        ResourceLocation itemId = ResourceLocation.m_135820_(val);
                        if (itemId != null) {
                            var item = ForgeRegistries.ITEMS.getValue(itemId);
                            if (item != null && item != Items.f_41852_) {
                                tamingItems.add(item);
                            }
                        }
                    }
                }
            }
            LOGGER.debug("Found {} taming items for attributes", tamingItems.size());
        }

        // Parse breedable flag
        Boolean breedable = null;
        if (attributesObject != null && attributesObject.has("breedable") && attributesObject.get("breedable").isJsonPrimitive()) {
            breedable = attributesObject.get("breedable").getAsBoolean();
            LOGGER.debug("Found breedable flag for attributes: {}", breedable);
        }

        // Parse breeding items
        List<Item> breedingItems = null;
        // Follows the tamingItems rules: an absent key gives null, and a present array gives a
        // list that may be empty. '#' entries are expanded from the item tag, tag members already
        // listed and Items.f_41852_ are skipped, and non-primitive elements are ignored.
        if (attributesObject != null && attributesObject.has("breedingItems") && attributesObject.get("breedingItems").isJsonArray()) {
            breedingItems = new ArrayList<>();
            JsonElement arr = attributesObject.getAsJsonArray("breedingItems");
            for (JsonElement el : arr.getAsJsonArray()) {
                if (el.isJsonPrimitive()) {
                    String val = el.getAsString();
                    // Support item tags with leading '#', e.g. "#minecraft:meat"
                    if (val.startsWith("#")) {
                        ResourceLocation tagId = ResourceLocation.m_135820_(val.substring(1));
                        if (tagId != null) {
                            TagKey<Item> tagKey = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), tagId);
                            for (Item it : ForgeRegistries.ITEMS.tags().getTag(tagKey)) {
                                if (it != Items.f_41852_ && !breedingItems.contains(it)) {
                                    breedingItems.add(it);
                                }
                            }
                        }
                    } else {
                        ResourceLocation itemId = ResourceLocation.m_135820_(val);
                        if (itemId != null) {
                            var item = ForgeRegistries.ITEMS.getValue(itemId);
                            if (item != null && item != Items.f_41852_) {
                                breedingItems.add(item);
                            }
                        }
                    }
                }
            }
            LOGGER.debug("Found {} breeding items for attributes", breedingItems.size());
        }

        // Parse trading items
        List<Item> tradingItems = null;
        // Follows the same rules as tamingItems and breedingItems.
        if (attributesObject != null && attributesObject.has("tradingItems") && attributesObject.get("tradingItems").isJsonArray()) {
            tradingItems = new ArrayList<>();
            JsonElement arr = attributesObject.getAsJsonArray("tradingItems");
            for (JsonElement el : arr.getAsJsonArray()) {
                if (el.isJsonPrimitive()) {
                    String val = el.getAsString();
                    // Support item tags with leading '#', e.g. "#minecraft:meat"
                    if (val.startsWith("#")) {
                        ResourceLocation tagId = ResourceLocation.m_135820_(val.substring(1));
                        if (tagId != null) {
                            TagKey<Item> tagKey = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), tagId);
                            for (Item it : ForgeRegistries.ITEMS.tags().getTag(tagKey)) {
                                if (it != Items.f_41852_ && !tradingItems.contains(it)) {
                                    tradingItems.add(it);
                                }
                            }
                        }
                    } else {
                        ResourceLocation itemId = ResourceLocation.m_135820_(val);
                        if (itemId != null) {
                            var item = ForgeRegistries.ITEMS.getValue(itemId);
                            if (item != null && item != Items.f_41852_) {
                                tradingItems.add(item);
                            }
                        }
                    }
                }
            }
            LOGGER.debug("Found {} trading items for attributes", tradingItems.size());
        }

        // Parse description (prefer top-level 'description'; fallback to 'attributes.description')
        String descriptionText = null;
        String descriptionKey = null;
        // The top-level key wins: with both a top-level and a nested "description", the nested one
        // is never read.
        if (jsonObject.has("description") && jsonObject.get("description").isJsonPrimitive()) {
            descriptionText = jsonObject.get("description").getAsString();
        } else if (attributesObject != null && attributesObject.has("description") && attributesObject.get("description").isJsonPrimitive()) {
            descriptionText = attributesObject.get("description").getAsString();
        }

        // Translation key support: top-level 'descriptionKey' or 'attributes.descriptionKey'
        if (jsonObject.has("descriptionKey") && jsonObject.get("descriptionKey").isJsonPrimitive()) {
            descriptionKey = jsonObject.get("descriptionKey").getAsString();
        } else if (attributesObject != null && attributesObject.has("descriptionKey") && attributesObject.get("descriptionKey").isJsonPrimitive()) {
            descriptionKey = attributesObject.get("descriptionKey").getAsString();
        }

        // The key takes precedence over plain text. With both "descriptionKey" and "description"
        // present, the component is built from the key and the text is dropped; with neither,
        // description stays null.
        if (descriptionKey != null) {
            description = Component.m_237115_(descriptionKey);
        } else if (descriptionText != null) {
            description = Component.m_237113_(descriptionText);
        }

        if (description != null) {
            LOGGER.debug("Found description for entity: {}", description);
        }

        // Parse Rank-X config
        RankXConfig rankXConfig = null;
        // This catch keeps a bad rankX from losing the rest of the record. rankXConfig then stays
        // null, and getAttributesForEntity supplies DEFAULT_RANKX.
        try {
            if (jsonObject.has("rankX") && jsonObject.get("rankX").isJsonObject()) {
                // These defaults differ from DEFAULT_RANKX. A rankX object with no target uses
                // 100, not 45. With no gates object, gates stays null rather than 0 and 0. With no
                // challenges, the list is empty rather than the two default challenges.
                JsonObject rankXObj = jsonObject.getAsJsonObject("rankX");

                // target
                int target = (rankXObj.has("target") && rankXObj.get("target").isJsonPrimitive()) ? rankXObj.get("target").getAsInt() : 100;

                // gates
                RankXConfig.GateConfig gates = null;
                if (rankXObj.has("gates") && rankXObj.get("gates").isJsonObject()) {
                    JsonObject gatesObj = rankXObj.getAsJsonObject("gates");
                    // The 3 and 3 defaults apply only when a gates object exists but lacks the
                    // key.
                    int minDaysSinceS = (gatesObj.has("minDaysSinceS") && gatesObj.get("minDaysSinceS").isJsonPrimitive()) ? gatesObj.get("minDaysSinceS").getAsInt() : 3;
                    int minSessions = (gatesObj.has("minSessions") && gatesObj.get("minSessions").isJsonPrimitive()) ? gatesObj.get("minSessions").getAsInt() : 3;
                    gates = new RankXConfig.GateConfig(minDaysSinceS, minSessions);
                }

                // challenges
                List<RankXConfig.Challenge> challenges = new ArrayList<>();
                if (rankXObj.has("challenges") && rankXObj.get("challenges").isJsonArray()) {
                    JsonElement chArr = rankXObj.getAsJsonArray("challenges");
                    for (JsonElement el : chArr.getAsJsonArray()) {
                        if (el.isJsonObject()) {
                            JsonObject ch = el.getAsJsonObject();
                            String id = (ch.has("id") && ch.get("id").isJsonPrimitive()) ? ch.get("id").getAsString() : null;
                            int points = (ch.has("points") && ch.get("points").isJsonPrimitive()) ? ch.get("points").getAsInt() : 0;
                            // Points default to 0, and cap defaults to points, so {"id":
                            // "observe", "points": 5} gives a cap of 5. A challenge without an id,
                            // or with an empty one, is dropped.
                            int cap = (ch.has("cap") && ch.get("cap").isJsonPrimitive()) ? ch.get("cap").getAsInt() : points;
                            if (id != null && !id.isEmpty()) {
                                challenges.add(new RankXConfig.Challenge(id, points, cap));
                            }
                        }
                    }
                }

                // disallowedCheese
                List<String> disallowed = new ArrayList<>();
                if (rankXObj.has("disallowedCheese") && rankXObj.get("disallowedCheese").isJsonArray()) {
                    JsonElement dArr = rankXObj.getAsJsonArray("disallowedCheese");
                    for (JsonElement el : dArr.getAsJsonArray()) {
                        if (el.isJsonPrimitive()) {
                            // A number is kept in its text form, so 5 is stored as "5".
                            disallowed.add(el.getAsString());
                        }
                    }
                }

                // Reached only if every step above succeeded. A value such as "target": "abc"
                // throws before this point and discards the whole rankX section.
                rankXConfig = new RankXConfig(target, gates, challenges, disallowed);
                LOGGER.debug("Parsed Rank-X config: target={}, gates(days={}, sessions={}), challenges={}, disallowedCheese={}",
                        rankXConfig.getTarget(),
                        rankXConfig.getGates() != null ? rankXConfig.getGates().getMinDaysSinceS() : -1,
                        rankXConfig.getGates() != null ? rankXConfig.getGates().getMinSessions() : -1,
                        challenges.size(),
                        disallowed.size());
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to parse rankX section: {}", ex.getMessage());
        }

        // The arguments follow the record's component order, the same order used in
        // withDefaultRankX.
        return new EntityAttributes(
                health,
                damage,
                knockbackResistance,
                armor,
                armorToughness,
                movementSpeed,
                experience,
                override,
                description,
                boss,
                rankXConfig,
                tamable,
                tamingItems,
                breedable,
                breedingItems,
                tradingItems
        );
    }
}
