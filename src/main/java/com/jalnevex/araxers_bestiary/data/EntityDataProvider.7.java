package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.client.EntityDataClientHelper;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Resolves bestiary stats and spawn locations for an entity type. Each stat follows one order: a
 * JSON entry marked override wins, then a value read from a temporary entity, then a JSON entry
 * without override, then a fixed default.
 */
@Mod.EventBusSubscriber
public class EntityDataProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Gets the damage for an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get damage for
     * @param level The level to create the entity in
     * @return The attack damage of the entity
     */
    private static int getEntityDamage(EntityType<?> entityType, Level level) {
        // Default damage value
        int defaultDamage = 0;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            // An override entry returns before any entity is created, so an overridden stat never
            // needs a usable level.
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using damage from JSON with override for {}: {}", entityType.m_20676_().getString(), attributes.damage());
                return attributes.damage();
            }
        }
        
        Entity entity = null;
        // -1 marks "no reading from the game". It stays -1 if creation fails, the entity is not a
        // Mob, the attribute is missing, or an exception is caught.
        int gameDamage = -1;
        try {
            LOGGER.debug("Getting damage for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null) {
                // Only Mob instances yield a game damage value. Other living entities and
                // non-living entities fall through to JSON or to 0.
                if (entity instanceof Mob mob) {
                    // The attribute lookup runs again after the null check, so both calls must see
                    // the same attribute instance.
                    if (mob.m_21051_(Attributes.f_22281_) != null) {
                        double attackDamage = mob.m_21051_(Attributes.f_22281_).m_22135_();
                        LOGGER.debug("Got actual damage for {}: {}", entityType.m_20676_().getString(), attackDamage);
                        // The cast truncates toward zero: 3.9 becomes 3, and 0.5 becomes 0. A 0
                        // then counts as no reading below.
                        gameDamage = (int) attackDamage;
                    } else {
                        LOGGER.debug("Failed to get damage for {}: ATTACK_DAMAGE attribute is null", 
                            entityType.m_20676_().getString());
                    }
                } else if (entity instanceof LivingEntity) {
                    LOGGER.debug("Entity is LivingEntity but not Mob, using default damage for {}", entityType.m_20676_().getString());
                } else {
                    LOGGER.debug("Entity is not a LivingEntity, using default damage for {}", entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get damage for {}: entity instance is null", entityType.m_20676_().getString());
            }
            
        } catch (Exception e) {
            // A caught exception leaves the sentinel unchanged, so the JSON or default path below
            // still produces a value.
            LOGGER.error("Error getting damage for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                // This sits in finally so the temporary instance is discarded even when reading
                // the attribute throws. Every getter creates and discards its own instance.
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting damage: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game damage if valid
        if (gameDamage > 0) {
            // Damage uses > 0, unlike armor and knockback resistance. A game damage of 0 is
            // replaced by a JSON value when one exists.
            return gameDamage;
        }
        
        // Try to get damage from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using damage from JSON for {}: {}", entityType.m_20676_().getString(), attributes.damage());
                return attributes.damage();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default damage value ({}) for {}", defaultDamage, entityType.m_20676_().getString());
        // Reached only when there is no usable game value and no JSON entry, or the entry came
        // back null.
        return defaultDamage;
    }

        /**
     * Gets the knockback resistance for an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get knockback resistance for
     * @param level The level to create the entity in
     * @return The knockback resistance of the entity
     */
    private static float getEntityKnockbackResistance(EntityType<?> entityType, Level level) {
        // Default knockback resistance value
        float defaultKnockbackResistance = 0.0f;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            // Same precedence as damage: an override entry skips creating the entity.
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using knockback resistance from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.knockbackResistance());
                return attributes.knockbackResistance();
            }
        }
        
        Entity entity = null;
        // -1.0f lies outside the accepted range (>= 0), so it cleanly means "not read".
        float gameKnockbackResistance = -1.0f;
        try {
            LOGGER.debug("Getting knockback resistance for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            // Any LivingEntity qualifies here, not only Mob as in the damage lookup.
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22278_) != null) {
                    double knockbackResistance = livingEntity.m_21051_(Attributes.f_22278_).m_22135_();
                    LOGGER.debug("Got actual knockback resistance for {}: {}", entityType.m_20676_().getString(), knockbackResistance);
                    gameKnockbackResistance = (float) knockbackResistance;
                } else {
                    LOGGER.warn("Failed to get knockback resistance for {}: KNOCKBACK_RESISTANCE attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get knockback resistance for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting knockback resistance for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting knockback resistance: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game knockback resistance if valid (can be 0)
        if (gameKnockbackResistance >= 0) {
            // Uses >= 0, so a real game value of 0 is kept and JSON is consulted only when nothing
            // was read.
            return gameKnockbackResistance;
        }
        
        // Try to get knockback resistance from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using knockback resistance from JSON for {}: {}", 
                    entityType.m_20676_().getString(), attributes.knockbackResistance());
                return attributes.knockbackResistance();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default knockback resistance value ({}) for {}", 
            defaultKnockbackResistance, entityType.m_20676_().getString());
        return defaultKnockbackResistance;
    }

    /**
     * Gets the armor value of an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get armor for
     * @param level The level to create the entity in
     * @return The armor value of the entity
     */
    private static int getEntityArmor(EntityType<?> entityType, Level level) {
        // Default armor value
        int defaultArmor = 0;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            // Same precedence as the other stats: an override entry returns before any entity is
            // created.
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using armor from JSON with override for {}: {}", entityType.m_20676_().getString(), attributes.armor());
                return attributes.armor();
            }
        }
        
        Entity entity = null;
        int gameArmor = -1;
        try {
            LOGGER.debug("Getting armor for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22284_) != null) {
                    double armor = livingEntity.m_21051_(Attributes.f_22284_).m_22135_();
                    LOGGER.debug("Got actual armor for {}: {}", entityType.m_20676_().getString(), armor);
                    // Truncating cast: 2.9 armor becomes 2. A fractional value below 1 becomes 0,
                    // which is still accepted because the check below uses >= 0.
                    gameArmor = (int) armor;
                } else {
                    LOGGER.warn("Failed to get armor for {}: ARMOR attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get armor for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting armor for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting armor: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game armor if valid (can be 0)
        if (gameArmor >= 0) {
            // A game armor of 0 is returned as is. JSON without override cannot replace it.
            return gameArmor;
        }
        
        // Try to get armor from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using armor from JSON for {}: {}", entityType.m_20676_().getString(), attributes.armor());
                return attributes.armor();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default armor value ({}) for {}", defaultArmor, entityType.m_20676_().getString());
        return defaultArmor;
    }

    /**
     * Gets the armor toughness of an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get armor toughness for
     * @param level The level to create the entity in
     * @return The armor toughness value of the entity
     */
    private static float getEntityArmorToughness(EntityType<?> entityType, Level level) {
        // Default armor toughness value
        float defaultArmorToughness = 0.0f;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using armor toughness from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.armorToughness());
                return attributes.armorToughness();
            }
        }
        
        Entity entity = null;
        // -1.0f is the "not read" sentinel. A real toughness of 0 is accepted below.
        float gameArmorToughness = -1.0f;
        try {
            LOGGER.debug("Getting armor toughness for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22285_) != null) {
                    double armorToughness = livingEntity.m_21051_(Attributes.f_22285_).m_22135_();
                    LOGGER.debug("Got actual armor toughness for {}: {}", entityType.m_20676_().getString(), armorToughness);
                    gameArmorToughness = (float) armorToughness;
                } else {
                    LOGGER.warn("Failed to get armor toughness for {}: ARMOR_TOUGHNESS attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get armor toughness for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting armor toughness for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting armor toughness: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game armor toughness if valid (can be 0)
        if (gameArmorToughness >= 0) {
            // A real toughness of 0 is kept, because the check is >= 0.
            return gameArmorToughness;
        }
        
        // Try to get armor toughness from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using armor toughness from JSON for {}: {}", 
                    entityType.m_20676_().getString(), attributes.armorToughness());
                return attributes.armorToughness();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default armor toughness value ({}) for {}", 
            defaultArmorToughness, entityType.m_20676_().getString());
        return defaultArmorToughness;
    }
    
    /**
     * Gets the movement speed of an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get movement speed for
     * @param level The level to create the entity in
     * @return The movement speed value of the entity
     */
    private static float getEntityMovementSpeed(EntityType<?> entityType, Level level) {
        // Default movement speed value
        float defaultMovementSpeed = 0.3f;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using movement speed from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.movementSpeed());
                return attributes.movementSpeed();
            }
        }
        
        Entity entity = null;
        // -1.0f is the sentinel. A game speed of exactly 0 is also rejected below.
        float gameMovementSpeed = -1.0f;
        try {
            LOGGER.debug("Getting movement speed for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                if (livingEntity.m_21051_(Attributes.f_22279_) != null) {
                    double movementSpeed = livingEntity.m_21051_(Attributes.f_22279_).m_22135_();
                    LOGGER.debug("Got actual movement speed for {}: {}", entityType.m_20676_().getString(), movementSpeed);
                    gameMovementSpeed = (float) movementSpeed;
                } else {
                    LOGGER.warn("Failed to get movement speed for {}: MOVEMENT_SPEED attribute is null", 
                        entityType.m_20676_().getString());
                }
            } else {
                LOGGER.debug("Failed to get movement speed for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting movement speed for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting movement speed: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game movement speed if valid
        if (gameMovementSpeed > 0) {
            // Uses > 0, so a zero speed falls through to JSON, or to the 0.3 default when there is
            // no JSON entry.
            return gameMovementSpeed;
        }
        
        // Try to get movement speed from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                LOGGER.debug("Using movement speed from JSON for {}: {}", 
                    entityType.m_20676_().getString(), attributes.movementSpeed());
                return attributes.movementSpeed();
            }
        }
        
        // Fall back to default value
        LOGGER.debug("Using default movement speed value ({}) for {}", 
            defaultMovementSpeed, entityType.m_20676_().getString());
        // The default here is 0.3, not 0 as for the other stats.
        return defaultMovementSpeed;
    }
    
    /**
     * Gets the experience value for an entity, from JSON attributes or from a temporary entity instance
     * 
     * @param entityType The entity type to get experience for
     * @param level The level to create the entity in
     * @return The experience value of the entity
     */
    private static int getEntityExperience(EntityType<?> entityType, Level level) {
        // Default experience value
        int defaultExperience = 0;
        
        // If we have JSON attributes and override is true, return immediately
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null && attributes.override()) {
                LOGGER.debug("Using experience from JSON with override for {}: {}", 
                    entityType.m_20676_().getString(), attributes.experience());
                return attributes.experience();
            }
        }
        
        Entity entity = null;
        // Three states: -1 means nothing was read, 0 means the game reported zero, and > 0 means a
        // usable value.
        int gameExperience = -1;
        try {
            LOGGER.debug("Getting experience for entity type: {}", entityType.m_20676_().getString());
            
            // Create a temporary entity instance
            entity = createEntityInstance(entityType, level);
            if (entity != null && entity instanceof LivingEntity livingEntity) {
                Player dummyPlayer = null;
                if (level != null && level.m_6907_().size() > 0) {
                    dummyPlayer = level.m_6907_().get(0);
                }
                
                int experienceReward = livingEntity.m_213860_();
                LOGGER.debug("Got actual experience for {}: {}", entityType.m_20676_().getString(), experienceReward);
                gameExperience = experienceReward;
            } else {
                LOGGER.debug("Failed to get experience for {}: entity is not a LivingEntity or is null", 
                    entityType.m_20676_().getString());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting experience for entity type {}: {}", entityType.m_20675_(), e.getMessage(), e);
        } finally {
            // Always discard the temporary entity
            if (entity != null) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity after getting experience: {}", entityType.m_20676_().getString());
            }
        }
        
        // Use game experience if valid and not zero
        if (gameExperience > 0) {
            // A positive game value wins over a JSON entry without override.
            return gameExperience;
        }
        
        // Try to get experience from JSON
        if (BestiaryAttributeManager.hasAttributesForEntity(entityType)) {
            EntityAttributes attributes = BestiaryAttributeManager.getAttributesForEntity(entityType);
            if (attributes != null) {
                int jsonExperience = attributes.experience();
                // If game experience is 0 but JSON has a value, use the JSON value
                if (gameExperience == 0 && jsonExperience > 0) {
                    LOGGER.debug("Game returned 0 XP for {}, using non-zero JSON value instead: {}", 
                        entityType.m_20676_().getString(), jsonExperience);
                    return jsonExperience;
                }
                // No game experience (-1), use the JSON value
                if (gameExperience < 0) {
                    LOGGER.debug("Using experience from JSON for {}: {}", 
                        entityType.m_20676_().getString(), jsonExperience);
                    return jsonExperience;
                }
            }
        }
        
        // If the game reported 0 experience, use it
        if (gameExperience == 0) {
            LOGGER.debug("Using game experience value (0) for {}", entityType.m_20676_().getString());
            // Reached when the game reported 0 and there is either no JSON entry or a JSON value
            // of 0 or less.
            return gameExperience;
        }
        
        // Fall back to default value
        LOGGER.debug("Using default experience value ({}) for {}", 
            defaultExperience, entityType.m_20676_().getString());
        // Reached only when nothing was read from the game and no JSON entry was found.
        return defaultExperience;
    }

    /**
     * Gets spawn location information for an entity type
     * 
     * @param entityType The entity type to get spawn information for
     * @return SpawnLocationInfo object containing spawn location information
     */
    private static SpawnLocationInfo getSpawnLocationInfo(EntityType<?> entityType) {
        // A null level never matches the ServerLevel branch, so this overload always takes the
        // client path.
        return getSpawnLocationInfo(entityType, null);
    }
    
    /**
     * Gets spawn location information for an entity type in a specific level context
     * 
     * @param entityType The entity type to get spawn information for
     * @param level The level to get spawn information from
     * @return SpawnLocationInfo object containing spawn location information
     */
    private static SpawnLocationInfo getSpawnLocationInfo(EntityType<?> entityType, Level level) {
        LOGGER.debug("Getting spawn location info for entity: {}", entityType.m_20676_().getString());
        
        try {
            // Get the entity category
            MobCategory category = entityType.m_20674_();
            String entityId = entityType.m_20675_().toLowerCase();

            // Priority 1: Datapack override (strict override)
            if (com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                SpawnLocationInfo datapackSpawnLocations = com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                // A datapack entry without override is not returned here. It is fetched again and
                // merged in step 3.
                if (datapackSpawnLocations != null && datapackSpawnLocations.isOverride()) {
                    LOGGER.debug("Using datapack spawn locations with override for {}", entityType.m_20676_().getString());
                    return datapackSpawnLocations;
                }
            }

            // Priority 2: In-game resolution
            SpawnLocationInfo gameOrPersisted = null;
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                // Prefer the persisted snapshot first
                try {
                    // A persisted snapshot is preferred, so spawn locations are not recomputed on
                    // every call for the same level and entity type.
                    com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData sdata = com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(serverLevel.m_7654_());
                    com.jalnevex.araxers_bestiary.data.SpawnLocationInfo persisted = sdata.get(serverLevel, entityType);
                    if (persisted != null) {
                        gameOrPersisted = persisted;
                        LOGGER.debug("Using persisted spawn locations for {} in {}", entityType.m_20676_().getString(), serverLevel.m_46472_().m_135782_());
                    }
                } catch (Throwable t) {
                    // A failed read is only logged at debug level, and the code falls through to
                    // computing the value instead.
                    LOGGER.debug("Failed reading persisted spawn locations for {}: {}", entityType.m_20676_().getString(), t.toString());
                }
                if (gameOrPersisted == null) {
                    // Compute server-side at runtime and persist
                    LOGGER.debug("Computing server-side spawn locations for {}", entityType.m_20676_().getString());
                    gameOrPersisted = EntityDataServerHelper.getServerSideSpawnLocations(entityType, serverLevel, category);
                    // A null result is not persisted, so it is recomputed on every call.
                    if (gameOrPersisted != null) {
                        try {
                            com.jalnevex.araxers_bestiary.data.SpawnLocationPersistData.get(serverLevel.m_7654_()).put(serverLevel, entityType, gameOrPersisted);
                        } catch (Throwable ignored) {}
                    }
                }
            } else {
                // Otherwise compute through the client helper
                LOGGER.debug("Using client-side method to get spawn locations for {}", entityType.m_20676_().getString());
                // The nested supplier keeps the client helper class from loading outside the
                // client. On a dedicated server this returns null, so the datapack or generic
                // fallback is used.
                gameOrPersisted = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () ->
                    () -> EntityDataClientHelper.getClientSideSpawnLocations(entityType, category)
                );
            }

            // Priority 3: Datapack union (non-override)
            SpawnLocationInfo datapackSpawnLocations = null;
            if (com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                datapackSpawnLocations = com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                LOGGER.debug("Found spawn locations in data pack for entity: {}", entityType.m_20676_().getString());
            }

            if (gameOrPersisted != null) {
                if (datapackSpawnLocations != null) {
                    // Combine: start from game/persisted list, append datapack uniques
                    List<Component> combined = new ArrayList<>(gameOrPersisted.getAllLocations());
                    for (Component c : datapackSpawnLocations.getAllLocations()) {
                        if (!combined.contains(c)) combined.add(c);
                    }
                    // The merged result is built with false, unlike the datapack entry it came
                    // from.
                    return new SpawnLocationInfo(combined, false);
                }
                return gameOrPersisted;
            }

            // If nothing gathered at runtime, use datapack
            if (datapackSpawnLocations != null) {
                // The non-override datapack entry is returned unchanged when the runtime lookup
                // produced nothing.
                return datapackSpawnLocations;
            }

            // Still nothing, use the fallback
            LOGGER.debug("No spawn locations found for {}, using fallback", entityType.m_20676_().getString());
            return getFallbackSpawnLocations(entityType, category, entityId);
            
        } catch (Exception e) {
            LOGGER.error("Error determining spawn locations for {}: {}", entityType.m_20676_().getString(), e.getMessage());
            // Any exception yields a single generic translatable entry rather than propagating to
            // the caller.
            return new SpawnLocationInfo(Component.m_237115_("screen.araxers_bestiary.spawn.various_spawn_locations"));
        }
    }
    
    /**
     * Gets fallback spawn locations from data packs, or a generic entry if there are none
     * 
     * @param entityType The entity type
     * @param category The mob category
     * @param entityId The entity ID in lowercase
     * @return A SpawnLocationInfo object with the fallback spawn locations
     */
    private static SpawnLocationInfo getFallbackSpawnLocations(EntityType<?> entityType, MobCategory category, String entityId) {
        try {
            // Get the entity's registry key using ForgeRegistries
            ResourceLocation entityResLoc = ForgeRegistries.ENTITY_TYPES.getKey(entityType);

            if (entityResLoc == null) {
                // This is thrown inside the try, so the catch below turns it into the generic
                // entry.
                throw new IllegalArgumentException("Entity type has no registry key");
            }

            String namespace = entityResLoc.m_135827_();
            String path = entityResLoc.m_135815_();

            LOGGER.debug("Attempting to load fallback spawn locations for entity: {}:{}", namespace, path);

            // Check for datapack-defined spawn locations using the manager class
            if (BestiarySpawnLocationManager.hasSpawnLocationsForEntity(entityType)) {
                // The datapack is checked again here. A null result falls through to the generic
                // entry.
                SpawnLocationInfo spawnLocations = BestiarySpawnLocationManager.getSpawnLocationsForEntity(entityType);
                if (spawnLocations != null) {
                    LOGGER.debug("Found spawn locations in data pack for entity: {}", entityResLoc);
                    return spawnLocations;
                }
            }

            LOGGER.debug("No spawn locations found in data packs for entity: {}, using category-based fallback", entityResLoc);
            // Despite the log text, the result does not vary by category or entity id. Every
            // entity gets the same translatable key here.
            return new SpawnLocationInfo(Component.m_237115_("screen.araxers_bestiary.spawn.various_spawn_locations"));

        } catch (Exception e) {
            LOGGER.error("Failed to get fallback spawn locations: {}", e.getMessage());
            return new SpawnLocationInfo(Component.m_237115_("screen.araxers_bestiary.spawn.various_spawn_locations"));
        }
    }
}
