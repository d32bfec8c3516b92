// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: indexed messages, encoded to bytes and decoded on the other side in-process.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byType.put(messageType, m);
        byIndex.put(index, m);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    /** Encodes the message: its index byte, then the registered encoder's bytes. */
    @SuppressWarnings("unchecked")
    public <M> FriendlyByteBuf encode(M msg) {
        Message<M> m = (Message<M>) byType.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + msg.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(msg, buf);
        return buf;
    }

    /** To a player: delivered to the in-process client when that player is connected. */
    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        FriendlyByteBuf buf = encode(msg);
        // Delivery happens inside send, on the caller's thread, unlike Forge, where the packet
        // crosses the connection and the other side handles it later; the server-side sender is
        // the local client's ServerPlayer, or null when no server runs or none matches.
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            receive(NetworkDirection.PLAY_TO_SERVER, buf, NetworkRegistry.clientSender());
        } else if (NetworkRegistry.isConnected((ServerPlayer) target.getTarget())) {
            // Reached only when the target player is in the running server's list; any other
            // target is dropped without error, and the payload goes to the single in-process
            // client whichever player was named.
            receive(NetworkDirection.PLAY_TO_CLIENT, buf, null);
        }
    }

    public <M> void sendToServer(M msg) { send(PacketDistributor.SERVER.noArg(), msg); }

    /** Decodes one packet and runs its handler with a Context for the receiving side. */
    @SuppressWarnings("unchecked")
    public void receive(NetworkDirection direction, FriendlyByteBuf buf, ServerPlayer sender) {
        int index = buf.readUnsignedByte();
        Message<Object> m = (Message<Object>) byIndex.get(index);
        if (m == null) {
            org.slf4j.LoggerFactory.getLogger(SimpleChannel.class).error("Received invalid discriminator byte {} on channel {}", index, name);
            return;
        }
        if (m.direction().isPresent() && m.direction().get() != direction) {
            org.slf4j.LoggerFactory.getLogger(SimpleChannel.class).error("Received {} in the wrong direction {} on channel {}", m.type().getName(), direction, name);
            return;
        }
        Object msg = m.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        m.handler().accept(msg, () -> ctx);
    }
}
