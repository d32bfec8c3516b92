// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataManager: the loot tables of all packs (data/<ns>/loot_tables/**.json), reloaded with the server resources.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LootDataManager implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FOLDER = "loot_tables";
    private Map<ResourceLocation, LootTable> tables = Map.of();

    /**
     * This loads the tables and swaps them in at once, on the calling thread. The real
     * PreparableReloadListener.reload takes a preparation barrier and executors and returns a
     * CompletableFuture. The real LootDataManager also loads predicates and item modifiers and
     * validates the tables.
     */
    @Override
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, LootTable> loaded = new HashMap<>();
        manager.m_214159_(FOLDER, loc -> loc.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(FOLDER.length() + 1, path.length() - 5));
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                loaded.put(id, LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception e) {
                LOGGER.error("Couldn't parse loot table {} from {}", id, file, e);
            }
        });
        loaded.remove(BuiltInLootTables.f_78712_);
        tables = loaded;
        LOGGER.info("Loaded {} loot tables", tables.size());
    }

    /** getLootTable: EMPTY (never null) for an unknown id. */
    public LootTable m_278676_(ResourceLocation id) { return tables.getOrDefault(id, LootTable.f_79105_); }

    public java.util.Set<ResourceLocation> getKeys() { return tables.keySet(); }
}
