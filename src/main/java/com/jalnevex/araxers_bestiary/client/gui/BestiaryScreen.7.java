package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_(
            "araxers_bestiary:textures/gui/bestiary.png");

    /**
     * Static, so the chosen bar type persists across screen openings for the rest of the client
     * session.
     */
    private static String currentGlobalRankBarType = null;

    private List<MonsterEntry> monsters = new ArrayList<>();
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();

    private enum ListTextMode { RANK, KILLS, HIDE }
    /**
     * Static, so the chosen list text mode persists across screen openings. Null means follow the
     * config.
     */
    private static ListTextMode listTextMode = null;
    private MonsterEntry selectedMonster = null;

    private float newTextBounceOffset = 0;
    private float newTextRotation = 0;

    private class MonsterListWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private List<MonsterEntry> entries;
        private int scrollOffset = 0;
        private final int entryHeight;
        private boolean isDragging = false;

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
                    boolean isHoveringOverName = mouseX >= nameX && mouseX <= nameX + nameWidth && mouseY >= nameY && mouseY <= nameY + BestiaryScreen.this.f_96547_.f_92714_;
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

                            boolean isHoveringText = mouseX >= textX && mouseX <= textX + BestiaryScreen.this.f_96547_.m_92895_(displayText) && mouseY >= textY && mouseY <= textY + BestiaryScreen.this.f_96547_.f_92714_;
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
                    int textY = barY + (5 - BestiaryScreen.this.f_96547_.f_92714_) / 2;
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

    }
}
