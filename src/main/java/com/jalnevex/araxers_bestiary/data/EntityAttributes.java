package com.jalnevex.araxers_bestiary.data;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * Record containing combat and behaviour attributes for an entity.
 * Includes health, damage, defence, taming/breeding status, allowed items, and trading items.
 * This record can be constructed from a partial set of values, using defaults for missing parameters.
 */
public record EntityAttributes(int health, int damage, float knockbackResistance, 
                               int armor, float armorToughness, float movementSpeed, int experience, 
                               boolean override, Component description, boolean boss, RankXConfig rankX,
                               // Behaviour related fields
                               Boolean tamable, List<Item> tamingItems, Boolean breedable,
                               List<Item> breedingItems, List<Item> tradingItems) {
    
    /**
     * Constructor with validation.
     * Accepts a (potentially) null description and defaults it to an empty Component.
     */
    public EntityAttributes {
        // Default a null description to an empty Component
        if (description == null) description = Component.m_237119_();
        // Validate health and damage are non-negative
        if (health < 0) throw new IllegalArgumentException("Health must be non-negative");
        // These checks run in the compact constructor, so every shorter constructor is held to the
        // same rules.
        if (damage < 0) throw new IllegalArgumentException("Damage must be non-negative");
        // Validate knockback resistance is between 0 and 1
        if (knockbackResistance < 0 || knockbackResistance > 1) {
            // Both bounds are inclusive: 0 and 1 are accepted, while -0.01 or 1.01 throw.
            throw new IllegalArgumentException("Knockback resistance must be between 0 and 1");
        }
        // Validate armor stats are non-negative
        if (armor < 0) throw new IllegalArgumentException("Armor must be non-negative");
        // Only negative toughness throws. 0 is the default used by every shorter constructor.
        if (armorToughness < 0) throw new IllegalArgumentException("Armor toughness must be non-negative");
        // Validate movement speed is positive
        if (movementSpeed <= 0) throw new IllegalArgumentException("Movement speed must be positive");
        // Validate experience points are non-negative
        if (experience < 0) throw new IllegalArgumentException("Experience must be non-negative");
    }
    
    /**
     * Constructs an EntityAttributes with just health and damage, using default values for other fields.
     * Default values: knockbackResistance=0.0, armor=0, armorToughness=0.0, movementSpeed=0.3, experience=0.
     * All behaviour fields default to null.
     */
    public EntityAttributes(int health, int damage) {
    // Delegation keeps validation, so a negative health or damage still throws. The 0.3 speed
    // default is needed because the canonical check rejects any speed of 0 or less.
    this(health, damage, 0.0f, 0, 0f, 0.3f, 0, false, null, false, null, // include boss flag, rankX placeholder
             null, null, null, null, null);
    }
    
    /**
     * Constructs an EntityAttributes with health, damage, and override flag, using default values for other fields and null description.
     * Default values: knockbackResistance=0.0, armor=0, armorToughness=0.0, movementSpeed=0.3, experience=0, description=null.
     */
    public EntityAttributes(int health, int damage, boolean override) {
    // Same defaults as the two-argument form, with only the override flag set by the caller. boss
    // stays false.
    this(health, damage, 0.0f, 0, 0f, 0.3f, 0, override, null, false, null,
             null, null, null, null, null);
    }

    /**
     * Constructs an EntityAttributes with health, damage, override flag, and an explicit description.
     * Default values: knockbackResistance=0.0, armor=0, armorToughness=0.0, movementSpeed=0.3, experience=0.
     */
    public EntityAttributes(int health, int damage, boolean override, Component description) {
    // A null description is replaced by an empty Component in the canonical constructor, so
    // callers may pass null.
    this(health, damage, 0.0f, 0, 0f, 0.3f, 0, override, description, false, null,
             null, null, null, null, null);
    }

    /**
     * Constructs an EntityAttributes with explicit boss flag but otherwise defaults.
     * Defaults match the 4-arg constructor.
     */
    public EntityAttributes(int health, int damage, boolean override, Component description, boolean boss) {
        // rankX and all behaviour fields stay null. The boxed Boolean fields keep null distinct
        // from false.
        this(health, damage, 0.0f, 0, 0f, 0.3f, 0, override, description, boss, null,
                 null, null, null, null, null);
    }
}
