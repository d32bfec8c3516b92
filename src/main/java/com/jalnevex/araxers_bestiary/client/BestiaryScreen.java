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
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Data
    private List<MonsterEntry> monsters = new ArrayList<>();
    /**
     * The list actually shown and hit-tested; scrollOffset and every row index refer to it, not to
     * monsters.
     */
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    /**
     * Index of the first visible entry, kept between 0 and size minus visible entries by the
     * scroll and scrollbar handlers.
     */
    private int scrollOffset = 0;

    // Base GUI dimensions before scaling
    private static final int BASE_ENTRY_HEIGHT = 90;
    private static final int BASE_ITEM_SIZE = 15;
    private static final int BASE_ITEM_SPACING = 30;

    // Dynamically calculated dimensions based on screen size
    private int ENTRY_HEIGHT;
    /**
     * Recomputed on every frame by calculateScaledDimensions. At scale 0.9, ENTRY_HEIGHT is 81 and
     * ITEM_SIZE is 14 (13.5 rounded).
     */
    private int ITEM_SIZE;
    private int ITEM_SPACING;
    private int LEFT_PANEL_WIDTH;

    /**
     * Filled only in m_7856_ and only when a player is present. A missing key means no kill line
     * in the list.
     */
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();

    // Hovered item tracking
    private ItemStack hoveredItem = null;
    /**
     * Set while the panels draw and read afterwards for tooltips within the same frame.
     */
    private Component hoveredItemName = null;
    private String hoveredItemDropChance = null;
    private boolean isHoveringOverSpawnLocation = false;
    private Component spawnLocationTooltip = null;
    private Component progressionTooltip = null;

    /**
     * Get the mod name from its ID
     * @param modId The mod ID
     * @return The display name of the mod, or the ID if the mod is not loaded
     */
    public static String getModNameFromModId(String modId) {
        // Returns the id itself when the mod is not loaded or has no container, so callers always
        // get text to show.
        if (ModList.get().isLoaded(modId)) {
            return ModList.get().getModContainerById(modId)
                    .map(modContainer -> modContainer.getModInfo().getDisplayName())
                    .orElse(modId);
        }
        return modId;
    }

    private boolean isHoveringOverEntityName = false;
    private Component entityNamespaceTooltip = null;

    // Track hovered attribute for tooltip display
    private boolean isHoveringOverAttributeIcon = false;
    private Component attributeTooltip = null;

    // Track if description is shown
    private boolean showDescription = false;

    // Selected monster for detailed view
    private MonsterEntry selectedMonster = null;

    // Entity rendering
    private Entity renderedEntity = null;

    // Spawn locations scrolling
    private int spawnLocationsScrollOffset = 0;

    // GUI elements
    private Button infoButton = null;

    // Tab system for entity stats
    private enum TabType {
        ATTRIBUTES,
        LOCATIONS,
        LOOT
    }
    private TabType currentTab = TabType.ATTRIBUTES;
    private Button attributesButton;
    private Button locationsButton;
    private Button lootButton;

    // Rotation angles for entity
    private float entityRotationYaw = 0;
    private float entityRotationPitch = 0;
    /**
     * Degrees added per frame while not dragging.
     */
    private float autoRotationSpeed = 1.0f;

    // Mouse tracking for dragging
    private boolean isDragging = false;
    /**
     * lastMouseY is shared by entity rotation and both scrollbar grabs.
     */
    private int lastMouseX = 0;
    private int lastMouseY = 0;

    // Scrollbar dragging
    private boolean isDraggingScrollbar = false;
    private static final int SCROLLBAR_WIDTH = 6;
    private int scrollbarDragStartOffset = 0;
    /**
     * Pixels from the thumb top to the grab point, shared by both scrollbars.
     */
    private int scrollbarThumbClickPos = 0;

    public BestiaryScreen() {
        super(Component.m_237113_("Monster Bestiary"));
    }

    /**
     * Calibrate the scale at which entities appear in the bestiary
     */
    private float getScaleFactorForEntity(Entity entity) {
        // Default scale factor for most mobs
        float baseFactor = 1.0f;
        
        // Get the entity's actual type
        EntityType<?> type = entity.m_6095_();
        
        // Special case for Slime which we handle specifically
        if (entity instanceof Slime slime) {
            // For slimes, directly calculate the scale based on slime size
            int slimeSize = slime.m_33632_();
            // The result works out to 4 / size: size 1 gives 4.0, size 2 gives 2.0 and size 4
            // gives 1.0.
            float slimeScale = 0.8f / slimeSize;
            
            // Log the calculated scale for debugging
            LOGGER.debug("Calculated scale for Slime with size {}: {}", slimeSize, slimeScale);
            
            return baseFactor * slimeScale * 5.0f;
        }

        // Special case for Giant which is larger but still has a human form
        if (entity instanceof Giant giant) {
            // Normalize against the giant's render scale
            return baseFactor / (giant.m_6134_() / 0.28f);
        }
        
        // Otherwise just try generic approach
        try {
            // Get the entity's size from its dimensions
            float width = entity.m_20205_();
            float height = entity.m_20206_();
            
            // Calculate a scale based on the larger of the entity's dimensions
            float referenceSize = Math.max(width, height);
            // A zero size gives an infinite factor, which the clamp below turns into the maximum.
            float scaleFactor = 1.0f / referenceSize;
            
            // Scale down for regular-sized mobs
            float calibrationFactor = 0.6f;
            // Example: a mob 0.6 wide and 1.95 tall gives 1 / 1.95 × 0.6 ≈ 0.31, then × 4.5 ≈
            // 1.38.
            scaleFactor = scaleFactor * calibrationFactor;
            
            // Apply max and min bounds to prevent extremes
            float minScale = 0.15f;  // Minimum for very large entities like Ender Dragon
            // After clamping and the 4.5 multiplier the result lies between 0.675 and 3.375. The
            // clamp decides for any reference size below 0.8 or above 4.
            float maxScale = 0.75f;   // Avoid extremely big scaling of small entities
            
            // clamp the scale within the min/max to prevent extremes
            float clampedScale = Math.min(Math.max(scaleFactor, minScale), maxScale);

            // Increase it overall, since the normalized size is quite small visibility wise
            clampedScale = clampedScale * 4.5f;
            
            // Debug output
            LOGGER.debug("Entity: {}, Width: {}, Height: {}, Raw Scale: {}, Final Scale: {}", 
                entity.m_7755_().getString(), width, height, scaleFactor, clampedScale);
            
            return clampedScale;
        } catch (Exception e) {
            // If we can't determine size, use a default scale
            LOGGER.debug("Could not determine size for entity type: {}, using default scale. Error: {}", type, e.getMessage());
            // The fallback of 0.4 is not multiplied by 4.5.
            return 0.4f;
        }
    }

    // calculates a suitable GUI scale, to adjust to the different GUI sizes
    private float getGuiScaleFactor() {
        // Get Minecraft's GUI scale setting
        int guiScale = Minecraft.m_91087_().f_91066_.m_231928_().m_231551_();
        
        // Manually set small GUI scales (1-3) need no adjustment
        if (guiScale != 0 && guiScale <= 3) {
            // guiScale from 1 to 3 keeps full size; 0 and values of 4 or more shrink on wide
            // windows.
            return 1.0f;
        }

        // For auto (0) or large GUI scales, compress the gui slightly on high resolutions
        int width = Minecraft.m_91087_().m_91268_().m_85441_();
        // So the factor is only ever 1.0, 0.95 or 0.9.
        if (width >= 2560) return 0.9f;
        if (width >= 1920) return 0.95f;
        return 1.0f;
    }

    // Calculate how many entries can fit on the screen
    private int calculateMaxVisibleEntries() {
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        int headerFooterSpace = Math.round(60 * getGuiScaleFactor());  // Space for header/footer with scaling
        int availableHeight = screenHeight - headerFooterSpace;
        int scaledEntryHeight = Math.round(BASE_ENTRY_HEIGHT * getGuiScaleFactor());  // Use scaled entry height
        // Example: height 240 at scale 1.0 gives (240 − 60) / 90 = 2. At least one entry is kept
        // even when the header leaves no room.
        int entriesThatFit = Math.max(1, availableHeight / scaledEntryHeight); // at least 1 entry
        return entriesThatFit;
    }

    // Calculate scaled dimensions based on screen size and gui scale
    private void calculateScaledDimensions() {
        // Get current GUI scale factor
        float scaleFactor = getGuiScaleFactor();
        
        // Calculate new dimensions based on current screen size
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        
        // Apply scaling to entry height
        ENTRY_HEIGHT = Math.round(BASE_ENTRY_HEIGHT * scaleFactor);
        
        // Scale item size and spacing
        ITEM_SIZE = Math.round(BASE_ITEM_SIZE * scaleFactor);
        // Spacing between loot items, never scaled up
        ITEM_SPACING = Math.round(BASE_ITEM_SPACING * Math.min(1.0f, scaleFactor));
        
        // Calculate left panel width based on screen width
        // Scale panel width proportionally but with limits,
        // basically make the list wider on small screens, and relatively smaller on bigger screens
        float screenWidthRatio = screenWidth / 1920.0f;
        // The panel takes 35% of a 1920-wide screen, scaled inversely with width and kept between
        // 25% and 45%. At 960 wide this gives 0.5, clamped to 0.45 (432 pixels). At 3840 wide it
        // gives 0.175, clamped to 0.25 (960 pixels).
        float leftPanelRatio = Math.min(0.45f, Math.max(0.25f, 0.35f / screenWidthRatio));
        LEFT_PANEL_WIDTH = Math.round(screenWidth * leftPanelRatio);
        
        // Ensure left panel is wide enough for essential content
        int minWidth = Math.round(60 * scaleFactor);
        // Floor of 60·scale for very narrow screens.
        if (LEFT_PANEL_WIDTH < minWidth) LEFT_PANEL_WIDTH = minWidth;
    }

    /**
     * Rebuilds filteredMonsters from monsters. An entry is hidden only when both progression and
     * zero-kill hiding are on, it has an entity type, and it has no recorded kills. scrollOffset
     * goes back to 0 because the old index may lie past the end of the new list.
     */
    private void updateFilteredMonsters() {
        // Filter monsters based on kill count if progression system is enabled
        filteredMonsters.clear();
        
        if (Config.enableProgressionSystem && Config.hideZeroKillEntities) {
            for (MonsterEntry monster : monsters) {
                if (monster.entityType() != null) {
                    int killCount = killCounts.getOrDefault(monster.entityType(), 0);
                    if (killCount > 0) {
                        filteredMonsters.add(monster);
                    }
                } else {
                    // If entity type is null, add it anyway
                    filteredMonsters.add(monster);
                }
            }
            LOGGER.debug("Filtered monsters list: {} of {} monsters shown",
                        filteredMonsters.size(), monsters.size());
        } else {
            // Show all monsters if progression system is disabled or hiding zero-kill entities is off
            filteredMonsters.addAll(monsters);
        }
        
        // Reset scroll offset
        scrollOffset = 0;
    }

    /**
     * Order matters here. Sizes come first because the tab button positions use LEFT_PANEL_WIDTH.
     * The monster list and killCounts come next, and the filter last because it reads killCounts.
     */
    @Override
    protected void m_7856_() {
        LOGGER.debug("Initializing Bestiary Screen");
        
        // Calculate initial dimensions based on current screen size
        calculateScaledDimensions();

        // Create and populate monster entries dynamically with level information if available
        Level level = Minecraft.m_91087_().f_91073_;
        Player player = Minecraft.m_91087_().f_91074_;
        
        // Reset kill counts
        killCounts.clear();
        
        // Add info button
        infoButton = new Button.Builder(Component.m_237113_("i"), button -> showDescription = !showDescription)
                .m_252794_(0, 0) // Will be positioned in renderEntityView
                .m_253046_(20, 20)
                .m_253136_();
        // Added with its flag false; renderEntityView decides on each frame whether to show it and
        // where.
        this.m_142416_(infoButton);
        infoButton.f_93624_ = false; // Start hidden
        
        // Create tab buttons
        int buttonWidth = 56;
        int buttonHeight = 20;
        
        // Create buttons at the bottom of the right panel
        int rightPanelCenter = LEFT_PANEL_WIDTH + (this.f_96543_ - LEFT_PANEL_WIDTH) / 2;
        // Placed once here, 150·scale above the bottom. m_6375_ uses the same distance as the
        // lower limit of its drag area. With width 56 and a gap of 5, "Stats" starts 61 pixels
        // left of the centre, "Spawn" at the centre and "Loot" 61 pixels right of it.
        int buttonY = this.f_96544_ - Math.round(150 * getGuiScaleFactor()); // Position from bottom with scale
        
        attributesButton = this.m_142416_(new Button.Builder(Component.m_237113_("Stats"), button -> {
            currentTab = TabType.ATTRIBUTES;
            updateTabButtonStyles();
        }).m_252794_(rightPanelCenter - buttonWidth - 5, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_());
        
        locationsButton = this.m_142416_(new Button.Builder(Component.m_237113_("Spawn"), button -> {
            currentTab = TabType.LOCATIONS;
            updateTabButtonStyles();
        }).m_252794_(rightPanelCenter, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_());
        
        lootButton = this.m_142416_(new Button.Builder(Component.m_237113_("Loot"), button -> {
            currentTab = TabType.LOOT;
            updateTabButtonStyles();
        }).m_252794_(rightPanelCenter + buttonWidth + 5, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_());
        
        // Initially hide tab buttons
        attributesButton.f_93624_ = false;
        locationsButton.f_93624_ = false;
        lootButton.f_93624_ = false;
        
        // With no level the list keeps its previous contents, which is an empty list on first
        // open.
        if (level != null) {
            LOGGER.debug("Level is available, fetching monster entries dynamically");
            
            // If player is available, use progressive monster entries
            if (player != null) {
                LOGGER.debug("Using progressive monster entries for player: {}", player.m_7755_().getString());
                // Kill counts are stored only in this branch. Without a player killCounts stays
                // empty, so the zero-kill filter hides every typed entry and no kill text is
                // drawn.
                monsters = EntityDataProvider.getProgressiveMonsterEntries(level, player);
                
                // Get kill counts for each monster
                for (MonsterEntry monster : monsters) {
                    if (monster.entityType() != null) {
                        int killCount = ClientProgressionData.getKillCount(monster.entityType());
                        killCounts.put(monster.entityType(), killCount);
                        LOGGER.debug("Kill count for {}: {}", monster.name(), killCount);
                    }
                }
            } else {
                // Fall back to regular monster entries if player is not available
                LOGGER.warn("Player is not available, using regular monster entries");
                monsters = EntityDataProvider.getMonsterEntries(level);
            }
        }

        LOGGER.debug("Bestiary initialized with {} monster entries", monsters.size());
        
        // Filter monsters based on kill count if progression system is enabled
        updateFilteredMonsters();
    }

    /**
     * Runs every frame. It recomputes sizes, clears hover state, draws the panels (which fill the
     * hover fields), draws tooltips from those fields, then makes the super call.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // recalculate scaling if needed
        calculateScaledDimensions();
        
        this.m_280273_(guiGraphics);

        // Clear hovered items
        hoveredItem = null;
        // Cleared before the panels draw, so a tooltip appears only if the cursor is over its
        // target in this frame.
        hoveredItemName = null;
        hoveredItemDropChance = null;
        isHoveringOverSpawnLocation = false;
        spawnLocationTooltip = null;
        progressionTooltip = null;
        isHoveringOverEntityName = false;
        entityNamespaceTooltip = null;
        isHoveringOverAttributeIcon = false;
        attributeTooltip = null;

        // Draw title
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);

        // Divider between the left and right panels
        guiGraphics.m_280509_(LEFT_PANEL_WIDTH, 40, LEFT_PANEL_WIDTH + 2, this.f_96544_ - 20, 0xFFAAAAAA);

        // Render list of monsters
        renderListView(guiGraphics, mouseX, mouseY, partialTick);

        // Render entity view if a monster is selected
        if (selectedMonster != null) {
            renderEntityView(guiGraphics, mouseX, mouseY, partialTick);
            
            // Update tab buttons visibility and style
            updateTabButtonStyles();
        }
        
        // Render tooltip for hovered item if any
        if (hoveredItem != null && hoveredItemName != null) {
            Component tooltip = hoveredItemName;
            
            // Add drop chance to tooltip if available
            if (hoveredItemDropChance != null) {
                tooltip = Component.m_237113_(hoveredItemName.getString() + " " + hoveredItemDropChance);
            }
            
            guiGraphics.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
        }
        
        // Render spawn location tooltip if hovering
        if (isHoveringOverSpawnLocation && spawnLocationTooltip != null) {
            guiGraphics.m_280557_(this.f_96547_, spawnLocationTooltip, mouseX, mouseY);
        }
        
        // Render progression tooltip if hovering
        if (progressionTooltip != null) {
            guiGraphics.m_280557_(this.f_96547_, progressionTooltip, mouseX, mouseY);
        }

        // Render entity namespace tooltip if hovering over entity name
        if (isHoveringOverEntityName && entityNamespaceTooltip != null) {
            guiGraphics.m_280557_(this.f_96547_, entityNamespaceTooltip, mouseX, mouseY);
        }
        
        // Render attribute tooltip if hovering over attribute icon
        if (isHoveringOverAttributeIcon && attributeTooltip != null) {
            guiGraphics.m_280557_(this.f_96547_, attributeTooltip, mouseX, mouseY);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Called every frame while a monster is selected, and from each tab button's handler.
     */
    private void updateTabButtonStyles() {
        // Only show tab buttons when an entity is selected
        if (selectedMonster == null) {
            attributesButton.f_93624_ = false;
            locationsButton.f_93624_ = false;
            lootButton.f_93624_ = false;
            return;
        }
        
        attributesButton.f_93624_ = true;
        locationsButton.f_93624_ = true;
        lootButton.f_93624_ = true;
        
        // Mark the active tab by deactivating its button
        attributesButton.f_93623_ = true;
        locationsButton.f_93623_ = true;
        lootButton.f_93623_ = true;
        
        switch (currentTab) {
            case ATTRIBUTES -> attributesButton.f_93623_ = false;
            case LOCATIONS -> locationsButton.f_93623_ = false;
            case LOOT -> lootButton.f_93623_ = false;
        }
    }

    /**
     * Draws the list and records hover targets for the tooltips. The row geometry must match the
     * click test in m_6375_.
     */
    private void renderListView(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Calculate scaled positions and sizes
        int headerY = Math.round(40 * getGuiScaleFactor());
        
        // Ensure text spacing is never scaled up
        int textSpacing = Math.round(Math.min(11, 11 * getGuiScaleFactor()));
        
        // Positions that should scale but within reasonable limits
        int leftMargin = Math.round(20 * getGuiScaleFactor());
        int rightMargin = Math.round(20 * getGuiScaleFactor());
        int bgPadding = Math.round(5 * getGuiScaleFactor());  // Slightly smaller padding
        int bgLeftMargin = Math.round(15 * getGuiScaleFactor());  // Background margin
        
        // Calculate scaled loot rendering position
        int lootLabelOffset = Math.round(55 * getGuiScaleFactor());
        int dropChanceYOffset = Math.round(2 * getGuiScaleFactor());
        
        // Scale for scrollbar
        int scrollbarWidth = Math.round(SCROLLBAR_WIDTH * getGuiScaleFactor());
        
        // Count text for the list header
        String countText = "Monsters: " + filteredMonsters.size();
        
        // Draw count of monsters
        guiGraphics.m_280137_(this.f_96547_, countText, LEFT_PANEL_WIDTH / 2, headerY, 0xFFFFFF);
        headerY += Math.round(20 * getGuiScaleFactor());

        // Calculate visible range based on scroll offset
        int startIndex = scrollOffset;
        // The end is capped at the list size, so the last page may hold fewer rows.
        int endIndex = Math.min(startIndex + calculateMaxVisibleEntries(), filteredMonsters.size());
        
        // Render scrollbar if needed
        if (filteredMonsters.size() > calculateMaxVisibleEntries()) {
            int scrollbarStartY = headerY;
            int scrollbarEndY = this.f_96544_ - Math.round(40 * getGuiScaleFactor());
            int scrollbarHeight = scrollbarEndY - scrollbarStartY;
            
            // Calculate scrollbar thumb size and position
            float contentRatio = (float) calculateMaxVisibleEntries() / filteredMonsters.size();
            // The thumb never gets shorter than 20·scale. For example, 100 entries with 2 visible
            // on a 200 track would give 4 pixels but is drawn at 20.
            int thumbHeight = Math.max(Math.round(scrollbarHeight * contentRatio), Math.round(20 * getGuiScaleFactor()));
            // The divisor is positive because this block runs only when there are more entries
            // than fit. Example: 20 entries, 5 visible, track 200: the thumb is 200 × 0.25 = 50
            // high. Offset 15 gives ratio 1.0 and puts the thumb 150 below the track top, at the
            // bottom.
            float scrollRatio = (float) scrollOffset / (filteredMonsters.size() - calculateMaxVisibleEntries());
            int thumbY = scrollbarStartY + Math.round((scrollbarHeight - thumbHeight) * scrollRatio);
            
            // Draw scrollbar background with semi-transparency
            int scrollbarX = LEFT_PANEL_WIDTH - scrollbarWidth - Math.round(4 * getGuiScaleFactor());
            guiGraphics.m_280509_(scrollbarX, scrollbarStartY, 
                scrollbarX + scrollbarWidth, scrollbarEndY, 
                0x33FFFFFF);
            
            // Draw scrollbar thumb
            // Check if mouse is hovering over the scrollbar
            boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                                           mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

            int thumbColor = isDraggingScrollbar || hoveringOverScrollbar
                    ? 0xCCFFFFFF  // Brighter when dragging or hovering
                    : 0x99FFFFFF; // Default color

            guiGraphics.m_280509_(scrollbarX, thumbY,
                scrollbarX + scrollbarWidth, thumbY + thumbHeight,
                thumbColor);
        }

        // Rows start at headerY, which is now 40·scale plus the 20·scale header step, and advance
        // by ENTRY_HEIGHT. The click test in m_6375_ starts at 60·scale with the same step and
        // must stay in step with this.
        int y = headerY;
        for (int i = startIndex; i < endIndex; i++) {
            MonsterEntry monster = filteredMonsters.get(i);

            // Highlight selected or hovered item
            boolean isHovered = mouseX >= leftMargin && mouseX < LEFT_PANEL_WIDTH - rightMargin &&
                    mouseY >= y && mouseY < y + ENTRY_HEIGHT;
            boolean isSelected = selectedMonster == monster;

            if (isHovered || isSelected) {
                // Slightly smaller margins around highlighted entries
                int bgColor = isSelected ? 0x55FFFFFF : 0x33FFFFFF;
                // The highlight box starts bgPadding above the row and ends bgPadding above its
                // bottom.
                guiGraphics.m_280509_(bgLeftMargin, y - bgPadding, LEFT_PANEL_WIDTH - bgLeftMargin, y + ENTRY_HEIGHT - bgPadding, bgColor);
            }

            // Draw monster name
            Component nameText = monster.name();
            guiGraphics.m_280430_(this.f_96547_, nameText, leftMargin, y, 0xFFFFFF);

            // Check if mouse is hovering over the entity name
            int nameWidth = this.f_96547_.m_92852_(nameText);
            if (mouseX >= leftMargin && mouseX < leftMargin + nameWidth &&
                mouseY >= y && mouseY < y + this.f_96547_.f_92710_) {
                isHoveringOverEntityName = true;

                // Get the mod name and set as tooltip
                if (monster.entityType() != null) {
                    // The tooltip shows the display name of the mod that owns the namespace, or
                    // the namespace itself when that mod is not loaded.
                    ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(monster.entityType());
                    if (entityId != null) {
                        String namespace = entityId.m_135827_();
                        String modName = getModNameFromModId(namespace);
                        entityNamespaceTooltip = Component.m_237113_(modName);
                   }
               }
            }

            // Draw health and damage info
            guiGraphics.m_280488_(this.f_96547_,
                    "Health: " + monster.health(), leftMargin, y + textSpacing, 0xAAAAAA);

            guiGraphics.m_280488_(this.f_96547_,
                    "Damage: " + monster.damage(), leftMargin, y + textSpacing * 2, 0xAAAAAA);
            
            // Draw spawn location info
            String spawnText = "Spawns in: " + monster.spawnLocation().getDisplayText();
            guiGraphics.m_280488_(this.f_96547_, spawnText, leftMargin, y + textSpacing * 3, 0xAAAAAA);
            
            // Draw kill count and progression info if progression system is enabled
            int killCount = 0;
            // Kill or rank text needs progression on and a count stored at init. Entries without
            // an entity type never show it.
            if (monster.entityType() != null && killCounts.containsKey(monster.entityType()) && Config.enableProgressionSystem) {
                killCount = killCounts.getOrDefault(monster.entityType(), 0);

                // Check if using rank system or kill counts
                boolean isRankSystem = "ranks".equals(Config.progressionSystemType);

                // Determine display text (rank or kill count)
                String displayText;
                if (isRankSystem) {
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    displayText = "Rank: " + rank;
                } else {
                    displayText = "Kills: " + killCount;
                }
                
                // Color code based on unlock status and progression system type
                int textColor;

                // In kill mode the tests run from the highest threshold down, so each colour band
                // starts at its own threshold. With spawn 5, icon 10 and chance 20, a count of 12
                // is yellow and 4 is red.
                if (isRankSystem) {
                    // In rank system, color code based on rank
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    // Any rank text other than S, A, B, C or D is drawn red.
                    textColor = switch (rank) {
                        case "S" -> 0x00FF00;      // Bright green for S rank
                        case "A" -> 0x55FF55;      // Light green for A rank
                        case "B" -> 0xFFFF55;      // Yellow for B rank
                        case "C" -> 0xFFAA00;      // Orange for C rank
                        case "D" -> 0xFF5555;      // Light red for D rank
                        default -> 0xFF0000;       // Red for any other rank
                    };
                } else {
                    // In kill count system, color code based on progression thresholds
                    if (killCount >= Config.lootChanceThreshold) {
                        textColor = 0x00FF00; // Bright green
                    } else if (killCount >= Config.lootIconThreshold) {
                        textColor = 0xFFFF00; // Yellow
                    } else if (killCount >= Config.spawnLocationThreshold) {
                        textColor = 0xFFA500; // Orange
                    } else {
                        textColor = 0xFF0000; // Red
                    }
                }

                // Display the progression information
                int textX = leftMargin;
                int textY = y + textSpacing * 4;
                guiGraphics.m_280488_(this.f_96547_, displayText, textX, textY, textColor);

                // Check if mouse is hovering over progression text for rank system
                if (isRankSystem && mouseX >= textX && mouseX <= textX + this.f_96547_.m_92895_(displayText) &&
                    mouseY >= textY && mouseY <= textY + this.f_96547_.f_92710_) {
                    // In rank mode the kill count is visible only through this hover tooltip. Kill
                    // mode sets no tooltip here.
                    progressionTooltip = Component.m_237113_("Kills: " + killCount);
                }
            }
            
            // Check if progression system is enabled and if we have enough kills for loot
            boolean canShowLoot = !Config.enableProgressionSystem || killCount >= Config.lootIconThreshold;

            // Draw loot items row
            if (canShowLoot && !monster.loot().isEmpty()) {
                // With progression on, the loot row needs the loot-icon threshold.
                // killCount stays 0 unless progression is on and a count was
                // stored at init, so such entries show no loot while progression is on.
                int lootY = y + lootLabelOffset;
                int itemX = leftMargin + 5;
                int itemY = lootY;
                
                for (LootItemEntry itemEntry : monster.loot()) {
                    ItemStack item = itemEntry.itemStack();

                    // Draw the item
                    guiGraphics.m_280480_(item, itemX, itemY);

                    // Check if we need to hide drop chance percentages
                    boolean canShowDropChance = !Config.enableProgressionSystem || killCount >= Config.lootChanceThreshold;

                    // Draw drop chance below the item if unlocked
                    if (canShowDropChance) {
                        // Centres the chance text under the icon. With ITEM_SIZE 15 and text 21
                        // pixels wide, the text starts 3 pixels left of the icon.
                        String dropChanceText = itemEntry.getDropChanceString();
                        guiGraphics.m_280488_(this.f_96547_,
                                dropChanceText, itemX + (ITEM_SIZE - this.f_96547_.m_92895_(dropChanceText))/2, itemY + ITEM_SIZE + dropChanceYOffset, 0xFFFFFF);
                    }

                    // Check if mouse is hovering over this item
                    if (mouseX >= itemX && mouseX < itemX + ITEM_SIZE &&
                        mouseY >= itemY && mouseY < itemY + ITEM_SIZE) {
                        // Set hovered item for tooltip
                        hoveredItem = item;
                        hoveredItemName = itemEntry.displayName();

                        // Show drop chance in tooltip for known items or with enough kills
                        if (!itemEntry.displayName().getString().contains("Unknown") || killCount >= Config.lootChanceThreshold) {
                            // The tooltip can carry a drop chance even when the text under the
                            // icon is hidden. Any entry whose display name lacks "Unknown" gets it
                            // regardless of kills.
                            hoveredItemDropChance = "Drop Chance: " + itemEntry.getDropChanceString();
                        }
                    }

                    // The list row does not wrap; each item is placed ITEM_SPACING right of the
                    // previous one, 30 pixels at scale 1.0.
                    itemX += ITEM_SPACING;
                }
            }
            
            y += ENTRY_HEIGHT;
        }
    }
    
    private void renderAttributesTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int killCount) {
        // Scaled layout dimensions
        int statsMargin = Math.round(20 * getGuiScaleFactor());
        int textSpacing = Math.round(Math.min(12, 12 * getGuiScaleFactor()));
        
        int statsX = LEFT_PANEL_WIDTH + statsMargin;
        // All three tabs share this anchor, 120·scale above the bottom edge, so their first line
        // lands at the same height.
        int statsY = this.f_96544_ - Math.round(120 * getGuiScaleFactor()); // Bottom position
        
        // Health (with hearts) - only if health is not too large
        int health = selectedMonster.health();
        guiGraphics.m_280488_(this.f_96547_, "Health: ", statsX, statsY, 0xAAAAAA);
        
        int textWidth = this.f_96547_.m_92895_("Health: ");
        
        // Draw health hearts if not too many
        if (health <= 20) {
            // Minecraft heart dimensions
            int heartWidth = 9;
            int heartHeight = 9;
            int heartSpacing = 1;
            
            // Heart texture coordinates in the Minecraft texture atlas
            ResourceLocation iconsTexture = new ResourceLocation("minecraft", "textures/gui/icons.png");
            
            // Calculate how many full hearts and if we need a half heart
            int fullHearts = health / 2;
            // Each icon stands for 2 points. Health 7 gives 3 full icons and a half icon in the
            // fourth slot. The cap of 20 keeps the count within the 10 slots drawn.
            boolean hasHalfHeart = health % 2 == 1;
            
            // Calculate region for hearts and store for tooltip detection
            int heartsStartX = statsX + textWidth;
            // The hover area spans all 10 slots, 10 × (9 + 1) = 100 pixels, whatever the health.
            int heartsEndX = heartsStartX + 10 * (heartWidth + heartSpacing);
            
            // Draw all empty hearts first
            for (int i = 0; i < 10; i++) {
                // The ten empty slots are drawn first so full and half icons cover them. Health 0
                // shows ten empty slots.
                int heartX = statsX + textWidth + (i * (heartWidth + heartSpacing));
                // Empty heart is at position 16,0 in the icons texture
                guiGraphics.m_280163_(iconsTexture, heartX, statsY, 16, 0, heartWidth, heartHeight, 256, 256);
            }
            
            // Draw full hearts over the empty ones
            for (int i = 0; i < fullHearts; i++) {
                int heartX = statsX + textWidth + (i * (heartWidth + heartSpacing));
                // Full heart is at position 52,0 in the icons texture
                guiGraphics.m_280163_(iconsTexture, heartX, statsY, 52, 0, heartWidth, heartHeight, 256, 256);
            }
            
            // Draw half heart if needed
            if (hasHalfHeart) {
                // The half icon goes in the slot right after the last full one.
                int heartX = statsX + textWidth + (fullHearts * (heartWidth + heartSpacing));
                // Half heart is at position 61,0 in the icons texture
                guiGraphics.m_280163_(iconsTexture, heartX, statsY, 61, 0, heartWidth, heartHeight, 256, 256);
            }
            
            // Check for mouse hover
            if (mouseX >= heartsStartX && mouseX <= heartsEndX && 
                mouseY >= statsY && mouseY <= statsY + heartHeight) {
                isHoveringOverAttributeIcon = true;
                attributeTooltip = Component.m_237113_("Health: " + health);
            }
        } else {
            // If too many hearts would be needed, display a number
            guiGraphics.m_280488_(this.f_96547_, String.valueOf(health), statsX + textWidth, statsY, 0xAAAAAA);
        }
        
        // Damage
        guiGraphics.m_280488_(this.f_96547_,
                "Damage: " + selectedMonster.damage(), statsX, statsY + textSpacing, 0xAAAAAA);
        
        // Kill count and progression info
        if (selectedMonster.entityType() != null && killCounts.containsKey(selectedMonster.entityType()) && Config.enableProgressionSystem) {
            String killText = "Kills: " + killCount;

            // Color based on thresholds
            int killColor;
            // Same banding as the list view: the first threshold reached from the top decides the
            // colour.
            if (killCount >= Config.lootChanceThreshold) {
                killColor = 0x00FF00; // Bright green
            } else if (killCount >= Config.lootIconThreshold) {
                killColor = 0xFFFF00; // Yellow
            } else if (killCount >= Config.spawnLocationThreshold) {
                killColor = 0xFFA500; // Orange
            } else {
                killColor = 0xFF0000; // Red
            }

            guiGraphics.m_280488_(this.f_96547_,
                    killText, statsX, statsY + textSpacing * 2, killColor);

            // Check for tooltip
            int killTextWidth = this.f_96547_.m_92895_(killText);
            if (mouseX >= statsX && mouseX < statsX + killTextWidth &&
                mouseY >= statsY + textSpacing * 2 && mouseY < statsY + textSpacing * 2 + this.f_96547_.f_92710_) {
                String progressText = "Progression: " + Config.spawnLocationThreshold + " kills for spawn locations, " +
                                     Config.lootIconThreshold + " for loot icons, " +
                                     Config.lootChanceThreshold + " for drop chances";
                progressionTooltip = Component.m_237113_(progressText);
            }
        }
        
        // Only show advanced statistics if not using progression system or have enough kills
        boolean showAdvancedStats = !Config.enableProgressionSystem ||
                                  (selectedMonster.entityType() != null && killCount >= Config.lootChanceThreshold);

        // With progression on, advanced stats need a typed entry and the loot-chance threshold.
        // Entries with no entity type never show them in that mode.
        if (showAdvancedStats) {
            // Knockback resistance
            String knockbackText = String.format("Knockback Resistance: %.1f%%", selectedMonster.knockbackResistance() * 100);
            // The value is taken as a fraction and shown as a percent: 0.6 prints as 60.0%.
            guiGraphics.m_280488_(this.f_96547_,
                    knockbackText, statsX, statsY + textSpacing * 3, 0xAAAAAA);
            
            // Armor
            int armor = selectedMonster.armor();
            int armorYOffset = statsY + textSpacing * 4;
            guiGraphics.m_280488_(this.f_96547_, "Armor: ", statsX, armorYOffset, 0xAAAAAA);
            int armorTextWidth = this.f_96547_.m_92895_("Armor: ");
            
            // Draw armor points if not too many
            if (armor <= 20) {
                // Armor icon dimensions
                int armorWidth = 9;
                int armorHeight = 9;
                int armorSpacing = 1;

                // Armor texture coordinates in the Minecraft texture atlas
                ResourceLocation iconsTexture = new ResourceLocation("minecraft", "textures/gui/icons.png");

                // Calculate how many full armor points and if we need a half point
                int fullArmor = armor / 2;
                // Same 2-points-per-icon rule as health: armor 5 gives 2 full icons and a half
                // icon in the third slot.
                boolean hasHalfArmor = armor % 2 == 1;

                // Calculate region for armor icons and store for tooltip detection
                int armorStartX = statsX + armorTextWidth;
                // The hover area again covers all 10 slots, 100 pixels.
                int armorEndX = armorStartX + 10 * (armorWidth + armorSpacing);

                // Draw all empty armor points first
                for (int i = 0; i < 10; i++) {
                    int armorX = statsX + armorTextWidth + (i * (armorWidth + armorSpacing));
                    // Empty armor is at position 16,9 in the icons texture
                    guiGraphics.m_280163_(iconsTexture, armorX, armorYOffset, 16, 9, armorWidth, armorHeight, 256, 256);
                }

                // Draw full armor points over the empty ones
                for (int i = 0; i < fullArmor; i++) {
                    int armorX = statsX + armorTextWidth + (i * (armorWidth + armorSpacing));
                    // Full armor is at position 34,9 in the icons texture
                    guiGraphics.m_280163_(iconsTexture, armorX, armorYOffset, 34, 9, armorWidth, armorHeight, 256, 256);
                }

                // Draw half armor if needed
                if (hasHalfArmor) {
                    int armorX = statsX + armorTextWidth + (fullArmor * (armorWidth + armorSpacing));
                    // Half armor is at position 25,9 in the icons texture
                    guiGraphics.m_280163_(iconsTexture, armorX, armorYOffset, 25, 9, armorWidth, armorHeight, 256, 256);
                }

                // Check for mouse hover
                if (mouseX >= armorStartX && mouseX <= armorEndX &&
                    mouseY >= armorYOffset && mouseY <= armorYOffset + armorHeight) {
                    isHoveringOverAttributeIcon = true;
                    attributeTooltip = Component.m_237113_("Armor: " + armor);
                }
            } else {
                // If too much armor, display a number
                guiGraphics.m_280488_(this.f_96547_, String.valueOf(armor), statsX + armorTextWidth, armorYOffset, 0xAAAAAA);
            }
            
            // Armor toughness
            String armorToughnessText = String.format("Armor Toughness: %.1f", selectedMonster.armorToughness());
            guiGraphics.m_280488_(this.f_96547_,
                    armorToughnessText, statsX, statsY + textSpacing * 5, 0xAAAAAA);
            
            // Movement speed
            String movementSpeedText = String.format("Movement Speed: %.2f", selectedMonster.movementSpeed());
            guiGraphics.m_280488_(this.f_96547_,
                    movementSpeedText, statsX, statsY + textSpacing * 6, 0xAAAAAA);
            
            // Experience
            int experience = selectedMonster.experience();
            int experienceYOffset = statsY + textSpacing * 7;
            guiGraphics.m_280488_(this.f_96547_, "Experience: ", statsX, experienceYOffset, 0xAAAAAA);
            
            int expTextWidth = this.f_96547_.m_92895_("Experience: ");
            
            // Display XP points
            if (experience == 0) {
                // Zero is written out as text. From 1 to 10 one orb is drawn per point, and above
                // 10 the number is printed with an XP suffix.
                guiGraphics.m_280488_(this.f_96547_, "none", statsX + expTextWidth, experienceYOffset, 0xAAAAAA);
            } else if (experience <= 10) {
                // Small amounts of XP - display as small experience orbs
                // Experience orb dimensions
                int orbWidth = 8;
                int orbHeight = 8;
                int orbSpacing = 1;
                
                // Experience orb texture
                ResourceLocation expOrbTexture = new ResourceLocation("minecraft", "textures/entity/experience_orb.png");
                
                // Calculate region for orbs
                int orbsStartX = statsX + expTextWidth;
                // The hover width covers only the drawn orbs: experience 4 gives 4 × 9 = 36
                // pixels.
                int orbsEndX = orbsStartX + (experience * (orbWidth + orbSpacing));
                
                // Set green color by manipulating the shader
                RenderSystem.setShaderColor(0.0F, 1.0F, 0.0F, 1.0F);
                
                // Draw one XP orb per experience point
                for (int i = 0; i < experience; i++) {
                    // The green tint set above applies to every orb in this loop. It is reset
                    // right after so later draws this frame are not tinted.
                    int orbX = statsX + expTextWidth + (i * (orbWidth + orbSpacing));
                    guiGraphics.m_280163_(expOrbTexture, orbX, experienceYOffset, 8, 8, orbWidth, orbHeight, 32, 32);
                }
                
                // Reset shader color
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                
                // Check for mouse hover
                if (mouseX >= orbsStartX && mouseX <= orbsEndX && 
                    mouseY >= experienceYOffset && mouseY <= experienceYOffset + orbHeight) {
                    isHoveringOverAttributeIcon = true;
                    attributeTooltip = Component.m_237113_("Experience: " + experience);
                }
            } else {
                // If too much XP, display a number
                guiGraphics.m_280488_(this.f_96547_, String.valueOf(experience) + " XP", statsX + expTextWidth, experienceYOffset, 0xAAAAAA);
            }
        }
    }
    
    private void renderLocationsTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int killCount) {
        // Scaled layout dimensions
        int statsMargin = Math.round(20 * getGuiScaleFactor());
        int textSpacing = Math.round(Math.min(12, 12 * getGuiScaleFactor()));
        
        int statsX = LEFT_PANEL_WIDTH + statsMargin;
        int statsY = this.f_96544_ - Math.round(120 * getGuiScaleFactor()); // Bottom position
        
        // Spawn location
        guiGraphics.m_280488_(this.f_96547_,
                "Spawns in:", statsX, statsY, 0xAAAAAA);
        
        // Only show spawn locations if we have enough kills
        if (Config.enableProgressionSystem && killCount < Config.spawnLocationThreshold) {
            // Locked while progression is on and kills are below the spawn threshold. This
            // includes entries without an entity type, whose count is 0.
            String lockedMessage = "Kill " + Config.spawnLocationThreshold + " to unlock spawn locations";
            guiGraphics.m_280488_(this.f_96547_,
                    lockedMessage, statsX + 10, statsY + textSpacing, 0xFF0000);
        } 
        // Display multiple spawn locations if available
        else if (selectedMonster.spawnLocation().hasMultipleLocations()) {
            List<Component> locations = selectedMonster.spawnLocation().getAllLocations();

            // Scrollable list with scrollbar
            int locationsListY = statsY + textSpacing;
            // 60·scale high with 12·scale rows: 5 rows at scale 1.0.
            int locationsListHeight = Math.round(60 * getGuiScaleFactor());  // Set appropriate height for the locations list
            int locationItemHeight = Math.round(12 * getGuiScaleFactor());   // height of each location item

            // Calculate visible items and total items
            int maxVisibleLocations = locationsListHeight / locationItemHeight;
            int totalLocations = locations.size();

            // Scrollbar on the right side of the locations list, if needed
            int scrollbarWidth = Math.round(4 * getGuiScaleFactor());
            int scrollbarX = statsX + Math.round(150 * getGuiScaleFactor());  // Position scrollbar at right
            int scrollbarHeight = locationsListHeight;

            if (totalLocations > maxVisibleLocations) {
                // Draw scrollbar background
                guiGraphics.m_280509_(
                    scrollbarX,
                    locationsListY,
                    scrollbarX + scrollbarWidth,
                    locationsListY + scrollbarHeight,
                    0x33FFFFFF
                );
                
                // Calculate scrollbar thumb size and position
                float contentRatio = (float) maxVisibleLocations / totalLocations;
                int thumbHeight = Math.max(
                    Math.round(scrollbarHeight * contentRatio),
                    Math.round(15 * getGuiScaleFactor())
                );
                // max(1, …) keeps the divisor positive; the enclosing check already guarantees
                // more locations than rows.
                float scrollRatio = (float) spawnLocationsScrollOffset / Math.max(1, totalLocations - maxVisibleLocations);
                int thumbY = locationsListY + Math.round((scrollbarHeight - thumbHeight) * scrollRatio);
                
                // Draw scrollbar thumb
                boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                                           mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                int thumbColor = hoveringOverScrollbar
                        ? 0xCCFFFFFF  // Brighter when hovering
                        : 0x99FFFFFF; // Default color

                guiGraphics.m_280509_(
                    scrollbarX,
                    thumbY,
                    scrollbarX + scrollbarWidth,
                    thumbY + thumbHeight,
                    thumbColor
                );
            }

            // Render only visible locations based on scroll offset
            int startIndex = Math.min(spawnLocationsScrollOffset, 
                                    Math.max(0, totalLocations - maxVisibleLocations));
            // The start is clamped to the last full page, so an offset kept from an earlier
            // selection with more locations cannot run past the end.
            int endIndex = Math.min(startIndex + maxVisibleLocations, totalLocations);

            // Draw only visible locations
            for (int i = startIndex; i < endIndex; i++) {
                // Row y is counted from the first visible index, not from the start of the list.
                int locationY = locationsListY + ((i - startIndex) * locationItemHeight);
                guiGraphics.m_280430_(this.f_96547_,
                        locations.get(i), statsX + 10, locationY, 0xFFFFFF);
            }
        } 
        // Single spawn location
        else {
            guiGraphics.m_280430_(this.f_96547_, selectedMonster.spawnLocation().getPrimaryLocation(), statsX + 10, statsY + textSpacing, 0xFFFFFF);
        }
    }
    
    private void renderLootTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int killCount) {
        // Scaled layout dimensions
        int statsMargin = Math.round(20 * getGuiScaleFactor());
        int textSpacing = Math.round(Math.min(12, 12 * getGuiScaleFactor()));
        int dropChanceYOffset = Math.round(2 * getGuiScaleFactor());
        int itemYSpacing = Math.round(30 * getGuiScaleFactor());
        
        int statsX = LEFT_PANEL_WIDTH + statsMargin;
        int statsY = this.f_96544_ - Math.round(120 * getGuiScaleFactor()); // Bottom position

        // Draw loot at bottom of entity view
        guiGraphics.m_280488_(this.f_96547_,
                "Loot:", statsX, statsY, 0xAAAAAA);
        
        // Only show loot if we have enough kills to see it
        if ((Config.enableProgressionSystem && killCount < Config.lootIconThreshold) ||
             selectedMonster.loot().isEmpty()) {
            // Being locked by progression takes priority over an empty loot list when choosing the
            // message.
            if (Config.enableProgressionSystem && killCount < Config.lootIconThreshold) {
                String lockedMessage = "Kill " + Config.lootIconThreshold + " to unlock loot information";
                guiGraphics.m_280488_(this.f_96547_,
                        lockedMessage, statsX + 10, statsY + textSpacing, 0xFF0000);
            } else {
                guiGraphics.m_280488_(this.f_96547_,
                        "No loot drops", statsX + 10, statsY + textSpacing, 0xAAAAAA);
            }
        } else {
            // Loot starts one text line below the "Loot:" label.
            int lootY = statsY + textSpacing;
            int itemX = statsX;
            int itemY = lootY;

            for (LootItemEntry itemEntry : selectedMonster.loot()) {
                ItemStack item = itemEntry.itemStack();
                guiGraphics.m_280480_(item, itemX, itemY);

                // Only show drop chance if we have enough kills to see it
                boolean canShowDropChance = !Config.enableProgressionSystem || killCount >= Config.lootChanceThreshold;

                // Draw drop chance below the item if unlocked
                if (canShowDropChance) {
                    String dropChanceText = itemEntry.getDropChanceString();
                    guiGraphics.m_280488_(this.f_96547_,
                            dropChanceText, itemX + (ITEM_SIZE - this.f_96547_.m_92895_(dropChanceText))/2, itemY + ITEM_SIZE + dropChanceYOffset, 0xFFFFFF);
                }

                // Check if mouse is hovering over this item
                if (mouseX >= itemX && mouseX < itemX + ITEM_SIZE &&
                    mouseY >= itemY && mouseY < itemY + ITEM_SIZE) {
                    // Set hovered item for tooltip
                    hoveredItem = item;
                    hoveredItemName = itemEntry.displayName();

                    // Show drop chance in tooltip for known items or with enough kills
                    if (!itemEntry.displayName().getString().contains("Unknown") || killCount >= Config.lootChanceThreshold) {
                        hoveredItemDropChance = "Drop Chance: " + itemEntry.getDropChanceString();
                    }
                }

                // Wraps once the next position passes 150·scale right of the start. At scale 1.0
                // with spacing 30, items sit at offsets 0, 30 … 150, so each row holds 6 items,
                // and rows are 30·scale apart.
                itemX += ITEM_SPACING;
                // Wrap to new line if needed
                if (itemX > statsX + Math.round(150 * getGuiScaleFactor())) {
                    itemX = statsX;
                    itemY += itemYSpacing;
                }
            }
        }
    }

    private void renderEntityView(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Auto-rotate the entity if not being dragged manually
        if (!isDragging) {
            // Adds autoRotationSpeed degrees on every render call, so the spin rate follows the
            // frame rate: 60 frames per second at speed 1 turn the model 60 degrees per second.
            entityRotationYaw += autoRotationSpeed;
            // Wrapping keeps auto-rotated yaw within 0–360. Drag input is added without wrapping.
            if (entityRotationYaw > 360) {
                entityRotationYaw -= 360;
            }
        }

        // Position the info button next to the entity name
        if (selectedMonster != null && selectedMonster.description() != null && !selectedMonster.description().getString().isEmpty()) {
            // The info button shows only for a non-empty description. It sits 5 pixels right of
            // the centred name: panel centre plus half the name width plus 5.
            int rightPanelCenter = LEFT_PANEL_WIDTH + (this.f_96543_ - LEFT_PANEL_WIDTH) / 2;
            
            // Calculate entity name width to position button properly
            Component entityName = selectedMonster.name();
            int textWidth = this.f_96547_.m_92852_(entityName);
            int buttonSpacing = 5;
            
            // Position the button right next to the entity name
            int buttonX = rightPanelCenter + (textWidth / 2) + buttonSpacing;
            // The fixed y of 40, with the button height of 20, is what the lower bound of 60 for
            // the drag area in m_6375_ relies on.
            int buttonY = 40;
            
            // Update button position and visibility
            infoButton.m_252865_(buttonX);
            infoButton.m_253211_(buttonY);
            infoButton.f_93624_ = true;
        } else {
            infoButton.f_93624_ = false;
        }
        
        // Scaled layout dimensions
        int titleY = Math.round(40 * getGuiScaleFactor());
        int entityYOffset = Math.round(20 * getGuiScaleFactor());
        
        // Calculate a reasonable entity scale based on the right panel dimensions
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int rightPanelWidth = screenWidth - LEFT_PANEL_WIDTH;
        
        // Scale entity based on panel width (with limits)
        float widthRatio = rightPanelWidth / 400.0f; // 400px is our reference width
        // The base size of 30·scale grows with the right panel relative to 400 pixels, capped at
        // twice. A 1248-pixel panel gives 60 at scale 1.0 and 57 at 0.95.
        int entityScale = Math.round(30 * getGuiScaleFactor() * Math.min(2.0f, widthRatio));
        
        // Draw selected monster details (right side of screen)
        int rightPanelCenter = LEFT_PANEL_WIDTH + (this.f_96543_ - LEFT_PANEL_WIDTH) / 2;
        
        // Draw monster name
        Component monsterName = selectedMonster.name();
        guiGraphics.m_280653_(this.f_96547_, monsterName, rightPanelCenter, titleY, 0xFFFFFF);

        // Check if mouse is hovering over the entity name to display namespace
        int nameWidth = this.f_96547_.m_92852_(monsterName);
        // The hover box is the name centred on the panel, half its width on either side.
        if (mouseX >= rightPanelCenter - nameWidth/2 && mouseX < rightPanelCenter + nameWidth/2 &&
            mouseY >= titleY && mouseY < titleY + this.f_96547_.f_92710_) {
            isHoveringOverEntityName = true;

            // Get the mod namespace and set as tooltip
            if (selectedMonster.entityType() != null) {
                ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(selectedMonster.entityType());
                if (entityId != null) {
                    String namespace = entityId.m_135827_();
                    String modName = BestiaryScreen.getModNameFromModId(namespace);
                    entityNamespaceTooltip = Component.m_237113_(modName);
                }
            }
        }
        
        // Get kill count
        int killCount = 0;
        // Read whether or not progression is on; each tab applies its own config check. Entries
        // without a type count as 0.
        if (selectedMonster.entityType() != null) {
            killCount = killCounts.getOrDefault(selectedMonster.entityType(), 0);
        }
        
        // Render content based on the current tab
        switch (currentTab) {
            // Only the active tab is drawn, and each tab sets its own hover fields for the
            // tooltips drawn in m_88315_.
            case ATTRIBUTES -> renderAttributesTab(guiGraphics, mouseX, mouseY, killCount);
            case LOCATIONS -> renderLocationsTab(guiGraphics, mouseX, mouseY, killCount);
            case LOOT -> renderLootTab(guiGraphics, mouseX, mouseY, killCount);
        }
        
        // Draw monster description or the entity render
        if (showDescription) {
            // While the description is shown the model is not rendered. Since renderEntity alone
            // creates it, no entity is created in that state.
            renderDescription(guiGraphics, rightPanelCenter, this.f_96544_ / 2 - entityYOffset);
        } else {
            // Draw rotating entity
            renderEntity(guiGraphics, rightPanelCenter, this.f_96544_ / 2 - entityYOffset, entityScale, entityRotationYaw, entityRotationPitch);
        }
    }

    private void renderDescription(GuiGraphics guiGraphics, int centerX, int centerY) {
        // A placeholder is drawn at the given centre when there is no text. The wrapped text below
        // ignores centerX and centerY and uses fixed margins.
        if (selectedMonster == null || selectedMonster.description() == null || selectedMonster.description().getString().isEmpty()) {
            String text = "No description available";
            guiGraphics.m_280137_(this.f_96547_, text, centerX, centerY, 0xAAAAAA);
            return;
        }
        
        // Layout of the description text in the right panel
        int padding = 20;
        // Text starts at y 100, 20 pixels inside the panel, and wraps to the panel width minus 20
        // on each side.
        int textX = LEFT_PANEL_WIDTH + padding;
        int textY = 100;
        int textWidth = this.f_96543_ - LEFT_PANEL_WIDTH - padding * 2;
        
        // Draw the description text
        String description = selectedMonster.description().getString();
        // Manual word wrapping
        String[] words = description.split(" ");
        // Words are split on single spaces.
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // The width test includes a leading space even for the first word on a line, so a line
            // may break one space-width early.
            if (this.f_96547_.m_92895_(currentLine + " " + word) < textWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // The finished line is drawn and the word that did not fit starts the next one.
                // Lines are font height plus 2 apart.
                if (currentLine.length() > 0) {
                    guiGraphics.m_280488_(this.f_96547_, currentLine.toString(), textX, textY, 0xAAAAAA);
                    textY += this.f_96547_.f_92710_ + 2;
                    currentLine = new StringBuilder(word);
                } else {
                    // A word too wide to fit even on its own is drawn alone and overflows; the
                    // current line stays empty.
                    guiGraphics.m_280488_(this.f_96547_, word, textX, textY, 0xAAAAAA);
                    textY += this.f_96547_.f_92710_ + 2;
                }
            }
        }

        // Render the final line
        if (currentLine.length() > 0) {
            // Draws the last line, which the loop never draws itself.
            guiGraphics.m_280488_(this.f_96547_, currentLine.toString(), textX, textY, 0xAAAAAA);
        }
    }

    private void renderEntity(GuiGraphics guiGraphics, int posX, int posY, int scale, float yaw, float pitch) {
        // Created lazily on the first frame after a selection. If creation fails the field stays
        // null, nothing is drawn, and creation is tried again next frame.
        if (renderedEntity == null) {
            createRenderedEntity();
        }
        
        if (renderedEntity != null) {
            // Position and scale the entity
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_85837_(posX, posY, 1050); // Move forward in z-axis
            guiGraphics.m_280168_().m_85841_(1.0F, 1.0F, -1.0F); // Flip to face the right way

            // Get the custom scale factor for this entity and apply the scale
            float scaleFactor = getScaleFactorForEntity(renderedEntity);
            // Example: a base scale of 60 and a size-1 slime factor of 4.0 give 240. A mob 1.95
            // tall on the generic path gives 60 × 1.38 ≈ 83.
            float entityScale = scale * scaleFactor;
            
            // Log the scaling for debugging
            LOGGER.debug("Rendering entity: {}, type: {}, scale factor: {}, final scale: {}", 
                renderedEntity.m_7755_().getString(), renderedEntity.m_6095_(), scaleFactor, entityScale);
            
            guiGraphics.m_280168_().m_85841_(entityScale, entityScale, entityScale);

            // Apply rotation
            guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180.0F)); // Flip to correct orientation
            // The three rotations compose in this order; swapping yaw and pitch changes which axis
            // a vertical drag tilts about.
            guiGraphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yaw)); // Rotate around Y axis
            guiGraphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(pitch)); // Tilt up/down
            
            // Render the entity
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
            // Switched back after the flush below, so code added between the two must not return
            // early.
            dispatcher.m_114468_(false); // Disable shadows

            MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
            RenderSystem.runAsFancy(() -> {
                dispatcher.m_114384_(
                        renderedEntity,
                        0, 0, 0, // x, y, z position (no offset needed here)
                        0.0f,    // rotation yaw
                        1.0f,    // partial ticks
                        guiGraphics.m_280168_(), // pose stack
                        bufferSource,
                        0xF000F0); // full brightness
            });

            // Flushes the buffered entity geometry before the pose is restored below.
            bufferSource.m_109911_(); // Flush
            
            guiGraphics.m_280168_().m_85849_(); // Pop matrix
            
            // Restore shadow setting
            dispatcher.m_114468_(true);
        }
    }
    
    private void createRenderedEntity() {
        if (selectedMonster != null && selectedMonster.entityType() != null) {
            try {
                Level level = Minecraft.m_91087_().f_91073_;
                if (level != null) {
                    // Created against the current client level; without a level the field stays
                    // null.
                    renderedEntity = selectedMonster.entityType().m_20615_(level);
                    LOGGER.debug("Created entity for rendering: {}", selectedMonster.name());
                }
            } catch (Exception e) {
                // Failure is logged and leaves renderedEntity null, which renderEntity treats as
                // nothing to draw.
                LOGGER.error("Failed to create entity for rendering: {}", e.getMessage());
            }
        }
    }
    
    private void disposeRenderedEntity() {
        if (renderedEntity != null) {
            try {
                // The reference is cleared only after removal succeeds. If removal throws, the old
                // entity stays in the field.
                renderedEntity.m_142687_(Entity.RemovalReason.DISCARDED);
                LOGGER.debug("Disposed entity: {}", renderedEntity.m_7755_().getString());
                renderedEntity = null;
            } catch (Exception e) {
                LOGGER.error("Failed to dispose entity: {}", e.getMessage());
            }
        }
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        LOGGER.debug("Mouse scrolled: delta={}, current offset={}, filtered monsters size={}",
                    delta, scrollOffset, filteredMonsters.size());

        // The list moves one entry per wheel event whatever the size of delta, and a negative
        // delta scrolls down. Scrolling down stops at size minus visible entries, so a list that
        // fits never moves.
        if (mouseX < LEFT_PANEL_WIDTH) {
            // Handle scrolling in the monster list
            if (delta < 0 && scrollOffset < filteredMonsters.size() - calculateMaxVisibleEntries()) {
                // Scroll down
                scrollOffset++;
                LOGGER.debug("Scrolled down to offset: {}", scrollOffset);
                return true;
            } else if (delta > 0 && scrollOffset > 0) {
                // Scroll up
                scrollOffset--;
                LOGGER.debug("Scrolled up to offset: {}", scrollOffset);
                return true;
            }
        } else if (mouseX > LEFT_PANEL_WIDTH && selectedMonster != null && 
                  selectedMonster.spawnLocation().hasMultipleLocations()) {
            // Check if we're hovering over the spawn locations list
            int statsMargin = Math.round(20 * getGuiScaleFactor());
            int statsX = LEFT_PANEL_WIDTH + statsMargin;
            int statsY = this.f_96544_ - Math.round(120 * getGuiScaleFactor());
            int textSpacing = Math.round(Math.min(12, 12 * getGuiScaleFactor()));
            int locationsListY = statsY + textSpacing;
            int locationsListHeight = Math.round(60 * getGuiScaleFactor());
            int scrollbarWidth = Math.round(4 * getGuiScaleFactor());
            int scrollbarX = statsX + Math.round(150 * getGuiScaleFactor());
            
            // The hit area runs from statsX to the scrollbar's right edge and is 60·scale high.
            if (mouseX >= statsX && mouseX <= scrollbarX + scrollbarWidth &&
                mouseY >= locationsListY && mouseY <= locationsListY + locationsListHeight) {
                
                List<Component> locations = selectedMonster.spawnLocation().getAllLocations();
                int locationItemHeight = Math.round(12 * getGuiScaleFactor());
                int maxVisibleLocations = locationsListHeight / locationItemHeight;
                int totalLocations = locations.size();
                
                // Only scroll if there are more locations than can fit
                if (totalLocations > maxVisibleLocations) {
                    // Same bounds as the monster list: from 0 up to locations minus visible rows.
                    if (delta < 0 && spawnLocationsScrollOffset < totalLocations - maxVisibleLocations) {
                        // Scroll down
                        spawnLocationsScrollOffset++;
                        LOGGER.debug("Scrolled spawn locations down to offset: {}", spawnLocationsScrollOffset);
                        return true;
                    } else if (delta > 0 && spawnLocationsScrollOffset > 0) {
                        // Scroll up
                        spawnLocationsScrollOffset--;
                        LOGGER.debug("Scrolled spawn locations up to offset: {}", spawnLocationsScrollOffset);
                        return true;
                    }
                }
            }
        }

        // Events not used here go to the super handler.
        return super.m_6050_(mouseX, mouseY, delta);
    }
    
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // With a selection, every click right of the divider is settled inside this block, and the
        // list logic below never sees it. A click exactly on LEFT_PANEL_WIDTH matches neither
        // branch and goes to the final super call.
        if (mouseX > LEFT_PANEL_WIDTH && selectedMonster != null) {
            // Check if clicked on spawn locations scrollbar
            if (selectedMonster.spawnLocation().hasMultipleLocations()) {
                int statsMargin = Math.round(20 * getGuiScaleFactor());
                int statsX = LEFT_PANEL_WIDTH + statsMargin;
                int statsY = this.f_96544_ - Math.round(120 * getGuiScaleFactor());
                int textSpacing = Math.round(Math.min(12, 12 * getGuiScaleFactor()));
                int locationsListY = statsY + textSpacing;
                int locationsListHeight = Math.round(60 * getGuiScaleFactor());
                int scrollbarWidth = Math.round(4 * getGuiScaleFactor());
                int scrollbarX = statsX + Math.round(150 * getGuiScaleFactor());

                List<Component> locations = selectedMonster.spawnLocation().getAllLocations();
                int locationItemHeight = Math.round(12 * getGuiScaleFactor());
                int maxVisibleLocations = locationsListHeight / locationItemHeight;
                int totalLocations = locations.size();

                if (totalLocations > maxVisibleLocations) {
                    // Calculate scrollbar thumb position
                    float contentRatio = (float) maxVisibleLocations / totalLocations;
                    int thumbHeight = Math.max(
                        Math.round(locationsListHeight * contentRatio),
                        Math.round(15 * getGuiScaleFactor())
                    );
                    float scrollRatio = (float) spawnLocationsScrollOffset / Math.max(1, totalLocations - maxVisibleLocations);
                    int thumbY = locationsListY + Math.round((locationsListHeight - thumbHeight) * scrollRatio);

                    // Check if clicking on scrollbar thumb
                    if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                        mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                        isDraggingScrollbar = true;
                        lastMouseY = (int)mouseY;
                        lastMouseX = (int)mouseX;
                        scrollbarDragStartOffset = spawnLocationsScrollOffset;
                        // Distance from the thumb's top edge to the grab point. The drag handler
                        // subtracts it so the thumb keeps its place under the cursor instead of
                        // snapping its top edge to it.
                        scrollbarThumbClickPos = (int)mouseY - thumbY; // Store relative click position inside thumb
                        return true;
                    }
                    // Check if clicking on scrollbar track (not thumb)
                    else if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                        mouseY >= locationsListY && mouseY <= locationsListY + locationsListHeight) {

                        // Calculate the clicked position as a percentage of the scroll track
                        float clickPositionRatio = (float)(mouseY - locationsListY) / locationsListHeight;

                        // Scroll to appropriate position
                        int totalScrollableItems = totalLocations - maxVisibleLocations;
                        // Jumps in proportion to the click position. Example: 10 locations and 5
                        // rows leave 5 scrollable steps, so a click 60% down the track gives 0.6 ×
                        // 5 = 3.
                        spawnLocationsScrollOffset = Math.round(clickPositionRatio * totalScrollableItems);

                        // Clamp within bounds
                        spawnLocationsScrollOffset = Math.max(0, Math.min(spawnLocationsScrollOffset, totalScrollableItems));
                        return true;
                    }
                }
            }
            
            // Only start dragging if not clicking on UI elements
            // Check if mouse is below the top area and above the bottom tab buttons
            int infoButtonBottom = 60; // Just below the top area
            // The drag area starts below y 60, where the info button (placed at y 40 with height
            // 20) ends. It stops at the top of the tab buttons, which sit 150·scale above the
            // bottom. Clicks on those buttons are therefore not taken for rotation and reach the
            // super call.
            int tabButtonsTop = this.f_96544_ - Math.round(150 * getGuiScaleFactor()); // Top of the bottom-aligned tab buttons

            // If we're in the body of the entity view, start dragging
            if (mouseY > infoButtonBottom && mouseY < tabButtonsTop) {
                isDragging = true;
                lastMouseX = (int)mouseX;
                lastMouseY = (int)mouseY;
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Check individual monsters list
        if (mouseX < LEFT_PANEL_WIDTH) {
            // Check if clicked on scrollbar
            if (filteredMonsters.size() > calculateMaxVisibleEntries()) {
                int headerY = Math.round(40 * getGuiScaleFactor()) + Math.round(20 * getGuiScaleFactor());
                int scrollbarEndY = this.f_96544_ - Math.round(40 * getGuiScaleFactor());
                int scrollbarHeight = scrollbarEndY - headerY;
                int scrollbarWidth = Math.round(SCROLLBAR_WIDTH * getGuiScaleFactor());
                int scrollbarX = LEFT_PANEL_WIDTH - scrollbarWidth - Math.round(4 * getGuiScaleFactor());
                
                // Calculate thumb size and position
                float contentRatio = (float) calculateMaxVisibleEntries() / filteredMonsters.size();
                int thumbHeight = Math.max(Math.round(scrollbarHeight * contentRatio), Math.round(20 * getGuiScaleFactor()));
                // Same thumb formula as renderListView; the hit test only works while both compute
                // the same rectangle.
                float scrollRatio = (float) scrollOffset / (filteredMonsters.size() - calculateMaxVisibleEntries());
                int thumbY = headerY + Math.round((scrollbarHeight - thumbHeight) * scrollRatio);
                
                // First check if clicked directly on the thumb
                if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                    mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    isDraggingScrollbar = true;
                    lastMouseY = (int)mouseY;
                    lastMouseX = (int)mouseX;
                    scrollbarDragStartOffset = scrollOffset;
                    scrollbarThumbClickPos = (int)mouseY - thumbY; // Store relative click position inside thumb

                    // No adjustment needed for thumb clicks - keep current position
                    return true;
                }
                
                // Then check if clicked on the scrollbar track (not the thumb)
                if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth) {
                    // Recalculate thumb size to ensure we have the current value
                    contentRatio = (float) calculateMaxVisibleEntries() / filteredMonsters.size();
                    thumbHeight = Math.max(Math.round(scrollbarHeight * contentRatio), Math.round(20 * getGuiScaleFactor()));

                    // When clicking on track (not thumb), center the thumb at click position
                    // Calculate the clicked position as a percentage of the scroll track
                    float clickPositionRatio = (float)(mouseY - headerY) / scrollbarHeight;

                    // Calculate the total scrollable range
                    int totalScrollableItems = filteredMonsters.size() - calculateMaxVisibleEntries();

                    // Set scroll offset directly based on where we clicked in the track (position-based)
                    scrollOffset = Math.round(clickPositionRatio * totalScrollableItems);

                    // position the thumb by placing its center at the click position
                    int thumbOffset = thumbHeight / 2;
                    // When the thumb centred on the click point fits inside the track, that
                    // position replaces the proportional offset computed above. Example: track
                    // 200, thumb 50, click 100 below the track top, 15 scrollable entries: 100 −
                    // 25 = 75, then 75 / 150 = 0.5, and 7.5 rounds to offset 8. Near either end
                    // the centred thumb would not fit, so the proportional value is kept.
                    int adjustedScrollbarPosition = (int)mouseY - headerY - thumbOffset;

                    // Ensure we're within valid range
                    if (adjustedScrollbarPosition >= 0 && adjustedScrollbarPosition <= scrollbarHeight - thumbHeight) {
                        float adjustedRatio = (float)adjustedScrollbarPosition / (scrollbarHeight - thumbHeight);
                        scrollOffset = Math.round(adjustedRatio * totalScrollableItems);
                    }

                    // Ensure scroll offset is within bounds
                    scrollOffset = Math.max(0, Math.min(scrollOffset, totalScrollableItems));

                    // Start dragging immediately after center-positioning
                    // No need for a new thumb click position since we're treating it as the center
                    isDraggingScrollbar = true;
                    lastMouseY = (int)mouseY;
                    lastMouseX = (int)mouseX;
                    // The drag that starts here treats the cursor as sitting in the middle of the
                    // thumb, matching the centring above. Without this the next drag event would
                    // make the thumb jump.
                    scrollbarThumbClickPos = thumbHeight / 2; // Always treat as center-clicked
                    return true;
                }
            }
            
            // Calculate header settings with scaling
            int headerY = Math.round(60 * getGuiScaleFactor());
            
            // Calculate visible range based on current scroll offset
            int startIndex = scrollOffset;
            // Same visible range as renderListView, so index i maps to the row drawn at the same
            // y.
            int endIndex = Math.min(startIndex + calculateMaxVisibleEntries(), filteredMonsters.size());
            
            int y = headerY;
            for (int i = startIndex; i < endIndex; i++) {
                // Same margins as in renderListView
                int leftMargin = Math.round(20 * getGuiScaleFactor());
                int rightMargin = Math.round(20 * getGuiScaleFactor());
                
                // Check if clicked on this entry
                if (mouseX >= leftMargin && mouseX < LEFT_PANEL_WIDTH - rightMargin &&
                    mouseY >= y && mouseY < y + ENTRY_HEIGHT) {
                    // Dispose previous rendered entity
                    disposeRenderedEntity();

                    // The old model is disposed before the selection changes, so the next frame
                    // creates one for the new type. Rotation restarts from 0.
                    selectedMonster = filteredMonsters.get(i);
                    // Reset rotation when selecting a new monster
                    entityRotationYaw = 0.0f;
                    entityRotationPitch = 0.0f;
                    LOGGER.debug("Selected monster: {}", selectedMonster.name());
                    return true;
                }
                y += ENTRY_HEIGHT;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Stop dragging entity or scrollbar when mouse is released
        isDragging = false;
        // A release with any button ends both drags.
        isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }
    
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Yaw follows horizontal motion at 1 degree per pixel, and pitch follows vertical motion
        // at 0.5 per pixel.
        if (isDragging && selectedMonster != null) {
            // Update rotation based on mouse movement
            entityRotationYaw += (float)(mouseX - lastMouseX) * 1f;
            // Allow vertical rotation for better viewing of all entities (Endermen etc.)
            entityRotationPitch += (float)(mouseY - lastMouseY) * 0.5f;
            
            // Limit pitch rotation to prevent perverting the render
            if (entityRotationPitch > 30.0f) {
                // Pitch stays within −30 to 30 degrees; yaw is not bounded while dragging.
                entityRotationPitch = 30.0f;
            }
            if (entityRotationPitch < -30.0f) {
                entityRotationPitch = -30.0f;
            }
            
            // Only the integer part of the position is kept, so fractional motion is dropped on
            // each event.
            lastMouseX = (int)mouseX;
            lastMouseY = (int)mouseY;
            return true;
        }
        
        // The scrollbar being moved is chosen from the cursor x stored at the grab and the selection. The
        // flag itself does not record which thumb was grabbed.
        if (isDraggingScrollbar) {
            // Check if we're dragging the spawn locations scrollbar
            if (lastMouseX > LEFT_PANEL_WIDTH && selectedMonster != null && 
                selectedMonster.spawnLocation().hasMultipleLocations()) {
                
                int statsMargin = Math.round(20 * getGuiScaleFactor());
                int statsX = LEFT_PANEL_WIDTH + statsMargin;
                int statsY = this.f_96544_ - Math.round(120 * getGuiScaleFactor());
                int textSpacing = Math.round(Math.min(12, 12 * getGuiScaleFactor()));
                int locationsListY = statsY + textSpacing;
                int locationsListHeight = Math.round(60 * getGuiScaleFactor());
                
                List<Component> locations = selectedMonster.spawnLocation().getAllLocations();
                int locationItemHeight = Math.round(12 * getGuiScaleFactor());
                // Same list geometry as the scroll and click handlers: 60·scale high with 12·scale
                // rows. That gives 5 visible rows at scale 1.0 and at 0.95, and 4 at 0.9 (54 /
                // 11).
                int maxVisibleLocations = locationsListHeight / locationItemHeight;
                int totalLocations = locations.size();
                
                if (totalLocations > maxVisibleLocations) {
                    // Calculate thumb size and position
                    float contentRatio = (float) maxVisibleLocations / totalLocations;
                    int thumbHeight = Math.max(
                        Math.round(locationsListHeight * contentRatio),
                        Math.round(15 * getGuiScaleFactor())
                    );

                    // Calculate the available space for the thumb to move
                    int availableTrackSpace = locationsListHeight - thumbHeight;

                    // Only process if there's actually movement possible
                    if (availableTrackSpace > 0) {
                        // Calculate where the thumb's top edge should be based on mouse position
                        // Subtract the stored click position within the thumb to maintain relative position
                        int targetThumbY = (int)mouseY - scrollbarThumbClickPos;

                        // Constrain the target thumb position to valid range
                        targetThumbY = Math.max(locationsListY,
                                              Math.min(locationsListY + locationsListHeight - thumbHeight, targetThumbY));

                        // Calculate the scroll ratio based on the thumb's position relative to the available track
                        float scrollRatio = (float)(targetThumbY - locationsListY) / (locationsListHeight - thumbHeight);

                        // Calculate the total scrollable range
                        int totalScrollableItems = totalLocations - maxVisibleLocations;

                        // Calculate the scroll position directly from the ratio
                        spawnLocationsScrollOffset = Math.round(scrollRatio * totalScrollableItems);

                        // Ensure valid range
                        spawnLocationsScrollOffset = Math.max(0, Math.min(spawnLocationsScrollOffset, totalScrollableItems));
                    }
                    // Consumed even when the thumb fills the track and no offset changed.
                    return true;
                }
                return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
            }

            // Otherwise, handle the monster list scrollbar
            // Calculate scrollbar parameters
            int headerY = Math.round(40 * getGuiScaleFactor()) + Math.round(20 * getGuiScaleFactor());
            int scrollbarEndY = this.f_96544_ - Math.round(40 * getGuiScaleFactor());
            int scrollbarHeight = scrollbarEndY - headerY;
            
            // Get total scrollable range
            int totalScrollableItems = filteredMonsters.size() - calculateMaxVisibleEntries();
            
            // Calculate thumb size based on the ratio of visible content to total content
            float contentRatio = (float) calculateMaxVisibleEntries() / filteredMonsters.size();
            // The thumb height must follow the same formula as renderListView and the click
            // handler, or the grab offset stored at click time will not line up with the drawn
            // thumb. When the 20·scale minimum makes the thumb fill the track, no movement is
            // computed, which also avoids a zero divisor. Example: track 200, thumb 50, grab
            // offset 10, 15 scrollable entries: the cursor at track top + 85 puts the thumb top at
            // 75, giving ratio 75 / 150 = 0.5 and offset 8.
            int thumbHeight = Math.max(Math.round(scrollbarHeight * contentRatio), Math.round(20 * getGuiScaleFactor()));
            
            // Calculate the available space for the thumb to move
            int availableTrackSpace = scrollbarHeight - thumbHeight;
            
            // Only process if there's actually movement possible
            if (availableTrackSpace > 0) {
                // Calculate where the thumb's top edge should be based on mouse position
                // Subtract the stored click offset to keep the thumb at the same relative position
                int targetThumbY = (int)mouseY - scrollbarThumbClickPos;
                
                // Constrain the target thumb position to valid range
                targetThumbY = Math.max(headerY, Math.min(scrollbarEndY - thumbHeight, targetThumbY));
                
                // Calculate the scroll ratio based on the thumb's position relative to the available track
                float scrollRatio = (float)(targetThumbY - headerY) / (scrollbarHeight - thumbHeight);

                // Calculate the scroll position directly from the ratio
                // This maintains positional continuity between thumb position and scroll position
                scrollOffset = Math.round(scrollRatio * totalScrollableItems);

                // Ensure valid range
                scrollOffset = Math.max(0, Math.min(scrollOffset, totalScrollableItems));
            }
            
            // The event is consumed even when nothing moved, so the super handler does not also
            // act on this drag.
            return true;
        }
        
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape steps back out of the description or detail view first
        if (keyCode == 256) { // 256 is the key code for Escape
            // If description is open, close it first
            if (showDescription) {
                showDescription = false;
                return true;
            }
            // If entity detail view is open, go back to list view
            else if (selectedMonster != null) {
                // Clearing the selection also drops the model, so a later selection creates a
                // fresh one.
                selectedMonster = null;
                updateTabButtonStyles();
                infoButton.f_93624_ = false;
                disposeRenderedEntity();
                return true;
            }
        }
        
        // Reached with Escape only when neither the description nor a selection is open.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
    
    @Override
    public void m_7379_() {
        // Dispose any entity when closing the screen
        disposeRenderedEntity();
        super.m_7379_();
    }
}
