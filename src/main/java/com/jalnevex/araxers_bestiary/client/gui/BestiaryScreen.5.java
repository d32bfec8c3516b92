package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.PacketHandler;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bestiary screen drawn at a scale around its centre. Every mouse handler converts coordinates
 * into unscaled layout space before hit-testing or passing them to the parent class.
 */
@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    // pane state
    private static String currentGlobalRankBarType = null; // "S" or "X"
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
    private List<MonsterEntry> filteredMonsters = new ArrayList<>();
    private Button categoryToggleButton;
    private MonsterListWidget monsterList;
    private Button variantPrevButton;
    private Button variantNextButton;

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
            for (MonsterEntry m : this.filteredMonsters) {
                if (m.entityType() == null) continue;
                String r = ClientProgressionData.getRank(m.entityType());
                // Ranks comparing at or above "S" count toward S, while only exact "X" counts
                // toward X. Only the currently filtered monsters are counted.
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
}
