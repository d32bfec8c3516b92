package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.PacketHandler;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Filter for global rank progress bars
    private static String currentGlobalRankBarType = null; // initialized on screen init

    private int scaledItemSpacing;
    private List<MonsterEntry> monsters = new ArrayList<>();
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();

    private Button categoryToggleButton;
    private EditBox searchBox;
    private MonsterListWidget monsterList;
    private EntityViewWidget entityView;
    private InfoPanel infoPanel;
    private Button rankXToggleButton; // X button to toggle attributes/rank X display
    private Button variantPrevButton;
    private Button variantNextButton;
    private Button hideUnseenButton;
    /**
     * Static, so the toggle carries over to later instances of this screen.
     */
    private static boolean HIDE_UNSEEN_TOGGLED = false; // persistent toggle state
    private Button listTextModeButton;
    private static ListTextMode listTextMode = null; // off までトグル可能
    // Tab button styles are reapplied only when the active tab changes
    private boolean tabStylesDirty = true;

    private static List<String> CATEGORY_TOKENS = new ArrayList<>();
    private static List<Component> CATEGORY_LABELS = new ArrayList<>();
    private static final Set<String> DYNAMIC_CATEGORY_TOKENS = new java.util.LinkedHashSet<>();
    /**
     * Static like the token lists; it is reset to ALL on every call of m_7856_.
     */
    private static int activeCategoryIndex = -1; // -1 => ALL
    private Button lootButton;
    private Button locationsButton;
    private Button attributesButton;
    private TabType currentTab = TabType.ATTRIBUTES;
    private MonsterEntry selectedMonster = null;
    private boolean openSoundPlayed = false; // Play open sound only once per screen lifetime


    private enum ListTextMode { RANK, KILLS, HIDE }

    private enum TabType {
        LOOT, LOCATIONS, ATTRIBUTES
    }

    @Override
    protected void m_7856_() {
    // The server is notified on every call of this method, not just the first open, unlike the
    // open sound below.
    PacketHandler.sendBestiaryOpenPacket(); // Notify the server that the bestiary was opened
        LOGGER.debug("Initializing Modern Bestiary Screen");
        try {
            // Clear leftover tokens/labels
            CATEGORY_TOKENS.clear();
            CATEGORY_LABELS.clear();
            DYNAMIC_CATEGORY_TOKENS.clear();
            // The category filter always goes back to ALL here, even when a previous selection is
            // kept further down.
            activeCategoryIndex = -1; // ALL
        } catch (Throwable ignored) {}
        // One-time open sound
        if (!openSoundPlayed) {
            try {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
            } catch (Exception ignored) {
            }
            // The flag is set even if playing the sound threw, so a failed sound is never retried
            // on this instance.
            openSoundPlayed = true;
        }
        
        // Initialize rank filter from config
        currentGlobalRankBarType = com.jalnevex.araxers_bestiary.config.Config.globalRankProgressBarType != null ? 
            com.jalnevex.araxers_bestiary.config.Config.globalRankProgressBarType : "S";
        int panelSpacing = 20;
        int totalWidth = 170 + panelSpacing + 150;
        scaledItemSpacing = 35;

        float centerX = (float) this.f_96543_ / 2.0F;
        float centerY = (float) this.f_96544_ / 2.0F;
        // The two panels plus the gap span 170 + 20 + 150 = 340; on an 854-wide screen leftPanelX
        // = 427 - 170 = 257 and rightPanelX = 257 + 190 = 447.
        int leftPanelX = Math.round(centerX - totalWidth / 2.0F);
        int rightPanelX = leftPanelX + 170 + panelSpacing;
        // Centres a 256-tall block, the list height, vertically.
        int panelY = Math.round(centerY - 128.0F);
        int entityViewX = rightPanelX;
        int entityViewY = panelY;
        int infoPanelX = rightPanelX;
        // The entity view ends at +150 and the tab buttons sit at +155 to +175, so +180 leaves a
        // 5px gap.
        int infoPanelY = panelY + 150 + 30; // Below entity view and tab buttons
        int infoPanelHeight = 76;
        int searchX = leftPanelX - 10;
        int searchY = panelY - 10;
        int searchHeight = 20;
        // Compute aligned widths for the side buttons to match search height
        int hideBtnW = 20, hideBtnH = 16;
        int listBtnW = hideBtnW, listBtnH = hideBtnH;
        final int gapBetweenButtons = 2;
        final int gapSearchToButtons = 4;
        boolean sideButtonsEnabled = com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem;
        // The side buttons keep a 20x16 shape scaled up to the search height: 20 / 16 = 1.25, so
        // each becomes round(20 * 1.25) = 25 wide.
        float scale = (float) searchHeight / (float) hideBtnH;
        hideBtnH = searchHeight;
        listBtnH = searchHeight;
        hideBtnW = Math.max(16, Math.round(hideBtnW * scale));
        listBtnW = Math.max(16, Math.round(listBtnW * scale));
        // Base search width; shrinks only to make room for the side buttons
        int searchW = 170;
        if (sideButtonsEnabled) {
            // When enabled, reserve only the side buttons' width; cap to available space
            int reserved = listBtnW + hideBtnW + gapBetweenButtons + gapSearchToButtons;
            // Keep a small minimum width to avoid collapsing to zero in extreme overlays
            int minSearch = 50;
            // With both buttons at 25 wide, reserved = 25 + 25 + 2 + 4 = 56, so searchW = max(50,
            // 170 - 56) = 114.
            searchW = Math.max(minSearch, 170 - reserved);
        }
        this.searchBox = (EditBox)this.m_142416_(new EditBox(this.f_96547_, searchX, searchY, searchW, searchHeight, Component.m_237115_("screen.araxers_bestiary.search")));
        this.searchBox.m_94151_(this::updateSearch);

        // Text-left toggle
        // Initialize from config on first open only (avoid resets while navigating)
        if (listTextMode == null) {
            // This runs only while the static mode is still null, so a mode picked later survives
            // reopening; any config value other than "ranks" or "kills" starts in HIDE.
            if ("ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
                listTextMode = ListTextMode.RANK;
            } else if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
                listTextMode = ListTextMode.KILLS;
            } else {
                listTextMode = ListTextMode.HIDE;
            }
        }
        // If the rank system isn't selected, RANK mode falls back to KILLS
        if (!"ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // Checked on every call, so a RANK mode kept from an earlier open is downgraded once
            // ranks are no longer configured.
            if (listTextMode == ListTextMode.RANK) listTextMode = ListTextMode.KILLS;
        }
    // With the side buttons disabled the gaps collapse to zero; the buttons are still created but
    // made invisible.
    int listBtnX = searchX + searchW + (sideButtonsEnabled ? gapSearchToButtons : 0);
    int listBtnY = searchY;
    this.listTextModeButton = (Button)this.m_142416_((new Button.Builder(this.getListTextModeLabel(), btn -> {
            // Cycle according to current enabled systems
            boolean ranksEnabled = "ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType);
            // With ranks the cycle is RANK -> KILLS -> HIDE -> RANK; otherwise it only alternates
            // KILLS and HIDE, so RANK can never be entered.
            if (ranksEnabled) {
                switch (listTextMode) {
                    case RANK -> listTextMode = ListTextMode.KILLS;
                    case KILLS -> listTextMode = ListTextMode.HIDE;
                    case HIDE -> listTextMode = ListTextMode.RANK;
                    default -> listTextMode = ListTextMode.RANK;
                }
            } else {
                if (listTextMode == ListTextMode.KILLS) listTextMode = ListTextMode.HIDE; else listTextMode = ListTextMode.KILLS;
            }
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            this.updateListTextModeButtonLabel();
        })).m_252794_(listBtnX, listBtnY).m_253046_(listBtnW, listBtnH).m_253136_());
        // Hide this widget completely when disabled to prevent any visual artifacts
        this.listTextModeButton.f_93624_ = sideButtonsEnabled;
        this.updateListTextModeButtonLabel();

        // Hide-unseen toggle
        int hideBtnX = listBtnX + listBtnW + (sideButtonsEnabled ? gapBetweenButtons : 0);
        int hideBtnY = searchY;
        this.hideUnseenButton = (Button)this.m_142416_((new Button.Builder(Component.m_237113_("H"), btn -> {
            HIDE_UNSEEN_TOGGLED = !HIDE_UNSEEN_TOGGLED;
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            this.updateHideUnseenButtonLabel();
            this.updateFilteredMonsters();
            // The list is created after this button, so the callback must tolerate it being null.
            if (this.monsterList != null) {
                this.monsterList.updateEntries(this.filteredMonsters);
            }
        })).m_252794_(hideBtnX, hideBtnY).m_253046_(hideBtnW, hideBtnH).m_253136_());
        // Hide this widget completely when disabled to prevent any visual artifacts
        this.hideUnseenButton.f_93624_ = sideButtonsEnabled;
        this.updateHideUnseenButtonLabel();

    // Category filter button above the search box
    this.categoryToggleButton = (Button)this.m_142416_((new Button.Builder(getCategoryLabelForIndex(activeCategoryIndex), (button) -> cycleCategory(1)))
                .m_252794_(leftPanelX - 10, panelY - 34)
                .m_253046_(90, 20)
                .m_253136_());
        updateCategoryButtonMessage();

        // Load monster data
        loadMonsterData();

        // Create monster list
        int listX = leftPanelX - 10;
        int listY = panelY + 30;
        // Built after loadMonsterData so it starts with the freshly filtered entries.
        this.monsterList = new MonsterListWidget(listX, listY, 170, 256, this.filteredMonsters);
        this.m_142416_(this.monsterList);

        // Create entity view
        int viewX = entityViewX;
        int viewY = entityViewY;
        this.entityView = new EntityViewWidget(viewX, viewY, 150, 150);
        this.m_142416_(this.entityView);
        // The info button belongs to the entity view but must be registered separately to be drawn
        // and clickable.
        this.m_142416_(this.entityView.infoButton); // Add the info button from the widget

        // Create interactive tab buttons inside BestiaryScreen
        int buttonWidth = 56;  // Width for button text
        // Position buttons below entity view
        int buttonY = viewY + 150 + 5;
        int buttonHeight = 20;
        this.attributesButton = (Button)this.m_142416_((new Button.Builder(Component.m_237115_("screen.araxers_bestiary.tab.stats"), (button) -> {
            // Marking styles dirty makes the tab styles reapply only after a real tab change.
            this.currentTab = TabType.ATTRIBUTES;
            this.tabStylesDirty = true;
        }).m_252794_(viewX - 8, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_()));
        this.locationsButton = (Button)this.m_142416_((new Button.Builder(Component.m_237115_("screen.araxers_bestiary.tab.spawn"), (button) -> {
            this.currentTab = TabType.LOCATIONS;
            this.tabStylesDirty = true;
        }).m_252794_(viewX + buttonWidth - 8, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_()));
        this.lootButton = (Button)this.m_142416_((new Button.Builder(Component.m_237115_("screen.araxers_bestiary.tab.loot"), (button) -> {
            this.currentTab = TabType.LOOT;
            this.tabStylesDirty = true;
        }).m_252794_(viewX + buttonWidth * 2 - 8, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_()));

        // Create info panel below entity view
        this.infoPanel = new InfoPanel(infoPanelX - 8, infoPanelY, 170, infoPanelHeight);
        this.m_142416_(this.infoPanel);
        
        // Create X button at the right side of the info panel (initially hidden)
        int xButtonX = infoPanelX - 8 + 170 - 22; // Right side with padding
        // The info panel spans infoPanelX - 8 to infoPanelX + 162; the 16-wide button at
        // infoPanelX + 140 ends 6px inside its right edge.
        int xButtonY = infoPanelY + 22;
        this.rankXToggleButton = (Button)this.m_142416_((new Button.Builder(Component.m_237113_("X"), (button) -> {
            if (this.infoPanel != null) {
                this.infoPanel.showRankXInsteadOfAttributes = !this.infoPanel.showRankXInsteadOfAttributes;
                if (this.infoPanel.showRankXInsteadOfAttributes) {
                    // Opening the rank view always starts it scrolled to the top.
                    this.infoPanel.rankXScrollOffset = 0;
                }
            }
        })).m_252794_(xButtonX, xButtonY).m_253046_(16, 16).m_253136_()); // Small square button
        this.rankXToggleButton.f_93624_ = false; // Initially hidden
        
        // Create variant selection buttons (initially hidden)
        this.variantPrevButton = (Button)this.m_142416_((new Button.Builder(Component.m_237113_("<"), (button) -> {
            if (this.entityView != null) {
                this.entityView.cycleVariant(-1);
            }
        })).m_252794_(0, 0).m_253046_(14, 14).m_253136_()); // Initial position, will be updated
        this.variantPrevButton.f_93624_ = false; // Initially hidden
        
        this.variantNextButton = (Button)this.m_142416_((new Button.Builder(Component.m_237113_(">"), (button) -> {
            if (this.entityView != null) {
                this.entityView.cycleVariant(1);
            }
        })).m_252794_(0, 0).m_253046_(14, 14).m_253136_()); // Initial position, will be updated
        this.variantNextButton.f_93624_ = false; // Initially hidden

        // Initialize selection if not already set (preserved across re-init)
    if (this.selectedMonster == null && !this.filteredMonsters.isEmpty()) {
            // The first entry is chosen only when nothing is selected; an empty list leaves the
            // selection null.
            selectMonster(this.filteredMonsters.get(0));
    } else if (this.selectedMonster != null) {
            // Re-apply selection so entity view and panels rebuild
        selectMonster(this.selectedMonster);
    }
    }

    private void loadMonsterData() {
        // All three collections are emptied first so that a missing level yields an empty
        // bestiary, not stale entries.
        this.monsters.clear();
        this.filteredMonsters.clear();
        this.killCounts.clear();

        Level level = Minecraft.m_91087_().f_91073_;
        Player player = Minecraft.m_91087_().f_91074_;

        // Without a level, monsters and kill counts stay empty, and the category and filter steps
        // below still run on the empty data.
        if (level != null) {
            LOGGER.debug("Level is available, fetching FAST monster entries (lazy details)");
            
            // Get monster name entries only (FAST - no metadata/loot extraction yet)
            this.monsters = EntityDataProvider.getFastMonsterEntries(level);

            // Cache kill counts per entity type
            for (MonsterEntry monster : this.monsters) {
                // Entries without an entity type get no kill count entry.
                if (monster.entityType() != null) {
                    int killCount = ClientProgressionData.getKillCount(monster.entityType());
                    this.killCounts.put(monster.entityType(), killCount);
                    // The guard skips building per-entry log arguments when debug logging is off.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Kill count for {}: {}", monster.name(), killCount);
                    }
                }
            }
        }
    // Build category tokens from loaded names after data load
    rebuildCategoryFiltersFromMonsters();

        // Filtering runs after the category tokens are rebuilt so it sees the current categories.
        this.updateFilteredMonsters();
    }

}
