/*
 * Draws a bestiary notification toast in one of three styles: a progression step, a rank increase
 * or a spyglass observation. Each constructor fixes the title, description, icon and style flags.
 * The static show methods log the request and queue a new toast with a display time of 5000. When
 * drawn, the first frame records a start time and plays a sound once, and later frames compare the
 * elapsed time with the display time to decide when to hide.
 */
package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.item.ModItems;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BestiaryToast implements Toast {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/gui/toasts.png");

    private final Component title;
    private final Component description;
    private final ItemStack icon;
    /**
     * How long the toast stays visible, in the same units as the time passed to the draw method.
     */
    private final long displayTime;

    /**
     * Stays -1 until the first draw, then holds the time at which the toast first appeared.
     */
    private long firstDrawTime;
    private boolean playedSound;
    private final boolean isRankToast;
    private final boolean isObservationToast;

    /**
     * Constructor for progression level-up toasts.
     */
    public BestiaryToast(EntityType<?> entityType, int level, long displayTime) {
        String entityName = entityType.m_20676_().getString();
        this.title = Component.m_237110_("toast.araxers_bestiary.progression.title", entityName);

        String langKey;
        // Branches are tried in order and the first match wins. Level 1 gives the discovery text
        // even if a config threshold is also 1, and when several thresholds share a value the
        // earlier branch wins, so spawn-location text comes before loot-icon text. A level
        // matching none gets the generic text.
        if (level == 1) {
            langKey = "toast.araxers_bestiary.progression.discovery";
        } else if (level == Config.spawnLocationThreshold) {
            langKey = "toast.araxers_bestiary.progression.spawn_locations";
        } else if (level == Config.lootIconThreshold) {
            langKey = "toast.araxers_bestiary.progression.loot_icons";
        } else if (level == Config.lootChanceThreshold) {
            langKey = "toast.araxers_bestiary.progression.loot_chances";
        } else if (level == Config.advancedAttributesThreshold) {
            langKey = "toast.araxers_bestiary.progression.advanced_attributes";
        } else if (level == Config.descriptionThreshold) {
            langKey = "toast.araxers_bestiary.progression.description";
        } else {
            langKey = "toast.araxers_bestiary.progression.generic";
        }

        this.description = Component.m_237115_(langKey);
        this.icon = new ItemStack(ModItems.BESTIARY_BOOK.get());
        this.displayTime = displayTime;
        this.firstDrawTime = -1;
        this.playedSound = false;
        this.isRankToast = false;
        this.isObservationToast = false;
    }

    /**
     * Constructor for rank increase toasts.
     */
    public BestiaryToast(EntityType<?> entityType, String oldRank, String newRank, long displayTime) {
        String entityName = entityType.m_20676_().getString();
        this.title = Component.m_237110_("toast.araxers_bestiary.rank.title", entityName);
        // The old and new rank strings fill the translation's two arguments in that order.
        this.description = Component.m_237110_("toast.araxers_bestiary.rank.increase", oldRank, newRank);
        this.icon = new ItemStack(ModItems.BESTIARY_BOOK.get());
        this.displayTime = displayTime;
        this.firstDrawTime = -1;
        this.playedSound = false;
        this.isRankToast = true;
        this.isObservationToast = false;
    }

    /**
     * Constructor for spyglass observation toasts.
     */
    public BestiaryToast(EntityType<?> entityType, boolean isObservation, long displayTime) {
        this.title = Component.m_237115_("toast.araxers_bestiary.observation.title");
        this.description = Component.m_237115_("toast.araxers_bestiary.observation.description");
        // Observation toasts use fixed title and description keys with no entity name, and a
        // vanilla item as the icon.
        this.icon = new ItemStack(Items.f_151059_);
        this.displayTime = displayTime;
        this.firstDrawTime = -1;
        this.playedSound = false;
        this.isRankToast = false;
        this.isObservationToast = true;
    }

    @Override
    public Toast.Visibility m_7172_(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastTick) {
        // Runs on the first frame only, so the display time counts from when the toast actually
        // appears, not from when it was created. For example, a first draw at 1200 with display
        // time 5000 shows the toast while the time is below 6200.
        if (this.firstDrawTime == -1) {

            this.firstDrawTime = timeSinceLastTick;
            // Guards the sound so it plays once per toast.
            if (!this.playedSound) {

                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12497_, 1.0F, 1.0F));
                this.playedSound = true;
            }
        }

        // Resets the shader color to opaque white so a tint left by earlier drawing does not
        // discolor the background and icon.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Render the background
        guiGraphics.m_280218_(TEXTURE, 0, 0, 0, 32, 160, 32);
        guiGraphics.m_280480_(icon, 8, 8);

        // The title color follows the style flags, and the rank check comes first; the progression
        // color is the fallback when neither flag is set.
        int titleColor;
        if (isRankToast) {
            titleColor = 0xFF55AA55; // Green for Rank Up
        } else if (isObservationToast) {
            titleColor = 0xFFAA55AA; // Light Purple for Spyglass
        } else {
            titleColor = 0xFF5555EE; // Blue for Progression
        }

        // Text starts at x 30, clear of the icon drawn at x 8, with the title at y 7 and the
        // description at y 18 below it, both without shadow.
        guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, title, 30, 7, titleColor, false);
        guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, description, 30, 18, 0x000000, false);

        // Hide the toast if its display time has expired
        return (timeSinceLastTick - this.firstDrawTime < this.displayTime) ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    /**
     * A public static method to show the base progression toast.
     */
    public static void show(EntityType<?> entityType, int level) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Debug logging to distinguish toast types
        org.slf4j.Logger logger = com.mojang.logging.LogUtils.getLogger();
        logger.info("Showing bestiary toast for entity {} with threshold {}", entityType.m_20676_().getString(), level);

        // Only adds a debug label, and levels matching none get no label; the toast text itself is
        // chosen in the constructor, which has its own order of checks.
        if (level == Config.descriptionThreshold) {
            logger.debug("This is a DESCRIPTION threshold toast (threshold={})", level);
        } else if (level == Config.spawnLocationThreshold) {
            logger.debug("This is a SPAWN LOCATION threshold toast (threshold={})", level);
        } else if (level == Config.lootIconThreshold) {
            logger.debug("This is a LOOT ICON threshold toast (threshold={})", level);
        } else if (level == Config.advancedAttributesThreshold) {
            logger.debug("This is an ADVANCED ATTRIBUTES threshold toast (threshold={})", level);
        } else if (level == Config.lootChanceThreshold) {
            logger.debug("This is a LOOT CHANCE threshold toast (threshold={})", level);
        } else if (level == 1) {
            logger.debug("This is a DISCOVERY toast (threshold={})", level);
        }

        // Each call queues a separate toast, so repeated calls for the same entity are not merged
        // here.
        minecraft.m_91300_().m_94922_(new BestiaryToast(entityType, level, 5000L));
    }

    /**
     * A public static method to show the rank increase toast.
     */
    public static void showRankIncrease(EntityType<?> entityType, String oldRank, String newRank) {
        Minecraft minecraft = Minecraft.m_91087_();
        com.mojang.logging.LogUtils.getLogger().info("Showing rank increase toast for entity {} with rank change {} -> {}",
                entityType.m_20676_().getString(), oldRank, newRank);
        // The rank strings are passed through unchanged, so the description shows them in whatever
        // form the caller sends.
        minecraft.m_91300_().m_94922_(new BestiaryToast(entityType, oldRank, newRank, 5000L));
    }

    /**
     * A public static method to show the spyglass observation toast.
     */
    public static void showObservation(EntityType<?> entityType) {
        Minecraft minecraft = Minecraft.m_91087_();
        com.mojang.logging.LogUtils.getLogger().info("Showing observation toast for entity {}",
                entityType.m_20676_().getString());
        // The boolean argument selects the observation constructor over the level-based one.
        minecraft.m_91300_().m_94922_(new BestiaryToast(entityType, true, 5000L));
    }
}
