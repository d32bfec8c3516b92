package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.api.BestiaryRankChangedEvent;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.jalnevex.araxers_bestiary.network.ForgeNetwork;
import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Handles world-saved data for player ranks and progression.
 * (No live caches except one-tick ultra-light ones.)
 *
 * Stores player → entity kill/rank progression, plus observation flags.
 *
 * Also handles packet dispatch, threshold checks and ES point accumulation.
 *
 * Holds per-player bestiary progress. Maps are keyed by player UUID and then by the entity
 * registry id string.
 *
 * Manager for player progression data related to bestiary entities.
 *
 * Per-level progression store that also hosts static Forge event handlers. Each handler resolves
 * the data from the acting player's current level through getOrCreate.
 *
 * Per-level saved progression state, keyed by player UUID, with a static player-tick handler that
 * runs the daily Rank-X re-evaluation and the spyglass observation counter.
 *
 * Static handlers look up this data through getOrCreate for the player's level on each event.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {

    /**
     * Back-reference set by attachToGlobal. When set, m_77762_ repeats its call on this owner, so
     * edits made on this instance also flag the owning GlobalPlayerProgressionData. m_7176_ does
     * not write it and load does not set it, so a freshly loaded instance stays unattached until
     * attachToGlobal runs.
     */
    private transient GlobalPlayerProgressionData globalOwner;

    /**
     * Package-private, so only code in this package can bind the owner. A later call replaces the
     * earlier owner, and passing null turns the forwarding off again.
     */
    void attachToGlobal(GlobalPlayerProgressionData owner) {
        globalOwner = owner;
    }

    // Marking this data dirty also marks the owning global data dirty.
    @Override
    public void m_77762_() {
        // The inherited behaviour runs on this instance first. The owner then gets the same call,
        // and the null check keeps unattached instances, such as one just built by load, working
        // on their own.
        super.m_77762_();
        if (globalOwner != null) {
            globalOwner.m_77762_();
        }
    }

    /**
     * Folds another instance's persisted maps into this one, player by player and entity by
     * entity, keeping for each kind of value whichever side represents more progress: the larger
     * count, the higher rank, the OR of flags, the earliest S day, the latest session day, and the
     * union of sets. Live-only maps, elite streaks, and the global benefit index and disabled maps
     * are not touched. A null other does nothing, and contextLevel is not read.
     */
    public void mergeFrom(PlayerProgressionData other, ServerLevel contextLevel) {
        if (other == null) return;
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerKillCounts.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerKillCounts.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                // Counts take the larger value rather than the sum, so merging the same data twice
                // does not double them. Example: 3 kills here and 5 in other leave 5, and merging
                // other again still leaves 5.
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, String>> pe : other.playerEntityRanks.entrySet()) {
            UUID player = pe.getKey();
            Map<String, String> target = this.playerEntityRanks.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, String> e : pe.getValue().entrySet()) {
                // A missing rank defaults to "". Any incoming rank that compareRanks places above
                // the stored one replaces it, while an equal rank keeps this side's value.
                String cur = target.getOrDefault(e.getKey(), "");
                if (RankUtils.compareRanks(e.getValue(), cur) > 0) {
                    target.put(e.getKey(), e.getValue());
                }
            }
        }
        for (Map.Entry<UUID, Map<String, Boolean>> pe : other.playerNewEntities.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Boolean> target = this.playerNewEntities.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Boolean> e : pe.getValue().entrySet()) {
                // The OR keeps a flag true when either side has it true, so a merge can set a new,
                // observed or fully discovered mark but never clear one.
                target.merge(e.getKey(), e.getValue(), (a, b) -> a || b);
            }
        }
        for (Map.Entry<UUID, Map<String, Boolean>> pe : other.playerSpyglassObservedEntities.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Boolean> target = this.playerSpyglassObservedEntities.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Boolean> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), (a, b) -> a || b);
            }
        }
        for (Map.Entry<UUID, Map<String, Boolean>> pe : other.playerFullyDiscoveredEntities.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Boolean> target = this.playerFullyDiscoveredEntities.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Boolean> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), (a, b) -> a || b);
            }
        }
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerRankXPoints.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerRankXPoints.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                // The larger Rank-X total wins. The per-challenge breakdown below is merged
                // separately, so the two can come from different sides.
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerESPoints.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerESPoints.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Map<String, Integer>>> pe : other.playerRankXChallengePoints.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Map<String, Integer>> target = this.playerRankXChallengePoints.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Map<String, Integer>> perEntity : pe.getValue().entrySet()) {
                Map<String, Integer> tEntity = target.computeIfAbsent(perEntity.getKey(), k -> new HashMap<>());
                for (Map.Entry<String, Integer> ch : perEntity.getValue().entrySet()) {
                    // Per-challenge points merge at the innermost level. Example: here observe 4
                    // and kill 0; other observe 2 and kill 6; result observe 4 and kill 6.
                    tEntity.merge(ch.getKey(), ch.getValue(), Integer::max);
                }
            }
        }
        for (Map.Entry<UUID, Map<String, Long>> pe : other.playerSReachedDay.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Long> target = this.playerSReachedDay.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Long> e : pe.getValue().entrySet()) {
                // Long::min keeps the earliest S day. An earlier day makes today minus sDay
                // larger, so the days-since-S gate in evaluateRankXUnlock is the easiest to pass.
                target.merge(e.getKey(), e.getValue(), Long::min);
            }
        }
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerSessionsSinceS.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerSessionsSinceS.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                // The larger session count wins, matching how counts are merged above.
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Long>> pe : other.playerLastSessionDay.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Long> target = this.playerLastSessionDay.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Long> e : pe.getValue().entrySet()) {
                // Long::max keeps the most recent session day. A session on that day has already
                // been counted, so registerRankXSessionInteraction will not count that day again.
                target.merge(e.getKey(), e.getValue(), Long::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Set<String>>> pe : other.playerBiomesSeenForEntity.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Set<String>> target = this.playerBiomesSeenForEntity.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Set<String>> e : pe.getValue().entrySet()) {
                Set<String> set = target.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                // Biome sets are unioned. Example: {plains} here and {plains, desert} in other
                // give {plains, desert}, and biome_diversity awards already credited are not
                // changed by this.
                set.addAll(e.getValue());
            }
        }
        for (Map.Entry<UUID, Map<String, Set<String>>> pe : other.playerRankXObservedInstances.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Set<String>> target = this.playerRankXObservedInstances.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Set<String>> e : pe.getValue().entrySet()) {
                Set<String> set = target.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                // Observed instance UUIDs are unioned, so an individual counted on either side is
                // not credited again for observe.
                set.addAll(e.getValue());
            }
        }
        // One m_77762_ after all loops covers every change, and it runs even when other held
        // nothing.
        this.m_77762_();
    }

    // playerUUID -> (entityTypeKey -> total Rank-X points)
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();
    /**
     * Per player, per entity id, per challenge id: the points credited so far for that challenge.
     * awardRankXChallengeInternal compares these against each challenge's cap. An entry keeps its
     * full credited value even when the total in playerRankXPoints was clamped at the target.
     */
    private final Map<UUID, Map<String, Map<String, Integer>>> playerRankXChallengePoints = new HashMap<>();

    /**
     * Day number from getCurrentDay on which each entity first reached S. markSReachedIfNewAll
     * writes it once; backfillSReachedDayIfMissing and evaluateRankXUnlock fill gaps for entities
     * already at S. The X unlock's days-since-S gate and session counting both measure from it.
     */
    private final Map<UUID, Map<String, Long>> playerSReachedDay = new HashMap<>();
    /**
     * Number of distinct days with a session interaction after S. It is reset to 0 when S is
     * reached, and registerRankXSessionInteraction raises it at most once per day per entity.
     */
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    /**
     * The last day that counted as a session, compared with today to decide whether an interaction
     * opens a new one. markSReachedIfNewAll removes it, so the first interaction after reaching S
     * always counts.
     */
    private final Map<UUID, Map<String, Long>> playerLastSessionDay = new HashMap<>();
    // per-entity biome diversity tracking: entityId -> Set<biomeIds>
    private final Map<UUID, Map<String, Set<String>>> playerBiomesSeenForEntity = new HashMap<>();

    // logger
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "araxers_bestiary_progression";

    // Player ES points per entity type: playerUUID -> (entityTypeId -> points)
    private final Map<UUID, Map<String, Integer>> playerESPoints = new HashMap<>();

    // Player kill count data: playerUUID -> (entityTypeId -> kills)
    private final Map<UUID, Map<String, Integer>> playerKillCounts = new HashMap<>();
    /**
     * Per player, entity id to rank string. getRank returns "" both for a stored "" and for a
     * missing entry, and every ordering test on these values goes through RankUtils.compareRanks.
     */
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();

    // Player new entities data: playerUUID -> (entityTypeId -> isNew)
    private final Map<UUID, Map<String, Boolean>> playerNewEntities = new HashMap<>();
    /**
     * Set to true once the observation loop completes for a type in non-sighting modes, or as a
     * side effect of full discovery. removeSpyglassObserved stores false instead of deleting, and
     * the sync packet sends only true entries.
     */
    private final Map<UUID, Map<String, Boolean>> playerSpyglassObservedEntities = new HashMap<>();

    // Player fully discovered entities: playerUUID -> (entityTypeId -> isFullyDiscovered)
    private final Map<UUID, Map<String, Boolean>> playerFullyDiscoveredEntities = new HashMap<>();
    /**
     * Live counters for the observation loop, keyed by player, then by the watched entity's own
     * UUID, then by its type id. m_7176_ does not write them, and they are dropped for the player
     * whenever scoping stops, so looking away restarts the count.
     */
    private final Map<UUID, Map<UUID, Map<String, Integer>>> playerEntityObservationTicks = new HashMap<>();
    /**
     * Day on which the daily Rank-X sweep in onPlayerTick last finished for each player. It is
     * neither written by m_7176_ nor merged, so a freshly loaded instance runs the sweep again on
     * the player's first qualifying tick.
     */
    private final Map<UUID, Long> playerLastRankXEvalDay = new HashMap<>();
    // Tracks kill streaks per entity type (used by elite_streak_* challenges)
    private final Map<UUID, Map<String, Integer>> playerEliteStreakCounts = new HashMap<>();
    // RankX Observe challenge: per-player tracking of observed entity instances (UUID strings)
    private final Map<UUID, Map<String, Set<String>>> playerRankXObservedInstances = new HashMap<>(); // playerUUID -> entityId -> Set<entityInstanceUUID>
    // Session-only trackers for util_unique_interaction (distinct interaction keys per entity type)
    private final transient Map<UUID, Map<String, Set<String>>> sessionUtilUniqueInteractions = new HashMap<>();
    // Session-only trackers for non_lethal_interaction (tame/lead/feed) - each key counted once per entity type per session
    private final transient Map<UUID, Map<String, Set<String>>> sessionNonLethalInteractions = new HashMap<>();

    // Game time at which each player was last damaged
    private final transient Map<UUID, Long> playerLastDamageGameTime = new HashMap<>();

    // Proximity survival tracking (accumulate ticks when near same entity type without taking damage)
    private final transient Map<UUID, Map<String, Integer>> playerProximityTicks = new HashMap<>();
    /**
     * Day whose sweep is currently in progress for each player. Together with
     * playerDailyRankXEvalCursor it lets onPlayerTick resume a partly finished sweep on later
     * ticks instead of restarting it.
     */
    private final transient Map<UUID, Long> playerDailyRankXEvalProcessingDay = new HashMap<>();
    /**
     * Index into RANKX_TYPES where the next sweep batch starts. It is removed once the sweep
     * reaches the end of the list.
     */
    private transient final Map<UUID, Integer> playerDailyRankXEvalCursor = new HashMap<>();
    // Track an encounter start tick for "defeat_no_hit" (no damage since encounter start)
    private final transient Map<UUID, Map<String, Long>> playerEncounterStartTicks = new HashMap<>();

    /* =========================
       Ultra-light live state (NOT saved)
       Only for single-tick transitions.
       ========================= */

    // Marks that S was just set for (player, entityType) in this exact tick.
    // This prevents biome diversity from updating during the same tick as S lock.
    private final transient Map<UUID, Map<String, Long>> playerSJustReachedTick = new HashMap<>();
    /**
     * Per player, cheese token to the m_46467_ value of its last use. onRightClickBlock writes the
     * tokens "beds", "end_crystals" and "respawn_anchors"; a token only blocks no_cheese_clear if
     * the entity's disallowed list spells it exactly the same way.
     */
    private transient final Map<UUID, Map<String, Long>> playerLastCheeseUseTicks = new HashMap<>();
    /**
     * Per player, entity id to the m_46467_ value of the most recent completed observation of that
     * type. observedRecentlyBeforeKill reads it.
     */
    private transient final Map<UUID, Map<String, Long>> playerObservedBeforeFightTick = new HashMap<>();
    /**
     * Window for usedDisallowedCheeseRecently. A use counts while now minus last is at most 6000:
     * a use at 10000 still blocks no_cheese_clear at 16000 but not at 16001.
     */
    private static final int RANKX_CHEESE_WINDOW_TICKS = 6000;
    /**
     * Window for observe_before_fight. An observation stamped at 50000 qualifies kills up to 62000
     * inclusive.
     */
    private static final int RANKX_OBS_BEFORE_WINDOW_TICKS = 12000;
    // Track when we last observed the client actively scoping (gating) per player, in server game time
    private final transient Map<UUID, Long> playerLastClientScopingTick = new HashMap<>();

    // Selected global S-rank benefit index per player (highest threshold index reached)
    private final Map<UUID, Integer> playerGlobalBenefitIndex = new HashMap<>();
    /**
     * Tier indices the player has switched off through setBenefitDisabled. Reconcile skips these
     * when applying and strips their attribute modifiers. m_7176_ writes the set as an int list,
     * and the sync packet sends it to the client.
     */
    private final Map<UUID, Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    /**
     * Static cache of PrecomputedRX per entity type, shared by every instance. ConcurrentHashMap
     * makes computeIfAbsent atomic per key if several threads ask for the same type.
     */
    private static final Map<net.minecraft.world.entity.EntityType<?>, PrecomputedRX> RX_PRECOMP = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * precomputeRX runs only when the type has no entry yet. Later calls return the stored object,
     * including EMPTY when the first build threw.
     */
    private static PrecomputedRX getPrecomputedRX(net.minecraft.world.entity.EntityType<?> et) {
        return RX_PRECOMP.computeIfAbsent(et, PlayerProgressionData::precomputeRX);
    }

    /**
     * Scans the type's Rank-X challenge list once and turns recognised ids into flags, so
     * evaluateRankXKillChallenges can test booleans on each kill instead of searching the list.
     * Unrecognised ids are ignored, ids starting with elite_streak_ contribute their numeric
     * suffix, and a missing config or any exception yields EMPTY.
     */
    private static PrecomputedRX precomputeRX(net.minecraft.world.entity.EntityType<?> et) {
        try {
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
            var cfg = attrs != null ? attrs.rankX() : null;
            if (cfg == null) {
                return PrecomputedRX.EMPTY;
            }
            boolean defeatNoHit = false;
            boolean noArmorNoShield = false;
            boolean perEntityCount = false;
            boolean cleanClear = false;
            boolean noCheeseClear = false;
            boolean observeBeforeFight = false;
            boolean teamBonus = false;
            java.util.List<Integer> elite = new java.util.ArrayList<>();
            var list = cfg.getChallenges();
            if (list != null) {
                for (var ch : list) {
                    String id = ch.id();
                    if (id == null) continue;
                    switch (id) {
                        case "defeat_no_hit" -> defeatNoHit = true;
                        case "no_armor_no_shield_clear" -> noArmorNoShield = true;
                        case "per_entity_count" -> perEntityCount = true;
                        case "clean_clear" -> cleanClear = true;
                        case "no_cheese_clear" -> noCheeseClear = true;
                        case "observe_before_fight" -> observeBeforeFight = true;
                        case "team_bonus" -> teamBonus = true;
                        default -> {
                            // Example: elite_streak_5 contributes 5. A non-numeric suffix such as
                            // elite_streak_x throws NumberFormatException and is skipped without
                            // affecting the other challenges.
                            if (id.startsWith("elite_streak_")) {
                                try {
                                    int t = Integer.parseInt(id.substring("elite_streak_".length()));
                                    elite.add(t);
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                    }
                }
            }
            int[] eliteArr;
            if (elite.isEmpty()) {
                eliteArr = new int[0];
            } else {
                // Sorted ascending because evaluateRankXKillChallenges finds the current streak
                // with Arrays.binarySearch, which needs sorted input. Example: ids for 10 and 3
                // become [3, 10].
                elite.sort(Integer::compareTo);
                eliteArr = new int[elite.size()];
                for (int i = 0; i < elite.size(); i++) eliteArr[i] = elite.get(i);
            }
            // Copied into a HashSet for constant-time membership tests, then wrapped as
            // unmodifiable so the cached object cannot be changed through it.
            java.util.Set<String> disallowedSet = new java.util.HashSet<>(cfg.getDisallowedCheese());
            return new PrecomputedRX(defeatNoHit, noArmorNoShield, perEntityCount, cleanClear, noCheeseClear, observeBeforeFight, teamBonus, eliteArr, java.util.Collections.unmodifiableSet(disallowedSet));
        } catch (Exception ignored) {
            return PrecomputedRX.EMPTY;
        }
    }

    /**
     * Immutable snapshot of which kill-time challenges a type defines, plus its sorted
     * elite-streak thresholds and its disallowed cheese tokens. EMPTY answers false everywhere and
     * has no thresholds, so a type without Rank-X config skips every kill check.
     */
    private static final class PrecomputedRX {
        final boolean hasDefeatNoHit;
        final boolean hasNoArmorNoShieldClear;
        final boolean hasPerEntityCount;
        final boolean hasCleanClear;
        final boolean hasNoCheeseClear;
        final boolean hasObserveBeforeFight;
        final boolean hasTeamBonus;
        final int[] eliteStreakThresholds;
        final java.util.Set<String> disallowedCheeseSet;
        static final PrecomputedRX EMPTY = new PrecomputedRX(false,false,false,false,false,false,false,new int[0], java.util.Collections.emptySet());
        /**
         * Arguments a to g fill the seven flags in declaration order. All seven are booleans, so a
         * swapped argument still compiles; callers have to keep the order.
         */
        PrecomputedRX(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, int[] elite, java.util.Set<String> disallowed) {
            this.hasDefeatNoHit = a;
            this.hasNoArmorNoShieldClear = b;
            this.hasPerEntityCount = c;
            this.hasCleanClear = d;
            this.hasNoCheeseClear = e;
            this.hasObserveBeforeFight = f;
            this.hasTeamBonus = g;
            this.eliteStreakThresholds = elite;
            this.disallowedCheeseSet = disallowed;
        }
    }

    /**
     * Per type, challenge id to challenge, filled lazily by getChallengeFast so that awards avoid
     * repeated searches of the challenge list.
     */
    private static final Map<net.minecraft.world.entity.EntityType<?>, Map<String, RankXConfig.Challenge>> RX_CHALLENGE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Every registered entity type with a Rank-X config, built by ensureRankXTypesBuilt while null
     * and walked by index during the daily sweep. Declared volatile so that a list published by
     * one thread is seen complete by others.
     */
    private static volatile java.util.List<EntityType<?>> RANKX_TYPES = null;

    // ===== Proximity survival cache =====
    private static volatile Set<EntityType<?>> PROXIMITY_TYPES = null;

    /**
     * First fills the per-type map from the config's challenge list. On a miss it asks the
     * config's findChallenge and stores any hit under the requested id, so later lookups for that
     * id are served from the map. Null inputs, an absent config or any exception return null,
     * which every caller treats as the challenge not being defined.
     */
    private static RankXConfig.Challenge getChallengeFast(net.minecraft.world.entity.EntityType<?> et, String id) {
        if (et == null || id == null) return null;
        try {
            Map<String, RankXConfig.Challenge> map = RX_CHALLENGE_CACHE.computeIfAbsent(et, k -> {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(k);
                var cfg = attrs != null ? attrs.rankX() : null;
                Map<String, RankXConfig.Challenge> m = new HashMap<>();
                if (cfg != null && cfg.getChallenges() != null) {
                    for (var c : cfg.getChallenges()) {
                        if (c != null && c.id() != null) m.put(c.id(), c);
                    }
                }
                return m;
            });
            var ch = map.get(id);
            if (ch == null) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                var cfg = attrs != null ? attrs.rankX() : null;
                if (cfg != null) ch = cfg.findChallenge(id);
                if (ch != null) map.put(id, ch);
            }
            return ch;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stamps the token with the current m_46467_ value, overwriting the previous stamp. Null or
     * empty tokens are ignored, and any exception is swallowed so the calling event handler is not
     * interrupted by this bookkeeping.
     */
    private void markCheeseUsage(net.minecraft.server.level.ServerPlayer player, String token) {
        try {
            if (player == null || token == null || token.isEmpty()) return;
            long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
            Map<String, Long> per = playerLastCheeseUseTicks.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
            per.put(token, now);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when cheese detection is on and any token in the config's disallowed list has a
     * stamp no older than RANKX_CHEESE_WINDOW_TICKS. An empty list or no stamps for the player
     * means false.
     */
    private boolean usedDisallowedCheeseRecently(net.minecraft.server.level.ServerPlayer player, RankXConfig cfg) {
        if (player == null || cfg == null) return false;
        if (!Config.enableCheeseDetection) return false;
        java.util.List<String> dis = cfg.getDisallowedCheese();
        if (dis == null || dis.isEmpty()) return false;
        java.util.Map<String, Long> per = playerLastCheeseUseTicks.get(player.m_20148_());
        if (per == null || per.isEmpty()) return false;
        long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
        for (String token : dis) {
            Long last = per.get(token);
            if (last != null && (now - last) <= RANKX_CHEESE_WINDOW_TICKS) return true;
        }
        return false;
    }

    /**
     * Same test as the RankXConfig overload, run over the cached set; this is the version
     * evaluateRankXKillChallenges uses on each kill. Example: "beds" stamped at 1000, now 7000:
     * 7000 minus 1000 is 6000, which is within the window, so it still counts.
     */
    private boolean usedDisallowedCheeseRecently(net.minecraft.server.level.ServerPlayer player, PrecomputedRX pre) {
        if (player == null || pre == null) return false;
        if (!Config.enableCheeseDetection) return false;
        if (pre.disallowedCheeseSet == null || pre.disallowedCheeseSet.isEmpty()) return false;
        java.util.Map<String, Long> per = playerLastCheeseUseTicks.get(player.m_20148_());
        if (per == null || per.isEmpty()) return false;
        long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
        for (String token : pre.disallowedCheeseSet) {
            Long last = per.get(token);
            if (last != null && (now - last) <= RANKX_CHEESE_WINDOW_TICKS) return true;
        }
        return false;
    }

    /**
     * Stamps per entity type, not per individual, so watching one individual qualifies a kill of
     * any other of the same type within the window. A later observation overwrites the stamp and
     * so extends the window.
     */
    private void markObservedBeforeFight(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.entity.EntityType<?> entityType) {
        try {
            if (player == null || entityType == null) return;
            long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
            String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            Map<String, Long> per = playerObservedBeforeFightTick.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
            per.put(eid, now);
        } catch (Exception ignored) {
        }
    }

    /**
     * False when no stamp exists; otherwise true while now minus last is at most
     * RANKX_OBS_BEFORE_WINDOW_TICKS. The stamp is not consumed, so several kills inside one window
     * all qualify.
     */
    private boolean observedRecentlyBeforeKill(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.entity.EntityType<?> entityType) {
        try {
            if (player == null || entityType == null) return false;
            Map<String, Long> per = playerObservedBeforeFightTick.get(player.m_20148_());
            if (per == null) return false;
            String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            Long last = per.get(eid);
            if (last == null) return false;
            long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
            return (now - last) <= RANKX_OBS_BEFORE_WINDOW_TICKS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing player map or entity entry reads as 0. The key is the registry key string, the
     * same form used as a map key throughout this class.
     */
    public int getKillCount(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Integer> perPlayer = playerKillCounts.get(playerUUID);
        if (perPlayer == null) {
            return 0;
        }
        Integer val = perPlayer.get(entityId);
        return val == null ? 0 : val.intValue();
    }

    /**
     * Creates the player's map on the first kill, stores previous plus one and returns the new
     * value. Example: 0 becomes 1, which onEntityDeath uses to recognise a first kill.
     */
    public int incrementKillCount(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Integer> killCounts = this.playerKillCounts.computeIfAbsent(playerUUID, k -> new HashMap<>());
        int currentCount = killCounts.getOrDefault(entityId, 0).intValue();
        int newCount = currentCount + 1;
        killCounts.put(entityId, Integer.valueOf(newCount));
        this.m_77762_();
        LOGGER.debug("Incremented kill count for player {} and entity {}: now {}", new Object[]{playerUUID, entityId, Integer.valueOf(newCount)});
        return newCount;
    }

    /**
     * Returns "" rather than null when nothing is stored, so callers can call equals on the result
     * directly.
     */
    public String getRank(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, String> perPlayer = playerEntityRanks.get(playerUUID);
        if (perPlayer == null) {
            return "";
        } else {
            String val = perPlayer.get(entityId);
            return val == null ? "" : val;
        }
    }

    /**
     * Set a rank for a player and entity type
     */
    public void setRank(UUID playerUUID, EntityType<?> entityType, String rank) {
        // Anything RankUtils.isValidRank refuses leaves the stored rank untouched, and nothing is
        // posted or flagged.
        if (!RankUtils.isValidRank(rank)) {
            LOGGER.warn("Attempted to set invalid rank {} for player {} and entity {}", rank, playerUUID, entityType.m_20675_());
            return;
        }
        
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        // The old rank is read before the put so the change test and the posted event compare the
        // value before with the value after.
        String oldRank = getRank(playerUUID, entityType);
        Map<String, String> ranks = playerEntityRanks.computeIfAbsent(playerUUID, k -> new HashMap<>());
        ranks.put(entityId, rank);
        m_77762_();
        
        // If rank actually changed, post the change event and handle S/X transitions
        if (!Objects.equals(oldRank, rank)) {
            // The event and the S/X follow-ups need a live ServerPlayer, so for a player who is
            // not online the rank is stored but no event is posted and no S day is recorded on
            // this path.
            try {
                MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
                if (srv != null) {
                    ServerPlayer sp = srv.m_6846_().m_11259_(playerUUID);
                    if (sp != null) {
                        MinecraftForge.EVENT_BUS.post(new BestiaryRankChangedEvent(sp, entityType, oldRank, rank));

                        // If this rank transition crosses into S for the first time,
                        // immediately record it in the global SavedData.
                        try {
                            // oldIsS is true when this change moves from below S to S or above;
                            // crossesX is true when it moves from below X to X or above. For E to
                            // S only the first holds, for S to X only the second, and for A to X
                            // both hold.
                            boolean oldIsS = RankUtils.compareRanks(oldRank, "S") < 0 && RankUtils.compareRanks(rank, "S") >= 0;
                            boolean crossesX = RankUtils.compareRanks(oldRank, "X") < 0 && RankUtils.compareRanks(rank, "X") >= 0;
                            // markSReachedIfNewAll acts only when the new rank is exactly "S", so
                            // a jump from below S straight to X stores no S day here, although
                            // benefits are still reconciled.
                            if (oldIsS && sp.m_9236_() instanceof ServerLevel slvl) {
                                markSReachedIfNewAll(slvl, playerUUID, entityType, oldRank, rank);

                                // Apply global benefits immediately.
                                applyGlobalBenefitsIfEligible(sp);
                            } else if (crossesX && "X".equalsIgnoreCase(Config.globalRankProgressBarType)) {
                                // Crossed into X with an X-based global bar: apply immediately
                                applyGlobalBenefitsIfEligible(sp);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable means a failing event listener or S/X step cannot undo the
                // put above: the rank stays changed and only a warning is logged.
                LOGGER.warn("Failed to post BestiaryRankChangedEvent for player {} entity {}: {}", playerUUID, entityId, t.toString());
            }
        }
        
        LOGGER.debug("Set rank for player {} and entity {} to {}", playerUUID, entityId, rank);
    }

    /**
     * Clear Rank-X progression for a single player/entity.
     * This removes accumulated Rank-X points, per-challenge breakdowns, observed instances,
     * session counters (sessionsSinceS, lastSessionDay), biome diversity,
     * and elite streak counters so the player must rebuild Rank-X progression from scratch.
     */
    public void clearRankXForEntity(UUID playerUUID, EntityType<?> entityType) {
        // Each removal also drops the player's outer map once it becomes empty, so m_7176_ writes
        // no empty per-player sections. The rank, kill count, ES points and S day are left as they
        // are, so a player who is still at S starts collecting Rank-X points from zero with the
        // original S day.
        if (playerUUID == null || entityType == null) return;
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        Map<String, Integer> totalMap = playerRankXPoints.get(playerUUID);
        if (totalMap != null) {
            totalMap.remove(entityId);
            if (totalMap.isEmpty()) playerRankXPoints.remove(playerUUID);
        }

        Map<String, Map<String, Integer>> byEntity = playerRankXChallengePoints.get(playerUUID);
        if (byEntity != null) {
            byEntity.remove(entityId);
            if (byEntity.isEmpty()) playerRankXChallengePoints.remove(playerUUID);
        }

        Map<String, Set<String>> observed = playerRankXObservedInstances.get(playerUUID);
        if (observed != null) {
            observed.remove(entityId);
            if (observed.isEmpty()) playerRankXObservedInstances.remove(playerUUID);
        }

        Map<String, Set<String>> biomes = playerBiomesSeenForEntity.get(playerUUID);
        if (biomes != null) {
            biomes.remove(entityId);
            if (biomes.isEmpty()) playerBiomesSeenForEntity.remove(playerUUID);
        }

        Map<String, Integer> sessions = playerSessionsSinceS.get(playerUUID);
        if (sessions != null) {
            sessions.remove(entityId);
            if (sessions.isEmpty()) playerSessionsSinceS.remove(playerUUID);
        }

        Map<String, Long> lastDay = playerLastSessionDay.get(playerUUID);
        if (lastDay != null) {
            lastDay.remove(entityId);
            if (lastDay.isEmpty()) playerLastSessionDay.remove(playerUUID);
        }

        Map<String, Integer> streak = playerEliteStreakCounts.get(playerUUID);
        if (streak != null) {
            streak.remove(entityId);
            if (streak.isEmpty()) playerEliteStreakCounts.remove(playerUUID);
        }

        // Mark saved data dirty so changes persist
        m_77762_();
        LOGGER.info("Cleared Rank-X progression for player {} entity {}", playerUUID, entityId);
    }

    /**
     * Try to increase a player's rank with a chance to fail - delegates to RankUtils.
     */
    public String tryIncreaseRank(UUID playerUUID, EntityType<?> entityType, double chance, Entity entity) {
        // isPartiallyDiscovered is true only when the type was spyglass-observed but never killed.
        // It is passed with rollAssignedRank false to RankUtils, which decides the new rank.
        String currentRank = getRank(playerUUID, entityType);
        
        // Check if the entity has been spotted but not killed yet
        boolean isPartiallyDiscovered = isSpyglassObserved(playerUUID, entityType) && 
                getKillCount(playerUUID, entityType) == 0;
        
        // Delegate to static utility
        String newRank = RankUtils.tryIncreaseRank(currentRank, chance, entity, isPartiallyDiscovered, false);

        // If rank did not change, no further work required.
        if (currentRank.equals(newRank)) {
            // Returning early skips setRank, so no event, no S bookkeeping and no m_77762_ happen
            // when the roll changes nothing.
            return newRank;
        }

        // Apply the rank change (keeps persistence + event reconciliation).
        setRank(playerUUID, entityType, newRank);

        LOGGER.debug("Increased rank for player {} and entity {} from {} to {} (partially discovered: {})", playerUUID, entityType.m_20675_(), currentRank, newRank, isPartiallyDiscovered);
        return newRank;
    }

    /**
     * Get total accumulated Rank-X points for a player/entity.
     * Returns 0 if none accumulated (e.g., still below S).
     */
    public int getRankXPoints(UUID playerUUID, EntityType<?> entityType) {
        // A missing entry reads as 0. The temporary HashMap only serves as an empty default and is
        // never stored.
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        return playerRankXPoints
                .getOrDefault(playerUUID, new HashMap<>())
                .getOrDefault(entityId, 0);
    }

    // ------------------------
    // Rank-X: Challenge Awards
    // ------------------------

    /**
     * Core internal challenge award with one-tick guard, below-S guard, and CAP logic.
     * Accepts options to defer unlock evaluation (to batch-credit fast) or to silence logging (for bulk).
     */
    private boolean awardRankXChallengeInternal(ServerPlayer player, EntityType<?> entityType, String challengeId,
                                                boolean deferUnlock, boolean silentLog) {
        // Returns true only when points were actually credited. The guards run in this order:
        // progression enabled, Rank-X config and the challenge present, current rank at least S
        // and below X, and not the same tick in which S was set. deferUnlock lets batch callers
        // credit several challenges and run evaluateRankXUnlock once at the end; silentLog skips
        // the info log.
        if (player == null || entityType == null || challengeId == null) return false;
        if (!Config.enableProgressionSystem) return false;

        // Look up config for this entity and challenge
        EntityAttributes attrs = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig rx = (attrs != null) ? attrs.rankX() : null;
        if (rx == null) return false;

        RankXConfig.Challenge ch = getChallengeFast(entityType, challengeId);
        if (ch == null) return false;

        // Guard: ignore anything below S (never award below S)
        String rankNow = getRank(player.m_20148_(), entityType);
        if (RankUtils.compareRanks(rankNow, "S") < 0) return false;

        // Guard: stop awarding once at or above X (prevents overshoot beyond max)
        if (RankUtils.compareRanks(rankNow, "X") >= 0) return false;

        // Guard: ignore during the same tick as S was just reached
        ServerLevel level = (ServerLevel) player.m_9236_();
        if (isSJustReachedThisTick(level, player.m_20148_(), entityType)) {
            LOGGER.debug("[RankX] Suppressing '{}' challenge award for {} during S-transition tick",
                    challengeId, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            return false;
        }

        UUID playerUUID = player.m_20148_();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Per-challenge cap handling:
        Map<String, Map<String, Integer>> byEntity =
                playerRankXChallengePoints.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Map<String, Integer> perChallenge = byEntity.computeIfAbsent(entityId, k -> new HashMap<>());

        int cappedSoFar = perChallenge.getOrDefault(challengeId, 0);
        // Example: cap 12, already credited 10, challenge points 5: remaining 2, toAdd = min(5, 2)
        // = 2, stored 12. The next call finds remaining 0 and returns false. A cap of 0 or less
        // never credits anything.
        int remainingForThis = Math.max(0, ch.cap() - cappedSoFar);
        if (remainingForThis <= 0) return false; // cap already met for this challenge

        int toAdd = Math.min(ch.points(), remainingForThis);
        // A challenge with 0 or negative points returns false before anything is written.
        if (toAdd <= 0) return false;

        // Apply to per-challenge map
        perChallenge.put(challengeId, cappedSoFar + toAdd);

        // Apply to overall points map
        Map<String, Integer> pointsByEntity = playerRankXPoints.computeIfAbsent(playerUUID, k -> new HashMap<>());
        int current = pointsByEntity.getOrDefault(entityId, 0) + toAdd;

        // Hard safety: clamp to the configured target so we never exceed the nominal Rank-X requirement
        int target = Math.max(0, rx.getTarget());
        // Example: target 100, stored total 98, toAdd 5 gives 103, which is stored as 100. The
        // per-challenge entry has already recorded the full 5, so the breakdown can add up to more
        // than the stored total. A target of 0 or less turns the clamp off.
        if (target > 0 && current > target) {
            current = target;
        }

        pointsByEntity.put(entityId, current);

        // Persist now
        m_77762_();
        if (!silentLog) {
            LOGGER.info("Awarded Rank-X challenge '{}' +{} (cap {}) to player {} for entity {}: total={}",
                    challengeId, toAdd, ch.cap(), player.m_7755_().getString(), entityId, current);
        }

        // Evaluate unlock state unless caller defers it (bulk fast)
        if (!deferUnlock) {
            // Runs after the totals are stored, so a promotion to X sees the updated points.
            evaluateRankXUnlock(player, entityType);
        }

        return true;
    }

    /**
     * Public entry point, delegates internally.
     */
    public void awardRankXChallenge(ServerPlayer player, EntityType<?> entityType, String challengeId) {
        // Credits immediately, with unlock evaluation and logging. The boolean result of the
        // internal award is discarded.
        awardRankXChallengeInternal(player, entityType, challengeId, /*deferUnlock*/ false, /*silentLog*/ false);
    }

    /**
     * Challenge: session_survival, using Minecraft day, not wall-clock.
     * First post-S interaction each in-game day (24000 tick) increments the session count.
     */
    public void registerRankXSessionInteraction(ServerPlayer player, EntityType<?> entityType) {
        // Does nothing until an S day is recorded for the entity; the rank itself is not checked
        // here. Example: S on day 10 and two interactions on day 12: the first sets lastDay to 12
        // and the count to 1, the second finds lastDay equal to 12 and adds nothing; an
        // interaction on day 13 makes the count 2.
        if (player == null || entityType == null) return;

        ServerLevel level = (ServerLevel) player.m_9236_();
        UUID playerUUID = player.m_20148_();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Require S to exist
        Map<String, Long> sByEntity = playerSReachedDay.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Long sDay = sByEntity.get(entityId);
        if (sDay == null) return;

        // Compute current Minecraft day
        long currentDay = getCurrentDay(level);

        // If the day is earlier than S day (e.g., game time changed), ignore
        if (currentDay < sDay) return;

        // First interaction of this Minecraft day?
        Map<String, Long> lastDayByEntity = playerLastSessionDay.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Long lastDay = lastDayByEntity.get(entityId);
        // A null lastDay covers the first interaction after S, because reaching S removes the
        // stored day.
        if (lastDay == null || lastDay != currentDay) {
            // New session day for this entity
            lastDayByEntity.put(entityId, currentDay);

            Map<String, Integer> sessByEntity = playerSessionsSinceS.computeIfAbsent(playerUUID, k -> new HashMap<>());
            int newCount = sessByEntity.getOrDefault(entityId, 0) + 1;
            sessByEntity.put(entityId, newCount);

            // Persist state
            m_77762_();

            LOGGER.debug("Rank-X session +1 for {} on day {} (since S day {}): now {}",
                    entityId, currentDay, sDay, newCount);
        }
    }

    /**
     * Record a newly seen biome for this player/entity and add a "biome_diversity" challenge
     * based on the number of unique biomes seen (capped by config). Never grants below S.
     */
    public void recordBiomeSeen(ServerPlayer player, EntityType<?> entityType) {
        // Requires progression on and a current rank at least S. The biome is looked up at
        // player.m_20183_(), a value of the player rather than of the entity, so the recorded
        // biome follows the player.
        try {
            if (player == null || entityType == null) return;
            if (!Config.enableProgressionSystem) return;

            UUID playerUUID = player.m_20148_();
            // Guard: never track biomes below S
            String current = getRank(playerUUID, entityType);
            if (RankUtils.compareRanks(current, "S") < 0) return;

            // Guard: ignore during the same tick as S was just reached
            ServerLevel level = (ServerLevel) player.m_9236_();
            if (isSJustReachedThisTick(level, playerUUID, entityType)) {
                LOGGER.debug("[RankX] Suppressing biome_diversity record/award during S-transition tick for {}",
                        ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                return;
            }

            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

            // Determine biome id safely
            Holder<Biome> biomeHolder = player.m_9236_().m_204166_(player.m_20183_());
            // A holder with no key is stored as "unknown", which counts as one more distinct biome
            // the first time it appears.
            String biomeId = biomeHolder.m_203543_()
                    .map(k -> k.m_135782_().toString())
                    .orElse("unknown");

            Map<String, Set<String>> byEntity = playerBiomesSeenForEntity.computeIfAbsent(playerUUID, k -> new HashMap<>());
            Set<String> seen = byEntity.computeIfAbsent(entityId, k -> new HashSet<>());

            // Add and, if new, award
            if (seen.add(biomeId)) {
                m_77762_();
                // Only award if this entity participates (config exists)
                EntityAttributes attrs = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(entityType);
                // A non-null attrs is only a first filter: awardRankXChallenge still checks for a
                // Rank-X config and a biome_diversity challenge and returns without credit
                // otherwise.
                if (attrs != null) {
                    awardRankXChallenge(player, entityType, "biome_diversity");
                }

                LOGGER.debug("Recorded new biome {} for player {} entity {} ({} total biomes)",
                        biomeId, player.m_7755_().getString(), entityId, seen.size());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to record biome seen: {}", e.getMessage());
        }
    }

    /**
     * Record that this player/entity has reached S rank at the current Minecraft day.
     * Only writes once per player/entity.
     * We also store a live-only tick marker to block biome_diversity updates within the same tick.
     */
    public void markSReachedIfNewAll(ServerLevel level, UUID playerUUID, EntityType<?> entityType, String previousRank, String newRank) {
        // Acts only for a transition whose new rank is exactly "S" and whose previous rank
        // compareRanks places below S; any other call returns at once.
        if (!"S".equals(newRank)) return;
        // Only consider if this transition is crossing into S
        if (RankUtils.compareRanks(previousRank, "S") >= 0) return;

        long day = getCurrentDay(level);
        // Writes go to the instance obtained through GlobalPlayerProgressionData for the server,
        // the same expression getOrCreate uses, rather than to this, so the S day lands there
        // whichever instance the call was made on.
        PlayerProgressionData global = com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData.get(level.m_7654_()).data();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Save S day on global storage
        Map<String, Long> sByEntity = global.playerSReachedDay.computeIfAbsent(playerUUID, k -> new HashMap<>());
        // The first recorded day wins, so repeated calls for one entity keep it. The session reset
        // below still runs on every call.
        if (!sByEntity.containsKey(entityId)) {
            sByEntity.put(entityId, day);
        }

        // Reset session counters and last session day on global storage
        global.playerSessionsSinceS.computeIfAbsent(playerUUID, k -> new HashMap<>()).put(entityId, 0);
        global.playerLastSessionDay.computeIfAbsent(playerUUID, k -> new HashMap<>()).remove(entityId);

        // Ultra-light live tick marker to block same-tick biome tracking
        try {
            // The stamp is read by isSJustReachedThisTick, which matches only while m_46467_ still
            // equals it, so Rank-X awards and biome records are blocked for the rest of that one
            // tick.
            long now = level.m_46467_();
            Map<String, Long> byEntity = global.playerSJustReachedTick.computeIfAbsent(playerUUID, k -> new HashMap<>());
            byEntity.put(entityId, now);
        } catch (Exception ignored) {
            // If we fail to set, it simply won't block same-tick changes.
        }

        // Persist immediately.
        global.m_77762_();

        LOGGER.info("Recorded S-rank day {} for player {} entity {} (global)", day, playerUUID, entityId);

        // Try to apply global benefits immediately
        try {
            MinecraftServer server = level.m_7654_();
            ServerPlayer sp = server.m_6846_().m_11259_(playerUUID);
            if (sp != null) {
                applyGlobalBenefitsIfEligible(sp);
            }
        } catch (Exception ignored) {}
    }

    // ========= Helper: current day =========
    private static long getCurrentDay(ServerLevel level) {
        // Integer division of m_46468_ by 24000: values 0 to 23999 are day 0, 24000 is day 1, and
        // 50000 is day 2.
        return level.m_46468_() / 24000L;
    }

    // ========= Helper: count how many entity ranks are at or above S =========
    private int countSOrAbove(UUID playerUUID) {
        // Counts entity ranks that compareRanks places at S or above, so X counts too. Any
        // exception yields 0, which reconcile treats as no tier reached.
        try {
            Map<String, String> ranks = playerEntityRanks.get(playerUUID);
            if (ranks == null || ranks.isEmpty()) return 0;
            int count = 0;
            for (String r : ranks.values()) {
                if (RankUtils.compareRanks(r, "S") >= 0) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same count restricted to X or above. It is used instead of countSOrAbove when
     * globalRankProgressBarType is "X", compared without regard to case.
     */
    private int countX(UUID playerUUID) {
        try {
            Map<String, String> ranks = playerEntityRanks.get(playerUUID);
            if (ranks == null || ranks.isEmpty()) return 0;
            int count = 0;
            for (String r : ranks.values()) {
                if (RankUtils.compareRanks(r, "X") >= 0) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    // ========= Helper: current global benefit index =========
    private int computeCurrentGlobalBenefitIndex(int count) {
        // Walks the thresholds in list order and stops at the first one not met, returning the
        // last index met or -1. Example: [10, 25, 50] with count 30 gives 1, count 9 gives -1, and
        // count 50 gives 2. An unsorted list ends the walk early: [10, 60, 25] with count 30 gives
        // 0. A null or empty config falls back to a single threshold of 50.
        List<Integer> thresholds = (Config.globalSRankThresholds != null && !Config.globalSRankThresholds.isEmpty())
                ? Config.globalSRankThresholds
                : List.of(50);
        int index = -1;
        for (int i = 0; i < thresholds.size(); i++) {
            int th = thresholds.get(i);
            if (count >= th) index = i;
            else break;
        }
        return index;
    }

    // ========= Helper: benefit enabled state =========
    private boolean isBenefitDisabledForPlayer(UUID playerUUID, int index) {
        // A player with no stored set has nothing disabled.
        Set<Integer> off = playerDisabledGlobalBenefits.get(playerUUID);
        return off != null && off.contains(index);
    }

    /**
     * Allow setting a benefit disabled (true) or enabled (false) per player.
     */
    public void setBenefitDisabled(ServerPlayer player, int index, boolean disabled) {
        // Null players and negative indices are ignored. add and remove report whether the set
        // changed, so repeating the same request neither reconciles nor calls m_77762_. The
        // reconcile here posts no threshold events.
        if (player == null || index < 0) return;
        Set<Integer> set = playerDisabledGlobalBenefits.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());
        boolean changed = disabled ? set.add(index) : set.remove(index);
        if (!changed) return;

        // Reconcile immediately
        reconcileGlobalBenefitsForPlayer(player);
        m_77762_();
    }

    /**
     * Parse and apply a single benefit by its config index.
     * Supports "namespace:id:value" where id resolves to either a MobEffect or an Attribute.
     * If MobEffect: apply a very long ambient effect without particles.
     * If Attribute: add a constant modifier with UUID v3 of "araxers_bestiary:global_benefit:<index>"
     */
    private void applyBenefitByIndex(ServerPlayer player, int index) {
        // Applies one config entry directly, without the level summing, enable checks or index
        // bookkeeping of reconcile. Example: "ns:thing:2" splits at its last colon into "ns:thing"
        // and "2". If that id names a MobEffect, it is applied at level 2 (amplifier 1);
        // otherwise, if it names an Attribute, an ADDITION modifier of 2.0 is added.
        if (player == null) return;
        List<String> list = Config.globalBenefits;
        if (list == null || index < 0 || index >= list.size()) return;
        String def = list.get(index);
        if (def == null) return;

        String trimmed = def.trim();
        // Empty, "-", "skip" and "none" mark a tier with no benefit. removeBenefitByIndex and the
        // event loop in reconcile honour the same markers.
        if (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed)) {
            LOGGER.debug("[GlobalBenefits] Skipping benefit at index {} by config entry '{}'", index, trimmed);
            return;
        }

        // Parse as: namespace:id:value (we split value as the last segment after the LAST colon)
        int lastColon = trimmed.lastIndexOf(':');
        // lastColon <= 0 rejects entries with no colon or only a leading one. lastColon on the
        // final character rejects an empty value such as "ns:thing:".
        if (lastColon <= 0 || lastColon >= trimmed.length() - 1) {
            LOGGER.warn("[GlobalBenefits] Invalid definition '{}': expected 'namespace:id:value'", trimmed);
            return;
        }

        String namespaceAndId = trimmed.substring(0, lastColon);
        String valueStr = trimmed.substring(lastColon + 1);

        // namespaceAndId should be "namespace:id"
        ResourceLocation rl = ResourceLocation.m_135820_(namespaceAndId);
        if (rl == null) {
            LOGGER.warn("[GlobalBenefits] Invalid id in '{}': not a valid ResourceLocation", trimmed);
            return;
        }

        // nameUUIDFromBytes derives the same UUID from the same text every time, so the removal
        // paths can rebuild it from the index alone without storing it. Tier 3 always maps to the
        // UUID of "araxers_bestiary:global_benefit:3".
        UUID modifierId = UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + index).getBytes(StandardCharsets.UTF_8));

        // Try MobEffect
        MobEffect eff = ForgeRegistries.MOB_EFFECTS.getValue(rl);
        if (eff != null) {
            int level;
            try {
                level = Integer.parseInt(valueStr.trim());
            } catch (Exception ex) {
                // If the value is not an integer, default to level 1 for effects
                level = 1;
            }
            // Levels below 1, including 0 and negative values, are raised to 1, so the amplifier
            // is never negative.
            if (level < 1) level = 1;

            int amplifier = level - 1; // effect amplifier is level-1
            // Apply a very long duration to persist, ambient and without particles
            int duration = 20 * 60 * 60 * 24 * 365; // ~1 year
            MobEffectInstance inst = new MobEffectInstance(eff, duration, amplifier, true, false);
            player.m_7292_(inst);
            LOGGER.info("[GlobalBenefits] Applied effect {} level {} (amp {}) to {} for threshold index {}", rl, level, amplifier, player.m_36316_().getName(), index);
            return;
        }

        // Try Attribute
        Attribute attLoc = ForgeRegistries.ATTRIBUTES.getValue(rl);
        if (attLoc != null) {
            double amount;
            try {
                amount = Double.parseDouble(valueStr.trim());
            } catch (Exception ex) {
                // A non-numeric value gives a modifier of 0 instead of skipping the tier.
                amount = 0.0; // ignore bad number
            }
            AttributeInstance instAtt = player.m_21051_(attLoc);
            if (instAtt == null) return;

            // ADDITION is the only operation used, both here and in reconcile, so entries cannot
            // request a different operation.
            AttributeModifier.Operation op = AttributeModifier.Operation.ADDITION;
            AttributeModifier mod = new AttributeModifier(modifierId, "BestiaryGlobalBenefit[" + index + "]", amount, op);
            // Add as permanent modifier, falling back to a transient one if that fails
            try {
                instAtt.m_22125_(mod);
            } catch (Throwable t) {
                instAtt.m_22118_(mod);
            }

            // Special case: if MAX_HEALTH was boosted, heal the player to reflect the new max (show hearts).
            if (attLoc.equals(Attributes.f_22276_)) {
                try {
                    player.m_21153_(player.m_21233_());
                } catch (Exception ignored) {}
            }
            LOGGER.info("[GlobalBenefits] Applied attribute {} +{} to {} for threshold index {}", rl, amount, player.m_36316_().getName(), index);
            return;
        }

        LOGGER.warn("[GlobalBenefits] Unknown id '{}' (neither MobEffect nor Attribute)", namespaceAndId);
    }

    /**
     * Apply currently eligible global (S-rank stages) benefits to the player and
     * emit threshold events for newly reached tiers. Already applied levels are
     * left as they are.
     */
    public void applyGlobalBenefitsIfEligible(ServerPlayer player) {
        reconcileGlobalBenefitsForPlayer(player, /*emitEvents*/ true);
    }

    /**
     * Removes the benefit configured at the given index (an effect or an attribute modifier).
     * Used during downgrade/reset to avoid leaving orphan benefits.
     */
    private void removeBenefitByIndex(ServerPlayer player, int index) {
        // Mirrors the parse in applyBenefitByIndex (skip markers, last-colon split, effect first,
        // then attribute), so it removes what that entry would add; the value part is not used. An
        // entry whose id is neither an effect nor an attribute is ignored without a log.
        if (player == null) return;
        var listDefs = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;
        if (listDefs == null || index < 0 || index >= listDefs.size()) return;
        String def = listDefs.get(index);
        if (def == null) return;
        String trimmed = def.trim();
        if (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed)) {
            return; // explicit skip
        }
        int lastColon = trimmed.lastIndexOf(':');
        if (lastColon <= 0 || lastColon >= trimmed.length()-1) return;
        String idStr = trimmed.substring(0, lastColon);
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(idStr);
        if (id == null) return;
        // Try effect first
        var effect = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(id);
        if (effect != null) {
            // m_21023_ is checked only to choose between an info line and a debug line; the
            // removal itself is the m_21195_ call.
            try { if (player.m_21023_(effect)) { player.m_21195_(effect); LOGGER.info("[GlobalBenefits] Removed effect {} from {} for threshold index {}", id, player.m_36316_().getName(), index);} else { LOGGER.debug("[GlobalBenefits] Effect {} not present on {} for index {} (no-op)", id, player.m_36316_().getName(), index);} } catch (Exception ignored) {}
            return;
        }
        var attr = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(id);
        if (attr != null) {
            var inst = player.m_21051_(attr);
            if (inst == null) return;
            java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + index).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            boolean had = false;
            // had is read before the removal only so the log can say whether something was
            // actually removed.
            try { had = inst.m_22111_(uuid) != null; } catch (Throwable ignored) {}
            try { inst.m_22120_(uuid); } catch (Exception ignored) {}
            if (attr.equals(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                // For Attributes.f_22276_, the value from m_21223_ is clamped to m_21233_ once the
                // modifier is gone, matching the same step in reconcile.
                try { player.m_21153_(Math.min(player.m_21223_(), player.m_21233_())); } catch (Exception ignored) {}
            }
            if (had) { LOGGER.info("[GlobalBenefits] Removed attribute modifier {} from {} for threshold index {}", id, player.m_36316_().getName(), index);} else { LOGGER.debug("[GlobalBenefits] Attribute modifier {} for index {} not present on {} (no-op)", id, index, player.m_36316_().getName()); }
        }
    }

    /** Removes the modifier derived from the given index from every attribute of the player. */
    private void removeAttributeModifierByIndexAnyAttr(ServerPlayer player, int index) {
        // Used when the config no longer describes the tier, or the tier is a skip or effect tier,
        // so the attribute to look at is unknown. Scanning every registered attribute removes the
        // derived-UUID modifier wherever it sits, at a cost that grows with the attribute
        // registry.
        if (player == null || index < 0) return;
        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + index).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            for (var attr : net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES) {
                if (attr == null) continue;
                var inst = player.m_21051_(attr);
                if (inst == null) continue;
                try { inst.m_22120_(uuid); } catch (Exception ignored) {}
                if (attr.equals(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                    try { player.m_21153_(Math.min(player.m_21223_(), player.m_21233_())); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Public helper: reconcile (add/remove) global benefits for a player so that the
     * applied tiers match the player's current S-or-above (or X) count across their
     * known entities. If the count decreases, the higher tiers are removed.
     */
    public void reconcileGlobalBenefitsForPlayer(ServerPlayer player) { reconcileGlobalBenefitsForPlayer(player, false); }

    /**
     * Brings the player's effects and attribute modifiers in line with the tier index reached by
     * their S-or-above count, or their X count when the bar type is X. Steps: compute the desired
     * and last indices; optionally post threshold events; strip tiers above desired; sum effect
     * levels of enabled tiers; refresh attribute modifiers; drop stray long ambient effects; strip
     * disabled attribute tiers; store desired as the new last index. Null or empty thresholds stop
     * it before any change.
     */
    public void reconcileGlobalBenefitsForPlayer(ServerPlayer player, boolean emitEvents) {
        if (player == null) return;
        var thresholds = com.jalnevex.araxers_bestiary.config.Config.globalSRankThresholds;
        if (thresholds == null || thresholds.isEmpty()) return;

        // Respect global progression bar type: when set to "X", use X-Rank count instead of the S-or-above count
        boolean useX = "X".equalsIgnoreCase(com.jalnevex.araxers_bestiary.config.Config.globalRankProgressBarType);
        // useX switches both the count and the bar type reported in events, so changing
        // globalRankProgressBarType changes which ranks count on the next reconcile.
        int count = useX ? countX(player.m_20148_()) : countSOrAbove(player.m_20148_());
        int desiredIdx = computeCurrentGlobalBenefitIndex(count);        
        // Determine last applied index from storage
        int last = playerGlobalBenefitIndex.getOrDefault(player.m_20148_(), -1);
        
        // Determine the highest configured tier from both lists.
        int maxConfiguredIdx = -1;
        // The highest tier both lists describe. Example: 5 thresholds and 3 benefits give 2, so a
        // stored last of 4 is treated as 2 and the removal loop does not target tiers the benefit
        // list no longer has.
        if (thresholds != null && !thresholds.isEmpty()) maxConfiguredIdx = thresholds.size() - 1;
        var defsEarly = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;
        if (defsEarly != null && !defsEarly.isEmpty()) {
            int bMax = defsEarly.size() - 1;
            maxConfiguredIdx = (maxConfiguredIdx < 0) ? bMax : Math.min(maxConfiguredIdx, bMax);
        }
        if (maxConfiguredIdx >= 0 && last > maxConfiguredIdx) {
            // Cap historical 'last' if config shrank
            last = maxConfiguredIdx;
        }

        // If upgrading (desiredIdx > last) and hooks are requested, emit per-index events for each newly reached tier
        if (emitEvents && desiredIdx > last) {
            try {
                var thresholdsList = com.jalnevex.araxers_bestiary.config.Config.globalSRankThresholds;
                var defs = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;                
                String barType = useX ? "X" : "S";
                // Posts one BestiaryGlobalThresholdReachedEvent per newly reached tier, in
                // ascending order. Example: last 0 and desired 2 post events for tiers 1 and 2,
                // each carrying its threshold value, the bar type "S" or "X", and the benefit
                // text, or null for skip tiers. Exceptions from listeners are swallowed per tier.
                for (int i = last + 1; i <= desiredIdx && i < thresholdsList.size(); i++) {
                    int value = thresholdsList.get(i);
                    String def = (defs != null && i < defs.size()) ? defs.get(i) : null;
                    String trimmed = (def == null) ? null : def.trim();
                    if (trimmed != null && (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed))) {
                        trimmed = null; // treat skip tiers as empty for hooks
                    }
                    try { MinecraftForge.EVENT_BUS.post(new com.jalnevex.araxers_bestiary.api.BestiaryGlobalThresholdReachedEvent(player, i, value, barType, trimmed)); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }

        // If downgrading: remove applied entries for indices > desiredIdx (highest-first)
        for (int i = last; i > desiredIdx; i--) {
            // attempt removal by config lookup first
            boolean removedViaConfigId = false;
            // Runs from last down to desired plus one, e.g. last 3 and desired 1 remove tier 3 and
            // then tier 2. An index covered by the benefit list is removed through its config
            // entry; any other index falls back to the scan of all attributes.
            try {
                List<String> defs = com.jalnevex.araxers_bestiary.config.Config.globalBenefits;
                if (defs != null && i < defs.size()) { removeBenefitByIndex(player, i); removedViaConfigId = true; }
            } catch (Exception ignored) {}
            // Fallback: scan all attributes for a modifier with the derived UUID
            if (!removedViaConfigId) {
                removeAttributeModifierByIndexAnyAttr(player, i);
            }
        }

        
        // The apply steps read parsedGlobalBenefits with its per-tier skip, effect, effectLevel,
        // attribute, attributeAmount and uuid fields; the raw string list is used only in the
        // removal paths.
        var parsed = com.jalnevex.araxers_bestiary.config.Config.parsedGlobalBenefits;
        UUID puid = player.m_20148_();
        Set<Integer> disabledIdx = playerDisabledGlobalBenefits.getOrDefault(puid, java.util.Collections.emptySet());
                
        final var effectLevelSums = new java.util.HashMap<net.minecraft.world.effect.MobEffect, Integer>();
        final int upTo = desiredIdx; // apply only up to currently achieved tier; demotions remove higher tiers
        // Clear attribute modifiers left on tiers that are skipped or grant an effect
        for (int i = 0; parsed != null && i <= upTo && i < parsed.size(); i++) {
            var pb = parsed.get(i);
            // Skip and effect tiers should carry no attribute modifier, so any modifier with the
            // tier's derived UUID is removed from every attribute. Only tiers up to the desired
            // index are visited.
            if (pb == null || pb.skip || pb.effect != null) {
                removeAttributeModifierByIndexAnyAttr(player, i);
            }
        }
        for (int i = 0; parsed != null && i <= upTo && i < parsed.size(); i++) {
            if (disabledIdx.contains(i)) continue;
            var pb = parsed.get(i); if (pb == null || pb.skip) continue;
            if (pb.effect != null) {
                // Sum the levels of tiers granting the same effect
                int add = Math.max(1, pb.effectLevel);
                // Example: tier 0 grants effect E at level 1 and tier 2 grants E at level 2,
                // giving a sum of 3, applied below as amplifier 2. Levels below 1 count as 1, and
                // disabled tiers contribute nothing.
                effectLevelSums.merge(pb.effect, add, Integer::sum);
                continue;
            }
            if (pb.attribute != null) {
                // A player without an instance for the attribute skips the tier silently.
                net.minecraft.world.entity.ai.attributes.AttributeInstance instAttr = player.m_21051_(pb.attribute);
                if (instAttr == null) continue;

                net.minecraft.world.entity.ai.attributes.AttributeModifier existing = null;
                try { existing = instAttr.m_22111_(pb.uuid); } catch (Throwable ignored) {}
                double desiredAmount = pb.attributeAmount;
                // The modifier is rebuilt only when it is missing or its amount differs by more
                // than 1e-9, so tiers that have not changed are not removed and re-added on every
                // reconcile.
                boolean needsUpdate = existing == null || Math.abs(existing.m_22218_() - desiredAmount) > 1e-9;

                if (needsUpdate) {
                    // The old modifier is removed first because the new one reuses the same UUID.
                    try { if (existing != null) instAttr.m_22120_(pb.uuid); } catch (Exception ignored) {}
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION;
                    net.minecraft.world.entity.ai.attributes.AttributeModifier mod =
                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(pb.uuid, "BestiaryGlobalBenefit[" + i + "]", desiredAmount, op);
                    try { instAttr.m_22125_(mod); }
                    catch (Throwable t) { instAttr.m_22118_(mod); } // fall back to a transient modifier

                    // HP hygiene
                    if (pb.attribute.equals(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                        try { player.m_21153_(Math.min(player.m_21223_(), player.m_21233_())); } catch (Exception ignored) {}
                    }
                }
            }
        }

        // Build desired effect presence set from the summed levels, then enforce: add/update as needed, and REMOVE extras left over from prior runs.
        java.util.Set<net.minecraft.world.effect.MobEffect> desiredEffects = new java.util.HashSet<>(effectLevelSums.keySet());
        // Remove any long-duration Bestiary effects that are no longer desired
        try {
            // The active effects are copied into a new list first, so removals inside the loop do
            // not touch the collection being iterated.
            var active = new java.util.ArrayList<>(player.m_21220_());
            // heuristic: Bestiary effects are ambient, hidden and last at least one day (1728000 ticks)
            final int LONG_MIN_DURATION = (int)(20L * 60L * 60L * 24L);
            for (var inst : active) {
                if (inst == null) continue;
                var eff = inst.m_19544_();
                if (eff == null) continue;
                // 20*60*60*24 is 1,728,000. An effect is treated as this system's when m_19571_ is
                // true, m_19572_ is false and m_19557_ is at least that length, which matches the
                // (true, false) flags and 630,720,000 duration used when benefits are applied. Any
                // such effect not in desiredEffects, including one from a tier that is now
                // disabled, is removed.
                boolean looksLikeBestiary = inst.m_19571_() && !inst.m_19572_() && inst.m_19557_() >= LONG_MIN_DURATION;
                if (looksLikeBestiary && !desiredEffects.contains(eff)) {
                    try { player.m_21195_(eff); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        // Ensure desired presence/levels
        for (var e : effectLevelSums.entrySet()) {
            var eff = e.getKey();
            int level = Math.max(1, e.getValue());
            int amp = level - 1; // 0-based
            var cur = player.m_21124_(eff);
            boolean same = false;
            if (cur != null) {
                final int LONG_MIN_DURATION2 = (int)(20L * 60L * 60L * 24L);
                // An existing instance is kept only if its amplifier already equals amp and it has
                // the same flag and duration shape. Otherwise it is removed and applied again at
                // full length, so a shorter effect of the same type from elsewhere is replaced.
                same = cur.m_19564_() == amp && cur.m_19571_() && !cur.m_19572_() && cur.m_19557_() >= LONG_MIN_DURATION2;
            }
            if (!same) {
                // Apply very long duration, no particles, no HUD
                int duration = 630_720_000; // ~1 year
                var inst = new net.minecraft.world.effect.MobEffectInstance(eff, duration, amp, true, false);
                try { player.m_21195_(eff); } catch (Exception ignored) {}
                player.m_7292_(inst);
            }
        }
        
        
        // Removal pass: attribute modifiers of disabled benefits must be removed explicitly
        Set<Integer> disabled = playerDisabledGlobalBenefits.get(player.m_20148_());
        // The apply loop skips disabled attribute tiers, but a modifier added before a tier was
        // disabled would remain; removeBenefitByIndex strips it through the tier's config entry.
        // Disabled effect tiers are handled by the stray-effect pass above.
        if (disabled != null && !disabled.isEmpty()) {            
            for (Integer di : disabled) {
                if (di == null) continue;
                
                // Only do this for attribute modifiers
                if (parsed == null || di < 0 || di >= parsed.size()) continue;

                var pb = parsed.get(di);
                if (pb == null || pb.skip || pb.effect != null) continue;
                if (pb.attribute != null) {
                    removeBenefitByIndex(player, di);                
                }
            }
        }
        // Stored even when lower than before, so the next reconcile's removal loop starts from the
        // current tier and not from an older, higher one.
        playerGlobalBenefitIndex.put(player.m_20148_(), desiredIdx);
        m_77762_();
    }

    /**
     * Record a heartbeat indicating this player is presently scoping/gating in-world.
     */
    public void recordClientScopingHeartbeat(ServerPlayer player) {
        // Stores the current m_46467_ value per player. onPlayerTick checks it with a 10-tick
        // window, so heartbeats must arrive at least that often to keep observation running when
        // the server cannot infer scoping itself.
        try {
            if (player == null) return;
            ServerLevel lvl = (ServerLevel) player.m_9236_();
            long now = lvl.m_46467_();
            playerLastClientScopingTick.put(player.m_20148_(), now);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true if this player's client has recently been scoping (gating) within ttlTicks.
     */
    public boolean isClientScopingActive(ServerPlayer player, int ttlTicks) {
        // Example: heartbeat at 500 and ttl 10 give true through 510 and false from 511. A ttl
        // below 1 is treated as 1, and a missing heartbeat gives false.
        try {
            if (player == null) return false;
            Long last = playerLastClientScopingTick.get(player.m_20148_());
            if (last == null) return false;
            ServerLevel lvl = (ServerLevel) player.m_9236_();
            long now = lvl.m_46467_();
            int ttl = Math.max(1, ttlTicks);
            return (now - last) <= ttl;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Exact equality with the current m_46467_ value makes the block last one tick only, so the
     * stored stamps stop matching on their own and never need clearing.
     */
    private boolean isSJustReachedThisTick(ServerLevel level, UUID playerUUID, EntityType<?> entityType) {
        try {
            if (level == null || playerUUID == null || entityType == null) return false;
            String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            Map<String, Long> perEntity = playerSJustReachedTick.get(playerUUID);
            if (perEntity == null) return false;
            Long tick = perEntity.get(eid);
            if (tick == null) return false;
            return tick == level.m_46467_();
        } catch (Exception e) { return false; }
    }

    /**
     * Backfill S-rank day stamps for a player. For any entity where the player already holds
     * S+ rank but we have no recorded S date, set the S date to today so X-rank gating can proceed
     * by the normal day count requirement. This only fills missing data.
     */
    private static void backfillSReachedDayIfMissing(ServerPlayer player) {
        // Static; it always works on the instance from getOrCreate for the player's level. For
        // each entity at S or above with no S day, it stamps today, sets sessions to 0 only if
        // none are stored, and removes any last session day. m_77762_ runs only if something was
        // filled.
        try {
            if (player == null) return; var current = (ServerLevel) player.m_9236_(); var server = current.m_7654_(); if (server == null) return;
            UUID puid = player.m_20148_();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(current);
            Map<String, String> ranks = data.playerEntityRanks.getOrDefault(puid, new java.util.HashMap<>());
            if (ranks.isEmpty()) return;
            Map<String, Long> sMap = data.playerSReachedDay.computeIfAbsent(puid, k -> new java.util.HashMap<>());
            long day = getCurrentDay(current);
            boolean changed = false;
            for (var e : ranks.entrySet()) {
                if (RankUtils.compareRanks(e.getValue(), "S") >= 0 && !sMap.containsKey(e.getKey())) {
                    sMap.put(e.getKey(), day);
                    data.playerSessionsSinceS.computeIfAbsent(puid, k -> new java.util.HashMap<>()).putIfAbsent(e.getKey(), 0);
                    data.playerLastSessionDay.computeIfAbsent(puid, k -> new java.util.HashMap<>()).remove(e.getKey());
                    changed = true;
                    LOGGER.debug("Backfilled S-day {} for player {} entity {} (global)", day, puid, e.getKey());
                }
            }
            if (changed) data.m_77762_();
        } catch (Exception ex) {
            LOGGER.debug("S-day backfill failed: {}", ex.getMessage());
        }
    }

    /**
     * Evaluate X-rank unlock gates for a specific entity and, when satisfied, promote to X,
     * show a toast and send a progression update packet.
     */
    public void evaluateRankXUnlock(ServerPlayer player, EntityType<?> entityType) {
        if (player == null || entityType == null) return;
    // Runs only with progression enabled in "ranks" mode, so the kills and sighting modes never
    // promote to X.
    if (!Config.enableProgressionSystem || !"ranks".equals(Config.progressionSystemType)) return;
        EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null) return;
        UUID playerUUID = player.m_20148_();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Gate 1: X points
        int total = getRankXPoints(playerUUID, entityType);
        // Gate 1, example: target 100 with 99 points stops here; once the points reach 100 the
        // next gate is checked. Points are clamped at the target, so a total can reach it but
        // never exceed it.
        if (total < cfg.getTarget()) return;

        // Gate 2: S date recorded, and age >= minDaysSinceS
        java.util.Map<String, Long> sMap = playerSReachedDay.getOrDefault(playerUUID, new java.util.HashMap<>());
        Long sDay = sMap.get(entityId);
        // Backfill from current rank when missing (entity-level) so long-time S owners aren't blocked by missing field
        String curRankForGate = getRank(playerUUID, entityType);
        // Applies the same fill as backfillSReachedDayIfMissing to one entity. Putting sMap back
        // covers the case where getOrDefault returned a fresh map for a player with no S days yet,
        // so the new day is kept.
        if (sDay == null && RankUtils.compareRanks(curRankForGate, "S") >= 0) {
            long today = getCurrentDay((ServerLevel) player.m_9236_());
            sMap.put(entityId, today);
            playerSReachedDay.put(playerUUID, sMap);
        this.m_77762_();
            sDay = today;
        }
        if (sDay == null) return;
        long today = getCurrentDay((ServerLevel) player.m_9236_());
        // Example: S day 5, today 8 and minDaysSinceS 3 give 3, which passes; on day 7 it is 2 and
        // the method returns. With no gates object the requirement is 0, so it passes on the day S
        // was reached.
        long daysSinceS = today - sDay;

        var gates = cfg.getGates();
    int needDays = gates != null ? gates.getMinDaysSinceS() : 0;
    if (daysSinceS < needDays) return;

        // Promote to X at Entity layer and emit events
        String oldRank = curRankForGate;
        // An entity already at X or above returns here, so repeated sweeps cost little and send no
        // toasts or packets.
        if (RankUtils.compareRanks(oldRank, "X") >= 0) return;
        // setRank runs before the toast and packet so both read the new rank. setRank also posts
        // the change event and, for an X bar type, reconciles benefits, so with that bar type the
        // call below reconciles a second time.
        setRank(playerUUID, entityType, "X");
    sendRankIncreaseToastNotification(player, entityType, oldRank, "X");
        // sendProgressionUpdatePacket calls evaluateRankXUnlock again, and that call now stops at
        // the X check above.
        sendProgressionUpdatePacket(player, entityType, getKillCount(playerUUID, entityType), "X");
        // Global S-ladder updates: if progression bar is X, apply newly eligible thresholds
        try {
            boolean globalX = "X".equalsIgnoreCase(com.jalnevex.araxers_bestiary.config.Config.globalRankProgressBarType);
            if (globalX) {
                applyGlobalBenefitsIfEligible(player);
            }
        } catch (Exception ignored) {}
        LOGGER.info("Rank-X unlocked for player {} on entity {} (points={}, daysSinceS={})", player.m_7755_().getString(), entityId, total, daysSinceS);
    }

    /**
     * Tries to increase the player's rank for the given entity by the specified chance.
     * Also handles the effect of partial spyglass discovery.
     *
     * @param playerUUID The player's UUID
     * @param entityType The entity type
     * @param chance The chance to increase rank (0.0 to 1.0)
     * @param entity The entity instance
     * @param rollAssignedRank Passed through to the rank roll
     * @return The new rank after attempting to increase
     */
    public String tryIncreaseRank(UUID playerUUID, EntityType<?> entityType, double chance, Entity entity, boolean rollAssignedRank) {
        // Same flow as the four-argument overload, but it passes rollAssignedRank through to
        // RankUtils and returns the result without an early return.
        String currentRank = getRank(playerUUID, entityType);
        boolean isPartiallyDiscovered = isSpyglassObserved(playerUUID, entityType) &&
                getKillCount(playerUUID, entityType) == 0;
        String newRank = RankUtils.tryIncreaseRank(currentRank, chance, entity, isPartiallyDiscovered, rollAssignedRank);
        if (!currentRank.equals(newRank)) {
            setRank(playerUUID, entityType, newRank);
            LOGGER.debug("Increased rank for player {} and entity {} from {} to {} (partially discovered: {})",
                    playerUUID, entityType.m_20675_(), currentRank, newRank, isPartiallyDiscovered);
        }
        return newRank;
    }

    /**
     * Passes a null entity, which onTradeWithVillager uses.
     */
    public String tryIncreaseRank(UUID playerUUID, EntityType<?> entityType, double chance) {
        return tryIncreaseRank(playerUUID, entityType, chance, null);
    }

    /**
     * Checks if a player's rank for the specified entity meets the required threshold.
     * 
     * @param playerUUID The player's UUID
     * @param entityType The entity type
     * @param thresholdRank The required rank threshold
     * @return True if the player's rank meets or exceeds the threshold, false otherwise
     */
    public boolean meetsRankThreshold(UUID playerUUID, EntityType<?> entityType, String thresholdRank) {
        // An unranked entity is passed on as "", and RankUtils.meetsRankThreshold decides how ""
        // compares with the threshold.
        String rank = getRank(playerUUID, entityType);
        return RankUtils.meetsRankThreshold(rank, thresholdRank);
    }

    /**
     * Gets the ES points for a player and specific entity type.
     */
    public int getESPoints(UUID playerUUID, EntityType<?> entityType) {
        // Returns 0 for null arguments or missing entries; Collections.emptyMap avoids allocating
        // a default map.
        if (playerUUID == null || entityType == null) return 0;
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        return playerESPoints.getOrDefault(playerUUID, java.util.Collections.emptyMap())
                .getOrDefault(entityId, 0);
    }

    /**
     * Sets the ES points for a player and specific entity type and persists.
     */
    private void setESPoints(UUID playerUUID, EntityType<?> entityType, int value) {
        // Negative values are stored as 0, and every write calls m_77762_.
        if (playerUUID == null || entityType == null) return;
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        java.util.Map<String,Integer> map = playerESPoints.computeIfAbsent(playerUUID, k -> new java.util.HashMap<>());
        map.put(entityId, Math.max(0, value));
        m_77762_();
    }

    /**
     * Returns the ES point threshold for the next step given the current rank.
     */
    private int getESThresholdForCurrentStep(EntityType<?> entityType, String currentRank) {
        // Delegates to BestiaryAttributeManager. A result of 0 or less means the current step has
        // no ES requirement, which addESPoints treats as nothing to do.
        return BestiaryAttributeManager.getEffectiveESThreshold(entityType, currentRank);
    }

    /**
     * Add ES points for the player if ES is enabled for this entity.
     * - Auto-assigns a rank on first interaction if needed
     * - Applies boss multiplier
     * - On reaching threshold, increments rank and resets ES to 0
     */
    public void addESPoints(ServerPlayer player, EntityType<?> entityType, int basePoints, Entity contextEntity, String source) {
        // Requires progression on, "ranks" mode, points ES mode for the type, progression tracking
        // for the type and a current rank below S. Failing any of these returns without sending a
        // packet.
        if (player == null || entityType == null) return;
        if (!Config.enableProgressionSystem) return;
        if (!"ranks".equals(Config.progressionSystemType)) return; // ES is ranks-only
    if (!"points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType))) return;
    if (!EntityDataProvider.shouldTrackProgression(entityType)) return;

        UUID playerUUID = player.m_20148_();

        // Only accumulate while currently below S
        String currentRank = getRank(playerUUID, entityType);
        if (RankUtils.compareRanks(currentRank, "S") >= 0) return; // already S

        // Auto-assign E at first interaction if empty and chance rolls are disabled for this source
        boolean fromObservation = "observe".equalsIgnoreCase(source);
        // An unranked entity is given a rank first. An observation with observation chance rolls
        // disabled assigns E outright; any other source, or an observation with rolls allowed,
        // rolls tryIncreaseRank with rankKillChance, which may leave it unranked. A first rank
        // without kills also marks the type new and sends the discovery toast.
        if (currentRank.equals("")) {
            boolean allowChanceForThisSource = !fromObservation || Config.allowObservationChanceRolls;
            if (!allowChanceForThisSource) {
                String assigned = "E";
                setRank(playerUUID, entityType, assigned);
                if (getKillCount(playerUUID, entityType) == 0) {
                    markAsNewlyDiscovered(playerUUID, entityType);
                    sendDiscoveryToastNotification(player, entityType);
                }
                currentRank = assigned;
            } else {
                // Chance-based assignment (kill path or when enabled for observation)
                String assigned = tryIncreaseRank(playerUUID, entityType, Config.rankKillChance, contextEntity, false);
                if (!assigned.equals("")) {
                    setRank(playerUUID, entityType, assigned);
                    if (getKillCount(playerUUID, entityType) == 0) {
                        markAsNewlyDiscovered(playerUUID, entityType);
                        sendDiscoveryToastNotification(player, entityType);
                    }
                    currentRank = assigned;
                }
            }
        }

        // Determine the threshold for the current step
        int threshold = getESThresholdForCurrentStep(entityType, currentRank);
        // Returns before any packet, so no update is sent for steps without a requirement; an
        // entity left unranked by the roll above ends here only if its step has no threshold.
        if (threshold <= 0) return; // no requirement at this step

        int toAdd = Math.max(0, basePoints);
        // Example: base 5 with a boss multiplier of 1.5 gives 7.5, rounded to 8. Non-boss or null
        // context entities use the base value, and negative base points count as 0.
        if (contextEntity != null && RankUtils.isBossEntity(contextEntity)) {
            double mult = BestiaryAttributeManager.getEffectiveESBossMultiplier(entityType);
            double scaled = (double) toAdd * mult;
            toAdd = (int) Math.max(0, Math.round(scaled));
        }
        int before = getESPoints(playerUUID, entityType);

        if (Config.debugMode) {
            LOGGER.debug("[ES] addESPoints: player={}, entity={}, rank={}, base={}, toAdd={}, before={}, threshold={}",
                player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType), currentRank, basePoints, toAdd, before, threshold);
        }
        // Points beyond the threshold are discarded. Example: before 8, toAdd 8 and threshold 10
        // give 10 rather than 16, and the promotion below then resets the points to 0, so the
        // extra 6 is lost; each call promotes at most one step.
        int after = Math.min(threshold, before + toAdd); // cap to threshold; reset follows on promotion
        setESPoints(playerUUID, entityType, after);

        if (after >= threshold) {
            // Promote rank and reset ES to 0
            String newRank = RankUtils.getNextRank(currentRank);
            setRank(playerUUID, entityType, newRank);

            if (Config.debugMode) {
                LOGGER.debug("[ES] threshold reached: player={}, entity={}, fromRank={} -> newRank={}, pointsAfter={}/{} (reset)",
                    player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType), currentRank, newRank, after, threshold);
            }

            setESPoints(playerUUID, entityType, 0);

            // Send rank increase notification
            sendRankIncreaseToastNotification(player, entityType, currentRank, newRank);

            // Let the helper track when S is reached
            if (player.m_9236_() instanceof ServerLevel sl) {
                // Records the S day when this step lands exactly on S. setRank has already tried
                // the same call, and a repeat keeps the first day.
                markSReachedIfNewAll(sl, playerUUID, entityType, currentRank, newRank);
            }
        }

        // Always push an update to the client
        sendProgressionUpdatePacket(player, entityType, getKillCount(playerUUID, entityType), getRank(playerUUID, entityType));
    }

    /**
     * Sends a progression update packet to the client.
     */
    public void sendProgressionUpdatePacket(ServerPlayer player, EntityType<?> entityType, int killCount, String rank) {
        // Evaluate Rank-X retroactive unlocks if applicable
        try {
            // Evaluated before writing so that an X promotion triggered here already shows in the
            // rank written below. In "ranks" mode the rank passed in is replaced by the stored
            // one.
            if (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                // evaluation may change the rank; refresh it after
                this.evaluateRankXUnlock(player, entityType);
                rank = this.getRank(player.m_20148_(), entityType);
            }
        } catch (Exception ignored) {}
        // The client reads this packet in write order: entity id, kill count, system type, rank
        // (ranks mode only), new flag, spyglass flag, then the Rank-X block (its flag is written
        // false when progression is disabled), then the ES block (ranks mode with points ES only). Any change to the order
        // or the conditions here must be matched on the reading side.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        data.writeInt(killCount);
        // Send the progression system type so client knows what to display
        data.m_130070_(Config.progressionSystemType);

        // Only write rank ID for ranks mode since kills mode doesn't use ranks
        if ("ranks".equals(Config.progressionSystemType)) {
            // Kill-based modes write no rank string, so the reader must know the system type,
            // which is written just before, to read the next field correctly.
            data.m_130070_(rank != null ? rank : "");
        }

        // Always include the new discovery status
        boolean isNew = isNewlyDiscovered(player.m_20148_(), entityType);
        data.writeBoolean(isNew);

        // Always include spyglass observation status
        boolean isSpyglassObserved = isSpyglassObserved(player.m_20148_(), entityType);
        data.writeBoolean(isSpyglassObserved);

        // Append Rank-X data if the progression system is enabled
        if (Config.enableProgressionSystem) {
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
            RankXConfig rxConfig = attrs != null ? attrs.rankX() : null;
            boolean hasRankXDef = (rxConfig != null);
            // The flag is written even when false, so the reader can always branch on it before
            // the optional Rank-X fields.
            data.writeBoolean(hasRankXDef);
            if (hasRankXDef) {
                int total = getRankXPoints(player.m_20148_(), entityType);
                data.writeInt(total);
                Long day = playerSReachedDay.getOrDefault(player.m_20148_(), new HashMap<>()).get(ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString());
                int daysSince = -1;
                if (day != null && player.m_9236_() instanceof ServerLevel sl) {
                    // -1 is sent when no S day is recorded; otherwise the whole days between today
                    // and the S day, e.g. S on day 5 and today 9 give 4.
                    daysSince = (int) (getCurrentDay(sl) - day);
                }
                data.writeInt(daysSince);
                // session counter since S
                int sessions = playerSessionsSinceS.getOrDefault(player.m_20148_(), new HashMap<>()).getOrDefault(ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString(), 0);
                data.writeInt(sessions);
                // Write per-challenge breakdown for client UI: map of challengeId -> points
                Map<String, Map<String, Integer>> perEntityMap = playerRankXChallengePoints.getOrDefault(player.m_20148_(), new HashMap<>());
                String entityKey = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
                Map<String, Integer> challenges = perEntityMap.getOrDefault(entityKey, Collections.emptyMap());
                // Write number of challenges
                data.writeInt(challenges.size());
                for (Map.Entry<String, Integer> ch : challenges.entrySet()) {
                    data.m_130070_(ch.getKey());
                    data.writeInt(ch.getValue());
                }
            }
        } else {
            data.writeBoolean(false); // no Rank-X block, but the flag keeps the ES block in place
        }

        // Append ES data when the entity uses points mode
        boolean esActive = "ranks".equals(Config.progressionSystemType)
                && "points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType));
        // Written only in "ranks" mode with points ES. An unranked entity is treated as E so it
        // gets the first step's threshold. At S or above only the false flag is written and points
        // and threshold are left out, so the reader must branch on the flag.
        if (esActive) {
            String cur = getRank(player.m_20148_(), entityType);
            if (cur != null && cur.equals("")) cur = "E";
            boolean esVisible = RankUtils.compareRanks(cur, "S") < 0; // hide at S and above
            data.writeBoolean(esVisible);
            if (esVisible) {
                int pts = getESPoints(player.m_20148_(), entityType);
                int thr = getESThresholdForCurrentStep(entityType, cur);
                data.writeInt(pts);
                data.writeInt(thr);
            }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_UPDATE_CHANNEL, data);
        if ("kills".equals(Config.progressionSystemType)) {
            LOGGER.debug("Sent progression update packet to player {} for entity {} with kill count {}, new status {}, spyglass observed {}",
                player.m_7755_().getString(), entityType.m_20675_(), killCount, isNew, isSpyglassObserved);
        } else {
            LOGGER.debug("Sent progression update packet to player {} for entity {} with rank {}, new status {}, spyglass observed {}",
                player.m_7755_().getString(), entityType.m_20675_(), rank, isNew, isSpyglassObserved);
        }
    }

    /**
     * Overload that looks up the player's current rank.
     */
    public void sendProgressionUpdatePacket(ServerPlayer player, EntityType<?> entityType, int killCount) {
        String rank = this.getRank(player.m_20148_(), entityType);
        sendProgressionUpdatePacket(player, entityType, killCount, rank);
    }
    /**
     * Sends a scanning progress packet to the client to show scanning progress UI.
     */
    public void sendScanningProgressPacket(ServerPlayer player,
                                           EntityType<?> entityType,
                                           int currentTicks,
                                           int totalTicks) {
        // Layout: entity id, current ticks, total ticks, with no trailing boolean. The
        // five-argument overload writes to the same channel and appends a completion flag.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        data.writeInt(currentTicks);
        data.writeInt(totalTicks);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.SCANNING_PROGRESS_CHANNEL, data);

        // Logs only on tick 1 and on multiples of 10, e.g. 1, 10, 20, 30.
        if (currentTicks % 10 == 0 || currentTicks == 1) { // Log every 10 ticks to avoid spam
            LOGGER.debug("Sent scanning progress packet to player {} for entity {}: {}/{} ticks",
                player.m_7755_().getString(), entityType.m_20675_(), currentTicks, totalTicks);
        }
    }

    /**
     * Sends a scanning progress packet with a completion ping flag.
     */
    public void sendScanningProgressPacket(ServerPlayer player, EntityType<?> entityType, int currentTicks, int totalTicks, boolean forceSend) {
        // Same layout as the four-argument overload plus a trailing completion boolean; every call
        // is logged, because it is sent only at completion points in onPlayerTick.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        data.writeInt(currentTicks);
        data.writeInt(totalTicks);
        data.writeBoolean(forceSend); // Completion ping flag

        ForgeNetwork.sendToClient(player, CommonPacketHandler.SCANNING_PROGRESS_CHANNEL, data);

        LOGGER.debug("Sent scanning progress packet{} to player {} for entity {}: {}/{} ticks",
            forceSend ? " (completion)" : "", player.m_7755_().getString(), entityType.m_20675_(), currentTicks, totalTicks);
    }

    /**
     * Builds the full per-player snapshot on PROGRESSION_SYNC_CHANNEL in this order: system type;
     * kill entries (count, then id, kills, new flag); in ranks mode rank entries (count, then id,
     * rank); spyglass ids (count of true entries, then ids); fully discovered ids the same way;
     * Rank-X entries when progression is on (count, then id, points, days since S, sessions,
     * challenge count and pairs), or a lone 0; disabled benefit indices (count, then ints); in
     * ranks mode ES entries (count, then id, points, threshold).
     */
    public void sendProgressionSyncPacket(ServerPlayer player) {
        UUID playerUUID = player.m_20148_();
        Map<String, Integer> killCounts = playerKillCounts.getOrDefault(playerUUID, new HashMap<>());
        Map<String, String> entityRanks = playerEntityRanks.getOrDefault(playerUUID, new HashMap<>());
        Map<String, Boolean> newEntities = playerNewEntities.getOrDefault(playerUUID, new HashMap<>());
        Map<String, Boolean> spyglassObservedEntities = playerSpyglassObservedEntities.getOrDefault(playerUUID, new HashMap<>());

        // If Rank-X is enabled in Rank mode, ensure retroactive unlocks are evaluated
        // Only for entities the player has Rank-X points for
        try {
            // Retroactive unlocks run before anything is written, so ranks promoted to X here
            // appear in the rank section.
            if (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                Map<String, Integer> pointsMap = playerRankXPoints.getOrDefault(playerUUID, new HashMap<>());
                if (!pointsMap.isEmpty()) {
                    for (Map.Entry<String, Integer> e : pointsMap.entrySet()) {
                        String entityKey = e.getKey();
                        ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                        if (id == null) continue;
                        EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                        // The containsKey check drops ids the registry does not hold even when
                        // getValue returned a non-null type.
                        if (et == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
                        try {
                            evaluateRankXUnlock(player, et);
                        } catch (Exception ignored) {}
                    }
                    // Refresh ranks map after retroactive unlocks
                    entityRanks = playerEntityRanks.getOrDefault(playerUUID, new HashMap<>());
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("Rank-X retroactive unlock during sync failed: {}", ex.getMessage());
        }

        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());

        // Always write the configuration type
        data.m_130070_(Config.progressionSystemType);

        // Write kill count data
        data.writeInt(killCounts.size());
        for (Map.Entry<String, Integer> entry : killCounts.entrySet()) {
            String entityKey = entry.getKey();
            int count = entry.getValue();

            ResourceLocation entityId = ResourceLocation.m_135820_(entityKey);
            if (entityId == null) continue;
            data.m_130085_(entityId);
            data.writeInt(count);
            // Include newly discovered status for every entity being synced
            boolean isNew = newEntities.getOrDefault(entityKey, false);
            data.writeBoolean(isNew);
        }
        // Only write rank data for ranks mode since kills mode doesn't use ranks
        if ("ranks".equals(Config.progressionSystemType)) {
            data.writeInt(entityRanks.size());
            for (Map.Entry<String, String> entry : entityRanks.entrySet()) {
                String entityKey = entry.getKey();
                String rankId = entry.getValue();

                ResourceLocation entityId = ResourceLocation.m_135820_(entityKey);
                if (entityId == null) continue;
                data.m_130085_(entityId);
                data.m_130070_(rankId);
            }
        }
        // Include spyglass observed entity set
        // Count only true entries
        int cnt = 0;
        // Counted in a first pass because the count precedes the ids and only true entries are
        // sent; false entries left by removeSpyglassObserved are skipped.
        for (Map.Entry<String, Boolean> e : spyglassObservedEntities.entrySet()) if (e.getValue()) cnt++;
        data.writeInt(cnt);
        for (Map.Entry<String, Boolean> e : spyglassObservedEntities.entrySet()) {
            String entityKey = e.getKey();
            boolean isObs = e.getValue();
            if (!isObs) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entityKey);
            if (id == null) continue;
            data.m_130085_(id);
        }

        // Include fully discovered tag set (true only)
        Map<String, Boolean> fully = playerFullyDiscoveredEntities.getOrDefault(playerUUID, new HashMap<>());
        // Same two-pass approach as the spyglass section, so false entries left by
        // removeFullyDiscovered are not sent.
        int cntFull = 0; for (boolean b : fully.values()) if (b) cntFull++;
        data.writeInt(cntFull);
        for (Map.Entry<String, Boolean> e : fully.entrySet()) {
            String entityKey = e.getKey();
            boolean has = e.getValue();
            if (!has) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entityKey);
            if (id == null) continue;
            data.m_130085_(id);
        }

        // Include Rank-X total points per entity
        if (Config.enableProgressionSystem) {
            Map<String, Integer> pointsMap = playerRankXPoints.getOrDefault(playerUUID, new HashMap<>());
            data.writeInt(pointsMap.size());
            for (Map.Entry<String, Integer> e : pointsMap.entrySet()) {
                String entityKey = e.getKey();
                ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                if (id == null) continue;
                data.m_130085_(id);
                data.writeInt(e.getValue());
                // include days since S and session counter
                Long day = playerSReachedDay.getOrDefault(playerUUID, new HashMap<>()).get(entityKey);
                int daysSince = -1;
                if (day != null && player.m_9236_() instanceof ServerLevel sl) {
                    daysSince = (int) (getCurrentDay(sl) - day);
                }
                data.writeInt(daysSince);
                int sessions = playerSessionsSinceS.getOrDefault(playerUUID, new HashMap<>()).getOrDefault(entityKey, 0);
                data.writeInt(sessions);
                // Per-challenge breakdown for UI
                Map<String, Map<String, Integer>> perEntityMap = playerRankXChallengePoints.getOrDefault(playerUUID, new HashMap<>());
                Map<String, Integer> challenges = perEntityMap.getOrDefault(entityKey, Collections.emptyMap());
                data.writeInt(challenges.size());
                for (Map.Entry<String, Integer> ch : challenges.entrySet()) {
                    data.m_130070_(ch.getKey());
                    data.writeInt(ch.getValue());
                }
            }
        } else {
            data.writeInt(0); // an empty Rank-X section keeps the later sections in place
        }

        // Include disabled global benefit indices
        Set<Integer> disabledMasks = playerDisabledGlobalBenefits.getOrDefault(playerUUID, Collections.emptySet());
        data.writeInt(disabledMasks.size());
        for (Integer mask : disabledMasks) {
            if (mask != null) data.writeInt(mask);
        }

        // Include ES points snapshot for ranks mode when enabled on entity
        if ("ranks".equals(Config.progressionSystemType)) {
            // Build union of entities that have either rank or ES data; filter to those with ES enabled and rank below S
            Set<String> idSet = new LinkedHashSet<>();
            idSet.addAll(entityRanks.keySet());
            Map<String, Integer> esPtsMap = playerESPoints.getOrDefault(playerUUID, new HashMap<>());
            idSet.addAll(esPtsMap.keySet());
            List<String> esEntities = new ArrayList<>();
            for (String entityKey : idSet) {
                ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                if (id == null) continue;
                EntityType<?> et = ForgeRegistries.ENTITY_TYPES.getValue(id);
                if (et == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
                // ES eligibility by entity: points mode only
                String esMode = BestiaryAttributeManager.getEffectiveESMode(et);
                if (!"points".equalsIgnoreCase(esMode)) continue;
                String cur = entityRanks.getOrDefault(entityKey, "");
                if (cur != null && cur.equals("")) cur = "E";
                // Only send if current rank is below S (visibility gate for ES)
                if (RankUtils.compareRanks(cur, "S") >= 0) continue;
                esEntities.add(entityKey);
            }
            data.writeInt(esEntities.size());
            for (String entityKey : esEntities) {
                ResourceLocation id = ResourceLocation.m_135820_(entityKey);
                if (id == null) continue;
                data.m_130085_(id);
                int pts = esPtsMap.getOrDefault(entityKey, 0);
                String cur = entityRanks.getOrDefault(entityKey, "");
                if (cur != null && cur.equals("")) cur = "E";
                int thr = getESThresholdForCurrentStep(ForgeRegistries.ENTITY_TYPES.getValue(id), cur);
                data.writeInt(pts);
                data.writeInt(thr);
            }
        }

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_SYNC_CHANNEL, data);

        if ("kills".equals(Config.progressionSystemType)) {
            LOGGER.debug("Sent progression sync packet to player {} with {} kill count entries",
                player.m_7755_().getString(), killCounts.size());
        } else {
            LOGGER.debug("Sent progression sync packet to player {} with {} kill count entries and {} rank entries",
                player.m_7755_().getString(), killCounts.size(), entityRanks.size());
        }
        LOGGER.debug("Sent progression sync packet with {} newly discovered entities",
            newEntities.values().stream().filter(Boolean::booleanValue).count());
    }

    /**
     * Checks if a value crossed a threshold during an update.
     */
    private static boolean isThresholdCrossed(int previousValue, int newValue, int threshold) {
        // True only on the update that moves from below to at or above the threshold, e.g. 9 to 10
        // with threshold 10, while 10 to 11 is false. Kills rise one at a time, so each threshold
        // fires once.
        return previousValue < threshold && newValue >= threshold;
    }

    /**
     * Compares kill counts only, so it ignores ranks even when called in ranks mode.
     */
    public boolean hasReachedThreshold(UUID playerUUID, EntityType<?> entityType, int threshold) {
        return getKillCount(playerUUID, entityType) >= threshold;
    }

    /**
     * In "kills" mode the kill count gates visibility; in every other mode, including sighting,
     * the rank threshold does. The four visibility checks below follow the same split with their
     * own config values.
     */
    public boolean shouldShowSpawnLocations(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.spawnLocationThreshold);
        } else {
            // For rank mode, check if player's rank is at or above the required rank
            return meetsRankThreshold(playerUUID, entityType, Config.spawnLocationRank);
        }
    }

    public boolean shouldShowLootIcons(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.lootIconThreshold);
        } else {
            // For rank mode, check if player's rank is at or above the required rank
            return meetsRankThreshold(playerUUID, entityType, Config.lootIconRank);
        }
    }

    // Visibility checks: kill thresholds in "kills" mode, rank thresholds otherwise
    public boolean shouldShowLootChances(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.lootChanceThreshold);
        } else {
            return meetsRankThreshold(playerUUID, entityType, Config.lootChanceRank);
        }
    }

    public boolean shouldShowAdvancedAttributes(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.advancedAttributesThreshold);
        } else {
            return meetsRankThreshold(playerUUID, entityType, Config.advancedAttributesRank);
        }
    }

    public boolean shouldShowDescription(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.descriptionThreshold);
        } else {
            return meetsRankThreshold(playerUUID, entityType, Config.descriptionRank);
        }
    }

    /**
     * Checks if an entity is newly discovered for a specific player
     */
    public boolean isNewlyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        // A missing player map or entry reads as false.
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> perPlayer = playerNewEntities.get(playerUUID);
        if (perPlayer == null) return false;
        Boolean val = perPlayer.get(entityId);
        return val != null ? val : false;
    }

    /**
     * Marks an entity as newly discovered for a specific player
     */
    public void markAsNewlyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        // Always writes true and calls m_77762_, even when the entry is already true, so the type
        // can be flagged new again after markAsViewed.
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> newEntities = playerNewEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Allow marking as new if already marked as viewed
        newEntities.put(entityId, true);
        m_77762_();
        LOGGER.debug("Marked entity {} as newly discovered for player {}", entityId, playerUUID);
    }

    /**
     * Marks an entity as viewed (no longer new) for a specific player
     */
    public void markAsViewed(UUID playerUUID, EntityType<?> entityType) {
        // Writes false rather than removing the entry; the sync packet still sends the entity with
        // its false new flag in the kill section.
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> newEntities = playerNewEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Always allow marking as viewed
        newEntities.put(entityId, false);
        m_77762_();
        LOGGER.debug("Marked entity {} as viewed for player {}", entityId, playerUUID);
    }

    public boolean isSpyglassObserved(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> perPlayer = playerSpyglassObservedEntities.get(playerUUID);
        if (perPlayer == null) return false;
        Boolean val = perPlayer.get(entityId);
        return val != null ? val : false;
    }

    public void markAsSpyglassObserved(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> spyglassObservedEntities = playerSpyglassObservedEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Writes and calls m_77762_ only on the first marking, so repeated observation completions
        // do not flag the data again.
        if (!spyglassObservedEntities.getOrDefault(entityId, false)) {
            spyglassObservedEntities.put(entityId, true);
            m_77762_();
            LOGGER.debug("Marked entity {} as spyglass observed for player {}", entityId, playerUUID);
        }
    }

    public boolean removeSpyglassObserved(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> spyglassObservedEntities = playerSpyglassObservedEntities.get(playerUUID);

        // Returns true only when a true flag was cleared, so callers can tell whether anything
        // changed.
        if (spyglassObservedEntities != null && spyglassObservedEntities.getOrDefault(entityId, false)) {
            spyglassObservedEntities.put(entityId, false);
            m_77762_();
            LOGGER.debug("Removed spyglass observed status for entity {} for player {}", entityId, playerUUID);
            return true;
        }
        return false;
    }

    public boolean isFullyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> perPlayer = playerFullyDiscoveredEntities.get(playerUUID);
        if (perPlayer == null) return false;
        Boolean val = perPlayer.get(entityId);
        return val != null ? val : false;
    }

    public void markAsFullyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> fullyDiscoveredEntities = playerFullyDiscoveredEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Only the first marking does anything: it also flags the type new when it is not already
        // new and has no kills, and it sets the spyglass flag, so a fully discovered type always
        // counts as observed.
        if (!fullyDiscoveredEntities.getOrDefault(entityId, false)) {
            fullyDiscoveredEntities.put(entityId, true);
            m_77762_();
            LOGGER.debug("Marked entity {} as fully discovered for player {}", entityId, playerUUID);

            if (!isNewlyDiscovered(playerUUID, entityType) && getKillCount(playerUUID, entityType) == 0) {
                markAsNewlyDiscovered(playerUUID, entityType);
            }
            if (!isSpyglassObserved(playerUUID, entityType)) {
                markAsSpyglassObserved(playerUUID, entityType);
            }
        }
    }

    public boolean removeFullyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> fullyDiscoveredEntities = playerFullyDiscoveredEntities.get(playerUUID);

        if (fullyDiscoveredEntities != null && fullyDiscoveredEntities.getOrDefault(entityId, false)) {
            fullyDiscoveredEntities.put(entityId, false);
            m_77762_();
            LOGGER.debug("Removed fully discovered status for entity {} for player {}", entityId, playerUUID);
            return true;
        }
        return false;
    }

    /**
     * Resets observation ticks for a specific player and entity
     */
    public void resetEntityObservationTicks(UUID playerUUID, UUID entityUUID) {
        // Drops the counters for one watched individual only. No m_77762_ call is made, because
        // m_7176_ does not write these counters.
        Map<UUID, Map<String, Integer>> entityObservationMap = playerEntityObservationTicks.get(playerUUID);
        if (entityObservationMap != null) {
            entityObservationMap.remove(entityUUID);
            LOGGER.debug("Reset observation ticks for player {} and entity {}", playerUUID, entityUUID);
        }
    }

    /**
     * Resets all observation ticks for a specific player
     */
    public void resetAllObservationTicks(UUID playerUUID) {
        // Drops every observation counter the player has; onPlayerTick calls it whenever scoping
        // stops or nothing is hit, so any break restarts every count.
        if (playerEntityObservationTicks.containsKey(playerUUID)) {
            LOGGER.debug("Reset all observation ticks for player {}", playerUUID);
            playerEntityObservationTicks.remove(playerUUID);
        }
    }

    // =============================================
    // RANK X INTEGRATION - OBSERVE CHALLENGE HELPERS
    // =============================================

    private boolean hasObservedInstance(UUID playerUUID, EntityType<?> entityType, UUID entityUUID) {
        // Instance UUIDs are compared as strings, the form in which they are stored and saved.
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Set<String>> perEntity = playerRankXObservedInstances.get(playerUUID);
        if (perEntity == null) return false;
        Set<String> set = perEntity.get(entityId);
        if (set == null) return false;
        return set.contains(entityUUID.toString());
    }

    /**
     * m_77762_ runs only when the UUID was not in the set already.
     */
    private void markObservedInstance(UUID playerUUID, EntityType<?> entityType, UUID entityUUID) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Set<String>> perEntity = playerRankXObservedInstances.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Set<String> set = perEntity.computeIfAbsent(entityId, k -> new HashSet<>());
        if (set.add(entityUUID.toString())) {
            m_77762_();
        }
    }

    /**
     * Returns true whenever observe cannot hold anything back: no player or type, no config, or no
     * observe challenge. A cap of 0 or less returns false. Otherwise it compares the points
     * credited for observe with the cap, e.g. cap 9 with 9 credited gives true.
     */
    private boolean isRankXObserveChallengeComplete(UUID playerUUID, EntityType<?> entityType) {
        if (playerUUID == null || entityType == null) return true; // no context -> not based on Observe
        var attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        var cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null) return true; // no config -> ignore this factor
        var ch = cfg.findChallenge("observe");
        if (ch == null) return true; // no Observe challenge defined -> don't block
        int cap = ch.cap();
        if (cap <= 0) return false; // non-positive cap means never complete
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Map<String, Integer>> perPlayer = playerRankXChallengePoints.getOrDefault(playerUUID, Collections.emptyMap());
        Map<String, Integer> perEntity = perPlayer.getOrDefault(entityId, Collections.emptyMap());
        int awarded = perEntity.getOrDefault("observe", 0);
        return awarded >= cap;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The passed tag is replaced by a fresh CompoundTag, so only the sections built here are
        // returned. Most sections are compounds keyed by player UUID string holding compounds
        // keyed by entity id, nested once more by challenge id for RankXChallengePoints. Biome,
        // observed-instance and disabled-benefit sets become string or int lists. Observation
        // ticks, elite streaks, cheese stamps and session sets are not written.
        tag = new CompoundTag(); // Reset tag

        // Save kill counts for players
        CompoundTag killCountsTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerKillCounts.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Integer> killEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128405_(killEntry.getKey(), killEntry.getValue());
            }
            killCountsTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("KillCounts", killCountsTag);

        // Save entity ranks for players
        CompoundTag ranksTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, String>> playerEntry : playerEntityRanks.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, String> rankEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128359_(rankEntry.getKey(), rankEntry.getValue());
            }
            ranksTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("Ranks", ranksTag);

        // Save newly discovered entities for players
        CompoundTag newEntitiesTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Boolean>> playerEntry : playerNewEntities.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Boolean> newEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128379_(newEntry.getKey(), newEntry.getValue());
            }
            newEntitiesTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("NewEntities", newEntitiesTag);

        // Save spyglass observed entities for players
        CompoundTag spyglassObservedTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Boolean>> playerEntry : playerSpyglassObservedEntities.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Boolean> observedEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128379_(observedEntry.getKey(), observedEntry.getValue());
            }
            spyglassObservedTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("SpyglassObserved", spyglassObservedTag);

        // Save fully discovered entities for players
        CompoundTag fullyDiscoveredTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Boolean>> playerEntry : playerFullyDiscoveredEntities.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Boolean> discoveredEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128379_(discoveredEntry.getKey(), discoveredEntry.getValue());
            }
            fullyDiscoveredTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("FullyDiscovered", fullyDiscoveredTag);

        // Save RankX points
        CompoundTag rankXPointsTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerRankXPoints.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Integer> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128405_(entry.getKey(), entry.getValue());
            }
            rankXPointsTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("RankXPoints", rankXPointsTag);

        // Save ESPoints only if any exist
        if (!playerESPoints.isEmpty()) {
            // ESPoints, GlobalBenefitIndex and GlobalBenefitDisabled are written only when
            // non-empty; load checks for each key, so a missing section loads as empty.
            CompoundTag esPointsTag = new CompoundTag();
            for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerESPoints.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                for (Map.Entry<String, Integer> entry : playerEntry.getValue().entrySet()) {
                    playerTag.m_128405_(entry.getKey(), entry.getValue());
                }
                esPointsTag.m_128365_(playerEntry.getKey().toString(), playerTag);
            }
            tag.m_128365_("ESPoints", esPointsTag);
        }

        // Save per-challenge RankX points
        CompoundTag rankXChallengePointsTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Map<String, Integer>>> playerEntry : playerRankXChallengePoints.entrySet()) {
            CompoundTag perPlayer = new CompoundTag();
            for (Map.Entry<String, Map<String, Integer>> perEntity : playerEntry.getValue().entrySet()) {
                CompoundTag perEntityTag = new CompoundTag();
                for (Map.Entry<String, Integer> perChallenge : perEntity.getValue().entrySet()) {
                    perEntityTag.m_128405_(perChallenge.getKey(), perChallenge.getValue());
                }
                perPlayer.m_128365_(perEntity.getKey(), perEntityTag);
            }
            rankXChallengePointsTag.m_128365_(playerEntry.getKey().toString(), perPlayer);
        }
        tag.m_128365_("RankXChallengePoints", rankXChallengePointsTag);

        // Save S-Rank tracking: S reached day
        CompoundTag sReachedDayTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Long>> playerEntry : playerSReachedDay.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Long> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128356_(entry.getKey(), entry.getValue());
            }
            sReachedDayTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("SReachedDay", sReachedDayTag);

        // Save S-Rank tracking: sessions since S
        CompoundTag sessionsSinceSTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerSessionsSinceS.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Integer> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128405_(entry.getKey(), entry.getValue());
            }
            sessionsSinceSTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("SessionsSinceS", sessionsSinceSTag);

        // Save S-Rank tracking: last session day
        CompoundTag lastSessionDayTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Long>> playerEntry : playerLastSessionDay.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Long> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128356_(entry.getKey(), entry.getValue());
            }
            lastSessionDayTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("LastSessionDay", lastSessionDayTag);

        // Save biomes seen per entity
        CompoundTag biomesSeenTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Set<String>>> playerEntry : playerBiomesSeenForEntity.entrySet()) {
            CompoundTag perPlayer = new CompoundTag();
            for (Map.Entry<String, Set<String>> perEntity : playerEntry.getValue().entrySet()) {
                ListTag list = new ListTag();
                for (String biomeId : perEntity.getValue()) {
                    // Sets are stored as lists without a defined order, and load puts them back
                    // into sets, so order is not kept and duplicates cannot arise.
                    list.add(StringTag.m_129297_(biomeId));
                }
                perPlayer.m_128365_(perEntity.getKey(), list);
            }
            biomesSeenTag.m_128365_(playerEntry.getKey().toString(), perPlayer);
        }
        tag.m_128365_("BiomesSeenForEntity", biomesSeenTag);

        // Save RankX Observe challenge per-instance tracking
        CompoundTag observedInstancesTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Set<String>>> playerEntry : playerRankXObservedInstances.entrySet()) {
            CompoundTag perPlayer = new CompoundTag();
            for (Map.Entry<String, Set<String>> perEntity : playerEntry.getValue().entrySet()) {
                ListTag list = new ListTag();
                for (String uuidStr : perEntity.getValue()) {
                    list.add(StringTag.m_129297_(uuidStr));
                }
                perPlayer.m_128365_(perEntity.getKey(), list);
            }
            observedInstancesTag.m_128365_(playerEntry.getKey().toString(), perPlayer);
        }
        tag.m_128365_("RankXObservedInstances", observedInstancesTag);

        // Save Global Benefit index per player
        if (!playerGlobalBenefitIndex.isEmpty()) {
            CompoundTag gbTag = new CompoundTag();
            for (Map.Entry<UUID, Integer> entry : playerGlobalBenefitIndex.entrySet()) {
                // One int per player, holding the last reconciled tier index, which can be -1.
                gbTag.m_128405_(entry.getKey().toString(), entry.getValue());
            }
            tag.m_128365_("GlobalBenefitIndex", gbTag);
        }

        // Save disabled Global Benefit indices per player
        if (!playerDisabledGlobalBenefits.isEmpty()) {
            CompoundTag gbdTag = new CompoundTag();
            for (Map.Entry<UUID, Set<Integer>> entry : playerDisabledGlobalBenefits.entrySet()) {
                ListTag list = new ListTag();
                for (Integer idx : entry.getValue()) {
                    if (idx != null) list.add(IntTag.m_128679_(idx));
                }
                gbdTag.m_128365_(entry.getKey().toString(), list);
            }
            tag.m_128365_("GlobalBenefitDisabled", gbdTag);
        }

        return tag;
    }

    /**
     * Load from NBT
     */
    public static PlayerProgressionData load(CompoundTag tag) {
        // Builds a new instance with no global owner. Every section is optional. Within a section,
        // a key rejected by UUID.fromString throws IllegalArgumentException and only that player
        // is skipped, with an error logged.
        PlayerProgressionData data = new PlayerProgressionData();
        
        // Load kill count data
        if (tag.m_128441_("KillCounts")) {
            CompoundTag killCountsTag = tag.m_128469_("KillCounts");
            for (String playerUUIDString : killCountsTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = killCountsTag.m_128469_(playerUUIDString);
                    Map<String, Integer> killCounts = new HashMap<>();

                    for (String entityId : playerTag.m_128431_()) {
                        killCounts.put(entityId, playerTag.m_128451_(entityId));
                    }

                    data.playerKillCounts.put(playerUUID, killCounts);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player kill counts data: {}", playerUUIDString);
                }
            }
        } else if (tag.m_128441_("Players")) {
            // Legacy data support
            CompoundTag playersTag = tag.m_128469_("Players");
            // The "Players" section has the same shape as KillCounts and is read only when no
            // KillCounts section exists.
            for (String playerUUIDString : playersTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = playersTag.m_128469_(playerUUIDString);
                    Map<String, Integer> killCounts = new HashMap<>();

                    for (String entityId : playerTag.m_128431_()) {
                        killCounts.put(entityId, playerTag.m_128451_(entityId));
                    }

                    data.playerKillCounts.put(playerUUID, killCounts);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in legacy player progression data: {}", playerUUIDString);
                }
            }
        }
        
        // Load rank data
        if (tag.m_128441_("Ranks")) {
            CompoundTag ranksTag = tag.m_128469_("Ranks");
            for (String playerUUIDString : ranksTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = ranksTag.m_128469_(playerUUIDString);
                    Map<String, String> ranks = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        ranks.put(entityId, playerTag.m_128461_(entityId));
                    }
                    
                    data.playerEntityRanks.put(playerUUID, ranks);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player ranks data: {}", playerUUIDString);
                }
            }
        }
        
        // Load new entities data
        if (tag.m_128441_("NewEntities")) {
            CompoundTag newEntitiesTag = tag.m_128469_("NewEntities");
            for (String playerUUIDString : newEntitiesTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = newEntitiesTag.m_128469_(playerUUIDString);
                    Map<String, Boolean> newEntities = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        newEntities.put(entityId, playerTag.m_128471_(entityId));
                    }
                    
                    data.playerNewEntities.put(playerUUID, newEntities);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player new entities data: {}", playerUUIDString);
                }
            }
        }
        
        // Load spyglass observed entities
        if (tag.m_128441_("SpyglassObserved")) {
            CompoundTag spyglassObservedTag = tag.m_128469_("SpyglassObserved");
            for (String playerUUIDString : spyglassObservedTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = spyglassObservedTag.m_128469_(playerUUIDString);
                    Map<String, Boolean> spyglassObserved = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        spyglassObserved.put(entityId, playerTag.m_128471_(entityId));
                    }
                    
                    data.playerSpyglassObservedEntities.put(playerUUID, spyglassObserved);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player spyglass observed entities data: {}", playerUUIDString);
                }
            }
        }
        
        // Load fully discovered entities
        if (tag.m_128441_("FullyDiscovered")) {
            CompoundTag fullyDiscoveredTag = tag.m_128469_("FullyDiscovered");
            for (String playerUUIDString : fullyDiscoveredTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = fullyDiscoveredTag.m_128469_(playerUUIDString);
                    Map<String, Boolean> fullyDiscovered = new HashMap<>();
                    
                    for (String entityId : playerTag.m_128431_()) {
                        fullyDiscovered.put(entityId, playerTag.m_128471_(entityId));
                    }
                    
                    data.playerFullyDiscoveredEntities.put(playerUUID, fullyDiscovered);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in player fully discovered entities data: {}", playerUUIDString);
                }
            }
        }
        
        // Load RankX points data
        if (tag.m_128441_("RankXPoints")) {
            CompoundTag pointsTag = tag.m_128469_("RankXPoints");
            for (String playerUUIDString : pointsTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = pointsTag.m_128469_(playerUUIDString);
                    Map<String, Integer> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128451_(entityId));
                    }
                    data.playerRankXPoints.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in RankXPoints: {}", playerUUIDString);
                }
            }
        }

        // Load ES points data
        if (tag.m_128441_("ESPoints")) {
            CompoundTag root = tag.m_128469_("ESPoints");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Integer> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128451_(entityId));
                    }
                    data.playerESPoints.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in ESPoints: {}", playerUUIDString);
                }
            }
        }

        // Load RankX challenge points
        if (tag.m_128441_("RankXChallengePoints")) {
            CompoundTag root = tag.m_128469_("RankXChallengePoints");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag perPlayer = root.m_128469_(playerUUIDString);
                    Map<String, Map<String, Integer>> perEntityMap = new HashMap<>();
                    for (String entityId : perPlayer.m_128431_()) {
                        CompoundTag perEntityTag = perPlayer.m_128469_(entityId);
                        Map<String, Integer> perChallenge = new HashMap<>();
                        for (String challengeId : perEntityTag.m_128431_()) {
                            perChallenge.put(challengeId, perEntityTag.m_128451_(challengeId));
                        }
                        perEntityMap.put(entityId, perChallenge);
                    }
                    data.playerRankXChallengePoints.put(playerUUID, perEntityMap);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in RankXChallengePoints: {}", playerUUIDString);
                }
            }
        }

        // Load S timeout data
        if (tag.m_128441_("SReachedDay")) {
            CompoundTag root = tag.m_128469_("SReachedDay");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Long> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128454_(entityId));
                    }
                    data.playerSReachedDay.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in SReachedDay: {}", playerUUIDString);
                }
            }
        }
        if (tag.m_128441_("SessionsSinceS")) {
            CompoundTag root = tag.m_128469_("SessionsSinceS");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Integer> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128451_(entityId));
                    }
                    data.playerSessionsSinceS.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in SessionsSinceS: {}", playerUUIDString);
                }
            }
        }
        if (tag.m_128441_("LastSessionDay")) {
            CompoundTag root = tag.m_128469_("LastSessionDay");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag playerTag = root.m_128469_(playerUUIDString);
                    Map<String, Long> map = new HashMap<>();
                    for (String entityId : playerTag.m_128431_()) {
                        map.put(entityId, playerTag.m_128454_(entityId));
                    }
                    data.playerLastSessionDay.put(playerUUID, map);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in LastSessionDay: {}", playerUUIDString);
                }
            }
        }

        // Load biome tracking data (lists of string tags, type 8)
        if (tag.m_128441_("BiomesSeenForEntity")) {
            CompoundTag root = tag.m_128469_("BiomesSeenForEntity");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag perPlayer = root.m_128469_(playerUUIDString);
                    Map<String, java.util.Set<String>> perEntityMap = new HashMap<>();
                    for (String entityId : perPlayer.m_128431_()) {
                        ListTag list = perPlayer.m_128437_(entityId, 8);
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int i = 0; i < list.size(); i++) {
                            set.add(list.m_128778_(i));
                        }
                        perEntityMap.put(entityId, set);
                    }
                    data.playerBiomesSeenForEntity.put(playerUUID, perEntityMap);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in BiomesSeenForEntity: {}", playerUUIDString);
                }
            }
        }

        // Load global observed instances for challenges
        if (tag.m_128441_("RankXObservedInstances")) {
            CompoundTag root = tag.m_128469_("RankXObservedInstances");
            for (String playerUUIDString : root.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    CompoundTag perPlayer = root.m_128469_(playerUUIDString);
                    Map<String, java.util.Set<String>> perEntityMap = new HashMap<>();
                    for (String entityId : perPlayer.m_128431_()) {
                        ListTag list = perPlayer.m_128437_(entityId, 8);
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int i = 0; i < list.size(); i++) {
                            set.add(list.m_128778_(i));
                        }
                        perEntityMap.put(entityId, set);
                    }
                    data.playerRankXObservedInstances.put(playerUUID, perEntityMap);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in RankXObservedInstances: {}", playerUUIDString);
                }
            }
        }

        // Load global benefits system data
        if (tag.m_128441_("GlobalBenefitIndex")) {
            CompoundTag gbTag = tag.m_128469_("GlobalBenefitIndex");
            for (String playerUUIDString : gbTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    // Restores the last reconciled tier, so the first reconcile after load can
                    // remove tiers the player no longer qualifies for.
                    int idx = gbTag.m_128451_(playerUUIDString);
                    data.playerGlobalBenefitIndex.put(playerUUID, idx);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in GlobalBenefitIndex: {}", playerUUIDString);
                }
            }
        }
        if (tag.m_128441_("GlobalBenefitDisabled")) {
            CompoundTag gbdTag = tag.m_128469_("GlobalBenefitDisabled");
            for (String playerUUIDString : gbdTag.m_128431_()) {
                try {
                    UUID playerUUID = UUID.fromString(playerUUIDString);
                    // List of int tags (type 3)
                    ListTag list = gbdTag.m_128437_(playerUUIDString, 3);
                    java.util.Set<Integer> set = new java.util.HashSet<>();
                    for (int i = 0; i < list.size(); i++) {
                        set.add(list.m_128763_(i));
                    }
                    data.playerDisabledGlobalBenefits.put(playerUUID, set);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid UUID in GlobalBenefitDisabled: {}", playerUUIDString);
                }
            }
        }

        return data;
    }

    /**
     * The level is used only to reach its server through m_7654_, so every level returns the data
     * GlobalPlayerProgressionData holds for that server.
     */
    public static PlayerProgressionData getOrCreate(ServerLevel level) {
        // Always use the global progression data (single dimension-independent file)
        return GlobalPlayerProgressionData.get(level.m_7654_()).data();
    }

    /**
     * Sends a progression sync packet using the global progression data.
     */
    public static void sendProgressionSyncPacketFromAllDimensions(ServerPlayer player, net.minecraft.server.MinecraftServer server) {
        // Delegates to sendProgressionSyncPacket on the server's global data, including its
        // retroactive Rank-X unlocks.
        GlobalPlayerProgressionData.get(server).data().sendProgressionSyncPacket(player);
        LOGGER.info("Sent global progression sync packet to player {}", player.m_7755_().getString());
    }

    /**
     * Event handler that updates progression when a player kills a tracked entity
     */
    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        // Check if the progression system is enabled
        if (!Config.enableProgressionSystem) {
            return;
        }

        // Any death of a server player clears all of that player's elite streaks for every entity
        // type, whatever caused the death.
        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            // Reset elite streaks when the player dies
            ServerLevel deadLevel = (ServerLevel) deadPlayer.m_9236_();
            PlayerProgressionData deadData = PlayerProgressionData.getOrCreate(deadLevel);
            deadData.playerEliteStreakCounts.remove(deadPlayer.m_20148_());
        }

        // Only deaths whose source has a ServerPlayer from m_7639_ are credited, and only for
        // types with progression tracking.
        if (event.getSource().m_7639_() instanceof ServerPlayer player && event.getEntity() != null) {
            EntityType<?> entityType = event.getEntity().m_6095_();
            ServerLevel level = (ServerLevel) player.m_9236_();
            
            // Only entities with progression tracking
            if (!EntityDataProvider.shouldTrackProgression(entityType)) {
                return;
            }
            
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
            UUID playerUUID = player.m_20148_();
            
            // Get previous data before making changes
            int previousCount = data.getKillCount(playerUUID, entityType);
            String previousRank = data.getRank(playerUUID, entityType);
            // Kept apart from previousRank, which the ES branch overwrites, so the first-kill
            // branch can still tell whether the entity was unranked before this kill.
            String originalRankBeforeProgress = previousRank; // keep original
            
            // Increment kill count
            int newCount = data.incrementKillCount(playerUUID, entityType);
            
            String newRank = previousRank; // Default to current rank

            // Progression according to configured system
            if ("ranks".equals(Config.progressionSystemType)) {
                // In ES points mode below rank S, grant ES points instead of rolling the kill chance
                if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType))
                    && RankUtils.compareRanks(previousRank, "S") < 0) {
                    // Below S in points mode, a kill grants ES points instead of a roll.
                    // previousRank is then set to the new rank, so rankIncreased below stays false
                    // and the rank toast that addESPoints already sent is not repeated.
                    int base = BestiaryAttributeManager.getEffectiveESValue(entityType, "kill");
                    data.addESPoints(player, entityType, base, event.getEntity(), "kill");
                    newRank = data.getRank(playerUUID, entityType);
                    data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                    previousRank = newRank;
                } else {
                    // Use the existing Config option for kill-chance mode
                    LOGGER.debug("Before tryIncreaseRank - Player: {}, Entity: {}, Previous Rank: {}", 
                                 player.m_7755_().getString(), 
                                 ForgeRegistries.ENTITY_TYPES.getKey(entityType), 
                                 previousRank);

                    // Kill-chance mode. tryIncreaseRank goes through setRank, and the
                    // markSReachedIfNewAll call after it keeps any S day already stored.
                    newRank = data.tryIncreaseRank(playerUUID, entityType, Config.rankKillChance, event.getEntity());
                    
                    LOGGER.debug("After tryIncreaseRank - Player: {}, Entity: {}, New Rank: {}", 
                                 player.m_7755_().getString(), 
                                 ForgeRegistries.ENTITY_TYPES.getKey(entityType), 
                                 newRank);
                    data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                }
            }

            LOGGER.debug("Player {} killed entity {}", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

            // Update biome tracking for this entity type
            data.recordBiomeSeen(player, entityType);

            // Evaluate RankX kill challenges for this entity death
            LivingEntity victim = event.getEntity();
            // Runs after the rank changes above, so a kill that lifted the rank to S is evaluated
            // at S, where the same-tick S guard blocks its awards.
            data.evaluateRankXKillChallenges(player, victim);

            // Decide which notification or update packet to send
            boolean isFirstKill = (previousCount == 0 && newCount == 1);
            boolean rankIncreased = !previousRank.equals(newRank);
            boolean thresholdCrossed = false;
            if ("kills".equals(Config.progressionSystemType)) {
                thresholdCrossed = isThresholdCrossed(previousCount, newCount, Config.spawnLocationThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.lootIconThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.advancedAttributesThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.lootChanceThreshold)
                        || isThresholdCrossed(previousCount, newCount, Config.descriptionThreshold);
            }

            // Branch order: a first kill wins over everything, then a crossed kill threshold
            // (kills mode only), then a rank increase, otherwise a plain update. In ranks mode the
            // discovery toast on a first kill needs an unranked entity, so a type already ranked
            // by hits or observation gets a rank toast instead. The threshold and rank-increase
            // branches send no update packet.
            if (isFirstKill) {
                if (("ranks".equals(Config.progressionSystemType) && originalRankBeforeProgress.equals(""))
                    || "kills".equals(Config.progressionSystemType)) {
                    data.markAsNewlyDiscovered(playerUUID, entityType);
                    LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), player.m_7755_().getString());
                    sendDiscoveryToastNotification(player, entityType);
                    data.sendProgressionUpdatePacket(player, entityType, newCount, newRank);
                } else {
                    if (rankIncreased) {
                        sendRankIncreaseToastNotification(player, entityType, previousRank, newRank);
                    }
                    data.sendProgressionUpdatePacket(player, entityType, newCount, newRank);
                }
            } else if (thresholdCrossed) {
                checkAndShowToastNotifications(player, entityType, previousCount, newCount);
            } else if (rankIncreased) {
                sendRankIncreaseToastNotification(player, entityType, previousRank, newRank);
            } else {
                data.sendProgressionUpdatePacket(player, entityType, newCount, newRank);
            }
        }
    }

    /**
     * Sends a rank increase toast notification to the client
     */
    private static void sendRankIncreaseToastNotification(ServerPlayer player, EntityType<?> entityType, String oldRank, String newRank) {
        // Toast layout: entity id, the marker -1, then the old and new rank strings. The other
        // toasts use 1, -2, -3 or a positive kill threshold in the same int slot.
        LOGGER.info("Player {} increased rank for entity {} from {} to {}",
                       player.m_7755_().getString(),
                       ForgeRegistries.ENTITY_TYPES.getKey(entityType),
                       oldRank,
                       newRank);

        // Send network packet to client for the rank increase toast
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
    // Marker to indicate this is a rank increase notification
    buf.writeInt(-1);
    buf.m_130070_(oldRank);
    buf.m_130070_(newRank);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    /**
     * Sync progression data when a player logs in (for entity encyclopedia)
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Order: backfill S days, then run every registered type with a Rank-X config through
        // evaluateRankXUnlock, then reconcile global benefits without threshold events, so the
        // benefits see ranks promoted by the sweep. No sync packet is sent here.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ServerLevel serverLevel = (ServerLevel) serverPlayer.m_9236_();
            
            MinecraftServer server = serverLevel.m_7654_();
            
            LOGGER.debug("Player {} logged in, sending progression sync packet with data from all dimensions", serverPlayer.m_7755_().getString());
            // Retro-fill SReachedDay for any bestiaries where marker exists but S-rank reached
            backfillSReachedDayIfMissing(serverPlayer);
            
            // Re-evaluate Rank X unlock conditions for all tracked entities (login sweep)
            if (com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem && "ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
                try {
                    PlayerProgressionData progressionData = getOrCreate(serverLevel);
                    for (EntityType<?> et : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
                        try {
                            if (BestiaryAttributeManager.hasAttributesForEntity(et)) {
                                var attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                                if (attrs != null && attrs.rankX() != null) {
                                    progressionData.evaluateRankXUnlock(serverPlayer, et);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Rank-X re-evaluation on login failed: {}", ex.getMessage());
                }
            }

            // Reconcile global effect/unlock benefits for this player
            try {
                PlayerProgressionData progressionData = getOrCreate(serverLevel);
                progressionData.reconcileGlobalBenefitsForPlayer(serverPlayer);
            } catch (Exception ignored) {}
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Backfills S days and runs the same Rank-X sweep as login; global benefits are not
        // reconciled here, and no sync packet is sent.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ServerLevel newLevel = (ServerLevel) serverPlayer.m_9236_();
            MinecraftServer server = newLevel.m_7654_();
            
            LOGGER.debug("Player {} changed dimension from {} to {}, syncing progression data from all dimensions", 
                    serverPlayer.m_7755_().getString(), event.getFrom().m_135782_(), event.getTo().m_135782_());
            
            if (server != null) {
                // Retro-fill SReachedDay when player enters/loads a dimension
                backfillSReachedDayIfMissing(serverPlayer);
            } else {
                LOGGER.warn("Server not available, falling back to single dimension processing");
            }
            
            // No-op: progression data is synced on demand
            LOGGER.debug("Progression data sync skipped (on-demand) for player {} after dimension change", serverPlayer.m_7755_().getString());
            
            // Re-evaluate Rank X unlock conditions for tracked entities (dimension change sweep)
            if (com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem && "ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
                try {
                    PlayerProgressionData progressionData = getOrCreate(newLevel);
                    for (EntityType<?> et : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
                        try {
                            if (BestiaryAttributeManager.hasAttributesForEntity(et)) {
                                var attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                                if (attrs != null && attrs.rankX() != null) {
                                    progressionData.evaluateRankXUnlock(serverPlayer, et);
                                }
                            }
                        } catch (Exception ignored2) {}
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Rank-X re-evaluation on dimension change failed: {}", ex.getMessage());
                }
            }
        }
    }

    /**
     * On gamemode change, reapply global benefits for the player
     */
    @SubscribeEvent
    public static void onPlayerChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        // Reconciles without threshold events, so benefits that the game mode change stripped or
        // left behind are brought back in line.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            try {
                ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
                PlayerProgressionData data = getOrCreate(level);
                data.reconcileGlobalBenefitsForPlayer(serverPlayer);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Save progression data when a player logs out
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only calls m_77762_ on the shared data; the player's live maps, such as observation
        // counters and session sets, stay in memory.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
    ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            PlayerProgressionData data = getOrCreate(level);
            LOGGER.debug("Player {} logged out, saving progression data", serverPlayer.m_7755_().getString());
            
            // Mark dirty so it gets saved
            data.m_77762_();

        }
    }

    /**
     * Track hits on living entities
     */
	@SubscribeEvent
	public static void onAttackEntity(AttackEntityEvent event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        // Every hit on a tracked living target records the encounter start for defeat_no_hit with
        // putIfAbsent, so later hits keep the first start tick. The entry is removed when that
        // victim dies to this player with defeat_no_hit configured.
        if (event.getEntity() instanceof ServerPlayer serverPlayer && event.getTarget() instanceof LivingEntity living) {
			EntityType<?> entityType = living.m_6095_();
			ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            // Skip tracking if progression is not tracked for this entity
            if (!EntityDataProvider.shouldTrackProgression(entityType)) return;
            
            PlayerProgressionData data = getOrCreate(level);
            UUID playerUUID = serverPlayer.m_20148_();
            String previousRank = data.getRank(playerUUID, entityType);
            // The first hit on a victim starts its encounter for defeat_no_hit.
            data.playerEncounterStartTicks.computeIfAbsent(playerUUID, k -> new HashMap<>()).putIfAbsent(living.m_20148_().toString(), level.m_46467_());

            // Milestone trigger mode: points
            if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                    // An unranked entity gets no hit points in points mode, but the update packet
                    // below is still sent.
                    if (!previousRank.equals("")) { // Only award points if already discovered
                        data.addESPoints(serverPlayer, entityType, BestiaryAttributeManager.getEffectiveESValue(entityType, "hit"), living, "hit");
                    }
                data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
            } else {
                // Rank progression mode
                // Try to increase rank (hit increases depend on rankHitChance)
                String newRank = data.tryIncreaseRank(playerUUID, entityType, com.jalnevex.araxers_bestiary.config.Config.rankHitChance, living, true); // rollAssignedRank = true
                // Hits are the only source that rolls with rollAssignedRank true.
                // markSReachedIfNewAll repeats the call setRank already made, and the first stored
                // S day is kept.
                data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
            
                boolean rankIncreased = !previousRank.equals(newRank);
                
                // Mark as newly discovered if entity was undiscovered (empty rank) and now has any rank
                if (previousRank.equals("") && rankIncreased) {
                    data.markAsNewlyDiscovered(playerUUID, entityType);
                    LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), serverPlayer.m_7755_().getString());
                    
                    // Send toast notification for first discovery
                    sendDiscoveryToastNotification(serverPlayer, entityType);
                    
                    // Send packet to ensure the encyclopedia updates immediately
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                } else if (rankIncreased) {
                    // Send toast notification for rank increase
                    sendRankIncreaseToastNotification(serverPlayer, entityType, previousRank, newRank);
                } else {
                    // Always send update to ensure kill counts are synchronized
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                }
            }
		}
	}

	/**
	 * Track feeding interactions
	 */
	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        // Handles the rank and ES side of feeding; onEntityInteractRX listens to the same event
        // for Rank-X interaction challenges. Only a stack that animal.m_6898_ accepts counts.
        if (event.getEntity() instanceof ServerPlayer serverPlayer && event.getTarget() instanceof Animal animal) {
			ItemStack itemStack = event.getItemStack();
			
			// Check if this is feeding (item is food for the animal)
			if (animal.m_6898_(itemStack)) {
                EntityType<?> entityType = animal.m_6095_();
                ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
                // Skip tracking if progression is not tracked for this entity
                if (!EntityDataProvider.shouldTrackProgression(entityType)) return;
                
                PlayerProgressionData data = getOrCreate(level);
                UUID playerUUID = serverPlayer.m_20148_();
                String previousRank = data.getRank(playerUUID, entityType);
                
                // Milestone trigger mode: points
                if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                    data.addESPoints(serverPlayer, entityType, BestiaryAttributeManager.getEffectiveESValue(entityType, "feed"), animal, "feed");
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
                } else {
                    // Rank progression mode
                    // Try to increase rank (feed increases depend on rankFeedChance)
                    String newRank = data.tryIncreaseRank(playerUUID, entityType, com.jalnevex.araxers_bestiary.config.Config.rankFeedChance, animal);
                    data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                
                    boolean rankIncreased = !previousRank.equals(newRank);
                    
                    // Mark as newly discovered if entity was undiscovered (empty rank) and now has any rank
                    if (previousRank.equals("") && rankIncreased) {
                        data.markAsNewlyDiscovered(playerUUID, entityType);
                        LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), serverPlayer.m_7755_().getString());
                        
                        // Send toast notification for first discovery
                        sendDiscoveryToastNotification(serverPlayer, entityType);
                        
                        // Send packet to ensure the encyclopedia updates immediately
                        data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                    } else if (rankIncreased) {
                        // Send toast notification for rank increase
                        sendRankIncreaseToastNotification(serverPlayer, entityType, previousRank, newRank);
                    } else {
                        // Always send update to ensure kill counts are synchronized
                        data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                    }
                }
			}
		}
	}

    /**
     * Track villager trades
     */
    @SubscribeEvent
    public static void onTradeWithVillager(TradeWithVillagerEvent event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        // Uses the three-argument tryIncreaseRank, so the roll gets no entity.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            EntityType<?> entityType = event.getAbstractVillager().m_6095_();
            LOGGER.debug("Player {} traded with entity {}", serverPlayer.m_7755_().getString(), event.getAbstractVillager().m_6095_());
            ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            
            // Skip tracking if progression is not tracked for this entity
            if (!EntityDataProvider.shouldTrackProgression(entityType)) return;
            
            PlayerProgressionData data = getOrCreate(level);
            UUID playerUUID = serverPlayer.m_20148_();
            String previousRank = data.getRank(playerUUID, entityType);
            
            // Milestone trigger mode: points
            if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(entityType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                data.addESPoints(serverPlayer, entityType, BestiaryAttributeManager.getEffectiveESValue(entityType, "trade"), event.getAbstractVillager(), "trade");
                data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
            } else {
                // Rank progression mode
                // Try to increase rank (trade increases depend on rankTradeChance)
                String newRank = data.tryIncreaseRank(playerUUID, entityType, com.jalnevex.araxers_bestiary.config.Config.rankTradeChance);
                data.markSReachedIfNewAll(level, playerUUID, entityType, previousRank, newRank);
                
                boolean rankIncreased = !previousRank.equals(newRank);
                
                // Mark as newly discovered if entity was undiscovered (empty rank) and now has any rank
                if (previousRank.equals("") && rankIncreased) {
                    data.markAsNewlyDiscovered(playerUUID, entityType);
                    LOGGER.debug("Marked entity {} as newly discovered for player {} (global)", entityType.m_20675_(), serverPlayer.m_7755_().getString());
                    
                    // Send toast notification for first discovery
                    sendDiscoveryToastNotification(serverPlayer, entityType);
                    
                    // Send packet to ensure the encyclopedia updates immediately
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                } else if (rankIncreased) {
                    // Send toast notification for rank increase
                    sendRankIncreaseToastNotification(serverPlayer, entityType, previousRank, newRank);
                } else {
                    // Always send update to ensure kill counts are synchronized
                    data.sendProgressionUpdatePacket(serverPlayer, entityType, data.getKillCount(playerUUID, entityType), newRank);
                }
            }
        }
    }

	/**
	 * Track breeding
	 */
	@SubscribeEvent
	public static void onBabyEntitySpawn(BabyEntitySpawnEvent event) {
        // Only proceed if progression system is enabled
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
        
        // Only proceed if using Ranks progression system
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
        
        // Credits the child's type. Outside points ES mode, or at S and above, this handler
        // changes nothing; onBabySpawn handles the Rank-X breed award for the same event.
        if (event.getCausedByPlayer() instanceof ServerPlayer serverPlayer) {
            if (event.getChild() == null) return;
            EntityType<?> childType = event.getChild().m_6095_();
            // Skip tracking if progression is not tracked for this entity
            if (!EntityDataProvider.shouldTrackProgression(childType)) return;
            
            ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
            PlayerProgressionData data = getOrCreate(level);
            UUID playerUUID = serverPlayer.m_20148_();
            String previousRank = data.getRank(playerUUID, childType);
            
            // Milestone trigger mode: points
            if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(childType)) && RankUtils.compareRanks(previousRank, "S") < 0) {
                data.addESPoints(serverPlayer, childType, BestiaryAttributeManager.getEffectiveESValue(childType, "breed"), event.getChild(), "breed");
                data.sendProgressionUpdatePacket(serverPlayer, childType, data.getKillCount(playerUUID, childType), data.getRank(playerUUID, childType));
                return;
            }
            // Rank progression mode: breeding does not increase rank.
        }
	}

	/**
	 * Track taming milestone via points only (no rank increase) when ES mode is points.
	 */
	@SubscribeEvent
	public static void onAnimalTame(net.minecraftforge.event.entity.living.AnimalTameEvent event) {
		if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) return;
		if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) return;
		// Points only: taming never rolls a rank here, and Rank-X tame awards come from
		// onAnimalTameRX.
		if (event.getTamer() instanceof ServerPlayer serverPlayer) {
			if (event.getAnimal() == null) return;
			EntityType<?> type = event.getAnimal().m_6095_();
			if (!EntityDataProvider.shouldTrackProgression(type)) return;
			ServerLevel level = (ServerLevel) serverPlayer.m_9236_();
			PlayerProgressionData data = getOrCreate(level);
			UUID playerUUID = serverPlayer.m_20148_();
			String previousRank = data.getRank(playerUUID, type);
			// Milestone trigger mode: points
			if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(type)) && RankUtils.compareRanks(previousRank, "S") < 0) {
				int points = BestiaryAttributeManager.getEffectiveESValue(type, "tame");
				data.addESPoints(serverPlayer, type, points, event.getAnimal(), "tame");
				data.sendProgressionUpdatePacket(serverPlayer, type, data.getKillCount(playerUUID, type), data.getRank(playerUUID, type));
			}
		}
	}

    /**
     * Save progression data when server stops
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Calls m_77762_ on the global data, not on a per-level instance, since getOrCreate
        // resolves to the same global data anyway.
        LOGGER.info("Server stopping, ensuring global progression data is saved");
        
        try {
            // Save global data
            GlobalPlayerProgressionData globalData = GlobalPlayerProgressionData.get(event.getServer());
            
            // Mark global data as dirty to force save
            if (globalData != null) {
                globalData.m_77762_();
                LOGGER.info("Marked global progression data as dirty for saving");
            }
            
        } catch (Exception e) {
            LOGGER.error("Failed to mark global progression data dirty on server stop: {}", e.getMessage(), e);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at the END phase for server players. Part one, in ranks mode only, spreads a
        // once-per-day Rank-X unlock sweep over several ticks; part two runs the spyglass
        // observation loop in every mode.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.player;

            if (!Config.enableProgressionSystem) {
                return;
            }

            try {
                if ("ranks".equals(Config.progressionSystemType)) {
                    ServerLevel lvl = (ServerLevel) player.m_9236_();
                    PlayerProgressionData data = PlayerProgressionData.getOrCreate(lvl);
                    UUID puid = player.m_20148_();
                    long currentDay = getCurrentDay(lvl);

                    boolean hasSOrHigher = false;
                    Map<String, String> ranks = data.playerEntityRanks.get(puid);
                    if (ranks != null && !ranks.isEmpty()) {
                        for (String r : ranks.values()) {
                            if (RankUtils.compareRanks(r, "S") >= 0) {
                                hasSOrHigher = true;
                                break;
                            }
                        }
                    }
                    Map<String, Integer> rx = data.playerRankXPoints.get(puid);
                    boolean hasRxProgress = rx != null && !rx.isEmpty();

                    Long completedDay = data.playerLastRankXEvalDay.get(puid);
                    Long processingDay = data.playerDailyRankXEvalProcessingDay.get(puid);
                    // A new sweep starts once per day. Players with no S-or-above rank and no
                    // Rank-X points are marked done at once; others get a processing day and
                    // cursor 0. The second condition keeps a sweep already running today from
                    // being restarted.
                    if ((completedDay == null || completedDay != currentDay)
                            && (processingDay == null || processingDay != currentDay)) {
                        if (!hasSOrHigher && !hasRxProgress) {
                            data.playerLastRankXEvalDay.put(puid, currentDay);
                        } else {
                            data.playerDailyRankXEvalProcessingDay.put(puid, currentDay);
                            data.playerDailyRankXEvalCursor.put(puid, 0);
                        }
                    }

                    processingDay = data.playerDailyRankXEvalProcessingDay.get(puid);
                    if (processingDay != null && processingDay == currentDay) {
                        // Spread the daily re-evaluation over ticks, a batch every 5 ticks
                        if (((player.m_19879_() + lvl.m_46467_()) % 5L) == 0L) {
                            PlayerProgressionData.ensureRankXTypesBuilt();
                            int idx = data.playerDailyRankXEvalCursor.getOrDefault(puid, 0);
                            final int budget = 64;
                            int processed = 0;
                            int size = PlayerProgressionData.RANKX_TYPES.size();
                            while (idx < size && processed < budget) {
                                EntityType<?> et = PlayerProgressionData.RANKX_TYPES.get(idx++);
                                try {
                                    data.evaluateRankXUnlock(player, et);
                                } catch (Exception ex) {
                                    // continue
                                }
                                processed++;
                            }
                            // Once the cursor passes the end, the day is recorded as done and both
                            // in-progress entries are removed, so the start check above stays
                            // quiet until the next day.
                            if (idx >= size) {
                                data.playerLastRankXEvalDay.put(puid, currentDay);
                                data.playerDailyRankXEvalCursor.remove(puid);
                                data.playerDailyRankXEvalProcessingDay.remove(puid);
                            } else {
                                data.playerDailyRankXEvalCursor.put(puid, idx);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Daily Rank-X re-evaluation failed: {}", e.getMessage());
            }

            PlayerProgressionData dataGate = PlayerProgressionData.getOrCreate((ServerLevel) player.m_9236_());
            // Scoping counts when m_6117_ is true with m_21211_ matching Items.f_151059_, or when
            // a client heartbeat arrived within the last 10 ticks. Otherwise all the player's
            // observation counters are dropped, so any break restarts the count.
            boolean inferredScoping = player.m_6117_() && player.m_21211_().m_150930_(Items.f_151059_);
            boolean clientHeartbeatScoping = dataGate.isClientScopingActive(player, 10);
            boolean isScoping = inferredScoping || clientHeartbeatScoping;
            if (!isScoping) {
                UUID playerUUID = player.m_20148_();
                dataGate.resetAllObservationTicks(playerUUID);
                return;
            }

            Vec3 eyePos = player.m_146892_();
            Vec3 lookVec = player.m_20252_(1.0f);
            Vec3 rayEnd = eyePos.m_82549_(lookVec.m_82490_(100.0));

            // The block ray runs up to 100 along the look vector. The entity search below is
            // limited to the distance of the nearest block hit, so entities behind a block on that
            // ray are not picked.
            HitResult rayTrace = player.m_9236_().m_45547_(new ClipContext(eyePos, rayEnd, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));

            double blockDistance = Double.MAX_VALUE;
            if (rayTrace.m_6662_() == HitResult.Type.BLOCK) {
                blockDistance = rayTrace.m_82450_().m_82554_(eyePos);
            }

            double maxDist = Math.min(100.0, blockDistance);
            if (maxDist == Double.MAX_VALUE) maxDist = 100.0;
            Vec3 end = eyePos.m_82549_(lookVec.m_82490_(maxDist));
            // The box sweeps the player's bounding box along the look path and is grown by 1 on
            // every side. The predicate keeps living entities other than the player for which
            // m_6087_ is true, and the range is passed squared as maxDist * maxDist.
            AABB searchBox = player.m_20191_().m_82369_(lookVec.m_82490_(maxDist)).m_82400_(1.0);
            EntityHitResult entityResult = ProjectileUtil.m_37287_(player, eyePos, end, searchBox,
                    (e) -> e instanceof LivingEntity && e != player && e.m_6087_(),
                    maxDist * maxDist
            );
            if (entityResult != null) {
                rayTrace = entityResult;
            }

            if (rayTrace.m_6662_() == HitResult.Type.ENTITY) {
                EntityHitResult entityHitResult = (EntityHitResult) rayTrace;
                Entity targetEntity = entityHitResult.m_82443_();

                if (targetEntity instanceof LivingEntity) {
                    EntityType<?> entityType = targetEntity.m_6095_();
                    ServerLevel level = (ServerLevel) player.m_9236_();
                    PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
                    UUID playerUUID = player.m_20148_();
                    UUID entityUUID = targetEntity.m_20148_();
                    String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

                    // Untracked types reset the counter for that individual only and stop this
                    // tick.
                    if (!EntityDataProvider.shouldTrackProgression(entityType)) {
                        data.resetEntityObservationTicks(playerUUID, entityUUID);
                        return;
                    }

                    boolean alreadyObserved = data.isSpyglassObserved(playerUUID, entityType);
                    int killCount = data.getKillCount(playerUUID, entityType);
                    String rank = data.getRank(playerUUID, entityType);
                    boolean hasKills = killCount > 0;
                    boolean hasRank = !rank.equals("") && !rank.equals("");

                    // In ranks mode a type already at X stops counting, since observing it can
                    // earn nothing more.
                    if ("ranks".equals(Config.progressionSystemType) && RankUtils.compareRanks(rank, "X") >= 0) {
                        data.resetEntityObservationTicks(playerUUID, entityUUID);
                        return;
                    }

                    // Below S a type already observed is not counted again. Between S and X
                    // observation repeats, so the per-instance observe challenge can be earned on
                    // new individuals.
                    boolean allowRepeatObserve = "ranks".equals(Config.progressionSystemType) && RankUtils.compareRanks(rank, "S") >= 0 && RankUtils.compareRanks(rank, "X") < 0;
                    if (!alreadyObserved || allowRepeatObserve) {
                        Map<UUID, Map<String, Integer>> entityObservationMap = data.playerEntityObservationTicks.computeIfAbsent(playerUUID, k -> new HashMap<>());
                        Map<String, Integer> observationTicks = entityObservationMap.computeIfAbsent(entityUUID, k -> new HashMap<>());
                        // Counters are kept per watched individual, so switching to another
                        // individual of the same type starts again from 0.
                        int currentTicks = observationTicks.getOrDefault(entityId, 0);
                        currentTicks++;
                        observationTicks.put(entityId, currentTicks);

                        // In sighting mode both thresholds are 40 and the progress total sent is
                        // 1. In other modes spyglass observation completes at 40, while progress
                        // packets report a total of 100.
                        int observationTickThreshold = 40;
                        int fullDiscoveryTickThreshold = "sighting".equals(Config.progressionSystemType) ? observationTickThreshold : 100;
                        int maxProgressTicks = "sighting".equals(Config.progressionSystemType) ? 1 : fullDiscoveryTickThreshold;

                        // Progress packets are sent only for individuals not yet credited for
                        // observe, so repeat watching between S and X shows no progress bar for
                        // individuals already counted.
                        if (!data.hasObservedInstance(playerUUID, entityType, entityUUID)) {
                            data.sendScanningProgressPacket(player, entityType, currentTicks, maxProgressTicks);
                        }

                        if (LOGGER.isDebugEnabled() && currentTicks % 20 == 0) {
                            LOGGER.debug("Player {} has been looking at entity {} for {} ticks", player.m_7755_().getString(), entityId, currentTicks);
                        }

                        // Sighting mode only: at 40 ticks the type becomes fully discovered, which
                        // also sets the spyglass and, when kill-free, new flags.
                        if (currentTicks >= fullDiscoveryTickThreshold && "sighting".equals(Config.progressionSystemType)) {
                            // For sighting progression, mark entity as fully discovered
                            data.markAsFullyDiscovered(playerUUID, entityType);
                            LOGGER.debug("Marked entity {} as fully discovered for player {} (global)", entityType.m_20675_(), player.m_7755_().getString());
                            // Award 'observe' challenge once per instance when marking as fully discovered
                            if (!data.hasObservedInstance(playerUUID, entityType, entityUUID)) {
                                if (!data.isSJustReachedThisTick((ServerLevel) player.m_9236_(), playerUUID, entityType)) {
                                    data.markObservedInstance(playerUUID, entityType, entityUUID);
                                    data.awardRankXChallenge(player, entityType, "observe");
                                    // Track biome discovery on first observation too
                                    data.recordBiomeSeen(player, entityType);
                                } else {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("[RankX] Suppressing observe award/mark during S-transition tick for {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                                    }
                                }
                            }

                            data.sendProgressionUpdatePacket(player, entityType, data.getKillCount(playerUUID, entityType),data.getRank(playerUUID, entityType));
                            data.sendScanningProgressPacket(player, entityType, fullDiscoveryTickThreshold, fullDiscoveryTickThreshold, true);

                            // Stamped on every completion, so kills of this type within
                            // RANKX_OBS_BEFORE_WINDOW_TICKS can earn observe_before_fight.
                            data.markObservedBeforeFight(player, entityType);

                            sendFullDiscoveryToastNotification(player, entityType);

                            // Removing the counter means continued watching of the same individual
                            // restarts at 1, so between S and X completion can repeat every 40
                            // ticks while hasObservedInstance blocks repeated observe credit.
                            observationTicks.remove(entityId);
                            LOGGER.info("Player {} successfully fully discovered entity {} with mob category {} with a spyglass", player.m_7755_().getString(), entityId, entityType.m_20674_().m_21607_());

                        } else if (currentTicks >= observationTickThreshold && !"sighting".equals(Config.progressionSystemType)) {
                            data.markAsSpyglassObserved(playerUUID, entityType);
                            LOGGER.debug("Marked entity {} as spyglass observed for player {} (global)", entityType.m_20675_(), player.m_7755_().getString());

                            data.markObservedBeforeFight(player, entityType);

                            // Award 'observe' challenge once per instance when marking as spyglass observed
                            if (!data.hasObservedInstance(playerUUID, entityType, entityUUID)) {
                                if (!data.isSJustReachedThisTick((ServerLevel) player.m_9236_(), playerUUID, entityType)) {
                                    data.markObservedInstance(playerUUID, entityType, entityUUID);
                                    data.awardRankXChallenge(player, entityType, "observe");
                                    // Track biome discovery on first observation too
                                    data.recordBiomeSeen(player, entityType);
                                } else {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("[RankX] Suppressing observe award/mark during S-transition tick for {}", ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                                    }
                                }
                            }

                            // In ranks mode with points ES, each completion below S also grants
                            // observe ES points; addESPoints' own guards still apply.
                            if ("ranks".equals(Config.progressionSystemType)) {
                                String effMode = BestiaryAttributeManager.getEffectiveESMode(entityType);
                                if ("points".equalsIgnoreCase(effMode)) {
                                    String curRankES = data.getRank(playerUUID, entityType);
                                    if (RankUtils.compareRanks(curRankES, "S") < 0) {
                                        int observePoints = BestiaryAttributeManager.getEffectiveESValue(entityType, "observe");
                                        data.addESPoints(player, entityType, observePoints, targetEntity, "observe");
                                    }
                                }
                            }

                            data.sendProgressionUpdatePacket(player, entityType, data.getKillCount(playerUUID, entityType), data.getRank(playerUUID, entityType));
                            data.sendScanningProgressPacket(player, entityType, observationTickThreshold, observationTickThreshold, true);

                            sendObservationToastNotification(player, entityType);

                            observationTicks.remove(entityId);
                            LOGGER.info("Player {} successfully observed entity {} with mob category {} with a spyglass", player.m_7755_().getString(), entityId, entityType.m_20674_().m_21607_());

                        }
                    }
                }

            } else {
                // When nothing is hit, all counters are dropped, the same as when scoping stops.
                PlayerProgressionData data = PlayerProgressionData.getOrCreate((ServerLevel) player.m_9236_());
                UUID playerUUID = player.m_20148_();
                data.resetAllObservationTicks(playerUUID);
            }
        }
    }

    /**
     * Toast layout: entity id and the marker 1.
     */
    private static void sendDiscoveryToastNotification(ServerPlayer player, EntityType<?> entityType) {
        LOGGER.info("Player {} discovered entity {}", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        buf.writeInt(1);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    /**
     * Toast layout: entity id and the marker -2.
     */
    private static void sendObservationToastNotification(ServerPlayer player, EntityType<?> entityType) {
        LOGGER.debug("Player {} observed entity {} with a spyglass", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        buf.writeInt(-2);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    /**
     * Toast layout: entity id and the marker -3.
     */
    private static void sendFullDiscoveryToastNotification(ServerPlayer player, EntityType<?> entityType) {
        LOGGER.info("Player {} fully discovered entity {} with a spyglass", player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(entityType));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        buf.writeInt(-3);

        ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
    }

    /**
     * Picks one threshold to report, checking loot chance, loot icon, description, advanced
     * attributes and then spawn location, and takes the first one crossed. Kills rise by one, so
     * two thresholds cross together only when they are configured to the same value. Nothing is
     * sent if none crossed or the chosen threshold is 0 or less.
     */
    private static void checkAndShowToastNotifications(ServerPlayer player, EntityType<?> entityType, int previousCount, int newCount) {
        int highestThreshold = 0;

        if (isThresholdCrossed(previousCount, newCount, Config.lootChanceThreshold)) {
            highestThreshold = Config.lootChanceThreshold;
            LOGGER.info("Player {} reached loot chance threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.lootIconThreshold)) {
            highestThreshold = Config.lootIconThreshold;
            LOGGER.info("Player {} reached loot icon threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.descriptionThreshold)) {
            highestThreshold = Config.descriptionThreshold;
            LOGGER.info("Player {} reached description threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.advancedAttributesThreshold)) {
            highestThreshold = Config.advancedAttributesThreshold;
            LOGGER.info("Player {} reached advanced attributes threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        } else if (isThresholdCrossed(previousCount, newCount, Config.spawnLocationThreshold)) {
            highestThreshold = Config.spawnLocationThreshold;
            LOGGER.info("Player {} reached spawn location threshold for {}",
                    player.m_7755_().getString(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entityType));
        }

        if (highestThreshold > 0) {
            if (highestThreshold == Config.descriptionThreshold) {
                LOGGER.debug("Sending DESCRIPTION threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.spawnLocationThreshold) {
                LOGGER.debug("Sending SPAWN LOCATION threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.lootIconThreshold) {
                LOGGER.debug("Sending LOOT ICON threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.advancedAttributesThreshold) {
                LOGGER.debug("Sending ADVANCED ATTRIBUTES threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            } else if (highestThreshold == Config.lootChanceThreshold) {
                LOGGER.debug("Sending LOOT CHANCE threshold toast packet (threshold={}) for entity {}", highestThreshold, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            }

            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            buf.writeInt(highestThreshold);
            ForgeNetwork.sendToClient(player, CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, buf);
            LOGGER.debug("Sent toast packet with channel {} for entity {} with threshold {}", CommonPacketHandler.PROGRESSION_TOAST_CHANNEL, ForgeRegistries.ENTITY_TYPES.getKey(entityType), highestThreshold);
        }
    }

    /**
     * Evaluate Rank-X kill-based challenges (defeat_no_hit, no cheese/armor/shield, elite streaks, clean clear,
     * per_entity_count) and on eligibility trigger server-side Rank-X checks for progression.
     */
    public void evaluateRankXKillChallenges(ServerPlayer player, LivingEntity victim) {
        // Awards are made with deferUnlock and silentLog set, and evaluateRankXUnlock plus one
        // update packet run once per player who was awarded, at the end. Any exception is logged
        // at debug level and skips the remaining checks for this kill.
        try {
            if (player == null || victim == null) {
                return;
            }

            if (!Config.enableProgressionSystem) {
                return;
            }

            EntityType<?> entityType = victim.m_6095_();
            RankXConfig cfg = null;
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
            cfg = attrs != null ? attrs.rankX() : null;
            if (cfg == null) {
                return;
            }

            // Defer Rank-X evaluation until Rank S is reached
            String currentRank = getRank(player.m_20148_(), entityType);
            // Below S nothing is evaluated, and in particular elite streaks do not count up, so
            // streaks only count kills made at S or above.
            if (RankUtils.compareRanks(currentRank, "S") < 0) {
                return; // do not evaluate Rank-X challenges before S
            }

            UUID playerUUID = player.m_20148_();
            String entityIdStr = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

            boolean killerAwarded = false;
            List<ServerPlayer> teamAwarded = null;

            // Precompute flags once for this entity type to avoid repeated linear scans
            final PrecomputedRX pre = getPrecomputedRX(entityType);

            // defeat_no_hit: if no damage since encounter start, award defeat_no_hit
            if (pre.hasDefeatNoHit) {
                Map<String, Long> per = playerEncounterStartTicks.get(playerUUID);
                String victimUUID = victim.m_20148_().toString();
                if (per != null && per.containsKey(victimUUID)) {
                    long startTick = per.get(victimUUID);
                    long lastHurtTick = playerLastDamageGameTime.getOrDefault(playerUUID, Long.MIN_VALUE);
                    // Example: first hit at 1000, player hurt at 1200, kill at 1500: 1200 is not
                    // below 1000, so there is no award. A player never hurt reads Long.MIN_VALUE,
                    // which always passes. Kills with no recorded encounter start earn nothing.
                    // The entry is removed either way.
                    if (lastHurtTick < startTick) {
                        killerAwarded |= awardRankXChallengeInternal(player, entityType, "defeat_no_hit", true, true);
                    }
                    per.remove(victimUUID);
                }
            }

            // no_armor_no_shield_clear: at the moment of kill
            if (pre.hasNoArmorNoShieldClear) {
                // Every armor slot checked must report m_41619_ true; neither hand may hold
                // Items.f_42740_. The check happens at the moment of the kill only.
                boolean noArmor = player.m_6844_(EquipmentSlot.HEAD).m_41619_()
                        && player.m_6844_(EquipmentSlot.CHEST).m_41619_()
                        && player.m_6844_(EquipmentSlot.LEGS).m_41619_()
                        && player.m_6844_(EquipmentSlot.FEET).m_41619_();
                boolean noShieldEquipped = (player.m_21206_().m_41619_() || player.m_21206_().m_41720_() != Items.f_42740_)
                        && (player.m_21205_().m_41619_() || player.m_21205_().m_41720_() != Items.f_42740_);
                if (noArmor && noShieldEquipped) {
                    killerAwarded |= awardRankXChallengeInternal(player, entityType, "no_armor_no_shield_clear", true, true);
                }
            }

            // per_entity_count: if the challenge is present, award
            if (pre.hasPerEntityCount) {
                killerAwarded |= awardRankXChallengeInternal(player, entityType, "per_entity_count", true, true);
            }

            // elite_streak_N: award when the streak reaches a configured threshold
            if (pre.eliteStreakThresholds.length > 0) {
                Map<String, Integer> byEntity = playerEliteStreakCounts.computeIfAbsent(playerUUID, k -> new HashMap<>());
                // Example: thresholds [3, 5]: the third kill awards elite_streak_3, the fourth
                // nothing, the fifth elite_streak_5. The award id is rebuilt from the streak
                // number, so it must match the configured id text exactly.
                int streak = byEntity.getOrDefault(entityIdStr, 0) + 1;
                byEntity.put(entityIdStr, streak);
                int idx = Arrays.binarySearch(pre.eliteStreakThresholds, streak);
                if (idx >= 0) {
                    killerAwarded |= awardRankXChallengeInternal(player, entityType, "elite_streak_" + streak, true, true);
                }
            }

            // clean_clear: if present, award unconditionally
            if (pre.hasCleanClear) {
                // Awarded on every qualifying kill until its cap is met.
                killerAwarded |= awardRankXChallengeInternal(player, entityType, "clean_clear", true, true);
            }

            // util_unique_interaction handled via utilUnique(...) during interactions

            // no_cheese_clear: award only if player hasn't used any disallowed cheese recently
            if (pre.hasNoCheeseClear && !usedDisallowedCheeseRecently(player, pre)) {
                killerAwarded |= awardRankXChallengeInternal(player, entityType, "no_cheese_clear", true, true);
            }

            // observe_before_fight: if the player observed the entity type recently before the kill, award it
            if (pre.hasObserveBeforeFight) {
                if (observedRecentlyBeforeKill(player, entityType)) {
                    killerAwarded |= awardRankXChallengeInternal(player, entityType, "observe_before_fight", true, true);
                }
            }

            if (pre.hasTeamBonus) {
                try {
                    ServerLevel lvl = (ServerLevel) player.m_9236_();
                    int alive = 0;
                    // Counts nearby players, stopping at 2: a player counts while m_6084_ is true,
                    // m_5833_ is false and m_20280_ to the killer is at most 64*64 = 4096. If at
                    // least two qualify, every qualifying player, the killer included if the loop
                    // finds them, gets team_bonus under their own rank and caps.
                    for (ServerPlayer sp : lvl.m_6907_()) {
                        if (sp != null && sp.m_6084_() && !sp.m_5833_() && sp.m_20280_(player) <= 64 * 64) {
                            alive++;
                            if (alive >= 2) break;
                        }
                    }
                    if (alive >= 2) {
                        for (ServerPlayer sp : lvl.m_6907_()) {
                            if (sp == null || !sp.m_6084_() || sp.m_5833_()) continue;
                            if (sp.m_20280_(player) > 64 * 64) continue;
                            boolean res = awardRankXChallengeInternal(sp, entityType, "team_bonus", true, true);
                            if (res) {
                                if (sp == player) {
                                    killerAwarded = true;
                                } else {
                                    if (teamAwarded == null) teamAwarded = new ArrayList<>();
                                    teamAwarded.add(sp);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // If the killer was awarded anything, only evaluate/send for the killer
            if (killerAwarded) {
                // Evaluated once after all deferred awards, so several challenges credited by one
                // kill lead to a single unlock check and packet.
                evaluateRankXUnlock(player, entityType);
                int newKillCount = getKillCount(player.m_20148_(), entityType);
                String newRank = getRank(player.m_20148_(), entityType);
                sendProgressionUpdatePacket(player, entityType, newKillCount, newRank);
            }

            // Send targeted updates only to the specific team players who got awarded.
            if (teamAwarded != null && !teamAwarded.isEmpty()) {
                // The seen set prevents duplicate evaluation and packets for a player listed more
                // than once.
                HashSet<UUID> seen = new HashSet<>();
                for (ServerPlayer sp : teamAwarded) {
                    if (sp == null) continue;
                    if (!seen.add(sp.m_20148_())) continue; // avoid duplicate sends if someone was awarded twice
                    evaluateRankXUnlock(sp, entityType);
                    int kc = getKillCount(sp.m_20148_(), entityType);
                    String rk = getRank(sp.m_20148_(), entityType);
                    sendProgressionUpdatePacket(sp, entityType, kc, rk);
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("Rank-X kill challenge evaluation failed: {}", ex.getMessage());
        }
    }

    /**
     * If player has zero total kills, award pacifist_bonus.
     * Called after non-lethal interactions (tame, milk, shear, honey, lead, bucket, feed/breed, repair).
     */
    private void maybeAwardPacifist(ServerPlayer player, EntityType<?> entityType) {
        // Sums kill counts over every entity type, so a single kill of anything ends eligibility
        // for all types. awardRankXChallenge still applies the rank and cap rules.
        try {
            if (player == null || entityType == null) return;
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
            RankXConfig cfg = attrs != null ? attrs.rankX() : null;
            if (cfg == null || cfg.findChallenge("pacifist_bonus") == null) return; // only when present

            int totalKills = 0;
            Map<String, Integer> per = playerKillCounts.getOrDefault(player.m_20148_(), Collections.emptyMap());
            for (int v : per.values()) totalKills += v;
            if (totalKills == 0) {
                awardRankXChallenge(player, entityType, "pacifist_bonus");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Session-only sets mean each key earns at most one award per type while this instance lives.
     * The key is added before the award, so a key turned down by the rank or cap guards is still
     * used up.
     */
    private void utilUnique(ServerPlayer player, EntityType<?> entityType, String key) {
        if (player == null || entityType == null || key == null) return;
        EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null || cfg.findChallenge("util_unique_interaction") == null) return;
        Map<String, Set<String>> byEntity = sessionUtilUniqueInteractions.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Set<String> set = byEntity.computeIfAbsent(eid, k -> new HashSet<>());
        if (set.add(key)) {
            awardRankXChallenge(player, entityType, "util_unique_interaction");
        }
    }

    /**
     * Same pattern as utilUnique with its own session sets and challenge id, so a key counts once
     * per type for non_lethal_interaction independently of util_unique_interaction.
     */
    private void nonLethal(ServerPlayer player, EntityType<?> entityType, String key) {
        if (player == null || entityType == null || key == null) return;
        EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null || cfg.findChallenge("non_lethal_interaction") == null) return;
        Map<String, Set<String>> byEntity = sessionNonLethalInteractions.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Set<String> set = byEntity.computeIfAbsent(eid, k -> new HashSet<>());
        if (set.add(key)) {
            awardRankXChallenge(player, entityType, "non_lethal_interaction");
        }
    }

    /**
     * Listens to the same event as onBabySpawnEvent's ranks handler, onBabyEntitySpawn, but awards
     * Rank-X breed and pacifist credit regardless of mode or ES setting.
     */
    @SubscribeEvent
    public static void onBabySpawn(BabyEntitySpawnEvent event) {
        try {
            if (!(event.getCausedByPlayer() instanceof ServerPlayer player)) return;
            if (!(event.getChild() instanceof LivingEntity)) return;
            LivingEntity child = event.getChild();
            ServerLevel level = (ServerLevel) player.m_9236_();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
            data.awardRankXChallenge(player, child.m_6095_(), "breed");
            data.maybeAwardPacifist(player, child.m_6095_());
        } catch (Exception ignored) {}
    }

    /**
     * Every check below is independent, so one click can count for several; e.g. an edible item
     * used on an animal counts as feed even if it also matches another branch.
     */
    @SubscribeEvent
    public static void onEntityInteractRX(PlayerInteractEvent.EntityInteractSpecific event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.m_9236_();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
            Entity target = event.getTarget();
            ItemStack stack = event.getItemStack();
            if (target == null || stack == null) return;
            EntityType<?> type = target.m_6095_();

            // Milk cow
            if (type == EntityType.f_20557_ && stack.m_150930_(Items.f_42446_)) {
                data.utilUnique(player, type, "milk");
                data.maybeAwardPacifist(player, type);
            }
            // Shear sheep
            if (type == EntityType.f_20520_ && stack.m_150930_(Items.f_42574_)) {
                data.utilUnique(player, type, "shear");
                data.maybeAwardPacifist(player, type);
            }
            // Leash/lead use, keyed by the target entity
            if (stack.m_150930_(Items.f_42655_)) {
                // Keyed by target UUID, so leading each different individual is a separate key,
                // while milk, shear, feed and repair share one key per type.
                String leadKey = "lead:" + target.m_20148_().toString();
                data.nonLethal(player, type, leadKey);
                data.maybeAwardPacifist(player, type);
            }
            // Feed animals with edible items
            if (target instanceof Animal && stack.m_41614_()) {
                data.nonLethal(player, type, "feed");
                data.maybeAwardPacifist(player, type);
            }
            // Iron golem repair
            if (type == EntityType.f_20460_ && stack.m_150930_(Items.f_42416_)) {
                // Counts only while m_21223_ is below m_21233_, so using the item on an undamaged
                // target earns nothing.
                if (target instanceof LivingEntity lg && lg.m_21223_() < lg.m_21233_()) {
                    data.utilUnique(player, type, "repair");
                    data.maybeAwardPacifist(player, type);
                }
            }
            // Water bucket on a bucketable creature
            if (stack.m_150930_(Items.f_42447_) && target instanceof Bucketable) {
                // Keyed per target like the lead key, so each individual counts once per session.
                String bucketKey = "bucket:" + target.m_20148_().toString();
                data.utilUnique(player, type, bucketKey);
                data.maybeAwardPacifist(player, type);
            }
        } catch (Exception ignored) {}
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            Level level = player.m_9236_();
            BlockPos pos = event.getPos();
            BlockState state = level.m_8055_(pos);
            Block blk = state.m_60734_();
            ItemStack stack = event.getItemStack();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate((ServerLevel) level);

            // Honey/bee: using bottle/shear on beehive/nest
            boolean isHive = blk == Blocks.f_50718_ || blk == Blocks.f_50717_;
            boolean toolOk = stack.m_150930_(Items.f_42590_) || stack.m_150930_(Items.f_42574_);
            if (isHive && toolOk) {
                data.utilUnique(player, EntityType.f_20550_, "honey");
                data.maybeAwardPacifist(player, EntityType.f_20550_);
            }
            // Cheese detection: using a bed outside the overworld
            try {
                boolean isBed = blk instanceof BedBlock;
                // Marked only outside the level Level.f_46428_; any bed use there counts, whatever
                // its outcome.
                if (isBed && !level.m_46472_().equals(Level.f_46428_)) {
                    data.markCheeseUsage(player, "beds");
                }
                // End crystal item use
                if (stack != null && stack.m_150930_(Items.f_42729_)) {
                    data.markCheeseUsage(player, "end_crystals");
                }
                // Respawn anchors
                if (blk == Blocks.f_50724_) {
                    data.markCheeseUsage(player, "respawn_anchors");
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    @SubscribeEvent
    public static void onAnimalTameRX(AnimalTameEvent event) {
        try {
            if (!(event.getTamer() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.m_9236_();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
            LivingEntity animal = event.getAnimal();
            if (animal != null) {
                data.nonLethal(player, animal.m_6095_(), "tame");
                data.awardRankXChallenge(player, animal.m_6095_(), "tame");
                int kc = data.getKillCount(player.m_20148_(), animal.m_6095_());
                String rk = data.getRank(player.m_20148_(), animal.m_6095_());
                data.sendProgressionUpdatePacket(player, animal.m_6095_(), kc, rk);
                data.maybeAwardPacifist(player, animal.m_6095_());
            }
        } catch (Exception ignored) {}
    }

    // Record the game time whenever a player is hurt
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        // Every hurt event counts, whatever its amount or source. defeat_no_hit and
        // proximity_survival read this stamp.
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerProgressionData data = PlayerProgressionData.getOrCreate((ServerLevel) player.m_9236_());
            data.playerLastDamageGameTime.put(player.m_20148_(), player.m_9236_().m_46467_());
        }
    }

    // Rebuild cache for all entity types that have a Rank-X config
    private static void rebuildRankXTypes() {
        // A snapshot of registered types with a Rank-X config. ensureRankXTypesBuilt builds it
        // only while null, so the first snapshot is kept. An exception during the scan keeps the
        // types collected up to that point.
        List<EntityType<?>> list = new ArrayList<>();
        try {
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                if (attrs != null && attrs.rankX() != null) {
                    list.add(et);
                }
            }
        } catch (Exception ignored) {}
        RANKX_TYPES = Collections.unmodifiableList(list);
    }

    private static void ensureRankXTypesBuilt() {
        if (RANKX_TYPES == null) {
            rebuildRankXTypes();
        }
    }

    /**
     * Same snapshot pattern as rebuildRankXTypes, limited to types defining proximity_survival,
     * and stored as a set for the per-entity membership test.
     */
    private static void rebuildProximityTypes() {
        Set<EntityType<?>> set = new HashSet<>();
        try {
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                RankXConfig cfg = attrs != null ? attrs.rankX() : null;
                if (cfg != null && cfg.findChallenge("proximity_survival") != null) {
                    set.add(et);
                }
            }
        } catch (Exception ignored) {}
        PROXIMITY_TYPES = Collections.unmodifiableSet(set);
    }

    private static void ensureProximityTypesBuilt() {
        if (PROXIMITY_TYPES == null) {
            rebuildProximityTypes();
        }
    }

    // track proximity accumulate ticks once per 10 ticks (cheap sampling)
    @SubscribeEvent
    public static void onPlayerTickProximity(TickEvent.PlayerTickEvent event) {
        // Runs at END phase for server players, only with progression on in "ranks" mode.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Only when progression system enabled and using ranks as the progression type
        if (!Config.enableProgressionSystem) return;
        if (!"ranks".equals(Config.progressionSystemType)) return;

        ServerLevel level = (ServerLevel) player.m_9236_();
        // Stagger work: only run every 10 ticks per player
        if (((long) player.m_19879_() + level.m_46467_()) % 10L != 0L) return;

        int delta = 10; // matches modulus above
        PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
        try {
            ensureProximityTypesBuilt();
            // The box is the player's bounding box grown by 6 on every side, and only entities of
            // proximity types are returned.
            AABB box = player.m_20191_().m_82400_(6.0D);
            List<LivingEntity> nearby = level.m_6443_(
                    LivingEntity.class,
                    box,
                    e -> PROXIMITY_TYPES.contains(e.m_6095_())
            );
            LivingEntity closest = null;
            double best = Double.MAX_VALUE;
            // Only the single closest tracked entity gains time per sample, so being near two
            // types at once credits only one of them.
            for (LivingEntity le : nearby) {
                double d = le.m_20280_(player);
                if (d < best) { best = d; closest = le; }
            }
            if (closest != null) {
                String key = ForgeRegistries.ENTITY_TYPES.getKey(closest.m_6095_()).toString();
                Map<String, Integer> byType = data.playerProximityTicks.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
                // Example: 60 samples in a row near the same type add 10 each, reaching 600.
                int ticks = byType.getOrDefault(key, 0) + delta;
                byType.put(key, ticks);
                // trigger at 600 ticks if no recent damage (within last 600 ticks)
                if (ticks >= 600) {
                    long lastHurt = data.playerLastDamageGameTime.getOrDefault(player.m_20148_(), 0L);
                    // Example: ticks reach 600 at 20000 with the last hurt at 19500: 500 is less
                    // than 600, so there is no award and the counter keeps growing; at 20100 the
                    // test passes and the counter resets to 0. A player never hurt reads 0 as the
                    // last hurt value.
                    if (player.m_9236_().m_46467_() - lastHurt >= 600L) {
                        data.awardRankXChallenge(player, closest.m_6095_(), "proximity_survival");
                        int kc = data.getKillCount(player.m_20148_(), closest.m_6095_());
                        String rk = data.getRank(player.m_20148_(), closest.m_6095_());
                        data.sendProgressionUpdatePacket(player, closest.m_6095_(), kc, rk);
                        byType.put(key, 0);
                    }
                }
            } else {
                // No tracked entity nearby: decay accumulated ticks and drop exhausted entries
                Map<String, Integer> byType = data.playerProximityTicks.get(player.m_20148_());
                if (byType != null && !byType.isEmpty()) {
                    List<String> toReset = new ArrayList<>();
                    for (Map.Entry<String, Integer> e : byType.entrySet()) {
                        // Example: 37 becomes 12, then 0, and is removed. Decay runs only in
                        // samples with no tracked type in range; while one is in range, other
                        // types' counters neither grow nor decay.
                        int v = Math.max(0, e.getValue() - 25);
                        if (v == 0) {
                            toReset.add(e.getKey());
                        } else {
                            e.setValue(v);
                        }
                    }
                    for (String k : toReset) {
                        byType.remove(k);
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
