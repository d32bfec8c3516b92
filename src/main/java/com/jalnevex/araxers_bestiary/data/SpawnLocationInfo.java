/*
 * Holds one or more spawn location components, with the first treated as primary, plus an override
 * flag. The biome factories build each component from "biome." followed by a string taken from the
 * key. getDisplayText summarises the list as the primary entry plus a count of the rest.
 */
package com.jalnevex.araxers_bestiary.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SpawnLocationInfo {
    private final List<Component> spawnLocations;
    private final Component primaryLocation;
    private final boolean override;

    /**
     * The list is copied, so the caller's later edits have no effect; an empty list gets a
     * placeholder primary built from "Unknown" while the stored list stays empty, and a null list
     * throws.
     */
    public SpawnLocationInfo(List<Component> spawnLocations, boolean override) {
        this.spawnLocations = new ArrayList<>(spawnLocations);
        this.primaryLocation = spawnLocations.isEmpty() ? Component.m_237113_("Unknown") : spawnLocations.get(0);
        this.override = override;
    }

    public SpawnLocationInfo(List<Component> spawnLocations) {
        this(spawnLocations, false);
    }

    /**
     * The single component, even a null one, becomes both the only entry and the primary.
     */
    public SpawnLocationInfo(Component spawnLocation) {
        this.spawnLocations = new ArrayList<>();
        this.spawnLocations.add(spawnLocation);
        this.primaryLocation = spawnLocation;
        this.override = false;
    }

    public SpawnLocationInfo(Component spawnLocation, boolean override) {
        this.spawnLocations = new ArrayList<>();
        this.spawnLocations.add(spawnLocation);
        this.primaryLocation = spawnLocation;
        this.override = override;
    }

    public Component getPrimaryLocation() {
        return primaryLocation;
    }

    /**
     * The LinkedHashMap keeps each text at its first position, but a later duplicate replaces the
     * stored component, e.g. texts Plains(a), Forest, Plains(b) give Plains(b), Forest.
     */
    public List<Component> getAllLocations() {
        // Deduplicates by display text, keeping insertion order
        Map<String, Component> uniqueLocations = new LinkedHashMap<>();
        for (Component location : spawnLocations) {
            String key = location.getString();
            uniqueLocations.put(key, location);
        }
        return new ArrayList<>(uniqueLocations.values());
    }

    public boolean isOverride() {
        return override;
    }

    /**
     * Counts raw entries, so two components with the same text still count as multiple even though
     * getAllLocations would return one.
     */
    public boolean hasMultipleLocations() {
        return spawnLocations.size() > 1;
    }

    public Component getDisplayText() {
        if (hasMultipleLocations()) {
            // The count is every entry after the primary, duplicates included; with three entries
            // the pieces added are " + ", "2" and " more".
            return primaryLocation.m_6881_()
                    .m_130946_(" + ")
                    .m_130946_(String.valueOf(spawnLocations.size() - 1))
                    .m_130946_(" more");
        } else {
            return primaryLocation;
        }
    }


    public static SpawnLocationInfo fromBiomeKey(ResourceLocation biomeKey) {
        return fromBiomeKey(biomeKey, false);
    }

    public static SpawnLocationInfo fromBiomeKey(ResourceLocation biomeKey, boolean override) {
        Component displayName = getBiomeDisplayName(biomeKey);
        return new SpawnLocationInfo(displayName, override);
    }

    public static SpawnLocationInfo fromBiomeKeys(List<ResourceLocation> biomeKeys) {
        return fromBiomeKeys(biomeKeys, false);
    }

    /**
     * An empty key list yields the "Unknown" primary through the list constructor; each key is
     * converted the same way as in getBiomeDisplayName.
     */
    public static SpawnLocationInfo fromBiomeKeys(List<ResourceLocation> biomeKeys, boolean override) {
        List<Component> displayNames = biomeKeys.stream()
                .map(biomeKey -> Component.m_237115_("biome." + biomeKey.m_214298_()))
                .collect(Collectors.toList());
        return new SpawnLocationInfo(displayNames, override);
    }

    private static Component getBiomeDisplayName(ResourceLocation biomeKey) {
        return Component.m_237115_("biome." + biomeKey.m_214298_());
    }
}
