/*
 * Runs the mod end to end through the console host: each test performs player actions (kills,
 * hits, breeding, spyglass, commands, clicks and keys on screens) and then checks server data, the
 * client-side ClientProgressionData mirror, toasts and printed lines. Listeners for rank changes
 * and global thresholds are added once and fill static lists that a test clears before use. All
 * tests share one host, world and player, so a test that changes the server TOML or client config
 * restores it in a finally block.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalnevex.araxers_bestiary.api.BestiaryCapabilities;
import com.jalnevex.araxers_bestiary.api.BestiaryGlobalThresholdReachedEvent;
import com.jalnevex.araxers_bestiary.api.BestiaryRankChangedEvent;
import com.jalnevex.araxers_bestiary.api.IBestiaryProgress;
import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.gui.BestiaryScreen;
import com.jalnevex.araxers_bestiary.client.gui.ConfigListScreen;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.BestiaryLootManager;
import com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.network.ServerPacketHandler;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test per job of JOBS.md, driven through the console host's actions. */
class JobsTest {
    /**
     * Filled by the listener added below for the whole run; job15 clears it before acting, so rank
     * changes from earlier tests don't count.
     */
    static final List<BestiaryRankChangedEvent> RANK_EVENTS = new ArrayList<>();
    static final List<BestiaryGlobalThresholdReachedEvent> TIER_EVENTS = new ArrayList<>();

    static {
        // Touching HostFixture runs its static boot, so the host and player exist before the
        // listeners are added.
        HostFixture.player();
        BestiaryRankChangedEvent.rankChanged(RANK_EVENTS::add);
        BestiaryGlobalThresholdReachedEvent.thresholdReached(TIER_EVENTS::add);
    }

    @BeforeEach
    void freshWorld() {
        // Only removes mobs and closes screens; progression persists, so each test picks its own
        // mob or resets the ranks it relies on.
        clean();
    }

    static String uuid() { return player().m_20148_().toString(); }

    @Test
    void job01_startLoadsModConfigsCommandsAndListeners() {
        assertEquals("1.0.0", ModList.get().getModContainerById("araxers_bestiary").orElseThrow().getModInfo().getVersion().toString());
        assertTrue(read(CLIENT_TOML).contains("hideZeroKillEntities = false"), "client config written");
        assertTrue(read(SERVER_TOML).contains("progressionSystemType = \"ranks\""), "server config written");
        assertEquals("ranks", Config.progressionSystemType, "server spec baked into Config");
        // The cow has a file in the mod's own data, so an entry for it in each manager shows that
        // all three listeners ran at load.
        assertTrue(BestiaryAttributeManager.hasAttributesForEntity(type("minecraft:cow")), "attribute listener ran");
        assertTrue(BestiaryLootManager.hasLootForEntity(type("minecraft:cow")), "loot listener ran");
        assertTrue(BestiarySpawnLocationManager.hasSpawnLocationsForEntity(type("minecraft:cow")), "spawn listener ran");
        // Only a registered command prints a result line holding a single-digit rank code.
        assertTrue(run("/bestiary rank get Dev minecraft:bat").stream().anyMatch(l -> l.matches("result \\d")), "the /bestiary command is registered");
    }

    @Test
    void job02_killRaisesCountAndRollsARank() {
        var zombie = type("minecraft:zombie");
        // The first zombie kill gives exactly one toast, the discovery one, and rolls a rank from
        // E to S (codes 1 to 6).
        assertEquals(List.of("Bestiary: Zombie | New mob discovered!"), toasts("kill minecraft:zombie"));
        int code = rank("minecraft:zombie");
        assertTrue(code >= 1 && code <= 6, "first kill rolls E..S, got " + code);
        assertEquals(1, ClientProgressionData.getKillCount(zombie), "the client got the update");
        // Code c maps to letter c-1 of "EDCBAS", e.g. code 3 gives C; the client must show the
        // letter the server holds.
        assertEquals("EDCBAS".charAt(code - 1) + "", ClientProgressionData.getRank(zombie));
        run("kill minecraft:zombie");
        assertEquals(2, data().getKillCount(player().m_20148_(), zombie));
        try {
            // With esMode "chance", a skeleton that already has rank D from the command still has
            // no kills, and its first kill must still reach the client.
            serverConfig("esMode", "\"chance\"");
            run("/bestiary rank set Dev minecraft:skeleton D", "kill minecraft:skeleton");
            assertEquals(1, ClientProgressionData.getKillCount(type("minecraft:skeleton")), "the first kill of a mob ranked before reaches the client");
        } finally {
            restoreServerConfig();
        }
    }

