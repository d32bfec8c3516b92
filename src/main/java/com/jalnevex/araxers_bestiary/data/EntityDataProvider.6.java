package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber
public class EntityDataProvider {
    private static final Logger LOGGER = LogUtils.getLogger();

    public record TamingInfo(boolean tamable, List<Item> items) {
    }

    public record BreedingInfo(boolean breedable, List<Item> items) {
    }

    public record TradingInfo(List<Item> items) {
    }

    /**
     * Fast variant intended to avoid heavy loot and spawn scanning.
     * Returns monster entries with default/empty loot and spawn info, while still resolving
     * attributes and boss/description from JSON where available.
     */
    public static List<MonsterEntry> getFastMonsterEntries(Level level) {
        // Prefer the persistent server level when the current level is not authoritative
        Level effectiveLevel = level;
        // On the server, every later lookup (filtering, persisted store, taming and breeding) uses
        // the level from m_7654_().m_129783_() rather than the caller's level, so results do not
        // depend on which level the caller holds. If either call yields null, the given level is
        // kept.
        if (level instanceof ServerLevel serverLevelProvider
                && serverLevelProvider.m_7654_() != null
                && serverLevelProvider.m_7654_().m_129783_() != null) {
            effectiveLevel = serverLevelProvider.m_7654_().m_129783_();
        }
        List<MonsterEntry> result = new ArrayList<>();

        // Try to source persisted snapshots when available on server side
        MonsterEntryPersistData persisted = null;
        // The persisted store exists only on the server. If loading it throws, persisted stays
        // null: every entity takes the no-snapshot path and nothing is written back.
        if (effectiveLevel instanceof ServerLevel serverLevelProvider && serverLevelProvider.m_7654_() != null) {
            try {
                persisted = MonsterEntryPersistData.get(serverLevelProvider.m_7654_());
            } catch (Throwable ignored) {}
        }

        for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
            // Each entity type is guarded on its own, so one failing type is skipped with a debug
            // log instead of aborting the whole list.
            try {
                // Apply same monster/creature filtering as full list for consistency
                if (!EntityDataProvider.isMonster(entityType, effectiveLevel)) continue;

                Component name = entityType.m_20676_();
                int health = 0, damage = 0;
                float knockbackResistance = 0.0f;
                int armor = 0;
                float armorToughness = 0.0f;
                float movementSpeed = 0.3f;
                int experience = 0;
                List<LootItemEntry> loot = Collections.emptyList();
                SpawnLocationInfo spawnLocation = new SpawnLocationInfo(Component.m_237113_("Unknown"));
                Component description = Component.m_237119_();
                boolean boss = false;
                boolean tamable = false;
                List<Item> tamingItems = Collections.emptyList();
                boolean breedable = false;
                List<Item> breedingItems = Collections.emptyList();
                // Try to extract attributes quickly from the loaded attribute data
                try {
                    // If reading the attributes throws partway, fields already assigned keep their
                    // JSON values and the rest keep the defaults above.
                    if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
                        EntityAttributes at = BestiaryAttributeManager.getAttributesForEntity(entityType);
                        if (at != null) {
                            health = at.health();
                            damage = at.damage();
                            knockbackResistance = at.knockbackResistance();
                            armor = at.armor();
                            armorToughness = at.armorToughness();
                            movementSpeed = at.movementSpeed();
                            experience = at.experience();
                            // A null description is normalised to an empty component so the later
                            // emptiness checks never meet null.
                            description = at.description() != null ? at.description() : Component.m_237119_();
                            boss = at.boss();
                        }
                    }
                } catch (Exception ignored) {
                    // ignore attributes errors in fast path
                }

                // If we have a persisted snapshot, fill stats not set by JSON from it
                if (persisted != null) {
                    MonsterEntry snap = persisted.getLiteEntry(entityType);
                    if (snap != null) {
                        // Description: keep description from JSON, else use persisted description if available
                        Component finalDescription = description;
                        // The JSON description wins unless its text is empty. The persisted one is
                        // used only when it is non-null and non-empty.
                        if (finalDescription.getString().isEmpty() && snap.description() != null && !snap.description().getString().isEmpty()) {
                            finalDescription = snap.description();
                        }

                        // Boss flag: JSON boss OR persisted boss
                        boolean finalBoss = boss;
                        // The boss flag is the OR of JSON and snapshot, so a snapshot can set it
                        // but never clear it.
                        if (!finalBoss && snap.boss()) finalBoss = true;

                        // Taming, breeding and trading are always recomputed from the entity type,
                        // never read from the snapshot, so they reflect the current state even
                        // when the stats are cached.
                        TamingInfo ti = getTamingInfo(entityType, effectiveLevel);
                        BreedingInfo bi = getBreedingInfo(entityType, effectiveLevel);
                        TradingInfo tri = getTradingInfo(entityType, effectiveLevel);

                        // Merge rule: a JSON stat is kept only when it is above zero, otherwise
                        // the snapshot value is used. A JSON value of 0 therefore counts as unset
                        // and cannot override a non-zero snapshot. For example, JSON armor 0 with
                        // snapshot armor 4 gives 4. Name, spawn location and loot always come from
                        // the snapshot.
                        MonsterEntry updatedSnap = new MonsterEntry(
                            snap.name(),
                            health > 0 ? health : snap.health(),
                            damage > 0 ? damage : snap.damage(),
                            knockbackResistance > 0.0f ? knockbackResistance : snap.knockbackResistance(),
                            armor > 0 ? armor : snap.armor(),
                            armorToughness > 0.0f ? armorToughness : snap.armorToughness(),
                            movementSpeed > 0.1f ? movementSpeed : snap.movementSpeed(),
                            experience > 0 ? experience : snap.experience(),
                            snap.spawnLocation(),
                            snap.loot(), // preserve only previously persisted loot
                            snap.entityType(),
                            finalDescription,
                            finalBoss,
                            ti.tamable(),
                            ti.items(),
                            bi.breedable(),
                            bi.items(),
                            tri.items()
                        );
                        // The snapshot is returned merged but not written back, so a JSON change
                        // is not persisted by this path.
                        result.add(updatedSnap);
                        // Do not mutate persisted here (fast path)
                        continue;
                    }
                }

                // No snapshot: fall back to type-based boss detection when JSON did not flag a boss
                if (!boss) {
                    // Without a snapshot, boss detection is by type only, with no temporary entity
                    // created. An error leaves the flag false.
                    try {
                        boss = RankUtils.isBossType(entityType);
                    } catch (Throwable ignored) {}
                }
                // Even in fast mode, resolve taming/breeding/trading info
                TamingInfo ti = getTamingInfo(entityType, effectiveLevel);
                tamable = ti.tamable();
                tamingItems = ti.items();
                BreedingInfo bi = getBreedingInfo(entityType, effectiveLevel);
                breedable = bi.breedable();
                breedingItems = bi.items();
                TradingInfo tri = getTradingInfo(entityType, effectiveLevel);
                List<Item> tradingItems = tri.items();
                MonsterEntry lite = new MonsterEntry(
                        name,
                        health,
                        damage,
                        knockbackResistance,
                        armor,
                        armorToughness,
                        movementSpeed,
                        experience,
                        spawnLocation,
                        loot,
                        entityType,
                        description,
                        boss,
                        tamable,
                        tamingItems,
                        breedable,
                        breedingItems,
                        tradingItems
                );
                // Persist this entry when a persisted store exists
                result.add(lite);
                // Only entities without a snapshot are written here, so the first fast pass seeds
                // the store and later passes take the snapshot branch above. Any failure, such as
                // an item with no registry key, is swallowed. The entry was already added to the
                // result, so it is still listed, just not persisted.
                if (persisted != null) {
                    try {
                        // No spawn locations are resolved in the fast path
                        List<String> slocs = Collections.emptyList();

                        List<String> tamingItemsStrs = tamingItems.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).collect(Collectors.toList());
                        List<String> breedingItemsStrs = breedingItems.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).collect(Collectors.toList());
                        List<String> tradingItemsStrs = tradingItems.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).collect(Collectors.toList());

