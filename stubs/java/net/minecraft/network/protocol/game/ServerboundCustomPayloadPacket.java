// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket: client-to-server raw payload on a channel id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ServerboundCustomPayloadPacket implements Packet<Object> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    /** Forge ICustomPacket#getName: the channel id */
    public ResourceLocation getName() { return identifier; }

    /** Forge ICustomPacket#getInternalData: the payload */
    public FriendlyByteBuf getInternalData() { return data; }
}
