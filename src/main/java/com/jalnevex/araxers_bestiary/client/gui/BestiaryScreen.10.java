package com.jalnevex.araxers_bestiary.client.gui;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.MonsterEntry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Bestiary screen that displays monster information and a 3D preview
 */
@OnlyIn(Dist.CLIENT)
public class BestiaryScreen extends Screen {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation TEXTURE = ResourceLocation.m_135820_("araxers_bestiary:textures/gui/bestiary.png");
    private Button variantPrevButton;
    private Button variantNextButton;

    private MonsterEntry selectedMonster = null;
    
    // Entity view widget for 3D preview and description
    private class EntityViewWidget extends AbstractWidget {
        private final int x;
        private final int y;
        private final int size;
        private Entity renderedEntity;
        private MonsterEntry displayedMonster;
        private float rotationYaw = 0.0F;
        private float rotationPitch = 0.0F;
        private float autoRotationSpeed = 1.0F; // Degrees per frame for auto-rotation
        private boolean isDragging = false;
        private boolean isDraggingScrollbar = false;
        private int lastMouseX = 0;
        private int lastMouseY = 0;
        private boolean showDescription = false; // Track whether to show description or entity
        private Button infoButton;
        /**
         * Index of the first visible description line. The handlers keep it within [0, lines −
         * visible].
         */
        private int descriptionScrollOffset = 0;
        private List<String> descriptionLines = new ArrayList<>();
        // Last absolute game time observed, so the rendered entity's tick count (used by animations)
        // can be advanced along with the level.
        private Long lastGameTime = null;
        // Zoom state for the preview (1.0 = default). Adjusted by mouse scroll when hovering the preview.
        private float zoom = 1.0F;
        
        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Render the background texture
            guiGraphics.m_280168_().m_85836_();

            // Draw the entity view background
            RenderSystem.setShaderTexture(0, TEXTURE);
            // The draw reads a size × size region starting at u = 180 on a 512-wide sheet, so the
            // size must stay at or below 332 to remain on the sheet.
            guiGraphics.m_280163_(TEXTURE, x, y, 180.0F, 0.0F, size, size, 512, 512);

