// Stand-in for Minecraft's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener: reads data/<ns>/<folder>/**.json into a map keyed ns:path (no folder, no .json), then calls apply.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** prepare: parse every JSON file of the folder (top-priority copy); broken files are logged and left out. */
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        manager.m_214159_(directory, loc -> loc.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - 5));
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                // GsonHelper.fromJson(gson, reader, JsonElement.class): strict JSON, as the game reads data files
                com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(reader);
                jsonReader.setLenient(false);
                JsonElement json = gson.getAdapter(JsonElement.class).read(jsonReader);
                if (json != null) out.put(id, json);
                else LOGGER.error("Couldn't load data file {} from {} as it's null or empty", id, file);
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return out;
    }

    /** apply: the subclass takes the parsed files. */
    protected abstract void apply(Map<ResourceLocation, JsonElement> map, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        apply(m_5944_(manager, profiler), manager, profiler);
    }
}
