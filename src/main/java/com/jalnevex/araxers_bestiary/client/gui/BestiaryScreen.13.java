package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.EntityAttributes;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankXConfig;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");

    /**
     * This is the pitch of one loot grid cell. It also sets the loot scrollbar height, 3 cells
     * tall.
     */
    private int scaledItemSpacing;
    private TabType currentTab = TabType.ATTRIBUTES;
    
    private enum TabType {
        LOOT, 
        LOCATIONS, 
        ATTRIBUTES
    }
    
    /**
     * This panel holds the shown monster plus separate scroll offsets and drag flags for each
     * list, so switching tabs keeps each list's position.
     */
    private class InfoPanel extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private MonsterEntry monster;
        private int spawnLocationsScrollOffset = 0;
        private int lootItemsScrollOffset = 0;
        private boolean isDragging = false;
        private boolean isDraggingLoot = false;
        private int rankXScrollOffset = 0;
        private boolean isDraggingRankX = false;
        private boolean showRankXInsteadOfAttributes = false;

        // Advanced Attributes scrolling
        private int advAttrScrollOffset = 0;
        private boolean isDraggingAdvAttr = false;
        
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
                            int listY = statsY + 58;
                            int lineHeight = 10;
                            // Between 1 and 4 challenge rows are visible, and the scrollbar exists
                            // only when there are more than 4.
                            int visibleRows = Math.max(1, Math.min(4, rx.getChallenges().size()));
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
    }
}
