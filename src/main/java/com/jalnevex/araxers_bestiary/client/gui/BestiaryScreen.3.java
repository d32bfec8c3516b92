package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Client-only screen listing bestiary entries. The search box takes prefixes: "@" matches the mod
 * namespace, "#" a category or discovery state, "$" a rank letter and "%" a spawn location. Any
 * other text matches the entry name.
 */
@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    // List of monsters
    private List<MonsterEntry> monsters = new ArrayList<>();
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    /**
     * Kill counts keyed by entity type. Missing keys are read as 0 throughout.
     */
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();


    private EditBox searchBox;
    private MonsterListWidget monsterList;
    // Hide unseen toggle button and state
    private net.minecraft.client.gui.components.Button hideUnseenButton;
    /**
     * Static, so the toggle keeps its state when the screen is closed and reopened during the
     * client session.
     */
    private static boolean HIDE_UNSEEN_TOGGLED = false;
    // List text mode button
    private net.minecraft.client.gui.components.Button listTextModeButton;
    // List text mode enum: 0 = rank, 1 = kills, 2 = hide
    private enum ListTextMode { RANK, KILLS, HIDE }
    // Static, so the mode persists for the client session
    private static ListTextMode listTextMode = null; // null = use config defaults

    // Cached display string for the monster count
    private String cachedMonsterCountText = "";
    /**
     * -1 means no filter pass has set the count yet.
     */
    private int cachedFilteredCount = -1;

    private static List<String> CATEGORY_TOKENS = new ArrayList<>();
    /**
     * Static like the toggle. -1 means no category is selected; any other value is an index into
     * CATEGORY_TOKENS.
     */
    private static int activeCategoryIndex = -1; // -1 = none


    private void updateFilteredMonsters() {
        filteredMonsters.clear();
        // Everything is lowercased here, so every comparison below is case-insensitive. With no
        // search box yet, the text is empty and every visible entry is listed.
        String rawSearchText = searchBox != null ? searchBox.m_94155_().toLowerCase() : "";
        String effectiveSearchText = rawSearchText;
        // Determine if user typed an explicit token (these take priority over the category toggles)
        boolean startsWithSpecial = effectiveSearchText.startsWith("@") || effectiveSearchText.startsWith("#") || effectiveSearchText.startsWith("$") || effectiveSearchText.startsWith("%");
        boolean appliedCategoryViaToggle = false;
        // Runs before activeCategoryIndex is used to index CATEGORY_TOKENS.
        ensureActiveCategoryValid();
        // An explicit prefix typed by the user wins over the category toggle. When the toggle
        // applies, the typed text is kept only as a name filter. For example, with the toggle on a
        // category token and "zom" typed, the search becomes "#" plus that token, and "zom"
        // narrows the names.
        if (activeCategoryIndex != -1 && !startsWithSpecial && isCategoryAllowed(activeCategoryIndex)) {
            appliedCategoryViaToggle = true;
            effectiveSearchText = "#" + CATEGORY_TOKENS.get(activeCategoryIndex);
        }
        // Holds the text as typed before any toggle rewrite; the "#" branch intersects with it.
        String nameFilterForCombine = rawSearchText;
        String searchText = effectiveSearchText;

        // A lone special character falls through to the plain visibility filters below
        if (!searchText.equals("@") && !searchText.equals("#") && !searchText.equals("$") && !searchText.equals("%")) {
            // Special filter: $ + rank letter (E, D, C, B, A, S)
            if (searchText.startsWith("$") && searchText.length() > 1) {
                String filterType = searchText.substring(1);
                LOGGER.debug("Filtering by entity type: {}", filterType);

                // filterType is lowercase because the whole search text was lowercased, while
                // ranks are compared against uppercase letters. For example "$b" keeps entries
                // whose rank is "B".
                boolean isEFilter = "e".equals(filterType);
                boolean isDFilter = "d".equals(filterType);
                boolean isCFilter = "c".equals(filterType);
                boolean isBFilter = "b".equals(filterType);
                boolean isAFilter = "a".equals(filterType);
                boolean isSFilter = "s".equals(filterType);
                // Only a single letter E, D, C, B, A or S is accepted. Anything else, such as
                // "$bb" or "$x", returns with the list left empty.
                if (!(isEFilter || isAFilter || isBFilter || isCFilter || isSFilter || isDFilter)) return;

                for (MonsterEntry monster : monsters) {
                    // Rank-system options (hideNoRankEntities/hideUndiscovered) take precedence
                    if (Config.enableProgressionSystem) {
                        if (Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                            String rankCheck = ClientProgressionData.getRank(monster.entityType());
                            boolean spyglassCheck = ClientProgressionData.isSpyglassObserved(monster.entityType());
                            // An empty rank string means the entity has no rank. A spyglass
                            // observation still keeps it visible.
                            if (rankCheck.equals("") && !spyglassCheck) continue;
                        }
                        if (Config.hideUndiscovered) {
                            if (monster.entityType() != null && !isEntityDiscovered(monster.entityType())) continue;
                        }
                    }
                    // Respect hide-unseen toggle
                    if (shouldHideByUnseen(monster.entityType())) continue;

                    // Entries without an entity type can never carry a rank, so they never match a
                    // rank filter.
                    if (monster.entityType() != null) {
                        // A failed rank lookup drops only that entry; the rest are still filtered.
                        try {
                            String rank = ClientProgressionData.getRank(monster.entityType());
                            boolean shouldAdd = (isEFilter && "E".equals(rank)) ||
                                    (isDFilter && "D".equals(rank)) ||
                                    (isCFilter && "C".equals(rank)) ||
                                    (isBFilter && "B".equals(rank)) ||
                                    (isAFilter && "A".equals(rank)) ||
                                    (isSFilter && "S".equals(rank));
                            if (shouldAdd) filteredMonsters.add(monster);
                        } catch (Throwable t) {
                            LOGGER.debug("Rank filter check failed for {}: {}", monster.entityType(), t.toString());
                        }
                    }
                }

                LOGGER.debug("Filtered by entity type '{}': {} entities shown", filterType, filteredMonsters.size());
                return;
            }
            // Spawn location filter
            if (searchText.startsWith("%") && searchText.length() > 1) {
                String locationFilter = searchText.substring(1);
                LOGGER.debug("Filtering by spawn location containing: {}", locationFilter);

                for (MonsterEntry monster : monsters) {
                    // Apply progression filters only when enableProgressionSystem is true
                    if (Config.enableProgressionSystem) {
                        if (Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                            int kills = killCounts.getOrDefault(monster.entityType(), 0);
                            boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                            if (kills == 0 && !spyglass) continue;
                        }
                        if (Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                            String rank = ClientProgressionData.getRank(monster.entityType());
                            boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                            if (rank.equals("") && !spyglass) continue;
                        }
                        if (Config.hideUndiscovered) {
                            if (monster.entityType() != null && !isEntityDiscovered(monster.entityType())) continue;
                        }
                    }
                    // Respect hide-unseen toggle
                    if (shouldHideByUnseen(monster.entityType())) continue;

                    boolean match = false;
                    if (monster.spawnLocation() != null) {
                        var locations = monster.spawnLocation().getAllLocations();
                        for (Component loc : locations) {
                            String raw = loc.getString().toLowerCase();
                            // The raw text is tried first, then a normalized form. Only the part
                            // after the last "/" is kept, or, if there is no "/", the part after
                            // the last "."; underscores then become spaces. For example
                            // "biome.minecraft.dark_forest" becomes "dark forest", so "%dark
                            // forest" matches.
                            if (raw.contains(locationFilter)) { match = true; break; }
                            // Normalize: keep only the last path segment
                            String processed = raw;
                            if (processed.contains("/")) {
                                String[] partsSlash = processed.split("/");
                                processed = partsSlash[partsSlash.length-1];
                            } else if (processed.contains(".")) {
                                String[] partsDot = processed.split("\\.");
                                processed = partsDot[partsDot.length-1];
                            }
                            processed = processed.replace('_',' ');
                            if (processed.contains(locationFilter)) { match = true; break; }
                        }
                    }
                    if (match) filteredMonsters.add(monster);
                }
                LOGGER.debug("Filtered by spawn location '{}': {} entities shown", locationFilter, filteredMonsters.size());
                return;
            }
            // Special filter: # + type name (e.g., "#boss", "#monster", "#creature", "#water", "#ambient", "#misc")
            if (searchText.startsWith("#") && searchText.length() > 1) {
                String filterType = searchText.substring(1);
                LOGGER.debug("Filtering by entity type: {}", filterType);

                // Each label test runs in the reverse direction: the label must contain the typed
                // text, so a typed prefix selects it. For example "#wat" selects water and "#mon"
                // selects monster. Several flags can be true at once ("#s" fits boss, monster,
                // misc, sighted and discovered), and the result is the union of everything they
                // admit.
                boolean isBossFilter = Component.m_237115_("screen.araxers_bestiary.filter.boss").getString().toLowerCase().contains(filterType) || "boss".contains(filterType);
                boolean isMonsterFilter = Component.m_237115_("screen.araxers_bestiary.filter.monster").getString().toLowerCase().contains(filterType) || "monster".contains(filterType);
                boolean isCreatureFilter = Component.m_237115_("screen.araxers_bestiary.filter.creature").getString().toLowerCase().contains(filterType) || "creature".contains(filterType);
                boolean isWaterFilter = Component.m_237115_("screen.araxers_bestiary.filter.water").getString().toLowerCase().contains(filterType) || "water".contains(filterType);
                boolean isAmbientFilter = Component.m_237115_("screen.araxers_bestiary.filter.ambient").getString().toLowerCase().contains(filterType) || "ambient".contains(filterType);
                boolean isMiscFilter = Component.m_237115_("screen.araxers_bestiary.filter.misc").getString().toLowerCase().contains(filterType) || "misc".contains(filterType);
                boolean isNewFilter = Component.m_237115_("screen.araxers_bestiary.filter.new").getString().toLowerCase().contains(filterType) || "new".contains(filterType);
                boolean isPartiallyFilter = Component.m_237115_("screen.araxers_bestiary.filter.sighted").getString().toLowerCase().contains(filterType) || "sighted".contains(filterType);
                boolean isDiscoveredFilter = Component.m_237115_("screen.araxers_bestiary.filter.discovered").getString().toLowerCase().contains(filterType) || "discovered".contains(filterType);
                boolean isDynamicCatFilter = isDynamicCategoryFilter(filterType);

                if (!(isBossFilter || isMonsterFilter || isCreatureFilter || isWaterFilter || isAmbientFilter || isMiscFilter || isNewFilter || isPartiallyFilter || isDiscoveredFilter || isDynamicCatFilter)) {
                    LOGGER.debug("No matching filter type for: {}", filterType);
                    return;
                }

                for (MonsterEntry monster : monsters) {
                    // Apply progression filters (config + mode)
                    if (Config.enableProgressionSystem && !isBossFilter) {
                        // Config-based filters (hideZeroKillEntities, hideNoRankEntities)
                        if (Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                            int kills = killCounts.getOrDefault(monster.entityType(), 0);
                            boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                            if (kills == 0 && !spyglass) continue; // hide zero-kill
                        }
                        if (Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                            String rankCheckTag = ClientProgressionData.getRank(monster.entityType());
                            boolean spyglassCheckTag = ClientProgressionData.isSpyglassObserved(monster.entityType());
                            if (rankCheckTag.equals("") && !spyglassCheckTag) continue; // hide no-rank
                        }

                        // In sighting mode, the "#" filters list only entries that are fully
                        // discovered or spyglass-observed, whatever hideUndiscovered says.
                        if ("sighting".equals(Config.progressionSystemType) && monster.entityType() != null) {
                            boolean fullDiscoveredCheck = ClientProgressionData.isFullyDiscovered(monster.entityType());
                            boolean spyglassCheck = ClientProgressionData.isSpyglassObserved(monster.entityType());
                            if (!fullDiscoveredCheck && !spyglassCheck) continue; // hide unscanned
                        }

                        if (Config.hideUndiscovered) {
                            if (monster.entityType() != null && !isEntityDiscovered(monster.entityType())) continue; // hidden undiscovered
                        }
                    }
                    // Entries without an entity type are dropped only after the visibility checks,
                    // because every test below needs the type.
                    if (monster.entityType() == null) continue;

                    boolean shouldAdd = false;

                    if (isBossFilter) {
                        // Check multiple sources to determine whether this entity should be considered a boss.
                        try {
                            var t = monster.entityType();
                            boolean isBossDetected = monster.boss();

                            // Check static boss types
                            if (!isBossDetected) {
                                // Boss detection tries the cheapest source first and stops at the
                                // first positive result. Any exception counts as "not a boss", so
                                // one entry failing never aborts the whole pass.
                                try { isBossDetected = com.jalnevex.araxers_bestiary.data.RankUtils.isBossType(t); } catch (Throwable ignored) {}
                            }

                            // Check with a temporary entity instance
                            if (!isBossDetected) {
                                // The temporary instance needs a client level. Without one (no
                                // world loaded) only the entry flag and the static type check
                                // decide.
                                net.minecraft.world.level.Level lvl = Minecraft.m_91087_().f_91073_;
                                if (lvl != null) {
                                    net.minecraft.world.entity.Entity tmp = null;
                                    try {
                                        tmp = t.m_20615_(lvl);
                                        if (tmp != null) {
                                            isBossDetected = com.jalnevex.araxers_bestiary.data.RankUtils.isBossEntity(tmp);
                                        }
                                    } catch (Throwable ignored) {
                                    } finally {
                                        if (tmp != null) {
                                            // Discarded in finally so the temporary entity is
                                            // released even when isBossEntity throws.
                                            try { tmp.m_142687_(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
                                        }
                                    }
                                }
                            }

                            if (isBossDetected) shouldAdd = true;
                        } catch (Throwable ignored) {}
                    }
                    if (isNewFilter && ClientProgressionData.isNewlyDiscovered(monster.entityType())) shouldAdd = true;
                    if (isPartiallyFilter && ClientProgressionData.isPartiallyDiscovered(monster.entityType())) shouldAdd = true;
                    if (isDiscoveredFilter) {
                        // && binds tighter than ||, so this reads as three clauses, one per
                        // progression system type. Only the clause for the configured type can add
                        // the entry.
                        if ((!ClientProgressionData.getRank(monster.entityType()).equals("") && "ranks".equals(Config.progressionSystemType)) || killCounts.getOrDefault(monster.entityType(), 0) > 0 && "kills".equals(Config.progressionSystemType) || ClientProgressionData.isFullyDiscovered(monster.entityType()) && "sighting".equals(Config.progressionSystemType)) shouldAdd = true;
                    }

                    // Respect hide-unseen toggle for typed tags too
                    if (shouldAdd && shouldHideByUnseen(monster.entityType()) && !isPartiallyFilter && !isBossFilter) shouldAdd = false;

                    var category = monster.entityType().m_20674_();

                    if (isWaterFilter && (category == MobCategory.WATER_CREATURE || category == MobCategory.UNDERGROUND_WATER_CREATURE || category == MobCategory.WATER_AMBIENT || category == MobCategory.AXOLOTLS)) shouldAdd = true;
                    if (isMonsterFilter && category == MobCategory.MONSTER) shouldAdd = true;
                    if (isCreatureFilter && category == MobCategory.CREATURE) shouldAdd = true;
                    if (isAmbientFilter && category == MobCategory.AMBIENT) shouldAdd = true;
                    if (isMiscFilter && category == MobCategory.MISC) shouldAdd = true;

                    // Support dynamically configured categories
                    if (!shouldAdd && isDynamicCatFilter && matchesDynamicCategory(filterType, category.m_21607_())) {
                        shouldAdd = true;
                    }

                    // If the category was applied via the toggle, intersect it with the actual
                    // name-search (nameFilterForCombine). If user typed nothing, the category alone
                    // determines results.
                    if (shouldAdd) {
                        // The intersection applies only when the category came from the toggle.
                        // With "#water" typed directly there is no separate name filter.
                        if (appliedCategoryViaToggle && nameFilterForCombine != null && !nameFilterForCombine.isEmpty()) {
                            if (!monster.name().getString().toLowerCase().contains(nameFilterForCombine)) shouldAdd = false;
                        }
                        // The category checks above can set shouldAdd back to true after the first
                        // hide-unseen check cleared it, so the check is repeated here. The boss
                        // and sighted filters stay exempt, so those entries remain listed while
                        // the toggle is on.
                        if (shouldAdd && shouldHideByUnseen(monster.entityType()) && !isPartiallyFilter && !isBossFilter) shouldAdd = false;
                    }

                    if (shouldAdd) filteredMonsters.add(monster);
                }

                LOGGER.debug("Filtered by entity type '{}': {} entities shown", filterType, filteredMonsters.size());
                return;
            }
            // Check if search text starts with @ for mod ID filtering
            boolean isModSearch = false;
            String modIdFilter = "";
            if (searchText.startsWith("@") && searchText.length() > 1) {
                isModSearch = true;
                modIdFilter = searchText.substring(1);
                LOGGER.debug("Filtering by mod ID: {}", modIdFilter);
            }

            // Reached with no prefix, with an "@" prefix, or with empty text. Empty text keeps
            // every entry that passes the visibility checks.
            for (MonsterEntry monster : monsters) {
                // Apply progression filters (same logic as above)
                if (Config.enableProgressionSystem) {
                    if (Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                        int kills = killCounts.getOrDefault(monster.entityType(), 0);
                        boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                        if (kills == 0 && !spyglass) continue;
                    }
                    if (Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                        String rank = ClientProgressionData.getRank(monster.entityType());
                        boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                        if (rank.equals("") && !spyglass) continue;
                    }
                    if (Config.hideUndiscovered) {
                        if (monster.entityType() != null && !isEntityDiscovered(monster.entityType())) continue;
                    }
                }
                // Respect hide-unseen toggle
                if (shouldHideByUnseen(monster.entityType())) continue;

                // If no search text, or if it's a regular text search
                if (!searchText.isEmpty()) {
                    // If filtering by mod ID
                    if (isModSearch) {
                        if (monster.entityType() == null) continue;

                        ResourceLocation entityId = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(monster.entityType());
                        // Substring match on the registry namespace. For example "@cre" matches
                        // any namespace containing "cre". Types with no registry key are excluded.
                        if (entityId == null || !entityId.m_135827_().toLowerCase().contains(modIdFilter)) {
                            continue;
                        }
                    }
                    // Regular text search by entity name
                    else {
                        String monsterName = monster.name().getString().toLowerCase();
                        // Plain case-insensitive substring match on the displayed name.
                        if (!monsterName.contains(searchText)) {
                            continue;
                        }
                    }
                }

                filteredMonsters.add(monster);
            }

            LOGGER.debug("Filtered monsters list: {} of {} monsters shown", filteredMonsters.size(), monsters.size());

            // Update cached display string
            cachedFilteredCount = filteredMonsters.size();
            // Built once per filter pass, so the count label is not rebuilt until the next change.
            cachedMonsterCountText = Component.m_237110_(
                "screen.araxers_bestiary.monsters_count", cachedFilteredCount
            ).getString();
            return;
        }

        // Only a special character was typed: apply the visibility filters alone
        for (MonsterEntry monster : monsters) {
            // Apply progression filters (same logic as above)
            if (Config.enableProgressionSystem) {
                if (Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    int kills = killCounts.getOrDefault(monster.entityType(), 0);
                    boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                    if (kills == 0 && !spyglass) continue;
                }
                if (Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    boolean spyglass = ClientProgressionData.isSpyglassObserved(monster.entityType());
                    if (rank.equals("") && !spyglass) continue;
                }
                if (Config.hideUndiscovered) {
                    if (monster.entityType() != null && !isEntityDiscovered(monster.entityType())) continue;
                }
            }
            // Respect hide-unseen toggle
            if (shouldHideByUnseen(monster.entityType())) continue;

            // Add all monsters that pass the filters
            filteredMonsters.add(monster);
        }

        // Update cached display string
        cachedFilteredCount = filteredMonsters.size();
        cachedMonsterCountText = Component.m_237110_(
            "screen.araxers_bestiary.monsters_count", cachedFilteredCount
        ).getString();

        LOGGER.debug("Search text is '{}' - not filtering by name or mod ID", searchText);
    }

    /**
     * Recomputes from the current search box contents, then pushes the result into the list widget
     * once it exists.
     */
    private void updateSearch(String searchText) {
        updateFilteredMonsters();
        if (monsterList != null) {
            monsterList.updateEntries(filteredMonsters);
        }
    }

    // Helper method to check if an entity has been discovered by the player
    private boolean isEntityDiscovered(EntityType<?> entityType) {
        // With progression disabled, every entity counts as discovered.
        if (!Config.enableProgressionSystem) return true; // If progression system is off, all entities are "discovered"
        // If entity has spyglass observation or a partial discovery, consider it discovered
        if (entityType != null && (ClientProgressionData.isSpyglassObserved(entityType) || ClientProgressionData.isPartiallyDiscovered(entityType))) return true;

        // Kill counts default to 0 for types never recorded, so an unrecorded type counts as
        // undiscovered.
        if ("kills".equals(Config.progressionSystemType)) {
            return killCounts.getOrDefault(entityType, 0) > 0;
        } else if ("ranks".equals(Config.progressionSystemType)) {
            // Entities with rank are "discovered" in rank system
            return !ClientProgressionData.getRank(entityType).equals("");
        } else if ("sighting".equals(Config.progressionSystemType)) {
            return ClientProgressionData.isFullyDiscovered(entityType) || ClientProgressionData.isSpyglassObserved(entityType);
        }

        // An unrecognized progression system type hides everything that has no spyglass
        // observation or partial discovery.
        return false;
    }

    // Helper method to determine if an entity should be hidden when the hide-unseen toggle is active.
    // Hides partials and undiscovered entities. Allows fully-discovered entities through.
    private boolean shouldHideByUnseen(EntityType<?> entityType) {
        // Progression off or the toggle off means nothing is hidden. A null type is never hidden
        // either, so entries without a type stay listed.
        if (!Config.enableProgressionSystem) return false; // If progression system is off, don't hide anything
        if (!HIDE_UNSEEN_TOGGLED) return false;
        if (entityType == null) return false;
        // When the toggle is active we want to hide partial discoveries as well
        return ClientProgressionData.isPartiallyDiscovered(entityType) || !isEntityDiscovered(entityType);
    }

    // Update the hide-unseen button label based on current toggle state
    private void updateHideUnseenButtonLabel() {
        if (hideUnseenButton != null) {
            // Show 'H*' when toggle active
            String label = HIDE_UNSEEN_TOGGLED ? "H*" : "H";
            hideUnseenButton.m_93666_(Component.m_237113_(label));
        }
    }

    // Returns the component label for the current mode
    private Component getListTextModeLabel() {
        // Until the mode is changed, the label follows the configured system: "R" for ranks, "K"
        // for kills, and "-" for sighting or anything else.
        if (listTextMode == null) {
            // Derive initial mode from config so button label matches the runtime default
            if ("ranks".equals(Config.progressionSystemType)) return Component.m_237113_("R");
            if ("kills".equals(Config.progressionSystemType)) return Component.m_237113_("K");
            return Component.m_237113_("-");
        }
        switch (listTextMode) {
            case RANK: return Component.m_237113_("R");
            case KILLS: return Component.m_237113_("K");
            case HIDE:
            default: return Component.m_237113_("-");
        }
    }

    // Update button display after mode change
    private void updateListTextModeButtonLabel() {
        if (listTextModeButton != null) {
            listTextModeButton.m_93666_(getListTextModeLabel());
        }
    }

}