                        persisted.putLite(entityType,
                                health, damage, knockbackResistance, armor, armorToughness, movementSpeed, experience,
                                slocs, false, description, boss, tamable, tamingItemsStrs, breedable, breedingItemsStrs,
                                tradingItemsStrs);
                    } catch (Throwable ignored) {}
                }
            } catch (Exception e) {
                // Logged at debug level only, so skipped entities are silent at default log
                // levels.
                LOGGER.debug("Skipping entity in fast list due to error: {}", e.getMessage());
            }
        }

        return result;
    }

    /**
     * Plain delegation; the result is null whenever createMonsterEntry fails.
     */
    public static MonsterEntry getMonsterEntry(Level level, EntityType<?> type) {
        return createMonsterEntry(type, level);
    }

    /**
     * Get monster entries with progression applied for the given player
     * @param level The current level (should be server-side)
     * @param player The player to apply progression for
     * @return List of MonsterEntry objects with progression-modified data
     */
    public static List<MonsterEntry> getProgressiveMonsterEntries(Level level, Player player) {
        // Get base monster entries
        List<MonsterEntry> baseEntries = getMonsterEntries(level);

        // Apply progression if enabled and player is available
        if (Config.enableProgressionSystem && player != null) {
            // On the client this stays null and is passed as-is to ProgressiveEntityData.
            PlayerProgressionData progressionData = null;

            // Get progression data - handle both client and server side
            if (level instanceof ServerLevel serverLevelProvider) {
                progressionData = PlayerProgressionData.getOrCreate(serverLevelProvider);
                LOGGER.debug("Got server-side progression data for player: {}", player.m_7755_().getString());
            } else {
                // Client-side: no server progression data available
                LOGGER.debug("Client-side progression: using client-side cache");
            }

            final PlayerProgressionData finalProgressionData = progressionData;
            List<MonsterEntry> progressiveEntries = baseEntries.stream()
                .map(entry -> {
                    ProgressiveEntityData progressiveData = new ProgressiveEntityData(entry, player, finalProgressionData);
                    return progressiveData.toMonsterEntry();
                })
                .collect(Collectors.toList());

            LOGGER.debug("Created {} progressive monster entries for player {}",
                progressiveEntries.size(), player.m_7755_().getString());

            return progressiveEntries;
        }

        // Return base entries if progression is disabled or player is null
        LOGGER.debug("Progression disabled or player null, returning base entries");
        return baseEntries;
    }

    /**
     * Filter order matters: blacklist, then JSON-hidden, then the include list, then categories. A
     * blacklisted or hidden entity is rejected even if it is also on the include list. Any
     * exception excludes the entity.
     */
    private static boolean isMonster(EntityType<?> entityType, Level level) {
        try {
            final MobCategory category = entityType.m_20674_();

            // Check if the entity is blacklisted
            if (isEntityBlacklisted(entityType)) {
                return false;
            }

            // Check if the entity is hidden by JSON attributes
            if (BestiaryAttributeManager.isEntityHidden(entityType)) {
                return false;
            }

            // Check if the entity is in the include list (takes priority over other filters)
            if (isEntityIncluded(entityType)) {
                return true;
            }

            // If monster categories are configured, only accept listed categories
            final List<String> cfgCats = com.jalnevex.araxers_bestiary.config.Config.monsterCategories;
            // When categories are configured, each name is resolved with MobCategory.byName. A
            // name that throws IllegalArgumentException is logged and skipped, and the remaining
            // names are still tried.
            if (cfgCats != null && !cfgCats.isEmpty()) {
                for (String categoryName : cfgCats) {
                    try {
                        if (category.equals(MobCategory.byName(categoryName))) {
                            // The literal "misc" is not accepted outright. The entity must pass
                            // DefaultAttributes.m_22301_, or a temporary instance must be a
                            // LivingEntity whose f_22276_ attribute is above zero.
                            if ("misc".equals(categoryName)) {
                                if (DefaultAttributes.m_22301_(entityType)) return true;
                                // Fallback: include MISC with valid living base stats
                                Entity temp = null;
                                try {
                                    temp = entityType.m_20615_(level);
                                    if (temp instanceof LivingEntity living) {
                                        AttributeInstance attr = living.m_21051_(Attributes.f_22276_);
                                        return attr != null && attr.m_22135_() > 0.0D;
                                    }
                                    return false;
                                } finally {
                                    // The temporary instance is discarded in finally, so it is
                                    // removed even on the early returns above.
                                    if (temp != null) temp.m_142687_(Entity.RemovalReason.DISCARDED);
                                }
                            }
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        LOGGER.warn("Invalid mob category in config: {}", categoryName);
                    }
                }
                // Also include known Monster classes even if not listed in categories
                return entityType.m_142225_() != null && Monster.class.isAssignableFrom(entityType.m_142225_());
            }

            // No category list configured: include non-MISC by default; for MISC require living attributes
            if (category == MobCategory.MISC) {
                if (DefaultAttributes.m_22301_(entityType)) return true;
                Entity temp = null;
                try {
                    temp = entityType.m_20615_(level);
                    if (temp instanceof LivingEntity living) {
                        AttributeInstance attr = living.m_21051_(Attributes.f_22276_);
                        return attr != null && attr.m_22135_() > 0.0D;
                    }
                    return false;
                } finally {
                    if (temp != null) temp.m_142687_(Entity.RemovalReason.DISCARDED);
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("Error checking if entity type is a monster or creature: {}, {}", entityType.m_20675_(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if an entity type is in the blacklist
     * @param entityType The entity type to check
     * @return true if the entity is blacklisted, false otherwise
     */
    private static boolean isEntityBlacklisted(EntityType<?> entityType) {
        try {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            if (entityId == null) {
                return false;
            }

            String entityIdString = entityId.toString();
            // The match is an exact string comparison against the full "namespace:path" id, so ids
            // must be listed in that form. An entity with no registry key is never blacklisted.
            for (String blacklistedEntity : com.jalnevex.araxers_bestiary.config.Config.entityBlacklist) {
                if (blacklistedEntity.equals(entityIdString)) {
                    LOGGER.debug("Entity {} is blacklisted and will not be shown in the bestiary", entityIdString);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.warn("Error checking if entity is blacklisted: {}, {}", entityType.m_20675_(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if an entity type is in the include list
     * @param entityType The entity type to check
     * @return true if the entity is in the include list, false otherwise
     */
    private static boolean isEntityIncluded(EntityType<?> entityType) {
        try {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            if (entityId == null) {
                return false;
            }

            String entityIdString = entityId.toString();
            for (String includedEntity : com.jalnevex.araxers_bestiary.config.Config.entityIncludeList) {
                if (includedEntity.equals(entityIdString)) {
                    LOGGER.debug("Entity {} is in the include list and will be prioritized in the bestiary", entityIdString);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.warn("Error checking if entity is in include list: {}, {}", entityType.m_20675_(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if an entity type should have progression tracking
     * Blacklisted entities and hidden entities should not be tracked
     * @param entityType The entity type to check
     * @return true if the entity should have progression tracking, false otherwise
     */
    public static boolean shouldTrackProgression(EntityType<?> entityType) {
        // Unlike isMonster, the include list is not consulted here, and an error defaults to
        // tracking rather than excluding.
        try {
            // Don't track blacklisted entities
            if (isEntityBlacklisted(entityType)) {
                return false;
            }

            // Don't track hidden entities
            if (BestiaryAttributeManager.isEntityHidden(entityType)) {
                return false;
            }

            // Track all other entities
            return true;
        } catch (Exception e) {
            LOGGER.warn("Error checking progression eligibility for {}: {}", entityType.m_20675_(), e.getMessage());
            return true; // Default to tracking on error
        }
    }

    /**
     * Full path. Each stat getter may create and discard its own temporary entity, so one call can
     * instantiate the entity type several times. Returns null on any exception, so callers must
     * handle null.
     */
    public static MonsterEntry createMonsterEntry(EntityType<?> entityType, Level level) {
        try {
            Component name = entityType.m_20676_();
            LOGGER.debug("Creating monster entry for: {}", name);

            // Get attributes directly
            int health = getEntityHealth(entityType, level);
            int damage = getEntityDamage(entityType, level);
            float knockbackResistance = getEntityKnockbackResistance(entityType, level);
            int armor = getEntityArmor(entityType, level);
            float armorToughness = getEntityArmorToughness(entityType, level);
            float movementSpeed = getEntityMovementSpeed(entityType, level);
            int experience = getEntityExperience(entityType, level);

            SpawnLocationInfo spawnLocation = getSpawnLocationInfo(entityType, level);

            // Get loot from cache or generate it
            List<LootItemEntry> loot;
            // Cached loot is used when the key is present. Otherwise the loot is generated for
            // this call.
            if (LOOT_CACHE.containsKey(entityType)) {
                loot = LOOT_CACHE.get(entityType);
                LOGGER.debug("Using cached loot for {}: {} entries", name, loot.size());
            } else {
                loot = getLootEntries(entityType, level);
                LOGGER.debug("Generated loot for {}: {} entries", name, loot.size());
            }

            // Initialize with default values
            Component description = Component.m_237119_();
            boolean isBoss = false;

            // Check if the entity has defined attributes
            LOGGER.debug("Checking if entity {} has attributes", name);
            boolean hasAttributes = BestiaryAttributeManager.hasAttributesForEntity(entityType);
            LOGGER.debug("Entity {} {} attributes", name, hasAttributes ? "has" : "does not have");

            // If the entity has defined attributes, get the defined values
            if (hasAttributes) {
                LOGGER.debug("Getting attributes for entity: {}", name);
                EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
                if (attributes != null) {
                    description = attributes.description() != null ? attributes.description() : Component.m_237119_();
                    isBoss = attributes.boss();

                    LOGGER.debug("Retrieved attributes for entity {}: boss={}, experience={}", name, isBoss, experience);

                    LOGGER.debug("Using description from attributes for {}: {}", name, description);
                    LOGGER.debug("Entity {} is {}a boss with {} experience", name, isBoss ? "" : "not ", experience);

                    // Extra debug for hoglins
                    if (entityType.m_20675_().contains("hoglin")) {
                        LOGGER.debug("HOGLIN ENTITY BOSS FLAG: {}, EXPERIENCE: {}", isBoss, experience);
                    }
                } else {
                    LOGGER.debug("Retrieved NULL attributes for entity: {}", name);
                }
            } else {
                LOGGER.debug("No attributes found for entity: {}", name);
            }

            // If description is empty, check persisted store (server-side)
            if (description.getString().isEmpty()) {
                try {
                    if (level instanceof ServerLevel serverLevelProvider && serverLevelProvider.m_7654_() != null) {
                        MonsterEntry snap = MonsterEntryPersistData.get(serverLevelProvider.m_7654_()).getLiteEntry(entityType);
                        if (snap != null && snap.description() != null && !snap.description().getString().isEmpty()) {
                            description = snap.description();
                            LOGGER.debug("Using persisted description for {}: {}", name, description.getString());
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Fallback: dynamic boss detection when not already flagged as boss
            if (!isBoss) {
                Entity tmp = createEntityInstance(entityType, level);
                if (tmp != null) {
                    try {
                        isBoss = RankUtils.isBossEntity(tmp);
                        LOGGER.debug("Dynamic boss detection for {} returned {}", name, isBoss);
                    } catch (Throwable t) {
                        LOGGER.debug("Dynamic boss detection failed for {}: {}", name, t.getMessage());
                    } finally {
                        try { tmp.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
                    }
                }
            }

            TamingInfo tamingInfo = getTamingInfo(entityType, level);
            BreedingInfo breedingInfo = getBreedingInfo(entityType, level);
            TradingInfo tradingInfo = getTradingInfo(entityType, level);

            LOGGER.debug("Created monster entry: {} (Health: {}, Damage: {}, KnockbackResistance: {}, Armor: {}, ArmorToughness: {}, MovementSpeed: {}, Experience: {}, Loot items: {}, Has description: {}, Is boss: {}, Tamable: {}, Breedable: {})",
                name, health, damage, knockbackResistance, armor, armorToughness, movementSpeed, experience, loot.size(), !description.getString().isEmpty(), isBoss, tamingInfo.tamable(), breedingInfo.breedable());

            MonsterEntry result = new MonsterEntry(
                    name,
                    health,
                    damage,
                    knockbackResistance,
                    armor,
                    armorToughness,
                    movementSpeed,
                    experience,
                    spawnLocation,
                    loot,
                    entityType,
                    description,
                    isBoss,
                    tamingInfo.tamable(),
                    tamingInfo.items(),
                    breedingInfo.breedable(),
                    breedingInfo.items(),
                    tradingInfo.items()
            );
            // Every full entry is pushed to the persisted store on the server, which is what later
            // supplies the fast path's snapshots. A failure here is ignored and the entry is still
            // returned.
            try {
                if (level instanceof ServerLevel serverLevelProvider && serverLevelProvider.m_7654_() != null) {
                    MonsterEntryPersistData.get(serverLevelProvider.m_7654_()).putFromMonsterEntry(result);
                }
            } catch (Throwable ignored) {}
            return result;
        } catch (Exception e) {
            LOGGER.error("Failed to create monster entry for: {}", entityType.m_20676_().getString(), e);
            // Returning null rather than rethrowing means a single bad entity does not stop the
            // caller.
            return null;
        }
    }

    /**
     * Returns null when the level is null, creation yields null, or creation throws. The caller
     * owns the instance and must discard it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> T createEntityInstance(EntityType<?> entityType, Level level) {
        try {
            if (level != null) {
                LOGGER.debug("Attempting to create entity instance for {} with level {}",
                    entityType.m_20676_().getString(),
                    level.m_46472_().m_135782_());

                // Try to create entity with the provided level
                Entity entity = entityType.m_20615_(level);
                if (entity != null) {
                    LOGGER.debug("Successfully created entity instance for {}", entityType.m_20676_().getString());
                    return (T) entity;
                } else {
                    LOGGER.error("Failed to create entity instance for {}: entity is null", entityType.m_20676_().getString());
                }
            } else {
                LOGGER.error("Failed to create entity instance for {}: level is null", entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception creating entity instance for {}: {}", entityType.m_20676_().getString(), e.getMessage(), e);
        }
        return null;
    }

    /**
     * Resolution order: a JSON value when override is set, then the live game value if it is above
     * zero, then the JSON value without override, then 20.
     */
    private static int getEntityHealth(EntityType<?> entityType, Level level) {
        // Default values
        final int defaultHealth = 20;

        // Check if the entity has attributes defined in JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                // If override is true, use the JSON values
                LOGGER.debug("Using health from JSON with override for {}: {}", entityType.m_20676_().getString(), attributes.health());
                return attributes.health();
            }
        }

        // Try to get the actual health from the game
        // Note: We create a temporary entity instance just to read its health values
        // This is a read-only operation and does not spawn or modify an actual entity in the world
        Entity entity = null;
        // -1 marks "no game value", so the check below also rejects a read that truncated to 0.
        int gameHealth = -1;
        try {
            LOGGER.debug("Getting health for entity type: {}", entityType.m_20676_().getString());

            // Create a temporary entity instance to read its properties
            // This entity is never added to the world and will be disposed immediately
            entity = createEntityInstance(entityType, level);
            // A non-living entity yields no game health and falls through to JSON or the default.
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                // Try to get the health attribute first
                if (livingEntity.m_21051_(Attributes.f_22276_) != null) {
                    double maxHealth = livingEntity.m_21051_(Attributes.f_22276_).m_22135_();
                    LOGGER.debug("Got actual health for {}: {}", entityType.m_20676_().getString(), maxHealth);
                    // The cast truncates: 20.5 becomes 20, and anything below 1.0 becomes 0, which
                    // is then treated as no value.
                    gameHealth = (int) maxHealth;
                } else {
                    // Fallback to getMaxHealth
                    float maxHealth = livingEntity.m_21233_();
                    LOGGER.debug("Got health from getMaxHealth for {}: {}", entityType.m_20676_().getString(), maxHealth);
                    gameHealth = (int) maxHealth;
                }
            } else {
                LOGGER.debug("Failed to get health for {}: entity is not a LivingEntity or is null", entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting health for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Ensure the entity is properly disposed if it was created
            if (entity != null) {
                // Runs even when reading throws, so the temporary entity is always removed with
                // DISCARDED.
                entity.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting health: {}", entityType.m_20676_().getString());
            }
        }

        // Return the value we calculated if it's valid
        if (gameHealth > 0) {
            return gameHealth;
        }

        // If we couldn't get the health from the game, use the values from the JSON if available
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using health from JSON for {}: {}", entityType.m_20676_().getString(), attributes.health());
                return attributes.health();
            }
        }

        LOGGER.debug("Using default health value ({}) for {}", defaultHealth, entityType.m_20676_().getString());
        return defaultHealth;
    }

}
