package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static, so the chosen bar type outlives this screen instance and applies when the screen is
     * reopened.
     */
    private static String currentGlobalRankBarType = null;
    private List<MonsterEntry> monsters = new ArrayList<>();
    private MonsterEntry selectedMonster = null;

    private class MonsterListWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private List<MonsterEntry> entries;
        private int scrollOffset = 0;
        private final int entryHeight;
        private boolean isDragging = false;

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Start dragging when the scrollbar is clicked
            if (entries.size() > height / entryHeight) {
                int scrollbarWidth = 6;
                // The scrollbar is 6 px wide with a 2 px gap from the right edge.
                int scrollbarX = x + width - scrollbarWidth - 2;
                // The track is 90% of the height and centred vertically. A height of 200 gives a
                // 180 px track starting 10 px below y.
                int scrollbarHeight = (int)(height * 0.9);
                int scrollbarY = y + (height - scrollbarHeight) / 2;

                if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth &&
                    mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                    isDragging = true;
                    return true;
                }
            }

            // The rightmost 10 px are left out so that clicks in the scrollbar column never select
            // a row.
            if (mouseX >= x && mouseX < x + width - 10 && mouseY >= y && mouseY < y + height) {
                int barTotalWidth = width - 12;
                int barX = x + 6;
                // The bar is 5 px tall and sits 6 px above the widget's bottom edge. With a y of 0
                // and a height of 100, it spans rows 89 to 94.
                int barTop = y + height - 5 - 6;
                int barBottom = barTop + 5;

                // The bar check runs before the row hit test, so the bottom strip never selects
                // the row under it.
                boolean inBar = mouseX >= barX && mouseX <= barX + barTotalWidth && mouseY >= barTop && mouseY <= barBottom;
                if (inBar) {
                    if ("ranks".equals(Config.progressionSystemType)) {

                                if (Config.enableGlobalRankProgressBarCycling) {
                                    // Clicking the global rank bar toggles between S and X rank progress
                                    int xCount = 0;
                                    // Counts over the screen's full monster list, not this
                                    // widget's entries. Monsters without an entity type are
                                    // skipped.
                                    for (MonsterEntry mp : monsters) {
                                        if (mp.entityType() == null) continue;
                                        String r = ClientProgressionData.getRank(mp.entityType());
                                        if ("X".equals(r)) xCount++;
                                    }

                                    // The session override wins, and the config default applies
                                    // only while it is null.
                                    String before = currentGlobalRankBarType != null ? currentGlobalRankBarType : Config.globalRankProgressBarType;
                                    boolean defaultIsS = "S".equalsIgnoreCase(Config.globalRankProgressBarType);

                                    // No X ranks yet: stay on the default S bar
                                    if (defaultIsS && "S".equalsIgnoreCase(before) && xCount == 0) {
                                        return true;
                                    }

                                    // Any value other than S, including X or an unexpected config
                                    // string, switches to S.
                                    String after = "S".equalsIgnoreCase(before) ? "X" : "S";
                                    currentGlobalRankBarType = after;
                                    // The sound plays only when the bar type actually changes.
                                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                                    return true;
                                }

                        // In ranks mode a click on the bar is consumed even when cycling is off.
                        // It therefore never falls through to row selection.
                        return true;
                    } else if ("sighting".equals(Config.progressionSystemType)) {

                        return true;
                    }

                    // In any other mode the bar click is reported unhandled, and row selection is
                    // still skipped.
                    return false;
                }

                int visibleEntries = height / entryHeight;
                // Converts the pointer row into a list index by adding the scroll offset. With an
                // offset of 3 and a click in the second row, the index is 4.
                int clickedIndex = scrollOffset + (int)((mouseY - y) / entryHeight);

                if (clickedIndex >= 0 && clickedIndex < entries.size()) {
                    MonsterEntry clicked = entries.get(clickedIndex);
                    EntityType<?> selectedType = selectedMonster != null ? selectedMonster.entityType() : null;
                    EntityType<?> clickedType = clicked != null ? clicked.entityType() : null;
                    // The sound plays only for a different, non-null type. Re-clicking the current
                    // monster still calls selectMonster silently.
                    boolean isNewSelection = clickedType != null && (selectedType == null || !clickedType.equals(selectedType));
                    if (isNewSelection) Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
                    selectMonster(clicked);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Any release ends a scrollbar drag, wherever the pointer is.
            isDragging = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDragging && entries.size() > height / entryHeight) {
                int scrollbarHeight = (int)(height * 0.9);
                int scrollbarY = y + (height - scrollbarHeight) / 2;

                float scrollRatio;
                // Outside the track the ratio pins to 0 or 1, so dragging past either end still
                // scrolls fully.
                if (mouseY < scrollbarY) {
                    scrollRatio = 0;
                } else if (mouseY > scrollbarY + scrollbarHeight) {
                    scrollRatio = 1;
                } else {
                    scrollRatio = (float)(mouseY - scrollbarY) / scrollbarHeight;
                }

                // Maps the pointer's fraction of the track onto the whole list. For example, 30
                // entries, a height of 100 and an entryHeight of 20 give 5 visible rows. A ratio
                // of 0.5 gives an offset of 15, and the clamp below caps it at 25.
                scrollOffset = (int)(scrollRatio * (entries.size()));
                // Keeps the last page full: the offset never goes past entries.size() minus the
                // visible row count, and never below 0.
                scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - height / entryHeight));

                return true;
            }
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
                if (entries.size() > height / entryHeight) {
                    // Positive delta scrolls toward the top. The delta is truncated, so magnitudes
                    // below 1 scroll nothing.
                    scrollOffset -= (int)delta;
                    scrollOffset = Math.max(0, Math.min(scrollOffset, entries.size() - height / entryHeight));
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            narrationElementOutput.m_169146_(NarratedElementType.TITLE,
                    Component.m_237115_("narration.araxers_bestiary.monster_list"));
        }

        @Override
        public int m_252754_() {
            return x;
        }

        @Override
        public int m_252907_() {
            return y;
        }

        @Override
        public int m_5711_() {
            return width;
        }

        @Override
        public int m_93694_() {
            return height;
        }
    }

    private class EntityViewWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int size;
        private Entity renderedEntity;
        private MonsterEntry displayedMonster;
        private float rotationYaw = 0;
        private float rotationPitch = 0;
        private float autoRotationSpeed = 1;
        private boolean isDragging = false;
        private boolean isDraggingScrollbar = false;
        private int lastMouseX = 0;
        private int lastMouseY = 0;
        private boolean showDescription = false;
        private Button infoButton;

        /**
         * Implementations take any int index and wrap it into their range. When count() is 0,
         * apply does nothing.
         */
        private static interface VariantController {
            int count();
            void apply(Entity e, int index) throws Exception;
            ResourceLocation textureFor(Level level, EntityType<?> entityType, int index);
        }

        private class EnumVariantController implements VariantController {
            private final Class<?> enumClass;
            private final Object[] constants;
            private final Method setter;

            EnumVariantController(Class<?> enumClass, Method setter) {
                this.enumClass = enumClass;
                this.constants = enumClass.getEnumConstants();
                this.setter = setter;
            }

            @Override
            public int count() {
                // getEnumConstants returns null for a non-enum class, which gives a count of 0.
                return constants != null ? constants.length : 0;
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                if (constants == null || constants.length == 0) return;
                // floorMod wraps negative indices too. With 4 constants, -1 selects index 3.
                int idx = Math.floorMod(index, constants.length);
                setter.invoke(e, constants[idx]);
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    // Builds a throwaway entity, applies the variant, asks its renderer for the
                    // texture, then discards it. Any failure yields null rather than an exception.
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        private class IntVariantController implements VariantController {
            private final Method setter;
            private final int[] values;

            IntVariantController(Method setter, int[] values) {
                this.setter = setter;
                this.values = values;
            }

            @Override
            public int count() {
                return values.length;
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                if (values.length == 0) return;
                int idx = Math.floorMod(index, values.length);
                setter.invoke(e, values[idx]);
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        private class HolderListVariantController implements VariantController {
            private final Method setter;
            private final List<Object> holders;

            HolderListVariantController(Method setter, List<Object> holders) {
                this.setter = setter;
                this.holders = holders;
            }

            @Override
            public int count() {
                return holders != null ? holders.size() : 0;
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                if (holders == null || holders.isEmpty()) return;
                int idx = Math.floorMod(index, holders.size());
                setter.invoke(e, holders.get(idx));
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        // Combines coat and marking holders into variants, capped at 64 combinations
        private class HorsePairHolderVariantController implements VariantController {
            private final Method setter;
            private final Constructor<?> variantCtor;
            private final List<Object> coats;
            private final List<Object> markings;

            HorsePairHolderVariantController(Method setter, Constructor<?> variantCtor, List<Object> coats, List<Object> markings) {
                this.setter = setter;
                this.variantCtor = variantCtor;
                this.coats = coats;
                this.markings = markings;
            }

            @Override
            public int count() {
                int a = coats != null ? coats.size() : 0;
                int b = markings != null ? markings.size() : 0;
                long prod = (long) a * b;
                // Only the first 64 combinations are reachable through count(). For example, 9
                // coats and 8 markings give 72 combinations, but count() reports 64.
                if (prod > 64) return 64;
                return (int) prod;
            }

            private Object buildVariant(int index) throws Exception {
                if (coats == null || markings == null || coats.isEmpty() || markings.isEmpty()) return null;
                int a = coats.size();
                int b = markings.size();
                // total is at least 1 here, because empty lists return null above.
                int total = a * b;
                int idx = Math.floorMod(index, Math.max(1, total));
                // The coat index varies fastest, so idx = ci + mi * a. With 7 coats, idx 12 gives
                // coat 5 and marking 1.
                int ci = a == 0 ? 0 : idx % a;
                int mi = a == 0 ? 0 : (idx / Math.max(1, a)) % b;
                Object coat = coats.get(ci);
                Object mark = markings.get(mi);
                return variantCtor.newInstance(coat, mark);
            }

            @Override
            public void apply(Entity e, int index) throws Exception {
                Object hv = buildVariant(index);
                if (hv == null) return;
                setter.invoke(e, hv);
            }

            @Override
            public ResourceLocation textureFor(Level level, EntityType<?> entityType, int index) {
                try {
                    Entity tmp = entityType.m_20615_(level);
                    if (tmp == null) return null;
                    apply(tmp, index);
                    EntityRenderDispatcher disp = Minecraft.m_91087_().m_91290_();
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) disp.m_114382_(tmp);
                    ResourceLocation tex = renderer.m_5478_(tmp);
                    tmp.m_142687_(Entity.RemovalReason.DISCARDED);
                    return tex;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        private boolean isEntityBoss() {
            if (renderedEntity == null) {
                LOGGER.debug("isEntityBoss check failed: renderedEntity is null");
                return false;
            }

            // The entry's boss flag decides first. Reflection probing runs only when that flag is
            // false or no entry is shown.
            if (displayedMonster != null && displayedMonster.boss()) return true;

            boolean hasBossBar = hasBossBar(renderedEntity);
            return hasBossBar;
        }

        // Detects boss entities via RankUtils, then boss-bar getters, then boss-bar fields
        public static boolean hasBossBar(Entity entity) {
            if (entity == null) return false;

            try {
                // An exception from RankUtils is swallowed, and detection moves on to the getter
                // probes.
                if (RankUtils.isBossEntity(entity)) return true;
            } catch (Throwable ignored) {}

            try {
                Class<?> cls = entity.getClass();
                try {
                    // getMethod finds only public methods, including inherited ones. A non-null
                    // return value counts as a boss bar.
                    Method m = cls.getMethod("getBossEvent");
                    if (m != null) {
                        Object ev = null;
                        try { ev = m.invoke(entity); } catch (Throwable ignored) {}
                        if (ev != null) return true;
                    }
                } catch (NoSuchMethodException ignored) {}
            } catch (Throwable ignored) {}

            try {
                Class<?> cls = entity.getClass();
                String[] names = new String[]{"getBossBar", "getBossInfo", "getBossOverlay"};
                for (String n : names) {
                    try {
                        Method mm = cls.getMethod(n);
                        if (mm != null) {
                            Object ev = null;
                            try { ev = mm.invoke(entity); } catch (Throwable ignored) {}
                            if (ev != null) return true;
                        }
                    } catch (NoSuchMethodException ignored) {}
                }
            } catch (Throwable ignored) {}

            try {
                Class<?> cls = entity.getClass();
                String[] fields = new String[]{"bossEvent", "bossInfo", "bossBar"};
                // Public fields include inherited ones. The declared-field pass below covers only
                // this class's own fields, and it makes them accessible. Names are matched
                // case-insensitively.
                for (Field f : cls.getFields()) {
                    for (String name : fields) {
                        if (f.getName().equalsIgnoreCase(name)) {
                            try {
                                Object v = f.get(entity);
                                if (v != null) return true;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
                for (Field f : cls.getDeclaredFields()) {
                    for (String name : fields) {
                        if (f.getName().equalsIgnoreCase(name)) {
                            try {
                                f.setAccessible(true);
                                Object v = f.get(entity);
                                if (v != null) return true;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}

            return false;
        }

        private int descriptionScrollOffset = 0;
        private List<String> descriptionLines = new ArrayList<>();
        private int lastDescWrapWidth = -1;

        private Long lastGameTime = null;

        private float zoom = 1;
        /**
         * Zoom is meant to stay within 0.5 to 2.0, and setEntity resets it to 1.
         */
        private static final float MIN_ZOOM = 0.5f;
        private static final float MAX_ZOOM = 2.0f;

        private List<ResourceLocation> variantTextures = new ArrayList<>();
        private int currentVariantIndex = 0;

        private VariantController variantController = null;

        private List<Integer> variantIndexMap = new ArrayList<>();

        public EntityViewWidget(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_());
            this.x = x;
            this.y = y;
            // The view is square, with its side taken from the width. The height argument only
            // goes to the superclass.
            this.size = width;

            // Toggles the description panel; hidden until positioned during rendering
            this.infoButton = new Button.Builder(
                    Component.m_237113_("i"),
                    button -> showDescription = !showDescription
            )
            .m_252794_(0, 0)
            .m_253046_(20, 20)
            .m_253136_();

            this.infoButton.f_93624_ = false;
        }

        public void setEntity(EntityType<?> entityType, MonsterEntry monster) {
            // The old entity is disposed before any replacement is created, so a failed creation
            // never leaves the previous monster on screen.
            disposeRenderedEntity();
            descriptionLines.clear();
            lastDescWrapWidth = -1;
            this.displayedMonster = monster;
            this.showDescription = false;
            this.descriptionScrollOffset = 0;
            this.lastGameTime = null;
            this.zoom = 1;

            // A null type, no loaded level or a creation failure leaves renderedEntity unset, but
            // variants are still rebuilt.
            if (entityType != null) {
                try {
                    Level level = Minecraft.m_91087_().f_91073_;
                    if (level != null) {
                        this.renderedEntity = entityType.m_20615_(level);
                        LOGGER.debug("Created entity for rendering: {}", entityType.m_20675_());
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to create entity for rendering: {}", e.getMessage());
                }
            }

            rebuildVariants();

            // Start on a random variant
            int vc = getVariantCount();
            if (vc > 0) {
                // Picks uniformly from 0 to vc - 1. With a single variant it always uses index 0.
                int idx = vc > 1 ? ThreadLocalRandom.current().nextInt(vc) : 0;
                applyVariantByDisplayIndex(idx);
            }
        }
    }
}
