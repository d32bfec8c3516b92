/*
 * On client logout, empties three in-memory caches for loot, spawn locations and entity data, so
 * the next session starts from empty caches. Each clear runs in its own try block, so a failure in
 * one still lets the others run. Every failure is logged at debug level and swallowed, so logout
 * carries on.
 */
package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.data.BestiaryLootManager;
import com.jalnevex.araxers_bestiary.data.BestiarySpawnLocationManager;
import com.jalnevex.araxers_bestiary.data.EntityDataProvider;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Ensures client-side RAM caches are cleared when the client logs out of a
 * server.
 */
@Mod.EventBusSubscriber(modid = "araxers_bestiary", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientCacheCleaner {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The outer catch also covers the logging calls, so no Throwable from this handler reaches
        // the event bus.
        try {
            LOGGER.debug("Client logging out detected; clearing Bestiary RAM caches (loot, spawn locations, entity data)");

            // Clear loot RAM caches used by BestiaryLootManager
            try {
                // Catching Throwable rather than Exception also absorbs errors such as a class
                // that fails to load.
                BestiaryLootManager.clearRamCaches();
            } catch (Throwable t) {
                LOGGER.debug("Failed to clear loot RAM caches: {}", t.toString());
            }

            // Clear spawn location caches
            try {
                BestiarySpawnLocationManager.clearCache();
            } catch (Throwable t) {
                LOGGER.debug("Failed to clear spawn location cache: {}", t.toString());
            }

            // Clear entity data caches
            try {
                EntityDataProvider.clearCache();
            } catch (Throwable t) {
                LOGGER.debug("Failed to clear EntityDataProvider caches: {}", t.toString());
            }
        } catch (Throwable t) {
            LOGGER.debug("Unexpected error during client cache clearing on logout: {}", t.toString());
        }
    }
}
