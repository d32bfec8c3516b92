// Stand-in for Forge's net.minecraftforge.network.event.EventNetworkChannel: a raw-payload channel; received payloads are posted to its listeners as NetworkEvents.
package net.minecraftforge.network.event;

import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class EventNetworkChannel {
    private final ResourceLocation name;
    private final EventBus bus = new EventBus();

    public EventNetworkChannel(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    /** Listener typed NetworkEvent.ServerCustomPayloadEvent (client side) or ClientCustomPayloadEvent (server side). */
    public <T extends NetworkEvent> void addListener(Consumer<T> listener) { bus.addListener(listener); }

    /** Posts the payload as the event of the receiving side. */
    public void receive(NetworkDirection direction, FriendlyByteBuf payload, ServerPlayer sender) {
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        bus.post(direction == NetworkDirection.PLAY_TO_SERVER
                ? new NetworkEvent.ClientCustomPayloadEvent(payload, () -> ctx)
                : new NetworkEvent.ServerCustomPayloadEvent(payload, () -> ctx));
    }
}
