/*
 * Builds a paged settings screen that copies the current static Config values into a list of Entry
 * objects and edits them locally until the user confirms. Each init rebuilds the entries from
 * Config and then lays out widgets for the current page: a toggle or cycle button for BOOLEAN and
 * CYCLING entries, a text box for the other types, and a reset button on every row. Buttons change
 * Entry.value at once, while text boxes keep raw text that is parsed only in applyAndSave, which
 * converts each entry by its type and passes it to its apply consumer before returning to the
 * parent screen. Reset buttons change only the local entries, so they take effect only through the
 * same save path.
 */
package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ConfigListScreen extends Screen {
    /**
     * Screen shown again by onClose, whether or not anything was applied.
     */
    private final Screen parent;

    // Simple holder for current edited values
    private static class Entry {
        /**
         * Picks the default in resetToDefault; a key with no case there is left unchanged by a
         * reset.
         */
        final String key;
        final Component label;
        Type type;
        /**
         * For text types this is only the starting text; once a text box exists, its text is what
         * applyAndSave converts.
         */
        Object value; // Boolean, Integer, Double, String, List<String>, List<Integer>
        /**
         * Receives the value already converted for the type, so BOOLEAN consumers can cast
         * straight to Boolean and INT consumers to Integer.
         */
        final Consumer<Object> apply; // apply edited value back to Config
        /**
         * Kept across page rebuilds so typed text survives paging; buildPage reads it before
         * creating a new box.
         */
        EditBox edit; // text field for non-toggle types
        Button button;      // toggle button for booleans or cycling strings
        Button resetButton; // per-entry reset button
        /**
         * Only attached to BOOLEAN and CYCLING buttons; text boxes ignore it.
         */
        String tooltip; // inline tooltip explaining the setting
        List<String> cycleValues; // for CYCLING type: allowed string values to cycle through

        Entry(String key, Component label, boolean value, Consumer<Object> apply) {
            this.key = key; this.label = label; this.type = Type.BOOLEAN; this.value = value; this.apply = apply;
        }
        Entry(String key, Component label, int value, Consumer<Object> apply) {
            this.key = key; this.label = label; this.type = Type.INT; this.value = value; this.apply = apply;
        }
        Entry(String key, Component label, double value, Consumer<Object> apply) {
            this.key = key; this.label = label; this.type = Type.DOUBLE; this.value = value; this.apply = apply;
        }
        Entry(String key, Component label, String value, Consumer<Object> apply) {
            this.key = key; this.label = label; this.type = Type.STRING; this.value = value; this.apply = apply;
        }
        /**
         * Copies the list so local edits never change the caller's list.
         */
        Entry(String key, Component label, List<String> value, Consumer<Object> apply) {
            this.key = key; this.label = label; this.type = Type.STRING_LIST; this.value = new ArrayList<>(value); this.apply = apply;
        }
        /**
         * Goes through the int constructor with a placeholder 0, then replaces both the type and
         * the value with a copy of the given list.
         */
        Entry ints(String key, Component label, List<Integer> value, Consumer<Object> apply) {
            Entry e = new Entry(key, label, 0, apply);
            e.type = Type.INT_LIST;
            e.value = new ArrayList<>(value);
            return e;
        }
        // CYCLING type: cycles through given string values
        static Entry cycling(String key, Component label, String value, List<String> allowed, Consumer<Object> apply) {
            Entry e = new Entry(key, label, value, apply);
            e.type = Type.CYCLING;
            e.cycleValues = allowed;
            return e;
        }
    }

    private enum Type { BOOLEAN, INT, DOUBLE, STRING, STRING_LIST, INT_LIST, CYCLING }

    /**
     * Rebuilt from Config on every init, so edits not yet saved are replaced by the stored values.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Zero-based page index, kept between rebuilds so paging and resizing stay on the same page.
     */
    private int page = 0;

    private static final int ROW_HEIGHT = 22;
    /**
     * With the 13 entries below, this gives pages 0 and 1, since (13 - 1) / 12 = 1.
     */
    private static final int ENTRIES_PER_PAGE = 12;

    public ConfigListScreen(Screen parent) {
        super(Component.m_237115_("screen.araxers_bestiary.config.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Clearing first stops a repeated init from adding every setting twice.
        entries.clear();
        buildEntries();
        buildPage();
    }

    private void buildEntries() {
        // Client-facing options
        entries.add(new Entry("hideZeroKillEntities", Component.m_237115_("screen.araxers_bestiary.config.hide_zero_kill"),
            Config.hideZeroKillEntities, v -> Config.setHideZeroKillEntities((Boolean) v)));
        entries.add(new Entry("hideNoRankEntities", Component.m_237113_("Hide no-rank entities"),
            Config.hideNoRankEntities, v -> Config.setHideNoRankEntities((Boolean) v)));
        entries.add(new Entry("forceObfuscation", Component.m_237113_("Force obfuscation"),
            Config.forceObfuscation, v -> Config.setForceObfuscation((Boolean) v)));
        entries.add(new Entry("hideUndiscovered", Component.m_237115_("screen.araxers_bestiary.config.hide_undiscovered"),
            Config.hideUndiscovered, v -> Config.setHideUndiscovered((Boolean) v)));
        entries.add(new Entry("debugMode", Component.m_237115_("screen.araxers_bestiary.config.debug_mode"),
            Config.debugMode, v -> Config.setDebugMode((Boolean) v)));
        entries.add(new Entry("showChallenges", Component.m_237113_("Show Challenges page"),
            Config.showChallenges, v -> Config.setShowChallenges((Boolean) v)));
        entries.add(new Entry("enableGlobalRankProgressBarCycling", Component.m_237113_("Allow cycling global progress bar"),
            Config.enableGlobalRankProgressBarCycling, v -> Config.setEnableGlobalRankProgressBarCycling((Boolean) v)));
        // Cycles between the two listed sources, and the consumer receives the chosen value as a
        // string.
        entries.add(Entry.cycling("progressBarSpriteSource", Component.m_237113_("Progress bar sprite source"),
            Config.progressBarSpriteSource, Arrays.asList("vanilla", "mod"), v -> Config.setProgressBarSpriteSource(String.valueOf(v))));
        entries.add(new Entry("enableKeybind", Component.m_237115_("screen.araxers_bestiary.config.enable_keybind"),
            Config.enableKeybind, v -> Config.setEnableKeybind((Boolean) v)));
    entries.add(new Entry("lowEndMode", Component.m_237115_("screen.araxers_bestiary.config.low_end_mode"),
        Config.lowEndMode, v -> Config.setLowEndMode((Boolean) v)));
    entries.add(new Entry("lowEndEntityPreview", Component.m_237113_("Low-end: entity preview"),
        Config.lowEndEntityPreview, v -> Config.setLowEndEntityPreview((Boolean) v)));
    // Uses the int constructor, so on save the text is parsed with Integer.parseInt before the
    // consumer casts it to Integer.
    entries.add(new Entry("guiMaxEntityScale", Component.m_237113_("GUI max entity scale"),
        Config.guiMaxEntityScale, v -> Config.setGuiMaxEntityScale((Integer) v)));
    entries.add(new Entry("lowEndMarqueeIntervalMultiplier", Component.m_237113_("Low-end: marquee interval multiplier"),
        Config.lowEndMarqueeIntervalMultiplier, v -> Config.setLowEndMarqueeIntervalMultiplier((Double) v)));
    }

    /**
     * A list keeps every non-null item trimmed, while a string is split on commas and blanks are
     * dropped, so "a, ,b" gives [a, b]; any other input gives an empty list.
     */
    private static List<String> asStringList(Object v) {
        if (v instanceof List<?> l) {
            List<String> out = new ArrayList<>();
            for (Object o : l) if (o != null) out.add(String.valueOf(o).trim());
            return out;
        } else if (v instanceof String s) {
            if (s.isBlank()) return new ArrayList<>();
            String[] parts = s.split(",");
            List<String> out = new ArrayList<>();
            for (String p : parts) { String t = p.trim(); if (!t.isEmpty()) out.add(t); }
            return out;
        }
        return new ArrayList<>();
    }

    /**
     * Items that fail to parse are dropped silently, so "1, x, 3" gives [1, 3].
     */
    private static List<Integer> asIntList(Object v) {
        List<Integer> out = new ArrayList<>();
        for (String s : asStringList(v)) {
            try { out.add(Integer.parseInt(s)); } catch (Exception ignored) {}
        }
        return out;
    }

    private void buildPage() {
        // Removes the previous page's widgets so a rebuild does not stack duplicates.
        this.m_169413_();
        int start = page * ENTRIES_PER_PAGE;
        int end = Math.min(entries.size(), start + ENTRIES_PER_PAGE);
        int xLabel = this.f_96543_ / 2 - 160;
        int xControl = this.f_96543_ / 2 + 20;
        // Starts at the same y and uses the same step as the label loop in the render method, so
        // labels and controls line up.
        int y = 40;
        for (int i = start; i < end; i++) {
            Entry e = entries.get(i);
            switch (e.type) {
                case BOOLEAN, CYCLING -> {
                    String text = formatValue(e);
                    e.button = Button.m_253074_(Component.m_237113_(text), b -> {
                        if (e.type == Type.BOOLEAN) {
                            e.value = !(Boolean) e.value;
                        } else {
                            // If the value is missing from the allowed list, indexOf returns -1,
                            // which is treated as 0. For example, "other" with [vanilla, mod]
                            // becomes index 0, then (0 + 1) % 2 = 1, giving "mod".
                            int idx = e.cycleValues.indexOf(String.valueOf(e.value));
                            if (idx < 0) idx = 0;
                            idx = (idx + 1) % e.cycleValues.size();
                            e.value = e.cycleValues.get(idx);
                        }
                        b.m_93666_(Component.m_237113_(formatValue(e)));
                    }).m_252987_(xControl, y - 4, 140, 20).m_253136_();
                    if (e.tooltip != null) e.button.m_257544_(Tooltip.m_257550_(Component.m_237113_(e.tooltip)));
                    m_142416_(e.button);
                }
                case INT, DOUBLE, STRING, STRING_LIST, INT_LIST -> {
                    // On the first build this uses the stringified value; later builds reuse
                    // whatever was typed.
                    String text = e.edit != null ? e.edit.m_94155_() : stringify(e.value);
                    e.edit = new EditBox(this.f_96547_, xControl, y - 2, 160, 18, e.label);
                    e.edit.m_94144_(text);
                    m_142416_(e.edit);
                }
            }
            // Per-entry reset button
            e.resetButton = Button.m_253074_(Component.m_237115_("controls.reset"), b -> resetToDefault(e))
                .m_252987_(xControl + 165, y - 4, 60, 20).m_253136_();
            m_142416_(e.resetButton);
            y += ROW_HEIGHT;
        }

        // Controls
        int bottomY = this.f_96544_ - 28;
        // Clicking rebuilds the whole page, so widgets and their enabled states are recreated for
        // the new index.
        Button prev = Button.m_253074_(Component.m_237113_("<"), b -> { if (page > 0) { page--; buildPage(); } }).m_252987_(this.f_96543_ / 2 - 210, bottomY, 20, 20).m_253136_();
        prev.f_93623_ = page > 0;
        m_142416_(prev);
        Button next = Button.m_253074_(Component.m_237113_(">"), b -> { int maxPage = (entries.size() - 1) / ENTRIES_PER_PAGE; if (page < maxPage) { page++; buildPage(); } }).m_252987_(this.f_96543_ / 2 - 186, bottomY, 20, 20).m_253136_();
        // Only enabled while pages remain; with 13 entries it is enabled on page 0 and disabled on
        // page 1.
        int maxPage = (entries.size() - 1) / ENTRIES_PER_PAGE; next.f_93623_ = page < maxPage;
        m_142416_(next);

        m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> m_7379_()).m_252987_(this.f_96543_ / 2 - 62 - 100, bottomY, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> applyAndSave()).m_252987_(this.f_96543_ / 2 - 62, bottomY, 124, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("options.resetAll"), b -> resetAllToDefaults()).m_252987_(this.f_96543_ / 2 + 65, bottomY, 100, 20).m_253136_());
    }

    /**
     * Changes only the local entry and its widgets; Config changes only if the user later saves.
     */
    private void resetToDefault(Entry e) {
        switch (e.key) {
            case "hideZeroKillEntities" -> e.value = false;
            case "hideNoRankEntities" -> e.value = false;
            case "forceObfuscation" -> e.value = false;
            case "hideUndiscovered" -> e.value = false;
            case "debugMode" -> e.value = false;
            case "showChallenges" -> e.value = true;
            case "enableGlobalRankProgressBarCycling" -> e.value = true;
            case "progressBarSpriteSource" -> e.value = "mod";
            case "enableKeybind" -> e.value = true;
            case "lowEndMode" -> e.value = false;
            case "lowEndEntityPreview" -> e.value = true;
            case "guiMaxEntityScale" -> e.value = 100;
            case "lowEndMarqueeIntervalMultiplier" -> e.value = 1.5d;
            default -> {}
        }
        // Update UI
        if (e.button != null && (e.type == Type.BOOLEAN || e.type == Type.CYCLING)) {
            e.button.m_93666_(Component.m_237113_(formatValue(e)));
        }
        if (e.edit != null) {
            // Updating an existing box matters because its text, not value, is what gets saved.
            e.edit.m_94144_(stringify(e.value));
        }
    }

    /**
     * Covers entries on every page, including ones whose widgets were never built.
     */
    private void resetAllToDefaults() {
        for (int i = 0; i < entries.size(); i++) {
            resetToDefault(entries.get(i));
        }
    }

    /**
     * Joins lists with ", " so [1, 2] becomes "1, 2", which asStringList splits back into the same
     * items.
     */
    private static String stringify(Object value) {
        if (value instanceof List<?> l) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object o : l) { if (!first) sb.append(", "); sb.append(Objects.toString(o)); first = false; }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    private static String formatValue(Entry e) {
        if (e.type == Type.BOOLEAN) return (Boolean) e.value ? "ON" : "OFF";
        if (e.type == Type.CYCLING) return String.valueOf(e.value).toUpperCase(Locale.ROOT);
        return stringify(e.value);
    }

    /**
     * Every entry is applied, including those on pages never opened, and each is converted
     * separately: a failed parse, such as "abc" for an INT, skips only that entry and the loop
     * continues.
     */
    private void applyAndSave() {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            Object v = e.value;
            // Only text types ever get a box, so BOOLEAN and CYCLING entries always save their
            // value field.
            if (e.edit != null) v = e.edit.m_94155_();
            try {
                switch (e.type) {
                    case BOOLEAN -> {
                        e.apply.accept(v);
                    }
                    case CYCLING, STRING -> {
                        String sv = String.valueOf(v);
                        e.apply.accept(sv);
                    }
                    case INT -> e.apply.accept(Integer.parseInt(String.valueOf(v).trim()));
                    case DOUBLE -> e.apply.accept(Double.parseDouble(String.valueOf(v).trim()));
                    case STRING_LIST -> e.apply.accept(asStringList(v));
                    case INT_LIST -> e.apply.accept(asIntList(v));
                }
            } catch (Exception ignored) {}
        }
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Changes nothing in Config; it only shows the parent screen again.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gg);
        gg.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        // Page indicator in top-right
        int maxPage = Math.max(0, (entries.size() - 1) / ENTRIES_PER_PAGE);
        String pageTxt = "(" + (page + 1) + "/" + (maxPage + 1) + ")";
    gg.m_280056_(this.f_96547_, pageTxt, this.f_96543_ - 10 - this.f_96547_.m_92895_(pageTxt), 16, 0xA0A0A0, false);
        int start = page * ENTRIES_PER_PAGE;
        int end = Math.min(entries.size(), start + ENTRIES_PER_PAGE);
        int xLabel = this.f_96543_ / 2 - 160;
        int y = 40;
        for (int i = start; i < end; i++) {
            Entry e = entries.get(i);
            // Labels are drawn directly here rather than as widgets, one row per entry on the
            // current page.
            gg.m_280614_(this.f_96547_, e.label, xLabel, y, 0xFFFFFF, false);
            y += ROW_HEIGHT;
        }
        // Called after the labels so the widgets are drawn on top of them.
        super.m_88315_(gg, mouseX, mouseY, partialTick);
    }
}
