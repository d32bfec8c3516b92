// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion: one completion text replacing input from a start position.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() { return start; }

    public String getText() { return text; }

    /** The input with this suggestion in place of what follows the start position. */
    public String apply(String input) { return input.substring(0, Math.min(start, input.length())) + text; }

    @Override public boolean equals(Object o) { return o instanceof Suggestion s && s.start == start && s.text.equals(text); }

    @Override public int hashCode() { return 31 * start + text.hashCode(); }

    @Override public String toString() { return text; }
}
