package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    private enum ListTextMode {
        RANK,
        KILLS,
        HIDE
    }

    private enum TabType {
        LOOT,
        LOCATIONS,
        ATTRIBUTES
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");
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

    private int benefitChipScrollPx = 0;
    private int benefitChipsAreaX = 0;
    private int benefitChipsAreaY = 0;
    private int benefitChipsAreaW = 0;
    private int benefitChipsAreaH = 0;
    private int benefitChipSizeUsed = 16;
    private int benefitChipsMaxOffset = 0;
    private boolean benefitChipsScrollable = false;
    private final List<int[]> benefitChipRects = new ArrayList<>();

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

    private int scaledItemSpacing;

    private List<MonsterEntry> monsters = new ArrayList<>();
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();

    private Button switchUiButton;
    private Button categoryToggleButton;
    private EditBox searchBox;
    private MonsterListWidget monsterList;
    private EntityViewWidget entityView;
    private InfoPanel infoPanel;

    private Button rankXToggleButton;
    private Button variantPrevButton;
    private Button variantNextButton;
    private Button hideUnseenButton;
    private static boolean HIDE_UNSEEN_TOGGLED = false;
    private Button listTextModeButton;
    private static ListTextMode listTextMode = null;
    private boolean tabStylesDirty = true;

    private String cachedMonsterCountText = "";
    /**
     * -1 never equals a real count, so the first comparison always rebuilds the count text.
     */
    private int cachedFilteredCount = -1;

    private static List<String> CATEGORY_TOKENS = new ArrayList<>();
    private static List<Component> CATEGORY_LABELS = new ArrayList<>();
    /**
     * Holds only the tokens added from monster categories, in the order they were first seen.
     */
    private static final Set<String> DYNAMIC_CATEGORY_TOKENS = new LinkedHashSet<>();
    /**
     * -1 means no category filter ("all").
     */
    private static int activeCategoryIndex = -1;

    private boolean categoryMarqueeActive = false;
    private String categoryFullLabel = "";
    private String categoryMarqueeBase = "";
    private int categoryMarqueeIndex = 0;
    private long categoryMarqueeLastUpdate = 0L;
    private static final long CATEGORY_MARQUEE_INTERVAL_MS = 180L;

    private Button lootButton;
    private Button locationsButton;
    private Button attributesButton;

    private TabType currentTab = TabType.ATTRIBUTES;
    private MonsterEntry selectedMonster = null;

    private boolean openSoundPlayed = false;

    private float newTextBounceOffset = 0.0f;
    private float newTextRotation = 0.0f;
    private long lastUpdateTime = 0L;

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
}
