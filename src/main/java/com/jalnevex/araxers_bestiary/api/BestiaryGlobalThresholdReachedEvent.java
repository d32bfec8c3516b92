/*
 * Carries one global threshold crossing to listeners on the Forge event bus. It holds the player,
 * the threshold's position and value, a bar type and a benefit definition string. These are fixed
 * at construction and read back through getters, and thresholdReached offers a one-call way to
 * subscribe.
 */
package com.jalnevex.araxers_bestiary.api;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Fired when a player crosses a global progression benefit threshold.
 */
public class BestiaryGlobalThresholdReachedEvent extends Event {

    private final ServerPlayer player;
    private final int thresholdIndex;
    private final int thresholdValue;
    private final String barType;
    private final String benefitDef;

    public BestiaryGlobalThresholdReachedEvent(ServerPlayer player, int thresholdIndex, int thresholdValue, String barType, String benefitDef) {
        this.player = player;
        this.thresholdIndex = thresholdIndex;
        this.thresholdValue = thresholdValue;
        this.barType = barType;
        this.benefitDef = benefitDef;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public int getThresholdIndex() {
        return thresholdIndex;
    }

    public int getThresholdValue() {
        return thresholdValue;
    }

    public String getBarType() {
        return barType;
    }

    public String getBenefitDef() {
        return benefitDef;
    }

    /**
     * Convenience: subscribe to this event on the Forge event bus using a lambda or method ref.
     * Example: BestiaryGlobalThresholdReachedEvent.thresholdReached(event -> { ... });
     */
    public static void thresholdReached(Consumer<BestiaryGlobalThresholdReachedEvent> handler) {
        // A null handler is ignored rather than registered.
        if (handler == null) return;
        // The event class is passed explicitly because a Consumer lambda carries no generic type
        // the bus could read the event type from; normal priority and receiveCancelled false are
        // the bus's usual defaults.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BestiaryGlobalThresholdReachedEvent.class, handler);
    }
}
