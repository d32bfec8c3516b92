/*
 * Declares the mod's server and client ForgeConfigSpec schemas, copies their values into public
 * static fields, and offers setters that write through to the spec. Static initializers run in
 * textual order, so the interleaved push/pop blocks decide which section each define lands in, and
 * both specs are built only after every define has run. onLoad handles each ModConfigEvent for
 * this mod id and copies either the SERVER or the CLIENT values into the fields. On the server
 * side it also normalizes the threshold list, parses benefit strings into ParsedBenefit records
 * and reconciles players when those settings change. On the client side it rebuilds an open
 * BestiaryScreen so the new values show.
 */
package com.jalnevex.araxers_bestiary.config;

import com.jalnevex.araxers_bestiary.client.gui.BestiaryScreen;
import com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

// Config class for the mod
@Mod.EventBusSubscriber(modid = "araxers_bestiary", bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config {
        /**
         * Both builders are mutable and collect defines in the order they run; the static blocks
         * below open and close named sections on them, so moving a field declaration across a push
         * or pop moves its key into a different section of the config file.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.Builder SERVER_BUILDER = new net.minecraftforge.common.ForgeConfigSpec.Builder();
        private static final net.minecraftforge.common.ForgeConfigSpec.Builder CLIENT_BUILDER = new net.minecraftforge.common.ForgeConfigSpec.Builder();

    static {
        // Opens the first server section; ENABLE_PROGRESSION_SYSTEM and
        // PROGRESSION_SYSTEM_TYPE_VALUE below become keys under progression.
        SERVER_BUILDER.push("progression");
    }

    // Progression settings
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_PROGRESSION_SYSTEM = SERVER_BUILDER
            .comment("Enable the progression system where entity information is gradually revealed as you progress")
            .define("enableProgressionSystem", true);

        // Progression system type: "kills", "ranks" or "sighting"
        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> PROGRESSION_SYSTEM_TYPE_VALUE = SERVER_BUILDER
            .comment("Type of progression system to use: \"kills\" (original), \"ranks\" (rank-based), or \"sighting\" (spyglass)")
            .define("progressionSystemType", "ranks");

    static {
        // Each section is closed before the next is opened; a missing pop would nest every later
        // key under the previous section instead of beside it.
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("killThresholds");
    }

        /**
         * Kill-count thresholds have a minimum of 1, so a value of 0 or below fails the range
         * check and no feature can be set to unlock at zero kills.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue SPAWN_LOCATION_THRESHOLD_VALUE = SERVER_BUILDER
            .comment("Number of kills required to unlock spawn locations")
            .defineInRange("spawnLocationThreshold", 10, 1, Integer.MAX_VALUE);

        /**
         * Default kill thresholds rise from spawn locations at 10 to loot icons at 20, advanced
         * attributes at 30, descriptions at 40 and loot chances at 50.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue LOOT_ICON_THRESHOLD_VALUE = SERVER_BUILDER
            .comment("Number of kills required to unlock loot icons")
            .defineInRange("lootIconThreshold", 20, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue LOOT_CHANCE_THRESHOLD_VALUE = SERVER_BUILDER
            .comment("Number of kills required to unlock loot drop chances")
            .defineInRange("lootChanceThreshold", 50, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue ADVANCED_ATTRIBUTES_THRESHOLD_VALUE = SERVER_BUILDER
            .comment("Number of kills required to unlock advanced attributes (knockback resistance, armor, movement speed)")
            .defineInRange("advancedAttributesThreshold", 30, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue DESCRIPTION_THRESHOLD_VALUE = SERVER_BUILDER
            .comment("Number of kills required to unlock entity descriptions")
            .defineInRange("descriptionThreshold", 40, 1, Integer.MAX_VALUE);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("mobTypeChip");
    }

        // Mob type chip thresholds and configuration
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue MOB_TYPE_CHIP_KILLS_THRESHOLD_VALUE = SERVER_BUILDER
            .comment("Number of kills required to unlock the mob-type chip (kills mode)")
            .defineInRange("mobTypeChipKillsThreshold", 1, 1, Integer.MAX_VALUE);

        /**
         * Rank strings here and in rankUnlockThresholds are defined with a plain default and no
         * allowed-values list, so any String from the file passes and is stored as written, not
         * only E through S.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> MOB_TYPE_CHIP_RANK_VALUE = SERVER_BUILDER
            .comment("Minimum rank required to unlock the mob-type chip (E, D, C, B, A, S) - ranks mode")
            .define("mobTypeChipRank", "E");

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("chanceMode");
    }

    // Rank system settings - chance mode parameters
        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_KILL_CHANCE_VALUE = SERVER_BUILDER
            .comment("Base chance (0.0-1.0) to increase rank when killing an entity (used when esMode = 'chance')")
            .defineInRange("rankKillChance", 0.15, 0.01, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_FEED_CHANCE_VALUE = SERVER_BUILDER
            .comment("Base chance (0.0-1.0) to increase rank when feeding an entity (used when esMode = 'chance')")
            .defineInRange("rankFeedChance", 0.03, 0.01, 1.0);

        /**
         * Defaults are 0.15 for kills, 0.03 for feeding, 0.10 for trading and 0.01 for hits; the
         * hit default already sits at the 0.01 minimum of these ranges.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_HIT_CHANCE_VALUE = SERVER_BUILDER
            .comment("Base chance (0.0-1.0) to increase rank when hitting an entity (used when esMode = 'chance')")
            .defineInRange("rankHitChance", 0.01, 0.01, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_TRADE_CHANCE_VALUE = SERVER_BUILDER
            .comment("Base chance (0.0-1.0) to increase rank when trading with a villager (used when esMode = 'chance')")
            .defineInRange("rankTradeChance", 0.10, 0.01, 1.0);

        /**
         * Unlike the four chances above, whose ranges start at 0.01, commandRolls may be set to
         * 0.0.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue COMMAND_ROLLS_VALUE = SERVER_BUILDER
            .comment("Chance (0.0-1.0) used by the /bestiary rank roll command to apply a rolled rank")
            .defineInRange("commandRolls", 0.15, 0.0, 1.0);

        /**
         * Bounded to 1.0–10.0, so this factor can raise a boss chance but cannot be configured to
         * lower it.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue BOSS_RANK_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Multiplier for rank increase chance when interacting with boss entities (higher value = easier) - chance mode only")
            .defineInRange("bossRankMultiplier", 3.0, 1.0, 10.0);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("observation");
    }

        // Spyglass observation behavior
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ALLOW_OBSERVATION_CHANCE_ROLLS = SERVER_BUILDER
            .comment("If true, completing a spyglass observation may assign an initial rank via weighted roll; if false, observation only awards E→S points (no chance roll). Default: false")
            .define("allowObservationChanceRolls", false);

    static {
        SERVER_BUILDER.pop();
        // Pushing progression a second time reopens the same section path, so esMode is stored as
        // progression.esMode next to the two earlier progression keys rather than in a new table.
        SERVER_BUILDER.push("progression");
    }

        // E→S progression mode (chance vs points)
        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> ES_MODE_VALUE = SERVER_BUILDER
            .comment("E→S progression mode: 'chance' (existing behavior) or 'points' (deterministic points)")
            .define("esMode", "points"); // "chance" or "points" — default is points

    static {
        SERVER_BUILDER.pop();
        // Step thresholds below default to 50, 100, 200, 300 and 400 points, 1050 in total from E
        // to S; each has a minimum of 1, while the award values after them may be 0.
        SERVER_BUILDER.push("pointsMode");
    }

    // Points mode thresholds and point values (used when esMode = "points")
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_E_TO_D_VALUE = SERVER_BUILDER
            .comment("Points required to advance from E to D (points mode)")
            .defineInRange("pointsEToD", 50, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_D_TO_C_VALUE = SERVER_BUILDER
            .comment("Points required to advance from D to C (points mode)")
            .defineInRange("pointsDToC", 100, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_C_TO_B_VALUE = SERVER_BUILDER
            .comment("Points required to advance from C to B (points mode)")
            .defineInRange("pointsCToB", 200, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_B_TO_A_VALUE = SERVER_BUILDER
            .comment("Points required to advance from B to A (points mode)")
            .defineInRange("pointsBToA", 300, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_A_TO_S_VALUE = SERVER_BUILDER
            .comment("Points required to advance from A to S (points mode)")
            .defineInRange("pointsAToS", 400, 1, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_KILL_VALUE = SERVER_BUILDER
            .comment("Points awarded on killing an entity (points mode)")
            .defineInRange("pointsKill", 3, 0, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_FEED_VALUE = SERVER_BUILDER
            .comment("Points awarded on feeding an entity (points mode)")
            .defineInRange("pointsFeed", 1, 0, Integer.MAX_VALUE);

        /**
         * pointsHit defaults to 0, so hits add no points until this value is raised.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_HIT_VALUE = SERVER_BUILDER
            .comment("Points awarded on hitting an entity (points mode)")
            .defineInRange("pointsHit", 0, 0, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_TRADE_VALUE = SERVER_BUILDER
            .comment("Points awarded on trading with a villager (points mode)")
            .defineInRange("pointsTrade", 2, 0, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_BREED_VALUE = SERVER_BUILDER
            .comment("Points awarded on breeding (points mode)")
            .defineInRange("pointsBreed", 2, 0, Integer.MAX_VALUE);

        /**
         * Observing has the largest default award at 5 points, ahead of taming at 4 and killing at
         * 3; at 3 points per kill the default 50-point E to D step takes 17 kill awards.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_OBSERVE_VALUE = SERVER_BUILDER
            .comment("Points awarded on observing with spyglass (points mode)")
            .defineInRange("pointsObserve", 5, 0, Integer.MAX_VALUE);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_TAME_VALUE = SERVER_BUILDER
            .comment("Points awarded on taming (points mode)")
            .defineInRange("pointsTame", 4, 0, Integer.MAX_VALUE);

        // Reserved bucket for special biome points
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue POINTS_SPECIAL_BIOME_VALUE = SERVER_BUILDER
            .comment("Points awarded for special biome (points mode, reserved)")
            .defineInRange("pointsSpecialBiome", 0, 0, Integer.MAX_VALUE);

        /**
         * Range 0.0–100.0, so unlike bossRankMultiplier this one may go below 1.0 and even to 0.0.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue POINTS_BOSS_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Multiplier applied to point awards when the context entity is a boss (points mode)")
            .defineInRange("pointsBossMultiplier", 2.0, 0.0, 100.0);

    static {
        SERVER_BUILDER.pop();
        // The rank multipliers in this section default to 0.4 for D, 0.3 for C, 0.2 for B, 0.1 for
        // A and 0.05 for S, all within 0.01–1.0.
        SERVER_BUILDER.push("progressiveDifficulty");
    }

    // Rank difficulty progression settings
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_PROGRESSIVE_RANK_DIFFICULTY_VALUE = SERVER_BUILDER
            .comment("Enable progressive rank difficulty (higher ranks are harder to achieve)")
            .define("enableProgressiveRankDifficulty", true);

        // Difficulty multipliers for each rank
        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_D_DIFFICULTY_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Difficulty multiplier for rank D (lower value = harder)")
            .defineInRange("rankDDifficultyMultiplier", 0.4, 0.01, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_C_DIFFICULTY_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Difficulty multiplier for rank C (lower value = harder)")
            .defineInRange("rankCDifficultyMultiplier", 0.3, 0.01, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_B_DIFFICULTY_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Difficulty multiplier for rank B (lower value = harder)")
            .defineInRange("rankBDifficultyMultiplier", 0.2, 0.01, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_A_DIFFICULTY_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Difficulty multiplier for rank A (lower value = harder)")
            .defineInRange("rankADifficultyMultiplier", 0.1, 0.01, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue RANK_S_DIFFICULTY_MULTIPLIER_VALUE = SERVER_BUILDER
            .comment("Difficulty multiplier for rank S (lower value = harder)")
            .defineInRange("rankSDifficultyMultiplier", 0.05, 0.01, 1.0);

    static {
        SERVER_BUILDER.pop();
        // Default unlock ranks: spawn locations at D, loot icons at C, advanced attributes and
        // descriptions at B, loot chances at A.
        SERVER_BUILDER.push("rankUnlockThresholds");
    }

        // Rank unlock thresholds for rank-based progression
        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> SPAWN_LOCATION_RANK_VALUE = SERVER_BUILDER
            .comment("Minimum rank required to unlock spawn locations (E, D, C, B, A, S)")
            .define("spawnLocationRank", "D");

        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> LOOT_ICON_RANK_VALUE = SERVER_BUILDER
            .comment("Minimum rank required to unlock loot icons (E, D, C, B, A, S)")
            .define("lootIconRank", "C");

        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> LOOT_CHANCE_RANK_VALUE = SERVER_BUILDER
            .comment("Minimum rank required to unlock loot drop chances (E, D, C, B, A, S)")
            .define("lootChanceRank", "A");

        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> ADVANCED_ATTRIBUTES_RANK_VALUE = SERVER_BUILDER
            .comment("Minimum rank required to unlock advanced attributes (E, D, C, B, A, S)")
            .define("advancedAttributesRank", "B");

        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> DESCRIPTION_RANK_VALUE = SERVER_BUILDER
            .comment("Minimum rank required to unlock entity descriptions (E, D, C, B, A, S)")
            .define("descriptionRank", "B");

    static {
        SERVER_BUILDER.pop();
        // Weights range 0–1000 and 0 is accepted; the six defaults 150, 50, 25, 15, 10 and 2 sum
        // to 252, with E by far the largest.
        SERVER_BUILDER.push("rankWeights");
    }

    // Rank system settings - weights for random rank assignment
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue RANK_E_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight for rank E when discovering new entities (higher value = more common)")
            .defineInRange("rankEWeight", 150, 0, 1000);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue RANK_D_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight for rank D when discovering new entities (higher value = more common)")
            .defineInRange("rankDWeight", 50, 0, 1000);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue RANK_C_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight for rank C when discovering new entities (higher value = more common)")
            .defineInRange("rankCWeight", 25, 0, 1000);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue RANK_B_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight for rank B when discovering new entities (higher value = more common)")
            .defineInRange("rankBWeight", 15, 0, 1000);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue RANK_A_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight for rank A when discovering new entities (higher value = more common)")
            .defineInRange("rankAWeight", 10, 0, 1000);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue RANK_S_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight for rank S when discovering new entities (higher value = more common)")
            .defineInRange("rankSWeight", 2, 0, 1000);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("cheese");
    }

    // Anti-exploit configuration
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_CHEESE_DETECTION = SERVER_BUILDER
        .comment("Enable Rank-X boss 'cheese' detection (beds, end crystals, respawn anchors). If false, disallowedCheese from datapacks are ignored.")
        .define("enableCheeseDetection", true);

    static {
        SERVER_BUILDER.pop();
        // The defineList element checks accept only String entries for all three content lists.
        SERVER_BUILDER.push("content");
    }

    // Entity categorization settings
        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends String>> MONSTER_CATEGORIES_VALUE = SERVER_BUILDER
            .comment("List of mob categories to be considered as monsters (all categories: \"monster\", \"creature\", \"water_creature\", \"underground_water_creature\", \"ambient\", \"water_ambient\", \"axolotls\", \"misc\")")
            .defineList("monsterCategories", List.of(), s -> s instanceof String);

        /**
         * entityBlacklist defaults to a single armor stand entry, while monsterCategories and
         * entityIncludeList default to empty lists.
         */
        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST_VALUE = SERVER_BUILDER
            .comment("List of entities that should not be shown in the bestiary (format: \"minecraft:sheep\")")
            .defineList("entityBlacklist", Arrays.asList("minecraft:armor_stand"), s -> s instanceof String);

        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_INCLUDELIST_VALUE = SERVER_BUILDER
            .comment("List of entities that should be prioritized and included in the bestiary regardless of their category (format: \"minecraft:sheep\")")
            .defineList("entityIncludeList", Arrays.asList(), s -> s instanceof String);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("loot");
    }

        // Loot table sampling tuning
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue INITIAL_LOOT_SAMPLE_BATCHES_VALUE = SERVER_BUILDER
            .comment("Number of random loot sampling iterations used to estimate initial drop chances from loot tables (higher = more accurate, slower). Applies to initial generation before dynamic refinement.")
            .defineInRange("initialLootSampleBatches", 300, 50, 2000);

        // Cache/prewarm tuning
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue PREWARM_LOOT_CACHE_ON_START_VALUE = SERVER_BUILDER
        .comment("If true, gradually prewarm the loot cache over ticks after server start; if false, loot is generated lazily on demand")
        .define("prewarmLootCacheOnStart", false);

    /**
     * Bounded to 1–500 per tick; at the default 10, prewarming 300 entities would span 30 ticks.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.IntValue PREWARM_MAX_ENTITIES_PER_TICK_VALUE = SERVER_BUILDER
        .comment("Maximum number of entities to prewarm per server tick when prewarmLootCacheOnStart is enabled")
        .defineInRange("prewarmMaxEntitiesPerTick", 10, 1, 500);

        // In-memory cache and sync behavior
    private static final net.minecraftforge.common.ForgeConfigSpec.IntValue MAX_LOOT_CACHE_ENTRIES_VALUE = SERVER_BUILDER
            .comment("Maximum number of entities to keep in the in-memory loot cache (LRU). Older entries are evicted and can be reloaded from disk.")
            .defineInRange("maxLootCacheEntries", 128, 16, 8192);

    /**
     * Per its text this caps entities per sync packet; at the default 150, 400 entities would go
     * out as 150, 150 and 100.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.IntValue MAX_ENTITIES_PER_LOOT_PACKET_VALUE = SERVER_BUILDER
            .comment("Maximum number of entities per loot sync packet (pagination). Lower values reduce temporary allocations during login sync.")
            .defineInRange("maxEntitiesPerLootPacket", 150, 10, 5000);

        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue INCLUDE_DISPLAY_NAME_IN_LOOT_PACKETS_VALUE = SERVER_BUILDER
            .comment("If true, include display name strings in loot packets. If false (default), send empty names and let client resolve names locally to reduce buffer size and allocations.")
            .define("includeDisplayNameInLootPackets", false);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("caches");
    }

        // Compatibility cache caps (entity->canSpawn) and datapack retention
        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue MAX_COMPAT_CACHE_ENTRIES_PER_DIMENSION_VALUE = SERVER_BUILDER
            .comment("Maximum number of entity compatibility entries (entity->canSpawn) to keep per dimension in RAM (LRU). Older entries are evicted; results persist to disk.")
            .defineInRange("maxCompatCacheEntriesPerDimension", 512, 64, 16384);
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue RETAIN_DATAPACK_LOOT_IN_MEMORY_VALUE = SERVER_BUILDER
            .comment("If true, keep datapack loot in RAM on the server after reload. If false (default), datapack loot is persisted to world SavedData and released from RAM; runtime lookups read from disk-backed SavedData. Client side always retains in RAM.")
            .define("retainDatapackLootInMemory", false);
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue RETAIN_DATAPACK_SPAWN_LOCATIONS_IN_MEMORY_VALUE = SERVER_BUILDER
            .comment("If true, keep datapack spawn locations in RAM on the server after reload. If false (default), spawn locations are persisted to world SavedData and released from RAM; lookups will read from disk-backed SavedData. Client side always retains in RAM.")
            .define("retainDatapackSpawnLocationsInMemory", false);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("lootSafety");
    }

        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_LOOT_JSON_INSPECTION_FALLBACK_VALUE = SERVER_BUILDER
            .comment("Enable best-effort loot table JSON inspection fallback to extract items without running deserializers. Safer in modded environments.")
            .define("enableLootJsonInspectionFallback", true);
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_GLOBAL_LOOT_MODIFIER_SUPPLEMENT_VALUE = SERVER_BUILDER
            .comment("Enable supplementing loot from Global Loot Modifiers (GLMs) by reading their JSON directly. Disable if your pack logs condition decode errors (safer default).")
            .define("enableGlobalLootModifierSupplement", false);

    static {
        SERVER_BUILDER.pop();
        SERVER_BUILDER.push("dynamicDrops");
    }

    // Dynamic drop tracking settings
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_DYNAMIC_DROP_TRACKING_VALUE = SERVER_BUILDER
            .comment("Enable tracking of actual entity drops to enhance loot information")
            .define("enableDynamicDropTracking", true);

        private static final net.minecraftforge.common.ForgeConfigSpec.IntValue DYNAMIC_DROP_SAMPLE_SIZE_VALUE = SERVER_BUILDER
            .comment("Number of drop events to track before calculating drop chances (higher value means more accurate chances)")
            .defineInRange("dynamicDropSampleSize", 50, 10, 1000);

        private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue DYNAMIC_DROP_WEIGHT_VALUE = SERVER_BUILDER
            .comment("Weight given to dynamic drops vs. loot table entries (0.0 = only use loot tables, 1.0 = only use dynamic drops)")
            .defineInRange("dynamicDropWeight", 0.7, 0.0, 1.0);

        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue IGNORE_MODIFIED_DROP_EVENTS_VALUE = SERVER_BUILDER
            .comment("Ignore recording drops if killer's tool or enchantments may have modified the drops (e.g., Looting, Fire Aspect)")
            .define("ignoreModifiedDropEvents", true);

        private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends String>> MODIFIED_DROP_ENCHANTMENTS_VALUE = SERVER_BUILDER
            .comment("When ignoreModifiedDropEvents is true: If this list is non-empty, only ignore drop events when the killer's held item has any enchantment from this list (e.g., \"minecraft:looting\"). If empty, any enchantment on the held item will cause the event to be ignored.")
            .defineList("modifiedDropEnchantments", Arrays.asList("minecraft:looting", "minecraft:fire_aspect"), s -> s instanceof String);

    static {
        SERVER_BUILDER.pop();
        // The thresholds list defined here is raw; onLoad drops null and non-positive entries,
        // sorts and deduplicates it, so the order used at run time can differ from the file.
        SERVER_BUILDER.push("globalProgressBar");
    }

        // Global progress bar configuration
    private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends Integer>> GLOBAL_S_RANK_THRESHOLDS_VALUE = SERVER_BUILDER
            .comment("Thresholds for total S-ranked entities to advance global progression. Progress fills between consecutive values. Default: [50]")
            .defineList("globalSRankThresholds", Arrays.asList(50), o -> o instanceof Integer);

    /**
     * Per its text, benefits follow the order of globalSRankThresholds, which onLoad sorts
     * ascending; blank strings are dropped at load and shift later entries, which is why a '-' or
     * 'skip' placeholder is needed to hold a position.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends String>> GLOBAL_BENEFITS_VALUE = SERVER_BUILDER
            .comment("Global benefits applied to players when reaching each corresponding threshold. Format per entry: 'namespace:id:value'.\n"
                + "- If id is a Mob Effect (e.g., minecraft:strength), value is the effect level (1-based, e.g., 2 = Strength II). Multiple entries of the same effect ID STACK additively across unlocked thresholds (e.g., Strength 2 + Strength 3 -> Strength 5 total).\n"
                + "- If id is an Attribute (e.g., minecraft:generic.max_health), value is the amount added. Attribute entries naturally stack additively via separate modifiers.\n"
                + "Applied in the same order as globalSRankThresholds. Extra entries are ignored; missing entries do nothing.\n"
                + "Tip: To intentionally skip a benefit for a threshold index, put '-' (or 'skip') at that position in the list.")
            .defineList("globalBenefits", Arrays.asList(), o -> o instanceof String);

        // Which global progress bar to show/use:
        // - "S": count of S-ranked and above
        // - "X": count of Rank-X entities only
    private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> GLOBAL_RANK_PROGRESS_BAR_TYPE_VALUE = SERVER_BUILDER
            .comment("Which global progress bar to use for thresholds/benefits: 'S' (count S-and-above) or 'X' (count Rank-X). Server-controlled.")
            .define("globalRankProgressBarType", "S");

    static {
        SERVER_BUILDER.pop();
        // Closes the last server section and starts the client spec; every define from here on
        // goes to CLIENT_BUILDER and ends up in CLIENT_SPEC.
        CLIENT_BUILDER.push("filter");
    }

        // Client-side filter settings
        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue HIDE_ZERO_KILL_ENTITIES_VALUE = CLIENT_BUILDER
            .comment("Hide entities with 0 kills in the client UI (kill-based progression)")
            .define("hideZeroKillEntities", false);

        private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue HIDE_NO_RANK_ENTITIES_VALUE = CLIENT_BUILDER
            .comment("Hide entities with no rank in the client UI (rank-based progression)")
            .define("hideNoRankEntities", false);

    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue FORCE_OBFUSCATION = CLIENT_BUILDER
        .comment("Force obfuscation of undiscovered entities in the UI")
        .define("forceObfuscation", false);

    // UI filter: hide undiscovered entities entirely (client-side)
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue HIDE_UNDISCOVERED_VALUE = CLIENT_BUILDER
        .comment("Hide undiscovered entities completely instead of showing obfuscated entries")
        .define("hideUndiscovered", false);

    static {
        CLIENT_BUILDER.pop();
        CLIENT_BUILDER.push("debug");
    }

    // Debug options (client)
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue DEBUG_MODE = CLIENT_BUILDER
        .comment("Enable client debug visuals/logs for Bestiary UI")
        .define("debugMode", false);

    // Page visibility options (client)
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue SHOW_CHALLENGES = CLIENT_BUILDER
        .comment("Show the Challenges page in the Bestiary UI")
        .define("showChallenges", false);

    static {
        CLIENT_BUILDER.pop();
        CLIENT_BUILDER.push("globalProgressBar");
    }

    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_GLOBAL_RANK_PROGRESS_BAR_CYCLING = CLIENT_BUILDER
        .comment("Allow cycling the global progress bar between S and X by clicking it")
        .define("enableGlobalRankProgressBarCycling", true);

    /**
     * The spec default is mod, but onLoad substitutes vanilla when the value is empty or reading
     * it throws.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> PROGRESS_BAR_SPRITE_SOURCE_VALUE = CLIENT_BUILDER
        .comment("Which sprite to use for progress bars: 'vanilla' (villager2.png) or 'mod' (bestiary.png). Default: mod")
        .define("progressBarSpriteSource", "mod");

    static {
        CLIENT_BUILDER.pop();
        CLIENT_BUILDER.push("keybind");
    }

    // Keybind toggle (client)
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue ENABLE_KEYBIND_VALUE = CLIENT_BUILDER
            .comment("Enable the keybind to open the Bestiary screen")
            .define("enableKeybind", true);

    static {
        CLIENT_BUILDER.pop();
    }

    // Low-end mode toggle and GUI perf (top level of the client config)
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue LOW_END_MODE = CLIENT_BUILDER
        .comment("Enable low-end mode optimizations for GUI rendering and previews")
        .define("lowEndMode", false);
    /**
     * lowEndEntityPreview defaults to true but, per its text, matters only together with
     * lowEndMode, which defaults to false.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.BooleanValue LOW_END_ENTITY_PREVIEW = CLIENT_BUILDER
        .comment("Reduce cost of 3D entity preview in Bestiary when lowEndMode is enabled")
        .define("lowEndEntityPreview", true);
    /**
     * Entity preview scale is bounded to 40–200 with 100 as default; onLoad uses the same 100 if
     * reading fails.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.IntValue GUI_MAX_ENTITY_SCALE = CLIENT_BUILDER
        .comment("Maximum scale for entity preview in Bestiary to avoid overdraw on low-end GPUs")
        .defineInRange("guiMaxEntityScale", 100, 40, 200);
    /**
     * At the default 1.5 a marquee step interval of 10 would become 15; the range stops at 5.0.
     */
    private static final net.minecraftforge.common.ForgeConfigSpec.DoubleValue LOW_END_MARQUEE_INTERVAL_MULTIPLIER = CLIENT_BUILDER
        .comment("Multiplier for category marquee step interval in lowEndMode (e.g., 1.5 = 50% slower)")
        .defineInRange("lowEndMarqueeIntervalMultiplier", 1.5, 1.0, 5.0);

    // Build both configs
    public static final ForgeConfigSpec SERVER_SPEC = SERVER_BUILDER.build();
    /**
     * Both specs are built after every static define and push/pop above has run; a define placed
     * after these lines would not be part of the built spec.
     */
    public static final ForgeConfigSpec CLIENT_SPEC = CLIENT_BUILDER.build();

    // Cached configuration values - Server side (world-specific)
    public static boolean enableProgressionSystem;
    /**
     * These fields hold copies assigned by onLoad and the setters; until the first load they carry
     * Java defaults (false, 0, 0.0 or null), not the spec defaults.
     */
    public static String progressionSystemType;
    public static int spawnLocationThreshold;
    public static int lootIconThreshold;
    public static int lootChanceThreshold;
    public static int advancedAttributesThreshold;
    public static int descriptionThreshold;
    public static int mobTypeChipKillsThreshold;
    public static String mobTypeChipRank;
    public static double rankKillChance;
    public static double rankFeedChance;
    public static double rankHitChance;
    public static double rankTradeChance;
    public static double commandRolls;
    public static double bossRankMultiplier;
    public static boolean allowObservationChanceRolls;
    public static String spawnLocationRank;
    public static String lootIconRank;
    public static String lootChanceRank;
    public static String advancedAttributesRank;
    public static String descriptionRank;
    public static String esMode; // "chance" or "points"
    public static int pointsEToD;
    public static int pointsDToC;
    public static int pointsCToB;
    public static int pointsBToA;
    public static int pointsAToS;
    public static int pointsKill;
    public static int pointsFeed;
    public static int pointsHit;
    public static int pointsTrade;
    public static int pointsBreed;
    public static int pointsObserve;
    public static int pointsTame;
    public static int pointsSpecialBiome;
    public static double pointsBossMultiplier;
    public static boolean enableProgressiveRankDifficulty;
    public static double rankDDifficultyMultiplier;
    public static double rankCDifficultyMultiplier;
    public static double rankBDifficultyMultiplier;
    public static double rankADifficultyMultiplier;
    public static double rankSDifficultyMultiplier;
    public static int rankEWeight;
    public static int rankDWeight;
    public static int rankCWeight;
    public static int rankBWeight;
    public static int rankAWeight;
    public static int rankSWeight;
    public static boolean enableCheeseDetection;
    /**
     * List fields are filled with fresh ArrayList copies, so changing them does not alter the list
     * held by the spec.
     */
    public static List<String> monsterCategories;
    public static List<String> entityBlacklist;
    public static List<String> entityIncludeList;
    public static int initialLootSampleBatches;
    public static boolean prewarmLootCacheOnStart;
    public static int prewarmMaxEntitiesPerTick;
    // In-memory cache and sync
    public static int maxLootCacheEntries;
    public static int maxEntitiesPerLootPacket; // pagination threshold
    public static boolean includeDisplayNameInLootPackets;
    // Compat cache caps
    public static int maxCompatCacheEntriesPerDimension;
    // Datapack retention (server)
    public static boolean retainDatapackLootInMemory;
    public static boolean retainDatapackSpawnLocationsInMemory;
    public static boolean enableLootJsonInspectionFallback;
    public static boolean enableGlobalLootModifierSupplement;
    public static boolean enableDynamicDropTracking;
    public static int dynamicDropSampleSize;
    public static double dynamicDropWeight;
    public static boolean ignoreModifiedDropEvents;
    public static List<String> modifiedDropEnchantments;
    
    // Cached configuration values - global progression and client side (player-specific)
    public static List<String> globalBenefits;
    /**
     * Client fields are assigned only in the CLIENT branch of onLoad and in their setters.
     */
    public static boolean hideZeroKillEntities;
    public static boolean hideNoRankEntities;
    public static boolean forceObfuscation;
    public static boolean hideUndiscovered;
    public static boolean debugMode;
    public static boolean showChallenges;
    public static List<Integer> globalSRankThresholds;
    public static String globalRankProgressBarType;
    public static boolean enableGlobalRankProgressBarCycling;
    public static String progressBarSpriteSource;
    public static boolean enableKeybind;
    public static boolean lowEndMode;
    public static boolean lowEndEntityPreview;
    public static int guiMaxEntityScale;
    public static double lowEndMarqueeIntervalMultiplier;

    /**
     * Starts as an empty immutable list so readers see no null before the first server load;
     * onLoad replaces it with an unmodifiable list, so callers cannot add to it.
     */
    public static List<ParsedBenefit> parsedGlobalBenefits = Collections.emptyList();

    /**
     * Parse result for one globalBenefits entry: when skip is false exactly one of effect and
     * attribute is set, and when skip is true both are null and effectLevel and attributeAmount
     * are 0.
     */
    public static class ParsedBenefit {
        public final String raw;
        public final boolean skip;
        public final MobEffect effect; // nullable
        public final int effectLevel; // 1-based
        public final Attribute attribute; // nullable
        /**
         * Keeps sign and fraction as parsed; it is 0.0 for skip and effect entries.
         */
        public final double attributeAmount;
        /**
         * Derived from the entry's index, so the same position yields the same UUID on every
         * reload, and moving an entry to another position gives it a different UUID.
         */
        public final UUID uuid; // stable id based on index

        public ParsedBenefit(String raw, boolean skip, MobEffect effect, int effectLevel, Attribute attribute, double attributeAmount, UUID uuid) {
            this.raw = raw;
            this.skip = skip;
            this.effect = effect;
            this.effectLevel = effectLevel;
            this.attribute = attribute;
            this.attributeAmount = attributeAmount;
            this.uuid = uuid;
        }
    }

    /**
     * Handles ModConfigEvent on the mod bus for both specs; each event rereads every value of one
     * spec only, so reloading one spec leaves the other spec's fields untouched.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Events for other mods' configs also reach this handler and are ignored here.
        if (!event.getConfig().getModId().equals("araxers_bestiary")) {
            return;
        }
        
        // Only SERVER and CLIENT types are handled; any other config type matches no case and
        // leaves all fields as they were.
        switch (event.getConfig().getType()) {
            case SERVER -> {
                // Server-side configs (world-specific)
                enableProgressionSystem = ENABLE_PROGRESSION_SYSTEM.get();
                progressionSystemType = PROGRESSION_SYSTEM_TYPE_VALUE.get();
                spawnLocationThreshold = SPAWN_LOCATION_THRESHOLD_VALUE.get();
                lootIconThreshold = LOOT_ICON_THRESHOLD_VALUE.get();
                lootChanceThreshold = LOOT_CHANCE_THRESHOLD_VALUE.get();
                advancedAttributesThreshold = ADVANCED_ATTRIBUTES_THRESHOLD_VALUE.get();
                descriptionThreshold = DESCRIPTION_THRESHOLD_VALUE.get();
                mobTypeChipKillsThreshold = MOB_TYPE_CHIP_KILLS_THRESHOLD_VALUE.get();
                mobTypeChipRank = MOB_TYPE_CHIP_RANK_VALUE.get();

                rankKillChance = RANK_KILL_CHANCE_VALUE.get();
                rankFeedChance = RANK_FEED_CHANCE_VALUE.get();
                rankHitChance = RANK_HIT_CHANCE_VALUE.get();
                rankTradeChance = RANK_TRADE_CHANCE_VALUE.get();
                commandRolls = COMMAND_ROLLS_VALUE.get();

                bossRankMultiplier = BOSS_RANK_MULTIPLIER_VALUE.get();
                allowObservationChanceRolls = ALLOW_OBSERVATION_CHANCE_ROLLS.get();

                spawnLocationRank = SPAWN_LOCATION_RANK_VALUE.get();
                lootIconRank = LOOT_ICON_RANK_VALUE.get();
                lootChanceRank = LOOT_CHANCE_RANK_VALUE.get();
                advancedAttributesRank = ADVANCED_ATTRIBUTES_RANK_VALUE.get();
                descriptionRank = DESCRIPTION_RANK_VALUE.get();
                
                // Load E→S mode and points mode values
                esMode = ES_MODE_VALUE.get();
                pointsEToD = POINTS_E_TO_D_VALUE.get();
                pointsDToC = POINTS_D_TO_C_VALUE.get();
                pointsCToB = POINTS_C_TO_B_VALUE.get();
                pointsBToA = POINTS_B_TO_A_VALUE.get();
                pointsAToS = POINTS_A_TO_S_VALUE.get();
                pointsKill = POINTS_KILL_VALUE.get();
                pointsFeed = POINTS_FEED_VALUE.get();
                pointsHit = POINTS_HIT_VALUE.get();
                pointsTrade = POINTS_TRADE_VALUE.get();
                pointsBreed = POINTS_BREED_VALUE.get();
                pointsObserve = POINTS_OBSERVE_VALUE.get();
                pointsTame = POINTS_TAME_VALUE.get();
                pointsSpecialBiome = POINTS_SPECIAL_BIOME_VALUE.get();
                pointsBossMultiplier = POINTS_BOSS_MULTIPLIER_VALUE.get();

                enableProgressiveRankDifficulty = ENABLE_PROGRESSIVE_RANK_DIFFICULTY_VALUE.get();
                rankDDifficultyMultiplier = RANK_D_DIFFICULTY_MULTIPLIER_VALUE.get();
                rankCDifficultyMultiplier = RANK_C_DIFFICULTY_MULTIPLIER_VALUE.get();
                rankBDifficultyMultiplier = RANK_B_DIFFICULTY_MULTIPLIER_VALUE.get();
                rankADifficultyMultiplier = RANK_A_DIFFICULTY_MULTIPLIER_VALUE.get();
                rankSDifficultyMultiplier = RANK_S_DIFFICULTY_MULTIPLIER_VALUE.get();
                rankEWeight = RANK_E_WEIGHT_VALUE.get();
                rankDWeight = RANK_D_WEIGHT_VALUE.get();
                rankCWeight = RANK_C_WEIGHT_VALUE.get();
                rankBWeight = RANK_B_WEIGHT_VALUE.get();
                rankAWeight = RANK_A_WEIGHT_VALUE.get();
                rankSWeight = RANK_S_WEIGHT_VALUE.get();
                
                // Load anti-exploit config
                enableCheeseDetection = ENABLE_CHEESE_DETECTION.get();

                monsterCategories = new ArrayList<>(MONSTER_CATEGORIES_VALUE.get());
                entityBlacklist = new ArrayList<>(ENTITY_BLACKLIST_VALUE.get());
                entityIncludeList = new ArrayList<>(ENTITY_INCLUDELIST_VALUE.get());
                initialLootSampleBatches = INITIAL_LOOT_SAMPLE_BATCHES_VALUE.get();
                // In-memory cache and sync
                maxLootCacheEntries = MAX_LOOT_CACHE_ENTRIES_VALUE.get();
                maxEntitiesPerLootPacket = MAX_ENTITIES_PER_LOOT_PACKET_VALUE.get();
                includeDisplayNameInLootPackets = INCLUDE_DISPLAY_NAME_IN_LOOT_PACKETS_VALUE.get();
                prewarmLootCacheOnStart = PREWARM_LOOT_CACHE_ON_START_VALUE.get();
                prewarmMaxEntitiesPerTick = PREWARM_MAX_ENTITIES_PER_TICK_VALUE.get();
                enableLootJsonInspectionFallback = ENABLE_LOOT_JSON_INSPECTION_FALLBACK_VALUE.get();
                enableGlobalLootModifierSupplement = ENABLE_GLOBAL_LOOT_MODIFIER_SUPPLEMENT_VALUE.get();
                maxCompatCacheEntriesPerDimension = MAX_COMPAT_CACHE_ENTRIES_PER_DIMENSION_VALUE.get();
                retainDatapackLootInMemory = RETAIN_DATAPACK_LOOT_IN_MEMORY_VALUE.get();
                retainDatapackSpawnLocationsInMemory = RETAIN_DATAPACK_SPAWN_LOCATIONS_IN_MEMORY_VALUE.get();

                enableDynamicDropTracking = ENABLE_DYNAMIC_DROP_TRACKING_VALUE.get();
                dynamicDropSampleSize = DYNAMIC_DROP_SAMPLE_SIZE_VALUE.get();
                dynamicDropWeight = DYNAMIC_DROP_WEIGHT_VALUE.get();
                ignoreModifiedDropEvents = IGNORE_MODIFIED_DROP_EVENTS_VALUE.get();
        modifiedDropEnchantments = new ArrayList<>(MODIFIED_DROP_ENCHANTMENTS_VALUE.get());
                
                // Load global progress bar configuration (normalized thresholds list)
                try {
                // Example: a file value of [100, 0, 50, 100] keeps 100, 50, 100 after the positive
                // filter, sorts to [50, 100, 100] and ends as [50, 100].
                List<? extends Integer> raw = GLOBAL_S_RANK_THRESHOLDS_VALUE.get();
                globalSRankThresholds = new ArrayList<>();
                if (raw != null) {
                    for (Integer v : raw) {
                    if (v != null && v > 0) globalSRankThresholds.add(v);
                    }
                }
                // An empty result, from an empty list or one holding only zero or negative values,
                // falls back to the single threshold 50, so the list loaded here has at least one
                // element.
                if (globalSRankThresholds.isEmpty()) {
                    globalSRankThresholds.add(50);
                }
                // Sorting before building the LinkedHashSet means the deduplicated list comes out
                // in ascending order.
                Collections.sort(globalSRankThresholds);
                // Deduplicate while preserving order
                LinkedHashSet<Integer> set = new LinkedHashSet<>(globalSRankThresholds);
                globalSRankThresholds.clear();
                globalSRankThresholds.addAll(set);
                } catch (Exception e) {
                // Fall back to the default threshold
                globalSRankThresholds = new ArrayList<>();
                // Any exception while reading leaves a fresh list holding only 50, the same value
                // as the spec default.
                globalSRankThresholds.add(50);
                }
                // Track old values to detect changes
                List<String> oldBenefits = globalBenefits != null ? new ArrayList<>(globalBenefits) : null;
                
                // oldBenefits was copied before this block replaces globalBenefits, so the change
                // check further down compares against the previous load.
                try {
                List<? extends String> benefitsRaw = GLOBAL_BENEFITS_VALUE.get();
                globalBenefits = new ArrayList<>();
                if (benefitsRaw != null) {
                    for (String s : benefitsRaw) {
                    if (s != null) {
                        String t = s.trim();
                        // Entries are trimmed and blank ones dropped, so ' minecraft:strength:2 '
                        // is stored as 'minecraft:strength:2' and an empty string takes no index
                        // at all.
                        if (!t.isEmpty()) globalBenefits.add(t);
                    }
                    }
                }
                } catch (Exception e) {
                // A failed read yields an empty list, which the change check below still compares
                // against the previous entries.
                globalBenefits = new ArrayList<>();
                }

                // Parse global benefits into structured forms
                try {
                    // Every entry, valid or not, adds exactly one ParsedBenefit, so the parsed
                    // list has the same size and index order as globalBenefits unless an exception
                    // ends parsing.
                    ArrayList<ParsedBenefit> parsed = new ArrayList<>();
                    for (int i = 0; globalBenefits != null && i < globalBenefits.size(); i++) {
                        String def = globalBenefits.get(i);
                        if (def == null) {
                            // A null entry still gets its index-based UUID and a skip record whose
                            // raw string is null.
                            parsed.add(new ParsedBenefit(null, true, null, 0, null, 0.0, UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + i).getBytes(StandardCharsets.UTF_8))));
                            continue;
                        }
                        String trimmed = def.trim();
                        // Placeholders '-', 'skip' and 'none' (the words case-insensitive) become
                        // skip records that keep their index and UUID but carry no effect or
                        // attribute.
                        boolean skip = trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed);
                        // For index 3 the hashed name is araxers_bestiary:global_benefit:3;
                        // nameUUIDFromBytes gives the same name-based UUID for the same bytes
                        // every time.
                        UUID uuid = UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + i).getBytes(StandardCharsets.UTF_8));
                        if (skip) {
                            parsed.add(new ParsedBenefit(trimmed, true, null, 0, null, 0.0, uuid));
                            continue;
                        }
                        // Expected format 'namespace:id:value'; the part before the last ':' is the identifier, the rest is the value.
                        int lastColon = trimmed.lastIndexOf(':');
                        // lastColon <= 0 catches strings with no colon (-1) or only a leading one,
                        // and a colon at the final character means an empty value; both become
                        // skip records, e.g. 'minecraft:strength:'.
                        if (lastColon <= 0 || lastColon >= trimmed.length() - 1) {
                            // Invalid format -> skip
                            parsed.add(new ParsedBenefit(trimmed, true, null, 0, null, 0.0, uuid));
                            continue;
                        }
                        // Splitting at the last colon keeps the namespace colon in the id:
                        // 'minecraft:strength:2' gives idStr 'minecraft:strength' and valueStr
                        // '2', and 'minecraft:generic.max_health:4' gives
                        // 'minecraft:generic.max_health' and '4'.
                        String idStr = trimmed.substring(0, lastColon);
                        String valueStr = trimmed.substring(lastColon + 1);
                        // A null result from m_135820_ is treated as an unusable id and the entry
                        // becomes a skip record.
                        ResourceLocation id = ResourceLocation.m_135820_(idStr);
                        if (id == null) {
                            parsed.add(new ParsedBenefit(trimmed, true, null, 0, null, 0.0, uuid));
                            continue;
                        }
                        // Try effect first
                        MobEffect eff = ForgeRegistries.MOB_EFFECTS.getValue(id);
                        // Effects are looked up before attributes, so an id present in both
                        // registries is used as an effect.
                        if (eff != null) {
                          int level;
                          // A value that does not parse as an int becomes level 1, and levels
                          // below 1 are raised to 1: 'minecraft:strength:0' and
                          // 'minecraft:strength:x' both yield level 1.
                          try { level = Integer.parseInt(valueStr.trim()); } catch (Exception ex) { level = 1; }
                          if (level < 1) level = 1;
                          parsed.add(new ParsedBenefit(trimmed, false, eff, level, null, 0.0, uuid));
                          continue;
                        }
                        // Else try attribute
                        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(id);
                        // Reached only when no effect has this id.
                        if (attr != null) {
                          double amount;
                          // A non-numeric value becomes 0.0, while negative amounts are kept as
                          // parsed, so 'minecraft:generic.max_health:-2' gives -2.0.
                          try { amount = Double.parseDouble(valueStr.trim()); } catch (Exception ex) { amount = 0.0; }
                          parsed.add(new ParsedBenefit(trimmed, false, null, 0, attr, amount, uuid));
                          continue;
                        }
                        // Unknown id type -> skip
                        parsed.add(new ParsedBenefit(trimmed, true, null, 0, null, 0.0, uuid));
                    }
                    parsedGlobalBenefits = Collections.unmodifiableList(parsed);
                } catch (Exception ex) {
                    // Any exception during parsing discards the partial result, leaving an empty
                    // list rather than one shorter than globalBenefits.
                    parsedGlobalBenefits = Collections.emptyList();
                }

                // Check if global benefits changed and reconcile all online players
                try {
                    // On the first load oldBenefits is null, which counts as a change only when
                    // the new list is non-empty; later loads compare element by element, so merely
                    // reordering entries also counts as a change.
                    boolean benefitsChanged = (oldBenefits == null && globalBenefits != null && !globalBenefits.isEmpty()) ||
                                              (oldBenefits != null && !oldBenefits.equals(globalBenefits));
                    if (benefitsChanged) {
                        // When ServerLifecycleHooks reports no current server, no player is
                        // reconciled for this load.
                        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                        if (server != null) {
                            PlayerProgressionData data = GlobalPlayerProgressionData.get(server).data();
                            // Each ServerPlayer from server.m_6846_().m_11314_() is reconciled
                            // against the single PlayerProgressionData from
                            // GlobalPlayerProgressionData; parsedGlobalBenefits has already been
                            // replaced by the time this runs.
                            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                                // A failure for one player is swallowed so the remaining players
                                // are still reconciled.
                                try { data.reconcileGlobalBenefitsForPlayer(sp); } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception ignored) {}

                // Global progress bar type (server-side config)
                String oldBarType = globalRankProgressBarType;
                // Null or empty values become 'S'; any other string, including lowercase 's' or
                // 'x', is stored as read.
                try {
                    globalRankProgressBarType = GLOBAL_RANK_PROGRESS_BAR_TYPE_VALUE.get();
                    if (globalRankProgressBarType == null || globalRankProgressBarType.isEmpty()) {
                        globalRankProgressBarType = "S";
                    }
                } catch (Exception ignored) {
                    globalRankProgressBarType = "S";
                }

                // If the bar type changed, reconcile all online players
                try {
                    // Compared case-insensitively and only when a previous value exists, so a
                    // first load never reconciles here and a change from 's' to 'S' does not
                    // either; if both benefits and bar type changed, each player is reconciled
                    // twice in one load.
                    if (oldBarType != null && !oldBarType.equalsIgnoreCase(globalRankProgressBarType)) {
                        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                        if (server != null) {
                            PlayerProgressionData data = GlobalPlayerProgressionData.get(server).data();
                            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                                try { data.reconcileGlobalBenefitsForPlayer(sp); } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Values wrapped in try fall back to fixed values if reading throws: cycling true,
            // sprite 'vanilla', lowEndMode false, preview true, scale 100 and marquee multiplier
            // 1.5.
            case CLIENT -> {
            // Client-side configs (player-specific)
            hideZeroKillEntities = HIDE_ZERO_KILL_ENTITIES_VALUE.get();
            hideNoRankEntities = HIDE_NO_RANK_ENTITIES_VALUE.get();
            forceObfuscation = FORCE_OBFUSCATION.get();
            hideUndiscovered = HIDE_UNDISCOVERED_VALUE.get();
            debugMode = DEBUG_MODE.get();
            showChallenges = SHOW_CHALLENGES.get();
            try { enableGlobalRankProgressBarCycling = ENABLE_GLOBAL_RANK_PROGRESS_BAR_CYCLING.get(); } catch (Exception ignored) { enableGlobalRankProgressBarCycling = true; }
            try {
                progressBarSpriteSource = PROGRESS_BAR_SPRITE_SOURCE_VALUE.get();
                if (progressBarSpriteSource == null || progressBarSpriteSource.isEmpty()) progressBarSpriteSource = "vanilla";
            } catch (Exception ignored) { progressBarSpriteSource = "vanilla"; }
            enableKeybind = ENABLE_KEYBIND_VALUE.get();
            try { lowEndMode = LOW_END_MODE.get(); } catch (Exception ignored) { lowEndMode = false; }
            try { lowEndEntityPreview = LOW_END_ENTITY_PREVIEW.get(); } catch (Exception ignored) { lowEndEntityPreview = true; }
            try { guiMaxEntityScale = GUI_MAX_ENTITY_SCALE.get(); } catch (Exception ignored) { guiMaxEntityScale = 100; }
            try { lowEndMarqueeIntervalMultiplier = LOW_END_MARQUEE_INTERVAL_MULTIPLIER.get(); } catch (Exception ignored) { lowEndMarqueeIntervalMultiplier = 1.5; }
            // Use DistExecutor to ensure client-side code only runs on client
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // refreshBestiaryScreen is referenced only inside the inner supplier, which
                // DistExecutor calls on the client dist, so this client-only method is not touched
                // on a dedicated server.
                refreshBestiaryScreen();
            });
        }
    }
    }
    
    /**
     * Replaces an open BestiaryScreen with a fresh instance so it is constructed again after the
     * client values change; nothing happens when f_91080_ holds any other screen or is null.
     */
    @OnlyIn(Dist.CLIENT)
    private static void refreshBestiaryScreen() {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ instanceof BestiaryScreen) {
                // The swap is handed to minecraft.execute so the screen change goes through
                // Minecraft's own executor.
                minecraft.execute(() -> {
                    minecraft.m_91152_(new BestiaryScreen());
                });
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            LogUtils.getLogger().error("Error refreshing bestiary screen: {}", e.getMessage());
        }
    }

    // --- Setters (cache values and try to persist via ForgeConfigSpec.ConfigValue.set) ---
    public static void setEnableProgressionSystem(boolean v) {
        // Each setter writes the spec value first and assigns the cached field only if set
        // returns, so a throwing set leaves the field unchanged; errors are swallowed, and no
        // setter reruns onLoad's normalization or player reconciliation.
        try { ENABLE_PROGRESSION_SYSTEM.set(v); enableProgressionSystem = v; } catch (Throwable ignored) {}
    }

    public static void setProgressionSystemType(String v) {
        // No check here limits v to kills, ranks or sighting.
        try { PROGRESSION_SYSTEM_TYPE_VALUE.set(v); progressionSystemType = v; } catch (Throwable ignored) {}
    }

    public static void setEsMode(String v) { try { ES_MODE_VALUE.set(v); esMode = v; } catch (Throwable ignored) {} }

    public static void setSpawnLocationThreshold(int v) {
        try { SPAWN_LOCATION_THRESHOLD_VALUE.set(v); spawnLocationThreshold = v; } catch (Throwable ignored) {}
    }

    public static void setLootIconThreshold(int v) {
        try { LOOT_ICON_THRESHOLD_VALUE.set(v); lootIconThreshold = v; } catch (Throwable ignored) {}
    }

    public static void setLootChanceThreshold(int v) {
        try { LOOT_CHANCE_THRESHOLD_VALUE.set(v); lootChanceThreshold = v; } catch (Throwable ignored) {}
    }

    public static void setAdvancedAttributesThreshold(int v) {
        try { ADVANCED_ATTRIBUTES_THRESHOLD_VALUE.set(v); advancedAttributesThreshold = v; } catch (Throwable ignored) {}
    }

    public static void setDescriptionThreshold(int v) {
        try { DESCRIPTION_THRESHOLD_VALUE.set(v); descriptionThreshold = v; } catch (Throwable ignored) {}
    }

    public static void setMobTypeChipKillsThreshold(int v) { try { MOB_TYPE_CHIP_KILLS_THRESHOLD_VALUE.set(v); mobTypeChipKillsThreshold = v; } catch (Throwable ignored) {} }
    public static void setMobTypeChipRank(String v) { try { MOB_TYPE_CHIP_RANK_VALUE.set(v); mobTypeChipRank = v; } catch (Throwable ignored) {} }

    public static void setRankKillChance(double v) {
        try { RANK_KILL_CHANCE_VALUE.set(v); rankKillChance = v; } catch (Throwable ignored) {}
    }

    public static void setRankFeedChance(double v) {
        try { RANK_FEED_CHANCE_VALUE.set(v); rankFeedChance = v; } catch (Throwable ignored) {}
    }

    public static void setRankHitChance(double v) {
        try { RANK_HIT_CHANCE_VALUE.set(v); rankHitChance = v; } catch (Throwable ignored) {}
    }

    public static void setRankTradeChance(double v) {
        try { RANK_TRADE_CHANCE_VALUE.set(v); rankTradeChance = v; } catch (Throwable ignored) {}
    }

    public static void setCommandRolls(double v) {
        try { COMMAND_ROLLS_VALUE.set(v); commandRolls = v; } catch (Throwable ignored) {}
    }

    public static void setBossRankMultiplier(double v) {
        try { BOSS_RANK_MULTIPLIER_VALUE.set(v); bossRankMultiplier = v; } catch (Throwable ignored) {}
    }

    public static void setAllowObservationChanceRolls(boolean v) {
        try { ALLOW_OBSERVATION_CHANCE_ROLLS.set(v); allowObservationChanceRolls = v; } catch (Throwable ignored) {}
    }

    public static void setSpawnLocationRank(String v) {
        try { SPAWN_LOCATION_RANK_VALUE.set(v); spawnLocationRank = v; } catch (Throwable ignored) {}
    }

    public static void setLootIconRank(String v) {
        try { LOOT_ICON_RANK_VALUE.set(v); lootIconRank = v; } catch (Throwable ignored) {}
    }

    public static void setLootChanceRank(String v) {
        try { LOOT_CHANCE_RANK_VALUE.set(v); lootChanceRank = v; } catch (Throwable ignored) {}
    }

    public static void setAdvancedAttributesRank(String v) {
        try { ADVANCED_ATTRIBUTES_RANK_VALUE.set(v); advancedAttributesRank = v; } catch (Throwable ignored) {}
    }

    public static void setDescriptionRank(String v) {
        try { DESCRIPTION_RANK_VALUE.set(v); descriptionRank = v; } catch (Throwable ignored) {}
    }

    public static void setPointsEToD(int v) { try { POINTS_E_TO_D_VALUE.set(v); pointsEToD = v; } catch (Throwable ignored) {} }
    public static void setPointsDToC(int v) { try { POINTS_D_TO_C_VALUE.set(v); pointsDToC = v; } catch (Throwable ignored) {} }
    public static void setPointsCToB(int v) { try { POINTS_C_TO_B_VALUE.set(v); pointsCToB = v; } catch (Throwable ignored) {} }
    public static void setPointsBToA(int v) { try { POINTS_B_TO_A_VALUE.set(v); pointsBToA = v; } catch (Throwable ignored) {} }
    public static void setPointsAToS(int v) { try { POINTS_A_TO_S_VALUE.set(v); pointsAToS = v; } catch (Throwable ignored) {} }

    public static void setPointsKill(int v) { try { POINTS_KILL_VALUE.set(v); pointsKill = v; } catch (Throwable ignored) {} }
    public static void setPointsFeed(int v) { try { POINTS_FEED_VALUE.set(v); pointsFeed = v; } catch (Throwable ignored) {} }
    public static void setPointsHit(int v) { try { POINTS_HIT_VALUE.set(v); pointsHit = v; } catch (Throwable ignored) {} }
    public static void setPointsTrade(int v) { try { POINTS_TRADE_VALUE.set(v); pointsTrade = v; } catch (Throwable ignored) {} }
    public static void setPointsBreed(int v) { try { POINTS_BREED_VALUE.set(v); pointsBreed = v; } catch (Throwable ignored) {} }
    public static void setPointsObserve(int v) { try { POINTS_OBSERVE_VALUE.set(v); pointsObserve = v; } catch (Throwable ignored) {} }
    public static void setPointsTame(int v) { try { POINTS_TAME_VALUE.set(v); pointsTame = v; } catch (Throwable ignored) {} }
    public static void setPointsSpecialBiome(int v) { try { POINTS_SPECIAL_BIOME_VALUE.set(v); pointsSpecialBiome = v; } catch (Throwable ignored) {} }
    public static void setPointsBossMultiplier(double v) { try { POINTS_BOSS_MULTIPLIER_VALUE.set(v); pointsBossMultiplier = v; } catch (Throwable ignored) {} }
    
    public static void setEnableProgressiveRankDifficulty(boolean v) {
        try { ENABLE_PROGRESSIVE_RANK_DIFFICULTY_VALUE.set(v); enableProgressiveRankDifficulty = v; } catch (Throwable ignored) {}
    }
    
    public static void setRankDDifficultyMultiplier(double v) {
        try { RANK_D_DIFFICULTY_MULTIPLIER_VALUE.set(v); rankDDifficultyMultiplier = v; } catch (Throwable ignored) {}
    }
    
    public static void setRankCDifficultyMultiplier(double v) {
        try { RANK_C_DIFFICULTY_MULTIPLIER_VALUE.set(v); rankCDifficultyMultiplier = v; } catch (Throwable ignored) {}
    }
    
    public static void setRankBDifficultyMultiplier(double v) {
        try { RANK_B_DIFFICULTY_MULTIPLIER_VALUE.set(v); rankBDifficultyMultiplier = v; } catch (Throwable ignored) {}
    }
    
    public static void setRankADifficultyMultiplier(double v) {
        try { RANK_A_DIFFICULTY_MULTIPLIER_VALUE.set(v); rankADifficultyMultiplier = v; } catch (Throwable ignored) {}
    }
    
    public static void setRankSDifficultyMultiplier(double v) {
        try { RANK_S_DIFFICULTY_MULTIPLIER_VALUE.set(v); rankSDifficultyMultiplier = v; } catch (Throwable ignored) {}
    }

    public static void setRankEWeight(int v) {
        try { RANK_E_WEIGHT_VALUE.set(v); rankEWeight = v; } catch (Throwable ignored) {}
    }

    public static void setRankDWeight(int v) {
        try { RANK_D_WEIGHT_VALUE.set(v); rankDWeight = v; } catch (Throwable ignored) {}
    }

    public static void setRankCWeight(int v) {
        try { RANK_C_WEIGHT_VALUE.set(v); rankCWeight = v; } catch (Throwable ignored) {}
    }

    public static void setRankBWeight(int v) {
        try { RANK_B_WEIGHT_VALUE.set(v); rankBWeight = v; } catch (Throwable ignored) {}
    }

    public static void setRankAWeight(int v) {
        try { RANK_A_WEIGHT_VALUE.set(v); rankAWeight = v; } catch (Throwable ignored) {}
    }

    public static void setRankSWeight(int v) {
        try { RANK_S_WEIGHT_VALUE.set(v); rankSWeight = v; } catch (Throwable ignored) {}
    }
    
    // Anti-exploit setters
    public static void setEnableCheeseDetection(boolean v) {
        try { ENABLE_CHEESE_DETECTION.set(v); enableCheeseDetection = v; } catch (Throwable ignored) {}
    }

    public static void setMonsterCategories(List<String> v) {
    // The cached list is a copy of v, so later changes the caller makes to v do not reach
    // monsterCategories; the other list setters below behave the same way.
    try { MONSTER_CATEGORIES_VALUE.set(v); monsterCategories = new ArrayList<>(v); } catch (Throwable ignored) {}
    }

    public static void setEntityBlacklist(List<String> v) {
    try { ENTITY_BLACKLIST_VALUE.set(v); entityBlacklist = new ArrayList<>(v); } catch (Throwable ignored) {}
    }

    public static void setEntityIncludeList(List<String> v) {
    try { ENTITY_INCLUDELIST_VALUE.set(v); entityIncludeList = new ArrayList<>(v); } catch (Throwable ignored) {}
    }

    public static void setInitialLootSampleBatches(int v) {
        try { INITIAL_LOOT_SAMPLE_BATCHES_VALUE.set(v); initialLootSampleBatches = v; } catch (Throwable ignored) {}
    }

    public static void setPrewarmLootCacheOnStart(boolean v) {
        try { PREWARM_LOOT_CACHE_ON_START_VALUE.set(v); prewarmLootCacheOnStart = v; } catch (Throwable ignored) {}
    }
    public static void setPrewarmMaxEntitiesPerTick(int v) {
        try { PREWARM_MAX_ENTITIES_PER_TICK_VALUE.set(v); prewarmMaxEntitiesPerTick = v; } catch (Throwable ignored) {}
        }
    public static void setEnableLootJsonInspectionFallback(boolean v) {
        try { ENABLE_LOOT_JSON_INSPECTION_FALLBACK_VALUE.set(v); enableLootJsonInspectionFallback = v; } catch (Throwable ignored) {}
    }
    public static void setEnableGlobalLootModifierSupplement(boolean v) {
        try { ENABLE_GLOBAL_LOOT_MODIFIER_SUPPLEMENT_VALUE.set(v); enableGlobalLootModifierSupplement = v; } catch (Throwable ignored) {}
    }

    public static void setEnableDynamicDropTracking(boolean v) { try { ENABLE_DYNAMIC_DROP_TRACKING_VALUE.set(v); enableDynamicDropTracking = v; } catch (Throwable ignored) {} }
    public static void setDynamicDropSampleSize(int v) { try { DYNAMIC_DROP_SAMPLE_SIZE_VALUE.set(v); dynamicDropSampleSize = v; } catch (Throwable ignored) {} }
    public static void setDynamicDropWeight(double v) { try { DYNAMIC_DROP_WEIGHT_VALUE.set(v); dynamicDropWeight = v; } catch (Throwable ignored) {} }
    public static void setIgnoreModifiedDropEvents(boolean v) { try { IGNORE_MODIFIED_DROP_EVENTS_VALUE.set(v); ignoreModifiedDropEvents = v; } catch (Throwable ignored) {} }
    public static void setModifiedDropEnchantments(List<String> v) { try { MODIFIED_DROP_ENCHANTMENTS_VALUE.set(v); modifiedDropEnchantments = new ArrayList<>(v); } catch (Throwable ignored) {} }

    public static void setHideUndiscovered(boolean v) {
        try { HIDE_UNDISCOVERED_VALUE.set(v); hideUndiscovered = v; } catch (Throwable ignored) {}
    }

    // Client-side filter setters
    public static void setHideZeroKillEntities(boolean v) {
        try { HIDE_ZERO_KILL_ENTITIES_VALUE.set(v); hideZeroKillEntities = v; } catch (Throwable ignored) {}
    }

    public static void setHideNoRankEntities(boolean v) {
        try { HIDE_NO_RANK_ENTITIES_VALUE.set(v); hideNoRankEntities = v; } catch (Throwable ignored) {}
    }

    public static void setForceObfuscation(boolean v) {
        try { FORCE_OBFUSCATION.set(v); forceObfuscation = v; } catch (Throwable ignored) {}
    }

    public static void setEnableKeybind(boolean v) {
        try { ENABLE_KEYBIND_VALUE.set(v); enableKeybind = v; } catch (Throwable ignored) {}
    }
    public static void setDebugMode(boolean v) {
        try { DEBUG_MODE.set(v); debugMode = v; } catch (Throwable ignored) {}
    }
    public static void setShowChallenges(boolean v) {
        try { SHOW_CHALLENGES.set(v); showChallenges = v; } catch (Throwable ignored) {}
    }
    /**
     * Unlike onLoad, the list is cached as given, with no filtering, sorting or deduplication, so
     * [100, 50] stays [100, 50] until the next load normalizes it.
     */
    public static void setGlobalSRankThresholds(List<Integer> v) {
        try { GLOBAL_S_RANK_THRESHOLDS_VALUE.set(v); globalSRankThresholds = new ArrayList<>(v); } catch (Throwable ignored) {}
    }
    /**
     * The string is cached as given; the empty-to-'S' fallback and the reconcile on a type change
     * happen only in onLoad.
     */
    public static void setGlobalRankProgressBarType(String v) {
        try { GLOBAL_RANK_PROGRESS_BAR_TYPE_VALUE.set(v); globalRankProgressBarType = v; } catch (Throwable ignored) {}
    }
    public static void setEnableGlobalRankProgressBarCycling(boolean v) {
        try { ENABLE_GLOBAL_RANK_PROGRESS_BAR_CYCLING.set(v); enableGlobalRankProgressBarCycling = v; } catch (Throwable ignored) {}
    }
    public static void setProgressBarSpriteSource(String v) {
        try { PROGRESS_BAR_SPRITE_SOURCE_VALUE.set(v); progressBarSpriteSource = v; } catch (Throwable ignored) {}
    }
    public static void setLowEndMode(boolean v) {
        try { LOW_END_MODE.set(v); lowEndMode = v; } catch (Throwable ignored) {}
    }

    public static void setLowEndEntityPreview(boolean v) {
        try { LOW_END_ENTITY_PREVIEW.set(v); lowEndEntityPreview = v; } catch (Throwable ignored) {}
    }

    public static void setGuiMaxEntityScale(int v) {
        try { GUI_MAX_ENTITY_SCALE.set(v); guiMaxEntityScale = v; } catch (Throwable ignored) {}
    }

    public static void setLowEndMarqueeIntervalMultiplier(double v) {
        // The setter passes v straight to set and does no clamping of its own to the 1.0–5.0 range
        // defined for this value.
        try { LOW_END_MARQUEE_INTERVAL_MULTIPLIER.set(v); lowEndMarqueeIntervalMultiplier = v; } catch (Throwable ignored) {}
    }
}
