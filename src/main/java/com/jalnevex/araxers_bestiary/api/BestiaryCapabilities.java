/*
 * Attaches the bestiary progress capability to server-side players, so code holding a player can
 * query per-mob progress through the BESTIARY handle.
 */
package com.jalnevex.araxers_bestiary.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "araxers_bestiary", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BestiaryCapabilities {

    /**
     * The handle is resolved from the token's type, and BestiaryProgressProvider answers only when
     * handed this exact instance.
     */
    public static final Capability<IBestiaryProgress> BESTIARY = CapabilityManager.get(new CapabilityToken<IBestiaryProgress>(){});

    private static final ResourceLocation ID = ResourceLocation.m_135820_("araxers_bestiary:progress");

    @SubscribeEvent
    public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only ServerPlayer instances get a provider, so client-side player entities and all other
        // entities expose no bestiary capability.
        if (event.getObject() instanceof ServerPlayer player) {
            event.addCapability(ID, new BestiaryProgressProvider(player));
        }
    }
}
