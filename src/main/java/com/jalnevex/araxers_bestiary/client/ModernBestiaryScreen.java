package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Bestiary screen with a monster list, an entity preview and an info panel
 */
@OnlyIn(Dist.CLIENT)
public class ModernBestiaryScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("araxers_bestiary", "textures/gui/bestiary.png");
    private static final ResourceLocation BACKGROUND_TEXTURE =
            new ResourceLocation("araxers_bestiary", "textures/gui/bestiary_background.png");
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 512;
    /**
     * PANEL_WIDTH + 20 px padding + ENTITY_VIEW_SIZE gives the 340 px total width that init
     * centres on the screen.
     */
    private static final int PANEL_WIDTH = 170;
    private static final int PANEL_HEIGHT = 256;
    private static final int ENTITY_VIEW_SIZE = 150;
    /**
     * The loot hover box and the centring of the chance text both assume 16 px icons.
     */
    private static final int ITEM_SIZE = 16;
    private static final int ITEM_SPACING = 35; // Spacing between loot items
    /**
     * Always equals ITEM_SPACING after init. The loot grid, its scrollbar track and the scrollbar
     * hit tests all read this field, so changing it moves all three together.
     */
    private int scaledItemSpacing; // Spacing between loot items in use
    private List<MonsterEntry> monsters = new ArrayList<>();
    /**
     * monsters is replaced on every load, while filteredMonsters stays the same list object for
     * the screen's life and is rebuilt in place.
     */
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    /**
     * Snapshot taken at load time. It stays empty when no player existed then, so every lookup
     * falls back to 0.
     */
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();
    private Button switchUiButton;
    private EditBox searchBox;
    private MonsterListWidget monsterList;
    private EntityViewWidget entityView;
    private InfoPanel infoPanel;
    private Button lootButton;
    private Button locationsButton;
    private Button attributesButton;
    private enum TabType { LOOT, LOCATIONS, ATTRIBUTES }
    /**
     * The tab buttons only assign this; the info panel and the button styles read it every frame.
     */
    private TabType currentTab = TabType.ATTRIBUTES;
    /**
     * Compared by reference in the list to highlight the selected row.
     */
    private MonsterEntry selectedMonster = null;
    /**
     * Recomputed from the clock in every render call, and read by the list widget to animate the
     * new indicator.
     */
    private float newTextBounceOffset = 0.0f;
    private float newTextRotation = 0.0f;
    private long lastUpdateTime = 0;

    /**
     * Constructor
     */
    public ModernBestiaryScreen() {
        super(Component.m_237115_("screen.araxers_bestiary.bestiary"));
    }

    /**
     * Calculate scaling factor for UI elements based on Minecraft's GUI scale
     * @return Scaling factor to adjust UI elements
     */
    private float getScalingFactor() {
        // Get current GUI scale
        int currentScale = Minecraft.m_91087_().f_91066_.m_231928_().m_231551_();

        // Default scaling factor
        float scaleFactor = 1.0f;

        // Only scale down if auto GUI scale is enabled (scale is 0) and it's too large
        if (currentScale == 0) {
            // Get the window dimensions to calculate what scale would be best
            int width = Minecraft.m_91087_().m_91268_().m_85441_();
            int height = Minecraft.m_91087_().m_91268_().m_85442_();

            // Calculate what the optimal scale would be (simplistic approximation)
            int potentialOptimalScale = Math.max(1, Math.min(width / 320, height / 240));

            // If the calculated optimal scale is greater than our limit (3), adjust the scaling factor
            if (potentialOptimalScale > 3) {
                // Example: with auto scale on a 1920×1080 window, min(6, 4) = 4, so the factor is
                // 3/4 = 0.75.
                scaleFactor = 3.0f / potentialOptimalScale;
            }
        } else if (currentScale > 3) {
            // If scale is manually set too large
            scaleFactor = 3.0f / currentScale;
        }

        // The result never exceeds 1.0, so the UI is only ever shrunk, never enlarged. render and
        // all four mouse handlers call this method and rely on getting the same value.
        return scaleFactor;
    }

    /**
     * Initialize the screen
     */
    @Override
    protected void m_7856_() {
        // Builds the widgets centred on the screen. Order matters here: the search box must exist
        // before loadMonsterData reads its text, and the list widget is created only after the
        // data is loaded, because it copies the filtered list when it is constructed.
        LOGGER.debug("Initializing Modern Bestiary Screen");

        // Base spacing between main UI elements
        int basePadding = 20;
        // Calculate total width needed
        int totalWidth = PANEL_WIDTH + basePadding + ENTITY_VIEW_SIZE;

        // Must be set before the info panel first draws the loot grid.
        scaledItemSpacing = ITEM_SPACING;

        // Get the center of the screen
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;

        // Calculate starting positions
        int startX = Math.round(centerX - totalWidth / 2.0f);
        // Example: on a 480 px wide screen, centerX is 240 and startX = round(240 − 170) = 70, so
        // the list starts at 70 and the view at 70 + 190 = 260.
        int listX = startX;
        int viewX = listX + PANEL_WIDTH + basePadding;
        // The panel block is centred vertically on its 256 px height. Example: a 270 px tall
        // screen gives startY = round(135 − 128) = 7.
        int startY = Math.round(centerY - PANEL_HEIGHT / 2.0f);
        int viewY = startY;
        int infoX = viewX;
        // Leaves 30 px below the 150 px view; the tab buttons take 20 px of it, starting 5 px
        // below the view.
        int infoY = viewY + ENTITY_VIEW_SIZE + 30; // Spacing between view and info
        int infoHeight = 76; // Height of the info panel

        // Create search box
        this.searchBox = this.m_142416_(new EditBox(
                this.f_96547_,
                listX - 10,
                startY - 10,
                PANEL_WIDTH,
                20,
                Component.m_237115_("screen.araxers_bestiary.search")
        ));
        // The responder is attached before monsterList exists, which is why updateSearch checks
        // the list for null.
        this.searchBox.m_94151_(this::updateSearch);

        // Load monster data
        loadMonsterData();

        // Create monster list widget
        this.monsterList = new MonsterListWidget(listX - 10, startY + 30, PANEL_WIDTH, PANEL_HEIGHT, filteredMonsters);
        this.m_142416_(this.monsterList);

        // Create entity view widget
        this.entityView = new EntityViewWidget(viewX, viewY, ENTITY_VIEW_SIZE, ENTITY_VIEW_SIZE);
        // The view's constructor also registers its info button with this screen, so that button
        // is added before the view itself.
        this.m_142416_(this.entityView);

        // Create tab buttons for Stats, Spawn, and Loot tabs
        int tabButtonWidth = 56;
        // The buttons are 56 px wide and placed at viewX − 8, viewX + 48 and viewX + 104, so they
        // touch edge to edge. Widths and offsets must change together.
        int tabButtonStartY = viewY + ENTITY_VIEW_SIZE + 5; // Space right below the entity view
        int tabButtonHeight = 20;

        // Tab buttons side by side, shifted left by 8px
        this.attributesButton = this.m_142416_(new Button.Builder(
                Component.m_237115_("screen.araxers_bestiary.tab.stats"),
                button -> currentTab = TabType.ATTRIBUTES
        )
                .m_252794_(viewX - 8, tabButtonStartY)
                .m_253046_(tabButtonWidth, tabButtonHeight)
                .m_253136_());

        this.locationsButton = this.m_142416_(new Button.Builder(
                Component.m_237115_("screen.araxers_bestiary.tab.spawn"),
                button -> currentTab = TabType.LOCATIONS
        )
                .m_252794_(viewX + tabButtonWidth - 8, tabButtonStartY)
                .m_253046_(tabButtonWidth, tabButtonHeight)
                .m_253136_());

        this.lootButton = this.m_142416_(new Button.Builder(
                Component.m_237115_("screen.araxers_bestiary.tab.loot"),
                button -> currentTab = TabType.LOOT
        )
                .m_252794_(viewX + tabButtonWidth * 2 - 8, tabButtonStartY)
                .m_253046_(tabButtonWidth, tabButtonHeight)
                .m_253136_());

        // Create info panel
        this.infoPanel = new InfoPanel(infoX - 8, infoY, PANEL_WIDTH, infoHeight);
        // Shifted 8 px left, like the tab buttons, so the panel lines up under them.
        this.m_142416_(this.infoPanel);
    }

    /**
     * Load monster data from the entity provider
     */
    private void loadMonsterData() {
        // Reloads everything from scratch. With no level, the lists stay empty. With a level but
        // no player, the entries come from the non-progressive source and no kill counts are
        // cached.
        monsters.clear();
        filteredMonsters.clear();
        killCounts.clear();

        // Get data from EntityDataProvider - but only if we have access to the level
        Level level = Minecraft.m_91087_().f_91073_;
        Player player = Minecraft.m_91087_().f_91074_;

        if (level != null) {
            LOGGER.debug("Level is available, fetching monster entries dynamically");

            // Use progressive monster entries if player is available
            if (player != null) {
                LOGGER.debug("Using progressive monster entries for player: {}", player.m_7755_().getString());
                // Kill counts are cached only in this branch. The kill column and every zero-kill
                // check read this snapshot, not live data.
                monsters = EntityDataProvider.getProgressiveMonsterEntries(level, player);

                // Cache kill counts for each monster
                for (MonsterEntry monster : monsters) {
                    // Entries without a type get no map entry, so lookups for them use
                    // getOrDefault and see 0.
                    if (monster.entityType() != null) {
                        int killCount = ClientProgressionData.getKillCount(monster.entityType());
                        killCounts.put(monster.entityType(), killCount);
                        LOGGER.debug("Kill count for {}: {}", monster.name(), killCount);
                    }
                }
            } else {
                LOGGER.warn("Player is not available, using regular monster entries");
                monsters = EntityDataProvider.getMonsterEntries(level);
            }
        }

        // Apply filtering
        updateFilteredMonsters();
    }

    /**
     * Update the filtered monsters list based on search text
     */
    private void updateFilteredMonsters() {
        // Rebuilds filteredMonsters in place. The prefixes are '$' plus one rank letter, '#' plus
        // a category text and '@' plus part of a mod ID; any other text is a case-insensitive name
        // search. A lone prefix shows everything that passes the hiding rules. Every branch starts
        // from an empty list, so a prefix with no recognised filter leaves the list empty.
        filteredMonsters.clear();
        // The text is lowercased once here. Every comparison below relies on that: rank letters
        // are matched in lower case, and names are lowercased before the substring test.
        String searchText = searchBox != null ? searchBox.m_94155_().toLowerCase() : "";

        // Special case for just being the search indicators
        if (searchText.equals("@") || searchText.equals("#") || searchText.equals("$")) {
            // Don't filter anything - show all monsters
            for (MonsterEntry monster : monsters) {
                // Skip monsters that haven't met the kill threshold - only filter if progression is enabled
                if (Config.enableProgressionSystem && Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    // Zero-kill hiding applies only when progression is on, the hide option is on
                    // and the kills system is active. An entity observed through a spyglass is
                    // kept even at 0 kills.
                    int killCount = killCounts.getOrDefault(monster.entityType(), 0);
                    if (killCount == 0 && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                        continue;
                    }
                }

                // Skip monsters with no rankings - only filter if progression is enabled
                if (Config.enableProgressionSystem && Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    if (rank.equals("") && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                        continue;
                    }
                }

                // No more filtering - just add all monsters
                filteredMonsters.add(monster);
            }

            LOGGER.debug("Search text is '{}' - not filtering by name or mod ID", searchText);
            return;
        }

        // Check for $ symbol for entity rank
        if (searchText.startsWith("$") && searchText.length() > 1) {
            // Only the single letters e, d, c, b, a and s count. Input such as '$ab' or '$x'
            // leaves the list empty, because the method returns after clearing it.
            String filterType = searchText.substring(1);
            LOGGER.debug("Filtering by entity type: {}", filterType);

            // Rank filters: E, D, C, B, A, S
            boolean isEFilter = "e".equals(filterType);
            boolean isDFilter = "d".equals(filterType);
            boolean isCFilter = "c".equals(filterType);
            boolean isBFilter = "b".equals(filterType);
            boolean isAFilter = "a".equals(filterType);
            boolean isSFilter = "s".equals(filterType);

            // If no specific filter type matched, exit early
            if (!isEFilter && !isAFilter && !isBFilter && !isCFilter && !isSFilter && !isDFilter) {
                // The method returns with filteredMonsters already cleared, so an unknown rank
                // letter shows an empty list.
                return;
            }

            // Only the rank-hiding check runs in this branch. The zero-kill check that the other
            // branches apply is not used for rank searches.
            for (MonsterEntry monster : monsters) {
                // Skip monsters with no rankings - only filter if progression is enabled
                if (Config.enableProgressionSystem && Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    if (rank.equals("") && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                        continue;
                    }
                }

                // Create a temporary entity for the check
                if (monster.entityType() != null) {
                    // A temporary entity is created for every candidate on every keystroke, and it
                    // is discarded after the check. If creation throws or returns null, the
                    // monster is left out even when its rank matches.
                    try {
                        // Get the minecraft instance and level
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                        net.minecraft.world.level.Level level = mc.f_91073_;

                        if (level != null) {
                            // Create an entity temporarily
                            net.minecraft.world.entity.Entity entity = monster.entityType().m_20615_(level);

                            if (entity != null) {
                                boolean shouldAdd = false;

                                // Check rank against filter type
                                if (isEFilter && ClientProgressionData.getRank(monster.entityType()).equals("E")) {
                                    shouldAdd = true;
                                }
                                if (isCFilter && ClientProgressionData.getRank(monster.entityType()).equals("C")) {
                                    shouldAdd = true;
                                }
                                if (isDFilter && ClientProgressionData.getRank(monster.entityType()).equals("D")) {
                                    shouldAdd = true;
                                }
                                if (isBFilter && ClientProgressionData.getRank(monster.entityType()).equals("B")) {
                                    shouldAdd = true;
                                }
                                if (isAFilter && ClientProgressionData.getRank(monster.entityType()).equals("A")) {
                                    shouldAdd = true;
                                }
                                if (isSFilter && ClientProgressionData.getRank(monster.entityType()).equals("S")) {
                                    shouldAdd = true;
                                }

                                // If it matches, add to filtered list
                                if (shouldAdd) {
                                    filteredMonsters.add(monster);
                                }

                                // Discard the temporary entity
                                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                            }
                        }
                    } catch (Exception e) {
                        // A failure here only drops this one monster. Filtering continues with the
                        // rest.
                        LOGGER.error("Failed to create entity for filter check: {}", e.getMessage());
                    }
                }
            }

            LOGGER.debug("Filtered by entity type '{}': {} entities shown", filterType, filteredMonsters.size());
            return;
        }

        // Check for # symbol for entity types
        if (searchText.startsWith("#") && searchText.length() > 1) {
            // Categories are matched by substring: the typed text must appear inside a translated
            // filter label. Several labels can match at once, and a monster is kept if it fits any
            // of them.
            String filterType = searchText.substring(1);
            LOGGER.debug("Filtering by entity type: {}", filterType);

            // Check against translated type names
            boolean isBossFilter = Component.m_237115_("screen.araxers_bestiary.filter.boss").getString().contains(filterType) || "boss".contains(filterType);
            boolean isMonsterFilter = Component.m_237115_("screen.araxers_bestiary.filter.monster").getString().contains(filterType);
            boolean isCreatureFilter = Component.m_237115_("screen.araxers_bestiary.filter.creature").getString().contains(filterType);
            boolean isWaterCreatureFilter = Component.m_237115_("screen.araxers_bestiary.filter.water_creature").getString().contains(filterType);
            boolean isUndergroundWaterCreatureFilter = Component.m_237115_("screen.araxers_bestiary.filter.underground_water_creature").getString().contains(filterType);
            boolean isAmbientFilter = Component.m_237115_("screen.araxers_bestiary.filter.ambient").getString().contains(filterType);
            boolean isWaterAmbientFilter = Component.m_237115_("screen.araxers_bestiary.filter.water_ambient").getString().contains(filterType);
            boolean isAxolotlsFilter = Component.m_237115_("screen.araxers_bestiary.filter.axolotls").getString().contains(filterType);
            boolean isMiscFilter = Component.m_237115_("screen.araxers_bestiary.filter.misc").getString().contains(filterType);
            boolean isNewFilter = Component.m_237115_("screen.araxers_bestiary.filter.new").getString().contains(filterType);
            boolean isPartiallyFilter = Component.m_237115_("screen.araxers_bestiary.filter.sighted").getString().contains(filterType);
            boolean isDiscoveredFilter = Component.m_237115_("screen.araxers_bestiary.filter.discovered").getString().contains(filterType);

            // If no specific filter type matched, exit early
            if (!isBossFilter && !isMonsterFilter && !isCreatureFilter && !isWaterCreatureFilter &&
                    !isUndergroundWaterCreatureFilter && !isAmbientFilter && !isWaterAmbientFilter &&
                    !isAxolotlsFilter && !isMiscFilter && !isNewFilter && !isPartiallyFilter && !isDiscoveredFilter) {
                LOGGER.debug("No matching filter type for: {}", filterType);
                // Nothing matched, so the list stays empty.
                return;
            }

            for (MonsterEntry monster : monsters) {
                // Skip monsters that haven't met the kill threshold - only filter if progression is enabled
                if (Config.enableProgressionSystem && Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    int killCount = killCounts.getOrDefault(monster.entityType(), 0);
                    if (killCount == 0 && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                        continue;
                    }
                }

                // Skip monsters with no rankings - only filter if progression is enabled
                if (Config.enableProgressionSystem && Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    if (rank.equals("") && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                        continue;
                    }
                }

                // Create some temp. monster and get its entity category
                if (monster.entityType() != null) {
                    try {
                        // Get the minecraft instance and level
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                        net.minecraft.world.level.Level level = mc.f_91073_;

                        if (level != null) {
                            // Create an entity temporarily to check its category
                            net.minecraft.world.entity.Entity entity = monster.entityType().m_20615_(level);

                            if (entity != null) {
                                // Either the boss flag on the entry or the class-based check in
                                // EntityViewWidget.hasBossBar counts as a boss.
                                boolean shouldAdd = false;

                                // Check category against filter type
                                if (isBossFilter && (EntityViewWidget.hasBossBar(entity) || monster.boss())) {
                                    shouldAdd = true;
                                }
                                if (isNewFilter && ClientProgressionData.isNewlyDiscovered(monster.entityType())) {
                                    shouldAdd = true;
                                }
                                if (isPartiallyFilter && ClientProgressionData.isPartiallyDiscovered(monster.entityType())) {
                                    shouldAdd = true;
                                }
                                // Add check for fully discovered
                                if (isDiscoveredFilter && (!ClientProgressionData.getRank(monster.entityType()).equals("") && "ranks".equals(Config.progressionSystemType) || killCounts.getOrDefault(monster.entityType(), 0) > 0 && "kills".equals(Config.progressionSystemType))) {
                                    // Reached when the entry counts as discovered for the active
                                    // system. Because && binds tighter than ||, the test reads:
                                    // (rank not empty and ranks system) or (kills > 0 and kills
                                    // system).
                                    shouldAdd = true;
                                }

                                // The category comes from the type itself. The temporary entity is
                                // not used for these checks.
                                net.minecraft.world.entity.MobCategory category = monster.entityType().m_20674_();

                                if (isMonsterFilter && category == net.minecraft.world.entity.MobCategory.MONSTER) {
                                    shouldAdd = true;
                                }
                                if (isCreatureFilter && category == net.minecraft.world.entity.MobCategory.CREATURE) {
                                    shouldAdd = true;
                                }
                                if (isWaterCreatureFilter && category == net.minecraft.world.entity.MobCategory.WATER_CREATURE) {
                                    shouldAdd = true;
                                }
                                if (isUndergroundWaterCreatureFilter && category == net.minecraft.world.entity.MobCategory.UNDERGROUND_WATER_CREATURE) {
                                    shouldAdd = true;
                                }
                                if (isAmbientFilter && category == net.minecraft.world.entity.MobCategory.AMBIENT) {
                                    shouldAdd = true;
                                }
                                if (isWaterAmbientFilter && category == net.minecraft.world.entity.MobCategory.WATER_AMBIENT) {
                                    shouldAdd = true;
                                }
                                if (isAxolotlsFilter && category == net.minecraft.world.entity.MobCategory.AXOLOTLS) {
                                    shouldAdd = true;
                                }
                                if (isMiscFilter && category == net.minecraft.world.entity.MobCategory.MISC) {
                                    shouldAdd = true;
                                }

                                // If it matches, add to filtered list
                                if (shouldAdd) {
                                    filteredMonsters.add(monster);
                                }

                                // Discard the temporary entity
                                entity.m_142687_(Entity.RemovalReason.DISCARDED);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to create entity for filter check: {}", e.getMessage());
                    }
                }
            }

            LOGGER.debug("Filtered by entity type '{}': {} entities shown", filterType, filteredMonsters.size());
            return;
        }

        // Check for @ symbol for mod name filtering
        boolean isModSearch = false;
        // The lone '@' case is handled above. Here, '@' followed by text switches the loop to
        // matching against the mod ID part of the entity's registry key.
        String modIdFilter = "";

        if (searchText.startsWith("@") && searchText.length() > 1) {
            isModSearch = true;
            modIdFilter = searchText.substring(1);
            LOGGER.debug("Filtering by mod ID: {}", modIdFilter);
        }

        // Apply normal filtering (name search)
        for (MonsterEntry monster : monsters) {
            // Skip monsters that haven't met the kill threshold - only filter if progression is enabled
            if (Config.enableProgressionSystem && Config.hideZeroKillEntities && "kills".equals(Config.progressionSystemType) && monster.entityType() != null) {
                int killCount = killCounts.getOrDefault(monster.entityType(), 0);
                if (killCount == 0 && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                    continue;
                }
            }

            // Skip monsters with no rankings - only filter if progression is enabled
            if (Config.enableProgressionSystem && Config.hideNoRankEntities && "ranks".equals(Config.progressionSystemType) && monster.entityType() != null) {
                String rank = ClientProgressionData.getRank(monster.entityType());
                if (rank.equals("") && !ClientProgressionData.isSpyglassObserved(monster.entityType())) {
                    continue;
                }
            }

            // Always apply search filter if there's search text
            if (!searchText.isEmpty()) {
                // If did @ symbol, search by mod ID
                if (isModSearch) {
                    // Entries without a type cannot be tied to a mod, so mod searches drop them.
                    if (monster.entityType() == null) {
                        continue;
                    }

                    ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(monster.entityType());
                    // This is a substring match, so '@min' matches any mod ID that contains 'min'.
                    if (entityId == null || !entityId.m_135827_().toLowerCase().contains(modIdFilter)) {
                        continue;
                    }
                } else {
                    // always search by name
                    if (!monster.name().getString().toLowerCase().contains(searchText)) {
                        // The name match is a substring test on the lowercased, translated display
                        // name.
                        continue;
                    }
                }
            }

            filteredMonsters.add(monster);
        }

        LOGGER.debug("Filtered monsters list: {} of {} monsters shown",
                filteredMonsters.size(), monsters.size());
    }

    /**
     * Update the search filter
     * @param text The search text
     */
    private void updateSearch(String text) {
        // Responder for the search box. It rebuilds the filter, then gives the list widget a fresh
        // copy, which also resets its scroll to the top.
        updateFilteredMonsters();
        if (monsterList != null) {
            monsterList.updateEntries(filteredMonsters);
        }
    }

    /**
     * Select a monster and update related widgets
     * @param monster The selected monster
     */
    public void selectMonster(MonsterEntry monster) {
        // Switches every panel to this entry and always starts on the stats tab. The view is
        // recorded locally and sent to the server on every selection, not only the first.
        LOGGER.debug("selectMonster called for monster: {}", monster.name());
        this.selectedMonster = monster;
        this.currentTab = TabType.ATTRIBUTES;

        // Log rank information if available
        if (monster.entityType() != null && "ranks".equals(Config.progressionSystemType)) {
            String rank = ClientProgressionData.getRank(monster.entityType());
            LOGGER.debug("Selected monster {} with rank: {}", monster.name(), rank);
        }

        // Mark as viewed for the "new" indicator
        if (monster.entityType() != null) {
            boolean isNewlyDiscovered = ClientProgressionData.isNewlyDiscovered(monster.entityType());
            LOGGER.debug("Entity {} is newly discovered: {}",
                    monster.entityType().m_20675_(),
                    isNewlyDiscovered);

            // Always call markAsViewed to ensure the entity is marked as observed
            LOGGER.debug("Calling markAsViewed for entity {}", monster.entityType().m_20675_());
            ClientProgressionData.markAsViewed(monster.entityType());

            // Send entity viewed packet to server
            PacketHandler.sendEntityViewedPacket(monster.entityType());

            if (!isNewlyDiscovered) {
                LOGGER.debug("Entity {} was not newly discovered, but still marked as viewed",
                        monster.entityType().m_20675_());
            }
        } else {
            LOGGER.warn("Monster {} has no entity type, cannot check if newly discovered", monster.name());
        }

        // Update entity view with the new monster
        if (entityView != null) {
            LOGGER.debug("Setting entity in entityView: {}", monster.name());
            // A null type is passed on unchanged; the view then has no entity and shows its
            // no-preview text.
            entityView.setEntity(monster.entityType(), monster);
        } else {
            LOGGER.warn("entityView is null, cannot set entity");
        }

        // Update info panel with the new monster
        if (infoPanel != null) {
            LOGGER.debug("Setting monster in infoPanel: {}", monster.name());
            infoPanel.setMonster(monster);
        } else {
            LOGGER.warn("infoPanel is null, cannot set monster");
        }
    }

    /**
     * Render the screen
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Calculate the UI scaling factor
        float scaleFactor = getScalingFactor();

        // Update animation values
        long currentTime = System.currentTimeMillis();
        if (lastUpdateTime == 0) {
            lastUpdateTime = currentTime;
        }
        float deltaTime = (currentTime - lastUpdateTime) / 1000.0f; // Convert to seconds
        lastUpdateTime = currentTime;

        // Update animation values
        newTextBounceOffset = (float) Math.sin(currentTime / 200.0) * 2.0f; // Bounce between -2 and 2 pixels
        // Both values come from the clock, not from a frame count, so the speed is the same at any
        // frame rate. The bounce repeats about every 1.26 s (2π·200 ms) and the tilt about every
        // 1.88 s (2π·300 ms).
        newTextRotation = (float) Math.sin(currentTime / 300.0) * 10.0f; // Rotate between -10 and 10 degrees

        // Apply the scaling transformation
        guiGraphics.m_280168_().m_85836_();
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;

        // Scale from the center of the screen
        guiGraphics.m_280168_().m_252880_(centerX, centerY, 0);
        guiGraphics.m_280168_().m_85841_(scaleFactor, scaleFactor, 1.0f);
        // Translating back after the scale keeps the centre fixed: a point at centre + d is drawn
        // at centre + d·scale, so the layout shrinks toward the middle instead of toward the
        // top-left corner.
        guiGraphics.m_280168_().m_252880_(-centerX, -centerY, 0);

        // Transform mouse coordinates into the scaled space
        int scaledMouseX = Math.round((float)(mouseX - centerX) / scaleFactor + centerX);
        // This is the inverse of the pose transform above. With centre 240 and scale 0.75, a
        // cursor at 390 maps to (390 − 240) / 0.75 + 240 = 440. The four mouse handlers below
        // repeat this mapping and must stay in step with it.
        int scaledMouseY = Math.round((float)(mouseY - centerY) / scaleFactor + centerY);

        // Background texture size (512x512)
        int textureWidth = 512;
        int textureHeight = 512;

        // Draw the background at 80% of its texture size
        float scale = 0.8f;

        // Calculate scaled dimensions while maintaining aspect ratio
        int scaledWidth = (int)(textureWidth * scale);
        // 512 × 0.8 = 409.6, truncated to 409 in each direction.
        int scaledHeight = (int)(textureHeight * scale);

        // Calculate position to center the background
        int x = (this.f_96543_ - scaledWidth) / 2;
        int y = (this.f_96544_ - scaledHeight) / 2;

        // Render background with proper scaling to maintain aspect ratio
        guiGraphics.m_280163_(BACKGROUND_TEXTURE,
                x, y,  // Position
                0, 0,  // UV start
                scaledWidth, scaledHeight, // Width and height
                scaledWidth, scaledHeight); // Scaled UV dimensions

        // Draw monster count text
        String countText = Component.m_237110_("screen.araxers_bestiary.monsters_count", filteredMonsters.size()).getString();
        // Placed 15 px above the list, using the list's fixed position. It counts the filtered
        // entries, not all loaded ones.
        guiGraphics.m_280056_(this.f_96547_, countText, monsterList.m_252754_(),
                monsterList.m_252907_() - 15, 0, false);

        // Update tab button styles based on selected tab
        updateTabButtonStyles();

        // Render widgets with the scaled mouse coordinates
        super.m_88315_(guiGraphics, scaledMouseX, scaledMouseY, partialTick);

        // Restore the previous transform
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Update the tab button styles based on which tab is currently selected
     * Also update visibility based on monster discovery status and progression settings
     */
    private void updateTabButtonStyles() {
        // If no monster is selected, hide all tab buttons
        if (selectedMonster == null) {
            attributesButton.f_93624_ = false;
            locationsButton.f_93624_ = false;
            lootButton.f_93624_ = false;
            return;
        }

        // Check if the selected monster is partially discovered
        boolean isPartiallyDiscovered = false;
        // Under forced hiding, the tabs are hidden when the entry has no kills (kills system) or
        // no rank (ranks system) and is not partially discovered. Otherwise they are shown, except
        // when the entry is partially discovered while progression and the active system's hide
        // option are both on; then shouldShowTabs stays false.
        if (selectedMonster.entityType() != null) {
            isPartiallyDiscovered = ClientProgressionData.isPartiallyDiscovered(selectedMonster.entityType());
        }

        // Check if the selected entry should be obfuscated based on progression settings
        boolean shouldShowTabs = false;
        if (Config.forceObfuscation && ((Config.enableProgressionSystem && "kills".equals(Config.progressionSystemType) &&
                killCounts.getOrDefault(selectedMonster.entityType(), 0) == 0 &&
                !isPartiallyDiscovered) ||
                (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType) &&
                        ClientProgressionData.getRank(selectedMonster.entityType()).equals(""))) &&
                !isPartiallyDiscovered) {
            shouldShowTabs = false;
        } else if (!isPartiallyDiscovered || !Config.enableProgressionSystem ||
                ("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
            shouldShowTabs = true;
        }

        // Hide tab buttons if the entity is hidden and progression system is enabled, regardless of discovery status
        if (Config.enableProgressionSystem && !shouldShowTabs) {
            // Hiding only takes effect with progression on. With progression off, both branches
            // above end up showing the tabs.
            attributesButton.f_93624_ = false;
            locationsButton.f_93624_ = false;
            lootButton.f_93624_ = false;
            return;
        }

        // Always show tab buttons if we get here
        attributesButton.f_93624_ = true;
        locationsButton.f_93624_ = true;
        lootButton.f_93624_ = true;

        // First, set all buttons to active by default
        attributesButton.f_93623_ = true;
        locationsButton.f_93623_ = true;
        lootButton.f_93623_ = true;

        // Then, disable only the currently selected tab button
        switch (currentTab) {
            // The current tab's button is made inactive so it reads as selected and cannot be
            // pressed again. The other two stay clickable.
            case ATTRIBUTES:
                attributesButton.f_93623_ = false;
                break;
            case LOCATIONS:
                locationsButton.f_93623_ = false;
                break;
            case LOOT:
                lootButton.f_93623_ = false;
                break;
        }
    }

    /**
     * Override shouldCloseOnEsc to return false so that ESC key won't automatically close the screen
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Override mouseClicked to account for the scale factor
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Calculate the UI scaling factor
        float scaleFactor = getScalingFactor();

        // Transform the mouse coordinates to account for scaling
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;
        // Same centre-based inverse as in render; if the two differ, clicks land away from what is
        // drawn.
        double scaledMouseX = (mouseX - centerX) / scaleFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scaleFactor + centerY;

        // Forward to the parent implementation with transformed coordinates
        return super.m_6375_(scaledMouseX, scaledMouseY, button);
    }

    /**
     * Override mouseReleased to account for the scale factor
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Calculate the UI scaling factor
        float scaleFactor = getScalingFactor();

        // Transform the mouse coordinates to account for scaling
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;
        // Same mapping as render and mouseClicked, so a release is tested in layout space.
        double scaledMouseX = (mouseX - centerX) / scaleFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scaleFactor + centerY;

        // Forward to the parent implementation with transformed coordinates
        return super.m_6348_(scaledMouseX, scaledMouseY, button);
    }

    /**
     * Override mouseDragged to account for the scale factor
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Calculate the UI scaling factor
        float scaleFactor = getScalingFactor();

        // Transform the mouse coordinates to account for scaling
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;
        double scaledMouseX = (mouseX - centerX) / scaleFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scaleFactor + centerY;

        // Also transform drag delta values
        double scaledDragX = dragX / scaleFactor;
        // Drag deltas are differences, so only the scale applies, without the centre offset.
        // Example: 3 px of real motion at scale 0.75 becomes 4 px in layout space.
        double scaledDragY = dragY / scaleFactor;

        // Forward to the parent implementation with transformed coordinates
        return super.m_7979_(scaledMouseX, scaledMouseY, button, scaledDragX, scaledDragY);
    }

    /**
     * Override mouseScrolled to account for the scale factor
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Calculate the UI scaling factor
        float scaleFactor = getScalingFactor();

        // Transform the mouse coordinates to account for scaling
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;
        // Same mapping as the other handlers, so the wheel reaches the widget actually under the
        // cursor.
        double scaledMouseX = (mouseX - centerX) / scaleFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scaleFactor + centerY;

        // Forward to the parent implementation with transformed coordinates
        return super.m_6050_(scaledMouseX, scaledMouseY, delta);
    }

    /**
     * Monster list widget
     */
    private class MonsterListWidget extends AbstractWidget {
        /**
         * Scrollable monster list. It holds its own copy of the entries, so it only changes
         * through updateEntries. scrollOffset is the index of the first visible entry.
         */
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private List<MonsterEntry> entries;
        private int scrollOffset = 0;
        private final int entryHeight;
        private boolean isDragging = false;

        public MonsterListWidget(int x, int y, int width, int height, List<MonsterEntry> entries) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.entries = new ArrayList<>(entries);
            // 24 px rows, so the 256 px list fits 256 / 24 = 10 whole rows.
            this.entryHeight = 24;
        }

        public void updateEntries(List<MonsterEntry> newEntries) {
            this.entries = new ArrayList<>(newEntries);
            // Every new list starts at the top, so an old offset can never point past the end.
            this.scrollOffset = 0;
        }

        /**
         * Helper method to get user-friendly mod name
         * @param modId The mod ID
         * @return The mod name if found, or the mod ID itself if not in loaded mods
         */
        public static String getModNameFromModId(String modId) {
            // Check if the mod is loaded
            if (ModList.get().isLoaded(modId)) {
                // Falls back to the raw ID when the mod is not loaded or has no container.
                ModContainer mod = ModList.get().getModContainerById(modId).orElse(null);
                if (mod != null) {
                    return mod.getModInfo().getDisplayName();
                }
            }

            // Not found, return the mod ID as a fallback
            return modId;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.m_280168_().m_85836_();

            // Draw the list background
            RenderSystem.setShaderTexture(0, TEXTURE);
            guiGraphics.m_280163_(TEXTURE, x, y, 0, 0, width, height, TEXTURE_WIDTH, TEXTURE_HEIGHT);

            // Draw monster entries
            int visibleEntries = height / entryHeight;
            int startIdx = scrollOffset;
            // Example: 40 entries at offset 30 draw indices 30 to 39. The min() stops short lists
            // from reading past the end.
            int endIdx = Math.min(startIdx + visibleEntries, entries.size());

            for (int i = startIdx; i < endIdx; i++) {
                MonsterEntry entry = entries.get(i);
                int entryY = y + (i - startIdx) * entryHeight;

                // Highlight selected entry
                boolean isSelected = entry == selectedMonster;
                // The hover test is given mouseX + 10, so the hover area runs from x − 10 to x +
                // width − 10, while clicks use x to x + width − 10.
                boolean isHovered = isMouseOverEntry(mouseX + 10, mouseY, entryY);

                if (isSelected) {
                    guiGraphics.m_280163_(TEXTURE, x + 2, entryY + 2, 0, 260, width - 10, entryHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);
                } else if (isHovered) {
                    guiGraphics.m_280163_(TEXTURE, x + 2, entryY + 2, 0, 290, width - 10, entryHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);
                }

                // Draw monster name
                Component displayName = entry.name();
                // Hiding rule for the row name. Partially discovered entries start hidden when
                // progression is on. Forced hiding then hides entries with no kills (kills system)
                // or no rank (ranks system) that are not partially discovered. Otherwise, turning
                // off the active system's hide option shows the name again.
                int textColor = 0;

                // Check if the entry should be obfuscated based on progression settings
                boolean shouldObfuscate = entry.entityType() != null && ClientProgressionData.isPartiallyDiscovered(entry.entityType()) && Config.enableProgressionSystem;
                if (Config.forceObfuscation && (("kills".equals(Config.progressionSystemType) &&
                        killCounts.getOrDefault(entry.entityType(), 0) == 0 &&
                        !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) ||
                        ("ranks".equals(Config.progressionSystemType) &&
                                ClientProgressionData.getRank(entry.entityType()).equals(""))) &&
                        !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) {
                    shouldObfuscate = true;
                } else if (("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                        ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
                    shouldObfuscate = false;
                }

                if (shouldObfuscate) {
                    displayName = Component.m_237115_("screen.araxers_bestiary.unknown");
                    textColor = 0x888888;  // Gray text for obfuscated names
                }

                // Check if the translated name is still the string of a translation key
                if (displayName.getString().contains(".")
                        && (!displayName.getString().contains(")") || !displayName.getString().contains(")"))) {
                    // Get the part after the last dot
                    String[] parts = displayName.getString().split("\\.");
                    // Fallback for untranslated keys: any name containing a dot and no ')' is cut
                    // to the text after its last dot and turned from snake_case into words, so
                    // 'entity.mod.cave_spider' becomes 'Cave Spider'.
                    String lastSegment = parts[parts.length - 1];

                    // Convert snake_case to Title Case
                    StringBuilder titleCase = new StringBuilder();
                    boolean capitalizeNext = true;

                    for (char c : lastSegment.toCharArray()) {
                        if (c == '_') {
                            titleCase.append(' ');
                            capitalizeNext = true;
                        } else if (capitalizeNext) {
                            titleCase.append(Character.toUpperCase(c));
                            capitalizeNext = false;
                        } else {
                            titleCase.append(c);
                        }
                    }
                    guiGraphics.m_280056_(f_96547_, titleCase.toString(), x + 5, entryY + 10, textColor, false);
                } else {
                    // If not a translation key, render the original
                    guiGraphics.m_280614_(f_96547_, displayName, x + 5, entryY + 10, textColor, false);
                }

                // Draw "new" indicator if the monster is newly discovered
                if (entry.entityType() != null && ClientProgressionData.isNewlyDiscovered(entry.entityType())) {
                    ModernBestiaryScreen.this.f_96547_.m_92852_(entry.name());
                    guiGraphics.m_280168_().m_85836_();

                    // Calculate text position
                    int textX = x + 2;
                    int textY = entryY + 2;

                    // Apply rotation and bounce animation
                    guiGraphics.m_280168_().m_252880_(textX, textY, 0);
                    // The rotation is applied at the anchor (x + 2, entryY + 2) and the bounce
                    // after it, so the text bobs along its own tilted axis rather than straight up
                    // and down.
                    guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(newTextRotation));
                    guiGraphics.m_280168_().m_252880_(0, newTextBounceOffset, 0);

                    // Draw the indicator text
                    guiGraphics.m_280056_(f_96547_, Component.m_237115_("screen.araxers_bestiary.new_indicator").getString(),
                            0, 0,
                            0xFFFF00, false); // Yellow color
                    // Balances the push above so the tilt does not carry over into later rows.
                    guiGraphics.m_280168_().m_85849_();
                }

                // Check if the mouse is hovering over the monster name before retrieving the mod name
                if (entry.entityType() != null) {
                    // The hover box uses the real name's width and the font line height, even when
                    // the row shows the unknown text.
                    int nameWidth = ModernBestiaryScreen.this.f_96547_.m_92852_(entry.name());
                    int nameX = x + 5;
                    int nameY = entryY + 10;

                    boolean isMouseOverName = mouseX >= nameX && mouseX <= nameX + nameWidth &&
                            mouseY >= nameY && mouseY <= nameY + ModernBestiaryScreen.this.f_96547_.f_92710_;

                    if (isMouseOverName) {
                        // Retrieve the entity's ResourceLocation
                        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entry.entityType());

                        // Ensure entityId is not null and extract the mod ID
                        if (entityId != null) {
                            String modId = entityId.m_135827_();
                            String modName = getModNameFromModId(modId); // Use the helper method to get mod name

                            // Render the mod name as a tooltip next to the monster's name
                            guiGraphics.m_280557_(
                                    ModernBestiaryScreen.this.f_96547_,
                                    Component.m_237113_(modName),
                                    mouseX, mouseY
                            );
                        }
                    }
                }

                // Draw kill count if available - only show if progression system is enabled
                if (entry.entityType() != null && killCounts.containsKey(entry.entityType()) && Config.enableProgressionSystem) {
                    // The kill column appears only for entries with a cached count — that is, only
                    // when a player existed at load time — and only with progression on.
                    int killCount = killCounts.getOrDefault(entry.entityType(), 0);
                    // Hiding follows the row-name rule above, with one difference: the final
                    // show-again step treats every system other than 'ranks' like the kills
                    // system.
                    boolean isRankSystem = "ranks".equals(Config.progressionSystemType);

                    // Check if the entry should be obfuscated based on progression settings
                    boolean shouldObfuscateKills = ClientProgressionData.isPartiallyDiscovered(entry.entityType()) && Config.enableProgressionSystem;
                    if (Config.forceObfuscation && (("kills".equals(Config.progressionSystemType) &&
                            killCounts.getOrDefault(entry.entityType(), 0) == 0 &&
                            !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) ||
                            ("ranks".equals(Config.progressionSystemType) &&
                                    ClientProgressionData.getRank(entry.entityType()).equals(""))) &&
                            !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) {
                        shouldObfuscateKills = true;
                    } else if ((isRankSystem && !Config.hideNoRankEntities) || (!isRankSystem && !Config.hideZeroKillEntities)) {
                        shouldObfuscateKills = false;
                    }

                    // Get translated "Sighted" text for comparison
                    String sightedText = Component.m_237115_("screen.araxers_bestiary.sighted").getString();

                    // The sighted label is compared by value below to choose the shadow and the
                    // tooltip, so it is fetched once per row in the current language.
                    String displayText;
                    if (isRankSystem) {
                        // For rank system, show rank or "Sighted" for partially discovered entities
                        if (shouldObfuscateKills) {
                            // Hidden rank cell: an entry with no rank that is not partially
                            // discovered shows the short unknown text; anything else shows the
                            // sighted label.
                            if (ClientProgressionData.getRank(entry.entityType()).equals("") && !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) {
                                displayText = Component.m_237115_("screen.araxers_bestiary.unknown_short").getString();
                            } else {
                                displayText = sightedText;
                            }
                            LOGGER.debug("Hiding rank for partially discovered entity {} (progression enabled)", entry.entityType().m_20675_());
                        } else {
                            // Show the rank for fully discovered entities
                            String rank = ClientProgressionData.getRank(entry.entityType());
                            displayText = rank;

                            // An empty rank on a shown entry falls back the same way as in the
                            // hidden case.
                            if (displayText == null || displayText.isEmpty()) {
                                if (ClientProgressionData.getRank(entry.entityType()).equals("") && !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) {
                                    displayText = Component.m_237115_("screen.araxers_bestiary.unknown_short").getString();
                                } else {
                                    displayText = sightedText;
                                }
                            }

                            LOGGER.debug("Displaying rank for entity {}: {}",
                                    entry.entityType().m_20675_(),
                                    rank);
                        }
                    } else {
                        // For kill system, show the unknown text for obfuscated entities
                        if (shouldObfuscateKills) {
                            displayText = Component.m_237115_("screen.araxers_bestiary.kills_unknown").getString();
                        } else {
                            displayText = Component.m_237110_("screen.araxers_bestiary.kills_count", killCount).getString();
                        }
                    }

                    // Set the text color based on kill count or rank
                    int killTextColor;

                    // Grey takes precedence over both colour schemes for hidden cells. The kills
                    // colours are tested top-down, so each band is only reachable when its
                    // threshold is lower than the one tested before it.
                    if (shouldObfuscateKills) {
                        killTextColor = 0x888888;  // Gray text for obfuscated entries
                    } else if (isRankSystem) {
                        // Use color based on the entity's rank when rank system is enabled

                        String rank = ClientProgressionData.getRank(entry.entityType());
                        killTextColor = switch (rank) {
                            case "S" -> 0xFFFF55;  // Gold/yellow
                            case "A" -> 0xFF15D3;  // Pink
                            case "B" -> 0xFF1355;  // Red
                            case "C" -> 0x04AAFF;  // Light blue
                            case "D" -> 0x55FF55;  // Light green
                            case "E" -> 0xEEEEEE;  // Light gray
                            default -> 0x888888;   // Gray for unknown
                        };
                    } else {
                        // Use kill count thresholds for color when kill system is enabled
                        if (killCount >= Config.lootChanceThreshold) {
                            killTextColor = 0x00AA00;  // Green for good discovery
                        } else if (killCount >= Config.lootIconThreshold) {
                            killTextColor = 0xFFFF00;  // Yellow for moderate discovery
                        } else if (killCount >= Config.spawnLocationThreshold) {
                            killTextColor = 0xFFA500;  // Orange for visible entities
                        } else {
                            killTextColor = 0xFF0000;  // Red for unknown entities
                        }
                    }

                    int countWidth = ModernBestiaryScreen.this.f_96547_.m_92895_(displayText);
                    // Right-aligned so the text ends 20 px before the list's right edge. Example:
                    // width 170 and text 30 px wide give countX = x + 120.
                    int countX = x + width - countWidth - 20;
                    int countY = entryY + 10;

                    // Draw kill count with appropriate color
                    if (!"kills".equals(Config.progressionSystemType) && !displayText.equals(sightedText) && !displayText.equals("?")) {
                        // Rank text (except special texts) is drawn with a shadow
                        guiGraphics.m_280488_(f_96547_, displayText,
                                countX, countY,
                                killTextColor);
                    } else {
                        // Kill counts and special texts are drawn without a shadow
                        guiGraphics.m_280056_(f_96547_, displayText,
                                countX, countY,
                                killTextColor, false);
                    }

                    // Show tooltip when hovering over the rank text
                    boolean isHoveringOverText = isRankSystem && mouseX >= countX &&
                            mouseX <= countX + f_96547_.m_92895_(displayText) &&
                            mouseY >= countY && mouseY <= countY + ModernBestiaryScreen.this.f_96547_.f_92710_;
                    // For real ranks the tooltip shows the kill count, and for the sighted label
                    // it shows the sighted hint. The hover box matches the drawn text.
                    if (isHoveringOverText) {
                        if (!displayText.equals(sightedText)) {
                            guiGraphics.m_280557_(
                                    ModernBestiaryScreen.this.f_96547_,
                                    Component.m_237110_("screen.araxers_bestiary.tooltip.kills", killCount),
                                    mouseX,
                                    mouseY
                            );
                        } else if (displayText.equals(sightedText)) {
                            guiGraphics.m_280557_(
                                    ModernBestiaryScreen.this.f_96547_,
                                    Component.m_237115_("screen.araxers_bestiary.tooltip.sighted"),
                                    mouseX,
                                    mouseY
                            );
                        }
                    }
                }
            }

            // Draw scroll indicator if needed
            if (entries.size() > visibleEntries) {
                // Scroll indicator
                int indicatorWidth = 6;
                // The track is 90% of the list height, centred in it: (int)(256 × 0.9) = 230 px
                // tall, starting 13 px down. The click and drag handlers recompute these same
                // numbers and must stay in step with them.
                int indicatorX = x + width - indicatorWidth - 2;
                int indicatorHeight = (int)(height * 0.9); // Size relative to list height
                int indicatorY = y + (height - indicatorHeight) / 2; // Center vertically

                // Draw scroll track
                guiGraphics.m_280163_(TEXTURE, indicatorX, indicatorY, 180, 160,
                        indicatorWidth, indicatorHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);

                // Calculate scroll thumb size and position
                float visibleRatio = (float) visibleEntries / entries.size();
                // Example: 40 entries with 10 visible gives 230 × 0.25 = 57 px of thumb. The thumb
                // is never shorter than 20 px.
                int thumbHeight = Math.max((int)(indicatorHeight * visibleRatio), 20); // Minimum size

                // Calculate thumb position based on scroll offset (with bounds checking)
                float scrollRatio = (float) scrollOffset / Math.max(1, entries.size() - visibleEntries);
                // max(1, …) keeps the divisor non-zero. At offset 30 of 40 entries the ratio is 1,
                // and the thumb touches the bottom.
                int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) * scrollRatio);

                // Check if mouse is hovering over the scrollbar
                boolean isHovering = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                        mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                // Draw scroll thumb with highlight effect when hovering or dragging
                int thumbColor = (isHovering || isDragging) ? 0xFFF6ECD1 : 0xFFE4C573;
                guiGraphics.m_280509_(indicatorX, thumbY, indicatorX + indicatorWidth, thumbY + thumbHeight, thumbColor);
            }

            guiGraphics.m_280168_().m_85849_();
        }

        /**
         * Half-open ranges, so two adjacent 24 px rows never both report hover.
         */
        private boolean isMouseOverEntry(int mouseX, int mouseY, int entryY) {
            return mouseX >= x && mouseX < x + width && mouseY >= entryY && mouseY < entryY + entryHeight;
        }

        /**
         * Scrollbar clicks are tested before row clicks, so pressing the track starts a drag
         * instead of selecting a row. Any point on the track starts dragging; the offset only
         * changes once the mouse moves.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Check if clicking on the scrollbar
            if (entries.size() > height / entryHeight) {
                int indicatorWidth = 6;
                int indicatorX = x + width - indicatorWidth - 2;
                int indicatorHeight = (int)(height * 0.9);
                int indicatorY = y + (height - indicatorHeight) / 2;

                // If clicking directly on scrollbar, start dragging
                if (mouseX >= indicatorX && mouseX < indicatorX + indicatorWidth &&
                        mouseY >= indicatorY && mouseY < indicatorY + indicatorHeight) {
                    isDragging = true;
                    return true;
                }
            }

            // Handle entry selection
            if (mouseX >= x && mouseX < x + width - 10 && mouseY >= y && mouseY < y + height) {
                // Rows stop 10 px short of the right edge, so the scrollbar strip never selects.
                // Example: a click 50 px below the top with offset 5 selects index 5 + 50 / 24 =
                // 7.
                int visibleEntries = height / entryHeight;
                int index = scrollOffset + (int) ((mouseY - y) / entryHeight);

                if (index >= 0 && index < entries.size()) {
                    selectMonster(entries.get(index));
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // The drag ends on any button release, even one outside the list.
            isDragging = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        /**
         * While dragging, the thumb follows the cursor: the ratio is 0 at or above the track and 1
         * at or below it.
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDragging && entries.size() > height / entryHeight) {
                int indicatorHeight = (int)(height * 0.9);
                int indicatorY = y + (height - indicatorHeight) / 2;

                // Calculate scroll position based on drag position
                float scrollRatio;
                if (mouseY < indicatorY) {
                    scrollRatio = 0;
                } else if (mouseY > indicatorY + indicatorHeight) {
                    scrollRatio = 1;
                } else {
                    scrollRatio = (float)(mouseY - indicatorY) / indicatorHeight;
                }

                // Apply scroll offset
                scrollOffset = (int)(scrollRatio * entries.size());
                // The ratio is scaled by the total count, then clamped to size − visible. With 40
                // entries, a ratio of 0.5 gives offset 20, and anything from 0.75 up clamps to 30.
                scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - height / entryHeight));
                return true;
            }

            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            // Check if mouse is over the list
            if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
                // No scrolling when everything fits; returning false passes the wheel event on.
                if (entries.size() <= height / entryHeight) return false;

                // The delta is cut to an int, so a wheel step of 1.0 moves one row up when
                // positive or down when negative, and a fraction below 1 moves nothing.
                scrollOffset -= (int) delta;
                scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - height / entryHeight));
                return true;
            }
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            narrationElementOutput.m_169146_(NarratedElementType.TITLE,
                    Component.m_237115_("narration.araxers_bestiary.monster_list"));
        }

        @Override
        public int m_252754_() {
            return x;
        }

        @Override
        public int m_252907_() {
            return y;
        }
    }

    /**
     * Entity View Widget
     */
    private class EntityViewWidget extends AbstractWidget {
        /**
         * Preview square that shows either the spinning model or the wrapped description text. It
         * owns one temporary entity at a time, and setEntity discards the previous one before
         * creating the next.
         */
        private final int x;
        private final int y;
        private final int size;
        private Entity renderedEntity;
        private MonsterEntry displayedMonster;

        private float rotationYaw = 0.0f;
        private float rotationPitch = 0.0f;
        /**
         * Degrees added per rendered frame, so the spin speed depends on the frame rate.
         */
        private float autoRotationSpeed = 1.0f;
        private boolean isDragging = false;
        private boolean isDraggingScrollbar = false;
        private int lastMouseX = 0;
        private int lastMouseY = 0;
        private boolean showDescription = false;
        private Button infoButton;
        private int descriptionScrollOffset = 0;
        private List<String> descriptionLines = new ArrayList<>();

        /**
         * Check if the current entity is a boss
         * @return true if the entity is a boss
         */
        private boolean isEntityBoss() {
            // The entry's boss flag is checked first; the class-based check runs only when that
            // flag is false. With no rendered entity this returns false, even for entries flagged
            // as boss.
            if (renderedEntity == null) {
                LOGGER.debug("isEntityBoss check failed: renderedEntity is null");
                return false;
            }

            // Get information directly from the entity type if available
            if (displayedMonster != null) {
                LOGGER.debug("isEntityBoss check for entity: {} with boss flag: {}",
                        displayedMonster.name(), displayedMonster.boss());

                if (displayedMonster.boss()) {
                    LOGGER.debug("Entity {} is a boss according to MonsterEntry", displayedMonster.name());
                    return true;
                }
            } else {
                LOGGER.debug("isEntityBoss check failed: displayedMonster is null");
            }

            // If we can't get the information from our monster, check the entity itself
            boolean hasBossBar = hasBossBar(renderedEntity);
            LOGGER.debug("Entity {} {} a boss bar", renderedEntity.m_6095_().m_20676_().getString(),
                    hasBossBar ? "has" : "does not have");

            return hasBossBar;
        }

        /**
         * Class-based boss check, used by both the preview and the '#' boss filter. The vanilla
         * boss classes match directly. Other entities match if their class declares an interface
         * named Provider nested in a class named BossEvent, or if a declared interface's full
         * name, its enclosing class's simple name, the lowercased class simple name or the type id
         * contains 'boss'.
         */
        public static boolean hasBossBar(Entity entity) {
            // Vanilla bosses
            if (
                    entity instanceof EnderDragon ||
                    entity instanceof WitherBoss ||
                    entity instanceof ElderGuardian ||
                    entity instanceof Warden) {
                return true;
            }

            try {
                // Check if the entity implements the BossEvent$Provider interface
                for (Class<?> iface : entity.getClass().getInterfaces()) {
                    Class<?> enclosingClass = iface.getEnclosingClass();
                    if (enclosingClass != null && enclosingClass.getSimpleName().equals("BossEvent")) {
                        if (iface.getSimpleName().equals("Provider")) {
                            return true;
                        }
                    }

                    // Also check for interfaces that might indicate a boss
                    if (iface.getName().contains("boss")) {
                        // getName() includes the package, so a package path containing 'boss' also
                        // matches. Interface names are compared without lowercasing.
                        return true;
                    }

                    // Check if interface is nested in a boss-related class
                    if (enclosingClass != null && enclosingClass.getSimpleName().contains("boss")) {
                        return true;
                    }
                }

                // Check the entity class name
                String entityClassName = entity.getClass().getSimpleName().toLowerCase();
                if (entityClassName.contains("boss")) {
                    return true;
                }

                // Check the entity type id
                EntityType<?> type = entity.m_6095_();
                String entityId = EntityType.m_20613_(type).m_135815_();
                if (entityId.contains("boss")) {
                    return true;
                }

            } catch (Exception e) {
                // Silently ignore any reflection errors
            }

            return false;
        }

        public EntityViewWidget(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            // Only the width is kept, so the view is treated as a square of that size.
            this.size = width;

            // Create info button
            this.infoButton = new Button.Builder(
                    Component.m_237113_("i"),
                    button -> {
                        showDescription = !showDescription;
                    }
            )
                    .m_252794_(0, 0) // Position will be set in render
                    .m_253046_(20, 20)
                    .m_253136_();
            // render shows and positions the button each frame while the entry has a visible
            // description; until then it stays hidden.
            this.infoButton.f_93624_ = false; // Initially hidden
            // Added to the screen from inside the constructor, so the button is in the screen's
            // widget list before this view is.
            ModernBestiaryScreen.this.m_142416_(this.infoButton);
        }

        public void setEntity(EntityType<?> entityType, MonsterEntry monster) {
            // The previous entity is discarded first, so only one temporary entity exists at a
            // time. The description state is reset so a new entry opens on the model.
            disposeRenderedEntity();
            this.displayedMonster = monster;
            this.showDescription = false;
            this.descriptionScrollOffset = 0;
            this.descriptionLines.clear();

            // Create entity for display if needed and available
            if (entityType != null) {
                try {
                    Level level = Minecraft.m_91087_().f_91073_;
                    if (level != null) {
                        // If creation fails, the error is logged and the view shows the no-preview
                        // text instead.
                        renderedEntity = entityType.m_20615_(level);
                        LOGGER.debug("Created entity for rendering: {}", entityType.m_20675_());
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to create entity for rendering: {}", e.getMessage());
                }
            }
        }

        private void disposeRenderedEntity() {
            if (renderedEntity != null) {
                try {
                    renderedEntity.m_142687_(Entity.RemovalReason.DISCARDED);
                    LOGGER.debug("Disposed entity: {}", renderedEntity.m_7755_().getString());
                    renderedEntity = null;
                } catch (Exception e) {
                    LOGGER.error("Failed to dispose entity: {}", e.getMessage());
                }
            }
        }

        private void renderDescription(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            // Wraps and draws the description inside the view with 10 px padding. The lines are
            // cached in descriptionLines and rebuilt whenever rejoining them with single spaces no
            // longer gives the description; a rebuild also resets scrolling to the top.
            if (displayedMonster != null && displayedMonster.description() != null && !displayedMonster.description().getString().isEmpty()) {
                int padding = 10;
                int x = this.x + padding;
                int y = this.y + padding;
                int textWidth = size - (padding * 2);
                int lineHeight = f_96547_.f_92710_ + 2;
                // Only whole lines count: the inner 130 px height is divided by the line height,
                // which is the font height + 2.
                int maxLines = (size - (padding * 2)) / lineHeight;

                // Update description lines if needed
                if (descriptionLines.isEmpty() || !displayedMonster.description().getString().equals(String.join(" ", descriptionLines))) {
                    descriptionScrollOffset = 0; // Reset scroll when description changes
                    String description = displayedMonster.description().getString();
                    descriptionLines.clear();

                    String[] words = description.split(" ");
                    StringBuilder currentLine = new StringBuilder();

                    for (String word : words) {
                        // Greedy wrap on single spaces: a word joins the current line while the
                        // measured width stays under 130 px. A word that is too wide on its own
                        // still gets its own line and is not broken.
                        if (f_96547_.m_92895_(currentLine + " " + word) < textWidth) {
                            if (currentLine.length() > 0) {
                                currentLine.append(" ");
                            }
                            currentLine.append(word);
                        } else {
                            if (currentLine.length() > 0) {
                                descriptionLines.add(currentLine.toString());
                                // The line is full: flush it and start the next line with this
                                // word.
                                currentLine = new StringBuilder(word);
                            } else {
                                descriptionLines.add(word);
                            }
                        }
                    }
                    if (currentLine.length() > 0) {
                        // Flush the final partial line.
                        descriptionLines.add(currentLine.toString());
                    }
                }

                // Ensure scroll offset is valid
                int maxScroll = Math.max(0, descriptionLines.size() - maxLines);
                // Clamped in case the text got shorter since the last scroll.
                descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, maxScroll));

                // Render visible lines
                for (int i = 0; i < maxLines && i + descriptionScrollOffset < descriptionLines.size(); i++) {
                    guiGraphics.m_280056_(f_96547_, descriptionLines.get(i + descriptionScrollOffset), x, y + (i * lineHeight), 0x000000, false);
                }

                // Draw scroll indicator if needed
                if (descriptionLines.size() > maxLines) {
                    int indicatorWidth = 6;
                    int indicatorX = this.x + size - indicatorWidth - 4;
                    int indicatorHeight = size - (padding * 2);
                    int indicatorY = this.y + padding;

                    // Draw scroll track
                    guiGraphics.m_280163_(TEXTURE, indicatorX, indicatorY, 180, 160,
                            indicatorWidth, indicatorHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);

                    // Calculate thumb size and position
                    float visibleRatio = (float) maxLines / descriptionLines.size();
                    // The thumb is at least 20 px tall. This block only runs when there are more
                    // lines than maxLines, so the divisor in the next line is at least 1.
                    int thumbHeight = Math.max(20, (int)(indicatorHeight * visibleRatio));
                    int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) *
                            ((float) descriptionScrollOffset / (descriptionLines.size() - maxLines)));

                    // Check if mouse is hovering over the scrollbar
                    boolean isHovering = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                    // Draw scroll thumb with highlight effect when hovering or dragging
                    int thumbColor = (isHovering || isDraggingScrollbar) ? 0xFFF6ECD1 : 0xFFE4C573;
                    guiGraphics.m_280509_(indicatorX, thumbY, indicatorX + indicatorWidth, thumbY + thumbHeight, thumbColor);
                }
            } else {
                String noDescriptionText = "No description available";
                guiGraphics.m_280137_(f_96547_, noDescriptionText, this.x + size / 2, this.y + size / 2, 0x000000);
            }
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.m_280168_().m_85836_();

            // Draw the entity view background (always visible)
            RenderSystem.setShaderTexture(0, TEXTURE);
            guiGraphics.m_280163_(TEXTURE, x, y, 180, 0, size, size, TEXTURE_WIDTH, TEXTURE_HEIGHT);

            // Draw monster name with potential [Boss] prefix (always visible)
            if (displayedMonster != null) {
                Component monsterName = displayedMonster.name();

                // Check if the entry should be obfuscated based on progression settings
                boolean shouldObfuscate = false;

                // First check if the entity is partially discovered
                if (displayedMonster.entityType() != null) {
                    // Name hiding in the preview: partially discovered entries start hidden when
                    // progression is on. Forced hiding adds entries with no kills or no rank that
                    // are not already hidden. Turning off the active system's hide option shows
                    // the name again.
                    shouldObfuscate = ClientProgressionData.isPartiallyDiscovered(displayedMonster.entityType()) && Config.enableProgressionSystem;
                }

                // Then apply progression-specific obfuscation rules
                if (Config.forceObfuscation && (("kills".equals(Config.progressionSystemType) &&
                        killCounts.getOrDefault(displayedMonster.entityType(), 0) == 0 &&
                        !ClientProgressionData.isPartiallyDiscovered(displayedMonster.entityType())) ||
                        ("ranks".equals(Config.progressionSystemType) &&
                                ClientProgressionData.getRank(displayedMonster.entityType()).equals(""))) &&
                        !shouldObfuscate) {
                    shouldObfuscate = true;
                } else if (("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                        ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
                    shouldObfuscate = false;
                }

                if (shouldObfuscate) {
                    // A literal '???' rather than a translation key, unlike the unknown text in
                    // the list.
                    monsterName = Component.m_237113_("???");
                }

                LOGGER.debug("Rendering entity name for: {}", monsterName);
                // The [Boss] prefix is skipped for obfuscated entries unless the progression system is enabled
                boolean shouldShowBoss = !shouldObfuscate || Config.enableProgressionSystem;
                // Because of short-circuiting, isEntityBoss is not called when shouldShowBoss is
                // false. Hidden names get the boss prefix only when progression is on.
                boolean isBoss = shouldShowBoss && isEntityBoss();
                LOGGER.debug("isEntityBoss() returned: {} for entity: {}", isBoss, monsterName);

                if (isBoss) {
                    monsterName = Component.m_237115_("screen.araxers_bestiary.boss_prefix").m_7220_(monsterName);
                    LOGGER.debug("Added [Boss] prefix to entity name: {}", monsterName);
                } else {
                    LOGGER.debug("Entity is not a boss, no prefix added: {}", monsterName);
                }

                int nameYOffset = 15;
                int nameWidth = ModernBestiaryScreen.this.f_96547_.m_92852_(monsterName);
                // Centred on the view. Example: size 150 and a 60 px name give nameX = x + 75 − 30
                // = x + 45.
                int nameX = x + (size / 2) - (nameWidth / 2);
                int nameColor = shouldObfuscate ? 0x888888 : 0x000000;  // Gray text for obfuscated entries

                // Check if the translated name is still the string of a translation key
                if (monsterName.getString().contains(".")
                        && (!monsterName.getString().contains(")") || !monsterName.getString().contains(")"))) {
                    // Get the part after the last dot
                    String[] parts = monsterName.getString().split("\\.");
                    // The same untranslated-key fallback as the list rows.
                    String lastSegment = parts[parts.length - 1];

                    // Convert snake_case to Title Case
                    StringBuilder titleCase = new StringBuilder();
                    boolean capitalizeNext = true;

                    for (char c : lastSegment.toCharArray()) {
                        if (c == '_') {
                            titleCase.append(' ');
                            capitalizeNext = true;
                        } else if (capitalizeNext) {
                            titleCase.append(Character.toUpperCase(c));
                            capitalizeNext = false;
                        } else {
                            titleCase.append(c);
                        }
                    }

                    // Draw the title-cased text
                    guiGraphics.m_280056_(f_96547_, titleCase.toString(), nameX, y - nameYOffset, nameColor, false);
                } else {
                    // If not a translation key, render the original
                    guiGraphics.m_280614_(f_96547_, monsterName, nameX, y - nameYOffset, nameColor, false);
                }

                // Calculate if info button should be shown
                boolean hasDescription = displayedMonster.description() != null && !displayedMonster.description().getString().isEmpty();
                // With progression off, every entry counts as fully discovered.
                boolean isFullyDiscovered = !Config.enableProgressionSystem ||
                        ClientProgressionData.shouldShowDescription(displayedMonster.entityType());
                boolean shouldShowInfo = hasDescription && isFullyDiscovered;

                // Update info button position and visibility
                infoButton.f_93624_ = shouldShowInfo;
                if (shouldShowInfo) {
                    int buttonSpacing = 5;
                    int buttonX = nameX + nameWidth + buttonSpacing;
                    // Vertically centres the 20 px button on the name line, 5 px to the right of
                    // the name.
                    int buttonY = y - nameYOffset - (20 - f_96547_.f_92710_) / 2;
                    infoButton.m_252865_(buttonX);
                    infoButton.m_253211_(buttonY);
                }
            } else {
                // Hide info button if no monster is selected
                infoButton.f_93624_ = false;
            }

            // Check if the description may be shown based on progression settings
            boolean shouldShowRank = !Config.enableProgressionSystem ||
                    (displayedMonster != null && displayedMonster.entityType() != null &&
                            ClientProgressionData.shouldShowDescription(displayedMonster.entityType()));

            // If description should be shown, render it directly instead of the entity
            if (showDescription && displayedMonster != null && shouldShowRank) {
                // The description replaces the model only while the toggle is on and the
                // description is allowed. If the toggle is on but the check fails, the model is
                // drawn instead.
                renderDescription(guiGraphics, mouseX, mouseY);
            } else {
                // Otherwise render the entity
                // Auto-rotate if not being manually controlled
                if (!isDragging && renderedEntity != null) {
                    // The spin pauses while the user drags, and the yaw wraps so it stays near 0
                    // to 360.
                    rotationYaw += autoRotationSpeed;
                    if (rotationYaw > 360) {
                        rotationYaw -= 360;
                    }
                }

                // Render the entity if we have one
                if (renderedEntity != null) {
                    int entityScale = 30; // Base scale for entity rendering
                    // The model origin sits at the horizontal centre, two thirds of the way down
                    // the 150 px view (150 / 1.5 = 100).
                    renderEntity(guiGraphics, x + size / 2, y + Math.round(size / 1.5f),
                            entityScale, rotationYaw, rotationPitch);
                } else if (selectedMonster != null) {
                    // Show "No preview available" message
                    String noPreviewText = Component.m_237115_("screen.araxers_bestiary.no_preview").getString();
                    guiGraphics.m_280137_(f_96547_, noPreviewText, x + size / 2, y + size / 2, 0xFFFFFF);
                }
            }

            guiGraphics.m_280168_().m_85849_();
        }

        /**
         * Draws the model with the scale from getScaleFactorForEntity and the given yaw and pitch.
         * It pushes and pops its own pose, so the transforms below do not reach later widgets.
         */
        private void renderEntity(GuiGraphics guiGraphics, int x, int y, int scale, float yaw, float pitch) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_85837_(x, y, 1050.0);
            guiGraphics.m_280168_().m_85841_(1.0F, 1.0F, -1.0F);

            // Calculate a scale factor based on entity size
            float entityScaleFactor = getScaleFactorForEntity(renderedEntity);
            float adjustedScale = scale * entityScaleFactor;

            // Example: base 30 with factor 1.225 gives a scale of about 36.75.
            guiGraphics.m_280168_().m_85841_(adjustedScale, adjustedScale, adjustedScale);
            guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180.0F));
            // The rotations apply in order — the fixed 180° turn, then yaw, then pitch — each in
            // the frame left by the previous one.
            guiGraphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yaw));
            guiGraphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(pitch));

            EntityRenderDispatcher entityRenderDispatcher = Minecraft.m_91087_().m_91290_();
            entityRenderDispatcher.m_114468_(false);

            // Check if the entity is partially discovered or fully discovered
            boolean isPartiallyDiscovered = false;
            if (selectedMonster != null && selectedMonster.entityType() != null) {
                // Silhouette rule: partially discovered entries with progression on, plus the
                // forced-hiding case, are drawn dark. Turning off the active system's hide option
                // draws them normally. The partial check reads selectedMonster and the forced
                // check reads displayedMonster; selectMonster sets both to the same entry.
                isPartiallyDiscovered = ClientProgressionData.isPartiallyDiscovered(selectedMonster.entityType()) &&
                        Config.enableProgressionSystem;

                // Check if the entry should be obfuscated based on progression settings
                if (Config.forceObfuscation && (("kills".equals(Config.progressionSystemType) &&
                        killCounts.getOrDefault(displayedMonster.entityType(), 0) == 0 &&
                        !ClientProgressionData.isPartiallyDiscovered(displayedMonster.entityType())) ||
                        ("ranks".equals(Config.progressionSystemType) &&
                                ClientProgressionData.getRank(displayedMonster.entityType()).equals(""))) &&
                        !isPartiallyDiscovered) {
                    isPartiallyDiscovered = true;
                } else if (("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                        ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
                    isPartiallyDiscovered = false;
                }
            }

            // Render the entity with the buffer source
            MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();

            // Render partially discovered entities as a dark silhouette
            if (isPartiallyDiscovered) {
                // Shader colour is global render state. Black at 80% alpha tints everything drawn
                // until it is reset below.
                RenderSystem.setShaderColor(0.0F, 0.0F, 0.0F, 0.8F);
            }

            RenderSystem.runAsFancy(() -> {
                entityRenderDispatcher.m_114384_(renderedEntity, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F,
                        guiGraphics.m_280168_(), buffer, 15728880);
            });

            buffer.m_109911_();

            // Reset color
            if (isPartiallyDiscovered) {
                // This reset is required, or every later GUI draw stays dark.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            guiGraphics.m_280168_().m_85849_();
            entityRenderDispatcher.m_114468_(true);
        }

        private float getScaleFactorForEntity(Entity entity) {
            // Default scale factor
            float baseScaleFactor = 1.0f;

            try {
                // Calculate scale factor based on entity dimensions
                float entityWidth = entity.m_20205_();
                float entityHeight = entity.m_20206_();
                // Worked values for the largest dimension s: s = 1 or 2 gives 2/s² ≥ 0.35, which
                // is clamped to 0.35 and multiplied by 3.5 to give 1.225. s = 3 gives 0.222 × 3.5
                // ≈ 0.78. s = 5 gives 0.08, raised to 0.1 × 3.5 = 0.35. A zero size gives
                // infinity, which the clamp turns into 0.35.
                float entitySize = Math.max(entityWidth, entityHeight);

                // Inverse relationship: smaller entities get bigger scales
                float dynamicScale = 1.0f / (entitySize * entitySize);

                // Normalize with a target size
                float normalizedScale = dynamicScale * 2.0f;

                // Cap the scale between min and max values
                float min = 0.1f;
                float max = 0.35f;

                // Very large entities are scaled down further to fit the view
                if (entitySize > 16 ) {
                    // Above 16 the ×3.5 step is not applied. Example: s = 20 gives bigScale 1.5
                    // and 2/400 × 1.5 = 0.0075, raised to the floor 0.1 × 1.5 = 0.15.
                    float bigScale = 30f / entitySize;  // Scale to fit view
                    normalizedScale *= bigScale;
                    return Math.min(Math.max(normalizedScale, min * bigScale), max);
                } else {
                    // Normal entities get the clamped scale enlarged by 3.5
                    return Math.min(Math.max(normalizedScale, min), max) * 3.5f;
                }
            } catch (Exception e) {
                // If we can't determine size, use a default value
                LOGGER.debug("Could not determine size for entity, using default scale. Error: {}", e.getMessage());
                // 0.35 equals the normal-size cap without the ×3.5 step.
                return baseScaleFactor * 0.35f;
            }
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Clicks inside the view are always consumed: in description mode they drive the
            // scrollbar, otherwise they start rotating the model.
            if (mouseX >= this.x && mouseX < this.x + this.size && mouseY >= this.y && mouseY < this.y + this.size) {
                if (showDescription) {
                    // Handle scrollbar interactions in description view
                    int padding = 10;
                    int lineHeight = f_96547_.f_92710_ + 2;
                    int maxLines = (size - (padding * 2)) / lineHeight;

                    if (descriptionLines.size() > maxLines) {
                        int indicatorWidth = 6;
                        int indicatorX = x + size - indicatorWidth - 4;
                        int indicatorHeight = size - (padding * 2);
                        int indicatorY = y + padding;

                        // Calculate thumb position
                        float visibleRatio = (float) maxLines / descriptionLines.size();
                        int thumbHeight = Math.max(20, (int)(indicatorHeight * visibleRatio));
                        float scrollRatio = (float) descriptionScrollOffset / Math.max(1, descriptionLines.size() - maxLines);
                        int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) * scrollRatio);

                        // Check if clicking on scrollbar
                        boolean isOnThumb = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                                mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                        boolean isOnTrack = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                                mouseY >= indicatorY && mouseY <= indicatorY + indicatorHeight;

                        if (isOnThumb) {
                            isDraggingScrollbar = true;
                            return true;
                        } else if (isOnTrack) {
                            // Jump to clicked position
                            float clickRatio = (float)(mouseY - indicatorY) / indicatorHeight;
                            // A track click jumps in proportion. Example: with 8 extra lines, a
                            // click halfway down gives offset 4.
                            descriptionScrollOffset = (int)(clickRatio * (descriptionLines.size() - maxLines));
                            descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, descriptionLines.size() - maxLines));
                            return true;
                        }
                    }
                    return true; // Return true even if no scrollbar interaction to prevent entity rotation
                } else {
                    // Start entity rotation
                    isDragging = true;
                    // Start point for the drag deltas. The cast to int drops sub-pixel motion.
                    lastMouseX = (int) mouseX;
                    lastMouseY = (int) mouseY;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            isDragging = false;
            isDraggingScrollbar = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDragging && renderedEntity != null) {
                // Update rotation based on drag
                rotationYaw += (float) (mouseX - lastMouseX) * 1.0f;
                // Yaw above turns 1° per pixel moved sideways, and pitch turns 0.5° per pixel
                // moved vertically; pitch is then clamped to ±30°.
                rotationPitch += (float) (mouseY - lastMouseY) * 0.5f;

                // Limit pitch rotation to avoid flipping
                if (rotationPitch > 30.0f) rotationPitch = 30.0f;
                if (rotationPitch < -30.0f) rotationPitch = -30.0f;

                lastMouseX = (int) mouseX;
                lastMouseY = (int) mouseY;
                return true;
            } else if (isDraggingScrollbar && showDescription) {
                int padding = 10;
                int lineHeight = f_96547_.f_92710_ + 2;
                int maxLines = (size - (padding * 2)) / lineHeight;

                if (descriptionLines.size() > maxLines) {
                    int indicatorHeight = size - (padding * 2);
                    int indicatorY = y + padding;

                    // Calculate scroll position based on drag position
                    float scrollRatio;
                    if (mouseY < indicatorY) {
                        scrollRatio = 0;
                    } else if (mouseY > indicatorY + indicatorHeight) {
                        scrollRatio = 1;
                    } else {
                        scrollRatio = (float)(mouseY - indicatorY) / indicatorHeight;
                    }

                    // The same mapping as the track click: the ratio scales the scrollable range,
                    // then the clamp keeps the offset in bounds.
                    descriptionScrollOffset = (int)(scrollRatio * (descriptionLines.size() - maxLines));
                    descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, descriptionLines.size() - maxLines));
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (showDescription && mouseX >= this.x && mouseX < this.x + this.size && mouseY >= this.y && mouseY < this.y + this.size) {
                int padding = 10;
                int lineHeight = f_96547_.f_92710_ + 2;
                int maxLines = (size - (padding * 2)) / lineHeight;

                if (descriptionLines.size() > maxLines) {
                    // The delta is cut to an int, so the offset moves one line per 1.0 step.
                    descriptionScrollOffset -= (int) delta;
                    int maxScroll = Math.max(0, descriptionLines.size() - maxLines);
                    descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, maxScroll));
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            narrationElementOutput.m_169146_(NarratedElementType.TITLE,
                    Component.m_237115_("narration.araxers_bestiary.entity_view"));
        }
    }

    /**
     * Info Panel Widget containing Attributes, Loot and Spawn Locations tabs
     */
    private class InfoPanel extends AbstractWidget {
        /**
         * Panel under the preview that shows the current tab. It keeps separate scroll offsets and
         * drag flags for locations (counted in lines) and loot (counted in rows); both reset when
         * the monster changes.
         */
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private MonsterEntry monster;
        private int spawnLocationsScrollOffset = 0;
        private int lootItemsScrollOffset = 0;
        private boolean isDragging = false;
        private boolean isDraggingLoot = false;

        public InfoPanel(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public void setMonster(MonsterEntry monster) {
            this.monster = monster;
            spawnLocationsScrollOffset = 0;
            lootItemsScrollOffset = 0;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.m_280168_().m_85836_();

            // Draw info panel background
            RenderSystem.setShaderTexture(0, TEXTURE);
            guiGraphics.m_280163_(TEXTURE, x, y, 340, 0, width, height, TEXTURE_WIDTH, TEXTURE_HEIGHT);

            // Content padding
            int contentPadding = 10;
            int contentX = x + contentPadding;
            // contentY is the top edge of every tab. The mouse handlers use y + 10 for the same
            // edge, so the padding must match.
            int contentY = y + contentPadding;

            // If no monster is selected, don't draw tabs or content
            if (monster == null) {
                String message = "Select a monster to view details";
                guiGraphics.m_280056_(f_96547_, message, x, y + height / 2, 0, false);
                guiGraphics.m_280168_().m_85849_();
                return;
            }

            // Check if the entry should be hidden - only if progression is enabled
            boolean shouldShowContent = false;
            boolean isPartiallyDiscovered = false;
            if (monster.entityType() != null) {
                isPartiallyDiscovered = ClientProgressionData.isPartiallyDiscovered(monster.entityType());
            }

            if (Config.forceObfuscation && ((Config.enableProgressionSystem && "kills".equals(Config.progressionSystemType) &&
                    killCounts.getOrDefault(monster.entityType(), 0) == 0 &&
                    !isPartiallyDiscovered) ||
                    (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType) &&
                            ClientProgressionData.getRank(monster.entityType()).equals(""))) &&
                    !isPartiallyDiscovered) {
                shouldShowContent = false;
            } else if (!isPartiallyDiscovered || !Config.enableProgressionSystem ||
                    ("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                    ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
                shouldShowContent = true;
            }

            // This uses the same show rule as the tab buttons. With progression on and the rule
            // failing, only the background is drawn.
            if (Config.enableProgressionSystem && !shouldShowContent) {
                guiGraphics.m_280168_().m_85849_();
                return;
            }

            // Get kill count for the selected monster
            int killCount = 0;
            // The count stays 0 unless progression is on and a count was cached.
            if (monster.entityType() != null && killCounts.containsKey(monster.entityType()) && Config.enableProgressionSystem) {
                killCount = killCounts.getOrDefault(monster.entityType(), 0);
            }

            // Tab contents start at the panel's left edge
            switch (currentTab) {
                case ATTRIBUTES:
                    // Tabs start at the panel's x; the padded contentX is not passed on.
                    renderAttributesTab(guiGraphics, mouseX, mouseY, x, contentY, killCount);
                    break;
                case LOCATIONS:
                    renderLocationsTab(guiGraphics, mouseX, mouseY, x, contentY, killCount);
                    break;
                case LOOT:
                    renderLootTab(guiGraphics, mouseX, mouseY, x, contentY, killCount);
                    break;
            }

            guiGraphics.m_280168_().m_85849_();
        }

        private void renderAttributesTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int contentX, int contentY, int killCount) {
            // Rows sit 15 px apart from contentY: health, damage, then either the locked message
            // or knockback, armor, toughness, speed and experience.
            int currentY = contentY;

            // Check if we should hide advanced attributes based on progression settings
            boolean hideAdvancedAttributes = Config.enableProgressionSystem && (monster.entityType() == null ||
                    !ClientProgressionData.shouldShowAdvancedAttributes(monster.entityType()));

            // Health - Always show this
            int health = monster.health();
            int healthY = currentY;
            guiGraphics.m_280056_(f_96547_, Component.m_237115_("screen.araxers_bestiary.stats.health").getString(), contentX, healthY, 0, false);

            // Calculate position for hearts
            int textWidth = f_96547_.m_92895_(Component.m_237115_("screen.araxers_bestiary.stats.health").getString());

            // Draw hearts
            if (health <= 20) {
                int heartWidth = 9;
                int heartHeight = 9;
                int heartSpacing = 1; // 1 pixel spacing between hearts
                ResourceLocation iconsTexture = new ResourceLocation("minecraft", "textures/gui/icons.png");

                // Calculate how many full hearts and half hearts to display
                int fullHearts = health / 2;
                // Two points per heart over ten slots. Example: 15 health gives 7 full hearts plus
                // a half in the eighth slot. Above 20, the number is printed instead.
                boolean hasHalfHeart = health % 2 == 1;

                // Calculate the hearts area boundaries for hover detection
                int heartsStartX = contentX + textWidth;
                // The hover area spans all ten slots, 10 × 10 = 100 px, whatever the health value.
                int heartsEndX = heartsStartX + (10 * (heartWidth + heartSpacing));

                // Draw empty hearts background (10 hearts)
                for (int i = 0; i < 10; i++) {
                    int heartX = contentX + textWidth + i * (heartWidth + heartSpacing);
                    guiGraphics.m_280163_(iconsTexture, heartX, healthY, 16, 0, heartWidth, heartHeight, 256, 256);
                }

                // Draw full hearts
                for (int i = 0; i < fullHearts; i++) {
                    int heartX = contentX + textWidth + i * (heartWidth + heartSpacing);
                    guiGraphics.m_280163_(iconsTexture, heartX, healthY, 52, 0, heartWidth, heartHeight, 256, 256);
                }

                // Draw half heart
                if (hasHalfHeart) {
                    int heartX = contentX + textWidth + fullHearts * (heartWidth + heartSpacing);
                    guiGraphics.m_280163_(iconsTexture, heartX, healthY, 61, 0, heartWidth, heartHeight, 256, 256);
                }

                // Check if hovering over hearts area
                if (mouseX >= heartsStartX && mouseX <= heartsEndX && mouseY >= healthY && mouseY <= healthY + heartHeight) {
                    // Create hover text area and show tooltip
                    guiGraphics.m_280557_(f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.health", health), mouseX, mouseY);
                }
            } else {
                // If health is more than can be shown with hearts, use number
                guiGraphics.m_280056_(f_96547_, String.valueOf(health), contentX + textWidth, healthY, 0, false);
            }

            // Add damage to the row below health
            int damageY = contentY + 15;
            String damageText = Component.m_237115_("screen.araxers_bestiary.stats.damage").getString() + monster.damage();
            guiGraphics.m_280056_(f_96547_, damageText, contentX, damageY, 0, false);

            // If advanced attributes are hidden, show a message and exit early
            if (hideAdvancedAttributes) {
                // Show message that stats are hidden
                guiGraphics.m_280056_(f_96547_,
                        Component.m_237115_("screen.araxers_bestiary.stats.advanced_locked").getString(),
                        contentX, contentY + 30, 0xFF0000, false);

                // Show hint based on which progression type is enabled
                if ("kills".equals(Config.progressionSystemType)) {
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237110_("screen.araxers_bestiary.stats.need_kills", Config.advancedAttributesThreshold).getString(),
                            contentX, contentY + 45, 0xFF0000, false);
                } else {
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237110_("screen.araxers_bestiary.stats.need_rank", Config.advancedAttributesRank).getString(),
                            contentX, contentY + 45, 0xFF0000, false);
                }
                return;
            }

            // Knockback Resistance as percentage
            int knockbackY = contentY + 30;
            // The value is multiplied by 100 for the percent format, e.g. 0.6 becomes 60.
            String knockbackString = Component.m_237110_("screen.araxers_bestiary.stats.knockback_resistance",
                    monster.knockbackResistance() * 100).getString();
            guiGraphics.m_280056_(f_96547_,
                    knockbackString,
                    contentX, knockbackY, 0, false);

            // Show armor with proper icons if needed
            int armor = monster.armor();
            int armorY = contentY + 45;
            guiGraphics.m_280056_(f_96547_, Component.m_237115_("screen.araxers_bestiary.stats.armor").getString(),
                    contentX, armorY, 0, false);

            // Calculate for armor icons
            int armorTextWidth = f_96547_.m_92895_(Component.m_237115_("screen.araxers_bestiary.stats.armor").getString());

            // Draw armor icons
            if (armor <= 20) {
                int armorIconWidth = 9;
                int armorIconHeight = 9;
                int armorIconSpacing = 1;
                ResourceLocation iconsTexture = new ResourceLocation("minecraft", "textures/gui/icons.png");

                // Calculate how many full armor pieces and half armor pieces to display
                int fullArmor = armor / 2;
                // The same two-points-per-icon rule as the hearts: 7 armor gives 3 full icons and
                // a half.
                boolean hasHalfArmor = armor % 2 == 1;

                // Calculate the armor area boundaries for hover detection
                int armorStartX = contentX + armorTextWidth;
                int armorEndX = armorStartX + (10 * (armorIconWidth + armorIconSpacing));

                // Draw empty armor background (10 armor icons)
                for (int i = 0; i < 10; i++) {
                    int armorX = contentX + armorTextWidth + i * (armorIconWidth + armorIconSpacing);
                    guiGraphics.m_280163_(iconsTexture, armorX, armorY, 16, 9, armorIconWidth, armorIconHeight, 256, 256);
                }

                // Draw full armor
                for (int i = 0; i < fullArmor; i++) {
                    int armorX = contentX + armorTextWidth + i * (armorIconWidth + armorIconSpacing);
                    guiGraphics.m_280163_(iconsTexture, armorX, armorY, 34, 9, armorIconWidth, armorIconHeight, 256, 256);
                }

                // Draw half armor
                if (hasHalfArmor) {
                    int armorX = contentX + armorTextWidth + fullArmor * (armorIconWidth + armorIconSpacing);
                    guiGraphics.m_280163_(iconsTexture, armorX, armorY, 25, 9, armorIconWidth, armorIconHeight, 256, 256);
                }

                // Check if hovering over armor area
                if (mouseX >= armorStartX && mouseX <= armorEndX && mouseY >= armorY && mouseY <= armorY + armorIconHeight) {
                    // Create hover text area and show tooltip
                    guiGraphics.m_280557_(f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.armor", armor), mouseX, mouseY);
                }
            } else {
                guiGraphics.m_280056_(f_96547_, String.valueOf(armor), contentX + armorTextWidth, armorY, 0, false);
            }

            // Armor Toughness - display as a second row of armor points with cyan/diamond color
            float armorToughnessValue = monster.armorToughness();
            // Toughness is doubled and truncated, so one icon equals one toughness point. Example:
            // 2.5 gives 5, that is 2 full icons and a half. Values of 10.5 and above are printed
            // with one decimal instead.
            int armorToughnessValueInt = (int)(armorToughnessValue * 2); // Double for visual representation
            int armorToughnessY = contentY + 60;
            guiGraphics.m_280056_(f_96547_, Component.m_237115_("screen.araxers_bestiary.stats.toughness").getString(),
                    contentX, armorToughnessY, 0, false);

            // Calculate for toughness icons
            int toughnessTextWidth = f_96547_.m_92895_(Component.m_237115_("screen.araxers_bestiary.stats.toughness").getString());

            // Draw diamond armor icons if the value is not unusually high
            if (armorToughnessValueInt <= 20) {
                int armorToughnessIconWidth = 9;
                int armorToughnessIconHeight = 9;
                int armorToughnessIconSpacing = 1;
                ResourceLocation iconsTexture = new ResourceLocation("minecraft", "textures/gui/icons.png");

                // Calculate how many full toughness pieces and half toughness pieces to display
                int fullToughness = armorToughnessValueInt / 2;
                boolean hasHalfToughness = armorToughnessValueInt % 2 == 1;

                // Calculate the toughness area boundaries for hover detection
                int toughnessStartX = contentX + toughnessTextWidth;
                int toughnessEndX = toughnessStartX + (10 * (armorToughnessIconWidth + armorToughnessIconSpacing));

                // Draw empty armor background (10 armor icons)
                for (int i = 0; i < 10; i++) {
                    int iconX = contentX + toughnessTextWidth + i * (armorToughnessIconWidth + armorToughnessIconSpacing);
                    guiGraphics.m_280163_(iconsTexture, iconX, armorToughnessY, 16, 9, armorToughnessIconWidth, armorToughnessIconHeight, 256, 256);
                }

                // Draw diamond armor (using cyan tinting)
                RenderSystem.setShaderColor(0, 1, 1, 1); // Set cyan tint for toughness

                // Draw full toughness icons
                for (int i = 0; i < fullToughness; i++) {
                    int iconX = contentX + toughnessTextWidth + i * (armorToughnessIconWidth + armorToughnessIconSpacing);
                    guiGraphics.m_280163_(iconsTexture, iconX, armorToughnessY, 34, 9, armorToughnessIconWidth, armorToughnessIconHeight, 256, 256);
                }

                // Draw half toughness icon if needed
                if (hasHalfToughness) {
                    int iconX = contentX + toughnessTextWidth + fullToughness * (armorToughnessIconWidth + armorToughnessIconSpacing);
                    guiGraphics.m_280163_(iconsTexture, iconX, armorToughnessY, 25, 9, armorToughnessIconWidth, armorToughnessIconHeight, 256, 256);
                }

                // This must come after the tinted draws; it restores the colour for everything
                // drawn later.
                RenderSystem.setShaderColor(1, 1, 1, 1); // Reset color

                // Check if hovering over toughness area
                if (mouseX >= toughnessStartX && mouseX <= toughnessEndX && mouseY >= armorToughnessY && mouseY <= armorToughnessY + armorToughnessIconHeight) {
                    // Create hover text area and show tooltip
                    guiGraphics.m_280557_(f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.toughness", armorToughnessValue), mouseX, mouseY);
                }
            } else {
                // If toughness is high, use numerical representation
                guiGraphics.m_280056_(f_96547_, String.format("%.1f", armorToughnessValue),
                        contentX + toughnessTextWidth, armorToughnessY, 0, false);
            }

            // Movement Speed - display as categories instead of raw number
            float speed = monster.movementSpeed();
            String speedCategory;

            // The bands go by upper bound: 0 is none, then up to 0.25 slow, 0.5 normal, 1.0 fast
            // and 1.5 very fast, and anything above 1.5 falls into the top band. Only exactly 0
            // counts as none; a negative value lands in slow.
            if (speed == 0.0f) {
                speedCategory = Component.m_237115_("screen.araxers_bestiary.stats.none").getString();
            } else if (speed <= 0.25f) {
                speedCategory = Component.m_237115_("screen.araxers_bestiary.stats.speed_slow").getString();
            } else if (speed <= 0.5f) {
                speedCategory = Component.m_237115_("screen.araxers_bestiary.stats.speed_normal").getString();
            } else if (speed <= 1.0f) {
                speedCategory = Component.m_237115_("screen.araxers_bestiary.stats.speed_fast").getString();
            } else if (speed <= 1.5f) {
                speedCategory = Component.m_237115_("screen.araxers_bestiary.stats.speed_very_fast").getString();
            } else {
                speedCategory = Component.m_237115_("screen.araxers_bestiary.stats.speed_lightning").getString();
            }

            // Build the full speed text so its width can be used for hover detection
            String consistentSpeedText = Component.m_237110_("screen.araxers_bestiary.stats.movement_speed", speedCategory).getString();

            // Get the width of this text for hover detection
            int speedTextWidth = f_96547_.m_92895_(consistentSpeedText);

            // Now display the text
            guiGraphics.m_280056_(f_96547_, consistentSpeedText, contentX, contentY + 75, 0, false);

            // Check if hovering over movement speed
            int speedTextX = contentX;
            int speedTextY = contentY + 75;
            int speedTextHeight = f_96547_.f_92710_;

            if (mouseX >= speedTextX && mouseX <= speedTextX + speedTextWidth && mouseY >= speedTextY && mouseY <= speedTextY + speedTextHeight) {
                // Create hover text area and show tooltip
                guiGraphics.m_280557_(f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.speed", speed), mouseX, mouseY);
            }

            // Experience - display proper XP icons if needed
            int experience = monster.experience();
            int expY = contentY + 90;
            guiGraphics.m_280056_(f_96547_, Component.m_237115_("screen.araxers_bestiary.stats.experience").getString(),
                    contentX, expY, 0, false);

            // Calculate for experience icons
            int expTextWidth = f_96547_.m_92895_(Component.m_237115_("screen.araxers_bestiary.stats.experience").getString());

            // Draw experience icons
            if (experience == 0) {
                // If no experience, display "None"
                guiGraphics.m_280056_(f_96547_, Component.m_237115_("screen.araxers_bestiary.stats.none").getString(),
                        contentX + expTextWidth, expY, 0, false);
            } else if (experience <= 10) {
                int expIconWidth = 8;
                int expIconHeight = 8;
                int expIconSpacing = 1;
                ResourceLocation expOrbTexture = new ResourceLocation("minecraft", "textures/entity/experience_orb.png");

                // Calculate the total width of experience orbs
                int totalOrbWidth = experience * (expIconWidth + expIconSpacing);

                // Calculate the experience area boundaries for hover detection
                int expStartX = contentX + expTextWidth;
                // Each orb takes a 9 px step, so 10 XP spans 90 px of hover area. 0 shows the none
                // text, and values above 10 are printed as a number with the XP suffix.
                int expEndX = expStartX + totalOrbWidth;

                // Store the green color to apply to all experience orbs
                RenderSystem.setShaderColor(0, 1, 0, 1);

                // Draw experience orbs
                for (int i = 0; i < experience; i++) {
                    int expIconX = contentX + expTextWidth + i * (expIconWidth + expIconSpacing);

                    // Always use the same sprite coordinates (8,8) for a green experience orb
                    guiGraphics.m_280163_(expOrbTexture, expIconX, expY, 8, 8, expIconWidth, expIconHeight, 32, 32);
                }

                // Reset the shader color
                RenderSystem.setShaderColor(1, 1, 1, 1);

                // Check if hovering over experience area
                if (mouseX >= expStartX && mouseX <= expEndX && mouseY >= expY && mouseY <= expY + expIconHeight) {
                    // Create hover text area and show tooltip
                    guiGraphics.m_280557_(f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.experience", experience), mouseX, mouseY);
                }
            } else {
                // If experience is a large number, display numerically
                guiGraphics.m_280056_(f_96547_,
                        String.valueOf(experience) + Component.m_237115_("screen.araxers_bestiary.stats.xp").getString(),
                        contentX + expTextWidth, expY, 0, false);
            }
        }

        private void renderLocationsTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int contentX, int contentY, int killCount) {
            // Spawn locations are locked until the progression threshold is met
            boolean hideSpawnLocations = Config.enableProgressionSystem && (monster.entityType() == null ||
                    !ClientProgressionData.shouldShowSpawnLocations(monster.entityType()));

            // Locked under progression unless the entry may show spawn locations. The hint names
            // the threshold or rank from config for the active system.
            if (hideSpawnLocations) {
                if ("kills".equals(Config.progressionSystemType)) {
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237115_("screen.araxers_bestiary.spawn.locked").getString(),
                            contentX, contentY + 20, 0xFF0000, false);
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237110_("screen.araxers_bestiary.spawn.need_kills", Config.spawnLocationThreshold).getString(),
                            contentX, contentY + 35, 0xFF0000, false);
                } else { // ranks system
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237115_("screen.araxers_bestiary.spawn.locked").getString(),
                            contentX, contentY + 20, 0xFF0000, false);
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237110_("screen.araxers_bestiary.spawn.need_rank", Config.spawnLocationRank).getString(),
                            contentX, contentY + 35, 0xFF0000, false);
                }
            } else if (monster.spawnLocation().hasMultipleLocations()) {
                List<Component> allLocations = monster.spawnLocation().getAllLocations();

                // Number of location lines that fit in the info panel
                int visibleLines = 8; // Show 8 locations at most
                // 8 lines × 12 px = 96 px. The click, drag and wheel handlers repeat these two
                // numbers and must stay in step with them.
                int lineHeight = 12;
                int startY = contentY;

                // Calculate scroll bounds
                int maxScroll = Math.max(0, allLocations.size() - visibleLines);
                // Clamped so that an offset left over from a longer list still shows a full last
                // page.
                int startIndex = Math.min(spawnLocationsScrollOffset, maxScroll);
                int endIndex = Math.min(startIndex + visibleLines, allLocations.size());

                // Render visible locations
                for (int i = startIndex; i < endIndex; i++) {
                    int locY = startY + (i - startIndex) * lineHeight;

                    // Check if the translated name is still the string of a translation key
                    if (allLocations.get(i).getString().contains(".")) {
                        String[] parts;
                        String lastSegment;

                        // If the location contains a "/", use the part after it
                        if (allLocations.get(i).getString().contains("/")) {
                            // Applied only when the text also contains a dot. A location with a
                            // slash uses the text after the first slash (index 1 of the split),
                            // e.g. 'a/b' gives 'b'; otherwise it uses the text after the last dot.
                            lastSegment = allLocations.get(i).getString().split("/")[1];
                        }
                        // Get the part after the last dot
                        else {
                            parts = allLocations.get(i).getString().split("\\.");
                            lastSegment = parts[parts.length - 1];
                        }

                        // Convert snake_case to Title Case
                        StringBuilder titleCase = new StringBuilder();
                        boolean capitalizeNext = true;

                        for (char c : lastSegment.toCharArray()) {
                            if (c == '_') {
                                titleCase.append(' ');
                                capitalizeNext = true;
                            } else if (capitalizeNext) {
                                titleCase.append(Character.toUpperCase(c));
                                capitalizeNext = false;
                            } else {
                                titleCase.append(c);
                            }
                        }

                        // Draw the title-cased text
                        guiGraphics.m_280056_(f_96547_, titleCase.toString(), contentX, locY, 0, false);
                    } else {
                        // If not a translation key, render the original
                        guiGraphics.m_280614_(f_96547_, allLocations.get(i), contentX, locY, 0, false);
                    }
                }

                // Draw scroll indicator if needed
                if (allLocations.size() > visibleLines) {
                    int indicatorWidth = 6;
                    int indicatorX = x + width - indicatorWidth - 10;
                    int indicatorHeight = visibleLines * lineHeight; // Match the height of visible locations area
                    int indicatorY = startY; // Start at the same Y as first location

                    // Draw scroll track
                    guiGraphics.m_280163_(TEXTURE, indicatorX, indicatorY, 180, 160,
                            indicatorWidth, indicatorHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);

                    // Calculate scroll thumb size and position
                    float visibleRatio = (float) visibleLines / allLocations.size();
                    // The thumb is at least 15 px tall.
                    int thumbHeight = Math.max((int)(indicatorHeight * visibleRatio), 15); // Minimum size

                    // Calculate thumb position based on scroll offset
                    float scrollRatio = (float) spawnLocationsScrollOffset / Math.max(1, allLocations.size() - visibleLines);
                    int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) * scrollRatio);

                    // Check if mouse is hovering over the scrollbar
                    boolean isHovering = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                    // Draw scroll thumb with highlight effect when hovering or dragging
                    int thumbColor = (isHovering || isDragging) ? 0xFFF6ECD1 : 0xFFE4C573;
                    guiGraphics.m_280509_(indicatorX, thumbY, indicatorX + indicatorWidth, thumbY + thumbHeight, thumbColor);
                }
            } else {
                // Only draw primary location if no multiple locations are present
                guiGraphics.m_280614_(f_96547_, monster.spawnLocation().getPrimaryLocation(), contentX, contentY + 20, 0, false);
            }
        }

        private void renderLootTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int contentX, int contentY, int killCount) {
            // Loot is locked until the progression threshold is met
            boolean hideLoot = Config.enableProgressionSystem && (monster.entityType() == null ||
                    !ClientProgressionData.shouldShowLootIcons(monster.entityType()));

            // The lock message takes precedence over the no-drops message.
            if (hideLoot || monster.loot().isEmpty()) {
                if (hideLoot) {
                    if ("kills".equals(Config.progressionSystemType)) {
                        guiGraphics.m_280056_(f_96547_,
                                Component.m_237115_("screen.araxers_bestiary.loot.locked").getString(),
                                contentX, contentY + 20, 0xFF0000, false);
                        guiGraphics.m_280056_(f_96547_,
                                Component.m_237110_("screen.araxers_bestiary.loot.need_kills", Config.lootIconThreshold).getString(),
                                contentX, contentY + 35, 0xFF0000, false);
                    } else { // ranks system
                        guiGraphics.m_280056_(f_96547_,
                                Component.m_237115_("screen.araxers_bestiary.loot.locked").getString(),
                                contentX, contentY + 20, 0xFF0000, false);
                        guiGraphics.m_280056_(f_96547_,
                                Component.m_237110_("screen.araxers_bestiary.loot.need_rank", Config.lootIconRank).getString(),
                                contentX, contentY + 35, 0xFF0000, false);
                    }
                } else if (monster.loot().isEmpty()) {
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237115_("screen.araxers_bestiary.loot.no_drops").getString(),
                            contentX, contentY + 20, 0, false);
                }
            } else {
                int itemX = contentX;
                int itemY = contentY;

                // Use the configured spacing for items
                int spacing = scaledItemSpacing;
                // 5 × 35 px = 175 px per row of icons.
                int itemsPerRow = 5; // Leaves room for the scrollbar

                // Limit visible items to 3 rows
                int maxVisibleRows = 3;
                // 3 rows of 5, so at most 15 icons are visible.
                int visibleItems = itemsPerRow * maxVisibleRows;

                // Check if we should show drop chances
                boolean showDropChances = !Config.enableProgressionSystem ||
                        (monster.entityType() != null && ClientProgressionData.shouldShowLootChances(monster.entityType()));

                // Total rows needed to display all items
                int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;

                // Calculate scroll bounds and visible items
                int maxScroll = Math.max(0, monster.loot().size() - visibleItems);
                int totalItems = monster.loot().size();
                // The offset counts rows, but the start index is clamped to size − 15, so the last
                // page always shows the final 15 items. With 17 items, offset 1 starts at item 2,
                // not item 5.
                int startIndex = Math.min(lootItemsScrollOffset * itemsPerRow, maxScroll);
                int endIndex = Math.min(startIndex + visibleItems, totalItems);

                // Render visible items
                for (int i = startIndex; i < endIndex; i++) {
                    LootItemEntry loot = monster.loot().get(i);

                    // Calculate position in the grid
                    int relativeIndex = i - startIndex;
                    int row = relativeIndex / itemsPerRow;
                    int col = relativeIndex % itemsPerRow;

                    int currentX = itemX + col * spacing;
                    // Item i on the page sits at column i % 5 and row i / 5, stepping by spacing
                    // in both directions.
                    int currentY = itemY + row * spacing;

                    // Render the actual item using Minecraft's item rendering system
                    guiGraphics.m_280480_(loot.itemStack(), currentX, currentY);

                    // Show drop chance as text below the item if progression requirements are met
                    if (showDropChances) {
                        String chanceText = loot.getDropChanceString();
                        int textWidth = f_96547_.m_92895_(chanceText);
                        // The chance text is centred under the 16 px icon, 2 px below it. Text
                        // wider than 16 px extends past the icon on both sides.
                        guiGraphics.m_280056_(f_96547_, chanceText, currentX + (ITEM_SIZE - textWidth) / 2, currentY + ITEM_SIZE + 2, 0, false);
                    }

                    // Renders a tooltip with item name and extra display name when hovering over items
                    if (mouseX >= currentX && mouseX < currentX + ITEM_SIZE &&
                            mouseY >= currentY && mouseY < currentY + ITEM_SIZE) {
                        // If the loot entry has its own non-empty name that differs from the
                        // item's name, the tooltip shows the item name, a space, then that name.
                        if (!loot.displayName().getString().isEmpty() && !loot.itemStack().m_41786_().getString().equals(loot.displayName().getString())) {
                            Component itemNameHover = loot.itemStack().m_41786_().m_6881_().m_130946_(" ").m_7220_(loot.displayName());
                            guiGraphics.m_280557_(f_96547_, itemNameHover, mouseX, mouseY);
                        } else {
                            guiGraphics.m_280557_(f_96547_, loot.itemStack().m_41786_(), mouseX, mouseY);
                        }
                    }
                }

                // Draw scroll indicator if the items overflow past visible area
                if (monster.loot().size() > visibleItems) {
                    int indicatorWidth = 6;
                    int indicatorX = x + width - indicatorWidth - 5;
                    // The track height is 3 × 35 = 105 px, the height of the visible rows.
                    int indicatorHeight = maxVisibleRows * spacing; // Match the height of visible items area
                    int indicatorY = contentY; // Start at the same Y as the top item

                    // Draw the scroll track
                    guiGraphics.m_280163_(TEXTURE, indicatorX, indicatorY, 180, 160,
                            indicatorWidth, indicatorHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);

                    // Calculate scroll thumb size and position
                    float visibleRatio = (float) maxVisibleRows / totalRows;
                    int thumbHeight = Math.max((int)(indicatorHeight * visibleRatio), 15); // Minimum size

                    // Calculate thumb position based on current item scroll offset
                    float scrollRatio = (float) lootItemsScrollOffset / Math.max(1, totalRows - maxVisibleRows);
                    // The thumb moves by rows. With 4 rows in total the range is 1 row, so offset
                    // 1 puts the thumb at the bottom.
                    int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) * scrollRatio);

                    // Check if mouse is hovering over the scrollbar
                    boolean isHovering = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                    // Draw scroll thumb with highlight effect when hovering or dragging
                    int thumbColor = (isHovering || isDraggingLoot) ? 0xFFF6ECD1 : 0xFFE4C573;
                    guiGraphics.m_280509_(indicatorX, thumbY, indicatorX + indicatorWidth, thumbY + thumbHeight, thumbColor);
                }

                // If drop chances are still locked, show a hint below the loot items
                if (Config.enableProgressionSystem &&
                        (monster.entityType() == null || !ClientProgressionData.shouldShowLootChances(monster.entityType()))) {
                    // Display a message at the bottom of the loot section
                    int messageY = itemY + maxVisibleRows * spacing + 10;

                    // The locked-chances hint lines sit at messageY − 23 and messageY − 8, i.e. 92
                    // and 107 px below the top of the grid.
                    guiGraphics.m_280056_(f_96547_,
                            Component.m_237115_("screen.araxers_bestiary.loot.drop_chances_locked").getString(),
                            contentX, messageY - 23, 0xFF0000, false);

                    if ("kills".equals(Config.progressionSystemType)) {
                        guiGraphics.m_280056_(f_96547_,
                                Component.m_237110_("screen.araxers_bestiary.loot.need_kills", Config.lootChanceThreshold).getString(),
                                contentX, messageY - 8, 0xFF0000, false);
                    } else { // ranks system
                        guiGraphics.m_280056_(f_96547_,
                                Component.m_237110_("screen.araxers_bestiary.loot.need_rank", Config.lootChanceRank).getString(),
                                contentX, messageY - 8, 0xFF0000, false);
                    }
                }
            }
        }

        /**
         * Only the active tab's scrollbar reacts, and only when that tab is unlocked and its
         * content overflows. The geometry is recomputed with the same numbers the render code
         * uses; a click on the thumb starts a drag, and a click on the track jumps.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Handle scrolling in Locations tab
            if (currentTab == TabType.LOCATIONS && monster != null && monster.spawnLocation().hasMultipleLocations() &&
                    (!Config.enableProgressionSystem || ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                List<Component> allLocations = monster.spawnLocation().getAllLocations();
                int visibleLines = 8;
                int lineHeight = 12;

                if (allLocations.size() > visibleLines) {
                    int indicatorWidth = 6;
                    int indicatorX = x + width - indicatorWidth - 10;
                    // This must equal contentY in render (y + 10), or the hit area drifts away
                    // from the drawn track.
                    int startY = y + 10; // Content padding
                    int indicatorHeight = visibleLines * lineHeight;
                    int indicatorY = startY;

                    // Calculate scroll thumb size and position
                    float visibleRatio = (float) visibleLines / allLocations.size();
                    int thumbHeight = Math.max((int)(indicatorHeight * visibleRatio), 15);

                    // Calculate thumb position based on scroll offset
                    float scrollRatio = (float) spawnLocationsScrollOffset / Math.max(1, allLocations.size() - visibleLines);
                    int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) * scrollRatio);

                    // Check if we're clicking directly on the scrollbar
                    boolean isOnScrollbar = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                    // Check if we're clicking on the track
                    boolean isOnTrack = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= indicatorY && mouseY <= indicatorY + indicatorHeight;

                    // Start drag if on thumb
                    if (isOnScrollbar) {
                        isDragging = true;
                        return true;
                    }

                    // Jump to clicked position if on track
                    else if (isOnTrack) {
                        float clickRatio = (float)(mouseY - indicatorY) / indicatorHeight;
                        // Jump example: 12 locations leave 4 to scroll, so a click 75% of the way
                        // down gives offset 3.
                        spawnLocationsScrollOffset = (int)(clickRatio * (allLocations.size() - visibleLines));
                        spawnLocationsScrollOffset = Math.max(0, Math.min(spawnLocationsScrollOffset, allLocations.size() - visibleLines));
                        return true;
                    }
                }
            }

            // Handle scrolling in Loot tab
            else if (currentTab == TabType.LOOT && monster != null && !monster.loot().isEmpty() &&
                    (!Config.enableProgressionSystem || (monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType())))) {
                int itemsPerRow = 5;
                int maxVisibleRows = 3;
                int visibleItems = itemsPerRow * maxVisibleRows;
                int startY = y + 10; // Content padding

                if (monster.loot().size() > visibleItems) {
                    int indicatorWidth = 6;
                    int indicatorX = x + width - indicatorWidth - 5;
                    int indicatorHeight = maxVisibleRows * scaledItemSpacing;
                    int indicatorY = startY;

                    // Calculate total rows needed
                    int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;

                    // Calculate scroll thumb size and position
                    float visibleRatio = (float) maxVisibleRows / totalRows;
                    int thumbHeight = Math.max((int)(indicatorHeight * visibleRatio), 15);

                    // Calculate thumb position based on scroll offset
                    float scrollRatio = (float) lootItemsScrollOffset / Math.max(1, totalRows - maxVisibleRows);
                    int thumbY = indicatorY + (int)((indicatorHeight - thumbHeight) * scrollRatio);

                    // Check if we're clicking directly on the scrollbar
                    boolean isOnScrollbar = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                    // Check if we're clicking on the track
                    boolean isOnTrack = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                            mouseY >= indicatorY && mouseY <= indicatorY + indicatorHeight;

                    // Start drag if on thumb
                    if (isOnScrollbar) {
                        isDraggingLoot = true;
                        return true;
                    }

                    // Jump to clicked position if on track
                    else if (isOnTrack) {
                        float clickRatio = (float)(mouseY - indicatorY) / indicatorHeight;
                        // Offsets here are in rows. Example: 5 total rows leave 2 to scroll, so a
                        // click halfway down gives offset 1.
                        int maxScrollRows = totalRows - maxVisibleRows;
                        lootItemsScrollOffset = (int)(clickRatio * maxScrollRows);
                        lootItemsScrollOffset = Math.max(0, Math.min(lootItemsScrollOffset, maxScrollRows));
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            isDragging = false;
            isDraggingLoot = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            // A drag continues only while the same tab stays open and unlocked; otherwise the
            // event goes to the default handler.
            if (isDragging && currentTab == TabType.LOCATIONS && monster != null && monster.spawnLocation().hasMultipleLocations() &&
                    (!Config.enableProgressionSystem || ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                List<Component> allLocations = monster.spawnLocation().getAllLocations();
                int visibleLines = 8;
                int lineHeight = 12;

                // Calculate scroll position based on drag position
                int startY = y + 10; // Adjust for content padding
                int indicatorHeight = visibleLines * lineHeight;

                float scrollRatio;
                if (mouseY < startY) {
                    scrollRatio = 0;
                } else if (mouseY > startY + indicatorHeight) {
                    scrollRatio = 1;
                } else {
                    scrollRatio = (float)(mouseY - startY) / indicatorHeight;
                }

                // Only a ratio of 1 reaches the last page exactly; smaller ratios truncate. The
                // bottom is reached only when the cursor is at or below the end of the track.
                spawnLocationsScrollOffset = (int)(scrollRatio * (allLocations.size() - visibleLines));
                spawnLocationsScrollOffset = Math.max(0, Math.min(spawnLocationsScrollOffset, allLocations.size() - visibleLines));
                return true;
            } else if (isDraggingLoot && currentTab == TabType.LOOT && monster != null && !monster.loot().isEmpty() &&
                    (!Config.enableProgressionSystem || (monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType())))) {
                int itemsPerRow = 5;
                int maxVisibleRows = 3;
                int startY = y + 10; // Adjust for content padding
                int indicatorHeight = maxVisibleRows * scaledItemSpacing;

                // Calculate total rows needed
                int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;

                // Calculate scroll position based on drag position
                float scrollRatio;
                if (mouseY < startY) {
                    scrollRatio = 0;
                } else if (mouseY > startY + indicatorHeight) {
                    scrollRatio = 1;
                } else {
                    scrollRatio = (float)(mouseY - startY) / indicatorHeight;
                }

                int maxScrollRows = totalRows - maxVisibleRows;
                lootItemsScrollOffset = (int)(scrollRatio * maxScrollRows);
                lootItemsScrollOffset = Math.max(0, Math.min(lootItemsScrollOffset, maxScrollRows));
                return true;
            }

            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (currentTab == TabType.LOCATIONS && monster != null && monster.spawnLocation().hasMultipleLocations() &&
                    (!Config.enableProgressionSystem || ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                List<Component> allLocations = monster.spawnLocation().getAllLocations();
                int visibleLines = 8; // Match the constant in renderLocationsTab

                // One line per wheel notch, whatever the size of the delta; a negative delta
                // scrolls down. Returns false at either end so the event can pass on.
                if (allLocations.size() > visibleLines) {
                    // Only scroll if there are more locations than visible lines
                    if (delta < 0 && spawnLocationsScrollOffset < allLocations.size() - visibleLines) {
                        spawnLocationsScrollOffset++;
                        return true;
                    } else if (delta > 0 && spawnLocationsScrollOffset > 0) {
                        spawnLocationsScrollOffset--;
                        return true;
                    }
                }
            } else if (currentTab == TabType.LOOT && monster != null && !monster.loot().isEmpty() &&
                    (!Config.enableProgressionSystem || (monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType())))) {
                int itemsPerRow = 5;
                int maxVisibleRows = 3;
                int visibleItems = itemsPerRow * maxVisibleRows;
                int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;

                if (monster.loot().size() > visibleItems) {
                    int maxScrollRows = totalRows - maxVisibleRows;
                    // One row per notch, with the same direction rule as the locations tab.
                    if (delta < 0 && lootItemsScrollOffset < maxScrollRows) {
                        lootItemsScrollOffset++;
                        return true;
                    } else if (delta > 0 && lootItemsScrollOffset > 0) {
                        lootItemsScrollOffset--;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            narrationElementOutput.m_169146_(NarratedElementType.TITLE,
                    Component.m_237115_("narration.araxers_bestiary.info_panel"));
        }
    }
}
