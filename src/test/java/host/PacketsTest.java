/*
 * Checks that the progression data the server sends reads back the same through the client store
 * ClientProgressionData. The first test seeds a rank, a kill, ES points, Rank X points and a
 * disabled global tier, then syncs with the progression system on and then off. The second test
 * relies on the update each command sends, and changes config between updates to check that fields
 * after the optional blocks are still read correctly.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.PacketHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's progression packets, read back by the client's own readers (writer and reader must agree on the layout). */
class PacketsTest {
    @BeforeEach
    void freshWorld() {
        clean();
    }

    @AfterEach
    void restore() {
        // Tests switch progression off or into kills mode, so without this restore later tests
        // would start in that mode.
        restoreServerConfig();
    }

    @Test
    void syncCarriesRanksEsPointsDisabledBenefitsAndRankXWithProgressionOnAndOff() {
        var bat = type("minecraft:bat");
        var pig = type("minecraft:pig");
        reset("minecraft:bat", "minecraft:pig");
        // The tick between setting pig to S and breeding matters, because RanksTest shows no Rank
        // X points are given in the tick S was reached.
        run("/bestiary rank set Dev minecraft:bat E", "kill minecraft:bat", "/bestiary rank set Dev minecraft:pig S", "tick 1", "breed minecraft:pig");
        // True marks tier 5 disabled, and the loop checks this. The finally block switches it back
        // on so later tests see every tier enabled.
        PacketHandler.sendGlobalBenefitToggle(5, true);
        run("tick 1");
        try {
            int es = data().getESPoints(player().m_20148_(), bat);
            assertTrue(es > 0, "the kill gave ES points");
            for (boolean on : new boolean[] {true, false}) {
                serverConfig("enableProgressionSystem", String.valueOf(on));
                // Clearing first means every checked value must come from this sync and not from
                // updates that earlier commands sent.
                ClientProgressionData.clear();
                sync();
                String when = on ? "progression on" : "progression off";
                assertEquals("E", ClientProgressionData.getRank(bat), when);
                assertEquals(data().getKillCount(player().m_20148_(), bat), ClientProgressionData.getKillCount(bat), when);
                assertEquals(es, ClientProgressionData.getESPoints(bat), "ES entry, " + when);
                assertEquals(50, ClientProgressionData.getESThreshold(bat), "E_to_D, " + when);
                assertTrue(ClientProgressionData.isGlobalBenefitDisabled(5) && !ClientProgressionData.isGlobalBenefitDisabled(0), "disabled tiers, " + when);
                // The pig earned 5 from one breed at S. With progression off no Rank X entries are
                // sent, so the client reads 0.
                assertEquals(on ? 5 : 0, ClientProgressionData.getRankXPoints(pig), "Rank-X entries only with progression on");
            }
        } finally {
            PacketHandler.sendGlobalBenefitToggle(5, false);
            run("tick 1");
        }
    }

    @Test
    void updateKeepsItsLayoutWithProgressionOffAndInKillsMode() {
        var bat = type("minecraft:bat");
        serverConfig("enableProgressionSystem", "false");
        run("/bestiary rank set Dev minecraft:bat D");
        assertEquals("D", ClientProgressionData.getRank(bat));
        // 100 is D's ES threshold, read from a packet whose Rank X part is empty.
        assertEquals(100, ClientProgressionData.getESThreshold(bat), "ES block read after the empty Rank-X flag");
        serverConfig("enableProgressionSystem", "true", "progressionSystemType", "\"kills\"");
        run("kill minecraft:bat", "/bestiary discovered set Dev minecraft:bat");
        assertEquals(data().getKillCount(player().m_20148_(), bat), ClientProgressionData.getKillCount(bat), "kills mode: no rank string");
        assertTrue(ClientProgressionData.isNewlyDiscovered(bat));
        // A kills-mode update carries no rank string, so the client keeps the D it already had.
        assertEquals("D", ClientProgressionData.getRank(bat), "the rank stays as it was");
    }
}