            // Position the info button in the top-right of the frame
            if (displayedMonster != null) {
                // Determine whether we should show a partially discovered preview.
                boolean isPartiallyDiscovered = false;
                
                // Only consider obfuscation if we have an entityType
                if (displayedMonster.entityType() != null) {
                    // Outcome: an entry with no entityType is never treated as partial. An
                    // undiscovered entry is always partial. A discovered entry is partial only
                    // when the progression system is on and reports it partial, and the
                    // kills/ranks branch leaves the flag false.
                    boolean isDiscovered = isEntityDiscovered(displayedMonster.entityType());
                    
                    if (isDiscovered && (!Config.forceObfuscation || isDiscovered)) {
                        if (ClientProgressionData.isPartiallyDiscovered(displayedMonster.entityType()) && Config.enableProgressionSystem) {
                            isPartiallyDiscovered = true;
                        } else if ("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities ||
                                   "ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities) {
                            isPartiallyDiscovered = false;
                        }
                    } else {
                        // Undiscovered entities are shown obfuscated
                        isPartiallyDiscovered = true;
                    }
                }

                // Build the name component for rendering (obfuscated string if needed)
                net.minecraft.network.chat.Component displayNameComponent = isPartiallyDiscovered
                        ? net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.unknown_short")
                        : displayedMonster.name();

                // Compute whether to show a boss prefix for the displayed monster
                boolean isBossForDisplay = !isPartiallyDiscovered || Config.enableProgressionSystem
                        ? isEntityBoss()
                        : false;

                // If this is a boss entity, prepend the boss prefix
                if (isBossForDisplay) {
                    net.minecraft.network.chat.Component bossPrefix = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.boss_prefix");
                    displayNameComponent = bossPrefix.m_7220_(displayNameComponent);
                }

                // Fixed vertical offset so the name remains at the same offset above the preview
                final int nameOffsetY = 15; // fixed non-scaling offset (pixels)
                int textWidth = BestiaryScreen.this.f_96547_.m_92852_(displayNameComponent);
                int centeredX = x + size / 2 - textWidth / 2;

                // Keep grey color for obfuscated/unknown short name
                int nameColor = isPartiallyDiscovered ? 0x888888 : 0x000000;
                
                // Special handling for custom mod monsters without proper names
                String fullName = displayNameComponent.getString();
                // This applies when the text contains '.' or ':' and lacks '(' or ')' or both. For
                // example, "minecraft:zombie_villager" splits to its last part "zombie_villager",
                // which is drawn as "Zombie Villager".
                if (fullName.contains(".") || fullName.contains(":")) {
                    if (!fullName.contains(")") || !fullName.contains("(")) {
                        // This looks like a raw translation key or entity ID, create a better display name
                        String[] parts = fullName.split("[\\.:]");
                        String lastPart = parts[parts.length - 1];
                        // Capitalize first letters and replace underscores with spaces
                        StringBuilder properName = new StringBuilder();
                        boolean capitalizeNext = true;
                        for (char c : lastPart.toCharArray()) {
                            if (c == '_') {
                                properName.append(' ');
                                capitalizeNext = true;
                            } else {
                                if (capitalizeNext) {
                                    properName.append(Character.toUpperCase(c));
                                    capitalizeNext = false;
                                } else {
                                    properName.append(c);
                                }
                            }
                        }

                        guiGraphics.m_280056_(BestiaryScreen.this.f_96547_, properName.toString(), centeredX, y - nameOffsetY, nameColor, false);
                    } else {
                        // Use normal formatting for other entities
                        guiGraphics.m_280614_(BestiaryScreen.this.f_96547_, displayNameComponent, centeredX, y - nameOffsetY, nameColor, false);
                    }
                } else {
                    // Use normal formatting
                    guiGraphics.m_280614_(BestiaryScreen.this.f_96547_, displayNameComponent, centeredX, y - nameOffsetY, nameColor, false);
                }

                // Reposition the info button so it remains fixed to the frame's top-right
                boolean hasDescription = displayedMonster.description() != null && !displayedMonster.description().getString().isEmpty();
                boolean showInfoButton = hasDescription;

                // Written on every frame, so the button tracks the current entry and hides when
                // its description is null or empty.
                infoButton.f_93624_ = showInfoButton;
                if (showInfoButton) {
                    int padding = 4;
                    int buttonWidth = infoButton.m_5711_();
                    int buttonHeight = infoButton.m_93694_();
                    int buttonX = x + size - buttonWidth - padding;
                    // Place the button near the top edge of the frame
                    int buttonY = y - Math.max(6, buttonHeight / 2);
                    infoButton.m_252865_(buttonX);
                    infoButton.m_253211_(buttonY);
                }
            } else {
                // Hide button if no monster is displayed
                infoButton.f_93624_ = false;
            }

            // Enable scissor testing to constrain rendering to the widget's inner area
            BestiaryScreen.this.enableScaledScissor(guiGraphics, x + 2, y + 2, x + size - 2, y + size - 2);

            // Only render the entity when the description is not displayed
            if (!showDescription || displayedMonster == null) {
                // If auto-rotation is enabled (not dragging), update the rotation
                if (!isDragging && renderedEntity != null) {
                    // The step is applied per rendered frame, so the spin speed follows the frame
                    // rate. Only values above 360 are wrapped, and dragging can still push the yaw
                    // below zero.
                    rotationYaw += autoRotationSpeed;
                    if (rotationYaw > 360.0F) {
                        rotationYaw -= 360.0F;
                    }
                }

                // Render the entity if available, otherwise show "No Preview" message
                if (renderedEntity != null) {
                    // Base scale adjusted by the current zoom multiplier
                    int baseScale = 30;
                    // Zoom 0.5 gives 15 and zoom 2.0 gives 60. The floor of 1 keeps the scale
                    // positive.
                    int effectiveScale = Math.max(1, Math.round(baseScale * zoom));
                    // The horizontal anchor is the frame centre. The vertical anchor is two thirds
                    // down, e.g. y + 100 for a size of 150.
                    renderEntity(guiGraphics, x + size / 2, y + Math.round(size / 1.5f), effectiveScale, rotationYaw, rotationPitch);
                } else if (selectedMonster != null) {
                    // Show "No Preview" message
                    String noPreviewMsg = net.minecraft.network.chat.Component.m_237115_("screen.araxers_bestiary.no_preview").getString();
                    guiGraphics.m_280137_(BestiaryScreen.this.f_96547_, noPreviewMsg, x + size / 2, y + size / 2, 0xFFFFFF);
                }
            } else {
                // Render the description instead of entity
                renderDescription(guiGraphics, mouseX, mouseY);
            }

            // Disable scissor testing
            guiGraphics.m_280618_();

