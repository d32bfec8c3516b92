/*
 * Keeps two version strings, one for the last prewarm and one for the last initialization, as
 * SavedData stored under DATA_NAME in a level's data storage. Setters turn null into the empty
 * string and call m_77762_ only when the value actually changes. m_7176_ and load write and read
 * the same two keys. Both getOrCreate overloads return a fresh instance that is not attached to
 * any storage when no server or level is available, so changes made to it are not kept.
 */
package com.jalnevex.araxers_bestiary.data;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;

/**
 * Stores small, persistent version markers for the bestiary mod.
 */
public class BestiaryServerState extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "araxers_bestiary_server_state";

    private static final String KEY_LAST_PREWARM_VERSION = "lastPrewarmVersion";
    private static final String KEY_LAST_INIT_VERSION = "lastInitVersion";

    /**
     * The empty string means no version has been recorded. The getters also map a null field to
     * empty.
     */
    private String lastPrewarmVersion = "";
    private String lastInitVersion = "";

    public String getLastPrewarmVersion() {
        return lastPrewarmVersion == null ? "" : lastPrewarmVersion;
    }

    public void setLastPrewarmVersion(String version) {
        if (version == null) {
            version = "";
        }
        // Comparing first means recording the same version again triggers neither m_77762_ nor a
        // log line.
        if (!version.equals(lastPrewarmVersion)) {
            this.lastPrewarmVersion = version;
            this.m_77762_();
            LOGGER.debug("Recorded bestiary prewarm completion for version {}", version);
        }
    }

    public String getLastInitVersion() {
        return lastInitVersion == null ? "" : lastInitVersion;
    }

    public void setLastInitVersion(String version) {
        if (version == null) {
            version = "";
        }
        // Same rule as the prewarm marker: only a changed value calls m_77762_ and logs at info
        // level.
        if (!version.equals(lastInitVersion)) {
            this.lastInitVersion = version;
            this.m_77762_();
            LOGGER.info("Recorded bestiary SavedData initialization for version {}", version);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes both markers under the same keys that load reads back.
        tag.m_128359_(KEY_LAST_PREWARM_VERSION, getLastPrewarmVersion());
        tag.m_128359_(KEY_LAST_INIT_VERSION, getLastInitVersion());
        return tag;
    }

    public static BestiaryServerState load(CompoundTag tag) {
        BestiaryServerState state = new BestiaryServerState();
        if (tag != null) {
            // A missing key leaves the field at its empty default, so a tag holding only one
            // marker still loads.
            if (tag.m_128441_(KEY_LAST_PREWARM_VERSION)) {
                state.lastPrewarmVersion = tag.m_128461_(KEY_LAST_PREWARM_VERSION);
            }
            if (tag.m_128441_(KEY_LAST_INIT_VERSION)) {
                state.lastInitVersion = tag.m_128461_(KEY_LAST_INIT_VERSION);
            }
        }
        return state;
    }

    /**
     * Loads (or creates) the mod's server state from the given level's data storage.
     */
    public static BestiaryServerState getOrCreate(ServerLevel serverLevel) {
        // A null level yields a detached instance whose changes are never stored.
        if (serverLevel == null) {
            return new BestiaryServerState();
        }

        DimensionDataStorage storage = serverLevel.m_8895_();
        // Passes load and the no-argument constructor together with DATA_NAME; the storage decides
        // which of the two runs.
        return storage.m_164861_(
            BestiaryServerState::load,
            BestiaryServerState::new,
            DATA_NAME
        );
    }

    /**
     * Loads the state from the overworld, or from the first available level if there is no overworld.
     */
    public static BestiaryServerState getOrCreate(MinecraftServer server) {
        if (server == null) {
            return new BestiaryServerState();
        }

        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            // If m_129783_ returns null, the first level from m_129785_ is used instead, and the
            // loop stops after one element.
            for (ServerLevel lvl : server.m_129785_()) {
                overworld = lvl;
                break;
            }
        }

        // A server with no levels at all also gets a detached instance.
        if (overworld == null) {
            return new BestiaryServerState();
        }

        return getOrCreate(overworld);
    }
}
