/*
 * Tests spyglass observation and the loading of saved progress. Observation tests scope a mob for
 * set tick counts and check the observed flag, toasts and the client discovery state. The save
 * test stops the server, writes a legacy per-dimension progression file, and clears the migrated
 * flag in the global file. It then restarts and checks the merge result, restarting again to
 * confirm the merge is not repeated.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import java.io.File;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Observation through the spyglass, and saved progress across restarts. */
class SpyglassAndSaveTest {
    @BeforeEach
    void freshWorld() {
        clean();
    }

    @AfterEach
    void restore() {
        restoreServerConfig();
    }

    static boolean observed(String mob) {
        return data().isSpyglassObserved(player().m_20148_(), type(mob));
    }

    @Test
    void observationNeedsFortyUnbrokenTicksOnATrackedMobBelowX() {
        reset("minecraft:glow_squid");
        // Twenty ticks, a 20-tick pause, then 20 more make 40 in total but not in a row, so the
        // count restarts.
        run("scope minecraft:glow_squid 20", "tick 20", "scope minecraft:glow_squid 20");
        assertFalse(observed("minecraft:glow_squid"), "the count restarts once scoping has stopped");
        run("scope minecraft:glow_squid 40");
        assertTrue(observed("minecraft:glow_squid"));
        // The plain squid is hidden, so scoping it neither toasts nor marks it observed.
        assertTrue(toasts("scope minecraft:squid 41").isEmpty() && !observed("minecraft:squid"), "hidden mob");
        // At X the observed flag is removed, then the mob is scoped again, and it still is not
        // marked observed.
        run("/bestiary rank set Dev minecraft:glow_squid X", "/bestiary observed remove Dev minecraft:glow_squid", "scope minecraft:glow_squid 41");
        assertFalse(observed("minecraft:glow_squid"), "nothing left to earn at X");
    }

    @Test
    void sightingModeFullyDiscoversAfterFortyTicks() {
        serverConfig("progressionSystemType", "\"sighting\"");
        // In sighting mode, 40 ticks of scoping give a single entry-updated toast and full
        // discovery.
        assertEquals(List.of("Bestiary: Giant | Bestiary entry updated"), toasts("scope minecraft:giant 40"));
        sync();
        assertTrue(ClientProgressionData.isFullyDiscovered(type("minecraft:giant")));
    }

    @Test
    void legacyPerDimensionProgressMergesOnce() throws Exception {
        var glowSquid = type("minecraft:glow_squid");
        UUID me = player().m_20148_();
        reset("minecraft:glow_squid");
        int kills = data().getKillCount(me, glowSquid);
        // The server is stopped so that the files written next are loaded on the following start.
        stopServer();
        File legacy = RUN.resolve("world/DIM-1/data/araxers_bestiary_progression.dat").toFile();
        File global = RUN.resolve("world/data/araxers_bestiary_progression_global.dat").toFile();
        // The legacy file holds rank C and four more kills than the current world.
        writeLegacy(legacy, me, glowSquid, "C", kills + 4);
        CompoundTag root = NbtIo.m_128937_(global);
        // Clearing the migrated flag lets the legacy data merge on the next start.
        root.m_128469_("data").m_128379_("migratedFromPerDimension", false);
        NbtIo.m_128944_(root, global);
        startServer();
        // Rank code 3 is C, the rank from the nether file.
        assertEquals(3, rank("minecraft:glow_squid"), "the nether's legacy rank merged");
        assertEquals(kills + 4, data().getKillCount(me, glowSquid), "the larger kill count kept");
        stopServer();
        // The second legacy file has a higher rank and more kills, but the flag set by the first
        // merge stops it from merging again.
        writeLegacy(legacy, me, glowSquid, "A", kills + 9);
        startServer();
        assertEquals(3, rank("minecraft:glow_squid"), "merged only once");
    }

    static void writeLegacy(File file, UUID player, net.minecraft.world.entity.EntityType<?> type, String rank, int kills) {
        PlayerProgressionData legacy = new PlayerProgressionData();
        // Kill counts are built up by one increment per kill.
        for (int i = 0; i < kills; i++) legacy.incrementKillCount(player, type);
        legacy.setRank(player, type, rank);
        legacy.m_77757_(file);
    }
}
