package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    // Cache: text -> rendered width
    private final Map<String, Integer> spawnTextWidthCache = new HashMap<>();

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
        int clipBottom = textY + f_96547_.f_92714_ + 1;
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
        int clipBottom = textY + f_96547_.f_92714_ + 1;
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

    private enum TabType {
        LOOT,
        LOCATIONS,
        ATTRIBUTES
    }

    private enum ListTextMode {
        RANK,
        KILLS,
        HIDE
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
            int clipBottom = textY + BestiaryScreen.this.f_96547_.f_92714_ + 1;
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
    }
}
