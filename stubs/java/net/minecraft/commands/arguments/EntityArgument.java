// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: the single-player argument (a player name, or @s/@p/@r).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    /** player(): exactly one player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** getPlayer: resolves the argument against the server's player list */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            if (type == 's' || type == 'p' || type == 'r') return new EntitySelector(null, type);
            if (type == 'a' || type == 'e') {
                reader.setCursor(start);
                throw reader.error("Only one player is allowed, but the provided selector allows more than one");
            }
            reader.setCursor(start);
            throw reader.error("Unknown selector type '@" + type + "'");
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        // A name longer than 16 characters fails here even when it is a UUID, which Minecraft
        // accepts.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(name, ' ');
    }

    /** Online player names, then the selectors. */
    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null) {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                String n = p.m_7755_().getString();
                if (n.toLowerCase().startsWith(typed)) builder.suggest(n);
            }
        }
        for (String s : new String[]{"@p", "@r", "@s"}) if (s.startsWith(typed)) builder.suggest(s);
        return builder.buildFuture();
    }
}
