// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: helpers that fill tab completions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /**
     * suggestResource: ids matching what is typed. With a ':' typed the whole id is matched, otherwise the
     * namespace, or the path for minecraft ids; a match may start at the beginning or after any '_'.
     */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean full = typed.indexOf(':') >= 0;
        for (ResourceLocation id : ids) {
            boolean ok = full ? matchesWord(typed, id.toString())
                    : matchesWord(typed, id.m_135827_()) || (id.m_135827_().equals("minecraft") && matchesWord(typed, id.m_135815_()));
            if (ok) builder.suggest(id.toString());
        }
        return builder.buildFuture();
    }

    /** True when text contains typed at its start or right after an underscore. */
    static boolean matchesWord(String typed, String text) {
        int i = 0;
        while (true) {
            if (text.startsWith(typed, i)) return true;
            i = text.indexOf('_', i);
            if (i < 0) return false;
            i++;
        }
    }
}
