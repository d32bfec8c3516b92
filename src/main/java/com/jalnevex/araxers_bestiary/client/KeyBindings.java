/*
 * Provides one key, B by default, that toggles the bestiary screen. registerKeys creates and
 * registers the mapping, init puts the class on the Forge event bus, and onKeyInput handles
 * presses. Until registerKeys has run, openBestiary stays null and presses are ignored.
 */
package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.client.gui.BestiaryScreen;
import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class KeyBindings {
    public static KeyMapping openBestiary;

    public static void init() {
        MinecraftForge.EVENT_BUS.register(KeyBindings.class);
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // default to B
        openBestiary = new KeyMapping("key.bestiary.open", InputConstants.KEY_B, "key.categories.bestiary");
        event.register(openBestiary);
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Input is ignored while the keybind is disabled in the config, before the mapping exists,
        // and for any action other than an initial press. This means a held key does not toggle
        // the screen over and over.
        if (!Config.enableKeybind) return;
        if (openBestiary == null) return;
        if (event.getAction() != InputConstants.PRESS) return; // only react to key-press

        if (openBestiary.m_90832_(event.getKey(), event.getScanCode())) {
            var mc = Minecraft.m_91087_();
            if (mc == null) return;

            // The screen opens only when no other screen is showing. If the bestiary is already
            // open, the same key closes it, and any other open screen is left alone.
            if (mc.f_91080_ == null) {
                // Play a click sound when opening, then open the screen
                try {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0f));
                } catch (Throwable ignored) {}
                mc.m_91152_(new BestiaryScreen());
            } else if (mc.f_91080_ instanceof BestiaryScreen) {
                mc.m_91152_(null);
            }
        }
    }
}
