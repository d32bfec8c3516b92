// Stand-in for Forge's net.minecraftforge.registries.tags.ITagManager: resolves tags of one registry from data/<ns>/tags/... JSON (classpath and world datapacks).
package net.minecraftforge.registries.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * A class that rereads tag JSON on every lookup, where Forge's ITagManager is an interface over
 * tags bound once per reload.
 */
public class ITagManager<V> {
    private static volatile boolean bound;
    private final IForgeRegistry<V> registry;
    private final String tagDir;

    public ITagManager(IForgeRegistry<V> registry, String tagDir) {
        this.registry = registry;
        this.tagDir = tagDir;
    }

    /** The server binds the tags of every registry after its first reload listeners have applied, as Forge does. */
    public static void bind() { bound = true; }

    /** Empty until bound; then read afresh on each call, so datapack edits show at once. Unknown ids are skipped. */
    public ITag<V> getTag(TagKey<V> key) {
        if (!bound) return new ITag<>(key, List.of());
        LinkedHashSet<V> out = new LinkedHashSet<>();
        collect(key.f_203868_(), out, new HashSet<>());
        return new ITag<>(key, new ArrayList<>(out));
    }

    private void collect(ResourceLocation tag, Set<V> out, Set<ResourceLocation> seen) {
        // A tag that refers back to itself is silently cut off here, while vanilla reports the
        // cycle as an error.
        if (!seen.add(tag)) return;
        for (JsonObject json : files(tag)) {
            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
            if (!json.has("values")) continue;
            for (JsonElement e : json.getAsJsonArray("values")) {
                // The required field of object entries is ignored, so an unknown id is dropped
                // instead of making the tag fail to load as vanilla does.
                String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (id.startsWith("#")) {
                    ResourceLocation nested = ResourceLocation.m_135820_(id.substring(1));
                    if (nested != null) collect(nested, out, seen);
                } else {
                    ResourceLocation rl = ResourceLocation.m_135820_(id);
                    V v = rl == null ? null : registry.getValue(rl);
                    if (v != null) out.add(v);
                }
            }
        }
    }

    private List<JsonObject> files(ResourceLocation tag) {
        String rel = "data/" + tag.m_135827_() + "/" + tagDir + "/" + tag.m_135815_() + ".json";
        List<JsonObject> out = new ArrayList<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(cl.getResources(rel))) {
                try (InputStream in = url.openStream()) {
                    out.add(parse(in));
                }
            }
            Path packs = net.minecraft.server.MinecraftServer.runDir().resolve("world/datapacks");
            if (Files.isDirectory(packs)) {
                try (DirectoryStream<Path> dirs = Files.newDirectoryStream(packs)) {
                    for (Path pack : dirs) {
                        Path f = pack.resolve(rel);
                        if (Files.isRegularFile(f)) try (InputStream in = Files.newInputStream(f)) {
                            out.add(parse(in));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(ITagManager.class).warn("Could not read tag {}: {}", tag, e.toString());
        }
        return out;
    }

    private static JsonObject parse(InputStream in) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