            guiGraphics.m_280168_().m_85849_();
        }

        private void renderEntity(GuiGraphics guiGraphics, int posX, int posY, int scale, float yaw, float pitch) {
            guiGraphics.m_280168_().m_85836_();

            // Position the entity
            guiGraphics.m_280168_().m_85837_((double) posX, (double) posY, 1050.0D);

            // Flip the entity to face correctly
            guiGraphics.m_280168_().m_85841_(1.0F, 1.0F, -1.0F);

            // Compute a safe scale factor for the entity based on its size and clamp it.
            float sizeFactor = getScaleFactorForEntity(renderedEntity);
            // With the default zoom, scale is 30, so a 1.225 factor gives 36.75. A NaN factor
            // fails the finite check below and falls back to 30.
            float desiredScale = (float) scale * sizeFactor;

            // Ensure scale is finite and positive
            if (!Float.isFinite(desiredScale) || desiredScale <= 0.0F) {
                desiredScale = 30.0F;
            }

            // Keep entities visible and avoid absurd sizes
            if (desiredScale < 5.0F) desiredScale = 5.0F;
            if (desiredScale > 120.0F) desiredScale = 120.0F;

            guiGraphics.m_280168_().m_85841_(desiredScale, desiredScale, desiredScale);

            guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180.0F));

            // Use poseStack rotation for non-living entities and for very large/boss entities;
            // otherwise rotate the entity itself temporarily.
            boolean usePoseStackRotation = !(renderedEntity instanceof LivingEntity) || isHugeOrSpecial(renderedEntity);
            if (usePoseStackRotation) {
                guiGraphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yaw));
                guiGraphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(pitch));
            }

            // Get the entity render dispatcher
            EntityRenderDispatcher entityRenderDispatcher = Minecraft.m_91087_().m_91290_();
            // Set to false for this draw and back to true at the end of the method, so the two
            // calls must stay paired.
            entityRenderDispatcher.m_114468_(false);

            // Determine if the entity should be rendered as a silhouette
            boolean isPartiallyDiscovered = false;
            // This check reads selectedMonster, while the name above reads displayedMonster. The
            // silhouette and the grey name therefore agree only while the two refer to the same
            // entry.
            if (selectedMonster != null && selectedMonster.entityType() != null) {
                boolean isDiscovered = isEntityDiscovered(selectedMonster.entityType());

                if (isDiscovered && (!Config.forceObfuscation || isDiscovered)) {
                    if (ClientProgressionData.isPartiallyDiscovered(selectedMonster.entityType()) && Config.enableProgressionSystem) {
                        isPartiallyDiscovered = true;
                    } else if (("kills".equals(Config.progressionSystemType) && !Config.hideZeroKillEntities) ||
                               ("ranks".equals(Config.progressionSystemType) && !Config.hideNoRankEntities)) {
                        isPartiallyDiscovered = false;
                    }
                } else {
                    isPartiallyDiscovered = true;
                }
            }

            // Get the MultiBufferSource for rendering
            MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();

            // Black out the entity when it is not fully discovered
            if (isPartiallyDiscovered) {
                // The black color has to stay in effect until the flush below, because buffered
                // geometry is drawn at the flush and not at the dispatcher call.
                RenderSystem.setShaderColor(0.0f, 0.0f, 0.0f, 1.0f);
            }

            float partialTicks = Minecraft.m_91087_().m_91296_();

            // Advance the entity's tick count along with the level's game time for correct animations
            Level sourceLevel = Minecraft.m_91087_().f_91073_;
            if (sourceLevel != null) {
                // The first call only seeds lastGameTime, so opening the screen does not add the
                // whole world age. After that, each change in game time is added to the tick
                // count, and a backwards step lowers it.
                long absoluteGameTime = sourceLevel.m_46467_();
                // On the first run initialize lastGameTime to avoid a big jump
                if (lastGameTime == null) {
                    lastGameTime = absoluteGameTime;
                }
                long delta = absoluteGameTime - lastGameTime;
                if (delta != 0L) {
                    renderedEntity.f_19797_ += (int) delta;
                    lastGameTime = absoluteGameTime;
                }
            }

            // Render the entity directly using the dispatcher, with a temporary rotation override
            LivingEntity living = (renderedEntity instanceof LivingEntity) ? (LivingEntity) renderedEntity : null;
            float oldBodyRot = 0, oldBodyRotO = 0, oldYRot = 0, oldYRotO = 0, oldXRot = 0, oldXRotO = 0, oldHeadY = 0, oldHeadYO = 0;
            // Rotation and previous-position fields are saved here and written back after the
            // draw, because the entity is shared with the screen state and must not keep the
            // forced pose. Previous values are saved as well as current ones, since the draw uses
            // partialTicks to blend between the two.
            double oldXo = renderedEntity.f_19854_;
            double oldYo = renderedEntity.f_19855_;
            double oldZo = renderedEntity.f_19856_;
            if (living != null && !usePoseStackRotation) {
                // Save originals
                oldBodyRot = living.f_20883_;
                oldBodyRotO = living.f_20884_;
                oldHeadY = living.f_20885_;
                oldHeadYO = living.f_20886_;
                oldYRot = living.m_146908_();
                oldYRotO = living.f_19859_;
                oldXRot = living.m_146909_();
                oldXRotO = living.f_19860_;

                // Force facing using body/head rotation which animation code will consider
                float forcedYaw = 180.0f + yaw;
                // Previous and current values are set to the same forced yaw, so the blend by
                // partialTicks yields exactly that yaw. This path applies 180 + yaw to the entity,
                // while the pose-stack path rotates by yaw alone.
                living.f_20884_ = forcedYaw; // prevBodyYaw
                living.f_20883_ = forcedYaw; // bodyYaw
                living.f_20886_ = forcedYaw; // head yaw prev
                living.f_20885_ = forcedYaw; // head yaw
                living.m_146922_(forcedYaw);
                living.f_19859_ = forcedYaw;
                living.m_146926_(-pitch);
                living.f_19860_ = -pitch;

                // Stop movement and make previous position equal to the current one to avoid interpolation smearing
                living.m_20334_(0.0D, 0.0D, 0.0D);
                // Setting the previous position equal to the current one makes the blended
                // position exact. The zeroed velocity above is not saved, so it is not put back
                // below.
                renderedEntity.f_19854_ = renderedEntity.m_20185_();
                renderedEntity.f_19855_ = renderedEntity.m_20186_();
                renderedEntity.f_19856_ = renderedEntity.m_20189_();
            }

            // A failed draw is logged and swallowed, so the shader color reset and the rotation
            // restore below still run for this frame.
            RenderSystem.runAsFancy(() -> {
                try {
                    entityRenderDispatcher.m_114384_(renderedEntity, 0.0D, 0.0D, 0.0D, 0.0F, partialTicks, guiGraphics.m_280168_(), bufferSource, 0xF000F0);
                } catch (Throwable t) {
                    LOGGER.error("Failed to render entity {}: {}", renderedEntity != null ? renderedEntity.m_6095_().m_20675_() : "null", t.toString());
                }
            });

            // Flush the buffer source to ensure all geometry is rendered, then restore the color
            bufferSource.m_109911_();
            if (isPartiallyDiscovered) {
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            }

            // Restore entity rotation and position if we overrode them
            if (living != null && !usePoseStackRotation) {
                living.f_20883_ = oldBodyRot;
                living.f_20884_ = oldBodyRotO;
                living.f_20885_ = oldHeadY;
                living.f_20886_ = oldHeadYO;
                living.m_146922_(oldYRot);
                living.f_19859_ = oldYRotO;
                living.m_146926_(oldXRot);
                living.f_19860_ = oldXRotO;
                renderedEntity.f_19854_ = oldXo;
                renderedEntity.f_19855_ = oldYo;
                renderedEntity.f_19856_ = oldZo;
            }

            guiGraphics.m_280168_().m_85849_();

            entityRenderDispatcher.m_114468_(true);
        }

        // Method to determine appropriate scale factor for different entities
        private float getScaleFactorForEntity(Entity entity) {
            float baseFactor = 1.0f;

            try {
                float width = entity.m_20205_();
                float height = entity.m_20206_();
                float referenceSize = Math.max(width, height);

                // The larger the entity, the smaller the scale factor needs to be to display properly
                float scaleFactor = 1.0f / (referenceSize * referenceSize);
                float compensationFactor = 2.0f;
                scaleFactor *= compensationFactor;

                float minScale = 0.1f;
                float maxScale = 0.35f;
                float clampedScale;

                if (referenceSize > 16.0f) {
                    // Very large entities get an extra reduction proportional to their size
                    float extraScale = 30.0f / referenceSize;
                    scaleFactor *= extraScale;
                    clampedScale = Math.min(Math.max(scaleFactor, minScale * extraScale), maxScale);
                } else {
                    // Normal entities are clamped and then enlarged by 3.5x
                    clampedScale = Math.min(Math.max(scaleFactor, minScale), maxScale) * 3.5f;
                }
                return clampedScale;
            } catch (Exception e) {
                // The fallback 0.35 skips the 3.5x enlargement that normal entities get.
                LOGGER.debug("Could not determine size for entity, using default scale. Error: {}", e.getMessage());
                return 0.35f;
            }
        }

        // Determine if an entity is a boss or otherwise "special" that should force a pose-level rotation
        private boolean isHugeOrSpecial(Entity entity) {
            try {
                // Ender Dragon special-case
                if (entity instanceof EnderDragon) return true;
                // Large hitboxes also considered special
                float w = entity.m_20205_();
                float h = entity.m_20206_();
                float maxDim = Math.max(w, h);
                // An exception while reading the size counts as not special, so the per-entity
                // rotation path is used.
                return maxDim >= 6.0f;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // If the click landed on a visible variant navigation button, ignore it here
            if (BestiaryScreen.this.variantPrevButton != null && BestiaryScreen.this.variantPrevButton.f_93624_) {
                int buttonX = BestiaryScreen.this.variantPrevButton.m_252754_();
                int buttonY = BestiaryScreen.this.variantPrevButton.m_252907_();
                int buttonW = BestiaryScreen.this.variantPrevButton.m_5711_();
                int buttonH = BestiaryScreen.this.variantPrevButton.m_93694_();
                if (mouseX >= buttonX && mouseX <= buttonX + buttonW && mouseY >= buttonY && mouseY <= buttonY + buttonH) return false;
            }

            if (BestiaryScreen.this.variantNextButton != null && BestiaryScreen.this.variantNextButton.f_93624_) {
                int buttonX = BestiaryScreen.this.variantNextButton.m_252754_();
                int buttonY = BestiaryScreen.this.variantNextButton.m_252907_();
                int buttonW = BestiaryScreen.this.variantNextButton.m_5711_();
                int buttonH = BestiaryScreen.this.variantNextButton.m_93694_();
                if (mouseX >= buttonX && mouseX <= buttonX + buttonW && mouseY >= buttonY && mouseY <= buttonY + buttonH) return false;
            }

            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
                // Let the info button handle clicks on itself (if visible)
                if (infoButton != null && infoButton.f_93624_ && infoButton.m_5953_(mouseX, mouseY)) {
                    // Important: do not start entity dragging when the info button is clicked
                    return false;
                }

                // Only start dragging the entity if description is not being displayed
                if (!showDescription) {
                    isDragging = true;
                    this.lastMouseX = (int) mouseX;
                    this.lastMouseY = (int) mouseY;
                    return true;
                } else {
                    // Check if the click is on the scrollbar
                    int padding = 10;
                    int lineHeight = BestiaryScreen.this.f_96547_.f_92818_ + 2;
                    // Example: with size 160 and a line height of 11, (160 − 20) / 11 = 12 lines
                    // fit.
                    int visibleLines = (size - padding * 2) / lineHeight;

                    if (descriptionLines.size() > visibleLines) {
                        int scrollbarWidth = 6;
                        int scrollbarX = x + size - scrollbarWidth - 4;
                        int scrollbarHeight = size - padding * 2;
                        int scrollbarYPos = y + padding;

                        // Calculate thumb position and size
                        float contentRatio = (float) visibleLines / descriptionLines.size();
                        int thumbHeight = Math.max(20, (int) (scrollbarHeight * contentRatio));

                        // The offset is divided by the 18 hidden lines in that example. The
                        // Math.max keeps the divisor at 1 or more.
                        float scrollRatio = (float) descriptionScrollOffset / Math.max(1, descriptionLines.size() - visibleLines);
                        int thumbY = scrollbarYPos + (int) ((scrollbarHeight - thumbHeight) * scrollRatio);

                        // Check if click is on the scrollbar
                        boolean onThumb = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                                          mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
                        boolean onTrack = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth &&
                                          mouseY >= scrollbarYPos && mouseY <= scrollbarYPos + scrollbarHeight;

                        if (onThumb) {
                            isDraggingScrollbar = true;
                            return true;
                        } else if (onTrack) {
                            // Click on the track: jump the thumb to that position
                            float newRatio = (float) (mouseY - scrollbarYPos) / scrollbarHeight;
                            // A track click maps the pointer's position in the track directly to
                            // an offset, which is truncated and then clamped to [0, lines −
                            // visible].
                            descriptionScrollOffset = (int) (newRatio * (descriptionLines.size() - visibleLines));
                            descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, descriptionLines.size() - visibleLines));
                            return true;
                        }
                    }
                    // Clicks inside the description are consumed even when they miss the
                    // scrollbar, so nothing behind the panel receives them.
                    return true; // Click was within the description area but not on the scrollbar
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Both drag modes end on any button release.
            isDragging = false;
            isDraggingScrollbar = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (isDragging && renderedEntity != null) {
                // Adjust rotation based on mouse movement
                rotationYaw += (mouseX - lastMouseX) * 1.0;
                rotationPitch += (mouseY - lastMouseY) * 0.5;

                // Limit pitch to prevent flipping
                if (rotationPitch > 30.0F) rotationPitch = 30.0F;
                if (rotationPitch < -30.0F) rotationPitch = -30.0F;

                this.lastMouseX = (int) mouseX;
                this.lastMouseY = (int) mouseY;
                return true;
            } else if (isDraggingScrollbar && showDescription) {
                // Calculate the scrollbar dimensions and position
                int padding = 10;
                int lineHeight = BestiaryScreen.this.f_96547_.f_92818_ + 2;
                int visibleLines = (size - padding * 2) / lineHeight;

                if (descriptionLines.size() > visibleLines) {
                    int scrollbarHeight = size - padding * 2;
                    int scrollbarYStart = y + padding;

                    // Calculate where the mouse is on the scrollbar track
                    float scrollRatio;
                    if (mouseY < scrollbarYStart) {
                        scrollRatio = 0.0f; // At the top
                    } else if (mouseY > scrollbarYStart + scrollbarHeight) {
                        scrollRatio = 1.0f; // At the bottom
                    } else {
                        // The pointer position on the track sets the offset directly. Pointer
                        // positions above or below the track pin the offset to the first or last
                        // page.
                        scrollRatio = (float) (mouseY - scrollbarYStart) / scrollbarHeight;
                    }

                    // Apply the scroll based on the calculated ratio
                    descriptionScrollOffset = (int) (scrollRatio * (descriptionLines.size() - visibleLines));
                    descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, descriptionLines.size() - visibleLines));
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
                // If hovering over the info button, let it handle the scroll (not our zoom)
                if (infoButton != null && infoButton.f_93624_ && infoButton.m_5953_(mouseX, mouseY)) return false;

                if (showDescription) {
                    // Description takes priority: handle scroll locally
                    int padding = 10;
                    int lineHeight = BestiaryScreen.this.f_96547_.f_92818_ + 2;
                    int visibleLines = (size - padding * 2) / lineHeight;

                    if (descriptionLines.size() > visibleLines) {
                        // Each notch moves one line, and a positive delta scrolls toward the top.
                        descriptionScrollOffset -= (int) delta;
                        int maxScrollOffset = Math.max(0, descriptionLines.size() - visibleLines);
                        descriptionScrollOffset = Math.max(0, Math.min(descriptionScrollOffset, maxScrollOffset));
                        return true;
                    }
                    // When the text fits, false is returned so the scroll event can pass to other
                    // widgets.
                    return false;
                } else if (renderedEntity != null) {
                    // Zoom: step by 0.1 per scroll notch and clamp between 0.5 and 2.0
                    float step = 0.1f;
                    float newZoom = zoom + (float) delta * step;
                    if (newZoom < 0.5f) newZoom = 0.5f;
                    if (newZoom > 2.0f) newZoom = 2.0f;
                    // At the 0.5 or 2.0 limit the zoom does not change, so the event is reported
                    // as unhandled.
                    if (newZoom != zoom) {
                        zoom = newZoom;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            narrationElementOutput.m_169146_(NarratedElementType.TITLE, Component.m_237115_("narration.araxers_bestiary.entity_view"));
        }
    }
    
    // Info panel containing detailed monster information
    private class InfoPanel extends AbstractWidget {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private MonsterEntry monster;
        private int spawnLocationsScrollOffset = 0;
        private int lootItemsScrollOffset = 0;
        private boolean isDragging = false;
        private boolean isDraggingLoot = false;

        // Rank system variables for the InfoPanel
        private int rankXScrollOffset = 0;
        private boolean isDraggingRankX = false;
        private boolean showRankXInsteadOfAttributes = false;
        private int advAttrScrollOffset = 0;
        private boolean isDraggingAdvAttr = false;
    }
}
