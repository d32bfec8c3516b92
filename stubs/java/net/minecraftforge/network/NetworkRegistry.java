// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: named channels of the in-process connection between the integrated server and the client.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.event.EventNetworkChannel;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class NetworkRegistry {
    private static final Map<ResourceLocation, Object> CHANNELS = new HashMap<>();
    private static boolean locked;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return add(name, new SimpleChannel(name));
    }

    public static EventNetworkChannel newEventChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                      Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return add(name, new EventNetworkChannel(name));
    }

    private static synchronized <C> C add(ResourceLocation name, C channel) {
        if (locked) throw new IllegalArgumentException("Registration of network channels is locked");
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("NetworkDirection channel " + name + " already registered.");
        CHANNELS.put(name, channel);
        com.mojang.logging.LogUtils.getLogger().info("Registered network channel {}", name);
        return channel;
    }

    /** Called by ModLoader at the end of mod loading. */
    public static synchronized void lock() { locked = true; }

    /** Client-to-server payloads in flight: the server handles them when it next reads its connection. */
    private static final java.util.ArrayDeque<Object[]> TO_SERVER = new java.util.ArrayDeque<>();

    /** The client sends a custom payload (ServerboundCustomPayloadPacket); it reaches the server later. */
    public static void sendToServer(ResourceLocation channel, FriendlyByteBuf payload) { TO_SERVER.add(new Object[]{channel, payload}); }

    /** The server reads its connection (at the start of its tick, and after each host action): every payload in flight arrives. */
    public static void deliverToServer() {
        for (Object[] p; (p = TO_SERVER.poll()) != null; ) receiveOnServer((ResourceLocation) p[0], (FriendlyByteBuf) p[1]);
    }

    /** A client-to-server custom payload (ServerboundCustomPayloadPacket) arrives at the server. */
    public static void receiveOnServer(ResourceLocation channel, FriendlyByteBuf payload) {
        Object c = CHANNELS.get(channel);
        if (c instanceof EventNetworkChannel ch) ch.receive(NetworkDirection.PLAY_TO_SERVER, payload, clientSender());
        else if (c instanceof SimpleChannel sc) sc.receive(NetworkDirection.PLAY_TO_SERVER, payload, clientSender());
    }

    /** A server-to-client custom payload (ClientboundCustomPayloadPacket) arrives at the client. */
    public static void receiveOnClient(ResourceLocation channel, FriendlyByteBuf payload) {
        Object c = CHANNELS.get(channel);
        if (c instanceof EventNetworkChannel ch) ch.receive(NetworkDirection.PLAY_TO_CLIENT, payload, null);
        else if (c instanceof SimpleChannel sc) sc.receive(NetworkDirection.PLAY_TO_CLIENT, payload, null);
    }

    /** The server's ServerPlayer of the local client: the only player, or the one with the client player's UUID. */
    public static ServerPlayer clientSender() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.size() == 1) return players.get(0);
        Minecraft mc = Minecraft.m_91087_();
        UUID id = mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** True when the player is connected (in the running server's player list). */
    public static boolean isConnected(ServerPlayer player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && player != null && server.m_6846_().m_11314_().contains(player);
    }
}
