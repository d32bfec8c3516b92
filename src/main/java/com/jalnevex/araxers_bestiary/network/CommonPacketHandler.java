/*
 * Defines twelve resource ids under the araxers_bestiary namespace, and init opens a Forge event
 * network channel for each one. The channels are kept in public static fields that stay null until
 * init has run. Every channel reports version "1.0" and accepts any remote version, so a version
 * difference never blocks a connection on these names. ForgeNetwork reuses the ids as routing keys
 * for its relayed messages and matches seven of them to client parsers.
 */
package com.jalnevex.araxers_bestiary.network;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

import org.slf4j.Logger;

@SuppressWarnings("null")
public class CommonPacketHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Each id is parsed from one namespace:path string. The paths must stay distinct because init
     * opens a channel per id and ForgeNetwork tells payloads apart by comparing them.
     */
    public static final ResourceLocation PROGRESSION_TOAST_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:progression_toast");
    public static final ResourceLocation PROGRESSION_UPDATE_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:progression_update");
    public static final ResourceLocation PROGRESSION_SYNC_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:progression_sync");
    public static final ResourceLocation LOOT_SYNC_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:loot_sync");
    public static final ResourceLocation SPAWN_LOCATION_SYNC_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:spawn_location_sync");
    public static final ResourceLocation ATTRIBUTE_SYNC_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:attribute_sync");
    /**
     * This id and the four declared after it have no branch in ForgeNetwork's relay handler, so
     * relayed payloads tagged with them are marked handled without being parsed.
     */
    public static final ResourceLocation PROGRESSION_VIEWED_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:progression_viewed");
    public static final ResourceLocation SCANNING_PROGRESS_CHANNEL = 
            ResourceLocation.m_135820_("araxers_bestiary:scanning_progress");
    public static final ResourceLocation SCOPING_STATE_CHANNEL =
            ResourceLocation.m_135820_("araxers_bestiary:scoping_state");
    public static final ResourceLocation GLOBAL_BENEFIT_TOGGLE_CHANNEL =
            ResourceLocation.m_135820_("araxers_bestiary:global_benefit_toggle");
    public static final ResourceLocation BESTIARY_OPEN_CHANNEL =
            ResourceLocation.m_135820_("araxers_bestiary:bestiary_open");
    public static final ResourceLocation BESTIARY_CLOSE_CHANNEL =
            ResourceLocation.m_135820_("araxers_bestiary:bestiary_close");
    
    /**
     * Only init assigns each field, and each one pairs with the id of the matching name above, so
     * reading a field before init returns null.
     */
    public static EventNetworkChannel TOAST_CHANNEL;
    public static EventNetworkChannel UPDATE_CHANNEL;
    public static EventNetworkChannel SYNC_CHANNEL;
    public static EventNetworkChannel LOOT_CHANNEL;
    public static EventNetworkChannel SPAWN_LOCATION_CHANNEL;
    public static EventNetworkChannel ATTRIBUTE_CHANNEL;
    public static EventNetworkChannel VIEWED_CHANNEL;
    public static EventNetworkChannel SCANNING_CHANNEL;
    public static EventNetworkChannel SCOPING_CHANNEL;
    /**
     * Here the name ending in _CHANNEL is the id and this shorter name is the channel, which is
     * the reverse of the pattern most pairs here follow.
     */
    public static EventNetworkChannel GLOBAL_BENEFIT_TOGGLE;
    /**
     * The _OBJ suffix keeps these channel fields apart from the ids named BESTIARY_OPEN_CHANNEL
     * and BESTIARY_CLOSE_CHANNEL.
     */
    public static EventNetworkChannel BESTIARY_OPEN_CHANNEL_OBJ;
    public static EventNetworkChannel BESTIARY_CLOSE_CHANNEL_OBJ;
    
    /**
     * Needs to run before any code reads the channel fields. Each block below repeats the same
     * version supplier and predicates and changes only the id and the target field.
     */
    public static void init() {
        LOGGER.debug("Initializing common packet handler");
        
        // The first lambda supplies the local version, and the next two are the client-side and
        // server-side acceptance tests, which both return true for any version string they are
        // given.
        TOAST_CHANNEL = NetworkRegistry.newEventChannel(
                PROGRESSION_TOAST_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        UPDATE_CHANNEL = NetworkRegistry.newEventChannel(
                PROGRESSION_UPDATE_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        SYNC_CHANNEL = NetworkRegistry.newEventChannel(
                PROGRESSION_SYNC_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        LOOT_CHANNEL = NetworkRegistry.newEventChannel(
                LOOT_SYNC_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        SPAWN_LOCATION_CHANNEL = NetworkRegistry.newEventChannel(
                SPAWN_LOCATION_SYNC_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        ATTRIBUTE_CHANNEL = NetworkRegistry.newEventChannel(
                ATTRIBUTE_SYNC_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        VIEWED_CHANNEL = NetworkRegistry.newEventChannel(
                PROGRESSION_VIEWED_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        SCANNING_CHANNEL = NetworkRegistry.newEventChannel(
                SCANNING_PROGRESS_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        SCOPING_CHANNEL = NetworkRegistry.newEventChannel(
                SCOPING_STATE_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        GLOBAL_BENEFIT_TOGGLE = NetworkRegistry.newEventChannel(
                GLOBAL_BENEFIT_TOGGLE_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        BESTIARY_OPEN_CHANNEL_OBJ = NetworkRegistry.newEventChannel(
                BESTIARY_OPEN_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        BESTIARY_CLOSE_CHANNEL_OBJ = NetworkRegistry.newEventChannel(
                BESTIARY_CLOSE_CHANNEL,
                () -> "1.0",
                s -> true,
                s -> true
        );
        
        LOGGER.debug("Common packet channels registered");
    }
}
