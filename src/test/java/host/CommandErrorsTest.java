/*
 * Drives the /bestiary command tree through the console host with unknown entity ids, bad ranks
 * and thresholds, a missing player, incomplete syntax and too low an op level. The first two
 * printed lines (the error, then "result 0") are compared, and the rank is checked afterwards so a
 * rejected command is shown to change nothing. Each test starts from clean(), so no screen or mob
 * from another test lingers.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the /bestiary tree answers to bad input and missing permission: an error line and result 0. */
class CommandErrorsTest {
    @BeforeEach
    void freshWorld() {
        clean();
    }

    @Test
    void unknownEntityInEverySubcommand() {
        // Each of these takes the entity id as its last argument, so appending the same unknown id
        // must give the same error first.
        for (String cmd : List.of("rank increase Dev", "rank roll Dev", "rank reset Dev", "rank get Dev", "observed set Dev", "observed remove Dev",
                "discovered set Dev", "discovered remove Dev", "simulate")) {
            assertEquals(List.of("Unknown entity type: minecraft:nope", "result 0"), run("/bestiary " + cmd + " minecraft:nope").subList(0, 2), cmd);
        }
        // set and meets need a rank after the entity, so their commands are built by hand.
        assertEquals(List.of("Unknown entity type: minecraft:nope", "result 0"), run("/bestiary rank set Dev minecraft:nope E").subList(0, 2));
        assertEquals(List.of("Unknown entity type: minecraft:nope", "result 0"), run("/bestiary rank meets Dev minecraft:nope E").subList(0, 2));
    }

    @Test
    void badRankThresholdPlayerOrSyntax() {
        // Villager is set to D (code 2) first, so the later check can prove the rejected Q left it
        // as it was.
        run("/bestiary rank set Dev minecraft:villager D");
        assertEquals(List.of("Invalid rank: Q. Valid ranks are: E, D, C, B, A, S, X or empty string for no rank.", "result 0"),
                run("/bestiary rank set Dev minecraft:villager Q").subList(0, 2));
        assertEquals(2, rank("minecraft:villager"), "a bad rank changes nothing");
        assertEquals(List.of("Invalid threshold: Z. Use one of E, D, C, B, A, S, X.", "result 0"), run("/bestiary rank meets Dev minecraft:villager Z").subList(0, 2));
        assertEquals(List.of("Error executing command: No player was found", "result 0"), run("/bestiary rank get Bob minecraft:villager").subList(0, 2));
        assertEquals("result 0", run("/bestiary rank").get(2), "incomplete command");
    }

    @Test
    void noPermissionBelowLevelTwo() {
        try {
            // At op level 1 the whole tree is hidden, even the bare /bestiary; the finally block
            // puts level 4 back because later tests share the same player.
            HOST.server.op("Dev", 1);
            for (String cmd : List.of("/bestiary", "/bestiary rank set Dev minecraft:villager S")) {
                List<String> out = run(cmd);
                assertTrue(out.get(0).startsWith("Unknown or incomplete command") && out.contains("result 0"), out.toString());
            }
            assertNull(mc().f_91080_, "no screen opened");
        } finally {
            HOST.server.op("Dev", 4);
        }
        assertNotEquals(6, rank("minecraft:villager"));
    }
}
