package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager;
import com.jalnevex.araxers_bestiary.data.EntityAttributes;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankXConfig;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    // scaled item spacing used by panels
    private int scaledItemSpacing;

    // State
    private TabType currentTab = TabType.ATTRIBUTES;

    private enum TabType { LOOT, LOCATIONS, ATTRIBUTES }

    /**
     * Panel for one monster's details. It keeps a separate scroll offset for each list, and each
     * offset is clamped to between 0 and the number of rows minus the visible rows.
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

        // RankX controls
        private int rankXScrollOffset = 0;
        private boolean isDraggingRankX = false;
        /**
         * Decides whether the attributes tab shows the RankX challenge list or the advanced
         * attribute rows. Each has its own offset and drag flag.
         */
        private boolean showRankXInsteadOfAttributes = false; // toggler state in panel

        // Advanced Attributes scroll (when RankX hidden)
        private int advAttrScrollOffset = 0;
        private boolean isDraggingAdvAttr = false;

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
                    // The challenge list starts 48 px below the content top plus a 10 px gap,
                    // which is y + 68. The wheel handler uses the same figure, so both must change
                    // together.
                    int listTop = contentY + 48 + 10;
                    int rowH = 10;
                    // At most four challenge rows are shown. The list is non-empty here, so
                    // visible is between 1 and 4.
                    int visible = Math.max(1, Math.min(4, rx.getChallenges().size()));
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
                    int listTop = contentY + 48 + 10;
                    int rowH = 10;
                    int visible = Math.max(1, Math.min(4, rx.getChallenges().size()));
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
