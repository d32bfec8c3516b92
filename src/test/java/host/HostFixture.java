package host;

import com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData;
import com.jalnevex.araxers_bestiary.data.PlayerProgressionData;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One console host per JVM (ModLoader.load() runs once), booted in a fresh run dir target/test-run
 * with the test data pack tests/ (below) in its world. Host actions print what the player sees;
 * run() hands those lines back.
 */
public final class HostFixture {
    public static final Path RUN = Paths.get("target", "test-run");
    public static final Path SERVER_TOML = RUN.resolve("world/serverconfig/araxers_bestiary-server.toml");
    public static final Path CLIENT_TOML = RUN.resolve("config/araxers_bestiary-client.toml");
    public static final ConsoleHost HOST;
    private static String serverTomlAtBoot;

    /** The test data pack: data/tests/bestiary/minecraft/<mob>.json (and the item tag tests:treats). Mobs here have no file in the mod's data. */
    private static final String[][] PACK = {
        // ES ladder: E->D 5, D->C 6, kill 20 (overflow), observe 2; chance-free first deeds
        {"tropical_fish", "{\"rankProgression\":{\"mode\":\"points\",\"points\":{\"thresholds\":{\"E_to_D\":5,\"D_to_C\":6},"
                + "\"values\":{\"kill\":20,\"hit\":1,\"observe\":2}}}}"},
        // Rank-X: target 12, one day after S, breed 5 (cap 10), util_unique 5 (bucket), tame not listed
        {"axolotl", "{\"rankX\":{\"target\":12,\"gates\":{\"minDaysSinceS\":1,\"minSessions\":0},\"challenges\":["
                + "{\"id\":\"breed\",\"points\":5,\"cap\":10},{\"id\":\"util_unique_interaction\",\"points\":5,\"cap\":5},{\"id\":\"\",\"points\":9}]}}"},
        // every section of a bestiary file
        {"horse", "{\"description\":\"A test steed.\",\"attributes\":{\"health\":42,\"damage\":7,\"armor\":3,\"tamable\":true,"
                + "\"tamingItems\":[\"minecraft:wheat\",\"minecraft:nope\",\"#tests:treats\"]},\"loot\":[{\"item\":\"minecraft:leather\",\"dropChance\":0.5},"
                + "{\"item\":\"minecraft:nope\"},{\"dropChance\":1}],\"spawnLocations\":[\"Plains\",\"Test Meadow\"],"
                + "\"rankProgression\":{\"mode\":\"Points\",\"points\":{\"thresholds\":{\"E_to_D\":0},\"values\":{\"kill\":-5}}},"
                + "\"rankX\":{\"target\":30,\"challenges\":[{\"id\":\"tame\",\"points\":4}]}}"},
        {"squid", "{\"hidden\":true,\"loot\":[{\"item\":\"minecraft:bone\",\"dropChance\":1.0}]}"},
        // malformed: a bad attribute number, a bad rankX, a root that is no object, broken JSON
        {"bat", "{\"description\":\"Bat text\",\"attributes\":{\"health\":\"lots\"},\"loot\":[{\"item\":\"minecraft:bone\",\"dropChance\":0.25}],\"spawnLocations\":[\"Cave\"]}"},
        {"cod", "{\"attributes\":{\"health\":5},\"rankX\":{\"target\":\"many\"},\"rankProgression\":{\"mode\":\"chance\",\"points\":{\"values\":{\"kill\":\"x\"}}}}"},
        {"glow_squid", "[\"not\", \"an\", \"object\"]"},
        // an unknown mob and a nested path are skipped
        {"no_such_mob", "{\"attributes\":{\"health\":1}}"},
        {"deep/iron_golem", "{\"hidden\":true}"},
    };

