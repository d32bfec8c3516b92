/*
 * Holds one creature's displayed stats, spawn info, drops, and taming, breeding and trading items
 * as an immutable record.
 */
package com.jalnevex.araxers_bestiary.data;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Non-null lists are stored as passed, so later changes by the caller show through. Fields such as
 * name, spawnLocation and entityType are not defaulted and may be null.
 */
public record MonsterEntry(
    Component name,
    int        health,
    int        damage,
    float      knockbackResistance,
    int        armor,
    float      armorToughness,
    float      movementSpeed,
    int        experience,
    SpawnLocationInfo spawnLocation,
    List<LootItemEntry> loot,
    EntityType<?> entityType,
    Component  description,
    boolean    boss,
    boolean    tamable,
    List<Item> tamingItems,
    boolean    breedable,
    List<Item> breedingItems,
    List<Item> tradingItems
) {
    // Compact constructor to normalize nulls to safe defaults
    public MonsterEntry {
        // Ensure description is never null
        if (description == null) {
            // Gives a component with no text, so display code can render it without a check.
            description = Component.m_237119_();
        }
        // Defensive defaults for collections in case callers pass null
        loot = (loot != null) ? loot : Collections.emptyList();
        // A defaulted list is immutable, so code that tries to add to it throws
        // UnsupportedOperationException.
        tamingItems = (tamingItems != null) ? tamingItems : Collections.emptyList();
        breedingItems = (breedingItems != null) ? breedingItems : Collections.emptyList();
        tradingItems = (tradingItems != null) ? tradingItems : Collections.emptyList();
    }
}