    @Test
    void job03_deedPointsPromoteAtThreshold() {
        // Rank E is set first, so these deeds count toward the E-to-D step instead of rolling a
        // rank.
        run("/bestiary rank set Dev minecraft:cow E", "hit minecraft:cow", "use minecraft:cow minecraft:wheat", "breed minecraft:cow");
        assertEquals(7, ClientProgressionData.getESPoints(type("minecraft:cow")), "hit 1 + feed 2 + breed 4");
        assertEquals(10, ClientProgressionData.getESThreshold(type("minecraft:cow")), "cow's E_to_D");
        // A second breed adds 4: 7 + 4 = 11 reaches the threshold of 10, so the cow moves to D and
        // the toast names the step.
        assertEquals(List.of("Cow ranked up! | Rank E to D"), toasts("breed minecraft:cow"));
        assertEquals(2, rank("minecraft:cow"));
        assertEquals(0, ClientProgressionData.getESPoints(type("minecraft:cow")), "points restart after promotion");
    }

    @Test
    void job04_rankXChallengesUnlockX() {
        // Rank S is set first because Rank-X points are counted from it; the four breeds go past
        // the breed cap, so only the capped 15 counts.
        run("/bestiary rank set Dev minecraft:chicken S", "tick 1", "breed minecraft:chicken", "breed minecraft:chicken",
                "breed minecraft:chicken", "breed minecraft:chicken", "use minecraft:chicken minecraft:bread", "use minecraft:chicken minecraft:lead",
                "scope minecraft:chicken 41");
        // sync() opens and closes the bestiary, so the server pushes the Rank-X totals to the
        // client before they are read.
        sync();
        assertEquals(30, ClientProgressionData.getRankXPoints(type("minecraft:chicken")), "breed 15 (capped) + feed 5 + lead 5 + observe 5: "
                + ClientProgressionData.getRankXChallengeProgress(type("minecraft:chicken")));
        // At 30 points the chicken is still S (code 6); the kill, the second observation and the
        // lead that follow move it to X (code 7).
        assertEquals(6, rank("minecraft:chicken"));
        List<String> shown = toasts("kill minecraft:chicken", "scope minecraft:chicken 41", "use minecraft:chicken minecraft:lead");
        assertTrue(shown.contains("Chicken ranked up! | Rank S to X"), shown.toString());
        assertEquals(7, rank("minecraft:chicken"));
    }