    static {
        try {
            deleteTree(RUN);
            for (String[] f : PACK) write(RUN.resolve("world/datapacks/tests/data/tests/bestiary/minecraft/" + f[0] + ".json"), f[1]);
            write(RUN.resolve("world/datapacks/tests/data/tests/tags/items/treats.json"), "{\"values\":[\"minecraft:wheat\",\"minecraft:apple\"]}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("bestiary.runDir", RUN.toString());
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        HOST = new ConsoleHost();
        capture(HOST::boot);
        serverTomlAtBoot = read(SERVER_TOML);
    }

    private HostFixture() {}

    /** Runs host actions in order and returns every line they printed. */
    public static List<String> run(String... actions) {
        return capture(() -> { for (String a : actions) HOST.run(a); });
    }

    /** Runs one command and returns its "result N" (fails when none is printed). */
    public static int result(String command) {
        List<String> out = run(command);
        return out.stream().filter(l -> l.startsWith("result ")).mapToInt(l -> Integer.parseInt(l.substring(7).trim()))
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no result for " + command + ": " + out));
    }

    /** The toast texts shown while the actions ran. */
    public static List<String> toasts(String... actions) {
        return run(actions).stream().filter(l -> l.startsWith("[toast] ")).map(l -> l.substring(8)).toList();
    }

    /** Rank code of Dev for the mob, as `/bestiary rank get` answers it. */
    public static int rank(String mob) {
        return result("/bestiary rank get Dev " + mob);
    }

    /** Clears rank, Rank-X, observed and new flags of Dev for the mobs (kill counts and ES points stay). */
    public static void reset(String... mobs) {
        for (String m : mobs) run("/bestiary rank reset Dev " + m, "/bestiary observed remove Dev " + m, "/bestiary discovered remove Dev " + m);
    }

    /** Closes any open screen and removes every mob from the world (no deaths), so a test's actions find its own mobs. */
    public static void clean() {
        HOST.mc.m_91152_(null);
        for (ServerLevel level : HOST.server.m_129785_()) {
            for (Entity e : level.getAllEntities()) if (!(e instanceof Player)) e.m_146870_();
        }
    }

    /** Opens and closes the bestiary: on opening, the server syncs all progression to the client. */
    public static void sync() {
        run("/bestiary", "press ESCAPE");
    }

    /** Resets the rank of every registered mob, so the global S count starts at 0. */
    public static void resetAllRanks() {
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) run("/bestiary rank reset Dev " + id);
    }

    public static EntityType<?> type(String id) {
        return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
    }

    public static ServerPlayer player() { return HOST.player; }

    public static Minecraft mc() { return HOST.mc; }

    public static PlayerProgressionData data() {
        return GlobalPlayerProgressionData.get(HOST.server).data();
    }

    /** Stops the server (saving everything) and starts a new one on the same world, then logs Dev in, as the host does. */
    public static void restart() {
        stopServer();
        startServer();
    }

    /** The player leaves and the server stops, saving everything. */
    public static void stopServer() {
        capture(() -> {
            HOST.run("logout");
            HOST.stop();
        });
    }

    /** A new server starts on the same world and Dev logs in. */
    public static void startServer() {
        capture(() -> {
            HOST.server = new MinecraftServer();
            HOST.server.start();
            HOST.server.op(ConsoleHost.DEV.getName(), 4);
            HOST.run("login");
        });
    }

    /** Sets keys of the server TOML ("key", "toml value", ...) and reloads the server config, as Forge does on a file change. */
    public static void serverConfig(String... keyValues) {
        String toml = read(SERVER_TOML);
        for (int i = 0; i < keyValues.length; i += 2) {
            String next = toml.replaceFirst("(?m)^(\\s*" + keyValues[i] + " = ).*$", "$1" + java.util.regex.Matcher.quoteReplacement(keyValues[i + 1]));
            if (next.equals(toml) && !toml.contains(keyValues[i] + " = " + keyValues[i + 1])) throw new AssertionError("no key " + keyValues[i]);
            toml = next;
        }
        writeConfig(toml);
    }

    /** Puts the server TOML back as it was written at boot and reloads it. */
    public static void restoreServerConfig() {
        writeConfig(serverTomlAtBoot);
    }

    private static void writeConfig(String toml) {
        try {
            Files.writeString(SERVER_TOML, toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        capture(() -> ModLoader.loadServerConfigs(SERVER_TOML.getParent()));
    }

    public static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> capture(Runnable r) {
        PrintStream original = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(original);
        }
        List<String> lines = Arrays.asList(buf.toString(StandardCharsets.UTF_8).split("\\R"));
        lines.forEach(original::println);
        return lines;
    }

    private static void write(Path p, String text) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
