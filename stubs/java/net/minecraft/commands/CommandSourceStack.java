// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (player or console), its permission level, and where its chat feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    /** Where sources made without their own sink send feedback lines; the host may replace it. */
    public static Consumer<Component> defaultSink = c -> System.out.println(c.getString());

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> sink;

    /** A source for the given player (null for the server console), feedback going to the sink. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, Consumer<Component> sink) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.sink = sink;
    }

    /** Same, feedback going to {@link #defaultSink}. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this(server, player, permissionLevel, c -> defaultSink.accept(c));
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
        return player;
    }

    /** getLevel: the player's current level, or the overworld for the console */
    public ServerLevel m_81372_() {
        return player != null ? (ServerLevel) player.m_9236_() : server.m_129783_();
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** sendSuccess: a feedback chat line */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        sink.accept(message.get());
    }

    /** sendFailure: an error chat line */
    public void m_81352_(Component message) {
        sink.accept(message);
    }
}
