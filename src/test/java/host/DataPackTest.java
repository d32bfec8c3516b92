/*
 * Checks how the attribute, loot and spawn-location reload listeners read the test data pack that
 * HostFixture writes. A malformed value drops only its own file or block, while the other
 * listeners still read the same file; file values are clamped, defaulted or filtered; and a
 * deleted file stops being served after a reload. All lookups go through the static managers,
 * keyed by entity type.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.BestiaryLootManager;
import com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.RankXConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The three reload listeners reading the test pack of HostFixture. */
class DataPackTest {
    @Test
    void eachListenerSkipsOnlyWhatIsMalformed() {
        // The bat's description sits in the same file as the bad health, so an empty or null
        // description shows the attribute file was dropped, while its loot and spawn parts are
        // still read.
        var bat = type("minecraft:bat"); // "health": "lots"
        var description = BestiaryAttributeManager.getAttributesForEntity(bat).description();
        assertTrue(description == null || description.getString().isEmpty(), "a bad number skips the whole attribute file");
        assertEquals(List.of(0.25f), BestiaryLootManager.getLootForEntity(bat).stream().map(LootItemEntry::dropChance).toList(), "loot still read");
        assertEquals(List.of("Cave"), BestiarySpawnLocationManager.getSpawnLocationsForEntity(bat).getAllLocations().stream().map(c -> c.getString()).toList());
        var cod = type("minecraft:cod"); // rankX target "many", rankProgression kill "x"
        assertEquals(5, BestiaryAttributeManager.getAttributesForEntity(cod).health(), "attributes kept");
        assertEquals(45, BestiaryAttributeManager.getAttributesForEntity(cod).rankX().getTarget(), "bad rankX falls back to the default");
        // The cod asks for mode "chance" but its points block holds a bad kill value; the whole
        // rankProgression block is dropped, so the mode falls back to points and the kill value to
        // Config.pointsKill.
        assertEquals("points", BestiaryAttributeManager.getEffectiveESMode(cod), "its \"chance\" mode went with the bad block");
        assertEquals(Config.pointsKill, BestiaryAttributeManager.getEffectiveESValue(cod, "kill"));
        // The pack's deep/iron_golem.json sets hidden true; because it sits in a subfolder, it
        // must not apply to the iron golem.
        assertFalse(BestiaryAttributeManager.isEntityHidden(type("minecraft:iron_golem")), "a nested path is skipped");
        // no_such_mob.json sets health 1, so a pig showing 1 would mean that file was applied to
        // it.
        assertNotEquals(1, BestiaryAttributeManager.getAttributesForEntity(type("minecraft:pig")).health(), "an unknown mob's file is not the pig's");
    }

    @Test
    void fileValuesAreClampedDefaultedAndFiltered() {
        // The horse file tests edge values: mode "Points", E_to_D 0, kill -5, rankX without gates,
        // a tame challenge without cap, and taming items with an unknown id plus the tag
        // #tests:treats.
        var horse = type("minecraft:horse");
        assertEquals("points", BestiaryAttributeManager.getEffectiveESMode(horse), "mode is case-insensitive");
        assertEquals(1, BestiaryAttributeManager.getEffectiveESThreshold(horse, "E"), "threshold 0 becomes 1");
        assertEquals(Config.pointsDToC, BestiaryAttributeManager.getEffectiveESThreshold(horse, "D"), "missing step uses the config");
        assertEquals(0, BestiaryAttributeManager.getEffectiveESValue(horse, "kill"), "negative value becomes 0");
        RankXConfig rx = BestiaryAttributeManager.getAttributesForEntity(horse).rankX();
        assertEquals(List.of(3, 3), List.of(rx.getGates().getMinDaysSinceS(), rx.getGates().getMinSessions()), "no gates object: 3 days, 3 sessions");
        assertEquals(4, rx.findChallenge("tame").cap(), "cap defaults to points");
        // Wheat is listed both directly and in the tag yet appears once; apple comes only from the
        // tag, and minecraft:nope is gone.
        assertEquals(List.of("minecraft:wheat", "minecraft:apple"), BestiaryAttributeManager.getAttributesForEntity(horse).tamingItems().stream()
                .map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).toList(), "unknown item dropped; the tag, bound after the listeners, adds apple once");
        assertEquals(List.of("breed", "util_unique_interaction"), BestiaryAttributeManager.getAttributesForEntity(type("minecraft:axolotl"))
                .rankX().getChallenges().stream().map(RankXConfig.Challenge::id).toList(), "challenge without id dropped");
        assertTrue(BestiaryAttributeManager.isEntityHidden(type("minecraft:squid")));
        assertFalse(EntityDataProvider.shouldTrackProgression(type("minecraft:squid")), "hidden mobs are not tracked");
    }

    @Test
    void aRemovedFileLeavesTheSpawnLookupOnReload() throws Exception {
        // bee.json is written into the live pack while the server runs, so the first reload must
        // pick it up and the second, after the file is deleted, must drop it.
        Path bee = RUN.resolve("world/datapacks/tests/data/tests/bestiary/minecraft/bee.json");
        Files.writeString(bee, "{\"spawnLocations\":[\"Hive Hill\"]}");
        HOST.server.reloadResources();
        assertEquals("Hive Hill", BestiarySpawnLocationManager.getSpawnLocationsForEntity(type("minecraft:bee")).getPrimaryLocation().getString());
        Files.delete(bee);
        HOST.server.reloadResources();
        assertNull(BestiarySpawnLocationManager.getSpawnLocationsForEntity(type("minecraft:bee")), "not found again in the saved data");
    }
}
