/*
 * Registers a config screen factory that opens ConfigListScreen and passes it the screen to return
 * to. During client setup, init queues key-binding and client packet-handler setup onto the main
 * thread. The key mapping itself is created when the mod-bus mapping event reaches
 * onRegisterKeyMappings.
 */
package com.jalnevex.araxers_bestiary.client;

import com.jalnevex.araxers_bestiary.client.gui.ConfigListScreen;
import com.jalnevex.araxers_bestiary.network.CommonPacketHandler;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Handles client-side initialization and setup
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "araxers_bestiary", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registers the config screen factory
     */
    public static void registerConfigScreen() {
        LOGGER.info("Registering config screen factory");

        // Register a config screen factory that opens the mod's config list screen
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, previousScreen) -> new ConfigListScreen(previousScreen)));
    }

    /**
     * Initialize client-side components
     * This method is called during the FMLClientSetupEvent
     */
    public static void init(FMLClientSetupEvent event) {
        LOGGER.info("Initializing client-side components");

        // Log the Minecraft user name
        LOGGER.info("MINECRAFT NAME >> {}", Minecraft.m_91087_().m_91094_().m_92546_());

        // Register key bindings and client-side packet handlers
        event.enqueueWork(() -> {
            // Any exception from the queued setup is caught and logged here, so it does not escape
            // the enqueued task.
            try {
                // Ensure CommonPacketHandler is initialized first
                if (CommonPacketHandler.TOAST_CHANNEL == null) {
                    // This check only warns and never stops setup, so the client handlers still
                    // initialize even if CommonPacketHandler.init has not run yet.
                    LOGGER.warn("CommonPacketHandler channels are not initialized yet. This might cause issues.");
                    LOGGER.warn("Ensure CommonPacketHandler.init() is called before ClientSetup.init()");
                }

                // Registers KeyBindings on the Forge event bus so that its key-input handler
                // starts receiving presses.
                KeyBindings.init();
                PacketHandler.init();
                LOGGER.info("Initialized client-side packet handlers");
            } catch (Exception e) {
                LOGGER.error("Error during client initialization: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * RegisterKeyMappingsEvent is posted on the mod bus, which matches this class's MOD-bus,
     * client-only subscription. It hands off to KeyBindings.registerKeys, which assigns
     * openBestiary.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        KeyBindings.registerKeys(event);
    }
}
