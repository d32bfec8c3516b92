package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.KeyBindings;
import com.jalnevex.araxers_bestiary.client.PacketHandler;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.jalnevex.araxers_bestiary.data.LootItemEntry;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The texture is drawn at 0.8 of its 512x512 size further down, so layout code must not assume
     * the full 512 pixels.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary_background.png");
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    private Button categoryToggleButton;
    private EditBox searchBox;
    private MonsterListWidget monsterList;
    private EntityViewWidget entityView;
    private InfoPanel infoPanel;
    private Button rankXToggleButton;
    private Button variantPrevButton;
    private Button variantNextButton;
    private Button hideUnseenButton;
    private Button listTextModeButton;
    /**
     * Starts true so the first frame applies tab visibility and selection before anything is
     * drawn.
     */
    private boolean tabStylesDirty = true;
    private String cachedMonsterCountText = "";
    /**
     * -1 never equals a list size, so the count text is built on the first frame even when the
     * list is empty.
     */
    private int cachedFilteredCount = -1;
    private boolean categoryMarqueeActive = false;
    private String categoryMarqueeBase = "";
    private int categoryMarqueeIndex = 0;
    /**
     * 0 means the marquee has not ticked yet; the first active frame stores the current time
     * instead of advancing at once.
     */
    private long categoryMarqueeLastUpdate = 0L;
    private Button lootButton;
    private Button locationsButton;
    private Button attributesButton;
    private TabType currentTab = TabType.ATTRIBUTES;
    private MonsterEntry selectedMonster = null;
    private float newTextBounceOffset = 0.0F;
    private float newTextRotation = 0.0F;
    /**
     * 0 marks the first frame, which gets a time delta of zero instead of one measured from the
     * epoch.
     */
    private long lastUpdateTime = 0L;

    private enum TabType {
        LOOT,
        LOCATIONS,
        ATTRIBUTES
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
            // Keys go to a focused text field first, so typing the bestiary key's character into
            // the search box does not close the screen.
            if (this.searchBox != null && this.searchBox.m_93696_()) return super.m_7933_(keyCode, scanCode, modifiers);
            if (this.m_7222_() instanceof net.minecraft.client.gui.components.EditBox) return super.m_7933_(keyCode, scanCode, modifiers);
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

}
