package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.KeyBindings;
import com.jalnevex.araxers_bestiary.client.PacketHandler;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.EntityAttributes;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import com.jalnevex.araxers_bestiary.data.RankXConfig;
import com.jalnevex.araxers_bestiary.data.SpawnLocationInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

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
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Client-only screen listing bestiary entries. The search box takes prefixes: "@" matches the mod
 * namespace, "#" a category or discovery state, "$" a rank letter and "%" a spawn location. Any
 * other text matches the entry name.
 */
@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    // List text mode enum: 0 = rank, 1 = kills, 2 = hide
    private enum ListTextMode { RANK, KILLS, HIDE }

    private enum TabType {
        LOOT,
        LOCATIONS,
        ATTRIBUTES
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Addressed as a 512×512 sheet in every blit below.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");
    /**
     * The texture is drawn at 0.8 of its 512x512 size further down, so layout code must not assume
     * the full 512 pixels.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary_background.png");
    /**
     * Static fields keep their values across screen instances, so the chosen filter, list mode and
     * hide-unseen toggle carry over when the screen is reopened.
     */
    private static String currentGlobalRankBarType = null;

    private static final ResourceLocation VANILLA_VILLAGER2_TEX =
            ResourceLocation.m_135820_("minecraft:textures/gui/container/villager2.png");

    private static final int VANILLA_TEX_WIDTH  = 512;
    private static final int VANILLA_TEX_HEIGHT = 256;

    private static final int VANILLA_BAR_U       = 0;
    private static final int VANILLA_BAR_V_BG    = 186;
    /**
     * Each foreground row sits 5 pixels below its background row (191 - 186 and 205 - 200), which
     * matches the bar height of 5.
     */
    private static final int VANILLA_BAR_V_FG    = 191;

    private static final ResourceLocation MOD_BESTIARY_TEX = BestiaryScreen.TEXTURE;
    private static final int MOD_TEX_WIDTH  = 512;
    private static final int MOD_TEX_HEIGHT = 512;
    private static final int MOD_BAR_U      = 220;
    private static final int MOD_BAR_V_BG   = 200;
    private static final int MOD_BAR_V_FG   = 205;

    private static final int VILLAGER_BAR_WIDTH  = 102;
    private static final int VILLAGER_BAR_HEIGHT = 5;

    private static final int TEXTURE_WIDTH  = 512;
    private static final int TEXTURE_HEIGHT = 512;

    private static final int LOOT_SLOT_BG_U    = 200;
    private static final int LOOT_SLOT_BG_V    = 200;
    private static final int LOOT_SLOT_BG_SIZE = 20;
    private int benefitChipScrollPx = 0; // horizontal pixel scroll for chips
    // Region of the benefit chips area (for wheel scrolling)
    private int benefitChipsAreaX = 0, benefitChipsAreaY = 0, benefitChipsAreaW = 0, benefitChipsAreaH = 0;
    /**
     * Chip size from the last render, used as the wheel scroll step.
     */
    private int benefitChipSizeUsed = 16;
    /**
     * Largest scroll offset allowed by the last render; the wheel clamp uses it.
     */
    private int benefitChipsMaxOffset = 0;
    private boolean benefitChipsScrollable = false;
    // Clickable regions for toggling global benefits: x,y,size,index,clickable
    private final java.util.List<int[]> benefitChipRects = new java.util.ArrayList<>();

    private static final int SPAWN_LOC_BG_U             = 0;
    private static final int SPAWN_LOC_BG_V             = 320;
    private static final int SPAWN_LOC_BG_WIDTH         = 170;
    private static final int SPAWN_LOC_BG_HEIGHT        = 24;
    private static final int SPAWN_LOC_SCROLL_THRESHOLD = 138;
    private static final int SPAWN_LOC_SCROLL_GAP       = 24;
    private static final float SPAWN_LOC_SCROLL_SPEED    = 7.0f;

    private static final int PANEL_WIDTH  = 170;
    private static final int PANEL_HEIGHT = 256;

    private static final int ENTITY_VIEW_SIZE = 150;

    private static final int ITEM_SIZE = 16;
    private static final int ITEM_SPACING = 35;

    /**
     * This is the pitch of one loot grid cell. It also sets the loot scrollbar height, 3 cells
     * tall.
     */
    private int scaledItemSpacing;

    // List of monsters
    private List<MonsterEntry> monsters = new ArrayList<>();
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    /**
     * Kill counts keyed by entity type. Missing keys are read as 0 throughout.
     */
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();

    private Button switchUiButton;
    private Button categoryToggleButton;
    private EditBox searchBox;
    private MonsterListWidget monsterList;
    private EntityViewWidget entityView;
    private InfoPanel infoPanel;
    private Button rankXToggleButton; // X button to toggle attributes/rank X display
    private Button variantPrevButton;
    private Button variantNextButton;
    // Hide unseen toggle button and state
    private net.minecraft.client.gui.components.Button hideUnseenButton;
    /**
     * Static, so the toggle keeps its state when the screen is closed and reopened during the
     * client session.
     */
    private static boolean HIDE_UNSEEN_TOGGLED = false;
    // List text mode button
    private net.minecraft.client.gui.components.Button listTextModeButton;
    /**
     * Static, so the chosen list text mode persists across screen openings. Null means follow the
     * config.
     */
    private static ListTextMode listTextMode = null;
    /**
     * Starts true so the first frame applies tab visibility and selection before anything is
     * drawn.
     */
    private boolean tabStylesDirty = true;

    // Cached display string for the monster count
    private String cachedMonsterCountText = "";
    /**
     * -1 never equals a list size, so the count text is built on the first frame even when the
     * list is empty.
     */
    private int cachedFilteredCount = -1;

    private static List<String> CATEGORY_TOKENS = new ArrayList<>();
    private static List<Component> CATEGORY_LABELS = new ArrayList<>();
    /**
     * Holds only the tokens added from monster categories, in the order they were first seen.
     */
    private static final Set<String> DYNAMIC_CATEGORY_TOKENS = new LinkedHashSet<>();
    /**
     * Static like the toggle. -1 means no category is selected; any other value is an index into
     * CATEGORY_TOKENS.
     */
    private static int activeCategoryIndex = -1; // -1 = none

    private boolean categoryMarqueeActive = false;
    private String categoryFullLabel = "";
    private String categoryMarqueeBase = "";
    private int categoryMarqueeIndex = 0;
    /**
     * 0 means the marquee has not ticked yet; the first active frame stores the current time
     * instead of advancing at once.
     */
    private long categoryMarqueeLastUpdate = 0L;
    private static final long CATEGORY_MARQUEE_INTERVAL_MS = 180L;

    private Button lootButton;
    private Button locationsButton;
    private Button attributesButton;

    // State
    private TabType currentTab = TabType.ATTRIBUTES;
    private MonsterEntry selectedMonster = null;
    private boolean openSoundPlayed = false; // Play open sound only once per screen lifetime

    private float newTextBounceOffset = 0.0f;
    private float newTextRotation = 0.0f;
    /**
     * 0 marks the first frame, which gets a time delta of zero instead of one measured from the
     * epoch.
     */
    private long lastUpdateTime = 0L;

    // Cache: text -> rendered width
    private final Map<String, Integer> spawnTextWidthCache = new HashMap<>();

    /**
     * A null source, or any value other than "mod" (case ignored), uses the vanilla villager
     * sprite.
     */
    private static boolean useVanillaBar() {
        String s = Config.progressBarSpriteSource;
        return s == null || !"mod".equalsIgnoreCase(s);
    }

    private static ResourceLocation currentBarTexture() {
        return useVanillaBar() ? VANILLA_VILLAGER2_TEX : MOD_BESTIARY_TEX;
    }
    private static int currentTexWidth() {
        return useVanillaBar() ? VANILLA_TEX_WIDTH : MOD_TEX_WIDTH;
    }
    private static int currentTexHeight() {
        return useVanillaBar() ? VANILLA_TEX_HEIGHT : MOD_TEX_HEIGHT;
    }
    private static int currentBarU() {
        return useVanillaBar() ? VANILLA_BAR_U : MOD_BAR_U;
    }
    private static int currentBarVBg() {
        return useVanillaBar() ? VANILLA_BAR_V_BG : MOD_BAR_V_BG;
    }
    private static int currentBarVfg() {
        return useVanillaBar() ? VANILLA_BAR_V_FG : MOD_BAR_V_FG;
    }

    private void ensureBaseCategoriesInitialized() {
        // The lists are refilled only when either one is empty, which keeps tokens and labels at
        // the same indices. Dynamic tokens are cleared only then.
        if (!CATEGORY_TOKENS.isEmpty() && !CATEGORY_LABELS.isEmpty()) {
            return;
        }

        CATEGORY_TOKENS.clear();
        CATEGORY_LABELS.clear();
        DYNAMIC_CATEGORY_TOKENS.clear();

        CATEGORY_TOKENS.add("new");        CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.new"));
        CATEGORY_TOKENS.add("sighted");    CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.sighted"));
        CATEGORY_TOKENS.add("discovered"); CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.discovered"));

        CATEGORY_TOKENS.add("boss");       CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.boss"));
        CATEGORY_TOKENS.add("monster");    CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.monster"));
        CATEGORY_TOKENS.add("creature");   CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.creature"));
        CATEGORY_TOKENS.add("water");      CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.water"));
        CATEGORY_TOKENS.add("ambient");    CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.ambient"));
        CATEGORY_TOKENS.add("misc");       CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.misc"));
    }
    private void rebuildCategoryFiltersFromMonsters() {

        ensureBaseCategoriesInitialized();

        // The active token is read before the list is trimmed and refilled, since indices shift
        // and only the token can be found again afterwards.
        String prevActiveToken = (activeCategoryIndex >= 0 && activeCategoryIndex < CATEGORY_TOKENS.size())
                ? CATEGORY_TOKENS.get(activeCategoryIndex)
                : null;

        // Drop previously added dynamic categories, keeping the nine base ones
        if (CATEGORY_TOKENS.size() > 9) {
            CATEGORY_TOKENS = new ArrayList<>(CATEGORY_TOKENS.subList(0, 9));
            CATEGORY_LABELS = new ArrayList<>(CATEGORY_LABELS.subList(0, 9));
        }

        DYNAMIC_CATEGORY_TOKENS.clear();

        Set<String> present = new LinkedHashSet<>();
        for (MonsterEntry m : monsters) {
            if (m == null || m.entityType() == null) continue;
            try {
                String name = m.entityType().m_20674_().m_21607_();
                if (name != null) present.add(name.toLowerCase());
            } catch (Throwable ignored) {}
        }

        for (String n : present) {

            // Base categories already have their own entries, so only category names with no base
            // token become dynamic filters.
            if (isWaterCategoryName(n)) continue;
            if ("monster".equals(n))  continue;
            if ("creature".equals(n)) continue;
            if ("ambient".equals(n))  continue;
            if ("misc".equals(n))     continue;
            if (CATEGORY_TOKENS.contains(n)) continue;

            CATEGORY_TOKENS.add(n);

            // Example: "mod:cave_dweller" drops the namespace and becomes the label "Cave
            // Dweller".
            String displayName = n;
            int colon = displayName.indexOf(':');
            if (colon >= 0 && colon < displayName.length() - 1) displayName = displayName.substring(colon + 1);
            displayName = toTitleCase(displayName.replace('_', ' '));
            CATEGORY_LABELS.add(Component.m_237113_(displayName));

            DYNAMIC_CATEGORY_TOKENS.add(n);
        }

        // Keep "misc" as the last category
        int miscIdx = CATEGORY_TOKENS.indexOf("misc");
        // The check for -1 re-adds "misc" if it is missing; otherwise "misc" is moved so it always
        // stays last.
        if (miscIdx == -1) {

            CATEGORY_TOKENS.add("misc");
            CATEGORY_LABELS.add(Component.m_237115_("screen.araxers_bestiary.filter.display.misc"));
        } else if (miscIdx != CATEGORY_TOKENS.size() - 1) {

            String miscToken = CATEGORY_TOKENS.remove(miscIdx);
            Component miscLabel = CATEGORY_LABELS.remove(miscIdx);
            CATEGORY_TOKENS.add(miscToken);
            CATEGORY_LABELS.add(miscLabel);
        }

        if (prevActiveToken != null) {
            int newIdx = CATEGORY_TOKENS.indexOf(prevActiveToken);
            // If the previous token is gone, the old index is kept, and the validity check below
            // handles it.
            if (newIdx != -1) activeCategoryIndex = newIdx;
        }
        ensureActiveCategoryValid();
        updateCategoryButtonMessage();
    }

    /**
     * These names are grouped under the single base "water" filter.
     */
    private static boolean isWaterCategoryName(String name) {
        if (name == null) return false;
        return "water_creature".equals(name) ||
                "underground_water_creature".equals(name) ||
                "water_ambient".equals(name) ||
                "axolotls".equals(name);
    }

    private static String toTitleCase(String s) {
        if (s == null || s.isEmpty()) return "";
        // Splits on runs of whitespace or single underscores. Example: "water_ambient" becomes
        // "Water Ambient".
        String[] parts = s.trim().toLowerCase().split("\\s+|_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
            if (i < parts.length - 1) sb.append(' ');
        }
        return sb.toString();
    }

    private static String stripNamespace(String s) {
        if (s == null) return "";
        int idx = s.indexOf(':');
        // A colon at the end keeps the whole string. Example: "mod:" is returned unchanged.
        if (idx >= 0 && idx < s.length() - 1) return s.substring(idx + 1);
        return s;
    }

    private boolean isDynamicCategoryFilter(String filterType) {
        String f = filterType == null ? "" : filterType.toLowerCase();
        // A null or empty filter matches any dynamic token, because every string contains "", so
        // this returns true whenever at least one dynamic category exists.
        for (String t : DYNAMIC_CATEGORY_TOKENS) {
            if (t.contains(f)) return true;
            String title = toTitleCase(stripNamespace(t).replace('_', ' ')).toLowerCase();
            if (title.contains(f)) return true;
        }
        return false;
    }

    private boolean matchesDynamicCategory(String filterType, String categoryName) {
        if (categoryName == null) return false;
        String f = filterType == null ? "" : filterType.toLowerCase();
        String n = categoryName.toLowerCase();
        // Only tokens registered by the last rebuild count, so base category names never match
        // here.
        if (!DYNAMIC_CATEGORY_TOKENS.contains(n)) return false;
        if (n.contains(f)) return true;
        String title = toTitleCase(stripNamespace(n).replace('_', ' ')).toLowerCase();
        return title.contains(f);
    }

    private boolean isCategoryAllowed(int idx) {
        ensureBaseCategoriesInitialized();
        if (idx < 0 || idx >= CATEGORY_TOKENS.size()) return false;
        // With progression disabled, the "new", "sighted" and "discovered" filters are never
        // selectable.
        if (Config.enableProgressionSystem) return true;
        String token = CATEGORY_TOKENS.get(idx);
        return !("new".equals(token) || "sighted".equals(token) || "discovered".equals(token));
    }

    private void ensureActiveCategoryValid() {
        if (activeCategoryIndex == -1) return;
        if (!isCategoryAllowed(activeCategoryIndex)) {
            activeCategoryIndex = -1;
        }
    }

    private Component getCategoryLabelForIndex(int idx) {
        ensureBaseCategoriesInitialized();
        // Any index outside the label list, including -1, shows the "all" label.
        if (idx < 0) return Component.m_237115_("screen.araxers_bestiary.filter.display.all");
        if (idx >= 0 && idx < CATEGORY_LABELS.size()) return CATEGORY_LABELS.get(idx);
        return Component.m_237115_("screen.araxers_bestiary.filter.display.all");
    }

    private void updateCategoryButtonMessage() {
        if (categoryToggleButton == null) return;
        ensureActiveCategoryValid();
        Component comp = getCategoryLabelForIndex(activeCategoryIndex);
        String full = comp.getString();

        setupOrDisableCategoryMarquee(full);
    }

    private void setupOrDisableCategoryMarquee(String fullText) {
        if (categoryToggleButton == null || f_96547_ == null) return;

        this.categoryFullLabel = (fullText == null) ? "" : fullText;

        int available = getCategoryButtonTextWidth();
        // A zero available width turns the marquee off, because there is no room to scroll into.
        if (f_96547_.m_92895_(this.categoryFullLabel) > available && available > 0) {

            // Label is too wide: scroll it through the button as a repeating marquee
            String spacer = "   ";
            // The label is doubled with a spacer so a window starting anywhere in the first copy
            // wraps into the second copy without a visible gap.
            this.categoryMarqueeBase = this.categoryFullLabel + spacer + this.categoryFullLabel;
            this.categoryMarqueeActive = true;
            this.categoryMarqueeIndex = 0;
            this.categoryMarqueeLastUpdate = System.currentTimeMillis();
            updateCategoryMarqueeText();
        } else {

            this.categoryMarqueeActive = false;
            this.categoryMarqueeBase = "";
            this.categoryMarqueeIndex = 0;
            this.categoryMarqueeLastUpdate = 0L;
            categoryToggleButton.m_93666_(Component.m_237113_(this.categoryFullLabel));
        }
    }

    private int getCategoryButtonTextWidth() {
        int padding = 10;
        // 10 pixels are reserved for button padding, and the width is clamped so it is never
        // negative.
        return Math.max(0, categoryToggleButton.m_5711_() - padding);
    }

    private void updateCategoryMarqueeText() {
        if (!categoryMarqueeActive || categoryToggleButton == null || f_96547_ == null) return;
        int available = getCategoryButtonTextWidth();
        String window = sliceLoopByWidth(categoryMarqueeBase, categoryMarqueeIndex, available);
        categoryToggleButton.m_93666_(Component.m_237113_(window));
    }

    // Takes characters from base, wrapping around from startIndex, until maxWidth pixels are filled
    private String sliceLoopByWidth(String base, int startIndex, int maxWidth) {
        if (base == null || base.isEmpty()) return "";
        int n = base.length();
        if (n == 0) return "";
        StringBuilder sb = new StringBuilder();
        int width = 0;

        int maxChars = n * 2;
        // The loop is capped at two passes over base so it always ends, even if every glyph
        // measures zero width and the width limit is never reached.
        for (int i = 0; i < maxChars && width < maxWidth; i++) {
            char ch = base.charAt((startIndex + i) % n);
            String s = String.valueOf(ch);
            int w = f_96547_.m_92895_(s);
            // The first glyph is always taken, even when it alone is wider than maxWidth, so a
            // very narrow button still shows one character.
            if (sb.length() > 0 && width + w > maxWidth) break;
            sb.append(ch);
            width += w;
        }
        // This runs only when maxWidth is zero or negative, since the loop then never executes;
        // the button still gets the glyph at startIndex.
        if (sb.length() == 0) {
            sb.append(base.charAt(startIndex % n));
        }
        return sb.toString();
    }

    private void setActiveCategoryIndex(int idx) {
        // The order matters: the button label is refreshed, the list is filtered for the new
        // index, and only then is the widget given the filtered list.
        activeCategoryIndex = idx;
        tabStylesDirty = true;
        updateCategoryButtonMessage();
        updateFilteredMonsters();
        if (monsterList != null) monsterList.updateEntries(filteredMonsters);
    }

    private void cycleCategory(int delta) {
        ensureBaseCategoriesInitialized();
        int count = CATEGORY_TOKENS.size();
        if (count == 0) return;

        // From "all" (-1), a forward step picks the first allowed category and a backward step
        // picks the last one.
        if (activeCategoryIndex == -1) {
            if (delta > 0) {
                for (int i = 0; i < count; i++) {
                    if (isCategoryAllowed(i)) { setActiveCategoryIndex(i); return; }
                }
            } else {
                for (int i = count - 1; i >= 0; i--) {
                    if (isCategoryAllowed(i)) { setActiveCategoryIndex(i); return; }
                }
            }
            return;
        }

        // Stepping past either end goes back to "all" (-1)
        int attempts = 0;
        int next = activeCategoryIndex;
        // At most count steps are tried, so the loop ends even when no category is allowed.
        while (attempts < count) {
            next += (delta > 0) ? 1 : -1;
            attempts++;
            if (next < 0) { setActiveCategoryIndex(-1); return; }
            if (next >= count) { setActiveCategoryIndex(-1); return; }
            if (isCategoryAllowed(next)) { setActiveCategoryIndex(next); return; }
        }
        setActiveCategoryIndex(-1);
    }

    public BestiaryScreen() {
        super(Component.m_237115_("screen.araxers_bestiary.bestiary"));
    }

    private float getScalingFactor() {
        int currentScale = Minecraft.m_91087_().f_91066_.m_231928_().m_231551_();
        int windowHeight = Minecraft.m_91087_().m_91268_().m_85442_();

        // Example: with auto scale (0) on a 1920x1080 window, min(1920/320, 1080/240) = 4 exceeds
        // the cap of 2, giving a factor of 0.5. A window 1080 pixels high or less caps at 2, and a
        // taller one caps at 3.
        int targetCap = (windowHeight <= 1080) ? 2 : 3;

        if (currentScale == 0) {
            int width  = Minecraft.m_91087_().m_91268_().m_85441_();
            int height = windowHeight;
            int scaleFactor = Math.max(1, Math.min(width / 320, height / 240));
            if (scaleFactor > targetCap) {
                return (float) targetCap / (float) scaleFactor;
            }
        } else if (currentScale > targetCap) {
            return (float) targetCap / (float) currentScale;
        }
        // Scales at or below the cap leave the GUI unscaled.
        return 1.0f;
    }

    /**
     * The rectangle is scaled about the screen center by the same factor as the GUI. Example: with
     * s = 0.5 on a 400-wide screen, left = 100 maps to 200 + 0.5 * (100 - 200) = 150.
     */
    private void enableScaledScissor(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
        float s = getScalingFactor();

        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;

        int sl = Math.round(centerX + s * ((float) left - centerX));
        int st = Math.round(centerY + s * ((float) top - centerY));
        int sr = Math.round(centerX + s * ((float) right - centerX));
        int sb = Math.round(centerY + s * ((float) bottom - centerY));
        guiGraphics.m_280588_(sl, st, sr, sb);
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
        this.searchBox = this.m_142416_(new EditBox(this.f_96547_, searchX, searchY, searchW, searchHeight, Component.m_237115_("screen.araxers_bestiary.search")));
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
    this.listTextModeButton = this.m_142416_((new Button.Builder(this.getListTextModeLabel(), btn -> {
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
        this.hideUnseenButton = this.m_142416_((new Button.Builder(Component.m_237113_("H"), btn -> {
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
    this.categoryToggleButton = this.m_142416_((new Button.Builder(getCategoryLabelForIndex(activeCategoryIndex), (button) -> cycleCategory(1)))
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
        this.attributesButton = this.m_142416_((new Button.Builder(Component.m_237115_("screen.araxers_bestiary.tab.stats"), (button) -> {
            // Marking styles dirty makes the tab styles reapply only after a real tab change.
            this.currentTab = TabType.ATTRIBUTES;
            this.tabStylesDirty = true;
        }).m_252794_(viewX - 8, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_()));
        this.locationsButton = this.m_142416_((new Button.Builder(Component.m_237115_("screen.araxers_bestiary.tab.spawn"), (button) -> {
            this.currentTab = TabType.LOCATIONS;
            this.tabStylesDirty = true;
        }).m_252794_(viewX + buttonWidth - 8, buttonY).m_253046_(buttonWidth, buttonHeight).m_253136_()));
        this.lootButton = this.m_142416_((new Button.Builder(Component.m_237115_("screen.araxers_bestiary.tab.loot"), (button) -> {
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
        this.rankXToggleButton = this.m_142416_((new Button.Builder(Component.m_237113_("X"), (button) -> {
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
        this.variantPrevButton = this.m_142416_((new Button.Builder(Component.m_237113_("<"), (button) -> {
            if (this.entityView != null) {
                this.entityView.cycleVariant(-1);
            }
        })).m_252794_(0, 0).m_253046_(14, 14).m_253136_()); // Initial position, will be updated
        this.variantPrevButton.f_93624_ = false; // Initially hidden
        
        this.variantNextButton = this.m_142416_((new Button.Builder(Component.m_237113_(">"), (button) -> {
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

    /**
     * Makes the entry the selection, on the stats tab, hands it to the entity view and the info
     * panel, and records it as viewed on the client and the server (on every selection, not only
     * the first).
     */
    public void selectMonster(MonsterEntry monster) {
        EntityType<?> type = monster != null ? monster.entityType() : null;
        this.selectedMonster = monster;
        this.currentTab = TabType.ATTRIBUTES;
        this.tabStylesDirty = true;
        if (type != null) {
            ClientProgressionData.markAsViewed(type);
            PacketHandler.sendEntityViewedPacket(type);
        }
        if (this.entityView != null) this.entityView.setEntity(type, monster);
        if (this.infoPanel != null) this.infoPanel.setMonster(monster);
    }

    /**
     * Called on the client thread after a loot sync. Entries whose type the map lists take its
     * loot; with fullSync the others are emptied too, as the client loot cache was replaced.
     */
    public static void applyLootUpdates(Map<EntityType<?>, List<LootItemEntry>> updates, boolean fullSync) {
        replaceEntries(m -> !fullSync && !updates.containsKey(m.entityType()) ? m : new MonsterEntry(m.name(), m.health(), m.damage(), m.knockbackResistance(), m.armor(), m.armorToughness(), m.movementSpeed(), m.experience(),
                m.spawnLocation(), updates.get(m.entityType()), m.entityType(), m.description(), m.boss(), m.tamable(), m.tamingItems(), m.breedable(), m.breedingItems(), m.tradingItems()));
    }

    /**
     * Called on the client thread after a spawn location sync. Types the map leaves out keep
     * their spawn locations.
     */
    public static void applySpawnLocationUpdates(Map<EntityType<?>, SpawnLocationInfo> updates) {
        replaceEntries(m -> !updates.containsKey(m.entityType()) ? m : new MonsterEntry(m.name(), m.health(), m.damage(), m.knockbackResistance(), m.armor(), m.armorToughness(), m.movementSpeed(), m.experience(),
                updates.get(m.entityType()), m.loot(), m.entityType(), m.description(), m.boss(), m.tamable(), m.tamingItems(), m.breedable(), m.breedingItems(), m.tradingItems()));
    }

    /**
     * Called on the client thread after an attribute sync. As in EntityDataProvider's fast
     * entries, the stats, description and boss flag come from the attributes; taming, breeding
     * and trading are kept.
     */
    public static void applyAttributeUpdates(Map<EntityType<?>, EntityAttributes> updates) {
        replaceEntries(m -> {
            EntityAttributes a = updates.get(m.entityType());
            return a == null ? m : new MonsterEntry(m.name(), a.health(), a.damage(), a.knockbackResistance(), a.armor(), a.armorToughness(), a.movementSpeed(), a.experience(),
                    m.spawnLocation(), m.loot(), m.entityType(), a.description(), a.boss(), m.tamable(), m.tamingItems(), m.breedable(), m.breedingItems(), m.tradingItems());
        });
    }

    /**
     * Called on the client thread when progression data changed: kill counts, filter, list and
     * info panel are refreshed.
     */
    public static void onProgressionDataChanged() {
        replaceEntries(m -> m);
    }

    /**
     * Swaps every entry of the open bestiary screen, and its selection, for the one the function
     * builds (the same entry when nothing applies), then refreshes the kill counts, the filtered
     * list, the list widget (keeping its scroll position), the tab buttons, the info panel and
     * the entity view's description. Does nothing when no bestiary screen is open.
     */
    private static void replaceEntries(java.util.function.UnaryOperator<MonsterEntry> rebuild) {
        if (!(Minecraft.m_91087_().f_91080_ instanceof BestiaryScreen s)) return;
        s.monsters.replaceAll(rebuild);
        if (s.selectedMonster != null) s.selectedMonster = rebuild.apply(s.selectedMonster);
        for (MonsterEntry m : s.monsters) {
            if (m.entityType() != null) s.killCounts.put(m.entityType(), ClientProgressionData.getKillCount(m.entityType()));
        }
        int keepScroll = s.monsterList != null ? s.monsterList.scrollOffset : 0;
        s.updateSearch(s.searchBox != null ? s.searchBox.m_94155_() : "");
        if (s.monsterList != null) s.monsterList.scrollOffset = Math.max(0, Math.min(keepScroll, s.monsterList.entries.size() - s.monsterList.height / s.monsterList.entryHeight));
        s.tabStylesDirty = true;
        if (s.infoPanel != null) s.infoPanel.setMonster(s.selectedMonster);
        if (s.entityView != null) {
            s.entityView.displayedMonster = s.selectedMonster;
            s.entityView.descriptionLines.clear();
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

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        float scalingFactor = getScalingFactor();
        long currentTime = System.currentTimeMillis();
        if (this.lastUpdateTime == 0) {
            this.lastUpdateTime = currentTime;
        }
        float timeDelta = (currentTime - this.lastUpdateTime) / 1000.0f;
        this.lastUpdateTime = currentTime;
        // Bounce swings between -2 and +2 with a period of about 1257 ms (2π × 200); the rotation
        // below swings ±10 over about 1885 ms.
        this.newTextBounceOffset = (float) Math.sin(currentTime / 200.0) * 2.0f;
        this.newTextRotation = (float) Math.sin(currentTime / 300.0) * 10.0f;
        guiGraphics.m_280168_().m_85836_();
        float centerX = this.f_96543_ / 2.0f;
        float centerY = this.f_96544_ / 2.0f;
        guiGraphics.m_280168_().m_252880_(centerX, centerY, 0);
        guiGraphics.m_280168_().m_85841_(scalingFactor, scalingFactor, 1.0f);
        guiGraphics.m_280168_().m_252880_(-centerX, -centerY, 0);
        // Mouse coordinates are mapped back through the scale about the centre so hit tests match
        // the scaled layout. Example: centerX 200, scale 2, mouseX 300 gives (300 - 200) / 2 + 200
        // = 250.
        int scaledMouseX = Math.round((mouseX - centerX) / scalingFactor + centerX);
        int scaledMouseY = Math.round((mouseY - centerY) / scalingFactor + centerY);
        int originalWidth = 512;
        int originalHeight = 512;
        float backgroundScale = 0.8f;
        // 512 × 0.8 = 409.6, truncated to 409; the background is then centred on the screen.
        int scaledWidth = (int) (originalWidth * backgroundScale);
        int scaledHeight = (int) (originalHeight * backgroundScale);
        int x = (this.f_96543_ - scaledWidth) / 2;
        int y = (this.f_96544_ - scaledHeight) / 2;
        guiGraphics.m_280163_(BACKGROUND_TEXTURE, x, y, 0.0f, 0.0f, scaledWidth, scaledHeight, scaledWidth, scaledHeight);

        // The translated count text is rebuilt only when the filtered size changes, not on every
        // frame.
        if (this.cachedFilteredCount != this.filteredMonsters.size()) {
            this.cachedFilteredCount = this.filteredMonsters.size();
            this.cachedMonsterCountText = Component.m_237110_("screen.araxers_bestiary.monsters_count", this.cachedFilteredCount).getString();
        }
        guiGraphics.m_280056_(this.f_96547_, this.cachedMonsterCountText, this.monsterList.m_252754_(), this.monsterList.m_252907_() - 15, 0x000000, false);

        if (this.tabStylesDirty) {
            updateTabButtonStyles();
        }

        if (this.categoryMarqueeActive && this.categoryToggleButton != null && this.categoryToggleButton.f_93624_) {
            long now = System.currentTimeMillis();
            if (this.categoryMarqueeLastUpdate == 0L) this.categoryMarqueeLastUpdate = now;
            long interval = 180L;
            if (Config.lowEndMode) {
                // A multiplier of zero or less falls back to 1.0. The result is floored at 50 ms.
                // Example: 2.5 gives 450 ms, 0.1 gives 18 ms and is raised to 50.
                double mul = Config.lowEndMarqueeIntervalMultiplier <= 0.0 ? 1.0 : Config.lowEndMarqueeIntervalMultiplier;
                interval = Math.max(50L, Math.round(180.0 * mul));
            }
            if (now - this.categoryMarqueeLastUpdate >= interval) {
                // Math.max(1, ...) keeps the index at 0 for an empty base string instead of
                // dividing by zero.
                this.categoryMarqueeIndex = (this.categoryMarqueeIndex + 1) % Math.max(1, this.categoryMarqueeBase.length());
                this.categoryMarqueeLastUpdate = now;
                updateCategoryMarqueeText();
            }
        }

        // Children receive the scaled mouse position, not the raw one, so hover and clicks line up
        // with the scaled drawing.
        super.m_88315_(guiGraphics, scaledMouseX, scaledMouseY, partialTick);
        renderGlobalBenefitChipsBelowList(guiGraphics, scaledMouseX, scaledMouseY);
        // These tooltips appear only while the progression system is enabled.
        if (this.hideUnseenButton != null && this.hideUnseenButton.f_93624_ && com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem && this.hideUnseenButton.m_5953_(scaledMouseX, scaledMouseY)) {
            guiGraphics.m_280557_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.tooltip.hide_undiscovered"), scaledMouseX, scaledMouseY);
        }
        if (this.listTextModeButton != null && this.listTextModeButton.f_93624_ && com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem && this.listTextModeButton.m_5953_(scaledMouseX, scaledMouseY)) {
            guiGraphics.m_280557_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.tooltip.list_text_mode"), scaledMouseX, scaledMouseY);
        }
        if (this.rankXToggleButton != null) {
            boolean showBtn = false;
            int newX = 0;
            int newY = 0;
            // Off the attributes tab, or without a selection, showBtn stays false and the button
            // is hidden below.
            if (this.currentTab == TabType.ATTRIBUTES && this.selectedMonster != null && this.selectedMonster.entityType() != null && this.infoPanel != null) {
                com.jalnevex.araxers_bestiary.data.EntityAttributes attrs = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(this.selectedMonster.entityType());
                com.jalnevex.araxers_bestiary.data.RankXConfig rx = attrs != null ? attrs.rankX() : null;
                if (rx != null) {
                    // Show button only for S rank and above
                    if (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                        String rnk = com.jalnevex.araxers_bestiary.client.ClientProgressionData.getRank(this.selectedMonster.entityType());
                        boolean eligible = com.jalnevex.araxers_bestiary.data.RankUtils.compareRanks(rnk, "S") >= 0;
                        showBtn = eligible && com.jalnevex.araxers_bestiary.config.Config.showChallenges;
                        // Resetting the flag keeps the info panel from staying on the RankX view
                        // once the button that toggles it is gone.
                        if (!showBtn) {
                            this.infoPanel.showRankXInsteadOfAttributes = false;
                        }
                    }
                }
                int btnW = this.rankXToggleButton.m_5711_();
                // Right-aligns the button 6 pixels inside the info panel, 22 pixels below its top.
                newX = this.infoPanel.x + this.infoPanel.width - btnW - 6;
                newY = this.infoPanel.y + 22;
            }
            // Visibility and active state are set together, so a hidden button cannot take clicks.
            this.rankXToggleButton.f_93624_ = showBtn;
            this.rankXToggleButton.f_93623_ = showBtn;
            if (showBtn) {
                this.rankXToggleButton.m_252865_(newX);
                this.rankXToggleButton.m_253211_(newY);
            }
        }

        // Variant arrows start hidden and disabled; the block further below decides whether to show them.
        if (this.variantPrevButton != null) {
            this.variantPrevButton.f_93624_ = false;
            this.variantPrevButton.f_93623_ = false;
        }
        if (this.variantNextButton != null) {
            this.variantNextButton.f_93624_ = false;
            this.variantNextButton.f_93623_ = false;
        }
        // Render mob-type chip above the tabs, positioned from the tab buttons.
        try {
            if (this.entityView != null && this.selectedMonster != null && this.attributesButton != null && this.locationsButton != null && this.lootButton != null) {
                Entity maybeEntity = this.entityView.renderedEntity;
                boolean showDesc = this.entityView.showDescription;

                // Determine whether the specific mob type is unlocked (per-type discovery)
                boolean chipUnlocked = false;
                if (this.selectedMonster.entityType() != null) {
                    chipUnlocked = ClientProgressionData.shouldShowMobTypeChip(this.selectedMonster.entityType());
                }

                // Gate the mob-type chip behind the per-type discovery flag
                if (!showDesc && chipUnlocked && maybeEntity instanceof LivingEntity livingForType) {
                    int leftX = Math.min(this.attributesButton.m_252754_(), Math.min(this.locationsButton.m_252754_(), this.lootButton.m_252754_()));
                    int rowY = this.attributesButton.m_252907_();

                    MobType mobType = livingForType.m_6336_();
                    net.minecraft.network.chat.Component translated = null;
                    // f_21640_ yields no chip; the four named types get translation keys, and any
                    // other type gets a name built from its text form.
                    if (mobType != null && mobType != MobType.f_21640_) {
                        if (mobType == MobType.f_21641_ || mobType == MobType.f_21642_ || mobType == MobType.f_21643_ || mobType == MobType.f_21644_) {
                            String typeKey;
                            if (mobType == MobType.f_21641_) {
                                typeKey = "undead";
                            } else if (mobType == MobType.f_21642_) {
                                typeKey = "arthropod";
                            } else if (mobType == MobType.f_21643_) {
                                typeKey = "illager";
                            } else {
                                typeKey = "water";
                            }
                            String baseKey = "screen.araxers_bestiary.mob_type.";
                            translated = Component.m_237115_(baseKey + typeKey);
                            // Fall back to a capitalized type name when no translation exists
                            String resolved = translated.getString();
                            // A missing translation resolves to its own key, so the key is
                            // replaced by the capitalized type name, e.g. "water" becomes "Water".
                            if (resolved.equals(baseKey + typeKey)) {
                                String human = typeKey.substring(0, 1).toUpperCase(Locale.ROOT) + typeKey.substring(1);
                                translated = Component.m_237113_(human);
                            }
                        } else {
                            String rawName = String.valueOf(mobType);
                            String simple = mobType.getClass() != null ? mobType.getClass().getSimpleName() : rawName;
                            String base = rawName;
                            // A default object string (containing '@') or a dotted name is
                            // unusable as a label, so the class's simple name is used instead.
                            if (rawName.contains("@") || rawName.contains(".")) base = simple;
                            int dot = base.lastIndexOf('.');
                            if (dot >= 0 && dot < base.length() - 1) base = base.substring(dot + 1);
                            base = base.replace('_', ' ').replace('-', ' ').trim();
                            // A bare "MobType" says nothing about the type, so no chip is drawn
                            // for it. Example: "DEEP_SEA" becomes "Deep Sea".
                            if (!base.isEmpty() && !base.equalsIgnoreCase("MobType")) {
                                String[] parts = base.split("\\s+");
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < parts.length; i++) {
                                    String p = parts[i];
                                    if (p.isEmpty()) continue;
                                    String lower = p.toLowerCase(Locale.ROOT);
                                    char first = Character.toUpperCase(lower.charAt(0));
                                    sb.append(first);
                                    if (lower.length() > 1) sb.append(lower.substring(1));
                                    if (i < parts.length - 1) sb.append(' ');
                                }
                                // trim drops the trailing space left when the last parts were
                                // empty.
                                String title = sb.toString().trim();
                                if (!title.isEmpty()) translated = Component.m_237113_(title);
                            }
                        }
                    }

                    if (translated != null) {
                        float s = 0.8f;
                        int padH = 6;
                        int padV = 3;
                        int tW = this.f_96547_.m_92852_(translated);
                        // Example: text width 40 gives a 52 x 15 chip, drawn at 0.8 as 42 x 12, so
                        // its top sits 20 pixels above the tab row.
                        int chipW = tW + padH * 2;
                        int chipH = 9 + padV * 2;
                        int scaledW = Math.round(chipW * s);
                        int scaledH = Math.round(chipH * s);
                        int chipX = leftX;
                        int chipY = rowY - scaledH - 8;

                        int bg = 0xFFF6ECD1;
                        int border = 0xFFB58B2A;

                        guiGraphics.m_280168_().m_85836_();
                        guiGraphics.m_280168_().m_252880_(chipX, chipY, 0);
                        guiGraphics.m_280168_().m_85841_(s, s, 1.0f);
                        // The border rectangle is one pixel larger on every side and is drawn
                        // first, so the background fill leaves a 1-pixel frame.
                        guiGraphics.m_280509_(-1, -1, chipW + 1, chipH + 1, border);
                        guiGraphics.m_280509_(0, 0, chipW, chipH, bg);
                        guiGraphics.m_280614_(this.f_96547_, translated, padH, padV, 0x000000, false);
                        guiGraphics.m_280168_().m_85849_();
                    }
                }
            }
        } catch (Throwable t) {
            // A failure here only skips the chip for this frame; it is logged at debug level.
            LOGGER.debug("Mob-type chip render skipped: {}", t.toString());
        }

        try {
            if (this.entityView != null && this.variantPrevButton != null && this.variantNextButton != null) {
                // Arrows need more than one variant and, while progression is enabled, a fully
                // discovered entity. With progression disabled, any selection counts as
                // discovered.
                boolean hasVariants = this.entityView.getVariantCount() > 1;
                boolean fullyDiscoveredForArrows = !Config.enableProgressionSystem || (this.selectedMonster != null && this.selectedMonster.entityType() != null && isEntityDiscovered(this.selectedMonster.entityType()) && !ClientProgressionData.isPartiallyDiscovered(this.selectedMonster.entityType()));
                boolean showArrows = hasVariants && fullyDiscoveredForArrows;

                int btnSize = this.variantPrevButton.m_5711_();
                // A width of zero or less falls back to 14 so the arrows still have a usable size.
                if (btnSize <= 0) btnSize = 14;
                int margin = 6;

                int wX = this.entityView.x;
                int wY = this.entityView.y;
                int wS = this.entityView.size;
                // Example: wX 100, wS 120, btnSize 14 gives baseY = wY + 104, nextX 211 and prevX
                // 195, leaving a 2-pixel gap between the arrows.
                int baseY = wY + wS - btnSize - margin + 4;
                int nextX = wX + wS - btnSize - margin + 11;
                int prevX = nextX - (btnSize + 2);

                this.variantPrevButton.f_93624_ = showArrows;
                this.variantPrevButton.f_93623_ = showArrows;
                this.variantNextButton.f_93624_ = showArrows;
                this.variantNextButton.f_93623_ = showArrows;
                if (showArrows) {
                    this.variantPrevButton.m_252865_(prevX);
                    this.variantPrevButton.m_253211_(baseY);
                    this.variantNextButton.m_252865_(nextX);
                    this.variantNextButton.m_253211_(baseY);
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("Variant arrow position skipped: {}", t.toString());
        }
        // If undiscovered or only sighted, present a translated banner text in place of the tabs.
        if (this.selectedMonster != null && this.selectedMonster.entityType() != null && Config.enableProgressionSystem) {
            // This is the same condition that hides the tabs in updateTabButtonStyles, so the
            // banner takes the place of the hidden tab row.
            boolean isDiscovered = isEntityDiscovered(this.selectedMonster.entityType());
            boolean isSightedOnly = ClientProgressionData.isPartiallyDiscovered(this.selectedMonster.entityType());
            boolean hideAllTabs = !isDiscovered || isSightedOnly;
            if (hideAllTabs && this.attributesButton != null && this.locationsButton != null && this.lootButton != null) {
                // compute combined area covering the tab row
                int left = Math.min(this.attributesButton.m_252754_(), Math.min(this.locationsButton.m_252754_(), this.lootButton.m_252754_()));
                int right = Math.max(this.attributesButton.m_252754_() + this.attributesButton.m_5711_(), Math.max(this.locationsButton.m_252754_() + this.locationsButton.m_5711_(), this.lootButton.m_252754_() + this.lootButton.m_5711_()));
                int spanWidth = Math.max(0, right - left);
                int drawX = left + 2;
                int drawY = this.attributesButton.m_252907_() + 2;
                // pick message key based on state
                String key = isSightedOnly ? "screen.araxers_bestiary.unlock_tabs.sighted" : "screen.araxers_bestiary.unlock_tabs.undiscovered";
                net.minecraft.network.chat.Component comp = Component.m_237115_(key);
                // The text is inset 2 pixels on each side; a width of at least 1 keeps wrapping
                // valid when the tabs overlap.
                guiGraphics.m_280554_(this.f_96547_, comp, drawX, drawY, Math.max(1, spanWidth - 4), 0x000000);
            }
        }
        // Restore pushed pose from the common scale/translate block
        guiGraphics.m_280168_().m_85849_();
    }

    // Draw a Villager-style progress bar with an independently stretched fill.
    private void drawVillagerProgressBarStretched(GuiGraphics guiGraphics, int barX, int barY, int totalWidth, float ratio, int fillColorRGB) {
        // A zero or negative width draws nothing, not even the background.
        if (totalWidth <= 0) return;

        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // NaN survives the clamp but fails the > 0 test below, so it draws an empty bar.
        float clamped = Math.max(0, Math.min(1, ratio));

        ResourceLocation tex = currentBarTexture();
        int u = currentBarU();
        int vbg = currentBarVBg();
        int vfg = currentBarVfg();
        int tw = currentTexWidth();
        int th = currentTexHeight();

        // Draw full background (scaled to the provided totalWidth)
        guiGraphics.m_280411_(tex, barX, barY, totalWidth, 5, u, vbg, 102, 5, tw, th);

        // Compute fill width in pixels
        int destFillWidth = (int) (totalWidth * clamped);
        // Any nonzero ratio shows at least one pixel. Example: width 60 at 0.01 gives 0.6, which
        // is raised to 1.
        if (clamped > 0 && destFillWidth == 0) destFillWidth = 1;
        if (destFillWidth > 0) {
            // Source slice width (pixels from texture)
            int srcFillWidth = Math.max(1, Math.min(102, Math.round(102f * clamped)));

            // Use shader color to tint the inner portion
            float r = ((fillColorRGB >> 16) & 0xFF) / 255f;
            float g = ((fillColorRGB >> 8) & 0xFF) / 255f;
            float b = (fillColorRGB & 0xFF) / 255f;
            RenderSystem.setShaderColor(r, g, b, 1f);

            // Draw the cropped fill slice from texture and stretch it to destFillWidth
            guiGraphics.m_280411_(tex, barX, barY, destFillWidth, 5, u, vfg, srcFillWidth, 5, tw, th);

            // Restore shader color
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    // Update tab button styles to show active tab
    private void updateTabButtonStyles() {
        // If no monster is currently selected, don't render any tab buttons
        if (this.selectedMonster == null) {
            // The flag is cleared on every path, so styles are recomputed only after something
            // sets it again.
            this.attributesButton.f_93624_ = false;
            this.locationsButton.f_93624_ = false;
            this.lootButton.f_93624_ = false;
            this.tabStylesDirty = false;
            return;
        }

        boolean hideAllTabs = false;
        if (this.selectedMonster.entityType() != null && com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            boolean isDiscovered = isEntityDiscovered(this.selectedMonster.entityType());
            boolean isSightedOnly = com.jalnevex.araxers_bestiary.client.ClientProgressionData.isPartiallyDiscovered(this.selectedMonster.entityType());
            // Hide tabs while the entity is undiscovered or only sighted.
            hideAllTabs = (!isDiscovered || isSightedOnly);
        }

        if (hideAllTabs) {
            this.attributesButton.f_93624_ = false;
            this.locationsButton.f_93624_ = false;
            this.lootButton.f_93624_ = false;
            this.tabStylesDirty = false;
            return;
        }

        // Show all tabs by default
        this.attributesButton.f_93624_ = true;
        this.locationsButton.f_93624_ = true;
        this.lootButton.f_93624_ = true;

        // Reset all button enabled states so we can set the active one explicitly
        this.attributesButton.f_93623_ = true;
        this.locationsButton.f_93623_ = true;
        this.lootButton.f_93623_ = true;

        // Hide Loot button if monster has no loot entries (check UI entries then cached loot)
        boolean hasAnyLoot = false;
        // An exception while reading loot is treated as no loot, which hides the Loot tab.
        try {
            java.util.List<LootItemEntry> uiLoot = this.selectedMonster.loot();
            if (uiLoot != null && !uiLoot.isEmpty()) {
                hasAnyLoot = true;
            } else {
                if (this.selectedMonster.entityType() != null) {
                    java.util.List<LootItemEntry> cached = EntityDataProvider.getCachedLoot(this.selectedMonster.entityType());
                    if (cached != null && !cached.isEmpty()) hasAnyLoot = true;
                }
            }
        } catch (Exception e) {
            // ignore and fallthrough
        }
        if (!hasAnyLoot) {
            // This falls back before the switch below, so a hidden Loot tab is never the one
            // marked active.
            if (this.currentTab == TabType.LOOT) this.currentTab = TabType.ATTRIBUTES;
            this.lootButton.f_93624_ = false;
        } else {
            this.lootButton.f_93624_ = true;
        }

        // Finally, disable the currently active tab so it appears selected
        switch (this.currentTab) {
            case ATTRIBUTES -> this.attributesButton.f_93623_ = false;
            case LOCATIONS -> this.locationsButton.f_93623_ = false;
            case LOOT -> this.lootButton.f_93623_ = false;
        }

        this.tabStylesDirty = false;
    }

    @Override
    public void m_7861_() {
        // The close packet is sent on every call, after the superclass handling.
        super.m_7861_();
        // Notify the server that the client has closed the bestiary UI.
        PacketHandler.sendBestiaryClosePacket();
        LOGGER.debug("BestiaryScreen.removed() called");
    }

    /**
     * Returns false so the game continues running underneath the screen.
     */
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // If the search box (or any EditBox) is focused, forward keys to it rather than closing.
        try {
            // Keys go to a focused text field first, and the bestiary key is consumed there, so
            // typing its character into the search box does not close the screen.
            boolean typing = (this.searchBox != null && this.searchBox.m_93696_()) || this.m_7222_() instanceof net.minecraft.client.gui.components.EditBox;
            if (typing) return super.m_7933_(keyCode, scanCode, modifiers) || (KeyBindings.openBestiary != null && KeyBindings.openBestiary.m_90832_(keyCode, scanCode));
        } catch (Throwable ignored) {}

        // Support closing the screen when the user presses the bestiary key binding.
        try {
            if (KeyBindings.openBestiary != null && KeyBindings.openBestiary.m_90832_(keyCode, scanCode)) {
                // Close the screen and consume the event
                if (this.f_96541_ != null) this.f_96541_.m_91152_(null);
                // Returning true consumes the key so it does not also reach the superclass
                // handling.
                return true;
            }
        } catch (Throwable ignored) {}

        // An exception in the checks above falls through to the default key handling.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Adjust mouse coordinates for the scaling transformation
        float scalingFactor = getScalingFactor();
        float centerX = this.f_96543_ / 2.0F;
        float centerY = this.f_96544_ / 2.0F;
        
        // Maps a screen-space mouse position back into the unscaled layout that widgets and chip
        // rects are stored in, by undoing a scale around the screen centre. For example, width 400
        // (centre 200), factor 0.5 and mouseX 300 give (300 - 200) / 0.5 + 200 = 400.
        double scaledMouseX = (mouseX - centerX) / scalingFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scalingFactor + centerY;
        
        // Right-click on the category button cycles backwards
        if (button == 1 && this.categoryToggleButton != null) {
            // Right clicks on the category button are handled here, before any other check, so
            // they cycle backwards and never reach the parent handler.
            int bx = this.categoryToggleButton.m_252754_();
            int by = this.categoryToggleButton.m_252907_();
            int bw = this.categoryToggleButton.m_5711_();
            int bh = this.categoryToggleButton.m_93694_();
            if (scaledMouseX >= bx && scaledMouseX <= bx + bw && scaledMouseY >= by && scaledMouseY <= by + bh) {
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_263171_((Holder) SoundEvents.f_12490_, 1.0F));
                cycleCategory(-1);
                return true;
            }
        }
        
        // Variant cycle buttons receive the scaled coordinates
        if (this.variantPrevButton != null && this.variantPrevButton.f_93624_ && this.variantPrevButton.f_93623_) {
            // The explicit bounds check limits the click to the button's own area, and the button
            // then receives the converted coordinates. Only buttons with both flags set are
            // considered.
            int bx = this.variantPrevButton.m_252754_();
            int by = this.variantPrevButton.m_252907_();
            int bw = this.variantPrevButton.m_5711_();
            int bh = this.variantPrevButton.m_93694_();
            if (scaledMouseX >= bx && scaledMouseX <= bx + bw && scaledMouseY >= by && scaledMouseY <= by + bh) {
                if (this.variantPrevButton.m_6375_(scaledMouseX, scaledMouseY, button)) {
                    return true;
                }
            }
        }
        if (this.variantNextButton != null && this.variantNextButton.f_93624_ && this.variantNextButton.f_93623_) {
            int bx = this.variantNextButton.m_252754_();
            int by = this.variantNextButton.m_252907_();
            int bw = this.variantNextButton.m_5711_();
            int bh = this.variantNextButton.m_93694_();
            if (scaledMouseX >= bx && scaledMouseX <= bx + bw && scaledMouseY >= by && scaledMouseY <= by + bh) {
                if (this.variantNextButton.m_6375_(scaledMouseX, scaledMouseY, button)) {
                    return true;
                }
            }
        }

        // Benefit chip toggle (disable/enable) - click to toggle locally and send to the server
        if (button == 0) {
            int ax = this.benefitChipsAreaX, ay = this.benefitChipsAreaY, aw = this.benefitChipsAreaW, ah = this.benefitChipsAreaH;
            if (scaledMouseX >= ax && scaledMouseX <= ax + aw && scaledMouseY >= ay && scaledMouseY <= ay + ah) {
                for (int i = 0; i < this.benefitChipRects.size(); i++) {
                    int[] r = this.benefitChipRects.get(i);
                    if (r == null || r.length < 4) continue;
                    // Rect layout is {x, y, size, configIndex, clickable}. The rects come from the
                    // last render, in the same unscaled coordinates as scaledMouseX/Y.
                    int rx = r[0], ry = r[1], rs = r[2], idx = r[3];
                    if (scaledMouseX >= rx && scaledMouseX <= rx + rs && scaledMouseY >= ry && scaledMouseY <= ry + rs) {
                        boolean clickable = r.length >= 5 ? (r[4] == 1) : false;
                        // A locked chip still consumes the click, so it never reaches widgets
                        // behind the chip row.
                        if (!clickable) {
                            return true; // swallow click but ignore toggle
                        }
                        boolean currentlyDisabled = ClientProgressionData.isGlobalBenefitDisabled(idx);
                        boolean newDisabled = !currentlyDisabled;
                        // The local state is updated before the packet is sent, so the chip
                        // redraws with its new state without waiting for the server.
                        ClientProgressionData.setGlobalBenefitDisabledLocally(idx, newDisabled);
                        PacketHandler.sendGlobalBenefitToggle(idx, newDisabled);
                        // A sound failure must not undo the toggle or let the click fall through,
                        // so it is ignored and true is still returned.
                        try { Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_((Holder) SoundEvents.f_12490_, 1.0F)); } catch (Exception ignored) {}
                        return true;
                    }
                }
            }
        }

        // Pass the scaled coordinates to the parent class
        return super.m_6375_(scaledMouseX, scaledMouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Adjust mouse coordinates for the scaling transformation
        float scalingFactor = getScalingFactor();
        float centerX = this.f_96543_ / 2.0F;
        float centerY = this.f_96544_ / 2.0F;
        
        double scaledMouseX = (mouseX - centerX) / scalingFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scalingFactor + centerY;
        
        return super.m_6348_(scaledMouseX, scaledMouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Adjust mouse coordinates for the scaling transformation
        float scalingFactor = getScalingFactor();
        float centerX = this.f_96543_ / 2.0F;
        float centerY = this.f_96544_ / 2.0F;
        
        double scaledMouseX = (mouseX - centerX) / scalingFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scalingFactor + centerY;
        
        // Also adjust drag coordinates
        double scaledDragX = dragX / scalingFactor;
        // Drag deltas are divided by the factor but not re-centred, because a delta is relative
        // and has no origin to shift.
        double scaledDragY = dragY / scalingFactor;
        
        return super.m_7979_(scaledMouseX, scaledMouseY, button, scaledDragX, scaledDragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Adjust mouse coordinates for the scaling transformation
        float scalingFactor = getScalingFactor();
        float centerX = this.f_96543_ / 2.0F;
        float centerY = this.f_96544_ / 2.0F;
        
        double scaledMouseX = (mouseX - centerX) / scalingFactor + centerX;
        double scaledMouseY = (mouseY - centerY) / scalingFactor + centerY;

        // Mouse wheel over a scrollable benefit chips area: scroll horizontally and swallow the event
        if (this.benefitChipsScrollable) {
            int ax = this.benefitChipsAreaX, ay = this.benefitChipsAreaY, aw = this.benefitChipsAreaW, ah = this.benefitChipsAreaH;
            if (scaledMouseX >= ax && scaledMouseX <= ax + aw && scaledMouseY >= ay && scaledMouseY <= ay + ah) {
                int step = Math.max(2, this.benefitChipSizeUsed + 3);
                // Each wheel notch moves by one chip plus its spacing: 16 + 3 = 19 px. A positive
                // delta scrolls toward the start, so delta 1 gives -19. The result is clamped to
                // [0, maxOffset], and the step is never below 2 px.
                int deltaPx = (int) Math.round(-delta * step);
                this.benefitChipScrollPx = Math.max(0, Math.min(this.benefitChipsMaxOffset, this.benefitChipScrollPx + deltaPx));
                return true;
            }
        }

        return super.m_6050_(scaledMouseX, scaledMouseY, delta);
    }
    
    private void renderGlobalBenefitChipsBelowList(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Any exception stops chip drawing for this frame instead of breaking the whole screen.
        // Chips and rects not yet reached are skipped until the next render.
        try {
            // Only in the ranks progression mode
            if (!Config.enableProgressionSystem) return;
            String mode = Config.progressionSystemType;
            if (!"ranks".equals(mode)) return;
            if (this.monsterList == null) return;

            // Get current progression benefit settings
            List<Integer> thresholds = (Config.globalSRankThresholds != null && !Config.globalSRankThresholds.isEmpty())
                    ? Config.globalSRankThresholds
                    : java.util.List.of(50);
            List<String> defs = Config.globalBenefits;
            if (defs == null || defs.isEmpty() || thresholds == null || thresholds.isEmpty()) return;

            // Count current S and X ranks
            int sCount = 0, xCount = 0;
            for (MonsterEntry m : this.monsters) {
                if (m.entityType() == null) continue;
                String r = ClientProgressionData.getRank(m.entityType());
                // Ranks comparing at or above "S" count toward S, while only exact "X" counts
                // toward X. Every loaded monster is counted, whatever the filter.
                if (RankUtils.compareRanks(r, "S") >= 0) sCount++;
                if ("X".equals(r)) xCount++;
            }
            // A bar type chosen on the screen overrides the config value. The field is static, so
            // the choice outlasts this screen instance.
            String desiredType = (currentGlobalRankBarType != null) ? currentGlobalRankBarType : Config.globalRankProgressBarType;
            boolean showX = "X".equalsIgnoreCase(desiredType);
            int count = showX ? xCount : sCount;
            int activeIdx = -1;
            for (int i = 0; i < thresholds.size(); i++) {
                // This assumes thresholds ascend: the loop stops at the first unmet threshold, so
                // a lower value listed later is never reached. With thresholds [10, 25, 50] and
                // count 30, activeIdx ends at 1; if no threshold is met it stays -1.
                if (count >= thresholds.get(i)) activeIdx = i; else break;
            }

            // Build validated chip list: only show valid entries (non-empty, not "-", "skip" or "none")
            List<Integer> chipIndexes = new ArrayList<>();
            List<String> chipDefs = new ArrayList<>();
            // Only positions present in both lists get a chip. Kept chips retain their original
            // config index, so disabled flags and thresholds stay keyed to the config position
            // even when placeholder entries are skipped.
            int maxIdx = Math.min(thresholds.size(), defs.size());
            for (int i = 0; i < maxIdx; i++) {
                String def = defs.get(i);
                if (def == null) continue;
                String trimmed = def.trim();
                if (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed)) continue;
                chipIndexes.add(i);
                chipDefs.add(trimmed);
            }
            if (chipIndexes.isEmpty()) return; // nothing to render

            // Determine next available unlock (first index greater than activeIdx)
            int nextUnlockIdx = -1;
            // nextUnlockIdx holds an original threshold index (not a position in the chip list)
            for (int i = 0; i < chipIndexes.size(); i++) {
                // Skipped placeholder entries are never chosen here, so the highlight lands on the
                // first real benefit above the active range, or on none.
                int origIdx = chipIndexes.get(i);
                if (origIdx > activeIdx) { nextUnlockIdx = origIdx; break; }
            }

            // Area placement
            int listX = this.monsterList.m_252754_();
            int listY = this.monsterList.m_252907_();
            int listW = this.monsterList.m_5711_();
            int listH = this.monsterList.m_93694_();

            int barTotalWidth = listW - 12; // 6px margin each side
            int barX = listX + 6;

            // 5px padding each side so chips don't touch panel borders
            int visibleX = barX + 5;
            int visibleW = Math.max(0, barTotalWidth - 10);

            int chipSize = 16;
            int spacing = 3;

            int total = chipIndexes.size();
            // For example, list width 200 gives a bar width of 188 and a visible width of 178. Ten
            // chips need 10*16 + 9*3 = 187 px, which exceeds 178, so scrolling is on with
            // maxOffset 9.
            int totalWidth = total * chipSize + Math.max(0, total - 1) * spacing;
            int available = visibleW;
            boolean needScroll = totalWidth > available;
            int maxOffset = Math.max(0, totalWidth - available);

            // Clamp scroll offset
            if (!needScroll) {
                // The offset is re-clamped on every render because the chip count or list width
                // can change between frames, leaving a stored offset out of range.
                this.benefitChipScrollPx = 0;
            } else {
                if (this.benefitChipScrollPx < 0) this.benefitChipScrollPx = 0;
                if (this.benefitChipScrollPx > maxOffset) this.benefitChipScrollPx = maxOffset;
            }

            this.benefitChipSizeUsed = chipSize;

            int chipY = listY + listH + 4;

            // Track region + scroll metadata for wheel handling
            this.benefitChipsAreaX = visibleX;
            // The wheel and click handlers read these values, so they must describe the layout
            // just drawn.
            this.benefitChipsAreaY = chipY;
            this.benefitChipsAreaW = available;
            this.benefitChipsAreaH = chipSize; // single row
            this.benefitChipsScrollable = needScroll;
            this.benefitChipsMaxOffset = maxOffset;

            int startX = needScroll
                    ? (visibleX - this.benefitChipScrollPx)
                    // Center the compact list inside the visible area when no scrolling is needed
                    : visibleX + Math.max(0, (available - totalWidth) / 2);

            // Reset clickable rect registry each render to match current layout
            this.benefitChipRects.clear();

            // Every chip that is drawn registers a rect after drawing. Only chips whose index is
            // within the active range are marked clickable.
            for (int ci = 0; ci < total; ci++) {
                int idx = chipIndexes.get(ci);
                String def = chipDefs.get(ci);
                int cx = startX + ci * (chipSize + spacing);
                int cy = chipY;
                // When scrolling, draw only chips visible within the trail area
                if (needScroll && (cx + chipSize <= visibleX || cx >= visibleX + available)) continue;
                boolean isActive = idx <= activeIdx;
                boolean isDisabled = ClientProgressionData.isGlobalBenefitDisabled(idx);
                int bg;
                int border;
                // The disabled style applies only to active chips. A locked chip shows as dark
                // whether or not its flag is set.
                if (isActive && isDisabled) {
                    // Disabled active benefit: red style
                    bg = 0xFF8B1A1A; // dark red
                    border = 0xFFFF5555; // light red
                } else if (isActive) {
                    bg = 0xFF2E7D32; // green
                    border = 0xFF66BB6A; // light green
                } else {
                    bg = 0xFF2A2A2A; // dark
                    border = 0xFF666666; // gray
                }

                guiGraphics.m_280509_(cx, cy, cx + chipSize, cy + chipSize, bg);
                guiGraphics.m_280509_(cx, cy, cx + chipSize, cy + 1, border);
                guiGraphics.m_280509_(cx, cy + chipSize - 1, cx + chipSize, cy + chipSize, border);
                guiGraphics.m_280509_(cx, cy, cx + 1, cy + chipSize, border);
                guiGraphics.m_280509_(cx + chipSize - 1, cy, cx + chipSize, cy + chipSize, border);

                // Add a special highlight for the "next available" chip
                if (idx == nextUnlockIdx) {
                    // Gold 1px outline
                    int gold = 0xFFE6B800; // gold
                    // Drawn after the normal border, so gold replaces it on the next-unlock chip.
                    guiGraphics.m_280509_(cx, cy, cx + chipSize, cy + 1, gold);
                    guiGraphics.m_280509_(cx, cy + chipSize - 1, cx + chipSize, cy + chipSize, gold);
                    guiGraphics.m_280509_(cx, cy, cx + 1, cy + chipSize, gold);
                    guiGraphics.m_280509_(cx + chipSize - 1, cy, cx + chipSize, cy + chipSize, gold);
                }

                // Parse definition: "effect_id:level" or "attr_id:+value"
                int lastColon = def.lastIndexOf(':');
                // The split is at the last colon, so a namespaced entry such as
                // "minecraft:speed:1" yields the id "minecraft:speed" and the value "1". Both
                // parts must be non-empty.
                if (lastColon > 0 && lastColon < def.length()-1) {
                    String idStr = def.substring(0, lastColon);
                    ResourceLocation rid = ResourceLocation.m_135820_(idStr);
                    if (rid != null) {
                        // An effect registered under the id takes precedence over an attribute
                        // with the same id.
                        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(rid);
                        if (effect != null) {
                            // Draw potion icon — center the 16x16 sprite inside the chip
                            ItemStack potionIcon = new ItemStack(Items.f_42589_);
                            // With chipSize 16 this offset is 0. It keeps the 16 px icon centred
                            // if the chip size changes.
                            int ix = cx + (chipSize - 16) / 2;
                            int iy = cy + (chipSize - 16) / 2;
                            if (!isActive) {
                                // Locked and disabled icons are dimmed to 40%. The tint is global
                                // render state, so it is reset right after the item is drawn,
                                // before anything else is rendered.
                                RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1.0f);
                            } else if (isDisabled) {
                                RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1.0f);
                            }
                            guiGraphics.m_280480_(potionIcon, ix, iy);
                            if (!isActive || isDisabled) RenderSystem.setShaderColor(1f,1f,1f,1f);
                        } else {
                            // Attribute icon
                            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(rid);
                            if (attr != null) {
                                String ap = rid.m_135815_();
                                Item itemIcon;
                                if ("generic.max_health".equals(ap)) itemIcon = Items.f_42436_;
                                else if ("generic.movement_speed".equals(ap)) itemIcon = Items.f_42463_;
                                else if ("generic.attack_damage".equals(ap)) itemIcon = Items.f_42383_;
                                else if ("generic.armor".equals(ap)) itemIcon = Items.f_42469_;
                                else if ("generic.attack_speed".equals(ap)) itemIcon = Items.f_42402_;
                                else if ("generic.knockback_resistance".equals(ap)) itemIcon = Items.f_42740_;
                                else if ("generic.luck".equals(ap)) itemIcon = Items.f_42616_;
                                else itemIcon = Items.f_42516_; // fallback
                                int ix = cx + (chipSize - 16) / 2;
                                int iy = cy + (chipSize - 16) / 2;
                                if (!isActive) {
                                    RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1.0f);
                                } else if (isDisabled) {
                                    RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1.0f);
                                }
                                guiGraphics.m_280480_(new ItemStack(itemIcon), ix, iy);
                                if (!isActive || isDisabled) RenderSystem.setShaderColor(1f,1f,1f,1f);
                            } else {
                                // Fallback unknown icon
                                int ix = cx + (chipSize - 16) / 2;
                                int iy = cy + (chipSize - 16) / 2;
                                if (!isActive) {
                                    RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1.0f);
                                } else if (isDisabled) {
                                    RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1.0f);
                                }
                                guiGraphics.m_280480_(new ItemStack(Items.f_42516_), ix, iy);
                                if (!isActive || isDisabled) RenderSystem.setShaderColor(1f,1f,1f,1f);
                            }
                        }
                    }
                }

                // Register chip rect (only active chips are clickable)
                this.benefitChipRects.add(new int[]{cx, cy, chipSize, idx, isActive ? 1 : 0});

                // Hover details tooltip showing friendly display text and active/locked/disabled state
                if (mouseX >= cx && mouseX <= cx + chipSize && mouseY >= cy && mouseY <= cy + chipSize) {
                    List<Component> lines = new ArrayList<>();
                    // Determine friendly display text (Effect name / Attribute label)
                    String displayText = def;
                    boolean hasDisplay = false;
                    int lc = def.lastIndexOf(':');
                    if (lc > 0 && lc < def.length()-1) {
                        String idStr2 = def.substring(0, lc);
                        String valueStr2 = def.substring(lc+1);
                        ResourceLocation rid2 = ResourceLocation.m_135820_(idStr2);
                        if (rid2 != null) {
                            MobEffect eff2 = ForgeRegistries.MOB_EFFECTS.getValue(rid2);
                            if (eff2 != null) {
                                String name = Component.m_237115_(eff2.m_19481_()).getString();
                                int lvl;
                                // A non-numeric level is shown as 0 instead of hiding the tooltip.
                                try { lvl = Integer.parseInt(valueStr2.trim()); } catch (Exception ignored) { lvl = 0; }
                                displayText = name + " " + lvl;
                                hasDisplay = true;
                            } else {
                                Attribute attr2 = ForgeRegistries.ATTRIBUTES.getValue(rid2);
                                if (attr2 != null) {
                                    String ap2 = rid2.m_135815_();
                                    String seg = ap2;
                                    int dotIdx = ap2.lastIndexOf('.');
                                    // "generic.max_health" becomes "max_health" and then "Max
                                    // Health". The value is shown exactly as written in the
                                    // config, so "+4" gives "+4 Max Health".
                                    if (dotIdx >= 0 && dotIdx < ap2.length()-1) seg = ap2.substring(dotIdx+1);
                                    String[] partsWords = seg.split("_");
                                    StringBuilder fb = new StringBuilder();
                                    for (String w : partsWords) {
                                        if (w == null || w.isEmpty()) continue;
                                        if (fb.length() > 0) fb.append(' ');
                                        char c0 = Character.toUpperCase(w.charAt(0));
                                        fb.append(c0);
                                        if (w.length() > 1) fb.append(w.substring(1));
                                    }
                                    String friendly = fb.toString();
                                    displayText = valueStr2 + " " + friendly;
                                    hasDisplay = true;
                                }
                            }
                        }
                    }
                    if (!hasDisplay) displayText = def.isEmpty() ? "" : def;
                    if (!displayText.isEmpty()) lines.add(Component.m_237113_(displayText));
                    String typ = showX ? "X" : "S";
                        boolean isDone = isActive; // active flag indicates unlocked
                        // Priority-based state: disabled > active > available (next) > locked
                        String stateKey;
                        // The state is picked in priority order: disabled, then active, then next
                        // unlock, then locked.
                        if (isDone && isDisabled) {
                            stateKey = "screen.araxers_bestiary.benefit.state.disabled";
                        } else if (isDone) {
                            stateKey = "screen.araxers_bestiary.benefit.state.active";
                        } else if (idx == nextUnlockIdx) {
                            stateKey = "screen.araxers_bestiary.benefit.state.available";
                        } else {
                            stateKey = "screen.araxers_bestiary.benefit.state.locked";
                        }
                        Component stateComp = net.minecraft.network.chat.Component.m_237115_(stateKey);
                    // idx always falls within thresholds here, because chips are only built for
                    // positions below its size.
                    int need = (idx >= 0 && idx < thresholds.size()) ? thresholds.get(idx) : 0;
                    // Single translation key with placeholders for state, rank type and threshold
                    lines.add(net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.benefit.state_line",
                            stateComp, typ, need));
                    guiGraphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Draws text in place when it fits clipWidth, otherwise scrolls it inside a scissor. A null
     * text or a non-positive width draws nothing.
     */
    private void drawSpawnLocationMarqueeText(GuiGraphics guiGraphics, String text, int textX, int textY, int color, int clipWidth) {
        if (text == null) return;
        int textWidth = Math.max(0, clipWidth);
        if (textWidth <= 0) return;
        // The width depends only on the string, so entries are reused across frames and shared
        // with drawMarqueeText.
        int fullWidth = spawnTextWidthCache.computeIfAbsent(text, k -> f_96547_.m_92895_(k));
        if (fullWidth <= textWidth) {
            guiGraphics.m_280056_(f_96547_, text, textX, textY, color, false);
            return;
        }

        int clipLeft = textX;
        int clipTop = textY - 1;
        int clipRight = textX + textWidth;
        // One pixel of slack above and below the line height keeps glyph edges from being cut.
        int clipBottom = textY + f_96547_.f_92710_ + 1;
        enableScaledScissor(guiGraphics, clipLeft, clipTop, clipRight, clipBottom);

        // Scroll back and forth over the hidden part (triangle wave)
        long now = System.currentTimeMillis();
        float hiddenPixels = (float) (fullWidth - textWidth);
        if (hiddenPixels < 1f) hiddenPixels = 1f;
        float pxPerSec = 7f;
        float cycleDurationMs = (2f * hiddenPixels / Math.max(1f, pxPerSec)) * 1000f;
        // The long cast below must not be 0, or the modulo throws ArithmeticException.
        if (cycleDurationMs < 1f) cycleDurationMs = 1f;
        // Position comes from the wall clock alone, so no per-frame state is kept. Example: 120 px
        // of text in a 100 px clip hides 20 px, one cycle lasts 2*20/7*1000 ≈ 5714 ms, and at
        // phase 0.25 the triangle value is 0.5, so the text is shifted 10 px.
        float phase = (float) (now % (long) cycleDurationMs) / cycleDurationMs;
        float triangle = (phase < 0.5f) ? (phase * 2f) : (2f - phase * 2f);
        float dx = triangle * hiddenPixels;

        // dx runs from 0 to hiddenPixels, so at the far end the text's right edge lines up with
        // the clip's right edge.
        int drawX = textX - Math.round(dx);
        guiGraphics.m_280056_(f_96547_, text, drawX, textY, color, false);

        guiGraphics.m_280618_();
    }

    /**
     * Lays items out 18 px apart. Hover tests are inclusive, so each hit box is 17 px wide.
     */
    private void drawMarqueeItems(GuiGraphics guiGraphics, List<Item> items, int x, int y, int mouseX, int mouseY, int clipWidth) {
        if (items == null || items.isEmpty()) return;
        // Each item occupies 18px (16px icon + 2px gap)
        int totalWidth = items.size() * 18;
        int visibleWidth = Math.max(0, clipWidth);
        if (visibleWidth <= 0) return;
        if (totalWidth <= visibleWidth) {
            int itemX = x;
            for (Item item : items) {
                ItemStack stack = new ItemStack(item);
                guiGraphics.m_280203_(stack, itemX, y - 2);
                if (mouseX >= itemX && mouseX <= itemX + 16 && mouseY >= y - 2 && mouseY <= y + 14) {
                    guiGraphics.m_280153_(f_96547_, stack, mouseX, mouseY);
                }
                itemX += 18;
            }
            return;
        }

        // Items are drawn at y - 2 and are 16 px tall, so the clip spans y - 2 to y + 16.
        enableScaledScissor(guiGraphics, x, y - 2, x + visibleWidth, y + 14 + 2);

        // Scroll back and forth over the hidden part (triangle wave)
        float hiddenPixels = (float) (totalWidth - visibleWidth);
        long now = System.currentTimeMillis();
        float pxPerSec = 7f;
        float cycleDurationMs = (2f * hiddenPixels / Math.max(1f, pxPerSec)) * 1000f;
        // hiddenPixels is at least 1 here because totalWidth exceeds visibleWidth, so the cycle is
        // at least about 285 ms and the modulo divisor is never 0.
        float phase = (float) (now % (long) cycleDurationMs) / cycleDurationMs;
        float triangle = (phase < 0.5f) ? (phase * 2f) : (2f - phase * 2f);
        int dx = Math.round(triangle * hiddenPixels);

        int itemX = x - dx;
        ItemStack hoveredStack = null;
        for (Item item : items) {
            // Only render items that intersect the clip area
            if (itemX + 16 >= x && itemX < x + visibleWidth + 18) {
                ItemStack stack = new ItemStack(item);
                guiGraphics.m_280203_(stack, itemX, y - 2);
                // The tooltip needs the cursor over the item and inside the clip, so an item
                // scrolled out of view gives no tooltip.
                if (mouseX >= itemX && mouseX <= itemX + 16 && mouseY >= y - 2 && mouseY <= y + 14
                        && mouseX >= x && mouseX <= x + visibleWidth) {
                    hoveredStack = stack;
                }
            }
            itemX += 18;
        }
        guiGraphics.m_280618_();
        // Tooltip is drawn after the scissor is disabled so it is not clipped
        if (hoveredStack != null) {
            guiGraphics.m_280153_(f_96547_, hoveredStack, mouseX, mouseY);
        }
    }

    private void drawMarqueeText(GuiGraphics guiGraphics, String text, int textX, int textY, int color, int clipWidth) {
        if (text == null) return;
        int textWidth = Math.max(0, clipWidth);
        if (textWidth <= 0) return;
        int fullWidth = spawnTextWidthCache.computeIfAbsent(text, k -> f_96547_.m_92895_(k));
        if (fullWidth <= textWidth) {
            guiGraphics.m_280056_(f_96547_, text, textX, textY, color, false);
            return;
        }

        int clipLeft = textX;
        int clipTop = textY - 1;
        int clipRight = textX + textWidth;
        int clipBottom = textY + f_96547_.f_92710_ + 1;
        enableScaledScissor(guiGraphics, clipLeft, clipTop, clipRight, clipBottom);

        long now = System.currentTimeMillis();
        float hiddenPixels = (float) (fullWidth - textWidth);
        if (hiddenPixels < 1f) hiddenPixels = 1f;
        float pxPerSec = 7f;
        float cycleDurationMs = (2f * hiddenPixels / Math.max(1f, pxPerSec)) * 1000f;
        if (cycleDurationMs < 1f) cycleDurationMs = 1f;
        float phase = (float) (now % (long) cycleDurationMs) / cycleDurationMs;
        float triangle = (phase < 0.5f) ? (phase * 2f) : (2f - phase * 2f);
        float dx = triangle * hiddenPixels;

        int drawX = textX - Math.round(dx);
        guiGraphics.m_280056_(f_96547_, text, drawX, textY, color, false);

        guiGraphics.m_280618_();
    }

    private class MonsterListWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private List<MonsterEntry> entries;
        private int scrollOffset = 0;
        private final int entryHeight;
        private boolean isDragging = false;

        // Cache: text -> rendered width
        private final Map<String, Integer> nameWidthCache = new HashMap<>();

        public MonsterListWidget(int x, int y, int width, int height, List<MonsterEntry> entries) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // Copied, so later changes to the caller's list do not reach the widget.
            this.entries = new ArrayList<>(entries);
            this.entryHeight = 24;
        }

        public void updateEntries(List<MonsterEntry> newEntries) {
            this.entries = new ArrayList<>(newEntries);
            // The old offset may point past the end of a shorter new list.
            this.scrollOffset = 0;
            // Clear the name width cache when entries change
            this.nameWidthCache.clear();
        }

        private void drawMarqueeText(GuiGraphics guiGraphics, String text, int textX, int textY, int color, int clipWidth) {
            if (text == null) return;
            int textWidth = Math.max(0, clipWidth);
            if (textWidth <= 0) return;
            // Use cache to avoid recalculating text width each frame
            int fullWidth = nameWidthCache.computeIfAbsent(text, k -> BestiaryScreen.this.f_96547_.m_92895_(k));
            if (fullWidth <= textWidth) {
                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, text, textX, textY, color, false);
                return;
            }

            int clipLeft = textX;
            int clipTop = textY - 1;
            int clipRight = textX + textWidth;
            int clipBottom = textY + BestiaryScreen.this.f_96547_.f_92710_ + 1;
            BestiaryScreen.this.enableScaledScissor(guiGraphics, clipLeft, clipTop, clipRight, clipBottom);

            long now = System.currentTimeMillis();
            float hiddenPixels = (float) (fullWidth - textWidth);
            if (hiddenPixels < 1f) hiddenPixels = 1f;
            // This is 7 px per second, the same speed as the screen-level marquees.
            float pxPerSec = 14f / 2f;
            float cycleDurationMs = (2f * hiddenPixels / Math.max(1f, pxPerSec)) * 1000f;
            if (cycleDurationMs < 1f) cycleDurationMs = 1f;
            float phase = (float) (now % (long) cycleDurationMs) / cycleDurationMs;
            float triangle = (phase < 0.5f) ? (phase * 2f) : (2f - phase * 2f);
            float dx = triangle * hiddenPixels;

            int drawX = textX - Math.round(dx);
            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, text, drawX, textY, color, false);

            guiGraphics.m_280618_();
        }

        /**
         * Returns the mod id itself when the mod is not loaded or has no container.
         */
        public static String getModNameFromModId(String modId) {
            if (ModList.get().isLoaded(modId)) {
                return ModList.get().getModContainerById(modId)
                        .map(modContainer -> modContainer.getModInfo().getDisplayName())
                        .orElse(modId);
            }
            return modId;
        }

        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.m_280168_().m_85836_();
            RenderSystem.setShaderTexture(0, TEXTURE);
            guiGraphics.m_280163_(TEXTURE, this.x, this.y, 0, 0, this.width, this.height, 512, 512);
            // Integer division drops a partially fitting row. With height 180 and entryHeight 30,
            // six rows are drawn.
            int visibleEntries = this.height / this.entryHeight;
            int startIndex = this.scrollOffset;
            // endIndex is clamped to the list size, so a short final page draws only the entries
            // that exist.
            int endIndex = Math.min(startIndex + visibleEntries, this.entries.size());
            for (int i = startIndex; i < endIndex; i++) {
                MonsterEntry entry = this.entries.get(i);
                int entryY = this.y + (i - startIndex) * this.entryHeight;
                // Selection matches by reference or by entity type, so a rebuilt entry for the
                // same type still highlights.
                boolean isSelected = (entry == selectedMonster) || (selectedMonster != null && entry != null && entry.entityType() != null && selectedMonster.entityType() != null && entry.entityType() == selectedMonster.entityType());
                boolean isHovered = isMouseOverEntry(mouseX + 10, mouseY, entryY);
                if (isSelected) {
                    guiGraphics.m_280163_(TEXTURE, this.x + 2, entryY + 2, 0, 260, this.width - 10, this.entryHeight, 512, 512);
                } else if (isHovered) {
                    guiGraphics.m_280163_(TEXTURE, this.x + 2, entryY + 2, 0, 290, this.width - 10, this.entryHeight, 512, 512);
                }

                Component displayName = entry.name();
                int nameColor = 0;
                boolean shouldHideInfo = false;
                if (entry.entityType() != null) {
                    boolean isDiscovered = isEntityDiscovered(entry.entityType());
                    // Undiscovered entries are always hidden. Partially discovered ones are hidden
                    // only while the progression system is enabled.
                    if (!isDiscovered || (Config.forceObfuscation && !isDiscovered)) {
                        shouldHideInfo = true;
                    } else if (ClientProgressionData.isPartiallyDiscovered(entry.entityType()) && Config.enableProgressionSystem) {
                        shouldHideInfo = true;
                    } else if ("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities || "ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities) {
                        shouldHideInfo = false;
                    } else {
                        shouldHideInfo = false;
                    }
                }
                // Hidden entries swap in the unknown key and grey text before the readable-name
                // conversion runs.
                if (shouldHideInfo) {
                    displayName = Component.m_237115_("screen.araxers_bestiary.unknown");
                    nameColor = 8947848;
                }
                String rawDisplay = displayName.getString();
                String entityNameText;
                // Untranslated keys/ids are turned into a readable title-cased name
                if ((rawDisplay.contains(".") || rawDisplay.contains(":")) && !(rawDisplay.contains(")") && rawDisplay.contains("("))) {
                    String[] parts = rawDisplay.split("[\\.:]");
                    String split = parts[parts.length - 1];
                    StringBuilder name = new StringBuilder();
                    boolean nextUpper = true;
                    for (char c : split.toCharArray()) {
                        if (c == '_') {
                            name.append(' ');
                            nextUpper = true;
                        } else {
                            name.append(nextUpper ? Character.toUpperCase(c) : c);
                            nextUpper = false;
                        }
                    }
                    entityNameText = name.toString();
                } else {
                    entityNameText = rawDisplay;
                }

                if (entry.entityType() != null && ClientProgressionData.isNewlyDiscovered(entry.entityType())) {
                    BestiaryScreen.this.f_96547_.m_92852_(entry.name());
                    guiGraphics.m_280168_().m_85836_();
                    int textX = this.x + 2;
                    int textY = entryY + 2;
                    guiGraphics.m_280168_().m_252880_(textX, textY, 0);
                    guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(newTextRotation));
                    guiGraphics.m_280168_().m_252880_(0, newTextBounceOffset, 0);
                    guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, Component.m_237115_("screen.araxers_bestiary.new_indicator").getString(), 0, 0, 0xFFFF00, false);
                    guiGraphics.m_280168_().m_85849_();
                }

                if (entry.entityType() != null) {
                    int nameWidth = BestiaryScreen.this.f_96547_.m_92852_(entry.name());
                    int nameX = this.x + 5;
                    int nameY = entryY + 10;
                    // Hovering the name shows the mod name derived from the entity id's namespace.
                    boolean isHoveringOverName = mouseX >= nameX && mouseX <= nameX + nameWidth && mouseY >= nameY && mouseY <= nameY + BestiaryScreen.this.f_96547_.f_92710_;
                    if (isHoveringOverName) {
                        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entry.entityType());
                        if (entityId != null) {
                            String modName = getModNameFromModId(entityId.m_135827_());
                            guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, Component.m_237113_(modName), mouseX, mouseY);
                        }
                    }
                }

                // In sighting mode the right-hand text appears only when the list mode is
                // explicitly RANK or KILLS. Other systems always reach this block.
                if (!"sighting".equals(Config.progressionSystemType) || listTextMode == ListTextMode.RANK || listTextMode == ListTextMode.KILLS) {
                    int rightTextStartX = this.x + this.width - 20;
                    // Entries with no kill-count entry get no right-hand text. For them
                    // rightTextStartX keeps its default, which sets the name clip width.
                    if (Config.enableProgressionSystem && entry.entityType() != null && killCounts.containsKey(entry.entityType())) {
                        int killCount = killCounts.getOrDefault(entry.entityType(), 0);
                        boolean suppressRightText = false;
                        if (listTextMode != null && listTextMode == ListTextMode.HIDE) {
                            suppressRightText = true;
                        }
                        boolean isRankSystem;
                        // A null or HIDE list mode falls back to the configured system. Only an
                        // explicit RANK or KILLS overrides it.
                        if (listTextMode == null) {
                            isRankSystem = "ranks".equals(Config.progressionSystemType);
                        } else if (listTextMode == ListTextMode.HIDE) {
                            isRankSystem = "ranks".equals(Config.progressionSystemType);
                        } else {
                            isRankSystem = listTextMode == ListTextMode.RANK;
                        }

                        // The hide flag is recomputed here for the right-hand text. It may differ
                        // from the decision that greyed out the name above.
                        shouldHideInfo = ClientProgressionData.isPartiallyDiscovered(entry.entityType()) && Config.enableProgressionSystem;
                        boolean isDiscovered = isEntityDiscovered(entry.entityType());
                        if (!isDiscovered && Config.forceObfuscation) {
                            shouldHideInfo = true;
                        } else if (!Config.hideUndiscovered && !isDiscovered) {
                            shouldHideInfo = true;
                        } else if (isRankSystem && !Config.hideNoRankEntities || !isRankSystem && !Config.hideZeroKillEntities) {
                            shouldHideInfo = false;
                        }

                        String sighted = Component.m_237115_("screen.araxers_bestiary.sighted").getString();
                        String displayText;
                        if (isRankSystem) {
                            if (shouldHideInfo) {
                                String rank = ClientProgressionData.getRank(entry.entityType());
                                // An empty rank on an entity that is not partially discovered
                                // shows the short unknown text. Any other hidden state shows the
                                // sighted label.
                                if (rank.equals("") && !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) {
                                    displayText = Component.m_237115_("screen.araxers_bestiary.unknown_short").getString();
                                } else {
                                    displayText = sighted;
                                }
                            } else {
                                String rank = ClientProgressionData.getRank(entry.entityType());
                                displayText = rank;
                                if (displayText == null || displayText.isEmpty()) {
                                    String rank2 = ClientProgressionData.getRank(entry.entityType());
                                    if (rank2.equals("") && !ClientProgressionData.isPartiallyDiscovered(entry.entityType())) {
                                        displayText = Component.m_237115_("screen.araxers_bestiary.unknown_short").getString();
                                    } else {
                                        displayText = sighted;
                                    }
                                }
                            }
                        } else {
                            if (shouldHideInfo) {
                                displayText = Component.m_237115_("screen.araxers_bestiary.defeats_unknown").getString();
                            } else {
                                displayText = String.valueOf(killCount);
                            }
                        }

                        int textColor = 0;
                        boolean setShadow = false;
                        if (shouldHideInfo) {
                            textColor = 8947848;
                        } else if (isRankSystem) {
                            String rank = ClientProgressionData.getRank(entry.entityType());
                            // Any rank outside X to E, including an empty one, gets the same grey
                            // used for hidden text.
                            textColor = switch (rank) {
                                case "X" -> 0xAA1111;
                                case "S" -> 0xFFFF55;
                                case "A" -> 0xFF15D3;
                                case "B" -> 0xFF1355;
                                case "C" -> 0x04AAFF;
                                case "D" -> 0x55FF55;
                                case "E" -> 0xEEEEEE;
                                default -> 8947848;
                            };
                            setShadow = true;
                        } else if ("kills".equals(Config.progressionSystemType)) {
                            // Thresholds are checked from highest to lowest, so four distinct
                            // colour bands appear only when lootChanceThreshold >=
                            // lootIconThreshold >= spawnLocationThreshold.
                            if (killCount >= Config.lootChanceThreshold) {
                                textColor = 0xAA00;
                            } else if (killCount >= Config.lootIconThreshold) {
                                textColor = 0xFFFF00;
                            } else if (killCount >= Config.spawnLocationThreshold) {
                                textColor = 0xFFA500;
                            } else {
                                textColor = 0xFF0000;
                            }
                        }

                        if (!suppressRightText) {
                            // The text is right-aligned with a 20-pixel margin. Its left edge is
                            // kept so the name can be clipped before it.
                            int textX = this.x + this.width - BestiaryScreen.this.f_96547_.m_92895_(displayText) - 20;
                            int textY = entryY + 10;
                            rightTextStartX = textX;
                            // Shadow is never applied in kills mode, or to the sighted label or
                            // "?".
                            if ("kills".equals(Config.progressionSystemType) || displayText.equals(sighted) || displayText.equals("?")) {
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, displayText, textX, textY, textColor, false);
                            } else {
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, displayText, textX, textY, textColor, setShadow);
                            }

                            boolean isHoveringText = mouseX >= textX && mouseX <= textX + BestiaryScreen.this.f_96547_.m_92895_(displayText) && mouseY >= textY && mouseY <= textY + BestiaryScreen.this.f_96547_.f_92710_;
                            if (isHoveringText) {
                                if (isRankSystem) {
                                    if (!displayText.equals(sighted)) {
                                        guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.defeats", new Object[]{killCount}), mouseX, mouseY);
                                    } else {
                                        guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, Component.m_237115_("screen.araxers_bestiary.tooltip.sighted"), mouseX, mouseY);
                                    }
                                } else if (!shouldHideInfo) {
                                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, Component.m_237110_("screen.araxers_bestiary.tooltip.defeats", new Object[]{killCount}), mouseX, mouseY);
                                }
                            }
                        }
                    }

                    int nameX = this.x + 5;
                    int nameY = entryY + 10;
                    // The name gets a 4-pixel gap before the right-hand text. The width is held at
                    // least 1 even when that text overlaps the name's start.
                    int clipWidth = Math.max(1, rightTextStartX - nameX - 4);
                    drawMarqueeText(guiGraphics, entityNameText, nameX, nameY, nameColor, clipWidth);
                }
            }
            // The scrollbar appears only when entries exceed the visible rows.
            if (this.entries.size() > visibleEntries) {
                int scrollbarWidth = 6;
                int scrollbarX = this.x + this.width - scrollbarWidth - 2;
                // The track is 90% of the widget height, centred vertically. A height of 180 gives
                // 162 pixels starting 9 pixels down.
                int scrollbarHeight = (int)(this.height * 0.9);
                int scrollbarY = this.y + (this.height - scrollbarHeight) / 2;
                guiGraphics.m_280163_(TEXTURE, scrollbarX, scrollbarY, 180, 160, scrollbarWidth, scrollbarHeight, 512, 512);
                float contentRatio = (float) visibleEntries / this.entries.size();
                int minThumbHeight = 20;
                // Thumb size follows the visible share with a 20-pixel floor. Six of 30 entries on
                // a 162-pixel track gives 32 pixels.
                int thumbHeight = Math.max((int)(scrollbarHeight * contentRatio), minThumbHeight);
                // Thumb position follows the offset over the maximum offset. An offset of 12 with
                // 30 entries and 6 visible puts the thumb halfway down.
                float scrollRatio = (float) this.scrollOffset / Math.max(1, this.entries.size() - visibleEntries);
                int thumbY = scrollbarY + (int)((scrollbarHeight - thumbHeight) * scrollRatio);
                boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                int thumbColor = (isDragging || hoveringOverScrollbar) ? 0xFFF6ECD1 : 0xFFE4C573;
                guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + scrollbarWidth, thumbY + thumbHeight, thumbColor);
            }

            // Global progress bar across all monsters (S/X ranks or sightings)
            if (Config.enableProgressionSystem && ("ranks".equals(Config.progressionSystemType) || "sighting".equals(Config.progressionSystemType))) {
                boolean sightingMode = "sighting".equals(Config.progressionSystemType);
                int sCount = 0, xCount = 0, sightCount = 0;
                for (MonsterEntry m : BestiaryScreen.this.monsters) {
                    if (m.entityType() != null) {
                        String r = ClientProgressionData.getRank(m.entityType());
                        // Counts every rank that RankUtils.compareRanks places at or above S,
                        // while the X count matches "X" exactly.
                        if (RankUtils.compareRanks(r, "S") >= 0) sCount++;
                        if ("X".equals(r)) xCount++;
                        if (ClientProgressionData.isSpyglassObserved(m.entityType()) || ClientProgressionData.isFullyDiscovered(m.entityType())) sightCount++;
                    }
                }

                // The static override wins over the config value and outlives this screen
                // instance. It is read case-insensitively, so "x" and "X" both select the X-rank
                // count.
                String desiredType = BestiaryScreen.currentGlobalRankBarType != null ? BestiaryScreen.currentGlobalRankBarType : Config.globalRankProgressBarType;
                boolean showX = "X".equalsIgnoreCase(desiredType);
                int count = showX ? xCount : sCount;
                // In sighting mode the S and X counts are ignored for the bar. The rank tooltip
                // still reports the rank count, not countToUse.
                int countToUse = sightingMode ? sightCount : count;
                // An empty or missing threshold list falls back to a single goal of 50, because
                // thresholds.get(0) below would fail on an empty list.
                List<Integer> thresholds = (Config.globalSRankThresholds == null || Config.globalSRankThresholds.isEmpty()) ? List.of(50) : Config.globalSRankThresholds;
                int prev = 0;
                int next = thresholds.get(0);
                int last = thresholds.get(thresholds.size() - 1);
                // Finds the first threshold above the count. With thresholds [10, 25, 50] and a
                // count of 30, next becomes 50, the ratio is 30 / 50 = 0.6 and the bar reads 60%.
                // The ratio is measured from zero, not from the previous threshold.
                for (int i = 0; i < thresholds.size(); i++) {
                    int t = thresholds.get(i);
                    if (countToUse < t) {
                        next = t;
                        break;
                    } else {
                        prev = t;
                        next = (i + 1 < thresholds.size()) ? thresholds.get(i + 1) : t;
                    }
                }
                float ratio;
                // Once the count reaches the last threshold, the bar is pinned at 100% and the
                // tooltip shows that last threshold as the goal. With [10, 25, 50], a count of 50
                // or more gives 1.0.
                if (countToUse >= last) {
                    ratio = 1.0f;
                    next = last;
                } else {
                    // Math.max keeps the divisor at least 1, so a zero threshold cannot produce an
                    // infinite ratio.
                    ratio = (float) countToUse / Math.max(1, next);
                }

                int barTotalWidth = this.width - 12;
                int barX = this.x + 6;
                int barY = this.y + this.height - 5 - 6;
                int color = sightingMode ? 0x55FF55 : ( showX ? 0xDD2222 : 0x55FF55 );
                drawVillagerProgressBarStretched(guiGraphics, barX, barY, barTotalWidth, ratio, color);

                // The bar's hover area is 5 pixels tall. While hovered, the percentage text is
                // replaced by the tooltip.
                boolean hoverBar = mouseX >= barX && mouseX <= barX + barTotalWidth && mouseY >= barY && mouseY <= barY + 5;
                int percent = Math.round(ratio * 100);
                if (!hoverBar) {
                    String percentText = percent + "%";
                    int textW = BestiaryScreen.this.f_96547_.m_92895_(percentText);
                    int textX = barX + (barTotalWidth - textW) / 2;
                    int textY = barY + (5 - BestiaryScreen.this.f_96547_.f_92710_) / 2;
                    int outlineColor = 0x000000;
                    // Drawing the text at the eight surrounding offsets in black gives it a
                    // one-pixel outline.
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            if (dx != 0 || dy != 0) {
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, percentText, textX + dx, textY + dy, outlineColor, false);
                            }
                        }
                    }
                    guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, percentText, textX, textY, color, false);
                }

                if (hoverBar) {
                    Component tipComp;
                    if (sightingMode) {
                        tipComp = Component.m_237110_("screen.araxers_bestiary.global_bar.tooltip.sighted", countToUse, next);
                    } else {
                        String key = showX ? "screen.araxers_bestiary.global_bar.tooltip.x_ranks" : "screen.araxers_bestiary.global_bar.tooltip.s_ranks";
                        tipComp = Component.m_237110_(key, count, next);
                    }
                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, tipComp, mouseX, mouseY);
                }
            }
            guiGraphics.m_280168_().m_85849_();
        }

        /**
         * Bounds are half-open, so adjacent rows never both report a hover on a shared edge.
         */
        private boolean isMouseOverEntry(int mouseX, int mouseY, int entryY) {
            return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= entryY && mouseY < entryY + this.entryHeight;
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Start dragging when the scrollbar is clicked
            if (entries.size() > height / entryHeight) {
                int scrollbarWidth = 6;
                // The scrollbar is 6 px wide with a 2 px gap from the right edge.
                int scrollbarX = x + width - scrollbarWidth - 2;
                // The track is 90% of the height and centred vertically. A height of 200 gives a
                // 180 px track starting 10 px below y.
                int scrollbarHeight = (int)(height * 0.9);
                int scrollbarY = y + (height - scrollbarHeight) / 2;

                if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth &&
                    mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                    isDragging = true;
                    return true;
                }
            }

            // The rightmost 10 px are left out so that clicks in the scrollbar column never select
            // a row.
            if (mouseX >= x && mouseX < x + width - 10 && mouseY >= y && mouseY < y + height) {
                int barTotalWidth = width - 12;
                int barX = x + 6;
                // The bar is 5 px tall and sits 6 px above the widget's bottom edge. With a y of 0
                // and a height of 100, it spans rows 89 to 94.
                int barTop = y + height - 5 - 6;
                int barBottom = barTop + 5;

                // The bar check runs before the row hit test, so the bottom strip never selects
                // the row under it.
                boolean inBar = mouseX >= barX && mouseX <= barX + barTotalWidth && mouseY >= barTop && mouseY <= barBottom;
                if (inBar) {
                    if ("ranks".equals(Config.progressionSystemType)) {

                                if (Config.enableGlobalRankProgressBarCycling) {
                                    // Clicking the global rank bar toggles between S and X rank progress
                                    int xCount = 0;
                                    // Counts over the screen's full monster list, not this
                                    // widget's entries. Monsters without an entity type are
                                    // skipped.
                                    for (MonsterEntry mp : monsters) {
                                        if (mp.entityType() == null) continue;
                                        String r = ClientProgressionData.getRank(mp.entityType());
                                        if ("X".equals(r)) xCount++;
                                    }

                                    // The session override wins, and the config default applies
                                    // only while it is null.
                                    String before = currentGlobalRankBarType != null ? currentGlobalRankBarType : Config.globalRankProgressBarType;
                                    boolean defaultIsS = "S".equalsIgnoreCase(Config.globalRankProgressBarType);

                                    // No X ranks yet: stay on the default S bar
                                    if (defaultIsS && "S".equalsIgnoreCase(before) && xCount == 0) {
                                        return true;
                                    }

                                    // Any value other than S, including X or an unexpected config
                                    // string, switches to S.
                                    String after = "S".equalsIgnoreCase(before) ? "X" : "S";
                                    currentGlobalRankBarType = after;
                                    // The sound plays only when the bar type actually changes.
                                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                                    return true;
                                }

                        // In ranks mode a click on the bar is consumed even when cycling is off.
                        // It therefore never falls through to row selection.
                        return true;
                    } else if ("sighting".equals(Config.progressionSystemType)) {

                        return true;
                    }

                    // In any other mode the bar click is reported unhandled, and row selection is
                    // still skipped.
                    return false;
                }

                int visibleEntries = height / entryHeight;
                // Converts the pointer row into a list index by adding the scroll offset. With an
                // offset of 3 and a click in the second row, the index is 4.
                int clickedIndex = scrollOffset + (int)((mouseY - y) / entryHeight);

                if (clickedIndex >= 0 && clickedIndex < entries.size()) {
                    MonsterEntry clicked = entries.get(clickedIndex);
                    EntityType<?> selectedType = selectedMonster != null ? selectedMonster.entityType() : null;
                    EntityType<?> clickedType = clicked != null ? clicked.entityType() : null;
                    // The sound plays only for a different, non-null type. Re-clicking the current
                    // monster still calls selectMonster silently.
                    boolean isNewSelection = clickedType != null && (selectedType == null || !clickedType.equals(selectedType));
                    if (isNewSelection) Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
                    selectMonster(clicked);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Any release ends a scrollbar drag, wherever the pointer is.
            isDragging = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDragging && entries.size() > height / entryHeight) {
                int scrollbarHeight = (int)(height * 0.9);
                int scrollbarY = y + (height - scrollbarHeight) / 2;

                float scrollRatio;
                // Outside the track the ratio pins to 0 or 1, so dragging past either end still
                // scrolls fully.
                if (mouseY < scrollbarY) {
                    scrollRatio = 0;
                } else if (mouseY > scrollbarY + scrollbarHeight) {
                    scrollRatio = 1;
                } else {
                    scrollRatio = (float)(mouseY - scrollbarY) / scrollbarHeight;
                }

                // Maps the pointer's fraction of the track onto the whole list. For example, 30
                // entries, a height of 100 and an entryHeight of 20 give 5 visible rows. A ratio
                // of 0.5 gives an offset of 15, and the clamp below caps it at 25.
                scrollOffset = (int)(scrollRatio * (entries.size()));
                // Keeps the last page full: the offset never goes past entries.size() minus the
                // visible row count, and never below 0.
                scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - height / entryHeight));

                return true;
            }
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
                if (entries.size() > height / entryHeight) {
                    // Positive delta scrolls toward the top. The delta is truncated, so magnitudes
                    // below 1 scroll nothing.
                    scrollOffset -= (int)delta;
                    scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - height / entryHeight));
                    return true;
                }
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

        @Override
        public int m_5711_() {
            return width;
        }

        @Override
        public int m_93694_() {
            return height;
        }
    }

    /**
     * Preview widget that owns one rendered entity, the variant state for that entity's type, and
     * a cached word wrap of the monster description.
     */
    private class EntityViewWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int size;
        private Entity renderedEntity;
        private MonsterEntry displayedMonster;
        private float rotationYaw = 0;
        private float rotationPitch = 0;
        private float autoRotationSpeed = 1.0F; // Degrees per frame for auto-rotation
        private boolean isDragging = false;
        private boolean isDraggingScrollbar = false;
        private int lastMouseX = 0;
        private int lastMouseY = 0;
        private boolean showDescription = false; // Track whether to show description or entity
        private Button infoButton;

    /**
     * Strategy interface that exposes the variant API for a concrete entity type so the widget
     * can detect textures, count variants, and apply them without falling back to brittle
     * per-class logic.
     */
    private interface VariantController {
        /**
         * May return 0 or less, or throw. Callers clamp the result and treat a failure as unknown.
         */
        int count();

        /**
         * Exceptions are allowed and are caught by the caller.
         */
        void apply(Entity entity, int variantIndex) throws Exception;

        /**
         * A null result marks the index as having no usable texture, so it is skipped during
         * sampling.
         */
        ResourceLocation textureFor(net.minecraft.world.level.Level level, EntityType<?> entityType, int variantIndex);
    }

        private class EnumVariantController implements VariantController {
            private final Class<?> enumClass;
            private final Object[] constants;
            private final Method setter;

            EnumVariantController(Class<?> enumClass, Method setter) {
                this.enumClass = enumClass;
                this.constants = enumClass.getEnumConstants();
                this.setter = setter;
            }

            @Override
            public int count() {
                // getEnumConstants returns null for a non-enum class, which gives a count of 0.
                return constants != null ? constants.length : 0;
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                if (constants == null || constants.length == 0) return;
                // floorMod wraps negative indices too. With 4 constants, -1 selects index 3.
                int idx = Math.floorMod(index, constants.length);
                setter.invoke(e, constants[idx]);
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    // Builds a throwaway entity, applies the variant, asks its renderer for the
                    // texture, then discards it. Any failure yields null rather than an exception.
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        private class IntVariantController implements VariantController {
            private final Method setter;
            private final int[] values;

            IntVariantController(Method setter, int[] values) {
                this.setter = setter;
                this.values = values;
            }

            @Override
            public int count() {
                return values.length;
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                if (values.length == 0) return;
                int idx = Math.floorMod(index, values.length);
                setter.invoke(e, values[idx]);
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        private class HolderListVariantController implements VariantController {
            private final Method setter;
            private final List<Object> holders;

            HolderListVariantController(Method setter, List<Object> holders) {
                this.setter = setter;
                this.holders = holders;
            }

            @Override
            public int count() {
                return holders != null ? holders.size() : 0;
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                if (holders == null || holders.isEmpty()) return;
                int idx = Math.floorMod(index, holders.size());
                setter.invoke(e, holders.get(idx));
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        // Combines coat and marking holders into variants, capped at 64 combinations
        private class HorsePairHolderVariantController implements VariantController {
            private final Method setter;
            private final Constructor<?> variantCtor;
            private final List<Object> coats;
            private final List<Object> markings;

            HorsePairHolderVariantController(Method setter, Constructor<?> variantCtor, List<Object> coats, List<Object> markings) {
                this.setter = setter;
                this.variantCtor = variantCtor;
                this.coats = coats;
                this.markings = markings;
            }

            @Override
            public int count() {
                int a = coats != null ? coats.size() : 0;
                int b = markings != null ? markings.size() : 0;
                long prod = (long) a * b;
                // Only the first 64 combinations are reachable through count(). For example, 9
                // coats and 8 markings give 72 combinations, but count() reports 64.
                if (prod > 64) return 64;
                return (int) prod;
            }

            private Object buildVariant(int index) throws Exception {
                if (coats == null || markings == null || coats.isEmpty() || markings.isEmpty()) return null;
                int a = coats.size();
                int b = markings.size();
                // total is at least 1 here, because empty lists return null above.
                int total = a * b;
                int idx = Math.floorMod(index, Math.max(1, total));
                // The coat index varies fastest, so idx = ci + mi * a. With 7 coats, idx 12 gives
                // coat 5 and marking 1.
                int ci = a == 0 ? 0 : idx % a;
                int mi = a == 0 ? 0 : (idx / Math.max(1, a)) % b;
                Object coat = coats.get(ci);
                Object mark = markings.get(mi);
                return variantCtor.newInstance(coat, mark);
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                Object hv = buildVariant(index);
                if (hv == null) return;
                setter.invoke(e, hv);
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        private boolean isEntityBoss() {
            if (renderedEntity == null) {
                LOGGER.debug("isEntityBoss check failed: renderedEntity is null");
                return false;
            }

            // The entry's boss flag decides first. Reflection probing runs only when that flag is
            // false or no entry is shown.
            if (displayedMonster != null && displayedMonster.boss()) return true;

            boolean hasBossBar = hasBossBar(renderedEntity);
            return hasBossBar;
        }

        // Detects boss entities via RankUtils, then boss-bar getters, then boss-bar fields
        public static boolean hasBossBar(Entity entity) {
            if (entity == null) return false;

            try {
                // An exception from RankUtils is swallowed, and detection moves on to the getter
                // probes.
                if (RankUtils.isBossEntity(entity)) return true;
            } catch (Throwable ignored) {}

            try {
                Class<?> cls = entity.getClass();
                try {
                    // getMethod finds only public methods, including inherited ones. A non-null
                    // return value counts as a boss bar.
                    Method m = cls.getMethod("getBossEvent");
                    if (m != null) {
                        Object ev = null;
                        try { ev = m.invoke(entity); } catch (Throwable ignored) {}
                        if (ev != null) return true;
                    }
                } catch (NoSuchMethodException ignored) {}
            } catch (Throwable ignored) {}

            try {
                Class<?> cls = entity.getClass();
                String[] names = new String[]{"getBossBar", "getBossInfo", "getBossOverlay"};
                for (String n : names) {
                    try {
                        Method mm = cls.getMethod(n);
                        if (mm != null) {
                            Object ev = null;
                            try { ev = mm.invoke(entity); } catch (Throwable ignored) {}
                            if (ev != null) return true;
                        }
                    } catch (NoSuchMethodException ignored) {}
                }
            } catch (Throwable ignored) {}

            try {
                Class<?> cls = entity.getClass();
                String[] fields = new String[]{"bossEvent", "bossInfo", "bossBar"};
                // Public fields include inherited ones. The declared-field pass below covers only
                // this class's own fields, and it makes them accessible. Names are matched
                // case-insensitively.
                for (Field f : cls.getFields()) {
                    for (String name : fields) {
                        if (f.getName().equalsIgnoreCase(name)) {
                            try {
                                Object v = f.get(entity);
                                if (v != null) return true;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
                for (Field f : cls.getDeclaredFields()) {
                    for (String name : fields) {
                        if (f.getName().equalsIgnoreCase(name)) {
                            try {
                                f.setAccessible(true);
                                Object v = f.get(entity);
                                if (v != null) return true;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}

            return false;
        }
        /**
         * Index of the first visible description line. The handlers keep it within [0, lines −
         * visible].
         */
        private int descriptionScrollOffset = 0;
        private List<String> descriptionLines = new ArrayList<>();
        /**
         * -1 means no wrap width has been cached yet.
         */
        private int lastDescWrapWidth = -1;
        // Last absolute game time observed, so the rendered entity's tick count (used by animations)
        // can be advanced along with the level.
        private Long lastGameTime = null;
        // Zoom state for the preview (1.0 = default). Adjusted by mouse scroll when hovering the preview.
        private float zoom = 1.0F;
        /**
         * Zoom is meant to stay within 0.5 to 2.0, and setEntity resets it to 1.
         */
        private static final float MIN_ZOOM = 0.5f;
        private static final float MAX_ZOOM = 2.0f;

        private List<ResourceLocation> variantTextures = new ArrayList<>();
    /**
     * This is a display position in variantIndexMap, not the value passed to the controller.
     */
    private int currentVariantIndex = 0;

        private VariantController variantController = null;
    /**
     * Maps a display position to the controller's variant index.
     */
    private java.util.List<Integer> variantIndexMap = new java.util.ArrayList<>();

        public EntityViewWidget(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            // The view is square, with its side taken from the width. The height argument only
            // goes to the superclass.
            this.size = width;

            // Toggles the description panel; hidden until positioned during rendering
            this.infoButton = new Button.Builder(
                    Component.m_237113_("i"),
                    button -> showDescription = !showDescription
            )
            .m_252794_(0, 0)
            .m_253046_(20, 20)
            .m_253136_();

            this.infoButton.f_93624_ = false;
        }

        public void setEntity(EntityType<?> entityType, MonsterEntry monster) {
            // The old entity is disposed before any replacement is created, so a failed creation
            // never leaves the previous monster on screen.
            disposeRenderedEntity();
            descriptionLines.clear();
            lastDescWrapWidth = -1;
            this.displayedMonster = monster;
            this.showDescription = false;
            this.descriptionScrollOffset = 0;
            this.lastGameTime = null;
            this.zoom = 1;

            // A null type, no loaded level or a creation failure leaves renderedEntity unset, but
            // variants are still rebuilt.
            if (entityType != null) {
                try {
                    Level level = Minecraft.m_91087_().f_91073_;
                    if (level != null) {
                        this.renderedEntity = entityType.m_20615_(level);
                        LOGGER.debug("Created entity for rendering: {}", entityType.m_20675_());
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to create entity for rendering: {}", e.getMessage());
                }
            }

            rebuildVariants();

            // Start on a random variant
            int vc = getVariantCount();
            if (vc > 0) {
                // Picks uniformly from 0 to vc - 1. With a single variant it always uses index 0.
                int idx = vc > 1 ? ThreadLocalRandom.current().nextInt(vc) : 0;
                applyVariantByDisplayIndex(idx);
            }
        }

    /**
     * Detection strategies are tried in a fixed order and the first one that yields a controller
     * is returned. Each step swallows its own failures so that the later steps still run. Returns
     * null for a null entity or when no step matches.
     */
    private VariantController detectVariantController(Entity e) {
        if (e == null)
            return null;
        Class<?> cls = e.getClass();

        // Diagnostic: If this is an Axolotl (or class name contains "Axolotl") dump nested enum names and candidate setter methods
        try {
            // This block only logs for axolotl classes and returns nothing. Any failure in it is
            // ignored so detection continues.
            if (cls.getSimpleName().contains("Axolotl")) {
                LOGGER.debug("[Bestiary] Axolotl detection: class=\"{}\" super=\"{}\"", cls.getName(),
                        (cls.getSuperclass() != null ? cls.getSuperclass().getName() : "null"));
                // enumerate declared inner classes up the class hierarchy and print their names
                for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                    try {
                        Class<?>[] inners = c.getDeclaredClasses();
                        java.util.List<String> innerNames = new java.util.ArrayList<>();
                        for (Class<?> inner : inners) {
                            if (inner.isEnum())
                                innerNames.add(inner.getSimpleName());
                        }
                        if (!innerNames.isEmpty())
                            LOGGER.debug("[Bestiary] Axolotl detection: {} inner-enums={}", c.getSimpleName(), innerNames);
                    } catch (Throwable ignored) {
                    }
                }
                // enumerate candidate setter methods with one parameter
                try {
                    for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
                        if ((m.getName().equals("setVariant") || m.getName().equals("setType"))
                                && m.getParameterCount() == 1) {
                            LOGGER.debug("[Bestiary] Axolotl detection: declared method {}({}) on {}", m.getName(),
                                    m.getParameterTypes()[0].getTypeName(), cls.getSimpleName());
                        }
                    }
                    for (java.lang.reflect.Method m : cls.getMethods()) {
                        if ((m.getName().equals("setVariant") || m.getName().equals("setType"))
                                && m.getParameterCount() == 1) {
                            LOGGER.debug("[Bestiary] Axolotl detection: public method {}({}) from {}", m.getName(),
                                    m.getParameterTypes()[0].getTypeName(), m.getDeclaringClass().getSimpleName());
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            // best-effort diagnostics only
        }

        // Prioritized detection order (first successful match wins):
        // 1) Cat (Holder<CatVariant>)
        try {
            if ("Cat".equals(cls.getSimpleName())) {
                Method m = null;
                // Any one-argument void method whose parameter is a Holder qualifies, and the
                // first one found is used. Declared methods are searched before public ones.
                for (Method dm : cls.getDeclaredMethods()) {
                    if (dm.getParameterCount() == 1 && dm.getReturnType() == void.class
                            && net.minecraft.core.Holder.class.isAssignableFrom(dm.getParameterTypes()[0])) {
                        m = dm;
                        break;
                    }
                }
                if (m == null) {
                    for (Method pm : cls.getMethods()) {
                        if (pm.getParameterCount() == 1 && pm.getReturnType() == void.class
                                && net.minecraft.core.Holder.class.isAssignableFrom(pm.getParameterTypes()[0])) {
                            m = pm;
                            break;
                        }
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    java.util.List<Object> holders = new java.util.ArrayList<>();
                    net.minecraft.core.registries.BuiltInRegistries.f_256754_.m_203611_().forEach(h -> holders.add(h));
                    // A single registry entry gives nothing to cycle, so the Cat controller is
                    // only used with at least two holders.
                    if (holders.size() > 1) {
                        LOGGER.debug("[Bestiary] Using HolderListVariantController for Cat via {} ({} variants)",
                                m.getName(), holders.size());
                        return new HolderListVariantController(m, holders);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 2) Horse-like entities (int setter)
        try {
            if (cls.getSimpleName().contains("Horse")) {
                Method m = null;
                try {
                    m = cls.getDeclaredMethod("setVariant", int.class);
                } catch (NoSuchMethodException ignored) {
                }
                if (m == null) {
                    try {
                        m = cls.getMethod("setVariant", int.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    // Horse setters get 64 candidate ints (0..63). rebuildVariants samples at most
                    // 32 of them.
                    int max = 64;
                    int[] vals = new int[max];
                    for (int i = 0; i < max; i++)
                        vals[i] = i;
                    LOGGER.debug("[Bestiary] Using IntVariantController for Horse-like entity");
                    return new IntVariantController(m, vals);
                }
            }
        } catch (Throwable ignored) {
        }

        // 3) Generic enum inner classes (preferred scan) — look for common enum names or ending with "Variant"/"Type"/"Marking"
        try {
            String[] enumNames = new String[] { "Variant", "Type", "MushroomType", "Marking" };
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                Class<?>[] inners = c.getDeclaredClasses();
                for (Class<?> inner : inners) {
                    if (!inner.isEnum())
                        continue;
                    String simple = inner.getSimpleName();
                    boolean nameOk = false;
                    for (String en : enumNames)
                        if (en.equals(simple)) {
                            nameOk = true;
                            break;
                        }
                    // Accepted enums either have an exact name from the list or a name ending in
                    // Variant, Type or Marking. The setter must take exactly that enum and return
                    // void. The scan walks up the superclasses, stopping before Object.
                    if (nameOk || simple.endsWith("Variant") || simple.endsWith("Type") || simple.endsWith("Marking")) {
                        Method chosen = null;
                        for (Method m : c.getDeclaredMethods()) {
                            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == inner
                                    && m.getReturnType() == void.class) {
                                chosen = m;
                                break;
                            }
                        }
                        if (chosen == null) {
                            for (Method m : c.getMethods()) {
                                if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == inner
                                        && m.getReturnType() == void.class) {
                                    chosen = m;
                                    break;
                                }
                            }
                        }
                        if (chosen != null) {
                            chosen.setAccessible(true);
                            LOGGER.debug("[Bestiary] Using EnumVariantController via {}.{}({})", c.getSimpleName(),
                                    chosen.getName(), inner.getSimpleName());
                            return new EnumVariantController(inner, chosen);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 4) Generic method scan for known variant setter names that accept enum args
        try {
            String[] names = new String[] { "setVariant", "setType", "setMushroomType" };
            List<Method> methods = new ArrayList<>();
            // Public methods are added before declared ones, so an inherited public setter is
            // found first. Only enum-typed parameters qualify here.
            for (java.lang.reflect.Method m : cls.getMethods())
                methods.add(m);
            for (java.lang.reflect.Method m : cls.getDeclaredMethods())
                methods.add(m);
            for (Method m : methods) {
                String mname = m.getName();
                for (String n : names) {
                    if (mname.equals(n) && m.getParameterCount() == 1) {
                        Class<?> p = m.getParameterTypes()[0];
                        if (p.isEnum()) {
                            m.setAccessible(true);
                            LOGGER.debug("[Bestiary] Using generic EnumVariantController via {}({})", m.getName(),
                                    p.getSimpleName());
                            return new EnumVariantController(p, m);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 5) Generic int-setters named setVariant / setType
        try {
            String[] intSetters = new String[] { "setVariant", "setType" };
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (String n : intSetters) {
                    Method m = null;
                    try {
                        m = c.getDeclaredMethod(n, int.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (m == null) {
                        try {
                            m = c.getMethod(n, int.class);
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                    if (m != null) {
                        m.setAccessible(true);
                        // Generic int setters get 32 candidate values (0..31), the same as the
                        // sampling cap.
                        int max = 32;
                        int[] vals = new int[max];
                        for (int i = 0; i < max; i++)
                            vals[i] = i;
                        LOGGER.debug("[Bestiary] Using generic IntVariantController via {}.{}(int)", c.getSimpleName(),
                                n);
                        return new IntVariantController(m, vals);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 6) TropicalFish fallback
        try {
            // This step is matched by simple class name and offers six candidate values, 0 to 5.
            if (cls.getSimpleName().contains("TropicalFish")) {
                Method m = null;
                try {
                    m = cls.getDeclaredMethod("setVariant", int.class);
                } catch (NoSuchMethodException ignored) {
                }
                if (m == null) {
                    try {
                        m = cls.getMethod("setVariant", int.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    // Candidate variant values 0-5
                    int[] vals = new int[] { 0, 1, 2, 3, 4, 5 };
                    LOGGER.debug("[Bestiary] Using IntVariantController for TropicalFish");
                    return new IntVariantController(m, vals);
                }
            }
        } catch (Exception ignored) {
        }

        // No controller found
        return null;
    }

    private void rebuildVariants() {
        final long tStart = System.nanoTime();
        variantTextures.clear();
        variantIndexMap.clear();
        currentVariantIndex = 0;

        // Clearing the controller here stops a controller detected for a previous entity from
        // being reused.
        if (renderedEntity == null || displayedMonster == null || displayedMonster.entityType() == null) {
            variantController = null;
            return;
        }

        variantController = detectVariantController(renderedEntity);
        if (variantController == null) {
            // If no controller was detected, no variants will be exposed for this entity.
            LOGGER.debug("[Bestiary] No variant controller detected for {}", displayedMonster.entityType());
            return;
        }

        int controllerCount = 0;
        try {
            controllerCount = Math.max(0, variantController.count());
        } catch (Throwable ignored) {
        }

        final int MAX_SAMPLE = 32;
        // The cap is the controller count limited to 32, or 32 when the count is 0 or count()
        // threw. For example, 5 gives 5 and 100 gives 32.
        int cap = Math.min(controllerCount > 0 ? controllerCount : MAX_SAMPLE, MAX_SAMPLE);

        try {
            net.minecraft.world.level.Level level = Minecraft.m_91087_().f_91073_;
            // Without a level no textures can be sampled, so indices 0..cap-1 are exposed without
            // textures.
            if (level == null) {
                // Without a level no textures can be sampled; expose provisional variant indices instead.
                for (int i = 0; i < cap; i++)
                    variantIndexMap.add(i);
                LOGGER.debug("[Bestiary] Level is null; exposing {} provisional variants for {}",
                        variantIndexMap.size(), displayedMonster.entityType());
                return;
            }
            int total = (controllerCount > 0 ? Math.min(controllerCount, MAX_SAMPLE) : MAX_SAMPLE);

            java.util.Set<String> seen = new java.util.HashSet<>();
            java.util.List<Integer> successfulIndices = new java.util.ArrayList<>();
            for (int i = 0; i < total; i++) {
                ResourceLocation tex = variantController.textureFor(level, displayedMonster.entityType(), i);
                if (tex != null) {
                    successfulIndices.add(i); // track that this index is valid
                    String key = tex.toString();
                    // Only the first index for each distinct texture is kept. For example, if
                    // indices 1, 3 and 4 repeat earlier textures, the map becomes [0, 2, 5, ...].
                    if (seen.add(key)) {
                        variantTextures.add(tex);
                        variantIndexMap.add(i);
                    }
                }
            }

            // If dedup collapsed everything to 1 but we have multiple successful indices, fall back
            if (variantIndexMap.size() <= 1 && successfulIndices.size() > 1) {
                variantTextures.clear();
                variantIndexMap.clear();
                variantIndexMap.addAll(successfulIndices);
                LOGGER.debug("[Bestiary] Texture dedup collapsed variants; falling back to successful index map size={} for {}",
                        successfulIndices.size(), displayedMonster.entityType());
            } else {
                LOGGER.debug("[Bestiary] Sampled {} unique textures (mapped from {} attempts) for {}",
                        variantIndexMap.size(), total, displayedMonster.entityType());
            }
        } catch (Exception ex) {
            LOGGER.debug("Variant detection failed: {}", ex.toString());
        }
        finally {
            // Elapsed nanoseconds are converted to whole milliseconds, e.g. 7,400,000 ns gives 7
            // ms. Only runs of 5 ms or more are logged.
            final long durMs = (System.nanoTime() - tStart) / 1_000_000L;
            if (durMs >= 5) {
                // The log call is guarded so that logging can never turn the finally block into a
                // failure.
                try {
                    LOGGER.debug("[Bestiary] rebuildVariants for {} took {} ms (exposed {} variants)", displayedMonster.entityType(), durMs, getVariantCount());
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The sampled index map takes priority. Without it, the controller count is used, clamped to
     * 0..32, and the texture list size comes last.
     */
    public int getVariantCount() {
        if (!variantIndexMap.isEmpty())
            return variantIndexMap.size();
        if (variantController != null) {
            try {
                return Math.min(Math.max(0, variantController.count()), 32);
            } catch (Throwable ignored) {
            }
        }
        return variantTextures.size();
    }

    public void cycleVariant(int delta) {
        int cnt = getVariantCount();
        // With zero or one variant there is nothing to cycle to.
        if (cnt <= 1)
            return;
        // floorMod keeps the index non-negative when stepping backwards, e.g. 0 - 1 with 4
        // variants gives 3.
        int next = Math.floorMod(currentVariantIndex + delta, cnt);
        applyVariantByDisplayIndex(next);
    }

    private void applyVariantByDisplayIndex(int displayIndex) {
        if (variantController == null || displayedMonster == null || displayedMonster.entityType() == null)
            return;
        int cnt = getVariantCount();
        if (cnt == 0)
            return;

        // The display index is wrapped again, so an out-of-range caller value still picks a valid
        // slot. An empty map (no texture could be sampled) means the slot is the controller index.
        int mapped = variantIndexMap.isEmpty() ? Math.floorMod(displayIndex, cnt) : variantIndexMap.get(Math.floorMod(displayIndex, cnt));

        try {
            net.minecraft.world.level.Level level = Minecraft.m_91087_().f_91073_;
            if (level == null)
                return;

            // Dispose old
            if (renderedEntity != null) {
                // The old preview entity is marked removed before its reference is replaced by the
                // new one.
                renderedEntity.m_142687_(Entity.RemovalReason.DISCARDED);
            }

            renderedEntity = displayedMonster.entityType().m_20615_(level);
            if (renderedEntity == null)
                return;

            // Apply the variant to the fresh entity via the controller
            variantController.apply(renderedEntity, mapped);

            // Remember the shown variant and reset the animation time
            currentVariantIndex = Math.floorMod(displayIndex, cnt);
            lastGameTime = null;
        } catch (Exception ex) {
            LOGGER.debug("Failed to apply variant: {}", ex.toString());
        }
    }

    private void disposeRenderedEntity() {
            if (renderedEntity != null) {
                try {
                    renderedEntity.m_142687_(Entity.RemovalReason.DISCARDED);
                    LOGGER.debug("Disposed entity: {}", renderedEntity.m_7755_().getString());
                    // The reference is cleared only after discarding succeeds. On failure it is
                    // kept.
                    renderedEntity = null;
                } catch (Exception e) {
                    LOGGER.error("Failed to dispose entity: {}", e.getMessage());
                }
            }
        }

        private void renderDescription(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            if (displayedMonster == null || displayedMonster.description() == null || displayedMonster.description().getString().isEmpty()) {
                String text = "No description available";
                // The placeholder is drawn at the widget's centre point.
                guiGraphics.m_280137_(f_96547_, text, x + size / 2, y + size / 2, 0);
                return;
            }

            int padding = 10;
            int textX = x + padding;
            int textY = y + padding;
            int baseTextWidth = size - 2 * padding;
            int lineHeight = f_96547_.f_92710_ + 2;
            // With a 100 px widget, 10 px padding and 11 px lines, (100 - 20) / 11 = 7 lines fit.
            int visibleLines = (size - 2 * padding) / lineHeight;
            int scrollbarWidth = 6;
            int scrollbarGap = 6; // spacing between text and scrollbar
            // For example, 80 - (6 + 6) = 68. The value is clamped to 0 so a tiny widget never
            // gets a negative width.
            int widthWithScrollbar = Math.max(0, baseTextWidth - (scrollbarWidth + scrollbarGap));

            // Decide which wrap width will be used when we know whether we'll need the scrollbar.
            // We first pessimistically wrap to baseTextWidth, reserving space only if the resulting
            // line count exceeds visibleLines and allocating a scrollbar.
            int targetWidth = lastDescWrapWidth > 0 ? lastDescWrapWidth : baseTextWidth;
            // If we have absolutely no cache, start with base width assumption.
            if (descriptionLines.isEmpty() || lastDescWrapWidth <= 0) {
                targetWidth = baseTextWidth;
            }

            // Rebuild wrapping only if width assumption changed or on first compute.
            boolean needRewrap = (descriptionLines.isEmpty() || lastDescWrapWidth != targetWidth);

            if (needRewrap) {
                // Reset scroll whenever the wrapping context changes
                descriptionScrollOffset = 0;
                Component descriptionComp = displayedMonster.description();
                // Pull the raw string from the component (description is usually translatable)
                String description = descriptionComp != null ? descriptionComp.getString() : "";
                List<String> initialWrap = new ArrayList<>();
                String[] words = description.split(" ");
                StringBuilder currentLine = new StringBuilder();
                for (String word : words) {
                    // The width test is strict, so a line may never reach the full width.
                    if (f_96547_.m_92895_(currentLine + (currentLine.length() > 0 ? " " : "") + word) < baseTextWidth) {
                        if (currentLine.length() > 0) currentLine.append(" ");
                        currentLine.append(word);
                    } else {
                        if (currentLine.length() > 0) {
                            initialWrap.add(currentLine.toString());
                            currentLine = new StringBuilder(word);
                        } else {
                            // A single word wider than the line is put on its own line without
                            // being broken.
                            initialWrap.add(word);
                        }
                    }
                }
                if (currentLine.length() > 0) initialWrap.add(currentLine.toString());

                // The scrollbar is used only when the text overflows and a positive width remains
                // beside it. Otherwise the first wrap is kept as it is.
                boolean needsScrollbar = initialWrap.size() > visibleLines && widthWithScrollbar > 0;
                int finalWidth = needsScrollbar ? widthWithScrollbar : baseTextWidth;
                if (!needsScrollbar) {
                    descriptionLines = initialWrap; // reuse
                } else {
                    // Re-wrap at the narrower width to leave room for the scrollbar
                    List<String> rerender = new ArrayList<>();
                    words = description.split(" ");
                    currentLine = new StringBuilder();
                    for (String word : words) {
                        if (f_96547_.m_92895_(currentLine + (currentLine.length() > 0 ? " " : "") + word) < finalWidth) {
                            if (currentLine.length() > 0) currentLine.append(" ");
                            currentLine.append(word);
                        } else {
                            if (currentLine.length() > 0) {
                                rerender.add(currentLine.toString());
                                currentLine = new StringBuilder(word);
                            } else {
                                rerender.add(word);
                            }
                        }
                    }
                    if (currentLine.length() > 0) rerender.add(currentLine.toString());
                    descriptionLines = rerender;
                }
                lastDescWrapWidth = finalWidth;
            }

            // Clamp scroll after any potential rewrap
            int maxScroll = Math.max(0, descriptionLines.size() - visibleLines);
            if (descriptionScrollOffset > maxScroll) descriptionScrollOffset = maxScroll;
            if (descriptionScrollOffset < 0) descriptionScrollOffset = 0;

            // Draw visible lines
            for (int i = 0; i < visibleLines && i + descriptionScrollOffset < descriptionLines.size(); i++) {
                guiGraphics.m_280056_(f_96547_, descriptionLines.get(i + descriptionScrollOffset), textX, textY + i * lineHeight, 0x000000, false);
            }

            // Scrollbar (only if needed) - drawn in the reserved area
            if (descriptionLines.size() > visibleLines) {
                int scrollbarX = x + size - scrollbarWidth - 4;
                int scrollbarHeight = size - 2 * padding;
                int scrollbarY = y + padding;

                // Use dedicated slider sprites
                int barU = 180;
                int barV = 160;
                guiGraphics.m_280163_(TEXTURE, scrollbarX, scrollbarY, barU, barV, scrollbarWidth, scrollbarHeight, 512, 512);

                float contentRatio = (float) visibleLines / (float) descriptionLines.size();
                // The thumb is at least 20 px tall so it stays grabbable with long text. For 7 of
                // 12 lines on an 80 px track, the height is 80*7/12 = 46.
                int thumbHeight = Math.max(20, (int) (scrollbarHeight * contentRatio));
                // The denominator is always positive because this block runs only when there are
                // more lines than visibleLines. With 12 lines, 7 visible, offset 2 and a 46 px
                // thumb on an 80 px track, the thumb sits (80-46)*2/5 = 13 px down.
                int thumbY = scrollbarY + (int) ((scrollbarHeight - thumbHeight) * ((float) descriptionScrollOffset / (descriptionLines.size() - visibleLines)));

                // Hover is tested against the thumb only, not the whole track.
                boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                // Opaque colours, with the lighter shade used while the thumb is hovered or
                // dragged.
                int thumbColor = (isDraggingScrollbar || hoveringOverScrollbar) ? 0xFFF6ECD1 : 0xFFE4C573;
                guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + scrollbarWidth, thumbY + thumbHeight, thumbColor);
            }
        }
        
        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Render the background texture
            guiGraphics.m_280168_().m_85836_();

            // Draw the entity view background
            RenderSystem.setShaderTexture(0, TEXTURE);
            // The draw reads a size × size region starting at u = 180 on a 512-wide sheet, so the
            // size must stay at or below 332 to remain on the sheet.
            guiGraphics.m_280163_(TEXTURE, x, y, 180.0F, 0.0F, size, size, 512, 512);

            // Position the info button in the top-right of the frame
            if (displayedMonster != null) {
                // Determine whether we should show a partially discovered preview.
                boolean isPartiallyDiscovered = false;
                
                // Only consider obfuscation if we have an entityType
                if (displayedMonster.entityType() != null) {
                    // Outcome: an entry with no entityType is never treated as partial. An
                    // undiscovered entry is always partial. A discovered entry is partial only
                    // when the progression system is on and reports it partial, and the
                    // kills/ranks branch leaves the flag false.
                    boolean isDiscovered = isEntityDiscovered(displayedMonster.entityType());
                    
                    if (isDiscovered && (!Config.forceObfuscation || isDiscovered)) {
                        if (ClientProgressionData.isPartiallyDiscovered(displayedMonster.entityType()) && Config.enableProgressionSystem) {
                            isPartiallyDiscovered = true;
                        } else if ("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities ||
                                   "ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities) {
                            isPartiallyDiscovered = false;
                        }
                    } else {
                        // Undiscovered entities are shown obfuscated
                        isPartiallyDiscovered = true;
                    }
                }

                // Build the name component for rendering (obfuscated string if needed)
                net.minecraft.network.chat.Component displayNameComponent = isPartiallyDiscovered
                        ? net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.unknown_short")
                        : displayedMonster.name();

                // Compute whether to show a boss prefix for the displayed monster
                boolean isBossForDisplay = !isPartiallyDiscovered || Config.enableProgressionSystem
                        ? isEntityBoss()
                        : false;

                // If this is a boss entity, prepend the boss prefix
                if (isBossForDisplay) {
                    net.minecraft.network.chat.MutableComponent bossPrefix = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.boss_prefix");
                    displayNameComponent = bossPrefix.m_7220_(displayNameComponent);
                }

                // Fixed vertical offset so the name remains at the same offset above the preview
                final int nameOffsetY = 15; // fixed non-scaling offset (pixels)
                int textWidth = BestiaryScreen.this.f_96547_.m_92852_(displayNameComponent);
                int centeredX = x + size / 2 - textWidth / 2;

                // Keep grey color for obfuscated/unknown short name
                int nameColor = isPartiallyDiscovered ? 0x888888 : 0x000000;
                
                // Special handling for custom mod monsters without proper names
                String fullName = displayNameComponent.getString();
                // This applies when the text contains '.' or ':' and lacks '(' or ')' or both. For
                // example, "minecraft:zombie_villager" splits to its last part "zombie_villager",
                // which is drawn as "Zombie Villager".
                if (fullName.contains(".") || fullName.contains(":")) {
                    if (!fullName.contains(")") || !fullName.contains("(")) {
                        // This looks like a raw translation key or entity ID, create a better display name
                        String[] parts = fullName.split("[\\.:]");
                        String lastPart = parts[parts.length - 1];
                        // Capitalize first letters and replace underscores with spaces
                        StringBuilder properName = new StringBuilder();
                        boolean capitalizeNext = true;
                        for (char c : lastPart.toCharArray()) {
                            if (c == '_') {
                                properName.append(' ');
                                capitalizeNext = true;
                            } else {
                                if (capitalizeNext) {
                                    properName.append(Character.toUpperCase(c));
                                    capitalizeNext = false;
                                } else {
                                    properName.append(c);
                                }
                            }
                        }

                        guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, properName.toString(), centeredX, y - nameOffsetY, nameColor, false);
                    } else {
                        // Use normal formatting for other entities
                        guiGraphics.m_280614_(BestiaryScreen.this.f_96547_, displayNameComponent, centeredX, y - nameOffsetY, nameColor, false);
                    }
                } else {
                    // Use normal formatting
                    guiGraphics.m_280614_(BestiaryScreen.this.f_96547_, displayNameComponent, centeredX, y - nameOffsetY, nameColor, false);
                }

                // Reposition the info button so it remains fixed to the frame's top-right
                boolean hasDescription = displayedMonster.description() != null && !displayedMonster.description().getString().isEmpty();
                boolean showInfoButton = hasDescription;

                // Written on every frame, so the button tracks the current entry and hides when
                // its description is null or empty.
                infoButton.f_93624_ = showInfoButton;
                if (showInfoButton) {
                    int padding = 4;
                    int buttonWidth = infoButton.m_5711_();
                    int buttonHeight = infoButton.m_93694_();
                    int buttonX = x + size - buttonWidth - padding;
                    // Place the button near the top edge of the frame
                    int buttonY = y - Math.max(6, buttonHeight / 2);
                    infoButton.m_252865_(buttonX);
                    infoButton.m_253211_(buttonY);
                }
            } else {
                // Hide button if no monster is displayed
                infoButton.f_93624_ = false;
            }

            // Enable scissor testing to constrain rendering to the widget's inner area
            BestiaryScreen.this.enableScaledScissor(guiGraphics, x + 2, y + 2, x + size - 2, y + size - 2);

            // Only render the entity when the description is not displayed
            if (!showDescription || displayedMonster == null) {
                // If auto-rotation is enabled (not dragging), update the rotation
                if (!isDragging && renderedEntity != null) {
                    // The step is applied per rendered frame, so the spin speed follows the frame
                    // rate. Only values above 360 are wrapped, and dragging can still push the yaw
                    // below zero.
                    rotationYaw += autoRotationSpeed;
                    if (rotationYaw > 360.0F) {
                        rotationYaw -= 360.0F;
                    }
                }

                // Render the entity if available, otherwise show "No Preview" message
                if (renderedEntity != null) {
                    // Base scale adjusted by the current zoom multiplier
                    int baseScale = 30;
                    // Zoom 0.5 gives 15 and zoom 2.0 gives 60. The floor of 1 keeps the scale
                    // positive.
                    int effectiveScale = Math.max(1, Math.round(baseScale * zoom));
                    // The horizontal anchor is the frame centre. The vertical anchor is two thirds
                    // down, e.g. y + 100 for a size of 150.
                    renderEntity(guiGraphics, x + size / 2, y + Math.round(size / 1.5f), effectiveScale, rotationYaw, rotationPitch);
                } else if (selectedMonster != null) {
                    // Show "No Preview" message
                    String noPreviewMsg = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.no_preview").getString();
                    guiGraphics.m_280137_(BestiaryScreen.this.f_96547_, noPreviewMsg, x + size / 2, y + size / 2, 0xFFFFFF);
                }
            } else {
                // Render the description instead of entity
                renderDescription(guiGraphics, mouseX, mouseY);
            }

            // Disable scissor testing
            guiGraphics.m_280618_();

            guiGraphics.m_280168_().m_85849_();
        }

        private void renderEntity(GuiGraphics guiGraphics, int posX, int posY, int scale, float yaw, float pitch) {
            guiGraphics.m_280168_().m_85836_();

            // Position the entity
            guiGraphics.m_280168_().m_85837_((double) posX, (double) posY, 1050.0D);

            // Flip the entity to face correctly
            guiGraphics.m_280168_().m_85841_(1.0F, 1.0F, -1.0F);

            // Compute a safe scale factor for the entity based on its size and clamp it.
            float sizeFactor = getScaleFactorForEntity(renderedEntity);
            // With the default zoom, scale is 30, so a 1.225 factor gives 36.75. A NaN factor
            // fails the finite check below and falls back to 30.
            float desiredScale = (float) scale * sizeFactor;

            // Ensure scale is finite and positive
            if (!Float.isFinite(desiredScale) || desiredScale <= 0.0F) {
                desiredScale = 30.0F;
            }

            // Keep entities visible and avoid absurd sizes
            if (desiredScale < 5.0F) desiredScale = 5.0F;
            if (desiredScale > 120.0F) desiredScale = 120.0F;

            guiGraphics.m_280168_().m_85841_(desiredScale, desiredScale, desiredScale);

            guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180.0F));

            // Use poseStack rotation for non-living entities and for very large/boss entities;
            // otherwise rotate the entity itself temporarily.
            boolean usePoseStackRotation = !(renderedEntity instanceof LivingEntity) || isHugeOrSpecial(renderedEntity);
            if (usePoseStackRotation) {
                guiGraphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yaw));
                guiGraphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(pitch));
            }

            // Get the entity render dispatcher
            EntityRenderDispatcher entityRenderDispatcher = Minecraft.m_91087_().m_91290_();
            // Set to false for this draw and back to true at the end of the method, so the two
            // calls must stay paired.
            entityRenderDispatcher.m_114468_(false);

            // Determine if the entity should be rendered as a silhouette
            boolean isPartiallyDiscovered = false;
            // This check reads selectedMonster, while the name above reads displayedMonster. The
            // silhouette and the grey name therefore agree only while the two refer to the same
            // entry.
            if (selectedMonster != null && selectedMonster.entityType() != null) {
                boolean isDiscovered = isEntityDiscovered(selectedMonster.entityType());

                if (isDiscovered && (!Config.forceObfuscation || isDiscovered)) {
                    if (ClientProgressionData.isPartiallyDiscovered(selectedMonster.entityType()) && Config.enableProgressionSystem) {
                        isPartiallyDiscovered = true;
                    } else if (("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                               ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
                        isPartiallyDiscovered = false;
                    }
                } else {
                    isPartiallyDiscovered = true;
                }
            }

            // Get the MultiBufferSource for rendering
            MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();

            // Black out the entity when it is not fully discovered
            if (isPartiallyDiscovered) {
                // The black color has to stay in effect until the flush below, because buffered
                // geometry is drawn at the flush and not at the dispatcher call.
                RenderSystem.setShaderColor(0.0f, 0.0f, 0.0f, 1.0f);
            }

            float partialTicks = Minecraft.m_91087_().m_91296_();

            // Advance the entity's tick count along with the level's game time for correct animations
            Level sourceLevel = Minecraft.m_91087_().f_91073_;
            if (sourceLevel != null) {
                // The first call only seeds lastGameTime, so opening the screen does not add the
                // whole world age. After that, each change in game time is added to the tick
                // count, and a backwards step lowers it.
                long absoluteGameTime = sourceLevel.m_46467_();
                // On the first run initialize lastGameTime to avoid a big jump
                if (lastGameTime == null) {
                    lastGameTime = absoluteGameTime;
                }
                long delta = absoluteGameTime - lastGameTime;
                if (delta != 0L) {
                    renderedEntity.f_19797_ += (int) delta;
                    lastGameTime = absoluteGameTime;
                }
            }

            // Render the entity directly using the dispatcher, with a temporary rotation override
            LivingEntity living = (renderedEntity instanceof LivingEntity) ? (LivingEntity) renderedEntity : null;
            float oldBodyRot = 0, oldBodyRotO = 0, oldYRot = 0, oldYRotO = 0, oldXRot = 0, oldXRotO = 0, oldHeadY = 0, oldHeadYO = 0;
            // Rotation and previous-position fields are saved here and written back after the
            // draw, because the entity is shared with the screen state and must not keep the
            // forced pose. Previous values are saved as well as current ones, since the draw uses
            // partialTicks to blend between the two.
            double oldXo = renderedEntity.f_19854_;
            double oldYo = renderedEntity.f_19855_;
            double oldZo = renderedEntity.f_19856_;
            if (living != null && !usePoseStackRotation) {
                // Save originals
                oldBodyRot = living.f_20883_;
                oldBodyRotO = living.f_20884_;
                oldHeadY = living.f_20885_;
                oldHeadYO = living.f_20886_;
                oldYRot = living.m_146908_();
                oldYRotO = living.f_19859_;
                oldXRot = living.m_146909_();
                oldXRotO = living.f_19860_;

                // Force facing using body/head rotation which animation code will consider
                float forcedYaw = 180.0f + yaw;
                // Previous and current values are set to the same forced yaw, so the blend by
                // partialTicks yields exactly that yaw. This path applies 180 + yaw to the entity,
                // while the pose-stack path rotates by yaw alone.
                living.f_20884_ = forcedYaw; // prevBodyYaw
                living.f_20883_ = forcedYaw; // bodyYaw
                living.f_20886_ = forcedYaw; // head yaw prev
                living.f_20885_ = forcedYaw; // head yaw
                living.m_146922_(forcedYaw);
                living.f_19859_ = forcedYaw;
                living.m_146926_(-pitch);
                living.f_19860_ = -pitch;

                // Stop movement and make previous position equal to the current one to avoid interpolation smearing
                living.m_20334_(0.0D, 0.0D, 0.0D);
                // Setting the previous position equal to the current one makes the blended
                // position exact. The zeroed velocity above is not saved, so it is not put back
                // below.
                renderedEntity.f_19854_ = renderedEntity.m_20185_();
                renderedEntity.f_19855_ = renderedEntity.m_20186_();
                renderedEntity.f_19856_ = renderedEntity.m_20189_();
            }

            // A failed draw is logged and swallowed, so the shader color reset and the rotation
            // restore below still run for this frame.
            RenderSystem.runAsFancy(() -> {
                try {
                    entityRenderDispatcher.m_114384_(renderedEntity, 0.0D, 0.0D, 0.0D, 0.0F, partialTicks, guiGraphics.m_280168_(), bufferSource, 0xF000F0);
                } catch (Throwable t) {
                    LOGGER.error("Failed to render entity {}: {}", renderedEntity != null ? renderedEntity.m_6095_().m_20675_() : "null", t.toString());
                }
            });

            // Flush the buffer source to ensure all geometry is rendered, then restore the color
            bufferSource.m_109911_();
            if (isPartiallyDiscovered) {
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            }

            // Restore entity rotation and position if we overrode them
            if (living != null && !usePoseStackRotation) {
                living.f_20883_ = oldBodyRot;
                living.f_20884_ = oldBodyRotO;
                living.f_20885_ = oldHeadY;
                living.f_20886_ = oldHeadYO;
                living.m_146922_(oldYRot);
                living.f_19859_ = oldYRotO;
                living.m_146926_(oldXRot);
                living.f_19860_ = oldXRotO;
                renderedEntity.f_19854_ = oldXo;
                renderedEntity.f_19855_ = oldYo;
                renderedEntity.f_19856_ = oldZo;
            }

            guiGraphics.m_280168_().m_85849_();

            entityRenderDispatcher.m_114468_(true);
        }

        // Method to determine appropriate scale factor for different entities
        private float getScaleFactorForEntity(Entity entity) {
            float baseFactor = 1.0f;

            try {
                float width = entity.m_20205_();
                float height = entity.m_20206_();
                float referenceSize = Math.max(width, height);

                // The larger the entity, the smaller the scale factor needs to be to display properly
                float scaleFactor = 1.0f / (referenceSize * referenceSize);
                float compensationFactor = 2.0f;
                scaleFactor *= compensationFactor;

                float minScale = 0.1f;
                float maxScale = 0.35f;
                float clampedScale;

                if (referenceSize > 16.0f) {
                    // Very large entities get an extra reduction proportional to their size
                    float extraScale = 30.0f / referenceSize;
                    scaleFactor *= extraScale;
                    clampedScale = Math.min(Math.max(scaleFactor, minScale * extraScale), maxScale);
                } else {
                    // Normal entities are clamped and then enlarged by 3.5x
                    clampedScale = Math.min(Math.max(scaleFactor, minScale), maxScale) * 3.5f;
                }
                return clampedScale;
            } catch (Exception e) {
                // The fallback 0.35 skips the 3.5x enlargement that normal entities get.
                LOGGER.debug("Could not determine size for entity, using default scale. Error: {}", e.getMessage());
                return 0.35f;
            }
        }

        // Determine if an entity is a boss or otherwise "special" that should force a pose-level rotation
        private boolean isHugeOrSpecial(Entity entity) {
            try {
                // Ender Dragon special-case
                if (entity instanceof EnderDragon) return true;
                // Large hitboxes also considered special
                float w = entity.m_20205_();
                float h = entity.m_20206_();
                float maxDim = Math.max(w, h);
                // An exception while reading the size counts as not special, so the per-entity
                // rotation path is used.
                return maxDim >= 6.0f;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // If the click landed on a visible variant navigation button, ignore it here
            if (BestiaryScreen.this.variantPrevButton != null && BestiaryScreen.this.variantPrevButton.f_93624_) {
                int buttonX = BestiaryScreen.this.variantPrevButton.m_252754_();
                int buttonY = BestiaryScreen.this.variantPrevButton.m_252907_();
                int buttonW = BestiaryScreen.this.variantPrevButton.m_5711_();
                int buttonH = BestiaryScreen.this.variantPrevButton.m_93694_();
                if (mouseX >= buttonX && mouseX <= buttonX + buttonW && mouseY >= buttonY && mouseY <= buttonY + buttonH) return false;
            }

            if (BestiaryScreen.this.variantNextButton != null && BestiaryScreen.this.variantNextButton.f_93624_) {
                int buttonX = BestiaryScreen.this.variantNextButton.m_252754_();
                int buttonY = BestiaryScreen.this.variantNextButton.m_252907_();
                int buttonW = BestiaryScreen.this.variantNextButton.m_5711_();
                int buttonH = BestiaryScreen.this.variantNextButton.m_93694_();
                if (mouseX >= buttonX && mouseX <= buttonX + buttonW && mouseY >= buttonY && mouseY <= buttonY + buttonH) return false;
            }

            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
                // Let the info button handle clicks on itself (if visible)
                if (infoButton != null && infoButton.f_93624_ && infoButton.m_5953_(mouseX, mouseY)) {
                    // Important: do not start entity dragging when the info button is clicked
                    return false;
                }

                // Only start dragging the entity if description is not being displayed
                if (!showDescription) {
                    isDragging = true;
                    this.lastMouseX = (int) mouseX;
                    this.lastMouseY = (int) mouseY;
                    return true;
                } else {
                    // Check if the click is on the scrollbar
                    int padding = 10;
                    int lineHeight = BestiaryScreen.this.f_96547_.f_92710_ + 2;
                    // Example: with size 160 and a line height of 11, (160 − 20) / 11 = 12 lines
                    // fit.
                    int visibleLines = (size - padding * 2) / lineHeight;

                    if (descriptionLines.size() > visibleLines) {
                        int scrollbarWidth = 6;
                        int scrollbarX = x + size - scrollbarWidth - 4;
                        int scrollbarHeight = size - padding * 2;
                        int scrollbarYPos = y + padding;

                        // Calculate thumb position and size
                        float contentRatio = (float) visibleLines / descriptionLines.size();
                        int thumbHeight = Math.max(20, (int) (scrollbarHeight * contentRatio));

                        // The offset is divided by the 18 hidden lines in that example. The
                        // Math.max keeps the divisor at 1 or more.
                        float scrollRatio = (float) descriptionScrollOffset / Math.max(1, descriptionLines.size() - visibleLines);
                        int thumbY = scrollbarYPos + (int) ((scrollbarHeight - thumbHeight) * scrollRatio);

                        // Check if click is on the scrollbar
                        boolean onThumb = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                                          mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                        boolean onTrack = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                                          mouseY >= scrollbarYPos && mouseY <= scrollbarYPos + scrollbarHeight;

                        if (onThumb) {
                            isDraggingScrollbar = true;
                            return true;
                        } else if (onTrack) {
                            // Click on the track: jump the thumb to that position
                            float newRatio = (float) (mouseY - scrollbarYPos) / scrollbarHeight;
                            // A track click maps the pointer's position in the track directly to
                            // an offset, which is truncated and then clamped to [0, lines −
                            // visible].
                            descriptionScrollOffset = (int) (newRatio * (descriptionLines.size() - visibleLines));
                            descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, descriptionLines.size() - visibleLines));
                            return true;
                        }
                    }
                    // Clicks inside the description are consumed even when they miss the
                    // scrollbar, so nothing behind the panel receives them.
                    return true; // Click was within the description area but not on the scrollbar
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Both drag modes end on any button release.
            isDragging = false;
            isDraggingScrollbar = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (isDragging && renderedEntity != null) {
                // Adjust rotation based on mouse movement
                rotationYaw += (mouseX - lastMouseX) * 1.0;
                rotationPitch += (mouseY - lastMouseY) * 0.5;

                // Limit pitch to prevent flipping
                if (rotationPitch > 30.0F) rotationPitch = 30.0F;
                if (rotationPitch < -30.0F) rotationPitch = -30.0F;

                this.lastMouseX = (int) mouseX;
                this.lastMouseY = (int) mouseY;
                return true;
            } else if (isDraggingScrollbar && showDescription) {
                // Calculate the scrollbar dimensions and position
                int padding = 10;
                int lineHeight = BestiaryScreen.this.f_96547_.f_92710_ + 2;
                int visibleLines = (size - padding * 2) / lineHeight;

                if (descriptionLines.size() > visibleLines) {
                    int scrollbarHeight = size - padding * 2;
                    int scrollbarYStart = y + padding;

                    // Calculate where the mouse is on the scrollbar track
                    float scrollRatio;
                    if (mouseY < scrollbarYStart) {
                        scrollRatio = 0.0f; // At the top
                    } else if (mouseY > scrollbarYStart + scrollbarHeight) {
                        scrollRatio = 1.0f; // At the bottom
                    } else {
                        // The pointer position on the track sets the offset directly. Pointer
                        // positions above or below the track pin the offset to the first or last
                        // page.
                        scrollRatio = (float) (mouseY - scrollbarYStart) / scrollbarHeight;
                    }

                    // Apply the scroll based on the calculated ratio
                    descriptionScrollOffset = (int) (scrollRatio * (descriptionLines.size() - visibleLines));
                    descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, descriptionLines.size() - visibleLines));
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
                // If hovering over the info button, let it handle the scroll (not our zoom)
                if (infoButton != null && infoButton.f_93624_ && infoButton.m_5953_(mouseX, mouseY)) return false;

                if (showDescription) {
                    // Description takes priority: handle scroll locally
                    int padding = 10;
                    int lineHeight = BestiaryScreen.this.f_96547_.f_92710_ + 2;
                    int visibleLines = (size - padding * 2) / lineHeight;

                    if (descriptionLines.size() > visibleLines) {
                        // Each notch moves one line, and a positive delta scrolls toward the top.
                        descriptionScrollOffset -= (int) delta;
                        int maxScrollOffset = Math.max(0, descriptionLines.size() - visibleLines);
                        descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, maxScrollOffset));
                        return true;
                    }
                    // When the text fits, false is returned so the scroll event can pass to other
                    // widgets.
                    return false;
                } else if (renderedEntity != null) {
                    // Zoom: step by 0.1 per scroll notch and clamp between 0.5 and 2.0
                    float step = 0.1f;
                    float newZoom = zoom + (float) delta * step;
                    if (newZoom < 0.5f) newZoom = 0.5f;
                    if (newZoom > 2.0f) newZoom = 2.0f;
                    // At the 0.5 or 2.0 limit the zoom does not change, so the event is reported
                    // as unhandled.
                    if (newZoom != zoom) {
                        zoom = newZoom;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            narrationElementOutput.m_169146_(NarratedElementType.TITLE, Component.m_237115_("narration.araxers_bestiary.entity_view"));
        }
    }

    /**
     * Panel for one monster's details. It keeps a separate scroll offset for each list, and each
     * offset is clamped to between 0 and the number of rows minus the visible rows.
     */
    private class InfoPanel extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private MonsterEntry monster;

        // Scrolling state
        private int spawnLocationsScrollOffset = 0;
        private int lootItemsScrollOffset = 0;
        private boolean isDragging = false;
        private boolean isDraggingLoot = false;

        /**
         * Index of the first visible challenge row. It is clamped during render, not where it is
         * changed.
         */
        private int rankXScrollOffset = 0;
        /**
         * Only read here, to keep the thumb highlighted while dragging.
         */
        private boolean isDraggingRankX = false;
        /**
         * Decides whether the attributes tab shows the RankX challenge list or the advanced
         * attribute rows. Each has its own offset and drag flag.
         */
        private boolean showRankXInsteadOfAttributes = false; // toggler state in panel

        /**
         * Index of the first visible advanced row, clamped during render like rankXScrollOffset.
         */
        private int advAttrScrollOffset = 0;
        private boolean isDraggingAdvAttr = false;

        // Advanced attributes row cache per entity type
        private final Map<EntityType<?>, List<AdvRowType>> advRowsCache = new HashMap<>();
        private final Map<EntityType<?>, LiveAttrs> liveAttrsCache = new HashMap<>();
        private final Map<String, ItemStack> challengeIconCache = new HashMap<>();

        // Rank X tooltip scroll state
        private int rxTooltipScrollOffset = 0;
        private int rxTTX = 0;
        private int rxTTY = 0;
        private int rxTTW = 0;
        private int rxTTH = 0;
        private int rxTTTotalLines = 0;
        private int rxTTVisibleLines = 0;

        public InfoPanel(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public void setMonster(MonsterEntry monster) {
            this.monster = monster;
            this.spawnLocationsScrollOffset = 0;
            this.lootItemsScrollOffset = 0;
            this.rankXScrollOffset = 0;
            this.isDraggingRankX = false;
            this.showRankXInsteadOfAttributes = false;
            this.advAttrScrollOffset = 0;
            this.isDraggingAdvAttr = false;
            // Scroll offsets, drag flags and the spawn text width cache start fresh for every
            // selection, including a null one.
            spawnTextWidthCache.clear();
            if (monster != null && monster.entityType() != null) {
                // Invalidate caches for this entity type to reflect changes immediately
                advRowsCache.remove(monster.entityType());
                liveAttrsCache.remove(monster.entityType());
            }
        }
  
        /**
         * Kinds of advanced rows. The on-screen order is the order of the list from
         * buildAdvancedRows, not this declaration.
         */
        private enum AdvRowType {
            KNOCKBACK,
            ARMOR,
            TOUGHNESS,
            MOVEMENT,
            EXPERIENCE,
            FOLLOW_RANGE,
            ATTACK_KNOCKBACK,
            FLY_SPEED,
            ATTACK_SPEED,
            TAMING,
            TAMING_ITEMS,
            TAMING_ITEMS_ICONS,
            BREEDING,
            BREEDING_ITEMS,
            BREEDING_ITEMS_ICONS
        }

        private List<AdvRowType> buildAdvancedRows(MonsterEntry m) {
            List<AdvRowType> rows = new ArrayList<>();
            // A null entry or type gives a fresh empty list that is never cached.
            if (m == null || m.entityType() == null) return rows;
            EntityType<?> et = m.entityType();
            List<AdvRowType> cached = advRowsCache.get(et);
            // A cached list is returned as is; setMonster removes the entry for its type so the
            // rows are rebuilt on the next selection.
            if (cached != null) return cached;

            // Always shown base rows
            rows.add(AdvRowType.KNOCKBACK);
            rows.add(AdvRowType.ARMOR);
            rows.add(AdvRowType.TOUGHNESS);
            rows.add(AdvRowType.MOVEMENT);
            rows.add(AdvRowType.EXPERIENCE);

            // Conditional attribute rows based on entity-specific data
            if (Minecraft.m_91087_().f_91073_ != null) {
                Level lvl2 = Minecraft.m_91087_().f_91073_;
                Entity temp = null;
                try {
                    temp = et.m_20615_(lvl2);
                    if (temp instanceof LivingEntity le) {
                        if (le.m_21051_(Attributes.f_22277_) != null) {
                            rows.add(AdvRowType.FOLLOW_RANGE);
                        }
                        if (le.m_21051_(Attributes.f_22282_) != null) {
                            rows.add(AdvRowType.ATTACK_KNOCKBACK);
                        }
                        if (le.m_21051_(Attributes.f_22280_) != null) {
                            rows.add(AdvRowType.FLY_SPEED);
                        }
                        if (le.m_21051_(Attributes.f_22283_) != null) {
                            rows.add(AdvRowType.ATTACK_SPEED);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The probe instance is discarded in finally, so it is released even when an
                    // attribute lookup throws.
                    if (temp != null) temp.m_142687_(Entity.RemovalReason.DISCARDED);
                }
            }

            // Tamable row with dynamic content
            if (m.tamable()) {
                // The items text row and its icons row are always added together; without items
                // only the plain TAMING row appears.
                if (m.tamingItems() != null && !m.tamingItems().isEmpty()) {
                    rows.add(AdvRowType.TAMING_ITEMS); // text row
                    rows.add(AdvRowType.TAMING_ITEMS_ICONS); // icons row
                } else {
                    rows.add(AdvRowType.TAMING); // simple textual note
                }
            } else {
                // Show explicitly if tamable = false
                rows.add(AdvRowType.TAMING);
            }

            // Breedable row with dynamic content and icons row if applicable
            if (m.breedable()) {
                if (m.breedingItems() != null && !m.breedingItems().isEmpty()) {
                    rows.add(AdvRowType.BREEDING_ITEMS); // text row
                    rows.add(AdvRowType.BREEDING_ITEMS_ICONS); // icons row
                } else {
                    rows.add(AdvRowType.BREEDING);
                }
            } else {
                // Only show breeding for Animal entities
                if (Minecraft.m_91087_().f_91073_ != null) {
                    Entity temp2 = null;
                    try {
                        temp2 = et.m_20615_(Minecraft.m_91087_().f_91073_);
                        if (temp2 instanceof Animal) {
                            rows.add(AdvRowType.BREEDING);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (temp2 != null) temp2.m_142687_(Entity.RemovalReason.DISCARDED);
                    }
                }
            }

            // Cached lists are unmodifiable, so callers cannot alter the rows shared by later
            // calls.
            List<AdvRowType> unmodifiable = Collections.unmodifiableList(rows);
            advRowsCache.put(et, unmodifiable);
            return unmodifiable;
        }

        // Live attribute values container for the selected entity
        private static class LiveAttrs {
            /**
             * Any field may be null when the attribute is absent; its row then draws nothing.
             */
            final Double followRange;
            final Double attackKnockback;
            final Double flyingSpeed;
            final Double attackSpeed;
            LiveAttrs(Double fr, Double akb, Double fly, Double as) {
                this.followRange = fr;
                this.attackKnockback = akb;
                this.flyingSpeed = fly;
                this.attackSpeed = as;
            }
        }

        private LiveAttrs getLiveAttrsFor(EntityType<?> et) {
            if (et == null) return null;
            LiveAttrs cached = liveAttrsCache.get(et);
            if (cached != null) return cached;
            // A null field means the attribute is absent, the probe threw, or no level was loaded.
            // The result is cached in every one of these cases.
            Double fr = null, akb = null, fly = null, as = null;
            if (Minecraft.m_91087_().f_91073_ != null) {
                Level lvl = Minecraft.m_91087_().f_91073_;
                Entity temp = null;
                try {
                    temp = et.m_20615_(lvl);
                    if (temp instanceof LivingEntity le) {
                        AttributeInstance inst = le.m_21051_(Attributes.f_22277_);
                        if (inst != null) fr = inst.m_22135_();
                        inst = le.m_21051_(Attributes.f_22282_);
                        if (inst != null) akb = inst.m_22135_();
                        inst = le.m_21051_(Attributes.f_22280_);
                        if (inst != null) fly = inst.m_22135_();
                        inst = le.m_21051_(Attributes.f_22283_);
                        if (inst != null) as = inst.m_22135_();
                    }
                } catch (Exception ignored) {
                } finally {
                    if (temp != null) temp.m_142687_(Entity.RemovalReason.DISCARDED);
                }
            }
            LiveAttrs la = new LiveAttrs(fr, akb, fly, as);
            liveAttrsCache.put(et, la);
            return la;
        }

        private ItemStack iconForChallengeId(String id) {
            // A null id gets the fallback icon, and that stack is not cached.
            if (id == null) return new ItemStack(Items.f_42517_);
            // Keys are lowercased, so ids differing only in case share one icon and one cache
            // entry.
            String key = id.toLowerCase(Locale.ROOT);
            ItemStack cached = challengeIconCache.get(key);
            if (cached != null) return cached;
            ItemStack stack;
            if (key.equals("observe") || key.startsWith("observe_")) {
                stack = new ItemStack(Items.f_151059_);
            } else if (key.equals("biome_diversity")) {
                stack = new ItemStack(Items.f_42573_);
            } else if (key.startsWith("elite_streak")) {
                stack = new ItemStack(Items.f_42686_);
            } else if (key.equals("no_armor_no_shield_clear")) {
                stack = new ItemStack(Items.f_42408_);
            } else if (key.equals("per_entity_count")) {
                stack = new ItemStack(Items.f_42383_);
            } else if (key.equals("util_unique_interaction")) {
                stack = new ItemStack(Items.f_41978_);
            } else if (key.equals("pacifist_bonus")) {
                stack = new ItemStack(Items.f_42535_);
            } else if (key.equals("non_lethal_interaction")) {
                stack = new ItemStack(Items.f_42655_);
            } else if (key.equals("proximity_survival")) {
                stack = new ItemStack(Items.f_42740_);
            } else if (key.equals("clean_clear")) {
                stack = new ItemStack(Items.f_42455_);
            } else if (key.equals("no_cheese_clear")) {
                stack = new ItemStack(Items.f_42127_);
            } else if (key.equals("observe_before_fight")) {
                stack = new ItemStack(Items.f_151059_);
            } else if (key.equals("team_bonus")) {
                stack = new ItemStack(Items.f_42436_);
            } else if (key.equals("breed")) {
                stack = new ItemStack(Items.f_42405_);
            } else {
                stack = new ItemStack(Items.f_42517_); // fallback
            }
            challengeIconCache.put(key, stack);
            return stack;
        }

        private String localizeChallengeName(String chId) {
            if (chId == null) return "";
            String keyCh = "screen.araxers_bestiary.rankx.challenge." + chId;
            String localized = Component.m_237115_(keyCh).getString();
            // A translation lookup that hands back the key itself counts as missing, so a readable
            // fallback is used.
            if (localized.equals(keyCh) || localized.contains(keyCh)) {
                // Special handling for dynamic elite_streak_N
                if (chId.startsWith("elite_streak_")) {
                    try {
                        // For example, "elite_streak_3" passes 3 to the shared elite_streak key;
                        // if that key is missing too, it becomes "Elite streak 3".
                        int n = Integer.parseInt(chId.substring("elite_streak_".length()));
                        String eliteKey = "screen.araxers_bestiary.rankx.challenge.elite_streak";
                        String elite = Component.m_237110_(eliteKey, n).getString();
                        if (elite.equals(eliteKey) || elite.contains(eliteKey)) {
                            localized = "Elite streak " + n;
                        } else {
                            localized = elite;
                        }
                    } catch (NumberFormatException ignored) {
                        // A non-numeric suffix such as "elite_streak_x" falls back to "elite
                        // streak x".
                        localized = chId.replace('_', ' ');
                    }
                } else {
                    localized = chId.replace('_', ' ');
                }
            }
            return localized;
        }

        /**
         * Draws a progress bar stretched to the given width: a background band, then a fill
         * proportional to the ratio (0..1), tinted with the given color.
         */
        private void drawVillagerProgressBarStretched(GuiGraphics guiGraphics, int barX, int barY, int totalWidth, float ratio, int fillColorRGB) {
            // A zero or negative width draws nothing and leaves the shader color untouched.
            if (totalWidth <= 0) return;
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            // Ratios outside 0..1 are clamped, so the fill never overruns the bar.
            float clamped = Math.max(0f, Math.min(1f, ratio));
            ResourceLocation tex = currentBarTexture();
            int u = currentBarU();
            int vbg = currentBarVBg();
            int vfg = currentBarVfg();
            int tw = currentTexWidth();
            int th = currentTexHeight();

            // Background full band
            guiGraphics.m_280411_(tex, barX, barY, totalWidth, 5, u, vbg, 102, 5, tw, th);

            // Fill, at least 1 px wide when the ratio is above zero
            int destFillWidth = (int) (totalWidth * clamped);
            // Any ratio above zero always shows some fill. For example, a 50 px bar at ratio 0.01
            // truncates to 0 px, so it is forced to 1 px.
            if (clamped > 0f && destFillWidth == 0) destFillWidth = 1;
            if (destFillWidth > 0) {
                // The source band in the texture is 102 px wide, and the fill samples a matching
                // share of it whatever the destination width. For example, ratio 0.5 samples 51
                // source px, stretched over 40 px on an 80 px bar.
                int srcFillWidth = Math.max(1, Math.min(102, Math.round(102f * clamped)));
                // Only the low 24 bits of the color are used; alpha is always 1.
                float r = ((fillColorRGB >> 16) & 0xFF) / 255f;
                float g = ((fillColorRGB >> 8) & 0xFF) / 255f;
                float b = (fillColorRGB & 0xFF) / 255f;
                RenderSystem.setShaderColor(r, g, b, 1f);
                guiGraphics.m_280411_(tex, barX, barY, destFillWidth, 5, u, vfg, srcFillWidth, 5, tw, th);
                // Reset the tint to white so later draws are not colored by the fill.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
        }

        private void drawVillagerProgressBarStretched(GuiGraphics guiGraphics, int barX, int barY, int totalWidth, float ratio) {
            // A white tint leaves the fill texture in its own colors.
            drawVillagerProgressBarStretched(guiGraphics, barX, barY, totalWidth, ratio, 0xFFFFFF);
        }

        /**
         * Draws text clipped to the available width; text wider than that scrolls back and forth
         * as a marquee.
         */
        private void drawSpawnLocationMarqueeText(GuiGraphics guiGraphics, String text, int textX, int textY, int color, int clipWidth) {
            if (text == null) return;
            // The clip width never exceeds 138 px, whatever the caller passes; zero or negative
            // widths draw nothing.
            int maxWidth = Math.max(0, Math.min(clipWidth, 138));
            if (maxWidth <= 0) return;

            // Widths are cached per string; setMonster clears this cache when the selection
            // changes.
            int textWidth = spawnTextWidthCache.computeIfAbsent(text, k -> BestiaryScreen.this.f_96547_.m_92895_(k));
            if (textWidth <= maxWidth) {
                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, text, textX, textY, color, false);
                return;
            }

            // Single-line marquee constrained to maxWidth (font line height is 9)
            int scLeft = textX;
            // The clip covers the 9 px font line with 1 px spare above and below.
            int scTop = textY - 1;
            int scRight = textX + maxWidth;
            int scBottom = textY + 9 + 1;
            BestiaryScreen.this.enableScaledScissor(guiGraphics, scLeft, scTop, scRight, scBottom);
            long nowMs = System.currentTimeMillis();
            float extra = (textWidth - maxWidth);
            // Keeps the period above zero for the modulo below.
            if (extra < 1f) extra = 1f;
            float pxPerSec = 7.0f;
            // One full cycle scrolls the text out and back at 7 px per second. For example, text
            // 152 px wide in a 138 px clip gives extra = 14 and a period of 2 * 14 / 7 * 1000 =
            // 4000 ms: it slides left 14 px over 2 s, then returns over the next 2 s.
            float periodMs = (2f * extra) / Math.max(1f, pxPerSec) * 1000f;
            if (periodMs < 1f) periodMs = 1f;
            float phase = (nowMs % (long) periodMs) / periodMs;
            // Triangle wave over the phase: it rises 0 to 1 for the first half of the period and
            // falls back to 0 for the second half, so the scroll never jumps.
            float tri = phase < 0.5f ? (phase * 2f) : (2f - phase * 2f);
            float offsetPx = tri * extra;
            int dx = -Math.round(offsetPx);
            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, text, textX + dx, textY, color, false);
            guiGraphics.m_280618_();
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.m_280168_().m_85836_();

            RenderSystem.setShaderTexture(0, TEXTURE);
            guiGraphics.m_280163_(TEXTURE, x, y, 340f, 0f, width, height, 512, 512);

            int statsX = x + 10;
            int statsY = y + 10;

            // Every early return below calls m_85849_, keeping it paired with the m_85836_ call at
            // the top of this method.
            if (monster == null) {
                String text = "Select a monster to view details";
                guiGraphics.m_280056_(f_96547_, text, x, y + height / 2, 0x000000, false);
                guiGraphics.m_280168_().m_85849_();
                return;
            }

            boolean shouldShowContent = true;
            // With progression off, content is always shown. With it on, content is shown only
            // when the type is discovered and not merely sighted.
            if (monster.entityType() != null && Config.enableProgressionSystem) {
                boolean isDiscovered = isEntityDiscovered(monster.entityType());
                boolean isSightedOnly = ClientProgressionData.isPartiallyDiscovered(monster.entityType());
                shouldShowContent = isDiscovered && !isSightedOnly;
            }

            if (!shouldShowContent) {
                guiGraphics.m_280168_().m_85849_();
                return;
            }

            int killCount = 0;
            // Kill counts count only when progression is enabled; otherwise zero is passed to the
            // tabs.
            if (Config.enableProgressionSystem && monster.entityType() != null && killCounts.containsKey(monster.entityType())) {
                killCount = killCounts.getOrDefault(monster.entityType(), 0);
            }

            switch (currentTab) {
                case ATTRIBUTES -> renderAttributesTab(guiGraphics, mouseX, mouseY, x, statsY, killCount);
                case LOCATIONS -> renderLocationsTab(guiGraphics, mouseX, mouseY, x, statsY, killCount);
                case LOOT -> renderLootTab(guiGraphics, mouseX, mouseY, x, statsY, killCount);
                default -> {
                }
            }

            guiGraphics.m_280168_().m_85849_();
        }

        // Render attributes column for the selected mob
        private void renderAttributesTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int statsX, int statsY, int kills) {
            // Check if we should show Rank X (and force-disable toggle if not eligible)
            boolean rxEligible = false;

            // Compute Rank X toggle eligibility
            net.minecraft.world.entity.EntityType<?> toggleEt = null;
            com.jalnevex.araxers_bestiary.data.EntityAttributes attrsForToggle = null;
            com.jalnevex.araxers_bestiary.data.RankXConfig rxForToggle = null;
            boolean canToggleRX = false;
            if (monster.entityType() != null) {
                toggleEt = monster.entityType();
                attrsForToggle = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(toggleEt);
                rxForToggle = attrsForToggle != null ? attrsForToggle.rankX() : null;
                // All four must hold: a Rank X config for this mob, progression enabled, the type
                // exactly "ranks", and a rank at or above S. rxForToggle is therefore non-null
                // whenever rxEligible is true.
                if (rxForToggle != null && Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                    String rnk = ClientProgressionData.getRank(toggleEt);
                    rxEligible = com.jalnevex.araxers_bestiary.data.RankUtils.compareRanks(rnk, "S") >= 0;
                    canToggleRX = true;
                }
            }

            // If not eligible anymore (e.g., config changed), snap back to default view
            if (!rxEligible) showRankXInsteadOfAttributes = false;

            // Rank X view replaces the attribute list
            if (rxEligible && showRankXInsteadOfAttributes && rxForToggle != null) {
                // Render Rank X section
                // Draw Rank X header
                int sY = statsY;
                net.minecraft.network.chat.Component rankXHeader = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.rankx.header");
                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, rankXHeader.getString(), statsX, sY, 0x000000, false);
                sY += 12;
                // Draw Rank X progress bar (points)
                int pts = ClientProgressionData.getRankXPoints(toggleEt);
                // Floored at 1 so a zero or negative target cannot divide by zero. Progress is
                // capped at 1, so 150 of 100 points reads 100%.
                int target = Math.max(1, rxForToggle.getTarget());
                int rxBarY = sY + 10; // bar sits below the header gap
                sY += 10;
                int rxBarX = statsX + 0;
                // Stretch bar to fit panel width (center handled inside helper)
                int rxBarWidth = Math.max(1, this.width - 20);
                float rxProgress = Math.min(1F, (float)pts / (float)target);
                int rxBarColor = 0xDD2222;
                drawVillagerProgressBarStretched(guiGraphics, rxBarX, rxBarY, rxBarWidth, rxProgress, rxBarColor);
                // Hover detection for the Rank X bar
                boolean hoveringBar = false;
                // The bar counts as 5 px tall for hover, the same height used to centre the
                // percentage.
                if (mouseX >= rxBarX && mouseX <= rxBarX + rxBarWidth && mouseY >= rxBarY && mouseY <= rxBarY + 5) {
                    hoveringBar = true;
                }
                // Hidden while hovering so the points tooltip is not drawn on top of the number.
                if (!hoveringBar) {
                    // Center the percentage both horizontally and vertically on the (taller) bar, with black outline
                    int percent = Math.round(rxProgress * 100);
                    String pctText = percent + "%";
                    int twPct = BestiaryScreen.this.f_96547_.m_92895_(pctText);
                    int pctX = rxBarX + (rxBarWidth - twPct) / 2;
                    int pctY = rxBarY + (5 - BestiaryScreen.this.f_96547_.f_92710_) / 2;
                    int black = 0x000000;
                    // The eight outline copies go first; the coloured copy must come last to stay
                    // on top.
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            if (dx == 0 && dy == 0) continue;
                            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, pctText, pctX + dx, pctY + dy, black, false);
                        }
                    }
                    guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, pctText, pctX, pctY, rxBarColor, false);
                }
                if (hoveringBar) {
                    net.minecraft.network.chat.Component tip = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.rankx.points", pts, target);
                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, tip, mouseX, mouseY);
                }
                sY += 17;
                // Challenge list: one line per challenge
                String headerFont = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.rankx.challenges").getString();
                List<com.jalnevex.araxers_bestiary.data.RankXConfig.Challenge> chList2 = rxForToggle.getChallenges();
                if (!chList2.isEmpty()) {
                    guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, headerFont, statsX, sY, 0x000000, false);
                    sY += 10;
                    int contentStartY = sY;
                    int itemStride = 10; // row height
                    // Between 1 and 6 rows. 9 challenges show 6 with maxScroll 3; 4 challenges
                    // show all 4 with no scrollbar.
                    int visibleItems = Math.max(1, Math.min(6, chList2.size()));

                    // Clamp scroll offset by visible rows
                    int maxScroll = Math.max(0, chList2.size() - visibleItems);
                    // The stored offset may exceed the current list, so it is pulled into [0,
                    // maxScroll] on every render.
                    if (rankXScrollOffset > maxScroll) {
                        rankXScrollOffset = maxScroll;
                    }
                    if (rankXScrollOffset < 0) {
                        rankXScrollOffset = 0;
                    }

                    Map<String, Integer> prog2 = ClientProgressionData.getRankXChallengeProgress(toggleEt);
                    int startIdx = Math.min(rankXScrollOffset, Math.max(0, chList2.size() - visibleItems));
                    int endIdx = Math.min(startIdx + visibleItems, chList2.size());
                    int chY = contentStartY;
                    for (int i = startIdx; i < endIdx; i++) {
                        com.jalnevex.araxers_bestiary.data.RankXConfig.Challenge ch = chList2.get(i);
                        int val = prog2.getOrDefault(ch.id(), 0);
                        String baseId = ch.id();
                        String key = "screen.araxers_bestiary.rankx.challenge." + baseId;
                        String translated = net.minecraft.network.chat.Component.m_237115_(key).getString();
                        // A result equal to or containing the key counts as untranslated and gets
                        // a fallback name.
                        if (translated.equals(key) || translated.contains(key)) {
                            // "elite_streak_5" uses the shared elite_streak text with 5, or "Elite
                            // streak 5" if that key is untranslated too. A non-numeric tail such
                            // as "elite_streak_x" becomes "elite streak x". Other ids just swap
                            // underscores for spaces.
                            if (baseId.startsWith("elite_streak_")) {
                                try {
                                    int n = Integer.parseInt(baseId.substring("elite_streak_".length()));
                                    String fmt = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.rankx.challenge.elite_streak", n).getString();
                                    if (!fmt.equals("screen.araxers_bestiary.rankx.challenge.elite_streak") && !fmt.contains("screen.araxers_bestiary.rankx.challenge.elite_streak")) {
                                        translated = fmt;
                                    } else {
                                        translated = "Elite streak " + n;
                                    }
                                } catch (NumberFormatException e) {
                                    translated = baseId.replace('_', ' ');
                                }
                            } else {
                                translated = baseId.replace('_', ' ');
                            }
                        }
                        String rowText = net.minecraft.network.chat.Component.m_237110_(
                                "screen.araxers_bestiary.rankx.challenge.line",
                                translated, val, ch.cap(), ch.points()
                        ).getString();

                        int sbwForClip = 6;
                        boolean hasSbForClip = chList2.size() > visibleItems;
                        // The text clip leaves 11 px on the right (6 bar + 5 margin) only when the
                        // scrollbar is drawn, otherwise 6 px.
                        int rightLimit = this.x + this.width - (hasSbForClip ? sbwForClip + 5 : 6);
                        int clipW = Math.max(1, rightLimit - statsX - 2);
                        drawMarqueeText(guiGraphics, rowText, statsX, chY, 0x000000, clipW);
                        chY += itemStride;
                    }

                    if (chList2.size() > visibleItems) {
                        // Scrollbar geometry
                        int sbw = 6; // bar width
                        // 5 px from the right edge, inside the 11 px the row text leaves free.
                        int sbx = this.x + this.width - sbw - 5; // right margin 5px
                        int sby = contentStartY; // flush with first row
                        int sbh = visibleItems * itemStride; // height equals visible rows only

                        // Background of the bar: stretch to sbh rather than full texture height
                        guiGraphics.m_280163_(TEXTURE, sbx, sby, 180, 160, sbw, sbh, 512, 512);

                        float vr = (float)visibleItems / chList2.size();
                        int minThumb = 15; // minimum thumb height
                        // Thumb height follows the visible fraction but never drops under 15 px. 6
                        // of 9 rows over 60 px gives 40; 6 of 30 gives 12, raised to 15.
                        int sbhThumb = Math.max((int)(sbh * vr), minThumb);
                        // Runs from 0 to 1 over the scroll range. With 9 rows and startIdx 3 it is
                        // 1, placing a 40 px thumb at sby + 20.
                        float prr = (float)startIdx / Math.max(1, chList2.size() - visibleItems);
                        int thumbY = sby + (int)((sbh - sbhThumb) * prr);
                        boolean thumbHover = mouseX >= sbx && mouseX <= sbx + sbw && mouseY >= thumbY && mouseY <= thumbY + sbhThumb;
                        // ARGB with full alpha; lighter while dragging or hovered.
                        int thumbColor = (isDraggingRankX || thumbHover) ? 0xFFF6ECD1 : 0xFFE4C573;
                        guiGraphics.m_280509_(sbx, thumbY, sbx + sbw, thumbY + sbhThumb, thumbColor);
                    }
                }
                // The Rank X view ends here, so the top bar, health, damage and advanced rows are
                // not drawn while it is shown.
                return;
            }

            // Top bar: Rank X points from rank S on, otherwise ES points toward the next rank
            if (monster.entityType() != null) {
                EntityAttributes attrsTopBar = BestiaryAttributeManager.getAttributesForEntity(monster.entityType());
                RankXConfig rxTopBar = attrsTopBar != null ? attrsTopBar.rankX() : null;
                // Same test as rxEligible, repeated so the Rank X bar appears from rank S on even
                // while the attribute list is shown.
                if (rxTopBar != null && Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)
                        && RankUtils.compareRanks(ClientProgressionData.getRank(monster.entityType()), "S") >= 0) {
                    int pts = ClientProgressionData.getRankXPoints(monster.entityType());
                    int target = Math.max(1, rxTopBar.getTarget());
                    int barX = this.x + 6;
                    int barY = this.y;
                    int barWidth = Math.max(1, this.width - 12);
                    float progress = Math.min(1F, (float) pts / (float) target);
                    int rxBarColor = 0xDD2222;
                    drawVillagerProgressBarStretched(guiGraphics, barX, barY, barWidth, progress, rxBarColor);

                    // Challenge icons are spread evenly along the bar
                    List<RankXConfig.Challenge> chList = rxTopBar.getChallenges();
                    int nIcons = chList != null ? chList.size() : 0;
                    boolean hasIcons = chList != null && !chList.isEmpty() && monster.entityType() != null;
                    int iconSize = 16;
                    int pad = 8;
                    int avail = Math.max(1, barWidth - pad * 2);
                    // The padded width is split into nIcons + 1 equal gaps. barWidth 128 gives
                    // avail 112; with 3 challenges the step is 28 and the centres sit at barX +
                    // 36, + 64 and + 92.
                    double step = hasIcons ? (double) avail / (nIcons + 1) : 0.0;
                    // (16 - 5) / 2 = 5, so iconY = barY - 6 and the 16 px icon straddles the 5 px
                    // bar.
                    int iconY = barY - (iconSize - 5) / 2 - 1;
                    boolean overAnyIcon = false;
                    if (hasIcons) {
                        for (int i = 0; i < nIcons; i++) {
                            // Must match the centre formula in the drawing loop below, or the
                            // hover boxes drift away from the drawn icons.
                            int iconCenterX = barX + pad + (int) Math.round(step * (i + 1));
                            int iconX = iconCenterX - iconSize / 2;
                            if (mouseX >= iconX && mouseX <= iconX + iconSize && mouseY >= iconY && mouseY <= iconY + iconSize) {
                                overAnyIcon = true;
                                break;
                            }
                        }
                    }
                    boolean hoveringBar = mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + 5;
                    // Percentage is only drawn when no icons cover the bar
                    if (!hoveringBar && !hasIcons) {
                        int percent = Math.round(progress * 100);
                        String pctText = percent + "%";
                        int twPct = BestiaryScreen.this.f_96547_.m_92895_(pctText);
                        int pctX = barX + (barWidth - twPct) / 2;
                        int pctY = barY + (5 - BestiaryScreen.this.f_96547_.f_92710_) / 2;
                        int black = 0x000000;
                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dy = -1; dy <= 1; dy++) {
                                if (dx == 0 && dy == 0) continue;
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, pctText, pctX + dx, pctY + dy, black, false);
                            }
                        }
                        guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, pctText, pctX, pctY, rxBarColor, false);
                    }
                    String currentRank = ClientProgressionData.getRank(monster.entityType());
                    boolean isX = RankUtils.compareRanks(currentRank, "X") >= 0;
                    // overAnyIcon comes from the hit test above, so the bar tooltip and an icon
                    // tooltip never show together; the icon wins.
                    if (hoveringBar && !overAnyIcon) {
                        Math.round(progress * 100.0F);
                        List<Component> tooltipLines = new ArrayList<>();
                        tooltipLines.add(Component.m_237110_("screen.araxers_bestiary.rankx.points", pts, target));
                        // Full bar but not yet X: show the remaining waiting days
                        if (progress >= 1.0F && !isX) {
                            RankXConfig.GateConfig gates = rxTopBar.getGates();
                            int needDays = gates != null ? gates.getMinDaysSinceS() : 0;
                            int haveDays = ClientProgressionData.getRankXDaysSinceS(monster.entityType());
                            int remDays = Math.max(0, needDays - Math.max(0, haveDays));
                            if (remDays > 0) {
                                String key = remDays == 1 ? "screen.araxers_bestiary.rankx.locked_days_remaining.one"
                                        : "screen.araxers_bestiary.rankx.locked_days_remaining.other";
                                tooltipLines.add(Component.m_237110_(key, remDays));
                            }
                        }
                        guiGraphics.m_280677_(BestiaryScreen.this.f_96547_, tooltipLines, Optional.empty(), mouseX, mouseY);
                    }
                    if (hasIcons) {
                        Map<String, Integer> prog = ClientProgressionData.getRankXChallengeProgress(monster.entityType());
                        boolean tooltipShown = false;
                        for (int i = 0; i < nIcons; i++) {
                            RankXConfig.Challenge ch = chList.get(i);
                            String chId = ch.id();
                            ItemStack stack = iconForChallengeId(chId);
                            // Same centre as the hit test above.
                            int iconCenterX = barX + pad + (int) Math.round(step * (i + 1));
                            int iconX = iconCenterX - iconSize / 2;
                            guiGraphics.m_280480_(stack, iconX, iconY);
                            // Only the first hovered icon shows a tooltip
                            if (!tooltipShown && mouseX >= iconX && mouseX <= iconX + iconSize && mouseY >= iconY && mouseY <= iconY + iconSize) {
                                int val = prog.getOrDefault(chId, 0);
                                String name = localizeChallengeName(chId);
                                List<Component> tip = new ArrayList<>();
                                tip.add(Component.m_237113_(name));
                                tip.add(Component.m_237110_("screen.araxers_bestiary.rankx.challenge.progress_only", val, ch.cap(), ch.points()));
                                guiGraphics.m_280677_(BestiaryScreen.this.f_96547_, tip, Optional.empty(), mouseX, mouseY);
                                tooltipShown = true;
                            }
                        }
                    }
                }
                if (Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType)) {
                    String rank = ClientProgressionData.getRank(monster.entityType());
                    // Only below S. The Rank X bar needs S or higher, so at most one of the two
                    // bars fills the strip at this.y.
                    if (RankUtils.compareRanks(rank, "S") < 0) {
                        int esTh = ClientProgressionData.getESThreshold(monster.entityType());
                        // Fall back to the configured threshold when none is known yet
                        if (esTh <= 0 && monster.entityType() != null) {
                            try {
                                // A null or empty rank is looked up as "E".
                                String fromRank = (rank == null || rank.isEmpty()) ? "E" : rank;
                                if (fromRank.equals("") || fromRank.equals("")) fromRank = "E";
                                if ("points".equalsIgnoreCase(BestiaryAttributeManager.getEffectiveESMode(monster.entityType()))) {
                                    esTh = BestiaryAttributeManager.getEffectiveESThreshold(monster.entityType(), fromRank);
                                }
                            } catch (Exception ignored) {}
                        }
                        if (esTh > 0) {
                            int esPoints = ClientProgressionData.getESPoints(monster.entityType());
                            int barX = this.x + 6;
                            int barY = this.y;
                            int barWidth = Math.max(1, this.width - 12);
                            // esTh is positive here. The cap makes surplus points read 100%, e.g.
                            // 30 of 20.
                            float progress = Math.min(1F, esTh > 0 ? (float) esPoints / (float) esTh : 0F);
                            drawVillagerProgressBarStretched(guiGraphics, barX, barY, barWidth, progress);
                            boolean hoveringBar = (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + 5);
                            // ES percentage overlay (center, black outline)
                            if (!hoveringBar) {
                                int percentES = Math.round(progress * 100);
                                String esText = percentES + "%";
                                int twES = BestiaryScreen.this.f_96547_.m_92895_(esText);
                                int pctX = barX + (barWidth - twES) / 2;
                                int pctY = barY + (5 - BestiaryScreen.this.f_96547_.f_92710_) / 2;
                                int black = 0x000000;
                                for (int dx = -1; dx <= 1; dx++) {
                                    for (int dy = -1; dy <= 1; dy++) {
                                        if (dx == 0 && dy == 0) continue;
                                        guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, esText, pctX + dx, pctY + dy, black, false);
                                    }
                                }
                                int esTextColor = 0x55FF55;
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, esText, pctX, pctY, esTextColor, false);
                            }
                            if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + 5) {
                                // A null or empty rank is shown as "E", and the next rank is taken
                                // from that.
                                String r = rank != null && !rank.isEmpty() ? rank : "E";
                                if (r.equals("") || r.equals("")) r = "E";
                                String nextRank = RankUtils.getNextRank(r);
                                Component esTooltip = Component.m_237110_("screen.araxers_bestiary.rank.tooltip", r, nextRank, esPoints, esTh);
                                guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, esTooltip, mouseX, mouseY);
                            }
                        }
                    }
                }
            }

            // Health
            int health = monster.health();
            int textY = statsY;
            net.minecraft.network.chat.Component healthText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.health", "");
            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, healthText.getString(), statsX, textY, 0x000000, false);
            
            // Calculate text width for hearts positioning
            int textWidth = BestiaryScreen.this.f_96547_.m_92895_(healthText.getString());
            
            if (health <= 20) {
                // Show hearts for health <= 20
                int heartSize = 9;
                int heartSpacing = 1;
                ResourceLocation heartsTexture = ResourceLocation.m_135820_("minecraft:textures/gui/icons.png");
                
                // Two health per heart: health 7 gives 3 full and one half. Ten slots cover 20;
                // anything above is shown as a number.
                int fullHearts = health / 2;
                boolean hasHalfHeart = (health % 2) == 1;
                
                // Calculate hearts area bounds for tooltip detection
                int heartsStartX = statsX + textWidth;
                // Ten slots of 10 px make a 100 px hover area, whatever the number of filled
                // hearts.
                int heartsWidth = 10 * (heartSize + heartSpacing);
                int heartsEndX = heartsStartX + heartsWidth;
                
                // Draw empty hearts (background)
                for (int i = 0; i < 10; i++) {
                    int heartX = statsX + textWidth + i * (heartSize + heartSpacing);
                    guiGraphics.m_280163_(heartsTexture, heartX, textY, 16, 0, heartSize, heartSize, 256, 256);
                }
                
                // Draw full hearts
                for (int i = 0; i < fullHearts; i++) {
                    int heartX = statsX + textWidth + i * (heartSize + heartSpacing);
                    guiGraphics.m_280163_(heartsTexture, heartX, textY, 52, 0, heartSize, heartSize, 256, 256);
                }
                
                // Draw half heart if needed
                if (hasHalfHeart) {
                    int heartX = statsX + textWidth + fullHearts * (heartSize + heartSpacing);
                    guiGraphics.m_280163_(heartsTexture, heartX, textY, 61, 0, heartSize, heartSize, 256, 256);
                }
                
                // Add tooltip for hearts
                if (mouseX >= heartsStartX && mouseX <= heartsEndX && mouseY >= textY && mouseY <= textY + heartSize) {
                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.tooltip.health", health), mouseX, mouseY);
                }
            } else {
                // Show numeric value for health > 20
                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, String.valueOf(health), statsX + textWidth, textY, 0x000000, false);
            }
            
            net.minecraft.network.chat.Component damageText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.damage", monster.damage());
            int leftDmg = statsX;
            int sbwDmg = 6;
            // Leaves the same 8 px strip free as the advanced rows.
            int rightLimitDmg = this.x + this.width - sbwDmg - 2;
            int clipWDmg = Math.max(1, rightLimitDmg - leftDmg - 2);
            drawMarqueeText(guiGraphics, damageText.getString(), leftDmg, statsY + 15, 0x000000, clipWDmg);

            net.minecraft.world.entity.EntityType<?> selectedEntityType = monster.entityType();
            // Advanced attributes are locked only while the progression system is enabled
            boolean allowAdv = !Config.enableProgressionSystem || (selectedEntityType != null && ClientProgressionData.shouldShowAdvancedAttributes(selectedEntityType));
            if (!allowAdv) {
                int leftAdv = statsX;
                int sbwAdv = 6;
                int rightLimitAdv = this.x + this.width - sbwAdv - 2;
                int clipWAdv = Math.max(1, rightLimitAdv - leftAdv - 2);
                String locked = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.advanced_locked").getString();
                drawMarqueeText(guiGraphics, locked, statsX, statsY + 30, 0xFF0000, clipWAdv);
                String need;
                // "kills" asks for a defeat count; any other progression type asks for a rank.
                if ("kills".equals(Config.progressionSystemType)) {
                    need = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.need_defeats", Config.advancedAttributesThreshold).getString();
                } else {
                    need = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.need_rank", Config.advancedAttributesRank).getString();
                }
                drawMarqueeText(guiGraphics, need, statsX, statsY + 45, 0xFF0000, clipWAdv);
            } else if (!showRankXInsteadOfAttributes) {
                // Build ordered list of rows
                List<AdvRowType> rows = buildAdvancedRows(monster);

                // Always compute live attribute values (follow range, attack knockback, flying speed, attack speed)
                LiveAttrs live = getLiveAttrsFor(selectedEntityType);

                // Pull live attr values (nullable if absent)
                Double followRange = live != null ? live.followRange : null;
                Double attackKB = live != null ? live.attackKnockback : null;
                Double flyingSpeed = live != null ? live.flyingSpeed : null;
                Double attackSpeedVal = live != null ? live.attackSpeed : null;

                // Render with vertical scroll
                int lineStep = 15;
                int startY = statsY + 30;
                int maxVisible = 5; // Limit visible attributes to 5
                int visibleCount = maxVisible;
                int listHeight = lineStep * maxVisible; // Height for exactly 5 attributes
                int totalRows = rows.size();

                // Clamp scroll offset
                int maxScroll = Math.max(0, totalRows - maxVisible);
                if (advAttrScrollOffset > maxScroll) {
                    advAttrScrollOffset = maxScroll;
                }
                if (advAttrScrollOffset < 0) {
                    advAttrScrollOffset = 0;
                }

                // Calculate visible rows range - ensure we don't show a partial row
                int startIdx = Math.min(advAttrScrollOffset, Math.max(0, maxScroll));
                int endIdx = Math.min(startIdx + visibleCount, totalRows);

                // Render visible rows directly without clipping
                int rowY = startY;
                
                // Pre-compute icons texture for armor/toughness icons within loops
                ResourceLocation heartsTexture = ResourceLocation.m_135820_("minecraft:textures/gui/icons.png");
                // Clip width for text rows so content never overlaps the scrollbar
                int sbwDyn = 6;
                int rightLimitDyn = this.x + this.width - sbwDyn - 2; // absolute screen X allowed
                // Always leaves the 8 px scrollbar strip free, even when the list does not scroll.
                int clipWidthStem = Math.max(1, rightLimitDyn - statsX - 2);
                for (int i = startIdx; i < endIdx; i++) {
                    AdvRowType rt = rows.get(i);
                    switch (rt) {
                        case KNOCKBACK -> {
                            float kb = monster.knockbackResistance() * 100.0f; // Convert to percentage
                            net.minecraft.network.chat.Component knockbackText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.knockback_resistance", kb);
                            drawMarqueeText(guiGraphics, knockbackText.getString(), statsX, rowY, 0x000000, clipWidthStem);
                        }
                        case ARMOR -> {
                            int armor = monster.armor();
                            net.minecraft.network.chat.Component armorLabel = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.armor", "");
                            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, armorLabel.getString(), statsX, rowY, 0x000000, false);
                            int textW = BestiaryScreen.this.f_96547_.m_92895_(armorLabel.getString());
                            // Same layout as hearts, two armor points per icon: armor 13 gives 6
                            // full icons and one half.
                            if (armor <= 20) {
                                int iconSize = 9;
                                int iconSpacing = 1;
                                int total = 10;
                                int fullIcons = armor / 2;
                                boolean half = (armor % 2) == 1;
                                int iconsStartX = statsX + textW;
                                // Empty icons (UV 16,9)
                                for (int k = 0; k < total; k++) {
                                    int x = iconsStartX + k * (iconSize + iconSpacing);
                                    guiGraphics.m_280163_(heartsTexture, x, rowY, 16, 9, iconSize, iconSize, 256, 256);
                                }
                                // Full icons (UV 34,9)
                                for (int k = 0; k < fullIcons; k++) {
                                    int x = iconsStartX + k * (iconSize + iconSpacing);
                                    guiGraphics.m_280163_(heartsTexture, x, rowY, 34, 9, iconSize, iconSize, 256, 256);
                                }
                                // Half icon (UV 25,9)
                                if (half) {
                                    int x = iconsStartX + fullIcons * (iconSize + iconSpacing);
                                    guiGraphics.m_280163_(heartsTexture, x, rowY, 25, 9, iconSize, iconSize, 256, 256);
                                }
                                // Tooltip
                                int hsx = iconsStartX;
                                int hw = total * (iconSize + iconSpacing);
                                if (mouseX >= hsx && mouseX <= hsx + hw && mouseY >= rowY && mouseY <= rowY + iconSize) {
                                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.tooltip.armor", armor), mouseX, mouseY);
                                }
                            } else {
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, String.valueOf(armor), statsX + textW, rowY, 0x000000, false);
                            }
                        }
                        case TOUGHNESS -> {
                            float tough = monster.armorToughness();
                            // Half-points are truncated, so 2.5 and 2.7 both give 5, which is 2
                            // full icons and a half. The tooltip shows the unrounded value.
                            int toughHalf = (int) (tough * 2); // half-points
                            net.minecraft.network.chat.Component toughLabel = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.toughness", "");
                            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, toughLabel.getString(), statsX, rowY, 0x000000, false);
                            int textWidth2 = BestiaryScreen.this.f_96547_.m_92895_(toughLabel.getString());
                            // Above 20 half-points (toughness over 10) the value is shown as a
                            // number with one decimal.
                            if (toughHalf <= 20) {
                                int iconSize = 9;
                                int iconSpacing = 1;
                                int total = 10;
                                int fullIcons = toughHalf / 2;
                                boolean half = (toughHalf % 2) == 1;
                                int iconsStartX2 = statsX + textWidth2;
                                // Empty base (16,9)
                                for (int k = 0; k < total; k++) {
                                    int x = iconsStartX2 + k * (iconSize + iconSpacing);
                                    guiGraphics.m_280163_(heartsTexture, x, rowY, 16, 9, iconSize, iconSize, 256, 256);
                                }
                                // Apply cyan tint for toughness
                                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.0f, 1.0f, 1.0f, 1.0f);
                                // Full (34,9)
                                for (int k = 0; k < fullIcons; k++) {
                                    int x = iconsStartX2 + k * (iconSize + iconSpacing);
                                    guiGraphics.m_280163_(heartsTexture, x, rowY, 34, 9, iconSize, iconSize, 256, 256);
                                }
                                // Half (25,9)
                                if (half) {
                                    int x = iconsStartX2 + fullIcons * (iconSize + iconSpacing);
                                    guiGraphics.m_280163_(heartsTexture, x, rowY, 25, 9, iconSize, iconSize, 256, 256);
                                }
                                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                                // Tooltip
                                int tsx = iconsStartX2;
                                int tw = total * (iconSize + iconSpacing);
                                if (mouseX >= tsx && mouseX <= tsx + tw && mouseY >= rowY && mouseY <= rowY + iconSize) {
                                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.tooltip.toughness", tough), mouseX, mouseY);
                                }
                            } else {
                                // Fallback numeric shown in the same line (no icons)
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, String.format("%.1f", tough), statsX + textWidth2, rowY, 0x000000, false);
                            }
                        }
                        case MOVEMENT -> {
                            float spd = monster.movementSpeed();
                            String label;
                            // Bands include their upper bound: 0.25 is slow, 0.3 normal, 1.5 very
                            // fast, above 1.5 lightning. Only exactly 0 is "none"; a negative
                            // value lands in slow.
                            if (spd == 0.0f) {
                                label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.none").getString();
                            } else if (spd <= 0.25f) {
                                label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_slow").getString();
                            } else if (spd <= 0.5f) {
                                label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_normal").getString();
                            } else if (spd <= 1.0f) {
                                label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_fast").getString();
                            } else if (spd <= 1.5f) {
                                label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_very_fast").getString();
                            } else {
                                label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_lightning").getString();
                            }
                            net.minecraft.network.chat.Component moveText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.movement_speed", label);
                            drawMarqueeText(guiGraphics, moveText.getString(), statsX, rowY, 0x000000, clipWidthStem);
                            int tw = BestiaryScreen.this.f_96547_.m_92895_(moveText.getString());
                            if (mouseX >= statsX && mouseX <= statsX + tw && mouseY >= rowY && mouseY <= rowY + BestiaryScreen.this.f_96547_.f_92710_) {
                                guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.tooltip.speed", spd), mouseX, mouseY);
                            }
                        }
                        case EXPERIENCE -> {
                            int exp = monster.experience();
                            net.minecraft.network.chat.Component expLabel = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.experience", "");
                            guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, expLabel.getString(), statsX, rowY, 0x000000, false);
                            int expTextWidth = BestiaryScreen.this.f_96547_.m_92895_(expLabel.getString());
                            // 0 shows "none", 1 to 10 draw one orb per point, and more than 10 is
                            // shown as a number.
                            if (exp == 0) {
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.none").getString(), statsX + expTextWidth, rowY, 0x000000, false);
                            } else if (exp <= 10) {
                                int orbSize = 8;
                                int orbSpacing = 1;
                                ResourceLocation expTexture = ResourceLocation.m_135820_("minecraft:textures/entity/experience_orb.png");
                                int expsX = statsX + expTextWidth;
                                // The hover width covers only the drawn orbs: 4 points give 36 px.
                                int expsWidth = exp * (orbSize + orbSpacing);
                                // Green tint for the orbs
                                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.0f, 1.0f, 0.0f, 1.0f);
                                for (int k = 0; k < exp; k++) {
                                    int x = expsX + k * (orbSize + orbSpacing);
                                    // One 8x8 frame of the 32x32 orb sprite sheet
                                    guiGraphics.m_280163_(expTexture, x, rowY, 8, 8, orbSize, orbSize, 32, 32);
                                }
                                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                                if (mouseX >= expsX && mouseX <= expsX + expsWidth && mouseY >= rowY && mouseY <= rowY + orbSize) {
                                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.tooltip.experience", exp), mouseX, mouseY);
                                }
                            } else {
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.xp_value", exp).getString(), statsX + expTextWidth, rowY, 0x000000, false);
                            }
                        }
                        case FOLLOW_RANGE -> {
                            // A null live value leaves the row blank, but it still takes its 15 px
                            // slot because rowY advances for every row.
                            if (followRange != null) {
                                net.minecraft.network.chat.Component followText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.follow_range", String.format("%.2f", followRange));
                                drawMarqueeText(guiGraphics, followText.getString(), statsX, rowY, 0x000000, clipWidthStem);
                            }
                        }
                        case ATTACK_KNOCKBACK -> {
                            if (attackKB != null) {
                                net.minecraft.network.chat.Component akbText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.attack_knockback", String.format("%.2f", attackKB));
                                drawMarqueeText(guiGraphics, akbText.getString(), statsX, rowY, 0x000000, clipWidthStem);
                            }
                        }
                        case FLY_SPEED -> {
                            if (flyingSpeed != null) {
                                // Same bands as movement speed, so walking and flying labels
                                // compare directly.
                                float spd = flyingSpeed.floatValue();
                                String label;
                                if (spd == 0.0f) {
                                    label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.none").getString();
                                } else if (spd <= 0.25f) {
                                    label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_slow").getString();
                                } else if (spd <= 0.5f) {
                                    label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_normal").getString();
                                } else if (spd <= 1.0f) {
                                    label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_fast").getString();
                                } else if (spd <= 1.5f) {
                                    label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_very_fast").getString();
                                } else {
                                    label = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.speed_lightning").getString();
                                }
                                net.minecraft.network.chat.Component moveText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.fly_speed", label);
                                drawMarqueeText(guiGraphics, moveText.getString(), statsX, rowY, 0x000000, clipWidthStem);
                                int tw = BestiaryScreen.this.f_96547_.m_92895_(moveText.getString());
                                if (mouseX >= statsX && mouseX <= statsX + tw && mouseY >= rowY && mouseY <= rowY + BestiaryScreen.this.f_96547_.f_92710_) {
                                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.tooltip.speed", spd), mouseX, mouseY);
                                }
                            }
                        }
                        case ATTACK_SPEED -> {
                            if (attackSpeedVal != null) {
                                net.minecraft.network.chat.Component asText = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.attack_speed", String.format("%.2f", attackSpeedVal));
                                drawMarqueeText(guiGraphics, asText.getString(), statsX, rowY, 0x000000, clipWidthStem);
                            }
                        }
                        case TAMING -> {
                            String tamableText = monster.tamable() ?
                                net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.yes").getString() :
                                net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.no").getString();
                            net.minecraft.network.chat.Component tamableComp = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.tamable", tamableText);
                            drawMarqueeText(guiGraphics, tamableComp.getString(), statsX, rowY, 0x000000, clipWidthStem);
                        }
                        case TAMING_ITEMS -> {
                            if (monster.tamable() && monster.tamingItems() != null && !monster.tamingItems().isEmpty()) {
                                String tamingItemsLabel = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.taming_items").getString();
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, tamingItemsLabel, statsX, rowY, 0x000000, false);
                            }
                        }
                        case TAMING_ITEMS_ICONS -> {
                            if (monster.tamable() && monster.tamingItems() != null && !monster.tamingItems().isEmpty()) {
                                int maxContent = rightLimitDyn - statsX;
                                drawMarqueeItems(guiGraphics, monster.tamingItems(), statsX, rowY, mouseX, mouseY, maxContent);
                            }
                        }
                        case BREEDING -> {
                            String breedableText = monster.breedable() ?
                                net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.yes").getString() :
                                net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.no").getString();
                            net.minecraft.network.chat.Component breedableComp = net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.stats.breedable", breedableText);
                            drawMarqueeText(guiGraphics, breedableComp.getString(), statsX, rowY, 0x000000, clipWidthStem);
                        }
                        case BREEDING_ITEMS -> {
                            if (monster.breedable() && monster.breedingItems() != null && !monster.breedingItems().isEmpty()) {
                                // Label (without icons) to mirror TAMING_ITEMS behavior
                                String breedingItemsLabel = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.stats.breeding_items").getString();
                                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, breedingItemsLabel, statsX, rowY, 0x000000, false);
                            }
                        }
                        case BREEDING_ITEMS_ICONS -> {
                            if (monster.breedable() && monster.breedingItems() != null && !monster.breedingItems().isEmpty()) {
                                int maxContent = rightLimitDyn - statsX;
                                drawMarqueeItems(guiGraphics, monster.breedingItems(), statsX, rowY, mouseX, mouseY, maxContent);
                            }
                        }
                    }
                    rowY += lineStep;
                }

                // Draw vertical scrollbar for Advanced Attributes if list is scrollable
                if (totalRows > maxVisible) {
                    int sbw = 6; // bar width
                    // 2 px margin, matching the 8 px the row clip leaves free.
                    int sbx = this.x + this.width - sbw - 2; // small margin
                    // Background
                    guiGraphics.m_280163_(TEXTURE, sbx, startY, 180, 160, sbw, listHeight, 512, 512);
                    float vp = (float)visibleCount / totalRows;
                    int minThumb = 15;
                    // 12 rows give 75 * 5 / 12 = 31 px; pr = offset / 7, so offset 7 puts the
                    // thumb at startY + 44.
                    int sbh = Math.max((int)(listHeight * vp), minThumb);
                    float pr = (float)advAttrScrollOffset / Math.max(1, totalRows - visibleCount);
                    int thumbY = startY + (int)((listHeight - sbh) * pr);
                    boolean thumbHover = mouseX >= sbx && mouseX <= sbx + sbw && mouseY >= thumbY && mouseY <= thumbY + sbh;
                    int thumbColor = (isDraggingAdvAttr || thumbHover) ? 0xFFF6ECD1 : 0xFFE4C573;
                    guiGraphics.m_280509_(sbx, thumbY, sbx + sbw, thumbY + sbh, thumbColor);
                }
            }

            if (monster.entityType() != null) {
                com.jalnevex.araxers_bestiary.data.EntityAttributes attrs = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(monster.entityType());
                com.jalnevex.araxers_bestiary.data.RankXConfig rx = attrs != null ? attrs.rankX() : null;
                if (rx != null && Config.enableProgressionSystem && "ranks".equals(Config.progressionSystemType) && rxEligible) {
                }
            }
        }
        
        private void renderLocationsTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int statsX, int statsY, int killCount) {
            // The tab counts as locked when progression is on and the entity type is missing or
            // not yet unlocked. The requirement shows a defeat count when the type is "kills" and
            // a rank otherwise.
            if (Config.enableProgressionSystem && 
                (monster.entityType() == null || !ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                int locRightBound = x + width - 6;
                int locClipWidth = Math.max(1, locRightBound - statsX - 2);
                String spawnLocked = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.spawn.locked").getString();
                BestiaryScreen.this.drawMarqueeText(guiGraphics, spawnLocked, statsX, statsY + 20, 0xFF0000, locClipWidth);
                String spawnNeed = "kills".equals(Config.progressionSystemType)
                    ? net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.spawn.need_defeats", Config.spawnLocationThreshold).getString()
                    : net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.spawn.need_rank", Config.spawnLocationRank).getString();
                BestiaryScreen.this.drawMarqueeText(guiGraphics, spawnNeed, statsX, statsY + 35, 0xFF0000, locClipWidth);
                return;
            }
            if (monster.spawnLocation().hasMultipleLocations()) {
                List<Component> locations = monster.spawnLocation().getAllLocations();
                
                // These row constants must match the ones in the click handler, or clicks on the
                // scrollbar stop lining up with what is drawn.
                int maxVisibleLocations = 7; 
                int rowHeight = 12;
                int rowGap = 2;
                int rowStride = rowHeight + rowGap; 
                // The offset is clamped so the last page is always full. With 10 locations and 7
                // visible, an offset of 5 gives start 3 and shows rows 3 to 9.
                int startIndex = Math.min(spawnLocationsScrollOffset, Math.max(0, locations.size() - maxVisibleLocations));
                int endIndex = Math.min(startIndex + maxVisibleLocations, locations.size());
                
                int scrollbarWidth = 6;
                int rightReserve = 20; 
                for (int i = startIndex; i < endIndex; i++) {
                    int locationY = statsY + (i - startIndex) * rowStride;

                    int rowX = statsX + 5;
                    int availableWidth = x + width - rowX;
                    int rowW = Math.max(1, availableWidth - rightReserve);
                    guiGraphics.m_280163_(TEXTURE, rowX, locationY, 0, 320, rowW, rowHeight, 512, 512);
                    
                    int textX = rowX + 6; 
                    int textY = locationY + 2; 
                    
                    String locText;
                    // Dotted keys are turned into a readable name. If there is a slash, the
                    // segment right after the first slash is used. Otherwise the segment after the
                    // last dot is used. For example, "x.y/dark_forest" becomes "Dark Forest".
                    // Strings with no dot are shown as they are.
                    if (locations.get(i).getString().contains(".")) {
                        String split;
                        if (locations.get(i).getString().contains("/")) {
                            split = locations.get(i).getString().split("/")[1];
                        } else {
                            String[] parts = locations.get(i).getString().split("\\.");
                            split = parts[parts.length - 1];
                        }
                        java.lang.StringBuilder displayName = new java.lang.StringBuilder();
                        // Each underscore becomes a space and capitalises the next character.
                        // Other characters keep their case, so "dark_FOREST" becomes "Dark
                        // FOREST".
                        boolean nextUpper = true;
                        for (char c : split.toCharArray()) {
                            if (c == '_') {
                                displayName.append(' ');
                                nextUpper = true;
                            } else {
                                displayName.append(nextUpper ? Character.toUpperCase(c) : c);
                                nextUpper = false;
                            }
                        }
                        locText = displayName.toString();
                    } else {
                        locText = locations.get(i).getString();
                    }
                    
                    // The text starts 6 px into the row and keeps a 2 px right margin. The width
                    // is at least 1 even when the panel is very narrow.
                    int clipWidth = Math.max(1, rowW - (textX - rowX) - 2);
                    drawSpawnLocationMarqueeText(guiGraphics, locText, textX, textY, 0x000000, clipWidth);
                }
                
                if (locations.size() > maxVisibleLocations) {
                    // This is x + width - 16. The click handler computes the same position, so the
                    // two must change together.
                    int scrollbarX = x + width - 6 - 10; 
                    int scrollbarHeight = maxVisibleLocations * rowStride; 
                    
                    guiGraphics.m_280163_(TEXTURE, scrollbarX, statsY, 180, 160, 6, scrollbarHeight, 512, 512);

                    // Example thumb geometry with 14 locations: the track is 7 * 14 = 98 px, the
                    // ratio is 0.5, and the thumb is 49 px. At the maximum offset of 7 the thumb
                    // sits at statsY + 49. The thumb is never shorter than 15 px.
                    float contentRatio = (float) maxVisibleLocations / locations.size();
                    int minThumbHeight = 15; 
                    int thumbHeight = Math.max((int) (scrollbarHeight * contentRatio), minThumbHeight);

                    // Math.max(1, ...) keeps the divisor positive. Inside this branch it is always
                    // at least 1 anyway.
                    float scrollRatio = (float) spawnLocationsScrollOffset / Math.max(1, locations.size() - maxVisibleLocations);
                    int thumbY = statsY + (int)((scrollbarHeight - thumbHeight) * scrollRatio);
                    
                    boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + 6 && 
                                                  mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                    int thumbColor = (isDragging || hoveringOverScrollbar) ? 0xFFF6ECD1 : 0xFFE4C573; 
                    guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + 6, thumbY + thumbHeight, thumbColor);
                }
            } else {
                int scrollbarWidth = 6;
                int rightReserve = 20;
                // A single location is drawn 20 px lower than the first row of the list.
                int locationY = statsY + 20;

                int rowX = statsX + 5;
                int availableWidth = x + width - rowX;
                int rowW = Math.max(1, availableWidth - rightReserve);
                int rowHeight = 12;
                guiGraphics.m_280163_(TEXTURE, rowX, locationY, 0, 320, rowW, rowHeight, 512, 512);
                
                String primary = monster.spawnLocation().getPrimaryLocation().getString();
                int textX = rowX + 6; 
                int textY = locationY + 2; 
                int clipWidth = Math.max(1, rowW - (textX - rowX) - 2);
                drawSpawnLocationMarqueeText(guiGraphics, primary, textX, textY, 0x000000, clipWidth);
            }
        }
        
        private void renderLootTab(GuiGraphics guiGraphics, int mouseX, int mouseY, int statsX, int statsY, int killCount) {
            // Empty loot returns before the progression check, so "no drops" is shown even for
            // locked monsters.
            if (monster.loot().isEmpty()) {
                guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, 
                    net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.loot.no_drops").getString(), 
                    statsX, 
                    statsY + 20, 
                    0x000000, 
                    false);
                return;
            }
            // Icons are always shown when progression is off. With progression on, a missing
            // entity type keeps them hidden.
            boolean showIcons = !Config.enableProgressionSystem ||
                (monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType()));
            if (!showIcons) {
                int lootRightBound = x + width - 6;
                int lootClipWidth = Math.max(1, lootRightBound - statsX - 2);
                String lootLocked = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.loot.locked").getString();
                BestiaryScreen.this.drawMarqueeText(guiGraphics, lootLocked, statsX, statsY + 20, 0xFF0000, lootClipWidth);
                String lootNeed = "kills".equals(Config.progressionSystemType)
                    ? net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.loot.need_defeats", Config.lootIconThreshold).getString()
                    : net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.loot.need_rank", Config.lootIconRank).getString();
                BestiaryScreen.this.drawMarqueeText(guiGraphics, lootNeed, statsX, statsY + 35, 0xFF0000, lootClipWidth);
                return;
            }
            int itemX = statsX;
            int itemY = statsY;
            int itemsPerRow = 5;
            int maxVisibleRows = 3;
            int maxVisibleItems = itemsPerRow * maxVisibleRows;
            boolean showDropChances = !Config.enableProgressionSystem ||
                (monster.entityType() != null && ClientProgressionData.shouldShowLootChances(monster.entityType()));
            // This is ceiling division into rows of 5: 11 items give 3 rows.
            int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;
            // The offset counts rows, not items. The start is clamped to size - 15, so at most the
            // final 15 entries appear when scrolled to the end.
            int startIndex = Math.min(lootItemsScrollOffset * itemsPerRow, Math.max(0, monster.loot().size() - maxVisibleItems));
            int endIndex = Math.min(startIndex + maxVisibleItems, monster.loot().size());
            for (int i = startIndex; i < endIndex; i++) {
                LootItemEntry lootEntry = monster.loot().get(i);
                int adjustedIndex = i - startIndex;
                int row = adjustedIndex / itemsPerRow;
                int col = adjustedIndex % itemsPerRow;
                int itemPosX = itemX + col * scaledItemSpacing;
                int itemPosY = itemY + row * scaledItemSpacing;
                guiGraphics.m_280163_(TEXTURE, itemPosX - 2, itemPosY - 2, 200, 200, 20, 20, 512, 512);
                guiGraphics.m_280480_(lootEntry.itemStack(), itemPosX, itemPosY);
                if (showDropChances) {
                    String dropChance = lootEntry.getDropChanceString();
                    int dropChanceWidth = BestiaryScreen.this.f_96547_.m_92895_(dropChance);
                    // This centres the drop-chance text under the 16 px icon. Text wider than 16
                    // px gets a negative offset and extends left of the icon.
                    guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, 
                        dropChance, 
                        itemPosX + (16 - dropChanceWidth) / 2, 
                        itemPosY + 16 + 3, 
                        0x000000, 
                        false);
                }
                // The hover test is half-open, so a cursor exactly at itemPosX + 16 belongs to the
                // next column.
                if (mouseX >= itemPosX && mouseX < itemPosX + 16 && mouseY >= itemPosY && mouseY < itemPosY + 16) {
                    // Tooltip: use the entry's display name, prefixed by the item name unless it already contains it.
                    String baseStr = "";
                    String dispStr = "";
                    // Name lookups are wrapped so that a failing entry still gets a tooltip.
                    // Either string falls back to "".
                    try { baseStr = lootEntry.itemStack().m_41786_().getString(); } catch (Exception ignored) {}
                    try { dispStr  = lootEntry.displayName() != null ? lootEntry.displayName().getString() : ""; } catch (Exception ignored) {}
                    if (dispStr == null) dispStr = "";
                    if (baseStr == null) baseStr = "";
                    // Trim accidental whitespace
                    baseStr = baseStr.trim();
                    dispStr = dispStr.trim();
                    Component tooltipComp;
                    if (dispStr.isEmpty()) {
                        tooltipComp = lootEntry.itemStack().m_41786_(); // fallback to vanilla tooltip
                    } else if (!baseStr.isEmpty() && dispStr.toLowerCase(Locale.ROOT).contains(baseStr.toLowerCase(Locale.ROOT))) {
                        // displayName already contains base - show as plain localized string
                        tooltipComp = Component.m_237113_(dispStr);
                    } else {
                        // Here the tooltip is the item name, a space, then the entry's display
                        // name.
                        tooltipComp = lootEntry.itemStack().m_41786_().m_6881_()
                            .m_130946_(" ")
                            .m_7220_(lootEntry.displayName());
                    }
                    guiGraphics.m_280557_(BestiaryScreen.this.f_96547_, tooltipComp, mouseX, mouseY);
                }
            }
            // The loot scrollbar appears only when there are more than 15 items, which is 5 per
            // row over 3 rows.
            if (monster.loot().size() > maxVisibleItems) {
                int scrollbarWidth = 6;
                int scrollbarX = x + width - scrollbarWidth - 5; 
                int scrollbarHeight = maxVisibleRows * scaledItemSpacing; 
                guiGraphics.m_280163_(TEXTURE, scrollbarX, statsY, 180, 160, scrollbarWidth, scrollbarHeight, 512, 512);
                
                // Thumb size and position are computed in rows. With 20 items there are 4 rows, so
                // the ratio is 3/4 and the maximum offset is 1.
                float contentRatio = (float) maxVisibleRows / totalRows;
                int minThumbHeight = 15; 
                int thumbHeight = Math.max((int) (scrollbarHeight * contentRatio), minThumbHeight);
                float scrollRatio = (float) lootItemsScrollOffset / Math.max(1, totalRows - maxVisibleRows);
                int thumbY = statsY + (int)((scrollbarHeight - thumbHeight) * scrollRatio);
                boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                                              mouseY >= thumbY && mouseY <= thumbY + thumbHeight;

                int thumbColor = (isDraggingLoot || hoveringOverScrollbar) ? 0xFFF6ECD1 : 0xFFE4C573;
                guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + scrollbarWidth, thumbY + thumbHeight, thumbColor);
            }
            if (Config.enableProgressionSystem && 
                (monster.entityType() == null || !ClientProgressionData.shouldShowLootChances(monster.entityType()))) {
                // The lock messages are placed relative to the bottom of the 3-row grid, at 13 and
                // 2 px above it plus the 10 px gap. This keeps them on the grid whatever the
                // spacing.
                int messageY = itemY + maxVisibleRows * scaledItemSpacing + 10;
                int dcRightBound = x + width - 6;
                int dcClipWidth = Math.max(1, dcRightBound - statsX - 2);
                String dcLocked = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.loot.drop_chances_locked").getString();
                BestiaryScreen.this.drawMarqueeText(guiGraphics, dcLocked, statsX, messageY - 23, 0xFF0000, dcClipWidth);
                String dcNeed = "kills".equals(Config.progressionSystemType)
                    ? net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.loot.need_defeats", Config.lootChanceThreshold).getString()
                    : net.minecraft.network.chat.Component.m_237110_("screen.araxers_bestiary.loot.need_rank", Config.lootChanceRank).getString();
                BestiaryScreen.this.drawMarqueeText(guiGraphics, dcNeed, statsX, messageY - 8, 0xFF0000, dcClipWidth);
            }
        }
                                
                /**
                 * Order of handling: rank X scrollbar, then the advanced-attribute scrollbar, then
                 * the locations or loot scrollbar. The first one hit consumes the click and
                 * returns true. A click that hits none returns false.
                 */
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    if (currentTab == TabType.ATTRIBUTES && monster != null && monster.entityType() != null) {
                        EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(monster.entityType());
                        RankXConfig rx = attrs != null ? attrs.rankX() : null;
                        if (rx != null && !rx.getChallenges().isEmpty() && showRankXInsteadOfAttributes) {
                            int statsY = this.y + 10;
                            int listY = statsY + 49;
                            int lineHeight = 10;
                            // Between 1 and 6 challenge rows are visible, and the scrollbar exists
                            // only when there are more than 6.
                            int visibleRows = Math.max(1, Math.min(6, rx.getChallenges().size()));
                            if (rx.getChallenges().size() > visibleRows) {
                                int scrollbarWidth = 6;
                                int scrollbarX = this.x + this.width - scrollbarWidth - 5;
                                int scrollbarHeight = visibleRows * lineHeight;
                                if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && mouseY >= listY && mouseY <= listY + scrollbarHeight) {
                                    this.isDraggingRankX = true;
                                    int minThumbHeight = 15;
                                    int thumbHeight = Math.max((int)(scrollbarHeight * ((float)visibleRows / rx.getChallenges().size())), minThumbHeight);
                                    // The click position along the track sets the offset directly.
                                    // The offset is clamped to [0, challenges - visibleRows].
                                    float ratio = (float)(mouseY - listY) / Math.max(1, scrollbarHeight - thumbHeight);
                                    int maxOffset = Math.max(0, rx.getChallenges().size() - visibleRows);
                                    this.rankXScrollOffset = Math.max(0, Math.min((int)(ratio * maxOffset), maxOffset));
                                    return true;
                                }
                            }
                        }
                    }
                    // Advanced attributes only take clicks when the rank X view is off and, with
                    // progression enabled, the attributes are unlocked.
                    if (currentTab == TabType.ATTRIBUTES && monster != null && monster.entityType() != null && !showRankXInsteadOfAttributes &&
                        (!Config.enableProgressionSystem || ClientProgressionData.shouldShowAdvancedAttributes(monster.entityType()))) {
                        int statsY = this.y + 10;
                        int listY = statsY + 30;
                        int lineHeight = 15;
                        int visibleRows = 5;
                        int areaHeight = visibleRows * lineHeight;
                        int scrollbarWidth = 6;
                        // The rows are rebuilt on every click just to count them. The scrollbar is
                        // hit-tested only when there are more than 5 rows.
                        java.util.List<AdvRowType> rowsPeek = buildAdvancedRows(monster);
                        int content = rowsPeek.size();
                        if (content > visibleRows) {
                            // This track sits at x + width - 8, which differs from the -5 used by
                            // the loot and rank X tracks.
                            int scrollbarX = this.x + this.width - scrollbarWidth - 2;
                            boolean withinTrack = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && mouseY >= listY && mouseY <= listY + areaHeight;
                            if (withinTrack) {
                                this.isDraggingAdvAttr = true;
                                int maxOffset = Math.max(0, content - visibleRows);
                                int minThumbHeight = 15;
                                int thumbHeight = Math.max((int)(areaHeight * ((float)visibleRows / content)), minThumbHeight);
                                float ratio = (float)(mouseY - listY) / Math.max(1, areaHeight - thumbHeight);
                                this.advAttrScrollOffset = Math.max(0, Math.min((int)(ratio * maxOffset), maxOffset));
                                return true;
                            }
                        }
                    }
                    if (currentTab == TabType.LOCATIONS && monster != null && monster.spawnLocation().hasMultipleLocations() &&
                        (!Config.enableProgressionSystem || ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                        List<Component> locations = monster.spawnLocation().getAllLocations();
                        
                        int maxVisibleLocations = 7;
                        int rowHeight = 12;
                        int rowGap = 2;
                        int rowStride = rowHeight + rowGap;
                        
                        if (locations.size() > maxVisibleLocations) {
                            int scrollbarWidth = 6;
                            int scrollbarX = this.x + this.width - scrollbarWidth - 10;
                            // Both hit tests assume the tab content starts at y + 10. This must
                            // equal the statsY that the render path draws with.
                            int statsY = this.y + 10;
                            int scrollbarHeight = maxVisibleLocations * rowStride;
                            
                            float contentRatio = (float) maxVisibleLocations / locations.size();
                            int minThumbHeight = 15;
                            int thumbHeight = Math.max((int) (scrollbarHeight * contentRatio), minThumbHeight);
                            float scrollRatio = (float) spawnLocationsScrollOffset / Math.max(1, locations.size() - maxVisibleLocations);
                            int thumbY = statsY + (int)((scrollbarHeight - thumbHeight) * scrollRatio);
                            
                            boolean clickedOnThumb = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                                                   mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                            boolean clickedOnTrack = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                                                   mouseY >= statsY && mouseY <= statsY + scrollbarHeight;
                            
                            // The thumb lies inside the track, so it is tested first. Grabbing the
                            // thumb only starts a drag. Clicking elsewhere on the track jumps
                            // there.
                            if (clickedOnThumb) {
                                isDragging = true;
                                return true;
                            } else if (clickedOnTrack) {
                                // Jump example with 14 locations: a click 49 px into the 98 px
                                // track gives 0.5 * 7 = 3.5, which truncates to offset 3.
                                float newScrollRatio = (float) (mouseY - statsY) / scrollbarHeight;
                                spawnLocationsScrollOffset = (int) (newScrollRatio * (locations.size() - maxVisibleLocations));
                                spawnLocationsScrollOffset = Math.max(0, Math.min(spawnLocationsScrollOffset, 
                                    locations.size() - maxVisibleLocations));
                                return true;
                            }
                        }
                    } else if (currentTab == TabType.LOOT && monster != null && !monster.loot().isEmpty() &&
                        (!Config.enableProgressionSystem || (monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType())))) {
                        int itemsPerRow = 5;
                        int maxVisibleRows = 3; 
                        int maxVisibleItems = itemsPerRow * maxVisibleRows; 
                        
                        int statsY = this.y + 10; 
                        
                        if (monster.loot().size() > maxVisibleItems) {
                            int scrollbarWidth = 6;
                            int scrollbarX = this.x + this.width - scrollbarWidth - 5; 
                            int scrollbarHeight = maxVisibleRows * scaledItemSpacing; 
                            
                            int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow; 
                            
                            float contentRatio = (float) maxVisibleRows / totalRows;
                            int minThumbHeight = 15; 
                            int thumbHeight = Math.max((int) (scrollbarHeight * contentRatio), minThumbHeight);
                            
                            float scrollRatio = (float) lootItemsScrollOffset / Math.max(1, totalRows - maxVisibleRows);
                            int thumbY = statsY + (int)((scrollbarHeight - thumbHeight) * scrollRatio);
                            
                            boolean clickedOnThumb = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                                                   mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                            boolean clickedOnTrack = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                                                   mouseY >= statsY && mouseY <= statsY + scrollbarHeight;
                            
                            if (clickedOnThumb) {
                                isDraggingLoot = true;
                                return true;
                            } else if (clickedOnTrack) {
                                float newScrollRatio = (float) (mouseY - statsY) / scrollbarHeight;
                                // This is the largest row offset, not a count of visible rows.
                                int totalVisibleRows = totalRows - maxVisibleRows; 
                                lootItemsScrollOffset = (int) (newScrollRatio * totalVisibleRows);
                                lootItemsScrollOffset = Math.max(0, Math.min(lootItemsScrollOffset, totalVisibleRows));
                                return true;
                            }
                        }
                    }
                    
                    return false;
                }
                
                @Override
                public boolean m_6348_(double mouseX, double mouseY, int button) {
                    // Releasing any button ends every drag, whichever scrollbar started it.
                    isDragging = false;
                    isDraggingLoot = false;
                    isDraggingRankX = false;
                    isDraggingAdvAttr = false;
                    return super.m_6348_(mouseX, mouseY, button);
                }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            // Spawn / loot dragging
            if (isDragging && currentTab == TabType.LOCATIONS && monster != null &&
                    monster.spawnLocation().hasMultipleLocations() &&
                    (!Config.enableProgressionSystem || ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                List<Component> all = monster.spawnLocation().getAllLocations();
                int maxVisibleLocations = 7;
                int lineHeight = 12;
                int gap = 2;
                int lineSpacing = lineHeight + gap;
                int contentY = y + 10;
                int scrollAreaHeight = maxVisibleLocations * lineSpacing;

                float scrollPercent;
                if (mouseY < contentY) scrollPercent = 0;
                else if (mouseY > contentY + scrollAreaHeight) scrollPercent = 1;
                else scrollPercent = (float) (mouseY - contentY) / (float) scrollAreaHeight;

                // Below seven locations this product is negative; the clamp on the next line pulls
                // it back to 0, so a drag never leaves a gap at the top.
                spawnLocationsScrollOffset = (int) (scrollPercent * (all.size() - maxVisibleLocations));
                spawnLocationsScrollOffset = Math.max(0, Math.min(spawnLocationsScrollOffset, all.size() - maxVisibleLocations));
                return true;
            }

            if (isDraggingLoot && currentTab == TabType.LOOT && monster != null && !monster.loot().isEmpty() &&
                    (!Config.enableProgressionSystem || monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType()))) {
                int itemSize = scaledItemSpacing;
                int itemsPerRow = 5;
                int maxVisibleRows = 3;
                int contentY = y + 10;
                int scrollAreaHeight = maxVisibleRows * itemSize;
                // Ceiling division: 11 loot items at 5 per row give 3 rows.
                int totalRows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;

                float scrollPercent;
                if (mouseY < contentY) scrollPercent = 0;
                else if (mouseY > contentY + scrollAreaHeight) scrollPercent = 1;
                else scrollPercent = (float) (mouseY - contentY) / (float) scrollAreaHeight;

                // With three rows or fewer this is zero or negative, and the clamp below holds the
                // offset at 0.
                int maxOffset = totalRows - maxVisibleRows;
                lootItemsScrollOffset = (int) (scrollPercent * maxOffset);
                lootItemsScrollOffset = Math.max(0, Math.min(lootItemsScrollOffset, maxOffset));
                return true;
            }

            // RankX list dragging
            if (isDraggingRankX && currentTab == TabType.ATTRIBUTES && monster != null && monster.entityType() != null) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(monster.entityType());
                RankXConfig rx = attrs != null ? attrs.rankX() : null;
                if (rx != null && !rx.getChallenges().isEmpty() && showRankXInsteadOfAttributes) {
                    int contentY = y + 10;
                    // The challenge list starts 39 px below the content top plus a 10 px gap,
                    // which is y + 59. The wheel handler uses the same figure, so both must change
                    // together.
                    int listTop = contentY + 39 + 10;
                    int rowH = 10;
                    // At most six challenge rows are shown. The list is non-empty here, so
                    // visible is between 1 and 6.
                    int visible = Math.max(1, Math.min(6, rx.getChallenges().size()));
                    int scrollHeight = visible * rowH;

                    float scrollPercent;
                    if (mouseY < listTop) scrollPercent = 0;
                    else if (mouseY > listTop + scrollHeight) scrollPercent = 1;
                    else scrollPercent = (float) (mouseY - listTop) / Math.max(1f, (float) scrollHeight);

                    int maxOffset = Math.max(0, rx.getChallenges().size() - visible);
                    rankXScrollOffset = (int) (scrollPercent * maxOffset);
                    rankXScrollOffset = Math.max(0, Math.min(rankXScrollOffset, maxOffset));
                    return true;
                }
            }

            // Advanced Attributes dragging
            else if (isDraggingAdvAttr && currentTab == TabType.ATTRIBUTES && monster != null && monster.entityType() != null && !showRankXInsteadOfAttributes) {
                int contentY = y + 10;
                int listTop = contentY + 30;
                int rowH = 15;
                int visible = 5;
                int areaH = visible * rowH;
                int contentRows = buildAdvancedRows(monster).size();
                if (contentRows > visible) {
                    // Compute thumb height
                    int minThumb = 15;
                    int thumbH = Math.max((int) (areaH * ((float) visible / (float) contentRows)), minThumb);
                    float pct;
                    if (mouseY < listTop) pct = 0f;
                    else if (mouseY > listTop + areaH) pct = 1f;
                    else pct = (float) (mouseY - listTop) / (float) Math.max(1, areaH - thumbH);
                    int maxOffset = Math.max(0, contentRows - visible);
                    advAttrScrollOffset = (int) (pct * maxOffset);
                    advAttrScrollOffset = Math.max(0, Math.min(advAttrScrollOffset, maxOffset));
                    return true;
                }
            }
            // Drags that matched no active list go to the default widget handling.
            return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (currentTab == TabType.LOCATIONS && monster != null &&
                    monster.spawnLocation().hasMultipleLocations() &&
                    (!Config.enableProgressionSystem || ClientProgressionData.shouldShowSpawnLocations(monster.entityType()))) {
                List<Component> all = monster.spawnLocation().getAllLocations();
                int maxVisibleLocations = 7;
                if (all.size() > maxVisibleLocations) {
                    // Negative wheel delta moves down one row and positive delta moves up. Each
                    // event moves one step whatever its size.
                    if (delta < 0 && spawnLocationsScrollOffset < all.size() - maxVisibleLocations) { spawnLocationsScrollOffset++; return true; }
                    else if (delta > 0 && spawnLocationsScrollOffset > 0) { spawnLocationsScrollOffset--; return true; }
                }
            } else if (currentTab == TabType.LOOT && monster != null && !monster.loot().isEmpty() &&
                    (!Config.enableProgressionSystem || (monster.entityType() != null && ClientProgressionData.shouldShowLootIcons(monster.entityType())))) {
                int itemsPerRow = 5;
                int maxVisibleRows = 3;
                int maxVisibleItems = itemsPerRow * maxVisibleRows;
                int rows = (monster.loot().size() + itemsPerRow - 1) / itemsPerRow;
                // Loot only scrolls once there are more than 15 items, which is 5 per row times 3
                // rows.
                if (monster.loot().size() > maxVisibleItems) {
                    int maxOffset = rows - maxVisibleRows;
                    if (delta < 0 && lootItemsScrollOffset < maxOffset) { lootItemsScrollOffset++; return true; }
                    else if (delta > 0 && lootItemsScrollOffset > 0) { lootItemsScrollOffset--; return true; }
                }
            } else if (currentTab == TabType.ATTRIBUTES && monster != null && monster.entityType() != null) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(monster.entityType());
                RankXConfig rx = attrs != null ? attrs.rankX() : null;
                if (rx != null && !rx.getChallenges().isEmpty() && showRankXInsteadOfAttributes) {
                    int contentY = y + 10;
                    int listTop = contentY + 39 + 10;
                    int rowH = 10;
                    int visible = Math.max(1, Math.min(6, rx.getChallenges().size()));
                    int listHeight = visible * rowH;
                    // The RankX wheel only reacts while the pointer is over the list rows, so
                    // wheel events elsewhere in the tab are not consumed here.
                    if (rx.getChallenges().size() > visible && mouseY >= listTop && mouseY <= listTop + listHeight) {
                        int maxOffset = rx.getChallenges().size() - visible;
                        if (delta < 0 && rankXScrollOffset < maxOffset) { rankXScrollOffset++; return true; }
                        else if (delta > 0 && rankXScrollOffset > 0) { rankXScrollOffset--; return true; }
                    }
                } else if (!showRankXInsteadOfAttributes && (!Config.enableProgressionSystem || ClientProgressionData.shouldShowAdvancedAttributes(monster.entityType()))) {
                    int contentY = y + 10;
                    int listTop = contentY + 30;
                    int rowH = 15;
                    int visible = 5;
                    int areaH = visible * rowH;
                    int contentRows = buildAdvancedRows(monster).size();
                    // The advanced attribute list also checks horizontal bounds, 6 px in from the
                    // left edge and 8 px in from the right.
                    if (contentRows > visible && mouseX >= x + 6 && mouseX <= x + width - 8 && mouseY >= listTop && mouseY <= listTop + areaH) {
                        int maxOffset = contentRows - visible;
                        if (delta < 0 && advAttrScrollOffset < maxOffset) { advAttrScrollOffset++; return true; }
                        else if (delta > 0 && advAttrScrollOffset > 0) { advAttrScrollOffset--; return true; }
                    }
                }
            }
            // Returning false leaves the wheel event unconsumed when nothing scrolled or the
            // pointer was outside a list.
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            // Reads out a fixed translated title for the whole panel, not its current contents.
            output.m_169146_(NarratedElementType.TITLE, Component.m_237115_("narration.araxers_bestiary.info_panel"));
        }
    }
}
