// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection; custom payloads go to the in-process server (in flight until it reads them).
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener {
    /** send */
    public void m_104955_(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket p) NetworkRegistry.sendToServer(p.getName(), p.getInternalData());
        else throw new UnsupportedOperationException("stand-in sends only custom payloads: " + packet);
    }
}
