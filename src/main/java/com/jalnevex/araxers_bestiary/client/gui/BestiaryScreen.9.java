package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");

    /**
     * Preview widget that owns one rendered entity, the variant state for that entity's type, and
     * a cached word wrap of the monster description.
     */
    private class EntityViewWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int size;
        private Entity renderedEntity;
        private MonsterEntry displayedMonster;
        private boolean isDraggingScrollbar = false;
        private int descriptionScrollOffset = 0;
        private List<String> descriptionLines = new ArrayList<>();
        /**
         * -1 means no wrap width has been cached yet.
         */
        private int lastDescWrapWidth = -1;
        /**
         * null means no previous game time is recorded. It is reset whenever a variant is applied.
         */
        private Long lastGameTime = null;
    private List<ResourceLocation> variantTextures = new ArrayList<>();
    /**
     * This is a display position in variantIndexMap, not the value passed to the controller.
     */
    private int currentVariantIndex = 0;
    private VariantController variantController = null;
    /**
     * Maps a display position to the controller's variant index.
     */
    private java.util.List<Integer> variantIndexMap = new java.util.ArrayList<>();

    /**
     * Strategy interface that exposes the variant API for a concrete entity type so the widget
     * can detect textures, count variants, and apply them without falling back to brittle
     * per-class logic.
     */
    private interface VariantController {
        /**
         * May return 0 or less, or throw. Callers clamp the result and treat a failure as unknown.
         */
        int count();

        /**
         * Exceptions are allowed and are caught by the caller.
         */
        void apply(Entity entity, int variantIndex) throws Exception;

        /**
         * A null result marks the index as having no usable texture, so it is skipped during
         * sampling.
         */
        ResourceLocation textureFor(net.minecraft.world.level.Level level, EntityType<?> entityType, int variantIndex);
    }

    /**
     * Detection strategies are tried in a fixed order and the first one that yields a controller
     * is returned. Each step swallows its own failures so that the later steps still run. Returns
     * null for a null entity or when no step matches.
     */
    private VariantController detectVariantController(Entity e) {
        if (e == null)
            return null;
        Class<?> cls = e.getClass();

        // Diagnostic: If this is an Axolotl (or class name contains "Axolotl") dump nested enum names and candidate setter methods
        try {
            // This block only logs for axolotl classes and returns nothing. Any failure in it is
            // ignored so detection continues.
            if (cls.getSimpleName().contains("Axolotl")) {
                LOGGER.debug("[Bestiary] Axolotl detection: class=\"{}\" super=\"{}\"", cls.getName(),
                        (cls.getSuperclass() != null ? cls.getSuperclass().getName() : "null"));
                // enumerate declared inner classes up the class hierarchy and print their names
                for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                    try {
                        Class<?>[] inners = c.getDeclaredClasses();
                        java.util.List<String> innerNames = new java.util.ArrayList<>();
                        for (Class<?> inner : inners) {
                            if (inner.isEnum())
                                innerNames.add(inner.getSimpleName());
                        }
                        if (!innerNames.isEmpty())
                            LOGGER.debug("[Bestiary] Axolotl detection: {} inner-enums={}", c.getSimpleName(), innerNames);
                    } catch (Throwable ignored) {
                    }
                }
                // enumerate candidate setter methods with one parameter
                try {
                    for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
                        if ((m.getName().equals("setVariant") || m.getName().equals("setType"))
                                && m.getParameterCount() == 1) {
                            LOGGER.debug("[Bestiary] Axolotl detection: declared method {}({}) on {}", m.getName(),
                                    m.getParameterTypes()[0].getTypeName(), cls.getSimpleName());
                        }
                    }
                    for (java.lang.reflect.Method m : cls.getMethods()) {
                        if ((m.getName().equals("setVariant") || m.getName().equals("setType"))
                                && m.getParameterCount() == 1) {
                            LOGGER.debug("[Bestiary] Axolotl detection: public method {}({}) from {}", m.getName(),
                                    m.getParameterTypes()[0].getTypeName(), m.getDeclaringClass().getSimpleName());
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            // best-effort diagnostics only
        }

        // Prioritized detection order (first successful match wins):
        // 1) Cat (Holder<CatVariant>)
        try {
            if ("Cat".equals(cls.getSimpleName())) {
                Method m = null;
                // Any one-argument void method whose parameter is a Holder qualifies, and the
                // first one found is used. Declared methods are searched before public ones.
                for (Method dm : cls.getDeclaredMethods()) {
                    if (dm.getParameterCount() == 1 && dm.getReturnType() == void.class
                            && net.minecraft.core.Holder.class.isAssignableFrom(dm.getParameterTypes()[0])) {
                        m = dm;
                        break;
                    }
                }
                if (m == null) {
                    for (Method pm : cls.getMethods()) {
                        if (pm.getParameterCount() == 1 && pm.getReturnType() == void.class
                                && net.minecraft.core.Holder.class.isAssignableFrom(pm.getParameterTypes()[0])) {
                            m = pm;
                            break;
                        }
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    java.util.List<Object> holders = new java.util.ArrayList<>();
                    net.minecraft.core.registries.BuiltInRegistries.f_256754_.m_203611_().forEach(h -> holders.add(h));
                    // A single registry entry gives nothing to cycle, so the Cat controller is
                    // only used with at least two holders.
                    if (holders.size() > 1) {
                        LOGGER.debug("[Bestiary] Using HolderListVariantController for Cat via {} ({} variants)",
                                m.getName(), holders.size());
                        return new HolderListVariantController(m, holders);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 2) Horse-like entities (int setter)
        try {
            if (cls.getSimpleName().contains("Horse")) {
                Method m = null;
                try {
                    m = cls.getDeclaredMethod("setVariant", int.class);
                } catch (NoSuchMethodException ignored) {
                }
                if (m == null) {
                    try {
                        m = cls.getMethod("setVariant", int.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    // Horse setters get 64 candidate ints (0..63). rebuildVariants samples at most
                    // 32 of them.
                    int max = 64;
                    int[] vals = new int[max];
                    for (int i = 0; i < max; i++)
                        vals[i] = i;
                    LOGGER.debug("[Bestiary] Using IntVariantController for Horse-like entity");
                    return new IntVariantController(m, vals);
                }
            }
        } catch (Throwable ignored) {
        }

        // 3) Generic enum inner classes (preferred scan) — look for common enum names or ending with "Variant"/"Type"/"Marking"
        try {
            String[] enumNames = new String[] { "Variant", "Type", "MushroomType", "Marking" };
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                Class<?>[] inners = c.getDeclaredClasses();
                for (Class<?> inner : inners) {
                    if (!inner.isEnum())
                        continue;
                    String simple = inner.getSimpleName();
                    boolean nameOk = false;
                    for (String en : enumNames)
                        if (en.equals(simple)) {
                            nameOk = true;
                            break;
                        }
                    // Accepted enums either have an exact name from the list or a name ending in
                    // Variant, Type or Marking. The setter must take exactly that enum and return
                    // void. The scan walks up the superclasses, stopping before Object.
                    if (nameOk || simple.endsWith("Variant") || simple.endsWith("Type") || simple.endsWith("Marking")) {
                        Method chosen = null;
                        for (Method m : c.getDeclaredMethods()) {
                            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == inner
                                    && m.getReturnType() == void.class) {
                                chosen = m;
                                break;
                            }
                        }
                        if (chosen == null) {
                            for (Method m : c.getMethods()) {
                                if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == inner
                                        && m.getReturnType() == void.class) {
                                    chosen = m;
                                    break;
                                }
                            }
                        }
                        if (chosen != null) {
                            chosen.setAccessible(true);
                            LOGGER.debug("[Bestiary] Using EnumVariantController via {}.{}({})", c.getSimpleName(),
                                    chosen.getName(), inner.getSimpleName());
                            return new EnumVariantController(inner, chosen);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 4) Generic method scan for known variant setter names that accept enum args
        try {
            String[] names = new String[] { "setVariant", "setType", "setMushroomType" };
            List<Method> methods = new ArrayList<>();
            // Public methods are added before declared ones, so an inherited public setter is
            // found first. Only enum-typed parameters qualify here.
            for (java.lang.reflect.Method m : cls.getMethods())
                methods.add(m);
            for (java.lang.reflect.Method m : cls.getDeclaredMethods())
                methods.add(m);
            for (Method m : methods) {
                String mname = m.getName();
                for (String n : names) {
                    if (mname.equals(n) && m.getParameterCount() == 1) {
                        Class<?> p = m.getParameterTypes()[0];
                        if (p.isEnum()) {
                            m.setAccessible(true);
                            LOGGER.debug("[Bestiary] Using generic EnumVariantController via {}({})", m.getName(),
                                    p.getSimpleName());
                            return new EnumVariantController(p, m);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 5) Generic int-setters named setVariant / setType
        try {
            String[] intSetters = new String[] { "setVariant", "setType" };
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (String n : intSetters) {
                    Method m = null;
                    try {
                        m = c.getDeclaredMethod(n, int.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (m == null) {
                        try {
                            m = c.getMethod(n, int.class);
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                    if (m != null) {
                        m.setAccessible(true);
                        // Generic int setters get 32 candidate values (0..31), the same as the
                        // sampling cap.
                        int max = 32;
                        int[] vals = new int[max];
                        for (int i = 0; i < max; i++)
                            vals[i] = i;
                        LOGGER.debug("[Bestiary] Using generic IntVariantController via {}.{}(int)", c.getSimpleName(),
                                n);
                        return new IntVariantController(m, vals);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 6) TropicalFish fallback
        try {
            // This step is matched by simple class name and offers six candidate values, 0 to 5.
            if (cls.getSimpleName().contains("TropicalFish")) {
                Method m = null;
                try {
                    m = cls.getDeclaredMethod("setVariant", int.class);
                } catch (NoSuchMethodException ignored) {
                }
                if (m == null) {
                    try {
                        m = cls.getMethod("setVariant", int.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (m != null) {
                    m.setAccessible(true);
                    // Candidate variant values 0-5
                    int[] vals = new int[] { 0, 1, 2, 3, 4, 5 };
                    LOGGER.debug("[Bestiary] Using IntVariantController for TropicalFish");
                    return new IntVariantController(m, vals);
                }
            }
        } catch (Exception ignored) {
        }

        // No controller found
        return null;
    }

    private void rebuildVariants() {
        final long tStart = System.nanoTime();
        variantTextures.clear();
        variantIndexMap.clear();
        currentVariantIndex = 0;

        // Clearing the controller here stops a controller detected for a previous entity from
        // being reused.
        if (renderedEntity == null || displayedMonster == null || displayedMonster.entityType() == null) {
            variantController = null;
            return;
        }

        variantController = detectVariantController(renderedEntity);
        if (variantController == null) {
            // If no controller was detected, no variants will be exposed for this entity.
            LOGGER.debug("[Bestiary] No variant controller detected for {}", displayedMonster.entityType());
            return;
        }

        int controllerCount = 0;
        try {
            controllerCount = Math.max(0, variantController.count());
        } catch (Throwable ignored) {
        }

        final int MAX_SAMPLE = 32;
        // The cap is the controller count limited to 32, or 32 when the count is 0 or count()
        // threw. For example, 5 gives 5 and 100 gives 32.
        int cap = Math.min(controllerCount > 0 ? controllerCount : MAX_SAMPLE, MAX_SAMPLE);

        try {
            net.minecraft.world.level.Level level = Minecraft.m_91087_().f_91073_;
            // Without a level no textures can be sampled, so indices 0..cap-1 are exposed without
            // textures.
            if (level == null) {
                // Without a level no textures can be sampled; expose provisional variant indices instead.
                for (int i = 0; i < cap; i++)
                    variantIndexMap.add(i);
                LOGGER.debug("[Bestiary] Level is null; exposing {} provisional variants for {}",
                        variantIndexMap.size(), displayedMonster.entityType());
                return;
            }
            int total = (controllerCount > 0 ? Math.min(controllerCount, MAX_SAMPLE) : MAX_SAMPLE);

            java.util.Set<String> seen = new java.util.HashSet<>();
            java.util.List<Integer> successfulIndices = new java.util.ArrayList<>();
            for (int i = 0; i < total; i++) {
                ResourceLocation tex = variantController.textureFor(level, displayedMonster.entityType(), i);
                if (tex != null) {
                    successfulIndices.add(i); // track that this index is valid
                    String key = tex.toString();
                    // Only the first index for each distinct texture is kept. For example, if
                    // indices 1, 3 and 4 repeat earlier textures, the map becomes [0, 2, 5, ...].
                    if (seen.add(key)) {
                        variantTextures.add(tex);
                        variantIndexMap.add(i);
                    }
                }
            }

            // If dedup collapsed everything to 1 but we have multiple successful indices, fall back
            if (variantIndexMap.size() <= 1 && successfulIndices.size() > 1) {
                variantTextures.clear();
                variantIndexMap.clear();
                variantIndexMap.addAll(successfulIndices);
                LOGGER.debug("[Bestiary] Texture dedup collapsed variants; falling back to successful index map size={} for {}",
                        successfulIndices.size(), displayedMonster.entityType());
            } else {
                LOGGER.debug("[Bestiary] Sampled {} unique textures (mapped from {} attempts) for {}",
                        variantIndexMap.size(), total, displayedMonster.entityType());
            }
        } catch (Exception ex) {
            LOGGER.debug("Variant detection failed: {}", ex.toString());
        }
        finally {
            // Elapsed nanoseconds are converted to whole milliseconds, e.g. 7,400,000 ns gives 7
            // ms. Only runs of 5 ms or more are logged.
            final long durMs = (System.nanoTime() - tStart) / 1_000_000L;
            if (durMs >= 5) {
                // The log call is guarded so that logging can never turn the finally block into a
                // failure.
                try {
                    LOGGER.debug("[Bestiary] rebuildVariants for {} took {} ms (exposed {} variants)", displayedMonster.entityType(), durMs, getVariantCount());
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The sampled index map takes priority. Without it, the controller count is used, clamped to
     * 0..32, and the texture list size comes last.
     */
    public int getVariantCount() {
        if (!variantIndexMap.isEmpty())
            return variantIndexMap.size();
        if (variantController != null) {
            try {
                return Math.min(Math.max(0, variantController.count()), 32);
            } catch (Throwable ignored) {
            }
        }
        return variantTextures.size();
    }

    public void cycleVariant(int delta) {
        int cnt = getVariantCount();
        // With zero or one variant there is nothing to cycle to.
        if (cnt <= 1)
            return;
        // floorMod keeps the index non-negative when stepping backwards, e.g. 0 - 1 with 4
        // variants gives 3.
        int next = Math.floorMod(currentVariantIndex + delta, cnt);
        applyVariantByDisplayIndex(next);
    }

    private void applyVariantByDisplayIndex(int displayIndex) {
        if (variantController == null || displayedMonster == null || displayedMonster.entityType() == null)
            return;
        int cnt = getVariantCount();
        if (cnt == 0)
            return;

        // The display index is wrapped again, so an out-of-range caller value still picks a valid
        // slot.
        int mapped = variantIndexMap.get(Math.floorMod(displayIndex, cnt));

        try {
            net.minecraft.world.level.Level level = Minecraft.m_91087_().f_91073_;
            if (level == null)
                return;

            // Dispose old
            if (renderedEntity != null) {
                // The old preview entity is marked removed before its reference is replaced by the
                // new one.
                renderedEntity.m_142687_(Entity.RemovalReason.DISCARDED);
            }

            renderedEntity = displayedMonster.entityType().m_20615_(level);
            if (renderedEntity == null)
                return;

            // Apply the variant to the fresh entity via the controller
            variantController.apply(renderedEntity, mapped);

            // Remember the shown variant and reset the animation time
            currentVariantIndex = Math.floorMod(displayIndex, cnt);
            lastGameTime = null;
        } catch (Exception ex) {
            LOGGER.debug("Failed to apply variant: {}", ex.toString());
        }
    }

    private void disposeRenderedEntity() {
            if (renderedEntity != null) {
                try {
                    renderedEntity.m_142687_(Entity.RemovalReason.DISCARDED);
                    LOGGER.debug("Disposed entity: {}", renderedEntity.m_7755_().getString());
                    // The reference is cleared only after discarding succeeds. On failure it is
                    // kept.
                    renderedEntity = null;
                } catch (Exception e) {
                    LOGGER.error("Failed to dispose entity: {}", e.getMessage());
                }
            }
        }

        private void renderDescription(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            if (displayedMonster == null || displayedMonster.description() == null || displayedMonster.description().getString().isEmpty()) {
                String text = "No description available";
                // The placeholder is drawn at the widget's centre point.
                guiGraphics.m_280137_(f_96547_, text, x + size / 2, y + size / 2, 0);
                return;
            }

            int padding = 10;
            int textX = x + padding;
            int textY = y + padding;
            int baseTextWidth = size - 2 * padding;
            int lineHeight = f_96547_.f_92713_ + 2;
            // With a 100 px widget, 10 px padding and 11 px lines, (100 - 20) / 11 = 7 lines fit.
            int visibleLines = (size - 2 * padding) / lineHeight;
            int scrollbarWidth = 6;
            int scrollbarGap = 6; // spacing between text and scrollbar
            // For example, 80 - (6 + 6) = 68. The value is clamped to 0 so a tiny widget never
            // gets a negative width.
            int widthWithScrollbar = Math.max(0, baseTextWidth - (scrollbarWidth + scrollbarGap));

            // Decide which wrap width will be used when we know whether we'll need the scrollbar.
            // We first pessimistically wrap to baseTextWidth, reserving space only if the resulting
            // line count exceeds visibleLines and allocating a scrollbar.
            int targetWidth = lastDescWrapWidth > 0 ? lastDescWrapWidth : baseTextWidth;
            // If we have absolutely no cache, start with base width assumption.
            if (descriptionLines.isEmpty() || lastDescWrapWidth <= 0) {
                targetWidth = baseTextWidth;
            }

            // Rebuild wrapping only if width assumption changed or on first compute.
            boolean needRewrap = (descriptionLines.isEmpty() || lastDescWrapWidth != targetWidth);

            if (needRewrap) {
                // Reset scroll whenever the wrapping context changes
                descriptionScrollOffset = 0;
                Component descriptionComp = displayedMonster.description();
                // Pull the raw string from the component (description is usually translatable)
                String description = descriptionComp != null ? descriptionComp.getString() : "";
                List<String> initialWrap = new ArrayList<>();
                String[] words = description.split(" ");
                StringBuilder currentLine = new StringBuilder();
                for (String word : words) {
                    // The width test is strict, so a line may never reach the full width.
                    if (f_96547_.m_92895_(currentLine + (currentLine.length() > 0 ? " " : "") + word) < baseTextWidth) {
                        if (currentLine.length() > 0) currentLine.append(" ");
                        currentLine.append(word);
                    } else {
                        if (currentLine.length() > 0) {
                            initialWrap.add(currentLine.toString());
                            currentLine = new StringBuilder(word);
                        } else {
                            // A single word wider than the line is put on its own line without
                            // being broken.
                            initialWrap.add(word);
                        }
                    }
                }
                if (currentLine.length() > 0) initialWrap.add(currentLine.toString());

                // The scrollbar is used only when the text overflows and a positive width remains
                // beside it. Otherwise the first wrap is kept as it is.
                boolean needsScrollbar = initialWrap.size() > visibleLines && widthWithScrollbar > 0;
                int finalWidth = needsScrollbar ? widthWithScrollbar : baseTextWidth;
                if (!needsScrollbar) {
                    descriptionLines = initialWrap; // reuse
                } else {
                    // Re-wrap at the narrower width to leave room for the scrollbar
                    List<String> rerender = new ArrayList<>();
                    words = description.split(" ");
                    currentLine = new StringBuilder();
                    for (String word : words) {
                        if (f_96547_.m_92895_(currentLine + (currentLine.length() > 0 ? " " : "") + word) < finalWidth) {
                            if (currentLine.length() > 0) currentLine.append(" ");
                            currentLine.append(word);
                        } else {
                            if (currentLine.length() > 0) {
                                rerender.add(currentLine.toString());
                                currentLine = new StringBuilder(word);
                            } else {
                                rerender.add(word);
                            }
                        }
                    }
                    if (currentLine.length() > 0) rerender.add(currentLine.toString());
                    descriptionLines = rerender;
                }
                lastDescWrapWidth = finalWidth;
            }

            // Clamp scroll after any potential rewrap
            int maxScroll = Math.max(0, descriptionLines.size() - visibleLines);
            if (descriptionScrollOffset > maxScroll) descriptionScrollOffset = maxScroll;
            if (descriptionScrollOffset < 0) descriptionScrollOffset = 0;

            // Draw visible lines
            for (int i = 0; i < visibleLines && i + descriptionScrollOffset < descriptionLines.size(); i++) {
                guiGraphics.m_280056_(f_96547_, descriptionLines.get(i + descriptionScrollOffset), textX, textY + i * lineHeight, 0x000000, false);
            }

            // Scrollbar (only if needed) - drawn in the reserved area
            if (descriptionLines.size() > visibleLines) {
                int scrollbarX = x + size - scrollbarWidth - 4;
                int scrollbarHeight = size - 2 * padding;
                int scrollbarY = y + padding;

                // Use dedicated slider sprites
                int barU = 180;
                int barV = 160;
                guiGraphics.m_280163_(TEXTURE, scrollbarX, scrollbarY, barU, barV, scrollbarWidth, scrollbarHeight, 512, 512);

                float contentRatio = (float) visibleLines / (float) descriptionLines.size();
                // The thumb is at least 20 px tall so it stays grabbable with long text. For 7 of
                // 12 lines on an 80 px track, the height is 80*7/12 = 46.
                int thumbHeight = Math.max(20, (int) (scrollbarHeight * contentRatio));
                // The denominator is always positive because this block runs only when there are
                // more lines than visibleLines. With 12 lines, 7 visible, offset 2 and a 46 px
                // thumb on an 80 px track, the thumb sits (80-46)*2/5 = 13 px down.
                int thumbY = scrollbarY + (int) ((scrollbarHeight - thumbHeight) * ((float) descriptionScrollOffset / (descriptionLines.size() - visibleLines)));

                // Hover is tested against the thumb only, not the whole track.
                boolean hoveringOverScrollbar = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                // Opaque colours, with the lighter shade used while the thumb is hovered or
                // dragged.
                int thumbColor = (isDraggingScrollbar || hoveringOverScrollbar) ? 0xFFF6ECD1 : 0xFFE4C573;
                guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + scrollbarWidth, thumbY + thumbHeight, thumbColor);
            }
        }
    }
}
