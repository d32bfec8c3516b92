// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: a received custom payload, with its Context (direction, sender).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Supplier<Context> source;

    public NetworkEvent(FriendlyByteBuf payload, Supplier<Context> source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() { return payload; }

    public Supplier<Context> getSource() { return source; }

    /** Posted on the client for a payload from the server. */
    public static class ServerCustomPayloadEvent extends NetworkEvent {
        public ServerCustomPayloadEvent(FriendlyByteBuf payload, Supplier<Context> source) { super(payload, source); }
    }

    /** Posted on the server for a payload from the client. */
    public static class ClientCustomPayloadEvent extends NetworkEvent {
        public ClientCustomPayloadEvent(FriendlyByteBuf payload, Supplier<Context> source) { super(payload, source); }
    }

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The sending player for client-to-server packets, else null. */
        public ServerPlayer getSender() { return sender; }

        /** Server, client and host share one thread: the work runs right away. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
