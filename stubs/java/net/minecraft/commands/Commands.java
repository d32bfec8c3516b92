// Stand-in for Minecraft's net.minecraft.commands.Commands: holds the server's command dispatcher (filled through Forge's RegisterCommandsEvent) and runs typed commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the command tree: as in Forge, mods add their commands from RegisterCommandsEvent. */
    public Commands() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * performPrefixedCommand: runs a typed command line (leading '/' optional) and returns its result, 0 on
     * failure. Errors go to the source as failure lines, followed by the "...text<--[HERE]" line when the
     * error has a position.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(dispatcher.parse(input, source));
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getContext() != null) {
                int at = Math.min(input.length(), e.getCursor());
                String before = (at > CommandSyntaxException.CONTEXT_AMOUNT ? "..." : "")
                        + input.substring(Math.max(0, at - CommandSyntaxException.CONTEXT_AMOUNT), at);
                source.m_81352_(Component.m_237113_(before + input.substring(at) + "<--[HERE]"));
            }
            return 0;
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", input, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }
}
