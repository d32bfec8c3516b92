/*
 * Drives the bestiary screen's search box through simulated key presses and reads the resulting
 * screen dump. Each search first clears the box, types the text, and keeps only the output after
 * the screen dump command. The mob count is then parsed from its "Mobs: " line. The tests cover
 * the prefixes, matching without regard to case, and how the bestiary key behaves depending on
 * search-box focus.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The search box of the bestiary screen: @namespace, #category, $rank, %location and plain names. */
class ScreenSearchTest {
    @BeforeEach
    void freshWorld() {
        clean();
    }

    static List<String> search(String text) {
        List<String> actions = new ArrayList<>();
        // Twenty backspaces clear the previous query, which is enough for the short queries used
        // here.
        for (int i = 0; i < 20; i++) actions.add("press BACKSPACE");
        if (!text.isEmpty()) actions.add("type " + text);
        actions.add("screen");
        List<String> out = run(actions.toArray(String[]::new));
        // Skips the echoed actions so only the lines of the screen dump remain.
        return out.subList(out.indexOf("> screen") + 1, out.size());
    }

    static int count(List<String> screen) {
        // Strips the 6 characters of "Mobs: " and parses the rest. It throws if the dump has no
        // such line.
        return Integer.parseInt(screen.stream().filter(l -> l.startsWith("Mobs: ")).findFirst().orElseThrow().substring(6));
    }

    @Test
    void prefixesFilterTheList() {
        // Opens the screen and clicks into the search box so typed keys go there.
        run("/bestiary rank set Dev minecraft:pig E", "/bestiary rank set Dev minecraft:sheep S", "/bestiary", "click 200 52");
        try {
            int all = count(search(""));
            assertEquals(all, count(search("@minecraft")));
            assertEquals(0, count(search("@nope")));
            assertEquals(all, count(search("#")), "a lone prefix lists everything");
            List<String> e = search("$e"), s = search("$s");
            assertTrue(e.contains("Pig") && !e.contains("Sheep"), e.toString());
            assertTrue(s.contains("Sheep") && !s.contains("Pig"), s.toString());
            // $ matches only the ranks E to S, so an X query lists no mobs.
            assertEquals(0, count(search("$x")), "only E to S after $");
            assertEquals(10, count(search("#monster")));
            // A partial category name is enough: "mon" matches the same 10 mobs as "monster".
            assertEquals(10, count(search("#mon")), "a category prefix is enough");
            assertTrue(search("#creature").containsAll(List.of("Pig", "Sheep")));
            List<String> meadow = search("%meadow");
            assertTrue(meadow.contains("Pig") && count(meadow) < all, meadow.toString());
            List<String> pig = search("PIG");
            assertEquals(1, count(pig));
            assertTrue(pig.contains("Pig"), "plain names ignore case");
        } finally {
            // Escape closes the screen even when an assertion fails, so the next test does not
            // start inside it.
            run("press ESCAPE");
        }
    }

    @Test
    void theBestiaryKeyTypesIntoAFocusedSearchBoxAndClosesOtherwise() {
        resetAllRanks();
        // With the box focused, B is typed as text and the screen stays open. The search then
        // clears that letter before querying.
        run("/bestiary rank set Dev minecraft:sheep S", "key B", "click 200 52", "press B");
        assertEquals(1, count(search("$s")), "the screen stays open while the search box has focus");
        run("press ESCAPE", "key B", "press B");
        // After escape, the key opens the screen without focusing the box, and a second press
        // closes it, so the test expects null.
        assertNull(mc().f_91080_, "unfocused, the key closes the screen");
    }
}
