package com.jalnevex.araxers_bestiary;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client proxy that hooks the client setup into the mod event bus.
 */
public class ClientProxy {

        /**
         * Returns a Runnable that, if executed, will register client-only listeners.
         */
        public static Runnable init(IEventBus modEventBus) {
                // Nothing is registered until the returned Runnable runs, so the caller decides
                // whether client listeners exist at all.
                return () -> modEventBus.addListener(ClientProxy::setupClient);
        }

        private static void setupClient(FMLClientSetupEvent event) {
                com.jalnevex.araxers_bestiary.client.ClientSetup.init(event);
        }

}
