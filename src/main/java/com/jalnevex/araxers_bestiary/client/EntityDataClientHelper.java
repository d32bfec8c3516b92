package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.data.SpawnLocationInfo;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Helper class for client-side entity data retrieval
 * Provides utilities for accessing entity data on the client
 */
@OnlyIn(Dist.CLIENT)
public class EntityDataClientHelper {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Get client-side spawn locations for an entity
     *
     * @param entityType    The entity type
     * @param mobCategory   The mob category
     * @return SpawnLocationInfo containing spawn location data, or null if none found
     */
    public static SpawnLocationInfo getClientSideSpawnLocations(EntityType<?> entityType, MobCategory mobCategory) {
        // Every biome in the client level's registry is checked. The result lists each biome whose
        // spawn list for the given category holds the type.
        List<ResourceLocation> spawnBiomes = new ArrayList<>();

        try {
            // Get the client level
            Minecraft minecraft = Minecraft.m_91087_();
            Level level = minecraft.f_91073_;

            // Null is returned for a missing level or registry, for no matching biome, and for any
            // error, so callers never receive an empty SpawnLocationInfo.
            if (level == null || level.m_9598_() == null) {
                return null;
            }

            // Get the biome registry from the client world
            Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);

            // Iterate through all biomes to find where this entity can spawn
            for (ResourceLocation biomeKey : biomeRegistry.m_6566_()) {
                // A biome that throws is skipped and logged, and the remaining biomes are still
                // checked.
                try {
                    Biome biome = biomeRegistry.m_7745_(biomeKey);
                    if (biome != null && canEntitySpawnInBiome(entityType, biome, mobCategory)) {
                        spawnBiomes.add(biomeKey);
                        LOGGER.debug("Entity {} can spawn in biome {}", entityType.m_20676_().getString(), biomeKey);
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking if entity can spawn in biome {}: {}", biomeKey, e.getMessage());
                }
            }

            if (spawnBiomes.isEmpty()) {
                return null; // Return null instead of empty SpawnLocationInfo
            }

            return SpawnLocationInfo.fromBiomeKeys(spawnBiomes, false);
        } catch (Exception e) {
            LOGGER.debug("Error getting client-side spawn locations: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Check if an entity can spawn in a specific biome
     *
     * @param entityType  The entity type
     * @param biome       The biome
     * @param mobCategory The mob category
     * @return true if the entity can spawn in this biome, false otherwise
     */
    private static boolean canEntitySpawnInBiome(EntityType<?> entityType, Biome biome, MobCategory mobCategory) {
        // Any exception while reading the spawn settings counts as "cannot spawn" instead of
        // propagating.
        try {
            // Get the spawn rules for this biome and mob category
            List<MobSpawnSettings.SpawnerData> spawnList = biome.m_47518_().m_151798_(mobCategory).m_146338_();

            // Check if any spawn rule matches this entity type
            for (MobSpawnSettings.SpawnerData spawnData : spawnList) {
                // An identity comparison is enough because each EntityType is a single registered
                // instance.
                if (spawnData.f_48404_ == entityType) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            LOGGER.debug("Error checking spawn rule for {} in biome {}: {}",
                    entityType.m_20675_(), biome.toString(), e.getMessage());
            return false;
        }
    }
}
