// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: loads the console world's biomes from data/minecraft/worldgen/biome/<name>.json (its "spawners") into ForgeRegistries.BIOMES.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Vanilla Biomes only holds ResourceKey constants, while this class builds and registers biome
 * objects as it loads, reading only the spawners from each JSON file.
 */
public class Biomes {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String[] NAMES = {"plains", "forest", "desert", "swamp", "ocean", "lush_caves", "dripstone_caves",
            "deep_dark", "nether_wastes", "the_end"};

    static {
        for (String name : NAMES) ForgeRegistries.BIOMES.register(new ResourceLocation("minecraft", name), load(name));
    }

    private static Biome load(String name) {
        MobSpawnSettings settings = new MobSpawnSettings();
        String file = "data/minecraft/worldgen/biome/" + name + ".json";
        try (InputStream in = Biomes.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) throw new IllegalStateException("missing " + file);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject spawners = root.has("spawners") ? root.getAsJsonObject("spawners") : new JsonObject();
            for (Map.Entry<String, JsonElement> cat : spawners.entrySet()) {
                MobCategory category = MobCategory.byName(cat.getKey());
                if (category == null) { LOGGER.warn("Biome {}: unknown mob category {}", name, cat.getKey()); continue; }
                for (JsonElement el : cat.getValue().getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    ResourceLocation typeId = ResourceLocation.m_135820_(o.get("type").getAsString());
                    // An entry naming an unregistered entity type is skipped with a debug log and
                    // does not fail the biome.
                    if (typeId == null || !ForgeRegistries.ENTITY_TYPES.containsKey(typeId)) {
                        LOGGER.debug("Biome {}: entity type {} is not in this world, skipped", name, o.get("type").getAsString());
                        continue;
                    }
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
                    settings.add(category, new MobSpawnSettings.SpawnerData(type, o.get("weight").getAsInt(),
                            o.get("minCount").getAsInt(), o.get("maxCount").getAsInt()));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not load biome {}: {}", name, e.toString());
        }
        return new Biome(settings);
    }
}
