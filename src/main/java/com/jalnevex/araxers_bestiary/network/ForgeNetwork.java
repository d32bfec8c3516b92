/*
 * Carries the mod's server-to-client payloads over one versioned SimpleChannel. Each payload is
 * wrapped in a RelayS2CMessage tagged with a sub-channel id from CommonPacketHandler. sendToClient
 * copies an already written buffer into a message, which is encoded as the id, a length and the
 * bytes. On the client, handle compares the id to choose a PacketHandler parser. register needs to
 * have run before any message is sent.
 */
package com.jalnevex.araxers_bestiary.network;

import com.jalnevex.araxers_bestiary.client.PacketHandler;

import io.netty.buffer.Unpooled;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@SuppressWarnings("null")
public class ForgeNetwork {
    public static final String PROTOCOL_VERSION = "1";
    public static final ResourceLocation MAIN_CHANNEL_ID = new ResourceLocation("araxers_bestiary", "main");

    /**
     * Both predicates accept only the exact string "1", so a remote side that reports any other
     * protocol version is not accepted on this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            MAIN_CHANNEL_ID,
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * register uses the current value and then increments it, so the relay message gets
     * discriminator 0.
     */
    private static int nextId = 0;

    public static void register() {
        CHANNEL.registerMessage(
                nextId++,
                RelayS2CMessage.class,
                RelayS2CMessage::encode,
                RelayS2CMessage::decode,
                RelayS2CMessage::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }

    /**
     * Example: a buf with readerIndex 4 and 10 readable bytes gives a copy holding bytes 4 to 13.
     * buf keeps readerIndex 4, so the caller can still read it or send it to another player.
     */
    public static void sendToClient(ServerPlayer player, ResourceLocation subChannel, FriendlyByteBuf buf) {
        // Copy buffer contents without moving the source reader index
        FriendlyByteBuf copy = new FriendlyByteBuf(Unpooled.buffer(buf.readableBytes()));
        int startIndex = buf.readerIndex();
        copy.writeBytes(buf, startIndex, buf.readableBytes());
        RelayS2CMessage msg = new RelayS2CMessage(subChannel, copy);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Holds the target sub-channel id and the raw payload bytes that the client parser will read.
     */
    public static class RelayS2CMessage {
        public final ResourceLocation channelId;
        public final byte[] data;

        /**
         * Reads every readable byte of dataBuf into a new array and leaves dataBuf with nothing
         * readable.
         */
        public RelayS2CMessage(ResourceLocation channelId, FriendlyByteBuf dataBuf) {
            this.channelId = channelId;
            byte[] b = new byte[dataBuf.readableBytes()];
            dataBuf.readBytes(b);
            this.data = b;
        }

        public RelayS2CMessage(ResourceLocation channelId, byte[] data) {
            this.channelId = channelId;
            this.data = data;
        }

        /**
         * The wire layout is the id, then the array length, then the bytes. decode must read the
         * same fields in the same order, or every later field is read from the wrong offset.
         */
        public static void encode(RelayS2CMessage msg, FriendlyByteBuf out) {
            out.m_130085_(msg.channelId);
            out.m_130130_(msg.data.length);
            out.writeBytes(msg.data);
        }

        public static RelayS2CMessage decode(FriendlyByteBuf in) {
            ResourceLocation id = in.m_130281_();
            int len = in.m_130242_();
            byte[] data = new byte[len];
            in.readBytes(data);
            return new RelayS2CMessage(id, data);
        }

        @SuppressWarnings("null")
        public static void handle(RelayS2CMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            try {
                // Wrap bytes in a FriendlyByteBuf for client-side handlers
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(msg.data));
                // An id with no branch here, such as PROGRESSION_VIEWED_CHANNEL or
                // BESTIARY_OPEN_CHANNEL, falls through without being parsed.
                if (CommonPacketHandler.LOOT_SYNC_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseLootSync(buf);
                } else if (CommonPacketHandler.PROGRESSION_SYNC_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseProgressionSync(buf);
                } else if (CommonPacketHandler.PROGRESSION_UPDATE_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseProgressionUpdate(buf);
                } else if (CommonPacketHandler.PROGRESSION_TOAST_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseProgressionToast(buf);
                } else if (CommonPacketHandler.SPAWN_LOCATION_SYNC_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseSpawnLocationSync(buf);
                } else if (CommonPacketHandler.ATTRIBUTE_SYNC_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseAttributeSync(buf);
                } else if (CommonPacketHandler.SCANNING_PROGRESS_CHANNEL.equals(msg.channelId)) {
                    PacketHandler.parseScanningProgress(buf);
                }
            } catch (Exception e) {
                // Payloads that fail to parse are ignored
                return;
            } finally {
                // Runs on every path, including a parse exception or an unmatched id, so the
                // packet is always marked handled.
                ctx.setPacketHandled(true);
            }
        }
    }
}
