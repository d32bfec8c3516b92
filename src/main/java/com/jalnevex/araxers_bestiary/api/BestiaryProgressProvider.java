/*
 * Backs the bestiary capability for one server player with a lazily built view. Each query on the
 * view re-reads the shared progression data and looks entries up by the player's UUID. Rank codes
 * and rank checks are derived from the stored rank string through RankUtils. getCapability hands
 * the view out only for the BESTIARY capability.
 */
package com.jalnevex.araxers_bestiary.api;

import com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.RankUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class BestiaryProgressProvider implements ICapabilityProvider {
    private final ServerPlayer player;
    /**
     * The view is built on first resolution and then reused, and it stores no progress of its own.
     */
    private final LazyOptional<IBestiaryProgress> lazy = LazyOptional.of(this::createImpl);

    public BestiaryProgressProvider(ServerPlayer player) {
        this.player = player;
    }

    private IBestiaryProgress createImpl() {
        return new IBestiaryProgress() {
            private PlayerProgressionData data() {
                // Looked up on each call rather than kept, so answers follow the current saved
                // data.
                return GlobalPlayerProgressionData.get(BestiaryProgressProvider.this.player.m_20194_()).data();
            }

            @Override
            public String getRank(EntityType<?> type) {
                return data().getRank(BestiaryProgressProvider.this.player.m_20148_(), type);
            }

            @Override
            public int getRankCode(EntityType<?> type) {
                String r = getRank(type);
                // A null or empty rank means no rank yet and maps to 0.
                if (r == null || r.equals("")) return 0;
                int idx = RankUtils.getRankIndex(r);
                // The index is shifted by one so that 0 stays reserved for no rank: index 0 gives
                // 1 and index 2 gives 3, while a rank string RankUtils does not know also gives 0.
                return idx < 0 ? 0 : idx + 1;
            }

            @Override
            public boolean meets(EntityType<?> type, String requiredRank) {
                String r = getRank(type);
                // An invalid or empty required rank fails whatever rank the player holds.
                if (!RankUtils.isValidRank(requiredRank) || "".equals(requiredRank)) return false;
                return RankUtils.meetsRankThreshold(r, requiredRank);
            }

            @Override
            public boolean isObserved(EntityType<?> type) {
                return data().isSpyglassObserved(BestiaryProgressProvider.this.player.m_20148_(), type);
            }

            @Override
            public boolean isDiscovered(EntityType<?> type) {
                return data().isNewlyDiscovered(BestiaryProgressProvider.this.player.m_20148_(), type);
            }
        };
    }

    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // The side argument is ignored, and any other capability gets an empty optional.
        return cap == BestiaryCapabilities.BESTIARY ? lazy.cast() : LazyOptional.empty();
    }
}
