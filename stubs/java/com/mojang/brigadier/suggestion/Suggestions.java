// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: a sorted list of completions.
package com.mojang.brigadier.suggestion;

import java.util.*;
import java.util.concurrent.CompletableFuture;

/**
 * Brigadier's Suggestions also holds a text range and its merge takes the command; not so here.
 */
public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(Collection<Suggestion> suggestions) {
        List<Suggestion> l = new ArrayList<>(new LinkedHashSet<>(suggestions));
        l.sort(Comparator.comparing(s -> s.getText().toLowerCase(Locale.ROOT)));
        this.list = Collections.unmodifiableList(l);
    }

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }

    public static Suggestions merge(Collection<Suggestions> all) {
        List<Suggestion> l = new ArrayList<>();
        for (Suggestions s : all) l.addAll(s.list);
        return new Suggestions(l);
    }

    @Override public String toString() { return list.toString(); }
}
