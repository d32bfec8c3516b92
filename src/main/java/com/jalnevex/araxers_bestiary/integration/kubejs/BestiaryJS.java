/*
 * Static helpers that let KubeJS scripts query a player's bestiary rank and flags for an entity id
 * string. Each query resolves the entity through the Forge registry, then gets progress through
 * getProgress, which prefers the player's capability and otherwise wraps the global progression
 * data. The overloads taking a name or UUID string resolve the player on the current server and
 * delegate to the ServerPlayer versions. Inputs that fail to resolve yield neutral defaults: 0,
 * false or an empty string.
 */
package com.jalnevex.araxers_bestiary.integration.kubejs;

import com.jalnevex.araxers_bestiary.api.BestiaryCapabilities;
import com.jalnevex.araxers_bestiary.api.IBestiaryProgress;
import com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.RankUtils;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * KubeJS helper for reading Bestiary progression. Thin layer over existing data/cap APIs.
 */
public class BestiaryJS {

    // ===== Numeric helpers =====
    public static int rankCode(ServerPlayer player, String entityId) {
        EntityType<?> et = resolveEntity(entityId);
        // An unresolved player or unknown entity id returns 0 before any progress lookup, so 0
        // cannot tell "no rank" from "bad input".
        if (player == null || et == null) return 0;
        IBestiaryProgress cap = getProgress(player);
        return cap.getRankCode(et);
    }

    public static int rankCode(String playerNameOrUuid, String entityId) {
        ServerPlayer sp = resolvePlayer(playerNameOrUuid);
        // A player that fails to resolve arrives as null and takes the default path above.
        return rankCode(sp, entityId);
    }

    // ===== Threshold checks =====
    public static boolean meets(ServerPlayer player, String entityId, String threshold) {
        EntityType<?> et = resolveEntity(entityId);
        if (player == null || et == null) return false;
        // validate threshold string
        if (!RankUtils.isValidRank(threshold) || "".equals(threshold)) return false;
        IBestiaryProgress cap = getProgress(player);
        return cap.meets(et, threshold);
    }

    public static boolean meets(String playerNameOrUuid, String entityId, String threshold) {
        ServerPlayer sp = resolvePlayer(playerNameOrUuid);
        return meets(sp, entityId, threshold);
    }

    // ===== Rank names and flags =====
    public static String rank(ServerPlayer player, String entityId) {
        EntityType<?> et = resolveEntity(entityId);
        if (player == null || et == null) return "";
        IBestiaryProgress cap = getProgress(player);
        return cap.getRank(et);
    }

    public static String rank(String playerNameOrUuid, String entityId) {
        ServerPlayer sp = resolvePlayer(playerNameOrUuid);
        return rank(sp, entityId);
    }

    public static String rankName(ServerPlayer player, String entityId) {
        // Alias of rank; both return the same rank string.
        return rank(player, entityId);
    }

    public static String rankName(String playerNameOrUuid, String entityId) {
        return rank(playerNameOrUuid, entityId);
    }

    public static boolean isObserved(ServerPlayer player, String entityId) {
        EntityType<?> et = resolveEntity(entityId);
        if (player == null || et == null) return false;
        IBestiaryProgress cap = getProgress(player);
        return cap.isObserved(et);
    }

    public static boolean isObserved(String playerNameOrUuid, String entityId) {
        ServerPlayer sp = resolvePlayer(playerNameOrUuid);
        return isObserved(sp, entityId);
    }

    public static boolean isDiscovered(ServerPlayer player, String entityId) {
        EntityType<?> et = resolveEntity(entityId);
        if (player == null || et == null) return false;
        IBestiaryProgress cap = getProgress(player);
        return cap.isDiscovered(et);
    }

    public static boolean isDiscovered(String playerNameOrUuid, String entityId) {
        ServerPlayer sp = resolvePlayer(playerNameOrUuid);
        return isDiscovered(sp, entityId);
    }

    // ===== Internals =====
    private static EntityType<?> resolveEntity(String entityId) {
        if (entityId == null) return null;
        // Ids that yield no ResourceLocation return null. Anything else goes to the registry
        // lookup, and ids that are not registered return null too.
        ResourceLocation rl = ResourceLocation.m_135820_(entityId);
        if (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return null;
        return ForgeRegistries.ENTITY_TYPES.getValue(rl);
    }

    private static ServerPlayer resolvePlayer(String playerNameOrUuid) {
        // Null or empty input returns null without touching the server.
        if (playerNameOrUuid == null || playerNameOrUuid.isEmpty()) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        try {
            // A string that parses as a UUID is looked up only by UUID; UUID.fromString throws
            // IllegalArgumentException for anything else, which sends it to the name lookup
            // instead.
            UUID uuid = UUID.fromString(playerNameOrUuid);
            return server.m_6846_().m_11259_(uuid);
        } catch (IllegalArgumentException e) {
            return server.m_6846_().m_11255_(playerNameOrUuid);
        }
    }

    private static IBestiaryProgress getProgress(ServerPlayer player) {
        // The capability is resolved into an Optional; an empty one means nothing is attached to
        // this player yet.
        Optional<IBestiaryProgress> cap = player.getCapability(BestiaryCapabilities.BESTIARY).resolve();
        if (cap.isPresent()) {
            return cap.get();
        }
        // Fallback: create a light wrapper over global data so scripts can read data even when the player capability isn't attached yet
        final PlayerProgressionData data = GlobalPlayerProgressionData.get(player.m_20194_()).data();
        return new IBestiaryProgress() {
            @Override public String getRank(EntityType<?> entityType) { return data.getRank(player.m_20148_(), entityType); }
            // Maps rank strings to 1-based codes: the rank at index 0 in RankUtils gives 1, index
            // 2 gives 3. An empty, null or unknown rank gives 0.
            @Override public int getRankCode(EntityType<?> entityType) {
                String r = getRank(entityType);
                if (r == null || r.equals("")) return 0;
                int idx = RankUtils.getRankIndex(r);
                return idx < 0 ? 0 : idx + 1;
            }
            @Override public boolean meets(EntityType<?> entityType, String threshold) {
                String rank = getRank(entityType);
                // Applies the same threshold check as meets above, so both paths reject the same
                // inputs.
                if (!RankUtils.isValidRank(threshold) || "".equals(threshold)) return false;
                return RankUtils.meetsRankThreshold(rank, threshold);
            }
            @Override public boolean isObserved(EntityType<?> entityType) { return data.isSpyglassObserved(player.m_20148_(), entityType); }
            // Reports data.isNewlyDiscovered for this player's UUID.
            @Override public boolean isDiscovered(EntityType<?> entityType) { return data.isNewlyDiscovered(player.m_20148_(), entityType); }
        };
    }
}
