package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");

    // Data
    private Map<EntityType<?>, Integer> killCounts = new HashMap<>();
    private TabType currentTab = TabType.ATTRIBUTES;
    private final Map<String, Integer> spawnTextWidthCache = new HashMap<>();

    private class InfoPanel extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private MonsterEntry monster;

        // Scrolling state
        private int spawnLocationsScrollOffset = 0;
        private int lootItemsScrollOffset = 0;

        // Rank X and advanced attributes scroll state
        private int rankXScrollOffset = 0;
        private boolean isDraggingRankX = false;
        private boolean showRankXInsteadOfAttributes = false;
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

        private enum AdvRowType {
            KNOCKBACK, ARMOR, TOUGHNESS, MOVEMENT, EXPERIENCE,
            // Entity-specific optional rows (added when available)
            FOLLOW_RANGE, ATTACK_KNOCKBACK, FLY_SPEED, ATTACK_SPEED, TAMING, TAMING_ITEMS, TAMING_ITEMS_ICONS, BREEDING, BREEDING_ITEMS, BREEDING_ITEMS_ICONS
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

        private static class LiveAttrs {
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

    }
}