    @Test
    void job05_globalTierAppliesBenefitsAndChipTurnsOneOff() {
        try {
            // Every registered mob is reset, so the global S count starts at 0 and the thresholds
            // [1, 2] are reached by exactly the two S ranks set below.
            resetAllRanks();
            // A speed effect with amplifier 0 for 1200 ticks is applied first, so the test can
            // tell the tier benefit apart from an effect the player already has.
            player().m_7292_(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0, false, true));
            // Tier 0 (one S) grants speed and tier 1 (two S) grants 4 max health; 20 + 4 gives the
            // 24.0 checked after the sheep.
            serverConfig("globalSRankThresholds", "[1, 2]", "globalBenefits", "[\"minecraft:speed:2\", \"minecraft:generic.max_health:4\"]");
            assertTrue(run("status").stream().anyMatch(l -> l.startsWith("effect effect.minecraft.speed")), "no tier reached: a potion's speed stays");
            assertTrue(run("/bestiary rank set Dev minecraft:pig S", "status").contains("effect effect.minecraft.speed x 2, Duration: 630720000"));
            assertTrue(run("/bestiary rank set Dev minecraft:sheep S", "status").stream().anyMatch(l -> l.startsWith("attribute minecraft:generic.max_health = 24.0")));
            // the chip row sits under the list (y 342..358); two chips are centred, tier 1's at x 227..243
            run("/bestiary", "screen", "click 235 350", "press ESCAPE");
            assertTrue(ClientProgressionData.isGlobalBenefitDisabled(1), "chip of tier 1 switched off");
            List<String> status = run("status");
            assertTrue(status.get(0).endsWith("/20.0") && status.stream().noneMatch(l -> l.contains("max_health")), status.toString());
            assertTrue(status.contains("effect effect.minecraft.speed x 2, Duration: 630720000"), "tier 0 stays");
            // The search field at 200,52 gets "zzz", so no mob matches; clicking the chip must
            // still toggle tier 1 back on, because the chip counts S ranks over all mobs.
            run("/bestiary", "click 200 52", "type zzz", "click 235 350", "press ESCAPE");
            assertFalse(ClientProgressionData.isGlobalBenefitDisabled(1), "the chip still counts the S ranks a search hides");
        } finally {
            // The switched-off flag lives in the player's progression data, not in the TOML, so it
            // is cleared directly before the config is restored.
            data().setBenefitDisabled(player(), 1, false);
            restoreServerConfig();
        }
    }

    @Test
    void job06_spyglassObservesAndDrawsRing() {
        // The particle counter is read before observing; the ring must add at least 8 to it.
        int particles = mc().f_91061_.added;
        List<String> shown = toasts("scope minecraft:bee 41");
        assertTrue(shown.contains("Mob observed | Added to your bestiary"), shown.toString());
        assertTrue(ClientProgressionData.isSpyglassObserved(type("minecraft:bee")));
        assertTrue(mc().f_91061_.added - particles >= 8, "ring of particles around the bee");
        assertEquals(1, rank("minecraft:bee"), "observation assigns E without a roll");
    }

    @Test
    void job07_progressComesBackAfterRestart() {
        // Two kills, rank B (code 4) and the observed flag are all saved before the restart.
        run("kill minecraft:spider", "kill minecraft:spider", "/bestiary rank set Dev minecraft:spider B", "/bestiary observed set Dev minecraft:spider");
        restart();
        assertEquals(4, rank("minecraft:spider"));
        // The client mirror is refilled by sync() before it is read.
        sync();
        assertEquals(2, ClientProgressionData.getKillCount(type("minecraft:spider")), "kills synced after restart");
        assertTrue(ClientProgressionData.isSpyglassObserved(type("minecraft:spider")));
        assertEquals("true", run("js isObserved Dev minecraft:spider").get(0));
    }

    @Test
    void job08_dataPackFileShapesTheEntry() {
        // The horse is set to S, the search field at 200,52 is filtered to "horse", and the first
        // list row at 200,95 is opened.
        run("/bestiary rank set Dev minecraft:horse S", "/bestiary", "click 200 52", "type horse", "click 200 95");
        List<String> stats = run("screen");
        assertTrue(stats.contains("42") && stats.contains("Damage: 7"), "attributes from the pack: " + stats);
        assertTrue(run("click 416 216", "screen").contains("Test Meadow"), "spawn locations from the pack");
        run("press ESCAPE");
        // Of the horse's three loot entries, only leather remains: minecraft:nope is no item, and
        // the last entry names no item.
        assertEquals(List.of("minecraft:leather"), BestiaryLootManager.getLootForEntity(type("minecraft:horse")).stream()
                .map(e -> ForgeRegistries.ITEMS.getKey(e.itemStack().m_41720_()).toString()).toList());
        assertEquals("A test steed.", BestiaryAttributeManager.getAttributesForEntity(type("minecraft:horse")).description().getString());
        assertEquals(30, BestiaryAttributeManager.getAttributesForEntity(type("minecraft:horse")).rankX().getTarget());
        assertTrue(toasts("kill minecraft:squid").isEmpty() && rank("minecraft:squid") == 0, "hidden mob is not tracked");
    }

    @Test
    void job09_simulatedLootReachesTheClientAndScreen() {
        var golem = type("minecraft:iron_golem"); // no pack loot, nothing else samples it
        // simulate only queues the job; tick 20 lets it run, and sync() sends the sampled loot to
        // the client cache.
        assertTrue(run("/bestiary simulate minecraft:iron_golem").contains("Queued lazy simulation for entity: minecraft:iron_golem"));
        run("tick 20");
        sync();
        assertEquals(List.of("minecraft:iron_ingot", "minecraft:poppy"), EntityDataProvider.getCachedLoot(golem).stream()
                .map(e -> ForgeRegistries.ITEMS.getKey(e.itemStack().m_41720_()).toString()).sorted().toList(), "sampled and synced");
        run("/bestiary rank set Dev minecraft:iron_golem S", "/bestiary", "click 200 52", "type iron", "click 200 95");
        List<String> loot = run("click 471 216", "screen");
        // Each loot row prints its chance as a percentage with one decimal, and two rows match the
        // two sampled items.
        assertEquals(2, loot.stream().filter(l -> l.matches("\\d+\\.\\d%")).count(), loot.toString());
        run("press ESCAPE", "/bestiary simulate minecraft:elder_guardian", "tick 20");
        assertEquals(List.of(0.5f), chances("minecraft:elder_guardian", "minecraft:cod"), "cod weighs 3 of 6 in its pool");
        try {
            // The cow's leather chance is read after ten kills with dynamicDropSampleSize 10, then
            // read again after a trip to the nether and back; an equal list shows the same drops
            // were not blended in twice.
            serverConfig("dynamicDropSampleSize", "10");
            run("/bestiary simulate minecraft:cow", "tick 20");
            for (int i = 0; i < 10; i++) run("kill minecraft:cow");
            List<Float> leather = chances("minecraft:cow", "minecraft:leather");
            run("dimension minecraft:the_nether", "dimension minecraft:overworld", "tick 1");
            assertEquals(leather, chances("minecraft:cow", "minecraft:leather"), "coming back to the overworld does not blend the same ten drops in again");
        } finally {
            restoreServerConfig();
        }
    }

    /**
     * Chances cached on the client for one item of a mob, as a list, so an item found in two
     * entries shows up twice.
     */
    static List<Float> chances(String mob, String item) {
        return EntityDataProvider.getCachedLoot(type(mob)).stream()
                .filter(e -> ForgeRegistries.ITEMS.getKey(e.itemStack().m_41720_()).toString().equals(item)).map(e -> e.dropChance()).toList();
    }

    @Test
    void job10_commandsAnswer() {
        // The giant is reset first, so rank increase starts from no rank and reports discovery
        // with E rather than a step.
        reset("minecraft:giant");
        assertEquals(List.of("Entity minecraft:giant has been discovered with rank E for player Dev (without toast notification)", "result 1"),
                run("/bestiary rank increase Dev minecraft:giant").subList(0, 2));
        // The trailing true asks for a toast; the rank goes from E to D.
        assertTrue(run("/bestiary rank increase Dev minecraft:giant true").contains("Entity minecraft:giant rank increased from E to D for player Dev (with toast notification)"));
        assertEquals(2, rank("minecraft:giant"));
        // meets answers 1 when the rank reaches the threshold: D meets D but not C.
        assertEquals(1, result("/bestiary rank meets Dev minecraft:giant D"));
        assertEquals(0, result("/bestiary rank meets Dev minecraft:giant C"));
        // roll picks a random rank, so only the start of the message is checked.
        assertTrue(run("/bestiary rank roll Dev minecraft:giant").get(0).startsWith("Entity minecraft:giant rank "));
        assertTrue(run("/bestiary rank reset Dev minecraft:giant").get(0).startsWith("Entity minecraft:giant rank reset from "));
        assertEquals(0, rank("minecraft:giant"));
        run("/bestiary observed set Dev minecraft:giant");
        assertEquals("true", run("js isObserved Dev minecraft:giant").get(0));
        // Observed and discovered are separate flags: observed stays false after removal even once
        // discovered is set.
        run("/bestiary observed remove Dev minecraft:giant", "/bestiary discovered set Dev minecraft:giant");
        assertEquals("false", run("js isObserved Dev minecraft:giant").get(0));
        assertEquals("true", run("js isDiscovered Dev minecraft:giant").get(0));
        run("/bestiary discovered remove Dev minecraft:giant");
        assertEquals("false", run("js isDiscovered Dev minecraft:giant").get(0));
        assertTrue(run("/bestiary regenerate").contains("Bestiary cache regenerated."));
        assertTrue(run("/bestiary populate").contains("Bestiary SavedData populated from datapacks. Use /bestiary populate force to recompute."));
        assertTrue(run("/bestiary populate force").contains("Bestiary SavedData repopulated (force)."));
        // Without an entity, simulate schedules a prewarm with a tick budget of 10.
        assertTrue(run("/bestiary simulate").contains("Scheduled bestiary prewarm with tick budget: 10"));
        assertTrue(run("/bestiary").contains("Opening Bestiary...") && mc().f_91080_ instanceof BestiaryScreen);
        run("press ESCAPE");
    }

    @Test
    void job11_screenListsSearchesAndReportsOpenAndViewed() {
        // Key B opens the bestiary like the command does, and the open screen tells the server
        // through bestiary_open.
        run("/bestiary rank set Dev minecraft:warden A", "/bestiary discovered set Dev minecraft:warden", "key B");
        assertInstanceOf(BestiaryScreen.class, mc().f_91080_);
        assertTrue(ServerPacketHandler.hasBestiaryOpen(player()), "bestiary_open reached the server");
        assertTrue(run("screen").stream().anyMatch(l -> l.matches("Mobs: \\d+")));
        // Typing "warden" into the search at 200,52 narrows the list to one mob.
        List<String> found = run("click 200 52", "type warden", "screen");
        assertTrue(found.contains("Mobs: 1"), found.toString());
        assertTrue(found.contains("Warden"), found.toString());
        // Opening the warden's entry sends progression_viewed, which clears its newly-discovered
        // flag on the server.
        run("click 200 95");
        assertFalse(data().isNewlyDiscovered(player().m_20148_(), type("minecraft:warden")), "progression_viewed reached the server");
        run("press ESCAPE");
        assertNull(mc().f_91080_);
        assertFalse(ServerPacketHandler.hasBestiaryOpen(player()), "bestiary_close reached the server");
    }

    @Test
    void job12_toastsForDiscoveryThresholdRankAndObservation() {
        try {
            assertEquals(List.of("Bestiary: Cod | New mob discovered!"), toasts("kill minecraft:cod"));
            // In kills mode with spawnLocationThreshold 2, the second cod kill reaches the
            // threshold and shows only the unlock toast.
            serverConfig("progressionSystemType", "\"kills\"", "spawnLocationThreshold", "2");
            assertEquals(List.of("Bestiary: Cod | Spawn locations unlocked"), toasts("kill minecraft:cod"));
            restoreServerConfig();
            run("/bestiary rank reset Dev minecraft:cod");
            // After the reset the old rank is empty, so the toast reads "Rank  to B" with two
            // spaces.
            assertEquals(List.of("Cod ranked up! | Rank  to B"), toasts("/bestiary rank set Dev minecraft:cod B true"));
            assertEquals(List.of("Mob observed | Added to your bestiary"), toasts("/bestiary observed set Dev minecraft:cod true"));
        } finally {
            restoreServerConfig();
        }
    }

    @Test
    void job13_configFilesAndConfigScreen() {
        try {
            // In kills mode a kill only discovers the mob; its rank stays 0.
            serverConfig("progressionSystemType", "\"kills\"");
            assertEquals(List.of("Bestiary: Elder Guardian | New mob discovered!"), toasts("kill minecraft:elder_guardian"));
            assertEquals(0, rank("minecraft:elder_guardian"), "kills mode gives no rank");
        } finally {
            restoreServerConfig();
        }
        try {
            // The mods action opens the mod's config list screen.
            assertTrue(run("mods", "screen").contains("Reset all"), "the reset-all button has its label");
            assertInstanceOf(ConfigListScreen.class, mc().f_91080_);
            // 410,46 toggles hideZeroKillEntities on and 320,342 is Done, which saves it to the
            // client TOML.
            run("click 410 46", "click 320 342");
            assertTrue(Config.hideZeroKillEntities);
            assertTrue(read(CLIENT_TOML).contains("hideZeroKillEntities = true"), "saved to the client TOML");
            // page 1: the toggle back off and 80 typed as scale; the arrows left of Cancel to page 2, back and again, then Done
            run("mods", "click 410 46", "click 400 289", "press BACKSPACE", "press BACKSPACE", "press BACKSPACE", "type 80", "click 144 342", "click 120 342");
            // 144,342 is the next-page arrow; it must reach page 2 and not hit Cancel.
            assertTrue(run("click 144 342", "screen").contains("(2/2)"), "the arrow is not under Cancel");
            run("click 320 342");
            assertTrue(!Config.hideZeroKillEntities && Config.guiMaxEntityScale == 80, "the typed text and the first page are applied");
            // From page 2, 435,342 is Reset all; after Done, both the page-1 toggle and the scale
            // are back to false and 100.
            run("mods", "click 410 46", "click 144 342", "click 435 342", "click 320 342");
            assertTrue(!Config.hideZeroKillEntities && Config.guiMaxEntityScale == 100, "reset all from page 2 resets page 1 too");
        } finally {
            // The client config is put back through the setters, since restoreServerConfig covers
            // only the server TOML.
            Config.setHideZeroKillEntities(false);
            Config.setGuiMaxEntityScale(100);
        }
    }

    @Test
    void job14_bookIsRegisteredInIngredientsTab() {
        var book = ForgeRegistries.ITEMS.getValue(new ResourceLocation("araxers_bestiary:bestiary_book"));
        assertNotNull(book);
        // The creative-tab events are posted straight onto the mod's event bus, so the test sees
        // what the mod adds to each tab.
        var bus = ModList.get().getModContainerById("araxers_bestiary").orElseThrow().getEventBus();
        var ingredients = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256968_);
        var combat = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.COMBAT);
        bus.post(ingredients);
        bus.post(combat);
        assertEquals(List.of(book), ingredients.getItems());
        assertEquals(List.of(), combat.getItems());
    }

    @Test
    void job15_capabilityAndEventsForOtherMods() {
        try {
            resetAllRanks();
            // One S rank reaches threshold 1, which gives tier 0 with the luck benefit.
            serverConfig("globalSRankThresholds", "[1]", "globalBenefits", "[\"minecraft:luck:1\"]");
            RANK_EVENTS.clear();
            TIER_EVENTS.clear();
            run("/bestiary rank set Dev minecraft:slime B");
            // The capability read from the player gives the same answers as the command: B, code
            // 4, meets C but not A.
            IBestiaryProgress progress = player().getCapability(BestiaryCapabilities.BESTIARY).resolve().orElseThrow();
            assertEquals("B", progress.getRank(type("minecraft:slime")));
            assertEquals(4, progress.getRankCode(type("minecraft:slime")));
            assertTrue(progress.meets(type("minecraft:slime"), "C") && !progress.meets(type("minecraft:slime"), "A"));
            // Setting the slime from no rank to B fires one event, with an empty old rank.
            assertEquals(1, RANK_EVENTS.size());
            assertEquals(List.of("", "B", "minecraft:slime"), List.of(RANK_EVENTS.get(0).getOldRank(), RANK_EVENTS.get(0).getNewRank(), RANK_EVENTS.get(0).getEntityId()));
            // Raising the slime to S is the first S since resetAllRanks, so one threshold event
            // fires for index 0, value 1, on the S bar.
            run("/bestiary rank set Dev minecraft:slime S");
            assertEquals(1, TIER_EVENTS.size());
            var tier = TIER_EVENTS.get(0);
            assertEquals(List.of(0, 1, "S", "minecraft:luck:1"), List.of(tier.getThresholdIndex(), tier.getThresholdValue(), tier.getBarType(), tier.getBenefitDef()));
        } finally {
            restoreServerConfig();
        }
    }

    @Test
    void job16_kubeJsHelpersAnswerByObjectNameAndUuid() {
        // The dragon gets C and the observed flag, then each js helper is queried by name, by @s
        // and by UUID.
        run("/bestiary rank set Dev minecraft:ender_dragon C", "/bestiary observed set Dev minecraft:ender_dragon");
        assertEquals("3", run("js rankCode @s minecraft:ender_dragon").get(0));
        assertEquals("C", run("js rank Dev minecraft:ender_dragon").get(0));
        assertEquals("C", run("js rankName " + uuid() + " minecraft:ender_dragon").get(0));
        assertEquals("true", run("js meets Dev minecraft:ender_dragon D").get(0));
        assertEquals("false", run("js meets @s minecraft:ender_dragon B").get(0));
        assertEquals("true", run("js isObserved " + uuid() + " minecraft:ender_dragon").get(0));
        assertEquals("true", run("js isDiscovered Dev minecraft:ender_dragon").get(0));
        assertEquals("0", run("js rankCode Nobody minecraft:ender_dragon").get(0));
        // The pig is set to C, so an unregistered id that fell back to the pig would answer 3
        // instead of 0.
        run("/bestiary rank set Dev minecraft:pig C");
        assertEquals("0", run("js rankCode Dev minecraft:nope").get(0), "an unregistered id is not the pig");
    }

    @Test
    void job17_logoutClearsClientCaches() {
        try {
            // Loot is sampled and synced first, so the cache holds something that logout must
            // clear.
            run("/bestiary simulate minecraft:skeleton", "tick 20");
            sync();
            assertFalse(EntityDataProvider.getCachedLoot(type("minecraft:skeleton")).isEmpty());
            // The bestiary is opened with key B before logout, so the server has an open mark to
            // drop.
            run("key B", "logout");
            assertTrue(EntityDataProvider.getCachedLoot(type("minecraft:skeleton")).isEmpty(), "loot cache cleared");
            assertFalse(ServerPacketHandler.hasBestiaryOpen(player()), "a player who left has no bestiary open");
        } finally {
            // login brings Dev back, so later tests have a player.
            run("login");
        }
    }
}
