package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Static handlers look up this data through getOrCreate for the player's level on each event.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<UUID, Map<String, Integer>> playerKillCounts = new HashMap<>();
    // Tracks kill streaks per entity type (used by elite_streak_* challenges)
    private final Map<UUID, Map<String, Integer>> playerEliteStreakCounts = new HashMap<>();
    // Session-only trackers for util_unique_interaction (distinct interaction keys per entity type)
    private final transient Map<UUID, Map<String, Set<String>>> sessionUtilUniqueInteractions = new HashMap<>();
    // Session-only trackers for non_lethal_interaction (tame/lead/feed) - each key counted once per entity type per session
    private final transient Map<UUID, Map<String, Set<String>>> sessionNonLethalInteractions = new HashMap<>();

    // Game time at which each player was last damaged
    private final transient Map<UUID, Long> playerLastDamageGameTime = new HashMap<>();

    // Proximity survival tracking (accumulate ticks when near same entity type without taking damage)
    private final transient Map<UUID, Map<String, Integer>> playerProximityTicks = new HashMap<>();
    // Track an encounter start tick for "defeat_no_hit" (no damage since encounter start)
    private final transient Map<UUID, Map<String, Long>> playerEncounterStartTicks = new HashMap<>();

    /**
     * Evaluate Rank-X kill-based challenges (defeat_no_hit, no cheese/armor/shield, elite streaks, clean clear,
     * per_entity_count) and on eligibility trigger server-side Rank-X checks for progression.
     */
    public void evaluateRankXKillChallenges(ServerPlayer player, LivingEntity victim) {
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
            // Types without a Rank-X config are ignored entirely.
            if (cfg == null) {
                return;
            }

            // Defer Rank-X evaluation until Rank S is reached
            String currentRank = getRank(player.m_20148_(), entityType);
            // Nothing below this line runs before rank S, including the elite streak counters.
            if (RankUtils.compareRanks(currentRank, "S") < 0) {
                return; // do not evaluate Rank-X challenges before S
            }

            UUID playerUUID = player.m_20148_();
            String entityIdStr = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

            // Awards are combined with |= rather than ||, so every later challenge is still
            // evaluated after an earlier one succeeds.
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
                    // Long.MIN_VALUE makes a never-hurt player always pass the strict check.
                    // Damage recorded on the start tick itself disqualifies the kill.
                    long lastHurtTick = playerLastDamageGameTime.getOrDefault(playerUUID, Long.MIN_VALUE);
                    if (lastHurtTick < startTick) {
                        killerAwarded |= awardRankXChallengeInternal(player, entityType, "defeat_no_hit", true, true);
                    }
                    // The victim's entry is dropped whether or not it was awarded, so each victim
                    // is judged at most once.
                    per.remove(victimUUID);
                }
            }

            // no_armor_no_shield_clear: at the moment of kill
            if (pre.hasNoArmorNoShieldClear) {
                boolean noArmor = player.m_6844_(EquipmentSlot.HEAD).m_41619_()
                        && player.m_6844_(EquipmentSlot.CHEST).m_41619_()
                        && player.m_6844_(EquipmentSlot.LEGS).m_41619_()
                        && player.m_6844_(EquipmentSlot.FEET).m_41619_();
                // A disqualifying item in either hand blocks the award. All four armor slots must
                // also be empty at the moment of the kill.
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
                // The streak grows only for kills reaching this point: rank S or higher, and a
                // type with at least one elite threshold.
                Map<String, Integer> byEntity = playerEliteStreakCounts.computeIfAbsent(playerUUID, k -> new HashMap<>());
                int streak = byEntity.getOrDefault(entityIdStr, 0) + 1;
                byEntity.put(entityIdStr, streak);
                // binarySearch needs eliteStreakThresholds sorted ascending. A threshold only
                // matches on the exact kill that reaches it. For example, thresholds {3, 5} award
                // elite_streak_3 on the third kill and elite_streak_5 on the fifth.
                int idx = Arrays.binarySearch(pre.eliteStreakThresholds, streak);
                if (idx >= 0) {
                    killerAwarded |= awardRankXChallengeInternal(player, entityType, "elite_streak_" + streak, true, true);
                }
            }

            // clean_clear: if present, award unconditionally
            if (pre.hasCleanClear) {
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
                    // The killer counts as one of the players here, so at least one other living,
                    // non-spectator player within 64 blocks is needed. 64 * 64 compares against
                    // squared distance.
                    for (ServerPlayer sp : lvl.m_6907_()) {
                        if (sp != null && sp.m_6084_() && !sp.m_5833_() && sp.m_20280_(player) <= 64 * 64) {
                            alive++;
                            if (alive >= 2) break;
                        }
                    }
                    if (alive >= 2) {
                        // Everyone in range, the killer included, is tried for team_bonus. The
                        // killer's result is folded into killerAwarded so it gets a single update
                        // below.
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
                evaluateRankXUnlock(player, entityType);
                int newKillCount = getKillCount(player.m_20148_(), entityType);
                String newRank = getRank(player.m_20148_(), entityType);
                sendProgressionUpdatePacket(player, entityType, newKillCount, newRank);
            }

            // Send targeted updates only to the specific team players who got awarded.
            if (teamAwarded != null && !teamAwarded.isEmpty()) {
                HashSet<UUID> seen = new HashSet<>();
                for (ServerPlayer sp : teamAwarded) {
                    if (sp == null) continue;
                    // seen guards against sending a player more than one update for this kill.
                    if (!seen.add(sp.m_20148_())) continue; // avoid duplicate sends if someone was awarded twice
                    evaluateRankXUnlock(sp, entityType);
                    int kc = getKillCount(sp.m_20148_(), entityType);
                    String rk = getRank(sp.m_20148_(), entityType);
                    sendProgressionUpdatePacket(sp, entityType, kc, rk);
                }
            }
        } catch (Exception ex) {
            // Failures are logged only at debug level and never reach the event caller.
            LOGGER.debug("Rank-X kill challenge evaluation failed: {}", ex.getMessage());
        }
    }

    /**
     * If player has zero total kills, award pacifist_bonus.
     * Called after non-lethal interactions (tame, milk, shear, honey, lead, bucket, feed/breed, repair).
     */
    private void maybeAwardPacifist(ServerPlayer player, EntityType<?> entityType) {
        try {
            if (player == null || entityType == null) return;
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
            RankXConfig cfg = attrs != null ? attrs.rankX() : null;
            // Types whose Rank-X config lacks pacifist_bonus are skipped before the kill total is
            // summed.
            if (cfg == null || cfg.findChallenge("pacifist_bonus") == null) return; // only when present

            // The kill total is summed over all entity types, so one kill of anything blocks
            // pacifist_bonus for every type.
            int totalKills = 0;
            Map<String, Integer> per = playerKillCounts.getOrDefault(player.m_20148_(), Collections.emptyMap());
            for (int v : per.values()) totalKills += v;
            if (totalKills == 0) {
                awardRankXChallenge(player, entityType, "pacifist_bonus");
            }
        } catch (Exception ignored) {}
    }

    private void utilUnique(ServerPlayer player, EntityType<?> entityType, String key) {
        if (player == null || entityType == null || key == null) return;
        EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null || cfg.findChallenge("util_unique_interaction") == null) return;
        Map<String, Set<String>> byEntity = sessionUtilUniqueInteractions.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Set<String> set = byEntity.computeIfAbsent(eid, k -> new HashSet<>());
        // set.add returns false for a repeated key, so each key awards at most once per player and
        // type while the set lives.
        if (set.add(key)) {
            awardRankXChallenge(player, entityType, "util_unique_interaction");
        }
    }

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

    @SubscribeEvent
    public static void onBabySpawn(BabyEntitySpawnEvent event) {
        try {
            if (!(event.getCausedByPlayer() instanceof ServerPlayer player)) return;
            // Only living children are credited with breed and pacifist checks.
            if (!(event.getChild() instanceof LivingEntity)) return;
            LivingEntity child = event.getChild();
            ServerLevel level = (ServerLevel) player.m_9236_();
            PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
            data.awardRankXChallenge(player, child.m_6095_(), "breed");
            data.maybeAwardPacifist(player, child.m_6095_());
        } catch (Exception ignored) {}
    }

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
                // Including the target's UUID lets each distinct mob count separately. The
                // constant "feed" key counts once per type.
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
                // Repair counts only while the golem is below maximum health.
                if (target instanceof LivingEntity lg && lg.m_21223_() < lg.m_21233_()) {
                    data.utilUnique(player, type, "repair");
                    data.maybeAwardPacifist(player, type);
                }
            }
            // Water bucket on a bucketable creature
            if (stack.m_150930_(Items.f_42447_) && target instanceof Bucketable) {
                // As with leads, each bucketed creature is a separate key.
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
                // Honey is always credited to EntityType.f_20550_, never to the clicked block or
                // any entity.
                data.utilUnique(player, EntityType.f_20550_, "honey");
                data.maybeAwardPacifist(player, EntityType.f_20550_);
            }
            // Cheese detection: using a bed outside the overworld
            try {
                boolean isBed = blk instanceof BedBlock;
                // Beds count as cheese in any dimension other than Level.f_46428_.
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
                // Taming sends its own update packet, which the interaction handlers above do not.
                data.sendProgressionUpdatePacket(player, animal.m_6095_(), kc, rk);
                data.maybeAwardPacifist(player, animal.m_6095_());
            }
        } catch (Exception ignored) {}
    }

    // Record the game time whenever a player is hurt
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerProgressionData data = PlayerProgressionData.getOrCreate((ServerLevel) player.m_9236_());
            // Every LivingHurtEvent for the player updates this time, whatever the amount. Both
            // defeat_no_hit and proximity_survival read it.
            data.playerLastDamageGameTime.put(player.m_20148_(), player.m_9236_().m_46467_());
        }
    }

    // Cache of entity types that define a Rank-X config
    private static volatile List<EntityType<?>> RANKX_TYPES = null;

    // Rebuild cache for all entity types that have a Rank-X config
    private static void rebuildRankXTypes() {
        List<EntityType<?>> list = new ArrayList<>();
        try {
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                if (attrs != null && attrs.rankX() != null) {
                    list.add(et);
                }
            }
        } catch (Exception ignored) {}
        // A scan that throws still publishes whatever it collected. The list is then non-null and
        // is not rebuilt by ensureRankXTypesBuilt.
        RANKX_TYPES = Collections.unmodifiableList(list);
    }

    private static void ensureRankXTypesBuilt() {
        // Only a null check guards this, so two threads may both rebuild. The last write wins,
        // with the same content unless the registry changed.
        if (RANKX_TYPES == null) {
            rebuildRankXTypes();
        }
    }

    // ===== Proximity survival cache =====
    private static volatile Set<EntityType<?>> PROXIMITY_TYPES = null;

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
        // As with RANKX_TYPES, a partial set is kept once published.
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
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Only when progression system enabled and using ranks as the progression type
        if (!Config.enableProgressionSystem) return;
        // Proximity tracking runs only when the progression type is exactly "ranks".
        if (!"ranks".equals(Config.progressionSystemType)) return;

        ServerLevel level = (ServerLevel) player.m_9236_();
        // Stagger work: only run every 10 ticks per player
        if (((long) player.m_19879_() + level.m_46467_()) % 10L != 0L) return;

        // Each sampled run stands for 10 ticks, so the delta must stay equal to the modulus above
        // or the 600 threshold drifts.
        int delta = 10; // matches modulus above
        PlayerProgressionData data = PlayerProgressionData.getOrCreate(level);
        try {
            ensureProximityTypesBuilt();
            // The search box is the player's bounds grown by 6 blocks on every side. Only types
            // with a proximity_survival challenge pass the filter.
            AABB box = player.m_20191_().m_82400_(6.0D);
            List<LivingEntity> nearby = level.m_6443_(
                    LivingEntity.class,
                    box,
                    e -> PROXIMITY_TYPES.contains(e.m_6095_())
            );
            LivingEntity closest = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity le : nearby) {
                // Squared distances are compared, which picks the same closest entity without a
                // square root.
                double d = le.m_20280_(player);
                if (d < best) { best = d; closest = le; }
            }
            if (closest != null) {
                // Only the type of the single closest entity accrues ticks. Counters for other
                // types are left untouched while anything tracked is in range.
                String key = ForgeRegistries.ENTITY_TYPES.getKey(closest.m_6095_()).toString();
                Map<String, Integer> byType = data.playerProximityTicks.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
                int ticks = byType.getOrDefault(key, 0) + delta;
                byType.put(key, ticks);
                // trigger at 600 ticks if no recent damage (within last 600 ticks)
                if (ticks >= 600) {
                    // The 0L default means a player who was never hurt qualifies once world game
                    // time reaches 600.
                    long lastHurt = data.playerLastDamageGameTime.getOrDefault(player.m_20148_(), 0L);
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
                    // Keys are collected and removed after the loop because removing inside the
                    // entry iteration would throw; setValue during iteration is allowed.
                    List<String> toReset = new ArrayList<>();
                    for (Map.Entry<String, Integer> e : byType.entrySet()) {
                        // Without a tracked entity in range, every stored type loses 25 per
                        // sample. For example, 300 ticks clear after 12 samples, which is 120 game
                        // ticks.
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
