package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.EntityAttributes;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import com.jalnevex.araxers_bestiary.data.RankXConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    /**
     * Addressed as a 512×512 sheet in every blit below.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");

    /**
     * Inner class, so it reads the screen's own fields through BestiaryScreen.this.
     */
    private class InfoPanel extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private MonsterEntry monster;

        /**
         * Index of the first visible challenge row. It is clamped during render, not where it is
         * changed.
         */
        private int rankXScrollOffset = 0;
        /**
         * Only read here, to keep the thumb highlighted while dragging.
         */
        private boolean isDraggingRankX = false;
        private boolean showRankXInsteadOfAttributes = false;

        /**
         * Index of the first visible advanced row, clamped during render like rankXScrollOffset.
         */
        private int advAttrScrollOffset = 0;
        private boolean isDraggingAdvAttr = false;
  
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
    }
}
