package com.jalnevex.araxers_bestiary.data;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Global (server-wide) wrapper for {@link PlayerProgressionData}.
 * Stored once in the Overworld's SavedData storage so it is shared across all dimensions.
 *
 * The existing logic of {@link PlayerProgressionData} is preserved by delegating to an
 * internal instance. This class also performs a one-time migration from the historical
 * per-dimension storage if that has not been done yet.
 */
public class GlobalPlayerProgressionData extends SavedData {
	private static final Logger LOGGER = LogUtils.getLogger();
    private static final String GLOBAL_DATA_NAME = "araxers_bestiary_progression_global";
    private static final String LEGACY_DATA_NAME = "araxers_bestiary_progression"; // old per-dimension file

    private PlayerProgressionData delegate;
    private boolean migratedFromPerDimension = false;

    /**
     * Every constructor path attaches the delegate to this wrapper.
     */
    public GlobalPlayerProgressionData() {
        delegate = new PlayerProgressionData();
        delegate.attachToGlobal(this);
    }

    private GlobalPlayerProgressionData(PlayerProgressionData delegate, boolean migrated) {
        this.delegate = (delegate != null) ? delegate : new PlayerProgressionData();
        this.migratedFromPerDimension = migrated;
        this.delegate.attachToGlobal(this);
    }

    /**
     * Access (and create) the global progression store from the overworld, with a one-time
     * backfill from the historical per-dimension files for migration.
     */
    public static GlobalPlayerProgressionData get(MinecraftServer server) {
        // Always use overworld as the storage holder
        ServerLevel overworld = server.m_129783_();
        GlobalPlayerProgressionData data = overworld.m_8895_().m_164861_(
                GlobalPlayerProgressionData::load,
                GlobalPlayerProgressionData::new,
                GLOBAL_DATA_NAME
        );

        // Migration runs only while the flag is false. A fresh store and a fallback from failed
        // loading both start with it false.
        if (!data.migratedFromPerDimension) {
            long start = System.nanoTime();
            int mergedDimensions = 0;
            // Merge from all currently loaded levels' legacy stores once
            for (ServerLevel level : server.m_129785_()) {
                PlayerProgressionData legacy = level.m_8895_()
                        .m_164858_(PlayerProgressionData::load, LEGACY_DATA_NAME);
                if (legacy != null) {
                    try {
                        // A failed merge is logged and skipped, and the remaining levels are still
                        // merged.
                        data.delegate.mergeFrom(legacy, level);
                        mergedDimensions++;
                    } catch (Exception e) {
                        LOGGER.error("Failed merging legacy progression from dimension {}: {}", level.m_46472_().m_135782_(), e.getMessage(), e);
                    }
                }
            }
            // The flag is set even if some merges failed, so those dimensions are not retried on
            // later calls.
            data.migratedFromPerDimension = true;
            data.m_77762_();
            // Integer division truncates, so 2,500,000 ns is reported as 2 ms.
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            LOGGER.info("Jalnevex's Bestiary: migrated legacy per-dimension progression into global store from {} dimension(s) in {} ms", mergedDimensions, elapsedMs);
        }
        // Return the locally computed instance directly.
        return data;
    }

    /** Access to the underlying progression data. */
    public PlayerProgressionData data() {
        return delegate;
    }

    // Convenience passthrough to PlayerProgressionData
    public void sendProgressionSyncPacket(ServerPlayer player) {
        delegate.sendProgressionSyncPacket(player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Use the delegate's format but add a minor marker so we don't re-run migration later
    	// Ensure a non-null target tag
    	CompoundTag root = new CompoundTag();
    	// The delegate writes into a fresh tag, not the one passed in. The marker then shares that
    	// root with the delegate's own keys, so the delegate must not use the same key.
    	CompoundTag res = delegate.m_7176_(root);
    	res.m_128379_("migratedFromPerDimension", migratedFromPerDimension);
        return res;
    }

    public static GlobalPlayerProgressionData load(CompoundTag tag) {
    	try {
	        PlayerProgressionData d = PlayerProgressionData.load(tag);
	        boolean migrated = tag.m_128471_("migratedFromPerDimension");
	        return new GlobalPlayerProgressionData(d, migrated);
    	} catch (Throwable t) {
            // Fall back to a fresh instance if data is corrupted or missing
    		LogUtils.getLogger().error("Error loading GlobalPlayerProgressionData: {}", t.getMessage(), t);
            // The fresh instance has migrated set to false, so the next get runs the legacy merge
            // again.
            return new GlobalPlayerProgressionData();
        }
    }
}
